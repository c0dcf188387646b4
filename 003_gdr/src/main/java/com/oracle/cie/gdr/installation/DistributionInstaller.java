/*
 * Adds no behaviour of its own; the constructor only narrows the accepted session to a
 * DistributionInstallationSession and hands it to ComponentArchiveInstaller.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Map;

/**
 * Installs the selected feature sets of a distribution.
 */
public class DistributionInstaller extends ComponentArchiveInstaller
{
    public DistributionInstaller(DistributionInstallationSession session, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        super(session, variableMap);
    }
}
