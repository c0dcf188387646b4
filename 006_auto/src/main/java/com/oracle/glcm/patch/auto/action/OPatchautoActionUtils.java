package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;

import java.util.logging.Logger;

/**
 * Helpers of the patch actions for the files they put on a remote host over its connection.
 */
public class OPatchautoActionUtils {
  private static final Logger _log = Logger.getLogger(OPatchautoActionUtils.class.getName());

  /**
   * Whether the copy of the local file is already at the remote path (only its existence is
   * checked).
   */
  public static boolean isFileExistInRemoteHost(RemoteConnectionHandler handler, String localPath, String remotePath)
      throws RemoteConnectionException {
    // Only existence is checked; any file at the path counts, whatever its content.
    boolean exists = handler.exists(remotePath);
    _log.fine("Copy of " + localPath + " at " + remotePath + " on " + handler.getHost().getHost() + ": " + exists);
    return exists;
  }

  /**
   * Creates the remote folder the file will be put in; fails (71011, 71012) when it cannot be
   * created or the path is not a folder.
   */
  public static void prepareRemoteLocationForFileTransfer(RemoteConnectionHandler handler, String remotePath)
      throws PatchActionException {
    // Either separator counts; "/opt/p/x.zip" gives parent "/opt/p". No separator, or one only at
    // index 0, means nothing to create.
    int sep = Math.max(remotePath.lastIndexOf('/'), remotePath.lastIndexOf('\\'));
    if (sep <= 0) {
      return;
    }
    String parentDir = remotePath.substring(0, sep);
    try {
      if (!handler.exists(parentDir)) {
        handler.mkdirs(parentDir);
      }
    } catch (RemoteConnectionException e) {
      throw new PatchActionException("71011", new Object[] { parentDir });
    }
    // Checked after creating too, so an existing non-folder at the path fails with 71012.
    if (!handler.isDirectory(parentDir)) {
      throw new PatchActionException("71012", new Object[] { parentDir });
    }
  }
}
