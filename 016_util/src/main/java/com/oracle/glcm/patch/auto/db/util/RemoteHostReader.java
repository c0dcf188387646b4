/*
 * Builds a SystemInstance model for the local node and writes it as an XML config file under the
 * OPatchAuto home. main parses -oh, -walletloc and -hostname and calls buildSystemInstance. That
 * method sets up the environment from the ORACLE_HOME property, looks up a credential for the
 * current user in the wallet, builds the model through CrsProductDriver, and writes it to a file
 * named after the given host. The process exits with 1 after reporting an OPatchAutoException, and
 * with 0 otherwise.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class RemoteHostReader {
  /**
   * System property holding the OPatchAuto home; both the output directory and the owner lookup
   * for new files are derived from it.
   */
  private static final String OPATCHAUTO_HOME = "OPatchAuto.HOME";

  static {
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
    ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
  }

  public static void main(String[] args) {
    // @formatter:off
    /*
     * Execute this on the remote node with home location and wallet location to generate SystemInstance for that remote
     * node
     */
    // @formatter:on
    RemoteHostReader remoteHostReader = new RemoteHostReader();
    String ohLocation = null;
    String walletLoc = null;
    String hostname = null;

    List<String> argsList = new ArrayList<String>();
    if (args != null) {
      argsList.addAll(Arrays.asList(args));
    }

    // Option names match ignoring case, and each option takes the following argument as its value;
    // when an option is repeated, the last value wins, and unknown arguments are ignored.
    for (int i = 0; i < argsList.size(); i++) {
      if (argsList.get(i).equalsIgnoreCase("-oh")) {
        ohLocation = argsList.get(++i);
      } else if (argsList.get(i).equalsIgnoreCase("-walletloc")) {
        walletLoc = argsList.get(++i);
      } else if (argsList.get(i).equalsIgnoreCase("-hostname")) {
        hostname = argsList.get(++i);
      }
    }

    try {
      remoteHostReader.buildSystemInstance(ohLocation, walletLoc, hostname);
    } catch (OPatchAutoException e) {
      Reporting.report(e.getMessage());
      System.exit(1); // exit with error code 1
    }
    System.exit(0); // exit with error code 0
  }

  /**
   * The owner of the DB script under the OPatchAuto home becomes the owner of the created
   * directory and file. Example: hostname node2 gives opatch_remote_node2_config.xml inside the
   * SDB instance temp directory.
   */
  private File createSystemInstanceXML(String hostname) throws OPatchAutoException {
    String crsOwner =
        OUIDriver.checkFileOwner(new File(System.getProperty(OPATCHAUTO_HOME),
            DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
    String crsFilePath =
        System.getProperty(OPATCHAUTO_HOME) + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE;
    String crsFileName = crsFilePath + "opatch_remote_" + hostname + "_config.xml";
    File configXML = new File(crsFileName);
    boolean ok = DBPatchingUtil.mkdirs(crsFilePath, crsOwner, null);
    if (!ok) {
      throw new OPatchAutoException("Unable to create the dir : " + crsFilePath, new Object[0]);
    }
    DBPatchingUtil.createNewFile(crsFileName, crsOwner, null);
    return configXML;
  }

  /**
   * The wallet credential lookup runs before the driver is built, so a wallet with no matching
   * credential fails early with the published message.
   */
  private void buildSystemInstance(String ohValue, String walletLoc, String hostname) throws OPatchAutoException {
    DBPatchingHelper.setupEnvironment(System.getProperty("ORACLE_HOME"),
        System.getProperty("ORACLE_HOME") + File.separator + "oraInst.loc");
    String password = getCurrUserPwd(System.getProperty("user.name"), walletLoc, ohValue);
    // the driver gets the wallet, which opens without a password (as in getCurrUserPwd); the
    // user's password found in it is not needed further
    CrsProductDriver crspd = CrsProductDriver.getCrsProductDriverForNonRootAccess(walletLoc, null);
    SystemInstance sysInst = crspd.buildSystemInstance();
    File configFile = null;
    try {
      configFile = createSystemInstanceXML(hostname);
      sysInst.writeFile(configFile);
      // Permissions are changed only after the model has been written to the file.
      IOUtils.chmodTo775(configFile, null);
    } catch (FileNotFoundException e) {
      throw new OPatchAutoException("File not found " + configFile + " :\n" + e.getMessage(), new Object[0]);
    }

  }

  /**
   * Tries the full host name and then its short form, which is added only when it differs. For
   * each host it first looks for a credential for the user, then for the host's default
   * credential, and the first one found wins; for node3.dom, node3.dom is tried before node3.
   */
  private String getCurrUserPwd(String currentUser, String walletLoc, String ohValue) throws OPatchAutoException {
    String password = "";
    String hostname = OPatchAutoHelper.getOPatchAutoHost();
    List<String> hostnames = new ArrayList<String>();
    hostnames.add(hostname);

    if (!(hostnames.contains(extractHostName(hostname)))) {
      hostnames.add(extractHostName(hostname));
    }

    // the wallet is opened without a password
    CredentialManager credentialManager = new CredentialManager();
    char[] pwd = null;
    Credential credential = null;

    credentialManager.setWallet(new File(walletLoc), pwd);

    for (String host : hostnames) {
      credential = credentialManager.getCredential(host, null, currentUser);
      if (null == credential) {
        // search default credential
        credential = credentialManager.getCredential(host);
      }
      if (credential != null) {
        break;
      }
    }

    if (credential == null) {
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          String.valueOf(72075), new Object[0]), new Object[0]);
    } else {
      password = new String(credential.getPassword());
    }
    return password;

  }

  /**
   * Returns the text before the first dot, or the whole name when there is no dot; for example,
   * a.b.c gives a.
   */
  private String extractHostName(String nodeName) {
    String hostName = nodeName;

    if (nodeName.indexOf(".") != -1) {
      hostName = nodeName.substring(0, nodeName.indexOf("."));
    }
    return hostName;

  }
}
