/*
 * Reads the out-of-place (OOP) apply and switchback session files for the Oracle home in the
 * OPatch.ORACLE_HOME system property on the local host, and logs the content of each one it finds.
 * main stores the home and the short host name in static fields, sets up reporting, and then calls
 * printCookie. printCookie builds both file paths by putting the host name into path templates and
 * appending them to the home. If neither file exists it reports that and exits. Otherwise it first
 * opens a timestamped log file, then prints each file: paths go to the report and the deserialized
 * cookie text goes to the log.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Logger;

public class PrintCookie {

  private static final Logger _logger = Logger.getLogger(PrintCookie.class
      .getName());

  /**
   * Passed to getCurrentDateTimeStamp for the log name suffix; "hh" with "a" gives a 12-hour clock
   * plus an AM/PM marker.
   */
  public final static String LOG_FILENAME_DATE_FORMAT =
      "yyyy-MM-dd_hh-mm-ssa";
  public static final String DEFAULT_LOG_DIR = "cfgtoollogs";
  public static final String OPATCH_AUTO_NAMESPACE = "opatchauto";
  public final static String APPLY_COOKIE_NAMESPACE = "OOPApplyState";
  public final static String SWITCHBACK_COOKIE_NAMESPACE = "OOPRollbackState";
  public final static String SESSION_STATE_NAMESPACE = "OOPSessionState";

  private static String oracleHome;

  /**
   * Filled in by initLogFactory; printCookie reports it only after that call, so it is never shown
   * empty.
   */
  private static String log = "";

  private static String host = "";



  public static void main(String[] args) throws OPatchAutoException {

    // The session file templates are appended directly to this value; no separator is added
    // between them.
    oracleHome = System.getProperty("OPatch.ORACLE_HOME");

    // Used only in report and log text; printCookie computes the host name again for the file
    // paths.
    host = DBPatchingHelper
        .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());

    try {
      setupReporting();
      printCookie();
    } 
      catch(Exception e) {
      // Only the message is reported; the stack trace is not.
      Reporting.report(e.getMessage());
    }
  }

  private static void printCookie() throws OPatchAutoException {

    // 1. Find cookie file
    String applySessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
    // replace swaps every occurrence of the literal $HOST_NAME placeholder for the short host
    // name.
    applySessionInfoFile = applySessionInfoFile.replace("$HOST_NAME",
        DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper
            .getOPatchAutoHost()));

    File oopApplySessionInfoFile = new File(oracleHome + applySessionInfoFile);

    String rollbackSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
    rollbackSessionInfoFile = rollbackSessionInfoFile.replace("$HOST_NAME",
        DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper
            .getOPatchAutoHost()));

    File oopRollbackSessionInfoFile = new File(oracleHome
        + rollbackSessionInfoFile);

    // 2. If not found, print message and exit
    if (!oopApplySessionInfoFile.exists()
        && !oopRollbackSessionInfoFile.exists()) {
      Reporting.report("No OOP session cookie file is found.\n");
      // Exits with status 0, so a missing cookie is not a failure, and no log file is created.
      System.exit(0);
    }
    // Logging starts only once a file is known to exist; this call also sets the log path that is
    // reported below.
    initLogFactory(SESSION_STATE_NAMESPACE);
    _logger.info("OPatchAuto version: " +
    OPatchAutoHelper.getInstance().getOPatchAutoVersion());
    // 3. If found, print out the cookie
    if (oopApplySessionInfoFile.exists()) {
      _logger.info("Start OOP Apply cookie print for host " + host + " and home " + oracleHome);
      Reporting.report("The OOP apply session file path is  "
          + oopApplySessionInfoFile.getAbsolutePath());
      Reporting.report("The OOP apply session state log file path is  "
          + log + "\n");
      printOOPSessionCookie(oopApplySessionInfoFile);
      _logger.info("End OOP Apply cookie print for host " + host + " and home " + oracleHome);
    } 

    // This is not an else branch, so when both files exist both are printed, apply first.
    if (oopRollbackSessionInfoFile.exists()) {
      _logger.info("Start OOP Switchback cookie print for host " + host + " and home " + oracleHome);
      Reporting.report("The OOP switchback session file path is  "
          + oopRollbackSessionInfoFile.getAbsolutePath());
      Reporting.report("The OOP switchback session state log file path is  "
          + log + "\n");
      printOOPSessionCookie(oopRollbackSessionInfoFile);
      _logger.info("End OOP switchback cookie print for host " + host + " and home " + oracleHome);
    } 

  }

  private static void setupReporting() throws OPatchAutoException {
    // The returned reporter is not kept; the call only has to happen before the first
    // Reporting.report.
    Reporting.getDefaultReporter();

    Reporting.report("\nCollect OOP session info for home " +
                     oracleHome + " and host " + host + "\n");
  }

  public static void initLogFactory(String fileName) {

    log = getDefaultLogFileLocation(oracleHome, fileName);

    LogFactory logFactory = LogFactory.getFactory();
    logFactory.setupLogging(log, "INFO", true);
  }

  public static String getDefaultLogDir(String home) {
    return home.trim() + File.separator + DEFAULT_LOG_DIR + File.separator
        + OPATCH_AUTO_NAMESPACE;
  }

  /**
   * Example: home " /u01/oh " and fileName OOPSessionState give
   * "/u01/oh/cfgtoollogs/opatchauto/OOPSessionState" plus the timestamp plus ".log" on Unix,
   * because trim removes the spaces.
   */
  public static String getDefaultLogFileLocation(String home, String fileName) {
    return getDefaultLogDir(home) + File.separator + fileName
        + OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)
        + ".log";
  }

  public static void printOOPSessionCookie(File oopSessionCookieFile)
      throws OPatchAutoException {
    OOPSessionCookie cookie = null;
    FileInputStream inputStream = null;
    ObjectInputStream objectInputStream = null;
    try {
      inputStream = new FileInputStream(oopSessionCookieFile);
      objectInputStream = new ObjectInputStream(inputStream);
      // Reads only the first serialized object. A ClassCastException is not caught here and
      // reaches the catch block in main.
      cookie = (OOPSessionCookie) objectInputStream.readObject();
      if (cookie == null)
      {
        _logger.info("cookie is null");
      }
      // The cookie's toString output is what ends up in the log.
      _logger.info(cookie.toString());
      
    } catch (IOException | ClassNotFoundException e) {
      _logger.info("cookie exception");
      // Read and class-resolution failures are wrapped so that callers see a single exception
      // type.
      throw new OPatchAutoException(e);
    } finally {
      // If the ObjectInputStream constructor failed, only inputStream is non-null, so both streams
      // are checked and closed separately.
      try {

        if (objectInputStream != null) {
          objectInputStream.close();
        }

        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        // An exception thrown while closing replaces any exception already raised in the try
        // block.
        throw new OPatchAutoException(e);
      }
    }
  }
}
