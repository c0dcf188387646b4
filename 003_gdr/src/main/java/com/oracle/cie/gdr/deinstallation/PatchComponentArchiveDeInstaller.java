package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Set;

/**
 * Removes components a patch takes away, inside the patching of a home: the patching holds the
 * lock on the registry and removes the files; the registry session records the patch.
 */
public class PatchComponentArchiveDeInstaller extends DeInstaller
{
    private final Registry _lockedRegistry;
    private final SessionInfo _registrySession;

    /**
     * The patch id is added to the shared registry session at construction, before any component
     * is removed.
     */
    public PatchComponentArchiveDeInstaller(DeInstallationSession session, Set<Reference> components,
                                            Registry lockedRegistry, String patchUpi, SessionInfo registrySession)
        throws GdrException, IOException, DataHandlerException
    {
        super(session, null, components);
        _lockedRegistry = lockedRegistry;
        _registrySession = registrySession;
        _registrySession.addPatchId(patchUpi);
    }

    @Override
    protected Registry getLockedRegistry()
    {
        return _lockedRegistry;
    }

    /**
     * The patching that owns the lock releases it, so this does nothing.
     */
    @Override
    protected void unlockRegistry()
    {
    }

    @Override
    protected SessionInfo getRegistrySession(Registry registry)
    {
        return _registrySession;
    }
}
