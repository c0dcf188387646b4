/*
 * Exposes a CommonInstaller through the narrower InstallerWrapper interface, so code that only
 * needs library targets gets that one method and not the whole installer.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Map;

/**
 * The installer wrapper of a running installation.
 */
public class DefaultInstallerWrapper implements InstallerWrapper
{
    private final CommonInstaller _installer;

    public DefaultInstallerWrapper(CommonInstaller installer)
    {
        _installer = installer;
    }

    /**
     * Delegates straight to the wrapped installer; its exceptions pass through unchanged.
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets()
        throws GdrException, DataHandlerException, DependencyException, IOException
    {
        return _installer.getLibraryTargets();
    }
}
