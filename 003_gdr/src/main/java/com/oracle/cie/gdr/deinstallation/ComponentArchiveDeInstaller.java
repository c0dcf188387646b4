package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Set;

/**
 * Removes installed feature sets of a home (all when none are named), limited to the components
 * named (all when none are).
 */
public class ComponentArchiveDeInstaller extends DeInstaller
{
    /**
     * Either set may be null. Null features with non-null components keeps the feature sets
     * installed and takes away only the named components.
     */
    public ComponentArchiveDeInstaller(DeInstallerSession session, Set<Reference> features, Set<Reference> components)
        throws GdrException, IOException, DataHandlerException
    {
        super(session, features, components);
    }
}
