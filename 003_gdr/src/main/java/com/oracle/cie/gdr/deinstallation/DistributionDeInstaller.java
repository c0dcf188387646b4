/*
 * Passes no feature sets and no components, so the base constructor selects every installed
 * feature set of every installed distribution and marks them all for removal.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;

/**
 * Removes all the installed distributions of a home.
 */
public class DistributionDeInstaller extends DeInstaller
{
    public DistributionDeInstaller(DeInstallerSession session) throws GdrException, IOException, DataHandlerException
    {
        super(session, null, null);
    }
}
