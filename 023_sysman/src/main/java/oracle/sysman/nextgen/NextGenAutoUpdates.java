package oracle.sysman.nextgen;

import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.external.impl.ARUConfiguration;
import com.oracle.cie.gdr.external.impl.ARUDownloadProgressHolder;

import java.util.List;

/**
 * The updates an installation applies to the new home once it is installed: patches taken from a
 * folder or from the patch download service, and those attached to the distribution.
 */
public interface NextGenAutoUpdates {
  /**
   * The patches of the folder that suit the installation.
   */
  List<PatchReference> getPatchesFromLocation(String directoryName, boolean ignoreSelectedInstallType)
      throws NextGenAutoUpdatesException;

  /**
   * The patches the download service offers under the configuration; downloadPatchesFromARU
   * fetches them.
   */
  List<PatchReference> getAvailablePatchesFromARU(ARUConfiguration config, boolean ignoreSelectedInstallType)
      throws NextGenAutoUpdatesException;

  /**
   * Downloads the patches and sets them up for the installation.
   * @return the patches that were downloaded and suit the installation
   */
  List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config)
      throws NextGenAutoUpdatesException;

  /**
   * The same as above, reporting progress through the holder.
   */
  List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
      ARUDownloadProgressHolder progressHolder) throws NextGenAutoUpdatesException;

  /**
   * Declares no checked exception, so failure to reach the service is answered by the return
   * value.
   */
  boolean verifyConnection(ARUConfiguration configuration);

  /**
   * Sets the patches up to be applied once the home is installed.
   */
  void addPatchesForInstall(List<PatchReference> patchesToInstall) throws NextGenAutoUpdatesException;

  /**
   * True when a patch set up for the installation changes the installer itself, which must then
   * start again.
   */
  boolean isRebootNeeded();

  /**
   * The same question without a session passed in; unlike the session overload it can throw.
   */
  boolean hasAutoUpdates() throws NextGenAutoUpdatesException;

  /**
   * True when the installation has patches to apply.
   */
  boolean hasAutoUpdates(InstallerSession installerSession);

  /**
   * True when the distribution can apply updates (it has the patching component).
   */
  boolean isAutoUpdatesEnabled() throws NextGenAutoUpdatesException;
}
