/*
 * Passes null for both selections, the same as DistributionDeInstaller, so every installed feature
 * set of the home is selected and removed.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;

/**
 * Removes all the installed feature sets of a home.
 */
public class FeatureSetDeInstaller extends DeInstaller
{
    public FeatureSetDeInstaller(DeInstallerSession session) throws GdrException, IOException, DataHandlerException
    {
        super(session, null, null);
    }
}
