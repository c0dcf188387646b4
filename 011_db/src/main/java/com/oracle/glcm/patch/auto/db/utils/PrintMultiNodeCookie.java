/*
 * Collects the OOP apply and switchback session cookies for every host of every Oracle home listed
 * in a system-instance XML, and logs them. The XML is found in the opatchautodb subdirectory of
 * the directory given after -customLogDir. For each home-and-host pair, a remote host's cookie
 * files are copied by scp into the home's log area under names prefixed with the host, while the
 * local host's files are read where they are. printOOPSessionCookie deserializes each file and
 * logs its text only the first time that text is seen. Entries are keyed by "host:path" in the
 * static hostCookieMap, so matching cookies on several nodes are logged once. Any exception is
 * reported as its message.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CRSDummyProductDriver;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;

// this one find the cookies from all nodes of given home
// based on Oh location, finds the list of nodes
// then scp the cookie file from all nodes, and print them
public class PrintMultiNodeCookie {

  /**
   * This logger uses PrintCookie's class name, so both tools log under one logger name.
   */
  private static final Logger _logger = Logger.getLogger(PrintCookie.class
      .getName());

  public final static String LOG_FILENAME_DATE_FORMAT =
      "yyyy-MM-dd_hh-mm-ssa";
  public static final String DEFAULT_LOG_DIR = "cfgtoollogs";
  public static final String OPATCH_AUTO_NAMESPACE = "opatchauto";
  private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";
  public final static String APPLY_COOKIE_NAMESPACE = "OOPApplyState";
  public final static String SWITCHBACK_COOKIE_NAMESPACE = "OOPRollbackState";
  public final static String SESSION_STATE_NAMESPACE = "OOPSessionState";

  /**
   * The argument after this flag is the base directory that is searched for the system-instance
   * XML.
   */
  private static final String CUSTOM_LOG_DIR = "-customLogDir";

  private static String oracleHome;

  private static String log = "";

  private static String host = "";

  private static CRSDummyProductDriver crsPD;

  private static String _cookie = "";

  private static Set<String> cookies = new HashSet<String> ();
  /**
   * Maps "host:path" to the cookie's toString text. It is static, so it builds up across every
   * file printed in one run and drives the check for repeated cookies.
   */
  private static HashMap<String, String> hostCookieMap = new HashMap<String, String>();

  /**
   * These are working paths that are rewritten for every remote host; their values matter only
   * within one loop pass.
   */
  private static String source = "";
  private static String dst = "";
  private static String sb_source = "";
  private static String sb_dst = "";

  private static String scpCmd = "";
  private static File oopApplySessionInfoFile;
  private static File oopRollbackSessionInfoFile;

  private static ArrayList<String> argsList;
  private static int logDirIndex;
  private static String logDir;

  public static void main(String[] args) throws OPatchAutoException {

    oracleHome = System.getProperty("OPatch.ORACLE_HOME");
    SystemInstance systemInstance = null;

    // Logging starts before the arguments are read, so a log file is created on every run.
    initLogFactory(SESSION_STATE_NAMESPACE);

    host = DBPatchingHelper
      .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());

    argsList = new ArrayList<String>();
    // Null args leave the list empty.
    if(args != null) {
      argsList.addAll(Arrays.asList(args));
    }

    logDirIndex= argsList.indexOf(CUSTOM_LOG_DIR);
    // Example: args {"-customLogDir", "/tmp/x"} give logDirIndex 0 and logDir "/tmp/x".
    logDir = argsList.get(logDirIndex + 1);

    // Set only when the XML was found, so the delete at the end removes only a file this run read.
    boolean canDeleteSystemFile  = false;

    try {
      setupReporting();
      _logger.info("OPatchAuto version: " +
      OPatchAutoHelper.getInstance().getOPatchAutoVersion());
      // Example: logDir "/tmp/x" gives
      // "/tmp/x/opatchautodb/opatch_gi_oopcollectallstate_config.xml" on Unix.
      String filePath = getDefaultLogDirectoryLocation(logDir) + File.separator +  "opatch_gi_oopcollectallstate_config.xml";
      File systemInstanceFile = null;
      File file = null;
      file = new File(filePath);
      _logger.info("systeminstance file path " + file.getAbsolutePath());
      if(file.exists()) {
        systemInstanceFile = file;
        canDeleteSystemFile  = true;
      }

      if (systemInstanceFile != null) {
        // The CRS dummy product driver builds the SystemInstance model from the XML file instead
        // of from a live system.
        crsPD = new CRSDummyProductDriver();
        ((DummyProductDriver) crsPD).setDummyConfigFile(systemInstanceFile);
        systemInstance = crsPD.constructSystemInstance();
      }

      List<OracleHome> OHList = systemInstance
          .getTargetsOfType(OracleHome.class);
      List<Host> hostList = systemInstance
          .getTargetsOfType(Host.class);
      String localHost= "";
      
      // The first host the helper reports as not remote counts as local. If none qualifies,
      // localHost stays empty and every non-empty host name takes the scp branch. The loop
      // variable hides the static host field inside this loop.
      for(Host host: hostList){
        if (!DBPatchingHelper.isRemoteHost(host)) {
          localHost = host.getHostName();
          _logger.log(Level.INFO, "Local host " + localHost);
          break;
        }
      }
      // Called with the home from the system property and its oraInst.loc path, before any cookie
      // is copied or read.
      DBPatchingHelper.setupEnvironment(
          System.getProperty("OPatch.ORACLE_HOME"),
          (System.getProperty("OPatch.ORACLE_HOME")
              + File.separator + "oraInst.loc"));

      List<String> sysInstHostList = new ArrayList<String>();

      _logger.info(" System Instance OHList size " + OHList.size());

      if ( OHList != null && !OHList.isEmpty()) {
        for (int i = 0; i < OHList.size(); i++) {
          OracleHome OH = OHList.get(i);
          // A home can list several hosts, and each pair is visited, so a host shared by two homes
          // is handled once per home.
          for (Host sysInstHost : OH.getHosts()) {
            _logger.info(" OH  hostname " + sysInstHost.getHostName());

            String hostName = sysInstHost.getHostName();

            _logger.log(Level.INFO, "OH path " + OH.getPath());
            String ohLocation = OH.getPath();

            // An exact, case-sensitive comparison with localHost decides between copying and
            // reading in place.
            if (!hostName.contentEquals(localHost)) {
               sysInstHostList.add(sysInstHost.getHostName());
               source = ohLocation + DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
               source = source.replace("$HOST_NAME", hostName);
               // Example: home /u01/oh and host node2 give /u01/oh + CFGTOOLLOGS_OPATCHAUTODB +
               // "node2_oopsessioninfo.ser"; the host prefix keeps copies from different nodes
               // apart.
               dst = ohLocation + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + hostName + "_" + "oopsessioninfo.ser";
               // The copy runs as the home's owner against the remote host, with the remote source
               // path built just above.
               scpCmd = "scp "+ OH.getOwner() + "@" + hostName + ":" + source + " " + dst;
               _logger.log(Level.INFO, "scp command " + scpCmd);
               Credential cred = null;
               boolean isOK = DBPatchingUtil.scpCookieFile(scpCmd, OH.getOwner(), cred);
               // A failed copy is only logged; the existence check below, not isOK, decides
               // whether anything is printed.
               if(!isOK) {
                 _logger.fine("Unable to scp apply cookie file from host " + hostName);
               }
               oopApplySessionInfoFile = new File(dst);
               if (oopApplySessionInfoFile.exists()) {
                 Reporting.report("\nCollect OOP session info for host " +
                      hostName + " and home " + ohLocation + "\n");

                 _logger.info("Start OOP Apply cookie print for host " + hostName + " and home " + ohLocation);
                 Reporting.report("The OOP apply session file path is  "
                    + oopApplySessionInfoFile.getAbsolutePath());
                 // The key holds the remote host and remote path rather than the local copy's
                 // path, so the log names where the cookie came from.
                 printOOPSessionCookie(oopApplySessionInfoFile, hostName +":"+ source);
                 _logger.info("End OOP Apply cookie print for host " + hostName + " and home " + ohLocation);
               }
               sb_source = ohLocation + DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
               sb_source = sb_source.replace("$HOST_NAME", hostName);
               // Same pattern as the apply copy, with the "_switchback" suffix so the two copies
               // do not overwrite each other.
               sb_dst = ohLocation + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + hostName + "_" + "oopsessioninfo_switchback.ser";
               scpCmd = "scp "+ OH.getOwner() + "@" + hostName + ":" + sb_source + " " + sb_dst;
               _logger.log(Level.INFO, "scp switchback command " + scpCmd);
               isOK = DBPatchingUtil.scpCookieFile(scpCmd, OH.getOwner(), cred);
               if(!isOK) {
                 _logger.fine("Unable to scp switchback cookie file from host " + hostName);
               }
               oopRollbackSessionInfoFile = new File(sb_dst);
               if (oopRollbackSessionInfoFile.exists())
               {
                  _logger.info("Start OOP Switchback cookie print for host " + hostName + " and home " + ohLocation);
                  Reporting.report("The OOP switchback session file path is  "
                    + oopRollbackSessionInfoFile.getAbsolutePath());
                 printOOPSessionCookie(oopRollbackSessionInfoFile, hostName +":"+ sb_source);
                 _logger.info("End OOP switchback cookie print for host " + hostName + " and home " + ohLocation);
               }
            } else {

              // local host: read the cookie files in place, no scp
              source = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
              // The placeholder gets this process's own short host name, not hostName from the
              // model.
              source = source.replace("$HOST_NAME", DBPatchingHelper
                 .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));

              oopApplySessionInfoFile = new File(ohLocation + source);
              if (oopApplySessionInfoFile.exists()) {
                Reporting.report("\nCollect OOP session info for host " +
                      hostName + " and home " + ohLocation + "\n");
                _logger.info("Start OOP Apply cookie print for host " + hostName + " and home " + ohLocation);

                Reporting.report("The OOP apply session file path is  "
                    + oopApplySessionInfoFile.getAbsolutePath());
                // For a local file the key is the host plus the file's absolute local path.
                printOOPSessionCookie(oopApplySessionInfoFile, hostName + ":" + oopApplySessionInfoFile.getAbsolutePath());
                _logger.info("End OOP Apply cookie print for host " + hostName + " and home " + ohLocation);

              }

              sb_source = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
              sb_source = sb_source.replace("$HOST_NAME", DBPatchingHelper
                 .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
              oopRollbackSessionInfoFile = new File(ohLocation + sb_source);
              if (oopRollbackSessionInfoFile.exists())
              {

                _logger.info("Start OOP Switchback cookie print for host " + hostName + " and home " + ohLocation);
                Reporting.report("The OOP switchback session file path is  "
                    + oopRollbackSessionInfoFile.getAbsolutePath());
                printOOPSessionCookie(oopRollbackSessionInfoFile, hostName + ":" + oopRollbackSessionInfoFile.getAbsolutePath());
                _logger.info("End OOP switchback cookie print for host " + hostName + " and home " + ohLocation);

              }
            }
          }
        }
      }
      // Reached only when nothing above threw; an exception skips the delete.
      if(canDeleteSystemFile) {
        systemInstanceFile.delete();
      }
    }
      catch(Exception e) {
      // Only the message is reported; the stack trace is not.
      Reporting.report(e.getMessage());
    }
  }

  private static void setupReporting() throws OPatchAutoException {
    // Unlike PrintCookie, no header is printed here; each host gets its own header inside the
    // loop.
    Reporting.getDefaultReporter();
  }

  public static void initLogFactory(String fileName) {

    log = getDefaultLogFileLocation(oracleHome, fileName);

    LogFactory logFactory = LogFactory.getFactory();
    logFactory.setupLogging(log, "INFO", true);
    // The log path is reported once, when logging starts.
    Reporting.report("The OOP session state log file path is  "
         + log + "\n");
  }

  public static String getDefaultLogDir(String home) {
    return home.trim() + File.separator + DEFAULT_LOG_DIR + File.separator
        + OPATCH_AUTO_NAMESPACE;
  }

  public static String getDefaultLogFileLocation(String home, String fileName) {
    // Example: home "/u01/oh" gives "/u01/oh/cfgtoollogs/opatchauto/OOPSessionState" plus the
    // timestamp plus ".log".
    return getDefaultLogDir(home) + File.separator + fileName
        + OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)
        + ".log";
  }

  public static void printOOPSessionCookie(File oopSessionCookieFile, String hostPath)
      throws OPatchAutoException {
    OOPSessionCookie cookie = null;
    FileInputStream inputStream = null;
    ObjectInputStream objectInputStream = null;
    // Becomes true when this cookie's text matches one already stored.
    boolean found = false;
    try {
      inputStream = new FileInputStream(oopSessionCookieFile);
      objectInputStream = new ObjectInputStream(inputStream);
      cookie = (OOPSessionCookie) objectInputStream.readObject();
      // A null cookie is logged and not added to the map.
      if(cookie == null)
      {
        _logger.info("cookie is null");
        
      }
      else
      {
        // An empty map skips the comparison and stores the cookie directly; otherwise cookies are
        // compared by their toString text.
        if ( hostCookieMap.size() != 0 )
        {
          for(Map.Entry<String, String> entry : hostCookieMap.entrySet())
          {
            // Example: if node1 and node2 hold the same text, node2 is logged as "node2:<path>
            // cookie is same as node1:<path>" and is not stored.
            if( entry.getValue().contentEquals(cookie.toString()))
            {
              _logger.info(hostPath + " cookie is same as " + entry.getKey());
              found = true;
              break;
            }
          }
          if(!found)
          {
            // Only new texts are stored, so the map keeps one key per distinct cookie text, the
            // first one seen.
            hostCookieMap.put(hostPath, cookie.toString());
            _logger.info(hostPath + " cookie:");
            _logger.info(cookie.toString());
          }
        }
        else
        {
          hostCookieMap.put(hostPath, cookie.toString());
          _logger.info(hostPath + " cookie:");
          _logger.info(cookie.toString());
        }
      }
    } catch (IOException | ClassNotFoundException e) {
      _logger.info("cookie exception");
      throw new OPatchAutoException(e);
    } finally {
      // If the ObjectInputStream constructor failed, only inputStream is set, so each stream is
      // checked on its own.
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

  private static String getDefaultLogDirectoryLocation(String logDir) {
    // Example: " /tmp/x " gives "/tmp/x/opatchautodb" on Unix.
    return logDir.trim() + File.separator + OPATCH_AUTO_DB_NAMESPACE;
  }
}
