package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;

import java.util.logging.Logger;

/**
 * File helpers for patch actions that copy a file to a remote host.
 */
public class OPatchautoActionUtils
{
    private static final Logger _log = Logger.getLogger(OPatchautoActionUtils.class.getName());

    /**
     * Whether the copy of the local file is already at the remote path: only its existence as a
     * file counts, not its size.
     */
    public static boolean isFileExistInRemoteHost(RemoteConnectionHandler handler, String localPath, String remotePath)
        throws RemoteConnectionException
    {
        boolean exists = handler.exists(remotePath) && !handler.isDirectory(remotePath);
        _log.info("Copy of " + localPath + " at " + remotePath + " on " + handler.getHost() + (exists ? " exists" : " does not exist"));
        return exists;
    }

    /**
     * Creates the missing parent folders of the remote path, so that a file can be put there.
     */
    public static void prepareRemoteLocationForFileTransfer(RemoteConnectionHandler handler, String remotePath)
        throws RemoteConnectionException
    {
        int index = remotePath.replace('\\', '/').lastIndexOf('/');
        if (index > 0)
        {
            String parent = remotePath.substring(0, index);
            if (!handler.exists(parent))
            {
                handler.mkdirs(parent);
            }
        }
    }
}
