/*
 * Copies the patch image to every wls-zdt-node target during product patching, and only when the
 * options select a ZDT patch plan. execute reads the local path from image.location and the target
 * path from remote.image.location. On a remote host it connects and uploads the file when the
 * helper says it is not already there. On the local host it prepares the parent directory and
 * copies the file unless a file of the same size already exists. Any exception, including the
 * missing-option and directory errors, is returned as a failed result rather than thrown.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.OPatchautoActionUtils;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class WlsZdtPushImagePatchAction extends CommonPatchAction
{
  public WlsZdtPushImagePatchAction()
  {
    super(new Goal[] {OfflinePhase.Goal.product_patching});
  }

  @Override
  public Set<String> getSupportedProductTypes()
  {
    Set<String> productTypes = new LinkedHashSet<String>();
    productTypes.add("wls-zdt-node");
    return productTypes;
  }

  @Override
  public int getOrderingWeight(Goal goal)
  {
    return 25;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException
  {
    return true;
  }

  @Override
  public String getDisplayName()
  {
    return OPatchAutoHelper.getLocalizedString("WlsZdtPushImagePatchAction.display.name");
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
  {
    try
    {
      if (!FmwProductSupport.isWlsZdtPatchPlan(getPatchSession().getOptions()))
        return false;

      return true;
    }
    catch (OPatchAutoException e)
    {
      throw new PatchActionException(e);
    }
  }

  @Override
  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }

  @Override
  public PatchActionResult execute(PatchTarget patchTarget)
  {
    try
    {
      OPatchAutoOptions options = getPatchSession().getOptions();
      String localImagePath = options.getOption("image.location").getValue();
      String remoteImagePath = options.getOption("remote.image.location").getValue();

      // Both paths are required, and each has its own error code, so the caller can tell which
      // option was missing.
      if (StringUtil.isNullOrEmpty(localImagePath, true))
        throw new OPatchAutoException("71007");
      else if (StringUtil.isNullOrEmpty(remoteImagePath, true))
        throw new OPatchAutoException("71008");

      File localImage = new File(localImagePath);
      // File.length gives 0 for a missing local file, and that value is the size compared against
      // the target below.
      long localImageSize = localImage.length();

      Host host = patchTarget.getHost();
      if (host.isRemote())
      {
        // Push the file over to the remote host if it doesn't exist
        RemoteConnectionHandler connectionHandler = RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);
        connectionHandler.connect();
        // The remote branch relies only on the helper's existence check and does not compare
        // sizes, so an existing remote file is never replaced.
        if (!OPatchautoActionUtils.isFileExistInRemoteHost(connectionHandler, localImagePath, remoteImagePath))
        {
          OPatchautoActionUtils.prepareRemoteLocationForFileTransfer(connectionHandler, remoteImagePath);
          connectionHandler.put(remoteImagePath, localImage);
        }
      }
      else
      {
        // Copy it to the local node
        File remoteImageFile = new File(remoteImagePath);
        // getParentFile is null for a bare file name such as image.zip; then no directory is
        // prepared and the file is resolved against the working directory.
        File parentDir = remoteImageFile.getParentFile();
        if (parentDir != null)
        {
          // A failed mkdirs raises one error, and a parent path that exists but is not a directory
          // raises the other.
          if (!parentDir.exists() && !parentDir.mkdirs())
            throw new PatchActionException("71011", new Object[]{parentDir});

          if (!parentDir.isDirectory())
            throw new PatchActionException("71012", new Object[]{parentDir});
        }

        // Copy the image unless a file of the same size is already there
        long size = remoteImageFile.length();
        // length() returns 0 for a missing file, never a negative number, so a missing target file
        // is always copied.
        if (!remoteImageFile.exists() || size != localImageSize)
        {
          if (size > -1)
            remoteImageFile.delete();

          // For example, with a 1000-byte local image, an existing 800-byte target is deleted and
          // recopied, while an existing 1000-byte target is left as is.
          FileCopy.copy(localImage, remoteImageFile);
        }
      }
    }
    catch (Exception e)
    {
      return new PatchActionResult(e);
    }

    return new PatchActionResult();
  }
}
