/*
 * Runs a silent install or clone for OUIInstaller and turns every NextGenInstallerException into a
 * false result instead of passing it up. doInstall first checks that a home is given. It then runs
 * install, which picks a session and installer by install type and drives them. Registration
 * through NextGenOperationAPIClient follows, and it shares the same progress listener. doClone
 * does only the registration step, and both routes report failure through failed.
 */
package oracle.sysman.nextgen.impl;

import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.installation.Installer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.config.InstallType;
import oracle.sysman.nextgen.config.OUIConfig;
import oracle.sysman.nextgen.wizard.helpers.DefaultNextGenProgressHandler;
import oracle.sysman.nextgen.wizard.silent.tasks.NextGenOperationAPIClient;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * Hands out the installer operations of OUIInstaller, run silently: install copies the product
 * from the source location into the new home through the next-gen installer, for the install
 * type of the configuration; clone takes a home whose files are in place. Both then register the
 * home (NextGenOperationAPIClient). Each returns false, after reporting why, when it fails.
 */
public class NextGenOUIFactory {
  private static final Logger _logger = Logger.getLogger(NextGenOUIFactory.class.getName());
  /**
   * The single instance returned by getNextGenOUI; the class has no per-call fields, so sharing it
   * carries nothing from one call to the next.
   */
  private static final NextGenOUIFactory _instance = new NextGenOUIFactory();

  public static NextGenOUIFactory getNextGenOUI() {
    return _instance;
  }

  public boolean doInstall(OUIConfig config) {
    // One listener serves both the copy and the registration, so status and progress from both
    // steps reach the same handler.
    OiifrProgressActionListener listener = new DefaultNextGenProgressHandler();
    try {
      // Checked before any session is opened, so a missing home fails at once and its message
      // reaches the console through failed.
      if (config.getOracleHome() == null) {
        throw new NextGenInstallerException("The Oracle home to install into was not given (ORAHOME)");
      }
      install(config, listener);
      // Reached only when install returned without throwing, so a failed copy never registers the
      // home.
      new NextGenOperationAPIClient(listener).execute(config);
      return true;
    } catch (NextGenInstallerException e) {
      return failed(e);
    }
  }

  public boolean doClone(OUIConfig config) {
    try {
      // No home check here; a bad configuration is left for execute to reject.
      new NextGenOperationAPIClient(new DefaultNextGenProgressHandler()).execute(config);
      return true;
    } catch (NextGenInstallerException e) {
      return failed(e);
    }
  }

  /**
   * Logs the message and prints it to the console, and always returns false so callers can return
   * its result directly.
   */
  private static boolean failed(NextGenInstallerException e) {
    _logger.severe(e.getMessage());
    OiiolTextLogger.writeMessageToConsole(e.getMessage());
    return false;
  }

  private static void install(OUIConfig config, OiifrProgressActionListener listener)
      throws NextGenInstallerException {
    listener.setStatus("Installing from " + config.getFromLocation() + " into " + config.getOracleHome());
    // The copy keeps the next line from changing the configuration's own map; a user variable
    // ORACLE_HOME=/a with home /b gives the installer /b.
    Map<String, String> variables = new HashMap<String, String>(config.getUserArgs());
    variables.put("ORACLE_HOME", config.getOracleHome());
    try {
      InstallerSession session;
      Installer installer;
      InstallType type = config.getInstallType();
      if (type == InstallType.Distribution) {
        session = OiixNextGenUtil.getDistributionInstallationSession(config);
        installer = OiixNextGenUtil.getInstaller(session, variables);
      } else if (type == InstallType.FeatureArchive) {
        session = OiixNextGenUtil.getFeatureArchiveInstallationSession(config);
        installer = OiixNextGenUtil.getFeatureArchiveInstaller(session, variables);
      } else {
        session = OiixNextGenUtil.getComponentArchiveInstallationSession(config);
        installer = type == InstallType.FeatureSet ? OiixNextGenUtil.getFeatureSetInstaller(session, variables)
            : OiixNextGenUtil.getComponentArchiveInstaller(session, variables);
      }
      installer.startInstall();
      listener.addPercentage(80);
      installer.completeInstall();
    } catch (Exception e) {
      // Catches every exception, runtime ones too, so the caller's single catch handles them; the
      // cause is kept for the log.
      throw new NextGenInstallerException("The installation into " + config.getOracleHome() + " failed: "
          + e.getMessage(), e);
    }
  }
}
