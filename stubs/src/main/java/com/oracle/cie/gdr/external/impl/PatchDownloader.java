// Stands in for the client of the patch search and download service (ARU, reached through the
// support site), a server that cannot be had here: the service is never reachable, so a search
// fails and no download succeeds.
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.ARUPatchMetadata;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class PatchDownloader
{
    private static final Logger _log = Logger.getLogger(PatchDownloader.class.getName());
    private static final PatchDownloader _instance = new PatchDownloader();

    public static PatchDownloader getInstance()
    {
        return _instance;
    }

    public boolean verifyConnection(ARUConfiguration configuration)
    {
        _log.warning("The patch download service cannot be reached.");
        return false;
    }

    public List<ARUPatchMetadata> getAvailablePatches(List<com.oracle.cie.gdr.dao.di.Patch> patches, Set<Integer> platforms,
                                                      ARUConfiguration configuration) throws GdrException
    {
        throw new GdrException("The patch download service cannot be reached.");
    }

    public boolean downloadPatch(ARUPatchMetadata patch, ARUConfiguration configuration,
                                 ARUDownloadProgressHolder progressHolder)
    {
        _log.warning("The patch download service cannot be reached; " + patch.getFileName() + " was not downloaded.");
        return false;
    }
}
