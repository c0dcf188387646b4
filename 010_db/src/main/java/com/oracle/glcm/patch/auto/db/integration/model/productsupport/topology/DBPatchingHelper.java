/*
 * Helpers for the database patching flow. They read session options to classify a run
 * (out-of-place, non-rolling, SIDB-only, generate-steps) and classify the session's patch list
 * (RHP, JDK, Tomcat/Micronaut, two-stage rolling, RU version), caching several answers in the
 * SessionData singleton. updateRuntimePatchMap runs "opatch lspatches" on remote hosts over ssh in
 * parallel and stores a host-to-comma-list map per home. identifyNodeOfPatching, the node
 * predicates and filterLastNodeSteps count patch IDs in such maps to place this host first, middle
 * or last in a rollout. The rest runs shell commands through GISystemCall as a chosen user, probes
 * cluster services and tidies patch storage.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.CommandExecutionThread;
import com.oracle.glcm.patch.auto.db.integration.controller.ExecutionCommand;
import com.oracle.glcm.patch.auto.db.integration.controller.ParallelExecution;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.cmdtools.SRVCTLUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSException;
import oracle.cluster.gridhome.GridHomeFactory;
import oracle.cluster.oc4j.OC4JFactory;
import oracle.cluster.server.Node;
import oracle.cluster.util.NotExistsException;
import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.HostData;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.RemoteNodes;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.ops.mgmt.nodeapps.NodeException;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixPathOps;

/**
 * All members are static and the only field is the logger; shared state lives in the SessionData,
 * PatchPlanner and OOPSessionInfoHandler singletons the methods consult.
 */
public class DBPatchingHelper {
  private static final Logger _logger = Logger.getLogger(DBPatchingHelper.class.getName());

  /**
   * Position of this host in a patch's rollout, as identifyNodeOfPatching derives it from how many
   * hosts in a host-to-patch map list the patch; in rollback mode FIRST and LAST swap meaning.
   */
  public static enum NodeOfPatching {
    FIRST,
    MIDDLE,
    LAST;
  }

  /**
   * Setup system properties used by patching framework to point to right location
   *
   * @param oracleHome oracle home path
   * @param invPtrStr inventory pointer location
   */
  public static void setupEnvironment(String oracleHome, String invPtrStr) {
    // Set OUI_Location from CmdLine OR <OracleHome>/oui
    // Look for system property first. If values is not set then look
    // for
    // <OracleHome>/oui
    StringBuffer ouiLocation = null;
    // A non-blank OPatch.OUI_LOCATION system property wins; otherwise the installer location is
    // <oracleHome>/oui, so home /u01/db gives /u01/db/oui.
    String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");
    if (cmdOuiLocation != null && cmdOuiLocation.trim().length() != 0) {
      ouiLocation = new StringBuffer(cmdOuiLocation);
    } else {
      ouiLocation = new StringBuffer(oracleHome);
      ouiLocation.append(File.separator);
      ouiLocation.append("oui");
    }
    String sOUIHome = ouiLocation.toString();
    // Both installer location properties receive the same path and are overwritten on every call,
    // so the most recent call decides them for the whole JVM.
    System.setProperty("oracle.installer.oui_loc", sOUIHome);
    System.setProperty("oracle.installer.startup_location", sOUIHome);

    // The native library directory is <oui>/lib/<platform directory name>, converted to the
    // platform's native path form before HelperUtility stores it.
    String sLibraryLoc = OiixPathOps.concatPath(sOUIHome, "lib");
    String dirName = OUIDriver.Platform.getCurrentPlatformDirectoryName();
    sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
    sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
    HelperUtility.setSLibLocn(sLibraryLoc);

    // The inventory pointer property is set only for a non-empty argument; a null or empty value
    // leaves any earlier setting in place.
    if (!StringUtil.isNullOrEmpty(invPtrStr)) {
      System.setProperty("oracle.installer.invPtrLoc", invPtrStr);
    }
  }

  /**
   * True only when the generate-steps option exists and its value is exactly the string "true";
   * the comparison is case-sensitive, so "TRUE" gives false, unlike the parseBoolean checks below.
   * Null options or an OPatchAutoException from the lookup give false.
   */
  public static boolean isGenerateStepCommand(OPatchAutoOptions options) {
    boolean isGenerateStep = false;
    try {
      if (options != null) {
        OPatchAutoOption generateStep =
          options.getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
        if (generateStep != null) {
          if (Boolean.TRUE.toString().equals(generateStep.getValue())) {
            isGenerateStep = true;
          }
        }
      }
    } catch (OPatchAutoException e) {
      isGenerateStep = false;
    }
    return isGenerateStep;
  }

  /**
   * The session counts as static configuration when the snapshot file path option has a non-empty
   * value; the file itself is not checked. Null options or a failed lookup give false.
   */
  public static boolean isStaticConfiguration(OPatchAutoOptions options) {
    boolean staticConfig = false;
    try {
      if (options != null) {
        OPatchAutoOption snapShotFileOpt =
          options.getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());
        if (snapShotFileOpt != null && !StringUtil.isNullOrEmpty(snapShotFileOpt.getValue())) {
          staticConfig = true;
        }
      }
    } catch (OPatchAutoException e) {
      staticConfig = false;
    }
    return staticConfig;
  }

  /**
   * Non-rolling mode comes from Boolean.parseBoolean on the trimmed value, so " True " counts as
   * true and any text other than a case-insensitive "true" counts as false; an absent option or
   * failed lookup gives false.
   */
  public static boolean isNonRollingMode(OPatchAutoOptions options) {
    boolean isNonRolling = false;
    try {
      if (options != null) {
        OPatchAutoOption nonRollingMode =
          options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
        if (nonRollingMode != null) {
          isNonRolling = Boolean.parseBoolean(nonRollingMode.getValue().trim());
        }
      }
    } catch (OPatchAutoException e) {
      isNonRolling = false;
    }
    return isNonRolling;
  }
  /**
   * No-restart is on only when the option parses as true and the primary patch version from
   * PatchPlanner is judged version 12 or later by DBPatchingUtil; the version is only looked up
   * when the option is true. An OPatchAutoException from either step gives false.
   */
  public static boolean isNoRestartEnable(OPatchAutoOptions options){
    boolean isEnable = false;
    try{
      if(options != null){
        OPatchAutoOption noRestart =
          options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue());
        isEnable = Boolean.parseBoolean(noRestart.getValue());
        if(isEnable) {
          String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
          boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
          isEnable = (isEnable && isTwelveVersion);
        }
      }
    } catch(OPatchAutoException e) {
      isEnable = false;
    }
    return isEnable;
  }

  /**
   * Reports whether -home or the database option was given; lookup failures propagate to the
   * caller.
   */
  public static boolean isOHOrDatabaseOptionSpecified(OPatchAutoOptions options)
    throws OPatchAutoException {
    boolean isOHOrDatabaseOptionSpecified = false;
    String no_Oh = "NO_OH";
    OPatchAutoOption oh = options.getOption("home");
    // The home value is read with the "NO_OH" sentinel as default, so an unset home reads as the
    // sentinel and can be told apart from a real path.
    String home = oh.getValue(no_Oh);
    OPatchAutoOption database = options.getOption(DBProductParameterConstants.DATABASE_KEY
      .getValue());
    String db = database.getValue();
    if (!home.equals(no_Oh)) {
      isOHOrDatabaseOptionSpecified = true;
    } else {
      // Side effect: when no home was given, the option's value is reset to null, and later
      // readers of the home option see null instead of the sentinel.
      oh.setValue(null);
    }
    if (!StringUtil.isNullOrEmpty(db, true)) {
      isOHOrDatabaseOptionSpecified = true;
    }
    return isOHOrDatabaseOptionSpecified;
  }

  /**
   * A LinkedHashSet keeps insertion order, so iteration yields the usage bundle first and the
   * readme bundle last; a new set is built on each call.
   */
  public static Set<String> getDBResourceBundles() {
    LinkedHashSet<String> bundles = new LinkedHashSet<String>();

    // Opatch auto DB specific resource bundles.
    bundles.add("resources/opatchautodb/usage");
    bundles.add("resources/opatchautodb/messages");
    bundles.add("resources/opatchautodb/opatchauto-db");
    bundles.add("resources/opatchautodb/Bundle");
    bundles.add("resources/opatchautodb/AutomationBundle");
    // Opatch auto DB specific readme resource bundle.
    bundles.add("resources/opatchautodb/readme/Bundle");
    return bundles;
  }

  /**
   * Method to find a Whole word in given string. It is commonly used to find instance name in SQL
   * command run to start/stop instance.
   *
   * @param command
   * @param word
   * @return true of find exact match of word
   */
  public static boolean findWholeWord(String command, String word) {
    // Check for patterns:
    // word,word@, word at end or staring of string
    return command.matches(".*?\\b" + word + "\\b.*?");
  }

  /**
   * Only DBInstance and RACDatabase targets carry a version here; a null target or any other
   * target type gives null.
   */
  public static String getDBVersion(AbstractBaseTarget target) {
    String version = null;
    if (target == null) {
      return version;
    }
    if (target instanceof DBInstance) {
      DBInstance dbInst = (DBInstance) target;
      version = dbInst.getVersion();
    } else if (target instanceof RACDatabase) {
      RACDatabase d = (RACDatabase) target;
      version = d.getVersion();
    }
    return version;
  }

  /**
   * Same test as isAutoBinaryOption, but a failed lookup of the binary option is thrown to the
   * caller instead of being read as false; any value other than a case-insensitive "true" gives
   * false.
   */
  public static boolean isCustomPlan(OPatchAutoOptions options) throws OPatchAutoException {
    boolean isCustom = false;
    OPatchAutoOption binary = options.getOption("binary");
    if (Boolean.parseBoolean(binary.getValue())) {
      isCustom = true;
    }
    return isCustom;
  }

  /**
   * Method to check whether the plan used is automation plan or not by checking the -binary option
   * is present or not.
   *
   * @param options
   * @return
   */
  public static boolean isAutoBinaryOption(OPatchAutoOptions options) {
    boolean isAutoBinary = false;
    try {
      // Only an OPatchAutoException from this lookup is absorbed, leaving the result false.
      OPatchAutoOption binary = options.getOption("binary");
      if (Boolean.parseBoolean(binary.getValue())) {
        isAutoBinary = true;
      }
    } catch (OPatchAutoException e) {
      // Value not specified so consider it false
    }
    return isAutoBinary;
  }

  /**
   * Prefers the explicit patch location and falls back to the patch base directory when the
   * location is null, empty or whitespace only; the fallback may itself be null.
   */
  public static String getPatchLocation(PatchSession session) {
    String patchLocation = session.getPatchLocation();
    if (StringUtil.isNullOrEmpty(patchLocation, true)) {
      patchLocation = session.getPatchBaseDirectory();
    }
    return patchLocation;
  }


  /**
   * True only for a rollback that names a patch ID; an apply, or a rollback given by location
   * alone, gives false.
   */
  public static boolean isRollbackUsingPatchId(PatchSession session) {
    boolean isPatchID = false;
    if (session.isRollback() && !StringUtil.isNullOrEmpty(session.getPatchId())) {
      isPatchID = true;
    }
    return isPatchID;
  }

  /**
   * Decides whether every patch in the list is an RHP patch. The result starts true and turns
   * false at the first patch SessionPatches rejects; rollback checks each patch ID against the
   * home, apply checks each patch location. The computed answer is cached in SessionData for the
   * session.
   */
  public static boolean isRHPPatchingSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
    boolean isRHPPatchingSession = true;

    /*
     * If something already set then assume for rest of session it will happen
     */
    if (!StringUtil.isNullOrEmpty(SessionData.getInstance().isRHPPatching())) {
      // A cached answer is returned as is, whatever home or list is passed now, so the first
      // computed result holds for the rest of the session.
      isRHPPatchingSession = Boolean.valueOf(SessionData.getInstance().isRHPPatching());
      _logger.info("RHP Patching session: " + isRHPPatchingSession);
      return isRHPPatchingSession;
    }

    ArrayList<OPatchPatchInfo> actualPatchList = patchList;

    // A null or empty list gives false and, because it returns before the cache write, is not
    // cached; a later call with patches still computes.
    if (patchList == null || patchList.isEmpty()) {
      return false;
    } else {
      for (OPatchPatchInfo individualPatchInfo : actualPatchList) {
        String individualPatch = individualPatchInfo.getPatchLocation();
        if (session.isRollback()) {
          _logger.info("Identifying RHP for rollback");
          // Rollback needs a patch ID; when it is missing, the last path element of the patch
          // location is used, so location /stage/12345 gives ID 12345. With neither, false is
          // returned without caching.
          String pid = individualPatchInfo.getPatchID();
          if (null == pid) {
            _logger.info("PID is null");
            if (null == individualPatch) {
              _logger.info("PID not found");
              return false;
            } else {
              File patch = new File(individualPatch);
              pid = patch.getName();
              _logger.info("PID from path is "+pid);
            }
          }
          _logger.info("PID being checked : " + pid);

          try {
            if (SessionPatches.isRHPPatchForRollback(home, pid) == false) {
              isRHPPatchingSession = false;
              _logger.info("Non RHP Patches detected in rollback");
              break;
            }
          } catch (Exception e) {
            // An exception marks the session non-RHP but does not leave the loop; later patches
            // are still checked, yet none can set the flag back to true.
            isRHPPatchingSession = false;
            _logger.info("Unable to determine RHP Patch " + e.getMessage());
          }
        } else {
          try {
            if (SessionPatches.isRHPPatchForApply(individualPatch) == false) {
              isRHPPatchingSession = false;
              _logger.info("Non RHP Patches detected in apply");
              break;
            }
          } catch (Exception e) {
            isRHPPatchingSession = false;
            _logger.info("Unable to determine RHP Patch " + e.getMessage());
          }
        }
      }
      // Storing the answer makes every later call in this session return it from the cache check
      // at the top.
      SessionData.getInstance().setRHPPatching(isRHPPatchingSession);
      _logger.info("RHP Patching session: " + isRHPPatchingSession);
    }
    return isRHPPatchingSession;
  }

  /**
   * Same scheme as isRHPPatchingSession for JDK patches: cached SessionData value first, then true
   * only if every patch passes the SessionPatches JDK test, with the answer cached. A null or
   * empty list, or a rollback patch with neither ID nor location, returns false uncached.
   */
  public static boolean isJDKPatchingSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
    boolean isJDKPatchingSession = true;

    /*
     * If something already set then assume for rest of session it will happen 
     */
    if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isJDKPatching())) {
      isJDKPatchingSession = Boolean.valueOf(SessionData.getInstance().isJDKPatching());
      _logger.info("Jdk patching session: " + isJDKPatchingSession);
      return isJDKPatchingSession;
    }

    ArrayList<OPatchPatchInfo> actualPatchList = patchList;

    if (patchList == null || patchList.isEmpty()) {
      return false;
    } else  {
      for (OPatchPatchInfo individualPatchInfo : actualPatchList) {
        String individualPatch = individualPatchInfo.getPatchLocation();
        if (session.isRollback()) {
          _logger.info("Identifying JDK for rollback");
          String pid = individualPatchInfo.getPatchID();
          if (null == pid) {
            _logger.info("PID is null");
            if (null == individualPatch) {
              _logger.info("PID not found");
              return false;
            } else {
              File patch = new File(individualPatch);
              pid = patch.getName();
              _logger.info("PID from path is "+pid);
            }
          }
          _logger.info("PID being checked : " + pid);

          try {
            // The rollback test also receives the patch location, which can be null when the ID
            // alone is known.
            if (SessionPatches.isJDKPatchForRollback(home, pid,individualPatch)) {
              _logger.info("JDK patch detected in rollback: " + individualPatch);
            } else {
              isJDKPatchingSession = false;
              _logger.info("Non JDK patch detected in rollback " + individualPatch);
              break;
            }
          } catch (Exception e) {
            isJDKPatchingSession = false;
            _logger.info("Unable to determine JDK Patch " + e.getMessage());
          }
        } else {
          try {
            if (SessionPatches.isJDKPatchForApply(individualPatch)) {
              _logger.info("JDK patch detected in apply "+individualPatch);
            } else {
              isJDKPatchingSession = false;
              _logger.info("Non JDK patch detected in apply "+individualPatch);
              break;
            }
          } catch (Exception e) {
            isJDKPatchingSession = false;
            _logger.info("Unable to determine JDK Patch " + e.getMessage());
          }
        }
      }
      SessionData.getInstance().setJDKPatching(isJDKPatchingSession);
      _logger.info("jdk patching session: "+isJDKPatchingSession);
    }
    return isJDKPatchingSession;
  }

  /**
   * Same scheme for patches that SessionPatches reports as Tomcat/Micronaut, logged as
   * online_gi_installable=true: every patch must qualify, the first failing patch ends the loop
   * with false, and the answer is cached in SessionData.
   */
  public static boolean isTomcatPatchingSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
    boolean isTomcatPatchingSession = true;

    /*
     * If something already set then assume for rest of session it will happen 
     */
    if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isTomcatPatching())) {
      isTomcatPatchingSession = Boolean.valueOf(SessionData.getInstance().isTomcatPatching());
      _logger.info("Tomcat/Micronaut Patching session: " + isTomcatPatchingSession);
      return isTomcatPatchingSession;
    }

    ArrayList<OPatchPatchInfo> actualPatchList = patchList;

    if (patchList == null || patchList.isEmpty()) {
      return false;
    } else  {
      for (OPatchPatchInfo individualPatchInfo : actualPatchList) {
        String individualPatch = individualPatchInfo.getPatchLocation();
        if (session.isRollback()) {
          _logger.info("Identifying Tomcat/Micronaut patches for rollback");
          String pid = individualPatchInfo.getPatchID();
          if (null == pid) {
            _logger.info("PID is null");
            if (null == individualPatch) {
              _logger.info("PID not found");
              return false;
            } else {
              File patch = new File(individualPatch);
              pid = patch.getName();
              _logger.info("PID from path is "+pid);
            }
          }
          _logger.info("PID being checked : " + pid);

          try {
            // An exception here sets false but keeps looping, as in the RHP check, so one
            // unreadable patch makes the whole session non-Tomcat.
            if (SessionPatches.isTomcatPatchForRollback(home, pid) == false) {
              isTomcatPatchingSession = false;
              _logger.info("Patches with online_gi_installable=false detected in rollback");
              break;
            } else {
              _logger.info("Patches with online_gi_installable=true detected in rollback");
            }
          } catch (Exception e) {
            isTomcatPatchingSession = false;
            _logger.info("Unable to determine online_gi_installable patch metadata " + e.getMessage());
          }
        } else {
          try {
            if (SessionPatches.isTomcatPatchForApply(individualPatch) == false) {
              isTomcatPatchingSession = false;
              _logger.info("Patches with online_gi_installable=false detected in apply");
              break;
            } else {
              _logger.info("Patches with online_gi_installable=true detected in apply "+individualPatch);
            }
          } catch (Exception e) {
            isTomcatPatchingSession = false;
            _logger.info("Unable to determine Tomcat/Micronaut Patch " + e.getMessage());
          }
        }
      }
      SessionData.getInstance().setTomcatPatching(isTomcatPatchingSession);
      _logger.info("Tomcat/Micronaut Patching session: "+isTomcatPatchingSession);
    }
    return isTomcatPatchingSession;
  }

  /**
   * Unlike the three checks above, this starts false and becomes true as soon as any one patch is
   * a two-stage rolling patch, then stops. The answer is cached, except when the list is null or
   * empty or a rollback patch has neither ID nor location.
   */
  public static boolean isTwoStageRollingPatchSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
    boolean isTwoStageRollingPatchingSession = false;

    /*
     * If something already set then assume for rest of session it will happen 
     */
    if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isTwoStageRollingPatching())) {
      isTwoStageRollingPatchingSession = Boolean.valueOf(SessionData.getInstance().isTwoStageRollingPatching());
      _logger.info("Two Stage Rolling Patching session: " + isTwoStageRollingPatchingSession);
      return isTwoStageRollingPatchingSession;
    }

    ArrayList<OPatchPatchInfo> actualPatchList = patchList;

    if (patchList == null || patchList.isEmpty()) {
      return false;
    } else  {
      for (OPatchPatchInfo individualPatchInfo : actualPatchList) {
        String individualPatch = individualPatchInfo.getPatchLocation();
        if (session.isRollback()) {
          _logger.info("Identifying Two Stage rolling patch for rollback");
          String pid = individualPatchInfo.getPatchID();
          if (null == pid) {
            _logger.info("PID is null");
            if (null == individualPatch) {
              _logger.info("PID not found");
              return false;
            } else {
              File patch = new File(individualPatch);
              pid = patch.getName();
              _logger.info("PID from path is "+pid);
            }
          }
          _logger.info("PID being checked : " + pid);

          try {
            // A true result breaks immediately, so later patches are not consulted once one
            // qualifies.
            if (SessionPatches.isTwoStageRPForRollback(home, pid)) {
              isTwoStageRollingPatchingSession = true;
              _logger.info("Two Stage Rolling Patches detected in rollback");
              break;
            }
          } catch (Exception e) {
            // An exception on one patch leaves the flag false and moves on to the next patch,
            // which may still turn it true.
            isTwoStageRollingPatchingSession = false;
            _logger.info("Unable to determine Two Stage rolling Patch for rollback " + e.getMessage());
          }
        } else {
          try {
            if (SessionPatches.isTwoStageRPForApply(individualPatch)) {
              isTwoStageRollingPatchingSession = true;
              _logger.info("Two Stage rolling patches detected in apply");
              break;
            } 
          } catch (Exception e) {
            isTwoStageRollingPatchingSession = false;
            _logger.info("Unable to determine Two Stage rolling Patching session for apply " + e.getMessage());
          }
        }
      }

      SessionData.getInstance().setTwoStageRollingPatching(isTwoStageRollingPatchingSession);
      _logger.info("Two Stage Rolling Patching session: " + isTwoStageRollingPatchingSession);
    }
    return isTwoStageRollingPatchingSession;

  }

  /**
   * Walks the home's analyzed patch list from SessionData in order and keeps the first non-blank
   * RU version reported for a patch location, so versions [blank, "19.20", "19.21"] give "19.20".
   */
  public static String getRUVersionForApply(String home) {
    String ru = "";

    for(OPatchPatchInfo patchInfo : SessionData.getInstance().getAnalyzedPatchList(home)) {
      String patchLocation = patchInfo.getPatchLocation();
      String version = SessionPatches.getRUVersionForApply(patchLocation);
      if (!StringUtil.isNullOrEmpty(version, true)) {
        _logger.info("RU Version is " + version);
        ru = version;
        break;
      }
    }

    // A missing result, or the literal text "null" in any case, is returned as null rather than as
    // an empty string.
    if (!StringUtil.isNullOrEmpty(ru, true) && !ru.equalsIgnoreCase("null")) {
      return ru;
    } else {
      return null;
    }
  }

  /**
   * Rollback counterpart: asks SessionPatches per patch ID against the home, in list order, with
   * the same mapping of blank or "null" to null. The list argument must not be null.
   */
  public static String getRUVersionForRollback(String home, ArrayList<OPatchPatchInfo> patchList) {
    String ru = "";

    for(OPatchPatchInfo patchInfo : patchList) {
      String patchID = patchInfo.getPatchID();
      String version = SessionPatches.getRUVersionForRollback(home, patchID);
      if (!StringUtil.isNullOrEmpty(version, true)) {
        _logger.info("RU Version is " + version);
        ru = version;
        break;
      }
    }

    if (!StringUtil.isNullOrEmpty(ru, true) && !ru.equalsIgnoreCase("null")) {
      return ru;
    } else {
      return null;
    }
  }

  /**
   * Returns the first non-empty RU version over the list, using the rollback lookup (patch ID, or
   * the location's last path element) or the apply lookup (location) per the session. Unlike the
   * two methods above it returns an empty string, not null, when nothing is found, the list is
   * empty, or a rollback patch has neither ID nor location.
   */
  public static String getRUVersion(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
    String getRUVersion = "";

    ArrayList<OPatchPatchInfo> actualPatchList = patchList;

    if (patchList == null || patchList.isEmpty()) {
      return getRUVersion;
    } else {
      for (OPatchPatchInfo individualPatchInfo : actualPatchList) {
        String individualPatch = individualPatchInfo.getPatchLocation();
        if (session.isRollback()) {
          _logger.info("Retrieving RU version for Two Stage rolling patch for rollback");
          String pid = individualPatchInfo.getPatchID();
          if (null == pid) {
            _logger.info("PID is null");
            if (null == individualPatch) {
              _logger.info("PID not found");
              return getRUVersion;
            } else {
              File patch = new File(individualPatch);
              pid = patch.getName();
              _logger.info("PID from path is "+pid);
            }
          }
          _logger.info("PID being checked : " + pid);

          try {
            // An exception on one patch resets the result to empty and continues with the next
            // patch.
            if (!StringUtil.isNullOrEmpty(SessionPatches.getRUVersionForRollback(home, pid))){
              getRUVersion = SessionPatches.getRUVersionForRollback(home, pid);
              _logger.info("RU version in rollback " + getRUVersion);
              break;
            }
          } catch (Exception e) {
            getRUVersion = "";
            _logger.info("Unable to determine RU version in rollback " + e.getMessage());
          }
        } else {
          try {
            if (!StringUtil.isNullOrEmpty(SessionPatches.getRUVersionForApply(individualPatch))) {
              getRUVersion = SessionPatches.getRUVersionForApply(individualPatch);
              _logger.info("RU version in apply " + getRUVersion);
              break;
            } 
          } catch (Exception e) {
            getRUVersion = "";
            _logger.info("Unable to determine RU version in apply " + e.getMessage());
          }
        }
      }

      return getRUVersion;
    }
  }

  /**
   * Identify last node of patching. In case of shared RAC, only one node will
   * run the steps, the steps which are target or step specific.
   *
   * @param patchTarget
   * @return
   */
  public static boolean isLastNodeOfPatching(PatchTarget patchTarget, boolean isRollback) {
    // The product type decides the shared-RAC shortcut below; for other types every analyzed patch
    // of the home must be at its LAST node.
    String type = patchTarget.getProductType().getType();
    boolean isSharedRAC =
      type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ? true : false;
    String home = patchTarget.getHome().getLocation();
    patchTarget.getHost().getHost();
    HashMap<String, HashMap<String, String>> homePatchDataMap =
      new HashMap<String, HashMap<String, String>>();
    homePatchDataMap = SessionData.getInstance().getHomePatchDataMap();
    // Per-host patch lists for this home; a null map makes identifyNodeOfPatching report LAST for
    // every patch, so the method then returns true.
    HashMap<String, String> hostPatchDataMap = SessionData.getInstance().getHostPatchDataMap(home);

    _logger.info("hostPatchDataMap: " + hostPatchDataMap);

    ArrayList<String> patchIDList = new ArrayList<>();

    ArrayList<OPatchPatchInfo> patchList =
      SessionData.getInstance().getAnalyzedPatchList(home);

    // No analyzed patches for the home means false, shared RAC included, because this check comes
    // before the shared-RAC shortcut.
    if ((patchList == null) || (patchList.isEmpty())) {
      return false;
    }

    // For shared RAC the answer is true once the home has analyzed patches, without consulting any
    // host data.
    if (isSharedRAC) {
      _logger.info("First node of patching for shared RAC.");
      return true;
    }

    // The first patch at FIRST or MIDDLE returns false. With hosts A, B and C in the map during
    // apply, a patch listed on all three is LAST, while one listed on two is MIDDLE and ends the
    // check.
    for (OPatchPatchInfo patchInfo : patchList) {
      if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchDataMap, isRollback) == NodeOfPatching.LAST) {
        _logger.info("This is the last node for patch " + patchInfo.getPatchID());
        patchIDList.add(patchInfo.getPatchID());
        continue;
      } else {
        _logger.info("This is not the last node of the session.");
        return false;
      }
    }

    _logger.info("This is the last node of patching for the session.");
    return true;
  }

  /**
   * Counts the host entries whose patch text contains the patch ID and compares the count with the
   * number of hosts: during apply zero gives FIRST, all gives LAST and anything between gives
   * MIDDLE; rollback swaps FIRST and LAST. With four hosts during rollback, four gives FIRST, zero
   * gives LAST and two gives MIDDLE. A null or empty map gives LAST in both modes.
   */
  public static NodeOfPatching identifyNodeOfPatching(String home, String patchId, HashMap<String, String>hostPatchDataMap, boolean isRollback) {
    int count = 0;
    if (hostPatchDataMap == null) {
      _logger.info("The host-patch map is null.");
      return NodeOfPatching.LAST;
    } else {
      int nodecount = hostPatchDataMap.size();
      if (nodecount == 0) {
        _logger.info("There are no nodes in the host-patch map.");
        return NodeOfPatching.LAST;
      } else {
        for (String values : hostPatchDataMap.values()) {
          if (values != null) {
            _logger.info("Host patch data map values are : " + values);
            // A plain substring test on the stored text; a null entry still counts toward
            // nodecount but never toward count, so a host without data behaves like one lacking
            // the patch.
            if (values.contains(patchId)) {
              count++;
            }
          } else {
            _logger.info("There are no patches in the host-patch map values.");
          }
        }
        _logger.info("There are " + count + " nodes with this patch " + patchId
                     + " already applied.");
        // Since count never exceeds nodecount, one of these three branches is taken whenever the
        // map has entries.
        if (count == 0) {
          return (isRollback) ? NodeOfPatching.LAST : NodeOfPatching.FIRST;
        } else if (count == nodecount) {
          return (isRollback) ? NodeOfPatching.FIRST : NodeOfPatching.LAST;
        } else if (count < nodecount) {
          return NodeOfPatching.MIDDLE;
        }
      }
    }
    return null;
  }

  /**
   * True as soon as one analyzed patch of the home is at its FIRST node for the given map; false
   * when none is or the home has no analyzed patches. The map may cover only some hosts.
   */
  public static boolean isFirstNodeOfPatchingForAnyPatch(String home, HashMap<String, String>hostPatchMap, boolean isRollback) {
    ArrayList<OPatchPatchInfo> patchList =
      SessionData.getInstance().getAnalyzedPatchList(home);

    if ((patchList == null) || (patchList.isEmpty())) {
      _logger.info("There are no patches in the session");
      return false;
    }

    for (OPatchPatchInfo patchInfo : patchList) {
      if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchMap, isRollback) == NodeOfPatching.FIRST) {
        _logger.info("This is the first node of patching for patch " + patchInfo.getPatchID());
        return true;
      } else {
        _logger.info("This is not the first node of patching for patch " + patchInfo.getPatchID());
      }
    }
    return false;
  }

  /**
   * True as soon as one analyzed patch is at its LAST node. With a null or empty map every patch
   * is LAST, so the result is then true whenever the home has analyzed patches.
   */
  public static boolean isLastNodeOfPatchingForAnyPatch(String home, HashMap<String, String>hostPatchMap, boolean isRollback) {
    ArrayList<OPatchPatchInfo> patchList =
      SessionData.getInstance().getAnalyzedPatchList(home);

    if ((patchList == null) || (patchList.isEmpty())) {
      _logger.info("There are no patches in the session");
      return false;
    }

    for (OPatchPatchInfo patchInfo : patchList) {
      if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchMap, isRollback) == NodeOfPatching.LAST) {
        _logger.info("This is last node of patching for patch " + patchInfo.getPatchID());
        return true;
      } else {
        _logger.info("This is not the last node of patching for patch " + patchInfo.getPatchID());
      }
    }
    return false;
  }

  /**
   * Stricter than isFirstNodeOfPatchingForAnyPatch: every analyzed patch must be at FIRST. A null
   * or empty map makes every patch LAST, so the result is then false.
   */
  public static boolean isFirstNodeForAllPatches(String home, HashMap<String, String>hostPatchMap, boolean isRollback) {
    ArrayList<OPatchPatchInfo> patchList =
      SessionData.getInstance().getAnalyzedPatchList(home);

    if ((patchList == null) || (patchList.isEmpty())) {
      _logger.info("There are no patches in the session");
      return false;
    }

    for (OPatchPatchInfo patchInfo : patchList) {
      if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchMap, isRollback) != NodeOfPatching.FIRST) {
        return false;
      }
    }
    return true;
  }

  /**
   * Decides whether a datapatch command should run on this host. The instance name is parsed from
   * the command and mapped to its database name; no database name, or no host patch data for the
   * home, keeps the step. Otherwise the other hosts running that database are checked for a patch
   * at its LAST node.
   */
  private static boolean containsLastNodeDB(PatchTarget target, ExecutionStep step, String command, boolean isRollback) {
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    // The command text is the only source of the instance name, so a command without a
    // recognisable SID leads to a null database name and the step is kept.
    String instName = DBPatchingUtil.getInstNameUsingCommand(command);
    _logger.info("Instance Name: " + instName);
    String dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName, target);
    _logger.info("DB Name: " + dbname);
    if (null == dbname) {
      return true;
    }
    String home = target.getHome(true).getLocation();
    HashMap<String,String> hostPatchDataMap = SessionData.getInstance().getHostPatchDataMap(home);
    // No patch data of the hosts in this session (an action run on a remote node): as in
    // identifyNodeOfPatching, a null map counts as the last node, so the step runs here.
    if (hostPatchDataMap == null) {
      return true;
    }
    // A database name with no matching RACDatabase in the config graph falls through to the final
    // return and keeps the step.
    List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
    for (RACDatabase racDB : racDBs) {
      if (racDB.getDatabaseName().equals(dbname)) {
        HashMap<String,String> hostPatchMap = new HashMap<>();
        List<RACDBInstance> instances = racDB.getDbInstances();
        // The current host is left out, so LAST here means every other host already lists the
        // patch during apply, or none does during rollback. With the database on hosts A and B,
        // running on A, and B listing patch 111 during apply, the count is 1 of 1, which is LAST,
        // so the step is kept.
        for (RACDBInstance instance : instances) {
          if (!instance.getHost().getHostName().equals(target.getHost().getHost())) {
            _logger.info("Checking for instance name " + instance.getInstanceName());
            // A host with no entry in the home's data maps to null and counts as lacking the
            // patch; a database with instances only on this host yields an empty map, which
            // identifyNodeOfPatching reports as LAST.
            hostPatchMap.put(instance.getHost().getHostName(),hostPatchDataMap.get(instance.getHost().getHostName()));
          }
        }
        _logger.info("Identifying last node of patching for DB " + dbname );
        return isLastNodeOfPatchingForAnyPatch(home, hostPatchMap, isRollback);
      }
    }
    return true;
  }
  /**
   * For shared RAC the input list is returned unchanged. Otherwise the result holds only datapatch
   * steps (a command containing ORACLE_HOME=, ORACLE_SID= and datapatch) that pass
   * containsLastNodeDB; steps without such a command are not in the returned list.
   */
  public static List<ExecutionStep> filterLastNodeSteps(PatchTarget target, List<ExecutionStep> steps, boolean isRollback) {
    _logger.info("Filtering datapatch steps");
    ArrayList<ExecutionStep> lastNodeDBSteps = new ArrayList<>();
    if (target.getProductType().getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
      _logger.info("This is shared RAC so adding all steps.");
      return steps;
    }
    for (ExecutionStep step : steps) {
      boolean containsDP = false;
      String command = "";
      // The first matching command of a step is the one used to find the instance; when none
      // matches, command ends holding the step's last command, but containsDP stays false.
      for (ExecutionStep.Command cmd : step.getCommand()) {
        command = cmd.getValue();
        _logger.info("datapatch related Command is : " + command);
        if (command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID=")
            && command.contains("datapatch")) {
          _logger.info("Found datapatch command ");
          containsDP = true;
          break;
        }
      }
      // The step is kept or dropped as a whole, based on its one datapatch command.
      if (containsDP) {
        if (containsLastNodeDB(target, step, command, isRollback)) {
          _logger.info("Adding step with cmd : " + command);
          lastNodeDBSteps.add(step);
        }
      }
    }
    return lastNodeDBSteps;
  }

  /**
   * Prefers the OPatch patch location, else the base directory, and strips trailing slashes with a
   * regex, so "/stage/p//" becomes "/stage/p" and "/" becomes an empty string. An empty location
   * falls through to the base; two nulls give null.
   */
  public static String getPatchPath(String opPatchLocation, String phBaseDir) {
    String patchLocation = null;
    if (opPatchLocation != null && opPatchLocation.length() > 0) {
      patchLocation = opPatchLocation;
      patchLocation = patchLocation.replaceAll("/+$", "");
    } else {
      if (phBaseDir != null) {
        patchLocation = phBaseDir;
        patchLocation = patchLocation.replaceAll("/+$", "");
      }
    }
    return patchLocation;
  }

  /**
   * Joins patch IDs with commas in list order, so IDs 111 and 222 give "111,222"; a null or empty
   * list gives null, and a null ID is appended as the text "null".
   */
  public static String getPatchIDList(ArrayList<OPatchPatchInfo> patchList) {
    String patchIDList = null;

   if( patchList != null && !patchList.isEmpty()) {
     StringBuilder sb = new StringBuilder();
     for (OPatchPatchInfo individualPatchInfo : patchList) {
       String individualPatchID = individualPatchInfo.getPatchID();
       sb.append(individualPatchID).append(",");
     }

     // Every appended ID is followed by a comma, so this check holds for any non-empty list and
     // removes exactly the last character.
     if (sb.toString().endsWith(",")) {
       patchIDList = sb.toString().substring(0, sb.toString().length()-1);
     }
     return patchIDList;
   } else {
     return null;
   }
  }

  /**
   * Reads the incoming patches recorded for this home in the OOP session info. The returned list
   * is a new ArrayList, but its OPatchPatchInfo entries are the session info's own objects, so
   * setting a location here changes them there too. Any exception is logged and the list built so
   * far, normally the empty one, is returned.
   */
  public static ArrayList<OPatchPatchInfo> getPatchListForOOPSwitchback(String home) {
    // if data is retrieved from prepare session cookie
    ArrayList<OPatchPatchInfo> patchListForSwitchback = new ArrayList<>();

    _logger.info("Checking patch list for home " + home);
    try {
      OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
      OracleHomePatchLevel ohpl =
        (OracleHomePatchLevel) oopSessionInfo.getIncomingPatchesOnNodes();

      if (ohpl == null || ohpl.getOracleHomePatchLevel().get(home) == null
          || ohpl.getOracleHomePatchLevel().get(home).size() == 0) {
        _logger.info("Incoming patch data not available in cookie.");
      } else {

        // Absent holder, absent home key and an empty list are all treated alike and leave the
        // empty result.
        patchListForSwitchback = new ArrayList<>(ohpl.getOracleHomePatchLevel()
                                                     .get(home));
        for(OPatchPatchInfo opi : patchListForSwitchback) {
          _logger.info("Patch location : " + opi.getPatchLocation());
          _logger.info("Patch ID : "+ opi.getPatchID());
          // An entry without a location gets its patch ID in its place, so ID 12345 with an empty
          // location ends with location "12345".
          if (StringUtil.isNullOrEmpty(opi.getPatchLocation())) {
            opi.setPatchLocation(opi.getPatchID());
          }
        }
      }
    } catch (Exception e) {
      _logger.info("Unable to identify patches of previous session.");
    }

    return patchListForSwitchback;
  }

  /**
   * Same as getPatchListForOOPSwitchback, but callers pass the clone home path:
   * getOJVMPatchPathOrID passes the path from getCloneHomePath, and updateOOPIncomingPatches
   * records incoming patches under that same clone path.
   */
  public static ArrayList<OPatchPatchInfo> getPatchListForOOPApplySwitchClone(String home) {
    // if data is retrieved from prepare session cookie
    ArrayList<OPatchPatchInfo> patchListForSwitchClone = new ArrayList<>();

    _logger.info("Checking patch list for switching home " + home);
    try {
      OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
      OracleHomePatchLevel ohpl =
        (OracleHomePatchLevel) oopSessionInfo.getIncomingPatchesOnNodes();

      if (ohpl == null || ohpl.getOracleHomePatchLevel().get(home) == null
          || ohpl.getOracleHomePatchLevel().get(home).size() == 0) {
        _logger.info("Incoming patch data not available from prepare session cookie.");
      } else {

        patchListForSwitchClone = new ArrayList<>(ohpl.getOracleHomePatchLevel()
                                                      .get(home));

        // Use the patch ID as patch location where no location is recorded
        for(OPatchPatchInfo opi : patchListForSwitchClone) {
          _logger.info("Patch location : " + opi.getPatchLocation());
          _logger.info("Patch ID : "+ opi.getPatchID());
          if (StringUtil.isNullOrEmpty(opi.getPatchLocation())) {
            opi.setPatchLocation(opi.getPatchID());
          }
        }
      }
    } catch (Exception e) {
      _logger.info("Unable to identify patches of prepare session.");
    }

    return patchListForSwitchClone;
  }

  /**
   * Chooses which patch list to hand to SessionPatches.getOJVMPatchPathOrID. Rollback by patch ID
   * uses the analyzed list, or in a switchback session the incoming list from the session info. A
   * session with neither patch location nor base directory needs an incoming list: switchback
   * reads the home's, apply switch-clone reads the clone home's, and any other session returns
   * null. All remaining sessions use the analyzed list.
   */
  public static String getOJVMPatchPathOrID(String home, PatchSession session) {
    ArrayList<OPatchPatchInfo> actualPatchList = SessionData.getInstance().getAnalyzedPatchList(home);
    OPatchAutoOptions options = session.getOptions() ;
    if(session.getPatchId() != null) {
      _logger.log(Level.INFO,"The patch ID passed is " + session.getPatchId());
    }

    // If rollback case and OOP switch, then populate patch location pointing to the incoming patch in the clone home.
    if (isRollbackUsingPatchId(session)) {
      if( session.getPatchId() == null) {
        _logger.log(Level.INFO,"Unable to find patch ID for Rollback action with patch ID ");
        return null;
      } else if (isOOPSwitchbackSession(options)) {
        actualPatchList = getPatchListForOOPSwitchback(home);
        if (actualPatchList.size() < 1) {
          _logger.info("Patch list for switchback is empty");
          return null;
        }
      }

    } else if (session.getPatchLocation() == null && session.getPatchBaseDirectory() == null && !isRollbackUsingPatchId(session)) {
        _logger.log(Level.INFO,"Patch location or patch base directory or Patch ID not passed for the session.");

        if (isOOPSwitchbackSession(options)) {
          actualPatchList = getPatchListForOOPSwitchback(home);
          if (actualPatchList.size() < 1) {
            _logger.info("Patch list for switchback is empty");
            return null;
          }
        } else if (isOOPApplySwitchCloneSession(options)) {
            // Incoming patches of an apply switch-clone are looked up under the clone home that
            // getCloneHomePath returns for the given home.
            String switchHome = OOPSessionInfoHandler.getInstance().getCloneHomePath(home);
            actualPatchList = getPatchListForOOPApplySwitchClone(switchHome);
            if (actualPatchList.size() < 1) {
              _logger.info("Patch list for switch-clone is empty");
              return null;
            }
        } else {
          _logger.info("This is not an OOP switch-clone or switchback session.");
          return null;
        }

    }

    // Whatever list was chosen, a null or empty one returns null before SessionPatches is called.
    if (actualPatchList == null || actualPatchList.size() < 1) {
      _logger.info("Patch list for OJVM check is empty");
      return null;
    } else {
      // The session's rollback mode, patch ID, location and base directory are all passed on, so
      // SessionPatches can resolve either a path or an ID from them.
      return SessionPatches.getOJVMPatchPathOrID(home, isRollbackUsingPatchId(session),
                                                 session.isRollback(),
                                                 session.getPatchId(),
                                                 session.getPatchLocation(),
                                                 session.getPatchBaseDirectory(),
                                                 actualPatchList);
    }
  }

  /**
   * Looks for classes.bin inside the patch being applied; the result is whatever SessionPatches
   * reports for that file.
   */
  public static String getOJVMLibForApply(String patch) {
    return SessionPatches.getFileLocationForPatchApply(patch, "classes.bin");
  }

  /**
   * Accepts a patch ID or a path: only the last path element is used as the ID, so "/stage/12345"
   * and "12345" both give "12345".
   */
  public static String getOJVMLibForRollback(String home, String patchIDOrPath) {
    File patch = new File(patchIDOrPath);
    String patchID = patch.getName();
    return SessionPatches.getFileLocationForPatchRollback(home, "classes.bin", patchID);
  }

  /**
   * Maps the product type to a short home kind: any RAC variant gives "rac", SIDB "sidb", SIHA
   * "siha", CRS "crs", and any other type null. It reads getProductType().getType(), while
   * getStripeName and isDatabaseHomeTarget read target.getType().
   */
  public static String getTargetHomeFromProductType(PatchTarget target) {
    String targetHome = null;
    String type = target.getProductType().getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
          || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
          || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()))
        targetHome = "rac";
      else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
        targetHome = "sidb";
      else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
        targetHome = "siha";
      else if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
        targetHome = "crs";

    return targetHome;
  }

  /**
   * RAC variants and SIDB share "oracle.server"; SIHA and CRS get their own names; any other type
   * gives null.
   */
  public static String getStripeName(PatchTarget target) {
    String stripeName = null;
    String type = target.getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()))
      stripeName = "oracle.server";
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
      stripeName = "oracle.server";
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
      stripeName = "oracle.siha";
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
      stripeName = "oracle.crs";

    return stripeName;
  }

  /**
   * True for the three RAC product types and SIDB; SIHA and CRS homes count as non-database homes
   * here.
   */
  public static boolean isDatabaseHomeTarget(PatchTarget target) {

    boolean isDBTarget = false;
    String type = target.getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
      isDBTarget = true;

    return isDBTarget;
  }

  /**
   * Runs /usr/sbin/slibclean through GISystemCall with the given password and returns true on
   * success. Every failure ends in one OPatchAutoException carrying the text "Failed to run the
   * command" plus the cause's message.
   */
  public static boolean unloadAIXfiles(PatchTarget patchTarget, byte[] password)
    throws OPatchAutoException {

    GISystemCall.ExecReturn er = null;
    boolean isSuccessful = false;

    try {

      String command = "/usr/sbin/slibclean";

      _logger.log(Level.INFO, "Executing command: \n" + command);

      er = GISystemCall.process(command, password);

      String normalMsg = er.getNormalMessage();
      if (!er.isOK()) {
        String errorMsg = er.getErrorMessage();
        _logger.log(Level.WARNING, "\nCOMMAND EXECUTION FAILURE :\n" + normalMsg + "\nERROR:\n"
                    + errorMsg);

        StringBuffer errorBuff =
          new StringBuffer("Command \"" + command + "\" execution failed");
        if (errorMsg != null && !errorMsg.equals("")) {
          errorBuff.append(": \n");
          errorBuff.append(errorMsg.trim() + "\n");
        } else
          errorBuff.append(".\n");

        // This exception is itself caught by the Throwable handler below and rewrapped, so callers
        // see the handler's message rather than the published one.
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72042),
                                                                           new Object[] {}),
                                                                           new Object[] {});
      }

      isSuccessful = true;

      _logger.log(Level.INFO, "Output from the command:");
      _logger.log(Level.INFO, normalMsg);
      _logger.log(Level.INFO, "\nSuccessfully executed the command: \n" + command + "\n");

    } catch (Throwable t) {

      _logger.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n" + t.getMessage());
      _logger.log(Level.WARNING, "Failed to run this command :\n" + "/usr/sbin/slibclean");
      StringBuffer errorBuff = new StringBuffer("Failed to run the command :\n" + "/usr/sbin/slibclean" + "\n");
      if (t.getMessage() != null && !t.getMessage().equals(""))
        errorBuff.append(t.getMessage() + "\n");
      OPatchAutoException re =
        new OPatchAutoException(errorBuff.toString(), new Object[] {});
      // Copying the stack trace keeps the failing frame visible, since the cause is not chained
      // into the new exception.
      re.setStackTrace(t.getStackTrace());
      throw re;

    }
    return isSuccessful;
  }

  /**
   * True when at least one RACDatabase in the config graph has an instance on this target's home
   * and host whose database type is "racone"; with no RACDatabase targets the result is false.
   */
  public static boolean isRacOneDatabaseConfigured(PatchTarget target) {
    boolean isRacOneDB = false;
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<RACDatabase> racDBList = configGraph.getTargets(RACDatabase.class);
    for (RACDatabase racDB : racDBList) {
      isRacOneDB = isRacOneDatabase(racDB, target);
      if (isRacOneDB) {
        break;
      }
    }
    return isRacOneDB;
  }

  /*
   * This method returns true if all databases are racone otherwise false
   */
  public static boolean areAllRacOneDatabase(PatchTarget target) {
    // Starts true, so with no RACDatabase targets the answer is true; otherwise the first database
    // lacking a racone instance on this home and host ends the loop with false, which includes any
    // database not running on this host.
    boolean isRacOneOnlyDB = true;
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
    for (RACDatabase racDB : racDBs) {
      isRacOneOnlyDB = isRacOneDatabase(racDB, target);
      if (!isRacOneOnlyDB) {
        break;
      }
    }
    _logger.info("is racone only database::"+isRacOneOnlyDB);
    return isRacOneOnlyDB;
  }


  /**
   * Only instances running from the target's home on the target's host are examined; a database
   * with none of them gives false.
   */
  public static boolean isRacOneDatabase(RACDatabase racDB, PatchTarget target) {
    boolean isRacOneDB = false;

    for (RACDBInstance racDBInst : racDB.getDbInstances()) {
      if (racDBInst.getRuns_from().getPath().equals(target.getHome(true).getLocation())
          && racDBInst.getHost().getHostName().equals(target.getHost().getHost())) {
        // The database type comes from the instance's parent database and is compared
        // case-sensitively with "racone".
        if (racDBInst.getDbRAC().getDatabaseType().equals("racone")) {
          isRacOneDB = true;
          break;
        }
      }
    }
    _logger.log(Level.INFO, "Is " + racDB.getDatabaseName() + " RACOne database:" + isRacOneDB);
    return isRacOneDB;
  }

  /**
   * Creates dirLocation with the given mode, or re-applies the mode when it already exists. For a
   * grid home the command runs as root; otherwise it runs as the owner of <home>/oraInst.loc, and
   * an existing directory owned by someone else is first handed to that owner so that user can
   * chmod it. A failed command is raised as an OPatchAutoException with its error text.
   */
  public static void createPatchDirectory(String OracleHome, String dirLocation,
                                           Credential credential, String permission)
                                           throws OPatchAutoException {

   _logger.info("Permissions: " + permission);
    File patchStorage = new File(dirLocation);
    GISystemCall.ExecReturn ret = null;
    String user = null;

    String filename = "oraInst.loc";
    // homeOwner is the reference for every ownership comparison below, even for a grid home where
    // the command user is root.
    String homeOwner = FileUtility.checkFileOwner(new File(OracleHome, filename));

    // For a grid home an existing directory is not re-owned before the command, since root can
    // chmod any directory.
    if (ClusterInformationLoader.isGridHome(OracleHome)) {
      user = "root";
    } else {
      user = FileUtility.checkFileOwner(new File(OracleHome, filename));
      if (patchStorage.exists()) {
        String folderOwner = FileUtility.checkFileOwner(new File(dirLocation));
        if (!(homeOwner.equalsIgnoreCase(folderOwner))) {
          changeOwner(OracleHome, credential, patchStorage);
        }
      }
    }
    if (!patchStorage.exists()) {
      // mkdir -p creates missing parents, and -m applies the mode to the final directory.
      ret = GISystemCall.process("mkdir -p -m  " + permission +" "+ patchStorage.getAbsolutePath(), user,
                                 credential);
    } else {
      ret = GISystemCall.process("chmod " + permission +" "+ patchStorage.getAbsolutePath(), user,
                                 credential);
    }
    if (ret.isOK()) {
      // On Unix systems mkdir and chmod might not
      // ensure user has access to
      // directory he created when directories exists
      // and taken from
      // nfs mount. So due to this reason explicitly
      // checking if user has
      // created it or else transfer ownership.
      String folderOwner = FileUtility.checkFileOwner(new File(dirLocation));
      if (!(homeOwner.equalsIgnoreCase(folderOwner))) {
        changeOwner(OracleHome, credential, patchStorage);
      }
    } else {
      throw new OPatchAutoException(ret.getErrorMessage(), new Object[] {});
    }
  }


  /**
   * Hands fileLocation, recursively, to the home owner (owner of <home>/oraInst.loc) and that
   * user's current group, running chown -R as root with the given credential. Nothing runs when
   * the current owner already matches case-insensitively. Returns true or throws; it never returns
   * false.
   */
  public static boolean changeOwner(String OracleHome, Credential credential, File fileLocation)
    throws OPatchAutoException {

    _logger.info("Changing owner for file : " + fileLocation);
    String currentOwner = FileUtility.checkFileOwner(fileLocation);
    String user = FileUtility.checkFileOwner(new File(OracleHome, "oraInst.loc"));
    // The group is looked up for the home owner, not for the current process user.
    String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);
    // if owner is same return
    if (currentOwner.equalsIgnoreCase(user)) {
      return true;
    }
    // Output goes to /dev/null, so only the return status and error text reach the ExecReturn.
    GISystemCall.ExecReturn ret = GISystemCall.process(" chown -R " + user + ":" + group + " "
                                                         + fileLocation.getAbsolutePath() + "  > /dev/null",
                                                       "root", credential);
    if (!ret.isOK()) {
      throw new OPatchAutoException(ret.getErrorMessage(), new Object[] {});
    }
    return true;
  }


  /**
   * True when the SIDB-only switch or the SIDB switch is enabled; when the SIDB-only option object
   * is absent, the SIDB switch alone decides. A failed lookup of either option gives false.
   */
  public static boolean isSidbOnlyMode(OPatchAutoOptions options) {
    boolean isSidbOnly = false;
    try {
      if (options != null) {
      OPatchAutoOption sidbOnlyMode =
        options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue());
        boolean sidb = options.getOption(DBProductParameterConstants.SIDB.getValue()).
            isSwitchEnabled();
      if (sidbOnlyMode != null) {
        isSidbOnly = (sidbOnlyMode.isSwitchEnabled() || sidb);
      }
      else
      {
        isSidbOnly = sidb;
      }
      }
    } catch (OPatchAutoException e) {
        isSidbOnly = false;
    }
    return isSidbOnly;
  }



  /**
   * @param optAutoOptions
   *            -- options passed during opatchauto session
   * @return -- true, if opatchauto session is an OOP single, prepare or switch session
   */
  public static boolean isOOPPatchingSession(OPatchAutoOptions optAutoOptions) {
    boolean oopEnabled = false;

    // The switch test includes any -switch_clone and any out-of-place rollback, so an out-of-place
    // rollback also counts as an OOP session.
    if (isSingleOOPPatchingSession(optAutoOptions)
        || isOOPPreparePatchingSession(optAutoOptions)
        || isOOPSwitchPatchingSession(optAutoOptions)) {
      oopEnabled = true;
    }
    _logger.info("oopEnabled: " + oopEnabled);
    return oopEnabled;
  }

  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session has -prepare_clone option
   */
  public static boolean isOOPPreparePatchingSession(OPatchAutoOptions optAutoOptions) {
    // oop prepare session
    boolean prepareSession = false;
    try {
      // A failed lookup of the prepare-clone option counts as no prepare session.
      prepareSession =
        optAutoOptions.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()).isSwitchEnabled();
    } catch (OPatchAutoException e) {
      prepareSession = false;
    }
    _logger.info("prepareSession: " + prepareSession);
    return prepareSession;
  }

  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session has -switch_clone option
   */
  public static boolean isOOPApplySwitchCloneSession(OPatchAutoOptions optAutoOptions) {
    // oop switch_clone session
    boolean switchSession = false;
    try {
      // Needs both the apply command and the switch-clone switch; with a rollback command the
      // option is not even looked up.
      switchSession =
        optAutoOptions.getCommand().isApply()
          && optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled();
    } catch (OPatchAutoException e) {
      switchSession = false;
    }
    _logger.info("Apply switch-clone Session: " + switchSession);
    return switchSession;
  }

  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session has -switch_clone option with rollback command
   */
  public static boolean isOOPRollbackSwitchCloneSession(OPatchAutoOptions optAutoOptions) {
    // oop switch_clone session
    boolean switchSession = false;
    try {
      // Rollback counterpart of isOOPApplySwitchCloneSession: rollback command plus the
      // switch-clone switch.
      switchSession =
        optAutoOptions.getCommand().isRollback()
          && optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled();
    } catch (OPatchAutoException e) {
      switchSession = false;
    }
    _logger.info("Rollback switch-clone Session: " + switchSession);
    return switchSession;
  }


  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session has -switch_clone and -out_of_place in rollback mode options
   */
  public static boolean isOOPSwitchPatchingSession(OPatchAutoOptions optAutoOptions) {
    // oop switch session
    boolean switchSession = false;
    try {
      // True for -switch_clone with any command, or for rollback with -out_of_place. The ||
      // short-circuits, so the rollback part is evaluated only when switch-clone is off; an
      // exception from the switch-clone lookup gives false without trying it.
      switchSession =
        optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue())
                        .isSwitchEnabled()
          || (optAutoOptions.getCommand().isRollback()
            && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue())
                             .isSwitchEnabled());
    } catch (OPatchAutoException e) {
      switchSession = false;
    }
    _logger.info("switchSession: " + switchSession);
    return switchSession;
  }


  /**
   * @param optAutoOptions - Options passed for the current OOP switchback session
   * @return True -- when OOP switchback session is in progress with either out-of-place option in
   *         rollback command or switch-clone option in rollback command
   */
  public static boolean isOOPSwitchbackSession(OPatchAutoOptions optAutoOptions) {
    // oop switchback session
    boolean switchBackSession = false;
    try {
      // Rollback plus either out-of-place or switch-clone; an apply is never a switchback. The
      // out-of-place option is looked up first, and an exception from it gives false even when
      // switch-clone is set.
      switchBackSession =
        optAutoOptions.getCommand().isRollback()
          && (optAutoOptions
                           .getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue())
                           .isSwitchEnabled() || optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue())
                           .isSwitchEnabled());
    } catch (OPatchAutoException e) {
      switchBackSession = false;
    }
    _logger.info("switchBackSession: " + switchBackSession);
    return switchBackSession;
  }

  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session has -out_of_place and apply option
   */
  public static boolean isSingleOOPPatchingSession(OPatchAutoOptions optAutoOptions) {
    // oop single session
    boolean isSingleSession = false;
    try {
      // Apply plus out-of-place; a switch-clone apply without -out_of_place is not a single
      // session.
      isSingleSession =
        optAutoOptions.getCommand().isApply()
          && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue())
                           .isSwitchEnabled();
    } catch (OPatchAutoException e) {
      isSingleSession = false;
    }
    _logger.info("isSingleSession: " + isSingleSession);
    return isSingleSession;
  }

  /**
   * @param optAutoOptions
   * @return -- true, if opatchauto session is OOP single session and rollback option
   */
  public static boolean isSingleOOPRollbackPatchingSession(OPatchAutoOptions optAutoOptions) {
    // oop single session
    boolean isSingleSession = false;
    try {
      // Same test with the rollback command; it matches exactly the rollback half of
      // isOOPSwitchPatchingSession's second condition.
      isSingleSession =
        optAutoOptions.getCommand().isRollback()
          && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue())
                           .isSwitchEnabled();
    } catch (OPatchAutoException e) {
      isSingleSession = false;
    }
    _logger.info("isSingleSession: " + isSingleSession);
    return isSingleSession;
  }


  /**
   * Update patch information in session with incoming patch information for OOP single/prepare clone session
   */
  public static void updateOOPIncomingPatches(OPatchAutoOptions optAutoOptions, String orig_home, ArrayList<OPatchPatchInfo> patchSuccessList) {
    // Only single out-of-place apply and prepare-clone sessions record anything; other sessions
    // leave the session info untouched. Patches are keyed by the clone home path of orig_home, the
    // key getPatchListForOOPApplySwitchClone is later asked for.
    if (isSingleOOPPatchingSession(optAutoOptions) || isOOPPreparePatchingSession(optAutoOptions)) {
      OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
      String home = instance.getCloneHomePath(orig_home);
      _logger.info("Updating the incoming patches in OOP session info for home " + home);
      OOPSessionInfo oopSessionInfo = instance.getOOPSessionInfo();

      // The patch-level holder is created on first use; later calls add to the existing holder, so
      // several homes can be recorded.
      if (oopSessionInfo.getIncomingPatchesOnNodes() == null) {
        OracleHomePatchLevel ohpl = new OracleHomePatchLevel();
        ohpl.addOracleHomePatchLevel(home, patchSuccessList);
        oopSessionInfo.setIncomingPatchesOnNodes(ohpl);
      } else {
        oopSessionInfo.getIncomingPatchesOnNodes().addOracleHomePatchLevel(home, patchSuccessList);
      }
    }
  }

  /**
   * Uses patch.location when it has a value, otherwise the value of patch.base.directory, which
   * may be null; lookup failures propagate.
   */
  public static String getPatchLocation(OPatchAutoOptions options) throws OPatchAutoException {
    OPatchAutoOption option = options.getOption("patch.location");
    String patchLoc = null;
    if(option.hasValue())
      patchLoc = option.getValue();
    else
      patchLoc = options.getOption("patch.base.directory").getValue();
    return patchLoc;
  }

  /**
   * Returns an empty string, not null, when no wallet option is present or the lookup fails.
   */
  public static String getWalletLocation(OPatchAutoOptions options) {
    String walletLoc = "";
    try {
      OPatchAutoOption option = options.getOption("wallet");
      if(option.hasValue())
      walletLoc = option.getValue();
    } catch (OPatchAutoException e) {
      _logger.info("Wallet location not provided or it could not be found.");
    }
    return walletLoc;
  }

  public static String getDrainTimeout(OPatchAutoOptions options) {
    // The default is the string "300", returned when the option has no value or cannot be looked
    // up; the value is not parsed or range-checked here.
    String drainTimeout = "300";
    try {
    OPatchAutoOption option = options.getOption("drain.timeout");
    if(option.hasValue())
      drainTimeout = option.getValue();
    }
    catch (OPatchAutoException e) {
      _logger.info("Drain Timeout not provided or it could not be found.");
    }
    return drainTimeout;
  }

  /**
   * Checks the standby flag of the named database in the system model. Unless SIDB-only is set or
   * actOn equals "SIDatabase" in any case, only RACDatabase targets are searched; otherwise only
   * SIDatabase targets. Names match case-insensitively and an unknown name gives false.
   */
  public static boolean isStandByDatabase(String dbname, OPatchAutoOptions options, String actOn)
  throws OPatchAutoException {

    boolean isStandByDatabase = false;
    // Unlike isSidbOnlyMode, this reads the option's value text, so only a value parsing as true
    // counts and the SIDB switch is not considered; a failed lookup propagates.
    Boolean isSidbOnly =
      Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue())
                                  .getValue());
    SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();

    if (!isSidbOnly && !actOn.equalsIgnoreCase("SIDatabase")) {
      List<RACDatabase> racDatabaseList = systemInstance.getTargetsOfType(RACDatabase.class);
      for (RACDatabase racDatabase : racDatabaseList) {
        if (dbname.equalsIgnoreCase(racDatabase.getDatabaseName()) && racDatabase.getStandby()) {
          isStandByDatabase = true;
        }
      }
    }else {
      List<SIDatabase> sidbDatabaseList = systemInstance.getTargetsOfType(SIDatabase.class);
      for (SIDatabase siDatabase : sidbDatabaseList) {
        if (dbname.equalsIgnoreCase(siDatabase.getDatabaseName()) && siDatabase.getStandby()) {
          isStandByDatabase = true;
        }
      }
    }
    _logger.info("Is "+dbname+" standby database : "+isStandByDatabase);
    return isStandByDatabase;
  }

  /**
   * Get credential of home owner or current user if owner credential is not available
   *
   * @param target
   * @param credentialMgr
   * @return
   */
  public static Credential getOwnerOrCurrentUserCred(PatchTarget target,
                                                      CredentialManager credentialMgr) {
    // Host comes from the target, owner from the target's home and the current user from this
    // JVM's user.name property.
    String host = target.getHost().getHost();
    String owner = target.getHome().getOwner();
    String currentUser = System.getProperty("user.name");
    return getOwnerOrCurrentUserCred(host, owner, currentUser, credentialMgr);
  }

  /**
   * Get credential of home owner or current user if owner credential is not available
   *
   * @param host
   * @param owner
   * @return
   */
  public static Credential getOwnerOrCurrentUserCred(String host, String owner,
                                                      CredentialManager credentialMgr) {
    // Two-argument form: the current user is taken from this JVM's user.name property.
    String currentUser = System.getProperty("user.name");
    return getOwnerOrCurrentUserCred(host, owner, currentUser, credentialMgr);
  }

  /**
   * Get credential of home owner or current user if owner credential is not available
   *
   * @param host
   * @param owner
   * @return
   */
  public static Credential getOwnerOrCurrentUserCred(String host, String owner, String currentUser,
                                                      CredentialManager credentialMgr) {
    Credential credential = null;

    // Returns null without a credential manager or when running as root. Otherwise it tries the
    // owner's credential, skipped for a null or root owner, and falls back to the current user's.
    // With owner dbuser, current user gridop and nothing stored for dbuser, gridop's credential is
    // returned.
    if (credentialMgr == null) {
      return null;
    }
    // If opatchauto is run as root user, no need to get a home credential
    if (null != currentUser && "root".equals(currentUser)) {
      return null;
    }
    try {
      // if owner of home is root, no need of credential.
      if (null != owner && !"root".equals(owner)) {
        // An OPatchAutoException here jumps to the catch and skips the fallback, so the result is
        // then null.
        credential = credentialMgr.getCredential(host, null, owner);
      }
      if (credential == null) {
        credential = credentialMgr.getCredential(host, null, currentUser);
      }
    } catch (OPatchAutoException e) {
      _logger.severe("No credential available for host "+host);
    }
    return credential;
  }

  /**
   * Run a command as the given user, using the credential of the user or the current user
   * when a credential manager is available
   *
   * @param command
   * @param username
   * @return
   */
  public static GISystemCall.ExecReturn process(String command, String username, PatchTarget target, CredentialManager credentialMgr, Map<String,String> envVarList) {
    // Without a credential manager the command runs as username with a null password; otherwise
    // the credential is chosen as in getOwnerOrCurrentUserCred with username as owner, which gives
    // null when running as root. envVarList is passed through unchanged.
    GISystemCall.ExecReturn er = null;
    String host = target.getHost().getHost();
    String currentUser = System.getProperty("user.name");

    if (credentialMgr == null) {
      byte[] password = null;
      er = GISystemCall.process(command, username, password, envVarList);
    } else {
      Credential cred = getOwnerOrCurrentUserCred(host, username, currentUser, credentialMgr);
      er = GISystemCall.process(command, username, cred, envVarList);
    }
    return er;
  }

  /**
   * The owner is the step's configured user in every branch, "root" included; the step properties
   * only select which branch reads it.
   */
  public static String getStepOwner(ExecutionStep step)
  {
    String owner ="";


    if (step.getStepProperties() != null) {
      if (!"root".equals(step.getUser().getValue())) {
        owner = step.getUser().getValue();

      }
      else {
        owner = "root";
      }

    } else {
      owner = step.getUser().getValue();
    }
    return owner;
  }

  /**
   * Home owner means the owner of oraInst.loc in the home, the same rule createPatchDirectory,
   * changeOwner and isIPSessionActive apply.
   */
  public static String getHomeOwner(String oracleHome) throws OPatchAutoException {
    String homeOwner =
      FileUtility.checkFileOwner(new File(oracleHome, "oraInst.loc"));
    return homeOwner;

  }

  /**
   * updateRuntimePatchMap uses this to match a RAC database's home with the target home, comparing
   * the File objects FileUtils.getFile returns for each path.
   */
  public static boolean compareFilePath(String src, String dest) {
    _logger.info("src: " + src);
    _logger.info("dest: " + dest);
    return FileUtils.getFile(src).equals(FileUtils.getFile(dest));
  }

  /**
   * @return host name without the domain part, in lower case
   */
  public static String getHostNameWithoutDomain(String hostName) {
    // Keeps the text before the first dot and lower-cases it, so "Node1.a.b" gives "node1"; a name
    // without a dot is only lower-cased.
    _logger.info("requestedHostName: " + hostName);
    if (hostName.indexOf(".") != -1) {
      hostName = hostName.substring(0, hostName.indexOf("."));
    }
    _logger.info("formattedHostName: " + hostName.toLowerCase());
    return hostName.toLowerCase();
  }

 /**
  *
  * @return name of the node where the opatchauto is running, in lower case
  */
  public static String getLocalHost()
  {
    // Only lower-cased, with no domain stripping here.
    return OPatchAutoHelper.getOPatchAutoHost().toLowerCase();
  }

  /**
   * Says whether the init goal is to be skipped for a deploy-only session
   *
   * @param options the session options
   * @param goal the current goal
   * @return true if deploy-only is set and the goal is init
   */

  public static boolean skipDeployInitSession(OPatchAutoOptions options, Goal goal) {
    // True only when the deploy-only value parses as true and the goal equals InitPhase.Goal.init;
    // any other goal, or a failed option lookup, gives false.
    boolean skipAction = false;
    try {
      final OPatchAutoOption deployOnlyOption =
        options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
      if (Boolean.valueOf(deployOnlyOption.getValue()) && (((Object) goal).equals(InitPhase.Goal.init))) {
        skipAction = true;
      }
    } catch(OPatchAutoException e) {

    }
    return skipAction;
  }
  public static String[] fetchPreInitiatedNodes (String homePath, String[] clusterNodes, String crshome, String walletLoc, char[] walletPwd) {
    // Both wrappers call the same OUIDriver remote fetch, one with action "check" and one with
    // "delete", returning what OUIDriver reports for the given nodes.
    return OUIDriver.fetchRemoteNodeData(homePath, clusterNodes, crshome, "check", walletLoc, walletPwd);
  }
  public static String[] deleteRemoteStateFiles (String homePath, String[] clusterNodes, String crshome, String walletLoc, char[] walletPwd) {
    return OUIDriver.fetchRemoteNodeData(homePath, clusterNodes, crshome, "delete", walletLoc, walletPwd);
  }
  /**
   * Walks the tree depth-first: subdirectories are cleaned first, then zero-length files of this
   * directory that pass shouldDeleteFile are deleted, then the directory is deleted if nothing is
   * left, which can remove directoryPath itself. The emptiness check lists the directory again
   * after the deletions, so subdirectories removed by the recursion no longer count. Non-empty
   * files and other names are kept, so their directories survive. Messages go to standard output.
   */
  public static void deleteZeroByteFilesAndEmptyDirectories(String directoryPath) {
    File directory = new File(directoryPath);

    if (!directory.exists()) {
      System.out.println("Directory does not exist: " + directoryPath);
      return;
    }

    if (!directory.isDirectory()) {
      System.out.println("Path is not a directory: " + directoryPath);
      return;
    }

    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          // Recursive call for subdirectories
          deleteZeroByteFilesAndEmptyDirectories(file.getAbsolutePath());
        } else if (file.length() == 0 && shouldDeleteFile(file)) {
          System.out.println("Deleting zero-byte file: " + file.getAbsolutePath());
          file.delete();
        }
      }

      // After processing files and directories, check if the directory is empty
      if (directory.listFiles().length == 0) {
        System.out.println("Deleting empty directory: " + directory.getAbsolutePath());
        directory.delete();
      }
    }
  }

  /**
   * The crsSessionInit_ prefix is checked first and wins, so "crsSessionInit_x.lck" is kept
   * although it ends in .lck. The other names must match exactly, so "mylog.txt" is not deleted
   * while "log.txt" is.
   */
  private static boolean shouldDeleteFile(File file) {
    String fileName = file.getName();

    // Exclude file starting with "crsSessionInit_"
    if (fileName.startsWith("crsSessionInit_")) {
      return false;
    }

    // Include files ending with ".lck", "null.tmp", "log.txt", "ApplyInstructions.txt" or "RollbackInstructions.txt"
    return fileName.endsWith(".lck") ||
      fileName.equals("null.tmp") ||
      fileName.equals("ApplyInstructions.txt") ||
      fileName.equals("RollbackInstructions.txt") ||
      fileName.equals("log.txt");
  }
  /**
   * Asks OUIDriver for host data with the "crs_status" action; updateSessionDataWithGIStatus reads
   * the local CRS flag and the remote status map from the result.
   */
  public static HostData checkCRSStatusOnAllNodes(String homePath, String[] clusterNodes, String crshome, String wallletLoc, char[] walletPwd){
    return OUIDriver.fetchRemoteHostData(homePath, clusterNodes, crshome, "crs_status", wallletLoc, walletPwd);
  }

  /**
   * NotExistsException means the server is not configured and gives false; a
   * SoftwareModuleException is printed to standard error and also gives false.
   */
  public static boolean isRHPServerRunning() {
    boolean isRunning = false;
    try {
      GridHomeFactory ghFact = GridHomeFactory.getInstance();
      isRunning = ghFact.getGridHomeServer().isRunning();
      _logger.info("RHP server running : " + isRunning);

    } catch(NotExistsException e){
      _logger.info("RHP server is not configured/running");
    } catch (SoftwareModuleException e) {
      e.printStackTrace();
    }
    return isRunning;
  }

  /**
   * Client counterpart of isRHPServerRunning, with the same handling of missing configuration and
   * module errors.
   */
  public static boolean isRHPClientRunning() {
    boolean isRunning = false;
    try {
      GridHomeFactory ghFact = GridHomeFactory.getInstance();
      isRunning = ghFact.getGridHomeClient().isRunning();
      _logger.info("RHP client running : " + isRunning);

    } catch(NotExistsException e){
      _logger.info("RHP client is not configured/running");
    } catch (SoftwareModuleException e) {
      e.printStackTrace();
    }
    return isRunning;
  }
  /**
   * Only the first node in the running-nodes list is compared with nodename, with exact case; an
   * empty list, or a name matching only a later entry, gives false.
   */
  public static boolean isRHPServerInstanceUp(String nodename) {
    boolean isRunning = false;
    try {
      GridHomeFactory ghFact = GridHomeFactory.getInstance();
      List<Node> ghsNodes =
        ghFact.getGridHomeServer().crsResource().fetchRunningNodes();
      if (ghsNodes.size() > 0) {
        if (ghsNodes.get(0).getName().equals(nodename)) {
          isRunning = true;
        }
      }
      _logger.info("RHP server running : " + isRunning);

    } catch(NotExistsException e){
      _logger.info("RHP server is not configured/running");
    } catch (SoftwareModuleException e) {
      e.printStackTrace();
    } catch (CRSException e) {
      e.printStackTrace();
    } catch (NodeException e) {
      e.printStackTrace();
    }
    return isRunning;
  }
  /**
   * Client counterpart of isRHPServerInstanceUp, again comparing only the first running node.
   */
  public static boolean isRHPClientInstanceUp(String nodename) {
    boolean isRunning = false;
    try {
      GridHomeFactory ghFact = GridHomeFactory.getInstance();
      List<Node> ghcNodes =
        ghFact.getGridHomeClient().crsResource().fetchRunningNodes();
      if (ghcNodes.size() > 0) {
        if (ghcNodes.get(0).getName().equals(nodename)) {
          isRunning = true;
        }
      }
      _logger.info("RHP client running : " + isRunning);

    } catch(NotExistsException e){
      _logger.info("RHP client is not configured/running");
    } catch (SoftwareModuleException e) {
      e.printStackTrace();
    } catch (CRSException e) {
      e.printStackTrace();
    } catch (NodeException e) {
      e.printStackTrace();
    }
    return isRunning;
  }

  /**
   * Same pattern for the QOSM service through OC4JFactory: not configured or a module error gives
   * false.
   */
  public static boolean isQOSMServerRunning(){
    boolean isRunning = false;
    try {
      OC4JFactory oc4jFac = OC4JFactory.getInstance();
      isRunning = oc4jFac.getOC4J(true).isRunning();
      _logger.info("QOSM server running : " + isRunning);

    } catch(NotExistsException e){
      _logger.info("QOSM server is not configured/running");
    } catch (SoftwareModuleException e) {
      e.printStackTrace();
    }
    return isRunning;
  }

  /**
   * Looks up the GIMR home only for primary patch versions 20 to 22, found through a CRS home's
   * SRVCTL utility. Versions "21.3.0" and "22.1" qualify, while "19.18" and "23.4" return null at
   * once.
   */
  public static String getGIMRHomePath(){
    String crsHome=null;
    String gimrHome=null;

    try{
      // GIMR home is only looked up for versions 20 to 22, through the CRS home
      String version = PatchPlanner.getInstance().getPrimaryPatchVersion();
      // The version's first two characters are parsed as an integer; a version such as "9.2" gives
      // "9.", whose parse fails and is caught below, returning null.
      if (version != null
        && (Integer.parseInt(version.substring(0, 2)) >= 20 && Integer.parseInt(version.substring(0,
          2)) <= 22)) {
        ArrayList<String[]> homes = OUIDriver.getHomesList();
        for (Object home: homes) {
          final String[] homeInfo = (String[])home;
          final String homePath = homeInfo[0];
          // Each home entry holds the path at index 0 and a tag at index 1; when several homes are
          // tagged IS_CRS_HOME the last one wins, and with none the result stays null.
          if ("IS_CRS_HOME".equals(homeInfo[1])) {
            crsHome=homePath;
            _logger.log(Level.INFO,"crs home detected at "+crsHome);
          }
        }
        if (crsHome!=null) {
          _logger.log(Level.INFO,"SRVCTL utility home path "+crsHome);
          SRVCTLUtil util = new SRVCTLUtil(crsHome);
          gimrHome = util.getMgmtDBHome();
          _logger.log(Level.INFO,"GIMR configuration detected at "+gimrHome);
        }
      }
      else{
        _logger.log(Level.INFO,"GIMR home will not be detected for versions less than 20 and versions 23c and above.");
        return null;
      }
    }catch(Exception e){
      _logger.log(Level.INFO,"GIMR configuration not detected");
      return null;
    }
    return gimrHome;
  }

  /**
   * The local name is InetAddress's host name cut at the first dot and compared case-insensitively
   * with the model host name, which is not cut. Local "node1.a.b" against model "NODE1" is local,
   * while against model "node1.a.b" it is remote.
   */
  public static boolean isRemoteHost(Host host) {
    boolean isRemoteHost = false;
    String localHostName = null;
    try{
      // Differentiate local and remote using InetAddress class's getHostName()
      localHostName = InetAddress.getLocalHost().getHostName();
      if(localHostName != null && localHostName.indexOf(".") != -1)
        localHostName = localHostName.substring(0,localHostName.indexOf("."));
    }catch(IOException e){
      _logger.info("Unable to detect local host information due to "+e.getMessage());
    }
    _logger.info("Local Hostname from InetAddress: "+localHostName);

    // When the local name cannot be determined, every host counts as local.
    if(null!=localHostName && !host.getHostName().equalsIgnoreCase(localHostName)) {
      _logger.info("Node identified as Remote: "+host.getHostName());
      isRemoteHost = true;
    }
    return isRemoteHost;
  }

  /**
   * Checks in a fixed order: single out-of-place apply gives APPLY, prepare-clone PREPARE, a
   * switch session with apply SWITCH; anything else, non-OOP sessions and switch-clone rollbacks
   * included, gives ROLLBACK.
   */
  public static OOPSessionCookie.OOPOperationType getOperationType(OPatchAutoOptions options){
    OOPSessionCookie.OOPOperationType operationType = null;
    if (isSingleOOPPatchingSession(options)) {
      operationType = OOPSessionCookie.OOPOperationType.APPLY;
    } else if (isOOPPreparePatchingSession(options)) {
      operationType = OOPSessionCookie.OOPOperationType.PREPARE;
    } else if (isOOPSwitchPatchingSession(options) && options.getCommand().isApply()) {
      operationType = OOPSessionCookie.OOPOperationType.SWITCH;
    } else {
      operationType = OOPSessionCookie.OOPOperationType.ROLLBACK;
    }
    _logger.info("operationType: "+operationType.name());
    return operationType;
  }

  /**
   * Stores in SessionData the remote node list, whether CRS runs locally and the hosts where CRS
   * runs. The CRS home from SessionData serves as both home path and CRS home in the status query,
   * and no wallet password is passed.
   */
  public static void updateSessionDataWithGIStatus(OPatchAutoOptions options) {

    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<Host> hostModelList = configGraph.getTargets(Host.class);
    List<String> remoteNodes = new ArrayList<String>();
    ArrayList<String> runningHosts = new ArrayList<String>();
    boolean isLocalCRSUp = false;
    String crsHome = SessionData.getInstance().getCrsHome();

    String localhost = "";

    // If several graph hosts count as local, the last one is taken as localhost.
    for(Host host : hostModelList) {
      // get all remote nodes
      if(!isRemoteHost(host)){
        localhost = host.getHostName();
        continue;
      }
      remoteNodes.add(host.getHostName());
    }

    // Check CRS status across the entire cluster
    _logger.info("Checking the CRS status across the entire cluster");
    String walletLoc = DBPatchingHelper.getWalletLocation(options);
    char[] walletPwd = null;
    // Local status and the per-node remote map both come from this single query.
    HostData hostData = checkCRSStatusOnAllNodes(crsHome, remoteNodes.toArray(new String[0]), crsHome, walletLoc, walletPwd);
    isLocalCRSUp = hostData.isLocalCRSUp();
    if(isLocalCRSUp)
      runningHosts.add(localhost);
    else
      _logger.info("CRS is NOT running on the local node: " + localhost);

    Map<String,ClusterInformationLoader.ClusterStatus> remoteNodesStatus = hostData.getRemoteNodesStatus();
    // Verify the CRS status for all remote nodes
    // If CRS is running on the remote node, add it to the RunningHosts List and use that list for psu apply or rollback
    if((null != remoteNodes) && (remoteNodes.size() > 0)) {
      // Only CRS_RUNNING adds a remote node to runningHosts; nodes missing from the status map, or
      // with unknown or not-running status, are logged and left out.
      for (String clusterNode: remoteNodes) {
        if(!remoteNodesStatus.containsKey(clusterNode)) {
          _logger.info("Note: CRS status not available in the status map for the node "+clusterNode);
          continue;
        }
        if (remoteNodesStatus.get(clusterNode).ordinal() ==
          ClusterInformationLoader.ClusterStatus.CRS_STATUS_UNKNOWN.ordinal()) {
          _logger.info("Note: Unable to check CRS status on remote node "+clusterNode);
        } else if (remoteNodesStatus.get(clusterNode).ordinal() ==
          ClusterInformationLoader.ClusterStatus.CRS_RUNNING.ordinal()) {
          _logger.info("CRS is running on the remote node: "+clusterNode);
          runningHosts.add(clusterNode);
        } else if (remoteNodesStatus.get(clusterNode).ordinal() ==
          ClusterInformationLoader.ClusterStatus.CRS_NOT_RUNNING.ordinal()) {
          _logger.info("CRS is NOT running on the remote node: "+clusterNode);
        }
      }
    }
    // With no remote nodes found and local CRS down on a cluster,
    // parse remote node list from remote nodes file
    ClusterInformationLoader.CrsType crsType = (ClusterInformationLoader.getInstance().getCRSType());
    if((remoteNodes.size() < 1) && (!isLocalCRSUp) && crsType.equals(ClusterInformationLoader.CrsType.CRS)) {
      // The serialized list replaces remoteNodes only for a CRS-type cluster; runningHosts is not
      // extended from it.
      RemoteNodes remoteObj = RemoteNodes.getSerializedInstance(crsHome);
      if (remoteObj != null) {
        remoteNodes = remoteObj.getRemoteNodes();
      }
    }

    // All three values are written on every call, replacing whatever an earlier call stored.
    SessionData.getInstance().setRemoteList((ArrayList)remoteNodes);
    SessionData.getInstance().setLocalCRSStatus(isLocalCRSUp);
    SessionData.getInstance().setRunningHosts(runningHosts);
  }

  /**
   * True when any CRS target is marked to skip in PatchingSessionInfoStore, or when isRHPPatching
   * is true and at least one CRS target exists; with no CRS target the result is false whatever
   * the flag.
   */
  public static boolean isCRSPatchingSkipped(Set<PatchTarget> patchTargets, boolean isRHPPatching) {
    boolean isCRSPatchingSkipped = false;
    for (PatchTarget target : patchTargets) {
      if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
        if (PatchingSessionInfoStore.getInstance().skipPatchTarget(target) || isRHPPatching) {
          isCRSPatchingSkipped = true;
          break;
        }
      }
    }
    _logger.info("CRS patching skipped isCRSPatchingSkipped : " + isCRSPatchingSkipped);
    return isCRSPatchingSkipped;
  }

  /**
   * Whether any of the patch targets is a CRS target
   * @param patchTargets
   * @return hasCRSPatching
   */
  public static boolean hasCRSPatching(Set<PatchTarget> patchTargets) {
    // True when at least one target has the CRS product type; an empty set gives false.
    boolean hasCRSPatching = false;
    for (PatchTarget target : patchTargets) {
      if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
        hasCRSPatching = true;
        break;
      }
    }
    return hasCRSPatching;
  }

  /**
   * Only CRS, RAC and RAC_NONSHARED targets count; a set holding only RAC_SHARED, SIDB or SIHA
   * targets is treated as single-node.
   */
  public static boolean isMultiNodeEnv(Set<PatchTarget> patchTargets) {
    boolean multi_node = false;
    for (PatchTarget target : patchTargets) {
      if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
          || target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
          || target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())) {
        multi_node = true;
        break;
      }
    }
    _logger.info("Identified as multi-node environment for the selected topology : "+multi_node);
    return multi_node;
  }

  /**
   * An existing path returns true at once, without checking its owner, mode or that it is a
   * directory. Otherwise mkdir -p -m runs as fileOwner with no credential, and a failure is logged
   * and returns false.
   */
  public static boolean createLocalDirectory(String dirPath, String fileOwner, String perms) {
    File dir = new File(dirPath);
    if (dir.exists()) {
      return true;
    }
    boolean success = false;

    String mkdirCmd = "mkdir -p -m " + perms + " " + dirPath;
    Credential credential = null;
    GISystemCall.ExecReturn er = GISystemCall.process(mkdirCmd, fileOwner, credential);
    success = er.isOK();
    if (!success) {
      _logger.log(Level.WARNING, er.getErrorMessage());
    }
    return success;
  }

  /**
   * Creates the lock marking an active session on this host, under <opatchauto
   * home>/.opatchauto_storage/<short host name>. The file is created as the home owner and set to
   * mode 640. OPatchAutoException is logged, not thrown.
   */
  public static void createActiveLock(boolean outofplace){
    try {
      String opatchAutoHome = OPatchAutoHelper.getOPatchAutoHome();
      String host = getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
      String owner = getHomeOwner(opatchAutoHome);

      // Out-of-place and in-place sessions use separate lock names, so each mode is tracked
      // independently.
      String filename = (outofplace) ? "active_oop.lock" : "active_ip.lock";
      String opatchauto_storage = getOPatchAutoStorage(opatchAutoHome, host);
      String active_lock = opatchauto_storage + File.separator + filename;
      Credential credential = null;
      if(!outofplace){
        // Only in-place mode creates the storage directory first, with mode 750, and stops on
        // failure; out-of-place mode expects the directory to exist.
        if(!createLocalDirectory(opatchauto_storage, owner, "750")) {
          _logger.warning("Unable to create active_ip lock");
          return;
        }
      }
      DBPatchingUtil.createNewFile(active_lock, owner, credential);
      byte[] pwd = null;
      File lock = new File(active_lock);
      // Mode 640 is applied after creation, so the file keeps that mode whatever mode the creation
      // left.
      IOUtils.chmodFile(lock, "640", pwd);
    } catch (OPatchAutoException e) {
      _logger.info("Unable to create active lock");
    }
  }

  /**
   * Deletes this host's lock for the mode; a missing file or a failed delete is only logged.
   * baseHome and localhost must equal the opatchauto home and domain-less host name
   * createActiveLock used for the path to match.
   */
  public static void deleteLocalActiveLock(String baseHome, String localhost, boolean oop){

    String filename = (oop) ? "active_oop.lock" : "active_ip.lock";
    File active_lock = new File(getOPatchAutoStorage(baseHome, localhost) + File.separator + filename);
    if (active_lock.exists()) {
      _logger.info("Deleting lock " + active_lock.getPath() + " ...");
      boolean status = active_lock.delete();
      if (!status) {
        _logger.info("Unable to delete the above lock file.");
      } else {
        _logger.info("Deleted the above lock file.");
      }
    } else {
      _logger.info(active_lock.getPath() + " does not exist.");
    }
  }

  /**
   * Entries map a host to the home it uses, as getIPParallelSessionInfo builds them.
   */
  public static void deleteRemoteActiveLocks(HashMap<String, String> parallel_sessions, String localhost, boolean oop){

    String filename = (oop) ? "active_oop.lock" : "active_ip.lock";

    for(String remote_host : parallel_sessions.keySet()){
      // The local host is skipped case-insensitively; deleteLocalActiveLock handles it.
      if(localhost.equalsIgnoreCase(remote_host))
        continue;
      String home = (String) parallel_sessions.get(remote_host);
      try {
        // The owner is read from oraInst.loc under that home path on this machine and used as the
        // ssh user for rm -f; the storage path uses the host name exactly as stored in the map
        // key.
        String owner = getHomeOwner(home);
        String file = getOPatchAutoStorage(home, remote_host) + File.separator + filename;
        deleteRemoteFile(remote_host, owner, file);
      } catch (OPatchAutoException e) {
        _logger.info("Unable to delete remote lock");
      }
    }
  }

  /**
   * Storage path is <home>/.opatchauto_storage/<host>, so home /u01/gi and host node1 give
   * /u01/gi/.opatchauto_storage/node1.
   */
  public static String getOPatchAutoStorage(String home, String host){
    String oop_storage = home + File.separator + ".opatchauto_storage" + File.separator + host;
    return oop_storage;
  }

  /**
   * The line is passed unquoted to a shell echo appended with >>, so shell word splitting and
   * special characters apply to it; a non-OK result returns false without logging.
   */
  public static boolean appendLineToLocalFile(String owner, String file, String line){
    Credential cred = null;
    String command = "echo " + line + " >> " + file;
    GISystemCall.ExecReturn ret = GISystemCall.process(command, owner, cred);
    if(ret.isOK()){
      _logger.info("Entered " + line + " into file " + file + " on localhost");
      return true;
    }
    return false;
  }

  /**
   * Returns the trimmed first line, or an empty string when the command fails; an empty file also
   * yields an empty string.
   */
  public static String readFirstLineFromLocalFile(String owner, String file){
    Credential cred = null;
    String command = "head -n 1 " + file;
    GISystemCall.ExecReturn ret = GISystemCall.process(command, owner, cred);
    if (ret.isOK()) {
      String line = ret.getNormalMessage().trim();
      _logger.info("First line from " + file + " is : " + line);
      return line;
    }
    return "";
  }

  /**
   * Runs head over ssh as owner@remote_host with the remote command in double quotes; a failure
   * likewise gives an empty string.
   */
  public static String readFirstLineFromRemoteFile(String remote_host, String owner, String file){
    Credential cred = null;
    String command = "ssh " + owner + "@" + remote_host + " \"" + "head -n 1 " + file + " \"";
    GISystemCall.ExecReturn ret = GISystemCall.process(command, owner, cred);
    if (ret.isOK()) {
      String line = ret.getNormalMessage().trim();
      _logger.info("First line from " + file + " on remote host " + remote_host + " is : " + line);
      return line;
    }
    return "";
  }

  /**
   * touch also succeeds on an existing file, so true does not mean the file was newly created.
   */
  public static boolean createFileOnRemote(String remote_host, String owner, String file){
    Credential cred = null;
    String remote_command = "ssh " + owner + "@" + remote_host + " \"" + "touch " + file + " \"";
    GISystemCall.ExecReturn ret = GISystemCall.process(remote_command, owner, cred);
    if (ret.isOK()) {
      _logger.info("File " + file + " created on host " + remote_host);
      return true;
    }
    return false;
  }

  public static boolean appendLineToFileOnRemote(String remote_host, String owner, String file, String line){
    Credential cred = null;
    String remote_command = "ssh " + owner + "@" + remote_host + " \"" + "echo " + line + " >> " + file + " \"";
    GISystemCall.ExecReturn ret = GISystemCall.process(remote_command, owner, cred);
    if (ret.isOK()) {
      _logger.info("Entered " + line + " into remote file " + file + " on " + remote_host);
      return true;
    }
    return false;
  }

  /**
   * ls exits non-zero for a missing file, which becomes false; an ssh failure gives false as well.
   */
  public static boolean remoteFileExists(String remote_host, String owner, String file){
    Credential cred = null;
    String remote_command = "ssh " + owner + "@" + remote_host + " \"ls " + file + " \"";
    GISystemCall.ExecReturn ret = GISystemCall.process(remote_command, owner, cred);
    if(ret.isOK()) {
      _logger.info("File " + file + " found on host " + remote_host);
      return true;
    }
    return false;
  }

  /**
   * rm -f succeeds when the file is already absent, so a missing file still returns true; only ssh
   * or permission failures give false.
   */
  public static boolean deleteRemoteFile(String remote_host, String owner, String file){
    Credential cred = null;
    String remote_command = "ssh " + owner + "@" + remote_host + " \"rm -f " + file + " \"";
    GISystemCall.ExecReturn ret = GISystemCall.process(remote_command, owner, cred);
    if(ret.isOK()) {
      _logger.info("Deleted " + file + " on host " + remote_host);
      return true;
    }
    return false;
  }

  /**
   * scp runs as owner and pulls source from remote_host into dest on this machine; a non-OK result
   * returns false.
   */
  public static boolean copyRemoteFileToLocal(String remote_host, String owner, String source, String dest){
    Credential cred = null;
    String remote_command = "scp " + owner + "@" + remote_host + ":" + source + " " + dest;
    GISystemCall.ExecReturn ret = GISystemCall.process(remote_command, owner, cred);
    if(ret.isOK()) {
      _logger.info("Copied " + source + " from " + remote_host + " to " + dest);
      return true;
    }
    return false;
  }

  /**
   * Under <BASE_PATH>/.patch_storage, finds the newest directory named <patchId>_<timestamp>, the
   * timestamp in English MMM_dd_yyyy_HH_mm_ss form. Its original_patch/custom/scripts prepatch.sh
   * and postpatch.sh are copied into <BASE_PATH>/opatchautocfg/db/dbtmp/<patchId>/custom/scripts,
   * replacing existing copies. With no matching directory nothing is copied, and IO errors
   * propagate.
   */
  public static void copyLatestPatchScripts(String patchId, String BASE_PATH ) throws Exception {
    final String PATCH_STORAGE_DIR = ".patch_storage";
    final String TARGET_ROOT = "opatchautocfg/db/dbtmp";

    Path storagePath = Paths.get(BASE_PATH, PATCH_STORAGE_DIR);
    SimpleDateFormat sdf = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH); //"May_22_2023_22_45_30"
    File latestDir = null;
    Date latestDate = null;

    // Find the latest directory for the given patchId
    File storageDir = storagePath.toFile();
    if (storageDir.exists() && storageDir.isDirectory()) {
      File[] dirs = storageDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isDirectory();
        }
      });
      for (int i = 0; i < dirs.length; i++) {
        File dir = dirs[i];
        String dirName = dir.getName();
        // The prefix test alone would also accept a longer ID that starts with patchId followed by
        // "_"; the split and date parse below narrow it to the timestamp form.
        if (dirName.startsWith(patchId + "_")) {
          // split treats patchId + "_" as a regular expression; "123_X" splits into "" and "X",
          // while a name whose suffix contains that text again gives more than two parts and is
          // skipped.
          String[] parts = dirName.split(patchId + "_");
          if (parts.length == 2) {
            String timestamp = parts[1];
            try {
              Date date = sdf.parse(timestamp);
              // Parsed dates, not name order, pick the newest, so month names compare by time; a
              // suffix that does not parse is ignored.
              if (latestDate == null || date.after(latestDate)) {
                latestDate = date;
                latestDir = dir;
              }
            } catch (ParseException e) {
              // Ignore unparsable timestamps
            }
          }
        }
      }
    }

    if (latestDir != null) {
      Path sourcePre = latestDir.toPath().resolve("original_patch/custom/scripts/prepatch.sh");
      Path sourcePost = latestDir.toPath().resolve("original_patch/custom/scripts/postpatch.sh");
      Path targetDir = Paths.get(BASE_PATH, TARGET_ROOT, patchId, "custom/scripts");

      // The target directory is created only when at least one script exists, so a patch without
      // scripts leaves no empty directory.
      if (Files.exists(sourcePre) || Files.exists(sourcePost)) {
        Files.createDirectories(targetDir);
      }

      if (Files.exists(sourcePre)) {
        Files.copy(sourcePre, targetDir.resolve("prepatch.sh"), StandardCopyOption.REPLACE_EXISTING);
        _logger.info("Copied prepatch.sh for patch ID " + patchId);
      }

      if (Files.exists(sourcePost)) {
        Files.copy(sourcePost, targetDir.resolve("postpatch.sh"), StandardCopyOption.REPLACE_EXISTING);
        _logger.info("Copied postpatch.sh for patch ID " + patchId);
      }
    }
  }

  /**
   * Only the first CRS target whose home has a non-empty analyzed patch list decides, through
   * isRHPPatchingSession, which may return an answer cached earlier in the session; without such a
   * target the result is false.
   */
  public static boolean hasRHPPatching(Set<PatchTarget> patchTargets, PatchSession session) {
    boolean hasRHPPatching = false;
    for (PatchTarget target : patchTargets) {
      if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
        String home_loc = target.getHome().getLocation();
        if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null
          && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
          hasRHPPatching =
            DBPatchingHelper.isRHPPatchingSession(target.getHome().getLocation(), session,
              SessionData.getInstance().getAnalyzedPatchList(target.getHome().getLocation()));
          break;
        }
      }
    }
    return hasRHPPatching;
  }

  /**
   * True when SessionData holds no initiated hosts, either a null or an empty array.
   */
  public static boolean isFirstNodeGIPatching() {
    return (SessionData.getInstance().getInitiatedHosts() == null
      || SessionData.getInstance().getInitiatedHosts().length < 1);
  }

  /**
   * Maps host name to the home with an active in-place session. The local host is always included
   * with baseHome, without checking its lock. Every other graph host, compared by domain-less name
   * against localhost, is tried against the target homes in order, and the first home whose
   * active_ip.lock exists there over ssh is recorded.
   */
  public static HashMap<String,String> getIPParallelSessionInfo(Set<PatchTarget> patchTargetList, String localhost, String baseHome) {
    HashMap<String,String> parallel_sessions = new HashMap<>();
    parallel_sessions.put(localhost, baseHome);

    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<Host> dbModelHostList = configGraph.getTargets(Host.class);
    for(Host host : dbModelHostList) {
      String remote_host = host.getHostName();
      // Remote entries are keyed by the full model host name, while the local entry uses the
      // localhost argument as given.
      if(!localhost.equalsIgnoreCase(getHostNameWithoutDomain(remote_host))){
          for(PatchTarget target : patchTargetList) {
            String home = target.getHome().getLocation();
            if(isIPSessionActive(remote_host, home)){
              parallel_sessions.put(remote_host, home);
              break;
            }
          }
      }
    }
    _logger.info("Active sessions in progress on the following hosts : " + parallel_sessions.keySet());
    return parallel_sessions;
  }

  private static boolean isIPSessionActive(String remote_host, String home){

    // The owner is read from oraInst.loc under home on this machine and used as the ssh user; the
    // lock path matches the one createActiveLock builds for in-place mode.
    String owner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
    String file = DBPatchingHelper.getOPatchAutoStorage(home, remote_host) + File.separator + "active_ip.lock";
    return DBPatchingHelper.remoteFileExists(remote_host, owner, file);
  }

  /**
   * For each target, collects the patch IDs installed in its home on other hosts and stores them
   * in SessionData as host to comma-joined ID list, the shape identifyNodeOfPatching tests with
   * contains.
   */
  public static void updateRuntimePatchMap(Set<PatchTarget> patchTargetList, String localhost) {
    for(PatchTarget patchTarget : patchTargetList) {
      HashMap<String, String> hostPatchData = new HashMap<String, String>();
      ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
      List<Host> hostList = configGraph.getTargets(Host.class);
      Credential cred = null;
      List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
      Set<String> hosts = new HashSet<>();
      ArrayList<ExecutionCommand> commandList = new ArrayList<ExecutionCommand>();
      String home = patchTarget.getHome(true).getLocation();
      String ohOwner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
      // CRS homes are queried on every remote host in the graph; other homes only on hosts running
      // instances of RAC databases whose home equals the target home, excluding the target's own
      // host.
      if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
        for (Host host: hostList) {
          if (isRemoteHost(host)) {
            String hostname = host.getHostName();
            StringBuilder remoteCommand = new StringBuilder();
            remoteCommand.append("ssh " + ohOwner + "@" + hostname + " \"");
            remoteCommand.append(home);
            remoteCommand.append(File.separator+"OPatch"+File.separator+"opatch lspatches");
            remoteCommand.append(" -oh ").append(home);
            remoteCommand.append("\"");
            _logger.info("remote command: " + remoteCommand.toString());
            ExecutionCommand ec = new ExecutionCommand(hostname, remoteCommand.toString());
            commandList.add(ec);
          }
        }
      } else {
        for (RACDatabase racDB : racDBs) {
          _logger.info("racDB.getOracleHome(): " + racDB.getOracleHome());
          _logger.info("racDB.getDatabaseName(): " + racDB.getDatabaseName());
          if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
            List<RACDBInstance> instances = racDB.getDbInstances();
            for (RACDBInstance inst : instances) {
              String hostname = inst.getHost().getHostName();
              // The target's own host is skipped, and the hosts set ensures each remote host is
              // queried once even when several databases or instances run there.
              if(patchTarget.getHost().getHost().equals(hostname))
                continue;
              if(!hosts.contains(hostname)) {
                StringBuilder remoteCommand = new StringBuilder();
                remoteCommand.append("ssh " + ohOwner + "@" + hostname + " \"");
                remoteCommand.append(home);
                remoteCommand.append(File.separator + "OPatch" + File.separator + "opatch lspatches");
                remoteCommand.append(" -oh ").append(home);
                remoteCommand.append("\"");
                _logger.info("remote command: " +
                  remoteCommand.toString());
                ExecutionCommand ec = new ExecutionCommand(hostname, remoteCommand.toString());
                commandList.add(ec);
                hosts.add(hostname);
              }
            }
          }
        }
      }
      // Commands run in parallel as the home owner; with no remote hosts the command list is empty
      // and an empty map is stored for the home.
      ParallelExecution pe = new ParallelExecution(commandList, ohOwner);
      pe.execute();

      for (CommandExecutionThread cet : pe.getResults()) {
        GISystemCall.ExecReturn er = cet.er;
        int exit_code = er.getReturnCode();
        _logger.info("Lspatches exit code is " + exit_code);
        // Hosts whose command fails are logged and left out of the map; a host whose output lists
        // no IDs gets a null value.
        if (exit_code == 0) {
          String patchList = extractPatchIDs(cet.er.getNormalMessage().trim());
          _logger.info("PatchList on home " + home + " of host " + cet.host + " : " + patchList);
          hostPatchData.put(cet.host, patchList);
        } else {
          _logger.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n" + er.getNormalMessage() + "\nERROR:\n"
            + er.getErrorMessage());
        }
      }
      SessionData.getInstance().addToHomePatchDataMap(patchTarget.getHome(true).getLocation(), hostPatchData);
    }
  }
  /**
   * Keeps lines that start with a digit and contain ";" and takes the text before the first ";" as
   * the ID. Output "33333;First\n44444;Second\nOPatch succeeded." gives "33333,44444"; output with
   * no such line, or null or empty output, gives null.
   */
  public static String  extractPatchIDs( String output) {
    String patchIDList = null;
    if (output != null  && !output.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      String[] lines = output.split("\\r?\\n");
      for( int i = 0; i < lines.length; i++) {
        // Both Unix and Windows line endings are handled by the split pattern above.
        if((lines[i].indexOf(";") != -1) && Character.isDigit(lines[i].charAt(0)))
          sb.append(lines[i].substring(0, lines[i].indexOf(";"))).append(",");
      }
      if(sb.toString().endsWith(",")){
        patchIDList = sb.toString().substring(0, sb.toString().length()-1);
      }
      return patchIDList;
    } else {
      return null;
    }

  }
}
