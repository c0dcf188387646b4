package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Map;

/**
 * Installs components a patch delivers, inside the patching of a home: the patching holds the
 * lock on the registry and runs the installation steps; the registry session records the patch.
 */
public class PatchComponentArchiveInstaller extends ComponentArchiveInstaller
{
    private final Registry _lockedRegistry;
    private final SessionInfo _registrySession;

    public PatchComponentArchiveInstaller(PatchComponentArchiveInstallationSession session,
                                          Map<String, String> variableMap, Registry lockedRegistry, String patchUpi,
                                          SessionInfo registrySession)
        throws IOException, DataHandlerException, GdrException
    {
        super(session, variableMap);
        _lockedRegistry = lockedRegistry;
        _registrySession = registrySession;
        // The patch id goes on the registry session at construction, before any install step.
        _registrySession.addPatchId(patchUpi);
    }

    @Override
    protected SessionInfo getRegistrySession(Registry preRegistry)
    {
        // preRegistry is ignored; the session given by the patching is always used.
        return _registrySession;
    }

    @Override
    protected Registry getLockedRegistry()
    {
        // The registry was locked by the patching.
        return _lockedRegistry;
    }

    /**
     * The patching releases the registry.
     */
    @Override
    protected void unlockRegistry()
    {
    }

    /**
     * The patching runs the steps.
     */
    @Override
    protected void layDown()
    {
    }
}
