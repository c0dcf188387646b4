package oracle.sysman.nextgen.patching;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Logger;

/**
 * Applies patches to a home with the home's own patching tool, OPatch/opatch (a home without one:
 * the installer's, which the system property oracle.installer.opatch names):
 * opatch apply &lt;patch&gt; -oh &lt;home&gt; -silent for each patch, in order.
 */
public class BinaryPatchingHelper {
  private static final Logger _logger = Logger.getLogger(BinaryPatchingHelper.class.getName());
  private static final BinaryPatchingHelper _instance = new BinaryPatchingHelper();

  public static BinaryPatchingHelper getInstance() {
    return _instance;
  }

  /**
   * @return true when every patch was applied; false from the first one that was not, or when
   *         the home has no patching tool
   */
  public boolean applyBinaryPatching(List<String> patchLocations, String oracleHome) {
    File opatch = new File(oracleHome, "OPatch" + File.separator + "opatch");
    // The home's own tool wins. The property is read only when the home's tool cannot be run.
    if (!opatch.canExecute() && System.getProperty("oracle.installer.opatch") != null) {
      opatch = new File(System.getProperty("oracle.installer.opatch"));
    }
    if (!opatch.canExecute()) {
      _logger.warning("The home " + oracleHome + " has no patching tool " + opatch + "; no patch was applied.");
      return false;
    }
    for (String patch : patchLocations) {
      // Patches are applied in list order. The first failure stops the rest, and patches already
      // applied stay applied.
      ProcessBuilder pb = new ProcessBuilder(opatch.getPath(), "apply", patch, "-oh", oracleHome, "-silent");
      // The output is merged and read to its end before waitFor, so a full pipe cannot stall the
      // tool.
      pb.redirectErrorStream(true);
      try {
        Process p = pb.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          for (String line; (line = out.readLine()) != null;) {
            _logger.info(line);
          }
        }
        int rc = p.waitFor();
        if (rc != 0) {
          _logger.warning("Applying the patch " + patch + " ended with exit code " + rc);
          return false;
        }
      } catch (IOException e) {
        _logger.warning("Unable to run " + opatch + ": " + e.getMessage());
        return false;
      } catch (InterruptedException e) {
        // The interrupt flag is kept for the caller, and the patch counts as not applied.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // An empty list also gives true once the tool exists.
    return true;
  }
}
