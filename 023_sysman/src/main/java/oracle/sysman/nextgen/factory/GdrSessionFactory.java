package oracle.sysman.nextgen.factory;

import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;

import oracle.sysman.nextgen.NextGenInstallerException;

/**
 * Holds the installation session of this process: the one given with setGdrInstallSession, else
 * one made on first use from the inputs, which installs the distribution of the ship home
 * FROM_LOCATION into ORACLE_HOME.
 */
public class GdrSessionFactory {
  private static InstallerSession _session;

  public static synchronized InstallerSession getGdrInstallSession() throws NextGenInstallerException {
    // Built only once; a failed attempt leaves it null, so the next call tries again.
    if (_session == null) {
      Inputs inputs = InputHandler.getInputs();
      String from = inputs.getStringValue("FROM_LOCATION");
      String home = inputs.getStringValue("ORACLE_HOME");
      // A blank value counts as missing; values are trimmed before use.
      if (from == null || from.trim().isEmpty()) {
        throw new NextGenInstallerException("FROM_LOCATION variable was not provided");
      }
      if (home == null || home.trim().isEmpty()) {
        throw new NextGenInstallerException("ORACLE_HOME variable was not provided");
      }
      try {
        _session = InstallerConfig.getInstallerSession(new File(from.trim()), new File(home.trim()));
      } catch (Exception e) {
        // Any failure is wrapped and names FROM_LOCATION as given.
        throw new NextGenInstallerException("The installation of " + from + " could not be prepared: "
            + e.getMessage(), e);
      }
    }
    return _session;
  }

  /**
   * Replaces the session, even with null, which makes the next get build one from the inputs.
   */
  public static synchronized void setGdrInstallSession(InstallerSession session) {
    _session = session;
  }
}
