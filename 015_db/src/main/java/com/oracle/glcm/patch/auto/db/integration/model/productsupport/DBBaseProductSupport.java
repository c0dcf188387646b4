/*
 * Supplies the database product support for the patching tool: it registers product types,
 * command-line options, option conflict groups, patch actions and plan names, and drives session
 * setup and teardown. initialize runs first: it decides whether the grid home is skipped, sets
 * ORACLE_HOME, creates the summary creator and a CRS topology builder, and, for out-of-place
 * switch or resumed sessions, reads the saved out-of-place session cookie. loadTopology then
 * builds the topology once, records or starts an out-of-place session and zips the patch when the
 * current user is judged unable to read it directly. postPatchSessionInit attaches clone homes to
 * patch targets and caches them in the planner, and closeSession writes the summary and clears
 * planner and builder state. State is shared through fields of the superclass hierarchy and
 * singletons such as PatchPlanner, SessionData and OOPSessionInfoHandler.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingInformationStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.CloneCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.PatchZipConstructor;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CloneOracleHomeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CloneOracleHomeStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DeletePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OPatchAutoBinaryAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.SwitchAnalyzeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOneAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RemoteGIStopAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.ClusterStartupFinalizeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyHomePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyOOPSessionFilePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.DatabaseStartupFinalizeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.PostCloneOracleHomeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.sidb.SIDBSwitchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.helper.ProductSupportAgent;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.CRSTopologyBuilder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPHomeInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.report.patches.DBPatchReporting;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.report.OPatchAutoReportingManager;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchInfo;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class DBBaseProductSupport extends DBCommonSupport {

  private final static Logger _log = Logger.getLogger(DBBaseProductSupport.class.getName());

  /**
   * Set in initialize: from the serialized action container for action commands, otherwise true
   * when -sidbonly is "true" or the -sidb switch is enabled. When true, ORACLE_HOME is pointed at
   * the tool's own home instead of the grid home, and GI session init files are neither created
   * nor deleted.
   */
  boolean skipGridHome = false;

  /**
   * Pairs each plan identifier written into the patch.plan option with the resource-bundle key of
   * its description; updateOptions picks one of these values and getPatchPlans lists all of them.
   */
  enum DBPatchPlan {
    PATCH_PLAN_SIHA("siha", "opatchauto.plan.siha.desc"),
    PATCH_PLAN_CRS_ROLLING("crs-rolling", "opatchauto.plan.crs-rolling.desc"),
    PATCH_PLAN_CRS_NONROLLING("crs-nonrolling", "opatchauto.plan.crs-nonrolling.desc"),
    PATCH_PLAN_OOP_ROLLING("oop-rolling", "opatchauto.plan.oop-rolling.desc"),
    PATCH_PLAN_OOP_NON_ROLLING("oop-non-rolling", "opatchauto.plan.oop-rolling.desc");

    private String patchPlan;
    private String desc;

    private DBPatchPlan(String type, String desc) {
      this.patchPlan = type;
      this.desc = desc;
    }

    public String getValue() {
      return patchPlan;
    }

    public String getDescription() {
      return desc;
    }

  }

  @Override
  public Set<ProductType> loadProductTypes() {
    Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
    productTypes.add(new GIProductType());
    productTypes.add(new RACProductType());
    productTypes.add(new RACSharedProductType());
    productTypes.add(new RACNonSharedProductType());
    productTypes.add(new SIHAProductType());
    productTypes.add(new SIDBProductType());
    if (_log.isLoggable(Level.INFO)) {
      _log.log(Level.INFO, "Product types loaded...");
    }
    return productTypes;
  }

  /**
   * Runs its body only while no topology is set, so repeated calls after the first successful one
   * are no-ops.
   */
  @Override
  public void loadTopology(final OPatchAutoOptions options, final CredentialManager credentialManager)
      throws OPatchAutoException {
    if (getTopology() == null) {
      // The default-product-type flag is set before super.loadTopology and buildTopology so that
      // both see it.
      _topologyBuilder.setDefaultProductTypeRequired(isDefaultTopologyDisable(options));
      super.loadTopology(options, credentialManager);
      // Logging is set up before buildTopology so topology discovery output is captured.
      PatchPlanner.getInstance().getLogger().setupLogs();
      _topologyBuilder.buildTopology(credentialManager);
      // Must follow buildTopology: handleOOPSession reads the builder's topology and system
      // instance file to record the out-of-place session.
      handleOOPSession(options, credentialManager);
      libPathMap.putAll(_topologyBuilder.getLibPathMap());
      // Relies on _summaryCreator, which initialize creates for non-action commands before
      // topology loading.
      storeAdminPolicyManagedSkippedDBSummary();
      setTopology(_topologyBuilder.getTopology());
      // The zip is built last because createzip reads the topology just stored by setTopology.
      if (isPatchCompressionRequired(options)) {
        if (_log.isLoggable(Level.INFO)) {
          _log.log(Level.INFO, "Creating zip from patch...");
        }
        String patchLocation = DBPatchingHelper.getPatchLocation(options);
        PatchZipConstructor patchZipConstructor = new PatchZipConstructor();
        patchZipConstructor.createzip(getTopology(), patchLocation);
      }
    }
  }

  /**
   * Builds the per-host cookie path by replacing $HOST_NAME with the short host name and prefixing
   * the tool home. Fresh (non-resumed) single-step apply or prepare sessions initialize full
   * session info; fresh switch sessions initialize a switch or rollback session. Resumed sessions
   * do nothing here, because initialize already loaded the cookie through
   * initializeOOPSessionData. The cookie is written to disk only outside analyze and
   * generate-steps runs.
   */
  private void handleOOPSession(final OPatchAutoOptions options, final CredentialManager credentialManager)
      throws OPatchAutoException {
    String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
    sessionInfoFile = sessionInfoFile.replace("$HOST_NAME",
        DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
    String oopSessionFilePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
    if (DBPatchingHelper.isOOPPatchingSession(options)) {
      OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
      oopSessionInfoHandler.setCredentialManager(credentialManager);
      if ((DBPatchingHelper.isSingleOOPPatchingSession(options)
          || DBPatchingHelper.isOOPPreparePatchingSession(options)) && !command.isResumed()) {
        // The cast holds because initialize always assigns a CRSTopologyBuilder to
        // _topologyBuilder before topology loading for non-action commands.
        String systemInstanceFile = ((CRSTopologyBuilder) _topologyBuilder).getSystemInstanceFile().getAbsolutePath();
        String patchDirName = getPatchDirName(options);
        String cloneHomePathPropertiesFile = getClonePropertiesFilePath(options);
        oopSessionInfoHandler.initializeSessionInfo(systemInstanceFile, patchDirName, _topologyBuilder.getTopology(),
            getOperationType(options), cloneHomePathPropertiesFile,
            options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled(),
            DBPatchingHelper.getPatchLocation(options));
        // Analyze and generate-steps runs still initialize the session info in memory, but leave
        // no cookie file behind.
        if (!DBPatchingHelper.isGenerateStepCommand(options) && !isAnalyzeSession) {
          oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
        }
      } else if (DBPatchingHelper.isOOPSwitchPatchingSession(options) && !command.isResumed()) {
        OOPSessionCookie.OOPOperationType oopOperationType = OOPSessionCookie.OOPOperationType.SWITCH;
        // A rollback given together with the switch option records ROLLBACK as the operation; an
        // apply records SWITCH.
        boolean rollback = options.getCommand().isRollback();
        if (rollback) {
          oopOperationType = OOPSessionCookie.OOPOperationType.ROLLBACK;
        }
        oopSessionInfoHandler.initializeSwitchSession(_topologyBuilder.getTopology(), oopOperationType,
            options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled());
        if (!isAnalyzeSession && !DBPatchingHelper.isGenerateStepCommand(options)) {
          oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
          // For a rollback the switchback cookie of this host is deleted after the main cookie is
          // saved; initializeOOPSessionData reads that switchback file for a fresh rollback. The
          // result of delete is ignored, so a missing file is not an error.
          if (rollback) {
            String sbSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
            sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME",
                DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
            new File(OPatchAutoHelper.getOPatchAutoHome() + sbSessionInfoFile).delete();
          }
        }
      }
    }
  }

  /**
   * Returns the -silent value, or null when the option is absent or has no value; the result is
   * passed on as the clone properties file.
   */
  private String getClonePropertiesFilePath(OPatchAutoOptions options) throws OPatchAutoException {
    OPatchAutoOption silentOpt = options.getOption(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue());
    String clonePropertiesFile = null;
    if (silentOpt != null && silentOpt.hasValue()) {
      clonePropertiesFile = silentOpt.getValue();
    }
    return clonePropertiesFile;
  }

  /**
   * Checks run in order: single-step apply gives APPLY, prepare gives PREPARE, switch with apply
   * gives SWITCH, and every other case falls to ROLLBACK. Its only caller is the apply/prepare
   * branch of handleOOPSession, so there it yields APPLY or PREPARE.
   */
  private OOPSessionCookie.OOPOperationType getOperationType(OPatchAutoOptions options) {
    OOPSessionCookie.OOPOperationType operationType = null;
    if (DBPatchingHelper.isSingleOOPPatchingSession(options)) {
      operationType = OOPSessionCookie.OOPOperationType.APPLY;
    } else if (DBPatchingHelper.isOOPPreparePatchingSession(options)) {
      operationType = OOPSessionCookie.OOPOperationType.PREPARE;
    } else if (DBPatchingHelper.isOOPSwitchPatchingSession(options) && options.getCommand().isApply()) {
      operationType = OOPSessionCookie.OOPOperationType.SWITCH;
    } else {
      operationType = OOPSessionCookie.OOPOperationType.ROLLBACK;
    }
    _log.finest("operationType: " + operationType.name());
    return operationType;
  }

  /**
   * Takes the last path element of the patch location, else of the patch base directory, else
   * returns null. Example: a location of "/stage/patches/12345" gives "12345".
   */
  private String getPatchDirName(OPatchAutoOptions options) throws OPatchAutoException {
    PatchInfo patchInfo = getPatchInfo(options);
    String patchName = null;
    if (!StringUtil.isNullOrEmpty(patchInfo.getPatchLocation())) {
      patchName = new File(patchInfo.getPatchLocation()).getName();
    } else if (!StringUtil.isNullOrEmpty(patchInfo.getPatchBaseDirectory())) {
      patchName = new File(patchInfo.getPatchBaseDirectory()).getName();
    }
    return patchName;
  }

  /**
   * After the parent setup, a resumed session that was given an -id value has the patch-ID
   * processor refresh its patch package.
   */
  @Override
  protected void initializePatchData(final OPatchAutoOptions options) throws OPatchAutoException {
    super.initializePatchData(options);
    if (command.isResumed() && isPatchIDForRollback(options)) {
      PatchIDProcessor.getInstance().updatePatchPackage();
    }
  }

  /**
   * Returns true, meaning the patch must be zipped, only when none of the access conditions hold:
   * generate-steps, a patch id, running as root, a switch session, a report command, or a local
   * run where every home's oraInst.loc belongs to the current user. Example: a non-root user
   * running -remote apply with a patch location gets true. A null remote value parses as false via
   * Boolean.valueOf.
   */
  private boolean isPatchCompressionRequired(final OPatchAutoOptions options) throws OPatchAutoException {
    OPatchAutoOption remoteOption = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
    boolean isRemote = Boolean.valueOf(remoteOption.getValue()).booleanValue();

    // Root is detected only by the user.name system property equalling "root".
    String currentUser = System.getProperty("user.name");
    boolean isRootUser = "root".equals(currentUser);
    boolean isPatchAccessAvailable = (DBPatchingHelper.isGenerateStepCommand(options) || isPatchIDForRollback(options)
        || isRootUser || DBPatchingHelper.isOOPSwitchPatchingSession(options) || options.getCommand().isReport()
        || ((!isRemote) && (isSameHomeOwnersForLocalExecution(currentUser))));

    _log.fine("Is patch access available=" + isPatchAccessAvailable);
    return !isPatchAccessAvailable;
  }

  /**
   * Compares the owner of oraInst.loc in every topology home with the given user; any mismatch
   * leaves the result false while the loop continues. Any IOException, including a missing
   * oraInst.loc, also yields false. A topology without homes yields true.
   */
  private boolean isSameHomeOwnersForLocalExecution(String currentUser) {
    boolean isSameOwner = true;
    try {
      Topology topology = getTopology();
      for (Home home : topology.getHomes()) {
        Path file = Paths.get(home.getLocation(), "oraInst.loc");
        UserPrincipal userPrincipal = Files.getOwner(file);
        if (!currentUser.equals(userPrincipal.getName())) {
          isSameOwner = false;
        }
      }
    } catch (IOException e) {
      isSameOwner = false;
    }
    _log.finest("Is oracle homes owned by same owner=" + isSameOwner);
    return isSameOwner;
  }

  /**
   * True when the "id" option holds a non-empty value; a failed option lookup counts as false.
   * Despite the name, callers also use it outside rollback, for resume and compression checks.
   */
  private boolean isPatchIDForRollback(OPatchAutoOptions options) {
    boolean isPatchID = false;
    try {
      isPatchID = !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
    } catch (OPatchAutoException e) {
      // ignore
    }
    return isPatchID;
  }

  /**
   * Builds the product's command-line options; each getCommandOption call takes the option key,
   * its flag, a description key, two booleans and the commands it is valid for. The returned
   * LinkedHashSet fixes iteration order as added below, starting with -remote, not the order of
   * construction.
   */
  public Set<OPatchAutoOption> getOptions() {
    OPatchAutoOption nonrolling = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.NONROLLING_MODE_KEY.getValue(), "-nonrolling",
        "opatchauto.option.nonrolling.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback);
    // A default of "false" lets updateOptions parse the rolling mode even when -nonrolling is not
    // given.
    nonrolling.setDefaultValue("false");

    OPatchAutoOption generateSteps = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.GENERATE_STEPS_KEY.getValue(), "-generatesteps",
        "opatchauto.option.generateSteps.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption systemSnapshotFilePath = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue(), "-systemsnapshotfilepath",
        "opatchauto.option.systemsnapshotfilepath.description", false, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);
    // Hidden from help; updateOptions turns generate-steps on whenever this option has a value.
    systemSnapshotFilePath.setVisible(false);

    OPatchAutoOption noRestart = OPatchAutoOption.getCommandOption(DBProductParameterConstants.NORESTART_KEY.getValue(),
        "-norestart", "opatchauto.option.norestart.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption database = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DATABASE_KEY.getValue(),
        "-database", "opatchauto.option.database.description", false, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption remote = OPatchAutoOption.getCommandOption(DBProductParameterConstants.REMOTE_KEY.getValue(),
        "-remote", "opatchauto.option.remote.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback, OPatchAutoCommand.report);

    OPatchAutoOption sidbOnly = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SIDB_ONLY.getValue(),
        "-sidbonly", "opatchauto.option.sidbonly.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    // Valid for apply only; updateOptions merely reports a warning when it is given.
    OPatchAutoOption ocmrf = OPatchAutoOption.getCommandOption(DBProductParameterConstants.OCMRF_KEY.getValue(),
        "-ocmrf", "opatchauto.option.ocmrf.description", false, false, OPatchAutoCommand.apply);

    OPatchAutoOption family = OPatchAutoOption.getCommandOption(DBProductParameterConstants.FAMILY.getValue(),
        "-family", "opatchauto.option.family.description", false, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);
    
    OPatchAutoOption inPlace = OPatchAutoOption.getCommandOption(DBProductParameterConstants.IN_PLACE_KEY.getValue(),
        "-inplace", "opatchauto.option.inplace.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption reportAnalyzeFailure = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue(), "-report-analyze-failure",
        "opatchauto.option.reportAnalyzeFailure.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption deployOnly = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DEPLOY_ONLY.getValue(),
        "-deployonly", "opatchauto.option.deployOnly.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);
    
    OPatchAutoOption outofPlace = OPatchAutoOption.getCommandOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue(),
        "-outofplace", "opatchauto.option.outofplace.description", true, false, OPatchAutoCommand.apply,
        OPatchAutoCommand.rollback);

    OPatchAutoOption prepareClone = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.PREPARE_CLONE_KEY.getValue(), "-prepare-clone",
        "opatchauto.option.prepareClone.description", true, false, OPatchAutoCommand.apply);

    OPatchAutoOption switchClone = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.SWITCH_CLONE_KEY.getValue(), "-switch-clone",
        "opatchauto.option.switchClone.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback);

    // Valid for apply only; its value is read by getClonePropertiesFilePath as the clone
    // properties file.
    OPatchAutoOption silentKey = OPatchAutoOption.getCommandOption(
        DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue(),
            "-silent", "opatchauto.option.silentkey.description", false, false,
            OPatchAutoCommand.apply);

    // Checked as a switch in initialize: when enabled, the grid home is skipped.
    OPatchAutoOption sidb = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SIDB.getValue(), "-sidb",
        "opatchauto.option.sidbonly.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback,
        OPatchAutoCommand.report);

    OPatchAutoOption sid = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SID.getValue(), "-sid",
        "opatchauto.option.sid.description", false, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback,
        OPatchAutoCommand.report);

    OPatchAutoOption port = OPatchAutoOption.getCommandOption(DBProductParameterConstants.PORT.getValue(), "-port",
        "opatchauto.option.port.description", false, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback);

    LinkedHashSet<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();
    options.add(remote);
    options.add(nonrolling);
    options.add(generateSteps);
    options.add(systemSnapshotFilePath);
    options.add(noRestart);
    options.add(database);
    options.add(ocmrf);
    options.add(sidbOnly);
    options.add(family);
    options.add(inPlace);
    options.add(reportAnalyzeFailure);
    options.add(deployOnly);
    options.add(sidb);
    options.add(sid);
    options.add(port);
    options.add(outofPlace);
    options.add(prepareClone);
    options.add(switchClone);
    options.add(silentKey);
    return options;
  }

  /**
   * Declares constraints between options; for the relationship kinds named after a "first" option,
   * the first option passed is the trigger, so argument order matters in each call.
   */
  public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {
    Set<OPatchAutoOptionGroup> optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();
    try {

      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.OH_DATABASE_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, options.getOption("home"),
          options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue())));
      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.NORESTART_REMOTE_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.mutually_exclusive, false,
          options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
          options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue())));

      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.PREPARE_SWITCH_INPLACE_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.mutually_exclusive, false,
          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue())));

      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.OUTOFPLACE_INVALID_OPT_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all, false,
          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
          options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue())));

      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.PREPARE_CLONE_INVALID_OPT_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all, false,
          options.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
          options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue())));

      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.SWITCH_CLONE_INVALID_OPT_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all, false,
          options.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()),
          options.getOption("force.conflict"), 
          options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue()),
          options.getOption("patch.base.directory"), 
          options.getOption("patch.location")));

      // Ties -silent to prepare-clone and out-of-place, the two modes that read the clone
      // properties file.
      optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
          DBProductParameterConstants.PREPARE_APPLY_OOP_SILENT_MODE_GROUP_KEY.getValue(),
          OPatchAutoOptionGroup.Relationship.if_first_then_at_least_one_required, false,
          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue()),
          options.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()),
          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue())));

    } catch (OPatchAutoException e) {
      // A failed option lookup is only reported; groups added before the failure are still
      // returned, so the result can be partial.
      Reporting.report(e.getMessage());
    }
    return optionGroups;
  }

  /**
   * Registers every action class regardless of the command and options given; the HashSet carries
   * no ordering, so execution order is not decided here.
   */
  @Override
  public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
    Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
    actions.add(GIShutDownAction.class);
    actions.add(RACPrepareShutDownAction.class);
    actions.add(RACShutDownAction.class);
    actions.add(DBPrereqAction.class);
    actions.add(SIDBPrepareShutDownAction.class);
    actions.add(SIDBShutDownAction.class);
    actions.add(RACPatchingAction.class);
    actions.add(SIDBPatchingAction.class);
    actions.add(GIStartupAction.class);
    actions.add(RACStartupAction.class);
    actions.add(RACFinalizeStartAction.class);
    actions.add(SIDBStartupAction.class);
    actions.add(SIDBFinalizeStartAction.class);
    actions.add(RACOnlineAction.class);
    actions.add(SIDBOnlineAction.class);
    actions.add(SIHAShutDownAction.class);
    actions.add(SIHAStartupAction.class);
    actions.add(RACOneAction.class);
    actions.add(RemoteGIStopAction.class);
    actions.add(OPatchAutoBinaryAction.class);
    actions.add(DeletePatchAction.class);
    actions.add(CopyHomePatchAction.class);
    actions.add(CloneOracleHomeAction.class);
    actions.add(PostCloneOracleHomeAction.class);
    actions.add(CloneOracleHomeStartupAction.class);
    actions.add(ClusterStartupFinalizeAction.class);
    actions.add(DatabaseStartupFinalizeAction.class);
    actions.add(CopyOOPSessionFilePatchAction.class);
    actions.add(SwitchAnalyzeAction.class);
    actions.add(SIDBSwitchAction.class);
    if (_log.isLoggable(Level.FINE)) {
      _log.log(Level.FINE, "Actions loaded...");
    }
    return actions;
  }

  /**
   * Report commands force SSH user equivalence on unless a wallet is given and hide -home. Other
   * commands set SSH equivalence to the inverse of wallet presence, enable generate-steps when a
   * snapshot path is set, warn on -ocmrf and choose patch.plan. Plan choice: SIHA with -nonrolling
   * fails; out-of-place picks oop-rolling or oop-non-rolling; otherwise, unless a custom plan is
   * set, SIHA picks siha and clusters pick crs-rolling or crs-nonrolling. Example: a cluster with
   * a CRS home, no -nonrolling, in-place gives crs-rolling.
   */
  @Override
  public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
    super.updateOptions(options);
    if (options.getCommand().isReport()) {
      if (!options.getOption("wallet").hasValue()) {
        options.getOption("sshuserequivalence").setValue(Boolean.TRUE.toString());
      }
      options.getOption("home").setVisible(Boolean.FALSE);
    } else {
      OPatchAutoOption snapshotFilePath = options.getOption(
          DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());

      if (options.getOption("wallet").hasValue()) {
        options.getOption("sshuserequivalence").setValue(Boolean.FALSE.toString());
      } else {
        options.getOption("sshuserequivalence").setValue(Boolean.TRUE.toString());
      }

      OPatchAutoOption generateSteps = options.getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
      if (snapshotFilePath.getValue() != null) {
        generateSteps.setValue("true");
      }

      OPatchAutoOption ocmrf = options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue());
      if (ocmrf.getValue() != null) {
        Reporting.report(OPatchAutoHelper.getLocalizedString("Ocmrf.warning.message"));
      }

      OPatchAutoOption plan = options.getOption("patch.plan");
      OPatchAutoOption nonrolling = options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());

      // Reads the config graph held by PatchPlanner, so the result depends on homes already loaded
      // there.
      boolean hasSIHAProductType = hasSIHAProductType(options);

      boolean isNonRolling = Boolean.parseBoolean(nonrolling.getValue());
      if (hasSIHAProductType && isNonRolling) {
        // Fails before patch.plan is touched; the error code is passed as a decimal string.
        throw new OPatchAutoException(Integer.toString(72056));
      } else {
        if (DBPatchingHelper.isOOPPatchingSession(options)) {
          if (isNonRolling) {
            plan.setValue(DBPatchPlan.PATCH_PLAN_OOP_NON_ROLLING.getValue());
          } else {
            plan.setValue(DBPatchPlan.PATCH_PLAN_OOP_ROLLING.getValue());
          }
        } else {
          // A custom plan chosen by the user is left unchanged; out-of-place sessions above
          // override the plan regardless.
          if (!DBPatchingHelper.isCustomPlan(options)) {
            if (hasSIHAProductType) {
              plan.setValue(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
            } else {
              if (isNonRolling) {
                plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());
              } else {
                plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
    super.initialize(command, options);
    if (command.isAction()) {
      final String containerPath = options.getOption("container").getValue();
      // Action commands receive their parameters through a serialized container whose path comes
      // from the "container" option; the stored skip-grid value must be a Boolean, and when absent
      // skipGridHome stays false.
      final PatchActionExecutorContainer container = deserializePath(containerPath.trim());
      Object skipGridObj = container.getPatchActionParameterValue(
          DBProductParameterConstants.SKIP_GRID_HOME.getValue());
      if (skipGridObj != null) {
        skipGridHome = ((Boolean) skipGridObj).booleanValue();
      }
    } else if (Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue())
        || options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled()) {
      skipGridHome = true;
    }

    boolean isDescriptionCommand = command.isLsPhases() || command.isLsPlans();
    if (!isDescriptionCommand) {
      String invPtrLocStr = null;
      if (!command.isAction()) {
        // Only non-action commands pass an inventory pointer; action commands pass null.
        invPtrLocStr = options.getOption("inventory.pointer.location").getValue();
      }
      // setupEnvironment reads ORACLE_HOME before the next lines overwrite it with the tool home
      // or the grid home.
      DBPatchingHelper.setupEnvironment(System.getProperty("ORACLE_HOME"), invPtrLocStr);
      // ORACLE_HOME is a JVM-wide system property, so every later reader in this process sees the
      // home chosen here.
      if (skipGridHome) {
        System.setProperty("ORACLE_HOME", OPatchAutoHelper.getOPatchAutoHome());
      } else {
        System.setProperty("ORACLE_HOME", ClusterInformationLoader.getInstance().getGridHome());
      }
      if (!command.isAction()) {
        String sessionID = options.getOption("session").getValue();
        // The summary creator is made once per instance while null; closeSession does not reset
        // it.
        if (_summaryCreator == null) {
          _summaryCreator = new DBPatchingSummaryCreator();
          _summaryCreator.initializePatchingSummary(command, sessionID);
        }

        // Same condition as in postPatchSessionInit: switch sessions and resumed out-of-place
        // sessions load the saved cookie before the topology builder is created.
        if (DBPatchingHelper.isOOPSwitchPatchingSession(options)
            || (DBPatchingHelper.isOOPPatchingSession(options) && command.isResumed())) {
          initializeOOPSessionData(options);
        }

        OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
        boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue()).booleanValue();
        // A new builder is made on every non-action initialize, and its system instance is created
        // at once; handleOOPSession later reads the system instance file.
        _topologyBuilder = new CRSTopologyBuilder(command, options);
        _topologyBuilder.createSystemInstance();
        storeSessionFile(sessionID, options);
        // Deploy-only asks SessionData for a serialized instance with a null id; resumed sessions
        // load the instance stored under the session id and then set that id; fresh sessions only
        // set the id.
        if (isDeployOnly) {
          SessionData.getSerializedInstance(null);
        } else if (command.isResumed()) {
          if (null == SessionData.getSerializedInstance(sessionID)) {
          }
          SessionData.getInstance().setSessionID(sessionID);
        } else {
          SessionData.getInstance().setSessionID(sessionID);
        }
        // GI status is recorded only for fresh sessions and only when GI validation is required.
        if (!command.isResumed() && ProductSupportHelper.isGIValidationRequired()) {
          DBPatchingHelper.updateSessionDataWithGIStatus();
        }
        // The patch-ID processor is initialized only for rollbacks given an -id value.
        boolean isPatchIDForRollback = command.isRollback() && isPatchIDForRollback(options);
        String patchInfo = DBPatchingHelper.getPatchLocation(options);
        // storing the patched information
        PatchingInformationStore.getInstance().initialize(sessionID, patchInfo);
        if (isPatchIDForRollback) {
          PatchIDProcessor.getInstance().initialize(sessionID);
        }
        if (!command.isResumed()) {
          // Root session info file handling runs only for fresh sessions; resumed ones keep what
          // the first run produced.
          new ProductSupportHelper().handleRootSessionInfoFile(options);
        }
      }
    }
  }

  /**
   * Loads the saved out-of-place cookie for this host and pushes its primary patch version and
   * engineered-system flag into PatchPlanner. A fresh rollback reads the switchback file instead
   * of the normal one. When the file is missing, a switch session fails naming the current and the
   * required previous operation, for example "rollback" needing "apply/switch" or "switch" needing
   * "prepare"; any other session fails with a different code and no arguments.
   */
  private void initializeOOPSessionData(OPatchAutoOptions options) throws OPatchAutoException {

    OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
    boolean rollback = command.isRollback();
    String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
    sessionInfoFile = sessionInfoFile.replace("$HOST_NAME",
        DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
    String filePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
    if (rollback && !command.isResumed()) {
      String sbSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
      sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME",
          DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
      String switchbackFilePath = OPatchAutoHelper.getOPatchAutoHome() + sbSessionInfoFile;
      filePath = switchbackFilePath;
    }
    if (!new File(filePath).exists()) {
      String currentOP = null;
      String previousOPReq = null;
      if (DBPatchingHelper.isOOPSwitchPatchingSession(options)) {
        if (rollback) {
          currentOP = OOPSessionCookie.OOPOperationType.ROLLBACK.name().toLowerCase();
          // Joins the two operation names with a slash, giving "apply/switch".
          previousOPReq = OOPSessionCookie.OOPOperationType.APPLY.name().toLowerCase() + "/"
              + OOPSessionCookie.OOPOperationType.SWITCH.name().toLowerCase();
        } else {
          currentOP = OOPSessionCookie.OOPOperationType.SWITCH.name().toLowerCase();
          previousOPReq = OOPSessionCookie.OOPOperationType.PREPARE.name().toLowerCase();
        }
        throw new OPatchAutoException(Integer.toString(72114),
            new Object[] { currentOP, previousOPReq });
      }
      throw new OPatchAutoException(Integer.toString(72113), new Object[] {});
    }
    OOPSessionCookie cookie = oopSessionInfoHandler.initializeCookie(new File(filePath));
    // The cookie holds one entry per host, selected here by the short host name.
    OOPSessionInfo oopSessionInfo = cookie.getOOPSessionInfo(
        DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
    if (oopSessionInfo != null) {
      _log.finest(oopSessionInfo.toString());
    }
    PatchPlanner.getInstance().setPrimaryPatchVersion(oopSessionInfo.getPatchInfo().getPrimaryPatchVersion());
    PatchPlanner.getInstance().setEngSysPatch(oopSessionInfo.getPatchInfo().getPatchType().isENGSystemPatch());
  }

  /**
   * Linear search returning the first entry whose original home equals the path exactly, or null.
   * Comparison is plain String.equals, so "/u01/db" and "/u01/db/" do not match.
   */
  private OOPHomeInfo getOOPHomeInfo(List<OOPHomeInfo> infos, String originalHome) {
    OOPHomeInfo info = null;
    _log.fine("originalHome: " + originalHome);
    for (OOPHomeInfo homeInfo : infos) {
      _log.fine("Iteration home location : " + homeInfo.getOriginalHome());
      if (originalHome.equals(homeInfo.getOriginalHome())) {
        info = homeInfo;
        break;
      }
    }
    return info;
  }

  @Override
  public void postPatchSessionInit(final PatchSession patchSession) {
    super.postPatchSessionInit(patchSession);
    DBPatchingSummaryCreator summaryCreator = getDBPatchingSummaryCreator(patchSession.getCommand());
    OPatchAutoOptions options = patchSession.getOptions();
    if (DBPatchingHelper.isOOPSwitchPatchingSession(options)
        || (DBPatchingHelper.isOOPPatchingSession(options) && command.isResumed())) {
      OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
      List<OOPHomeInfo> infos = oopSessionInfo.getHomeInfoList();
      Set<PatchTarget> patchTargets = patchSession.getPatchPlanManager().getPatchTargets();
      for (PatchTarget patchTarget : patchTargets) {
        // The location of getHome(true) is the key matched against the cookie's original-home
        // paths.
        String originalHomeLoc = patchTarget.getHome(true).getLocation();
        OOPHomeInfo homeInfo = getOOPHomeInfo(infos, originalHomeLoc);
        if (homeInfo != null) {
          if (!command.isResumed()) {
            fillCloneHome(homeInfo, patchTarget, originalHomeLoc);
          } else if (patchTarget.getHomeClone() != null) {
            _log.fine("Original home location: " + originalHomeLoc);
            _log.fine("Clone home location : " + patchTarget.getHomeClone().getLocation());
            OOPSessionInfoHandler.getInstance().updateCloneHomePath(patchTarget);
          }
        }
      }
      fillMakeCloneCacheMap(infos);
    } else if (DBPatchingHelper.isOOPPreparePatchingSession(options)
        || DBPatchingHelper.isSingleOOPPatchingSession(options)) {
      OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
      List<OOPHomeInfo> infos = oopSessionInfo.getHomeInfoList();
      fillMakeCloneCacheMap(infos);
    }
    if (DBPatchingHelper.isOOPPatchingSession(options) && patchSession.isAnalyze()) {
      Set<PatchTarget> patchTargets = patchSession.getPatchPlanManager().getPatchTargets();
      for (PatchTarget patchTarget : patchTargets) {
        // Only RAC, CRS, SIHA and SIDB targets get a clone summary entry.
        if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {

          summaryCreator.storePatchingSummary(0, SummaryID.oop_summary, patchTarget,
              "clone information");
        }
      }
    }
    boolean sidbOnlyMode = DBPatchingHelper.isSidbOnlyMode(patchSession.getOptions());
    // Skipped for generate-steps sessions, action commands and sidb-only mode.
    if (!isGenerateStepSession && !command.isAction() && !sidbOnlyMode) {
      SessionData.getInstance().saveDataObject();
      // The GI session init file is created only for real runs that keep the grid home, are
      // in-place and need GI validation; closeSession deletes it under similar conditions.
      if (!patchSession.isAnalyze() && (!skipGridHome)
          && !(DBPatchingHelper.isOOPPatchingSession(options)) && ProductSupportHelper.isGIValidationRequired()) {
        new ProductSupportHelper().createSessionInitFile();
      }
    }
  }

  /**
   * Builds a new set on every call with the four product type values accepted for clone summaries.
   */
  private Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }

  /**
   * The clone is a shallow copy of the target's home with only its location replaced by the clone
   * path; the target must be a MutablePatchTarget for the cast to succeed.
   */
  private void fillCloneHome(OOPHomeInfo info, PatchTarget patchTarget, String originalHomeLoc) {
    Home clonePatchTarget = patchTarget.getHome().getShallowCopy();
    clonePatchTarget.setLocation(info.getCloneHome());
    ((MutablePatchTarget) patchTarget).setHomeClone(clonePatchTarget);
    patchTarget.setUsingHomeClone(true);
  }

  /**
   * Add clone information to MakeCloneHome global cache map
   */
  private void fillMakeCloneCacheMap(List<OOPHomeInfo> infos) {
    // The planner lookups run before the empty check; an empty or null list then returns without
    // changing any home.
    MakeCloneHome makeCloneHome = PatchPlanner.getInstance().getMakeCloneHome();
    List<OracleHome> ohList = PatchPlanner.getInstance().getConfigGraph().getTargets(OracleHome.class);
    if (infos == null || infos.isEmpty()) {
      return;
    }
    // Only config graph homes whose path exactly matches a cookie entry with a non-blank clone
    // home get a cookie.
    for (OracleHome oh : ohList) {
      OOPHomeInfo info = getOOPHomeInfo(infos, oh.getPath());
      if (info != null && !StringUtil.isNullOrEmpty(info.getCloneHome(), true)) {
        CloneCookie cloneCookie = new CloneCookie();
        String clonePath = info.getCloneHome();
        cloneCookie.setClonePath(clonePath);
        oh.setProperty(CloneCookie.class, cloneCookie);
        // The cookie is attached before getHomeClone is called, so MakeCloneHome already finds it
        // on the home; the returned value is not used here.
        makeCloneHome.getHomeClone(oh);
      }
    }
  }

  /**
   * Scans homes in graph order and stops at the first CRS or RAC home (result false) or the first
   * SIHA home (result true), ignoring case. If neither type appears, including an empty graph, the
   * result is true. Example: [SIHA, RAC] gives true, [RAC, SIHA] gives false.
   */
  private boolean hasSIHAProductType(OPatchAutoOptions options) {
    ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
    List<OracleHome> homes = graph.getTargets(OracleHome.class);
    boolean hasCrs = false;

    for (OracleHome home : homes) {
      if (home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
          || home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_RAC.getValue())) {
        hasCrs = true;
        break;

      } else if (home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
        hasCrs = false;
        break;
      }
    }

    return !hasCrs;
  }

  @Override
  public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
    long space1;
    try {
      String opatchAutoHome = OPatchAutoHelper.getOPatchAutoHome();
      File homeFile = new File(opatchAutoHome);
      space1 = homeFile.getFreeSpace();
      // Integer division by 1048576 truncates: 5,368,709,120 free bytes log as 5120 MB.
      _log.info("Space available after session: " + (space1 / (1024 * 1024)) + " MB");
    } catch (OPatchAutoException e1) {
      // Failure to find the home only warns; closing continues.
      _log.warning(("Couldn't check space left due to " + e1.getMessage()));
    }

    super.closeSession(command, isSuccessful);
    if (isSuccessful && (!command.isAction())) {
      try {
        // Analyze and generate-steps sessions do not distribute the session file or delete the GI
        // init file.
        if (!(isAnalyzeSession || isGenerateStepSession)) {
          OOPSessionInfoHandler.getInstance().distributeSessionFile();
          if (!skipGridHome && ProductSupportHelper.isGIValidationRequired()
              && !SessionData.getInstance().isRemoteStateUnknown()) {
            new ProductSupportHelper().deleteSessionInitFile(isRemoteSession);
          }
        }
      } catch (OPatchAutoException e) {
        // A failure here is only reported, so summary generation and file cleanup below still run.
        Reporting.report(e.getMessage());
      }

      if (getDBPatchingSummaryCreator(command) != null) {
        _summaryCreator.generateSummary(command);
      }
      deleteAdditionalFile();
    }
    ProductSupportAgent productSupportAgent = new ProductSupportAgent();
    if (!command.isAction()) {
      productSupportAgent.copySummaryFileToDBSessionInfo();
      productSupportAgent.saveAnalyzeStatus(PatchPlanner.getInstance().isAnalyzeFailed());
    }
    PatchPlanner.getInstance().cleanup();
    // Clearing the builder and command leaves no topology or command from this session for the
    // next use of this instance.
    _topologyBuilder = null;
    this.command = null;
  }

  /**
   * Removes the patch information file and the analyzed patch information file; delete results are
   * ignored, so missing files cause no error.
   */
  private void deleteAdditionalFile() {
    String patchInfoFile = PatchingInformationStore.getInstance().getPatchInfoFile();
    new File(patchInfoFile).delete();

    String analyzedPatchInfoFile = PatchIDProcessor.getInstance().getAnalyzedPatchInfoFile();
    new File(analyzedPatchInfoFile).delete();
  }

  @Override
  public String getId() {
    return "";
  }

  @Override
  public Set<String> getPatchPlans() {
    Set<String> patchPlans = new LinkedHashSet<String>();
    patchPlans.add(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
    patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
    patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());
    patchPlans.add(DBPatchPlan.PATCH_PLAN_OOP_ROLLING.getValue());
    patchPlans.add(DBPatchPlan.PATCH_PLAN_OOP_NON_ROLLING.getValue());
    return patchPlans;
  }

  @Override
  public String getPatchPlanDescription(String patchPlan) {
    if (DBPatchPlan.PATCH_PLAN_SIHA.getValue().equals(patchPlan)) {
      return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_SIHA.getDescription());
    } else if (DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue().equals(patchPlan)) {
      return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getDescription());
    } else if (DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue().equals(patchPlan)) {
      return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getDescription());
    }
    return super.getPatchPlanDescription(patchPlan);
  }

  /**
   * Appends fixed option names to the shared list, then lets handleVersionSpecificOptions add the
   * out-of-place option keys when only older homes are involved. Fails when the patching info
   * properties file cannot be read.
   */
  protected List<String> loadUnSupportedOptions(OPatchAutoOptions options) throws OPatchAutoException {
    UNSUPPORTED_OPTIONS.add("phases");
    UNSUPPORTED_OPTIONS.add("instance");
    UNSUPPORTED_OPTIONS.add("username");
    UNSUPPORTED_OPTIONS.add("password");
    UNSUPPORTED_OPTIONS.add("parallel");
    UNSUPPORTED_OPTIONS.add("out.of.place");
    UNSUPPORTED_OPTIONS.add("image.location");
    UNSUPPORTED_OPTIONS.add("create.image");
    UNSUPPORTED_OPTIONS.add("apply.image");
    UNSUPPORTED_OPTIONS.add("wallet.password");
    UNSUPPORTED_OPTIONS.add("backup.location");

    handleVersionSpecificOptions(options);
    return UNSUPPORTED_OPTIONS;
  }

  /**
   * Appends option names to the shared list of options hidden from the user.
   */
  protected List<String> loadUnVisibleOptions() {
    UNVISIBLE_OPTIONS.add("patch.plan");
    UNVISIBLE_OPTIONS.add("session");
    UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SIDB_ONLY.getValue());
    UNVISIBLE_OPTIONS.add("topology");
    UNVISIBLE_OPTIONS.add(DBProductParameterConstants.FAMILY.getValue());
    UNVISIBLE_OPTIONS.add("sshuserequivalence");
    UNVISIBLE_OPTIONS.add("sshaccesskey");
    UNVISIBLE_OPTIONS.add(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue());
    UNVISIBLE_OPTIONS.add(DBProductParameterConstants.DEPLOY_ONLY.getValue());
    return UNVISIBLE_OPTIONS;
  }

  /**
   * Reads the patching info properties from the tool home; both read failures are rethrown as
   * OPatchAutoException. A help session checks the tool home itself. Otherwise HOME_LIST is
   * checked, and if it holds a 12.2.0.1.0-or-later home the check falls through to
   * GRID_HOME_VERSION. Example: a HOME_LIST of two homes with neither at that version marks
   * out-of-place options unsupported; one such home is enough to skip that step.
   */
  private void handleVersionSpecificOptions(OPatchAutoOptions options) throws OPatchAutoException {
    Properties prop = null;
    try {
      prop = BootstrapUtil.loadPropertiesFile(
          OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.PATCHING_INFO_PROPERTIES);
    } catch (FileNotFoundException e) {
      throw new OPatchAutoException(e.getMessage(), e);
    } catch (IOException e) {
      throw new OPatchAutoException(e.getMessage(), e);
    }
    // An IS_HELP_SESSION key with a false value falls through to the HOME_LIST and
    // GRID_HOME_VERSION checks.
    if (prop.containsKey("IS_HELP_SESSION") && Boolean.valueOf(prop.getProperty("IS_HELP_SESSION"))) {
      String currentHome = OPatchAutoHelper.getOPatchAutoHome();
      if (!containsDBTwelveTwoAboveHome(new String[] { currentHome })) {
        handleOOPOptionInDBTwelveOne();
      }
    } else if (prop.containsKey("HOME_LIST")
        && isPatchingOnlyDBTwelveOne(prop.getProperty("HOME_LIST"))) {
      handleOOPOptionInDBTwelveOne();
    } else if (prop.containsKey("GRID_HOME_VERSION")) {
      String gridHomeVersion = prop.getProperty("GRID_HOME_VERSION");
      if (!DBPatchingUtil.isVersionEqalOrlater(gridHomeVersion, "12.2.0.1.0")) {
        handleOOPOptionInDBTwelveOne();
      }
    }
  }

  private boolean isPatchingOnlyDBTwelveOne(OPatchAutoOptions options) throws OPatchAutoException {
    boolean isPatchingOnlyDBTwelveOne = false;
    String[] homeList = null;
    if (options.getOption("home").hasValue()) {
      if (options.getOption("home").isUsingDefault()) {
        options.getOption("home").setValue(null);
      } else {
        homeList = options.getOption("home").getValue().split(",");
        if (!containsDBTwelveTwoAboveHome(homeList)) {
          isPatchingOnlyDBTwelveOne = true;
        }
      }
    }
    return isPatchingOnlyDBTwelveOne;
  }

  /**
   * Splits the comma-separated list; entries are trimmed later in containsDBTwelveTwoAboveHome.
   * True when no listed home reports 12.2.0.1.0 or later.
   */
  private boolean isPatchingOnlyDBTwelveOne(String homeList) throws OPatchAutoException {
    boolean isPatchingOnlyDBTwelveOne = false;
    String[] homes = homeList.split(",");
    if (!containsDBTwelveTwoAboveHome(homes)) {
      isPatchingOnlyDBTwelveOne = true;
    }
    return isPatchingOnlyDBTwelveOne;

  }

  /**
   * Marks all five in-place and out-of-place option keys unsupported.
   */
  private void handleOOPOptionInDBTwelveOne() {
    UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.IN_PLACE_KEY.getValue());
    UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue());
    UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue());
    UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue());
    UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue());
  }

  /**
   * Check homeList is containing DB 12.2.0.1.0 above home or not
   */
  private boolean containsDBTwelveTwoAboveHome(String[] homeList) {
    List<OracleHome> homes;
    // Entries are trimmed, so "/a, /b" yields "/a" and "/b".
    List<String> ohList = new ArrayList<String>();
    for (String home : homeList) {
      ohList.add(home.trim());
    }
    homes = OUIDriver.getLocalInfo(ohList);
    for (OracleHome oh : homes) {
      _log.fine("oh: " + oh.getPath());
      // Each home must report at least one top-level component; only the first component's version
      // is compared, and get(0) throws on an empty list.
      List<OUIComponent> ouiComp = oh.getTopLevelOUI();
      String version = ouiComp.get(0).getVersion();
      _log.fine("version: " + version);
      if (DBPatchingUtil.isVersionEqalOrlater(version, "12.2.0.1.0")) {
        return true;
      }
    }
    // Reached when no home qualifies, including when OUIDriver returns no homes.
    return false;

  }

  /**
   * Collects databases skipped as admin- or policy-managed into one summary entry. A value of
   * "adminManagedDB" maps to "admin" and any other value to "policy". Example: two homes valued
   * "adminManagedDB" and "policyManagedDB" give one "admin" and one "policy" message, in the map's
   * key order. A null or empty map stores nothing.
   */
  protected void storeAdminPolicyManagedSkippedDBSummary() {
    AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
    dbDetails.retrieveInformation();
    Map<String, String> dbInfo = dbDetails.getHomeInformation();
    if (dbInfo == null || dbInfo.isEmpty() == true) {
      return;
    }
    Iterator<String> skippedItr = dbInfo.keySet().iterator();
    String dbType = "";
    List<String> summaryList = new ArrayList<String>();
    while (skippedItr.hasNext()) {
      String key = skippedItr.next();
      dbType = dbInfo.get(key).equals("adminManagedDB") ? "admin" : "policy";
      summaryList.add(
          OPatchAutoHelper.getLocalizedString("Summary.adminpolicy.managed.skippedhome.message", dbType, key));
    }
    _summaryCreator.storePatchingSummary(0, SummaryID.skipped_admin_policy_home_summary, summaryList);
  }

  /**
   * Override this function to provide sorted list of patch targets.
   */
  @Override
  public Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets) {
    Set<PatchTarget> sortedPatchTargets = new LinkedHashSet<PatchTarget>();
    Iterator<PatchTarget> iterator = patchTargets.iterator();
    try {
      String currentHomeLoc = OPatchAutoHelper.getOPatchAutoHome();
      String currentUser = System.getProperty("user.name");
      while (iterator.hasNext()) {
        PatchTarget patchTarget = iterator.next();
        String patchTargetLoc = patchTarget.getHome(true).getLocation();
        String patchTargetOwner = patchTarget.getHome(true).getOwner();
        if (compareFilePath(currentHomeLoc, patchTargetLoc) || currentUser.equalsIgnoreCase(patchTargetOwner)) {
          if (!sortedPatchTargets.contains(patchTarget)) {
            sortedPatchTargets.add(patchTarget);
          }
        }
      }

      // Look for rest
      for (PatchTarget patchTarget : patchTargets) {
        if (!sortedPatchTargets.contains(patchTarget)) {
          sortedPatchTargets.add(patchTarget);
        }
      }
      return sortedPatchTargets;
    } catch (OPatchAutoException e) {
      return null;
    }
  }

  @Override
  public void initializeOPatchAutoReporting(final String reportingType) throws OPatchAutoException {
    // The DB reporting handler is registered for the given reporting type after the parent's
    // setup.
    super.initializeOPatchAutoReporting(reportingType);
    OPatchAutoReportingManager.getInstance().setReportingHandler(reportingType, new DBPatchReporting());
  }

  /**
   * Used by getSortedPatchTargets to match a target's home location against the tool home through
   * the objects FileUtils.getFile returns.
   */
  private boolean compareFilePath(final String src, final String dest) {
    return FileUtils.getFile(src).equals(FileUtils.getFile(dest));
  }
}
