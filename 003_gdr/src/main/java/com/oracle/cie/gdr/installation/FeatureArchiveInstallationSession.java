/*
 * A ComponentArchiveInstallationSession whose constructor takes the archive and the home as files,
 * plus the directory map, platform ids, locale ids and installer info.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Installation of all the feature sets of a feature archive into a home, under a given directory
 * map.
 */
public class FeatureArchiveInstallationSession extends ComponentArchiveInstallationSession
{
    public FeatureArchiveInstallationSession(File featureArchive, File homeDir, DirectoryMap directoryMap,
                                             Set<Integer> selectPlatformIds, Set<Integer> selectLocaleIds,
                                             InstallerInfo installerInfo)
        throws GdrException, IOException, DataHandlerException, DependencyException
    {
        // The boolean and the two nulls are fixed by this class, so callers cannot set them; the
        // remaining arguments are passed through in the order given.
        super(featureArchive, homeDir, false, null, null, directoryMap, selectPlatformIds, selectLocaleIds,
              installerInfo);
    }
}
