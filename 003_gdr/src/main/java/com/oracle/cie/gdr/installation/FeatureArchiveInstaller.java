/*
 * Adds no behaviour of its own; the constructor only narrows the accepted session to a
 * FeatureArchiveInstallationSession and hands it to ComponentArchiveInstaller.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Map;

/**
 * Installs the feature sets of a feature archive.
 */
public class FeatureArchiveInstaller extends ComponentArchiveInstaller
{
    public FeatureArchiveInstaller(FeatureArchiveInstallationSession session, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        super(session, variableMap);
    }
}
