/*
 * Abstract base for patch actions that stop or start the clusterware stack (CRS or SIHA) during
 * patching. isActionRequired and isPatchApplicabilityCheckRequired choose targets from the current
 * goal, the session kind (OOP, rollback, RHP) and the analyzed patch list. generateSteps reads the
 * planner's ConfigGraph into configGraph, which every step builder later passes to getsteps, and
 * for 19c or later OOP sessions wraps generateCRSSteps output with steps that copy and then remove
 * bootstrap config in the clone. The root script steps are built by CommandDetailsGenerator and
 * the planner's command factory. executeSteps fills in rootcrs.pl and xag path placeholders, runs
 * the steps, then reports the newest CRS log under logBaseDir. logBaseDir and the OOP flag reach
 * remote executors through action parameters and clone().
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.RemoteNodes;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * This class is used for CRS actions.
 */
public abstract class CRSShutDownStartupAction extends DBCommonPatchAction {

  /**
   * Script path keeps the %OracleHome.path% placeholder; it is stored as the command key in
   * getRootAddRDBMSCommandExecutionSteps.
   */
  private static final String ROOTADD_RDBMS_COMMAND = "%OracleHome.path%/rdbms/install/rootadd_rdbms.sh";

  /**
   * Used when the target home is anything other than "siha"; the SIHA case uses ROOT_HAS_COMMAND
   * instead.
   */
  private static final String ROOT_CRS_COMMAND = "%OracleHome.path%/crs/install/rootcrs.pl";

  private static final String ROOT_HAS_COMMAND = "%OracleHome.path%/crs/install/roothas.pl";
  /**
   * Parameter key used to carry logBaseDir from the local action to the remote executor container
   * and back, in prepareRemoteActionExecutionHost and setupRemoteActionExecutionEnvironment.
   */
  private static final String ROOT_CRS_LOG_LOC = "root_crs_log_location";
  /**
   * Assigned at the start of generateSteps; the step builders below pass it to getsteps, so they
   * see null if called before generateSteps has run on this instance.
   */
  protected ConfigGraph configGraph = null;
  /**
   * Set by generateCRSSteps locally or from the executor parameter remotely, then read by
   * getLogFile after the steps run; copied explicitly in clone().
   */
  private String logBaseDir = null;
  /**
   * Only filled in setupRemoteActionExecutionEnvironment; isOOPPatchingSession() reads it only for
   * action sessions and otherwise asks the session options.
   */
  private boolean isOOPPatchingSession = false;

  public CRSShutDownStartupAction(Goal... goal) {
    super(goal);
  }

  /**
   * Ordering weight for prepare phase check.
   * @param goal The goal.
   * @return Value of ordering weight
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    // Only the prepare goal gets the fixed weight 30; every other goal uses the inherited
    // weighting.
    if (goal.equals(OfflinePhase.Goal.prepare)) {
      return 30;
    } else {
      return super.getOrderingWeight(goal);
    }
  }

  /**
   * Is Remote target execution parallel in prepare phase.
   * @return boolean
   */
  @Override
  public boolean isRemoteParallelExecutionSupported() {
    // In prepare the remote targets run one after another instead of in parallel.
    if (getCurrentGoal().equals(OfflinePhase.Goal.prepare)) {
      return false;
    } else {
      return super.isRemoteParallelExecutionSupported();
    }
  }

  /**
   * Is Local target execution parallel in prepare phase.
   * @return boolean
   */
  public boolean isLocalParallelExecutionSupported() {
    // In prepare, local targets are also executed serially.
    if (getCurrentGoal().equals(OfflinePhase.Goal.prepare)) {
      return false;
    } else {
      return super.isRemoteParallelExecutionSupported();
    }
  }

  /**
   * Is Local target execution first in prepare phase.
   * @return boolean
   */
  @Override
  public boolean isLocalTargetsToBeExecutedFirst() {
    // Prepare forces local targets ahead of remote ones, so the local node is handled before any
    // remote node.
    if (getCurrentGoal().equals(OfflinePhase.Goal.prepare)) {
      return true;
    } else {
      return super.isLocalTargetsToBeExecutedFirst();
    }
  }

  /**
   * Is there any action needed for the target.
   * @param patchTarget target to be checked for
   * patching.
   * @return boolean flag if required
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
    throws PatchActionException {

    /*
     * The base class decides first; if it says no action is needed,
     * nothing further is checked here.
     */
    boolean isActionRequired = super.isActionRequired(patchTarget);

    if (!isActionRequired) {
      return isActionRequired;
    }

    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType().
        equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);
    if (primarypatchVersion.startsWith("12.1.0.1") && softwareOnlyInstallation) {
        return false;
    }

    // Reset to false so each branch below must turn it on explicitly; any goal or session
    // combination that no branch matches yields no action.
    isActionRequired = false;

    /* Is Current session OOP?
     * Different goals based on action types are needed for OOP patching.
     */
    boolean isOOPPreparePatchingSession = DBPatchingHelper.isOOPPreparePatchingSession(
        getPatchSession().getOptions());
    boolean isOOPPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
    boolean isOOPSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
    boolean singleOOPPatchSession = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
    // OOP sessions: prepare goal for single or prepare-only OOP, startup goal for single or switch
    // OOP, finalize_binary_patching only on rollback. The shutdown goal is never selected in an
    // OOP session.
    if (isOOPPatchingSession) {
      if ((singleOOPPatchSession || isOOPPreparePatchingSession) &&
          getCurrentGoal().getPhaseGoal().equals(OfflinePhase.Goal.prepare.getPhaseGoal())) {
        isActionRequired = true;
      } else if ((singleOOPPatchSession || isOOPSwitchPatchingSession) &&
          getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal())) {
        isActionRequired = true;
      } else if (getPatchSession().isRollback() &&
          getCurrentGoal().getPhaseGoal().equals(OfflinePhase.Goal.finalize_binary_patching.getPhaseGoal())) {
        isActionRequired = true;
      }
    } else if (getCurrentGoal().getPhaseGoal().equals(ShutdownPhase.Goal.shutdown.getPhaseGoal()) ||
        getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal())) {

      // Only non-OOP shutdown and startup goals reach here; the patch list for this home decides
      // whether the stack must be cycled.
      String home_loc = patchTarget.getHome().getLocation();
      // Check whether this is an RHP patching session.
      boolean isRHPPatchingSession = DBPatchingHelper.isRHPPatchingSession(home_loc, getPatchSession(), SessionData.
          getInstance().getAnalyzedPatchList(home_loc));
      _logger.info("RHP Patching session check in CRS Shutdown patch action : " + isRHPPatchingSession);
      boolean isTomcatPatchingSession = DBPatchingHelper.isTomcatPatchingSession(home_loc, getPatchSession(), SessionData.
        getInstance().getAnalyzedPatchList(home_loc));
      _logger.info("Tomcat/Micronaut Patching session check in CRS Shutdown patch action : " + isTomcatPatchingSession);
      // A null analyzed patch list counts the same as an empty one.
      boolean isEmptyPatchList = SessionData.getInstance().getAnalyzedPatchList(home_loc)==null || SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty();
      /* Actions based on targets IF its not a OOP session */
      boolean isGIOnlinePatching = isRHPPatchingSession || isTomcatPatchingSession;
      // SIHA with patches to apply needs the action even in an RHP session; only a Tomcat session
      // skips it. Example: SIHA, RHP true, Tomcat false, list non-empty returns true.
      if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()) && !isTomcatPatchingSession && !isEmptyPatchList) {
        return true;
      } else if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()) && isEmptyPatchList) {
        // SIHA with nothing to apply never cycles the stack, whatever the first-node state is.
        return false;
      } else if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
              || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
        // Reached by CRS targets, or by SIHA only in a Tomcat session with a non-empty list, where
        // isGIOnlinePatching makes the result false. For CRS, an empty list still requires the
        // action unless isFirstNodeGIPatching says this is the first-node GI patching; RHP or
        // Tomcat sessions always yield false.
        if (!isEmptyPatchList) {
          isActionRequired = isGIOnlinePatching ? false : true;
        } else if (!DBPatchingHelper.isFirstNodeGIPatching()) {
          isActionRequired = isGIOnlinePatching ? false : true;
        }
      }
    }
    return isActionRequired;
  }

  @Override
  protected boolean isPatchApplicabilityCheckRequired(PatchTarget patchTarget) {
    // Defaults to required; OOP sessions and goals other than shutdown and startup keep this
    // value.
    boolean isRequired = true;

    boolean oopSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
    if (!oopSession) {

      if (getCurrentGoal().getPhaseGoal().equals(ShutdownPhase.Goal.shutdown.getPhaseGoal())
              || getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal())) {

        PatchingSessionInfoStore sessionInfoStore = PatchingSessionInfoStore.getInstance();
        // A shared home, or a SHARED property already recorded for the target, means no
        // applicability check is needed.
        isRequired = patchTarget.getHome().isSharedHome() || Boolean.parseBoolean(
                sessionInfoStore.getUpdatedProperty(patchTarget, PatchingSessionInfoStore.PatchTargetProperty.SHARED))
                ? false : true;

        if (isRequired) {

          /**
           * we need to verify again it is not shared
           * Opatch session reads HOME Config which treat shared home as local home.
           */
          ClusterInformationLoader clusterInfoLoader = ClusterInformationLoader.getInstance();
          String gridHome = clusterInfoLoader.getGridHome();
          boolean isCusUp = clusterInfoLoader.isStackRunning();
          // The stack is down on a full CRS cluster, so sharing is verified across nodes instead.
          // With the stack up, or on other CRS types, the earlier result stands.
          if (!isCusUp && clusterInfoLoader.getCRSType().equals(ClusterInformationLoader.CrsType.CRS)) {

            _logger.info("Trying to check crs status using cluvy as crs is down");
            RemoteNodes remoteObj = RemoteNodes.getSerializedInstance(gridHome);
            List<String> nodeList = new ArrayList<>();
            // With no serialized remote node data for the Grid home, the check cannot run and
            // isRequired stays true.
            if (remoteObj != null) {
              List<String> remoteNodeList = remoteObj.getRemoteNodes();
              nodeList.addAll(remoteNodeList);
              // The node list is the remote nodes followed by this target's host, so the path is
              // compared on every cluster node.
              nodeList.add(patchTarget.getHost().getHost());
              _logger.info("Node list::" + nodeList);
              String[] nodeListArr = nodeList.toArray(new String[nodeList.size()]);

              try {
                Reporting.report(OPatchAutoHelper.getLocalizedString(
                        "CRSShutDownStartupAction.sharedhome.update.message"));
                // Passes the wallet and wallet password options together with the stack state
                // (always false here) to the sharing check on the Grid home and the target home
                // path.
                boolean isShared = OsysUtility.isSharedPath(gridHome, patchTarget.getHome().getLocation(), nodeListArr,
                                                            isCusUp, getPatchSession().getOptions().getOption("wallet").
                                                            getValue(),
                                                            getPatchSession().getOptions().getOption("wallet.password").
                                                            getPasswordValue());

                // Recording SHARED lets later calls for the same target stop at the property check
                // above without running the node check again.
                if (isShared) {
                  sessionInfoStore.updatePatchTargetProperty(patchTarget,
                                                             PatchingSessionInfoStore.PatchTargetProperty.SHARED,
                                                             Boolean.TRUE.
                                                             toString());
                }
                // When the check throws, the catch leaves isRequired at true.
                isRequired = isShared ? false : true;
              } catch (OPatchAutoException e) {
                //ignore failures while verifying whether the home is shared
              }
            }
          }
        }
      }
    }
    _logger.info("Is patch applicability check required for CRS:" + isRequired);
    return isRequired;
  }

  /**
   * Flag Indicating whether this action can be executed only in the local node
   * only or not.
   *
   * @return boolean.
   */
  public boolean isActionRequiredLocalOnly() {
    // Always true: the action is limited to the local node.
    return true;
  }

  /**
   * Generates execution steps for the CRS action, wrapped by bootstrap handling in the clone when needed.
   * @param patchTarget the target to be patch
   * @see PatchTarget
   * @return List of ExecutionSteps
   * @see com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep
   */
  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Refreshed on every call so the builders below use the planner's current graph.
    configGraph = PatchPlanner.getInstance().getConfigGraph();

    List<ExecutionStep> steps = new ArrayList<>();

    boolean isOOPBootstrapingRequired;

    /*
      For Cloning based patching, the bootstrapping action would be executed
      in the clone before remote commands are executed
     */
    isOOPBootstrapingRequired =  DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(),
        "19.0.0.0.0") && isOOPPatchingSession();

    // Bootstrap handling applies only to homes at version 19.0.0.0.0 or later in an OOP session,
    // e.g. an 18c home never gets the copy and remove steps.
    if (isOOPBootstrapingRequired) {
      // Copy steps come first so the clone holds the bootstrap config before the CRS steps run.
      steps.addAll(handleBootStrapInClone(patchTarget,
          DBPatchingHelper.getTargetHomeFromProductType(patchTarget), true));
    }

    // Subclass CRS steps sit between the copy and remove steps.
    steps.addAll(generateCRSSteps(patchTarget));
    if (isOOPBootstrapingRequired) {
      // Removal runs last, after the CRS steps have used the copied files.
      steps.addAll(handleBootStrapInClone(patchTarget,
          DBPatchingHelper.getTargetHomeFromProductType(patchTarget), false));
    }
    return steps;
  }

  /**
   * Generate steps required for CRS start or stop based on subclass behaviour.
   */
  public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Records the log directory as a side effect so that executeSteps and remote executors can
    // find the CRS logs; the returned list is empty here.
    logBaseDir = getLogBaseDir(patchTarget);
    return new ArrayList<>();
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    // Runtime locations of rootcrs.pl and the xag file come from JVM system properties set
    // elsewhere in the process.
    String rootCrsPath = System.getProperty("OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC");
    String xagPath = System.getProperty("OPatchauto.XAG_FILE_TEMP_LOC");
    _logger.info("rootCrsPath: " + rootCrsPath);
    _logger.info("xagPath: " + xagPath);

    boolean isOOPBootstrapingRequired =  DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(),
        "19.0.0.0.0") && isOOPPatchingSession();
    // For 19c or later OOP sessions the paths are moved from the original home to the clone by
    // string replacement, e.g. /u01/grid/x/rootcrs.pl with original /u01/grid and clone /u01/grid2
    // becomes /u01/grid2/x/rootcrs.pl.
    if (isOOPBootstrapingRequired) {
      String originalHome = patchTarget.getHome(true).getLocation();
      String cloneHome = patchTarget.getHomeClone().getLocation();
      _logger.info("cloneHome: " + cloneHome);
      rootCrsPath = rootCrsPath.replace(originalHome, cloneHome);
      xagPath = xagPath.replace(originalHome, cloneHome);
      _logger.info("After update rootCrsPath: " + rootCrsPath);
      _logger.info("After update xagPath: " + xagPath);
    }
    // Replace the rootcrs.pl and xag path placeholders with the runtime locations.
    for (ExecutionStep executionStep: executionSteps) {
      // Commands are rewritten in place, so the changed values go to super.executeSteps below.
      List<ExecutionStep.Command> commands = executionStep.getCommand();
      for (ExecutionStep.Command cmd: commands) {
        // Every command containing the rootcrs.pl placeholder gets the runtime path; the xag
        // placeholder is handled the same way on its own.
        if (cmd.getValue().indexOf(DBCommandParameters.ROOT_CRS_PL_PATH.getValue()) != -1) {
          cmd.setValue(cmd.getValue().
              replaceAll(DBCommandParameters.ROOT_CRS_PL_PATH.getValue(), rootCrsPath));
          _logger.info("Updated root crs location is " + rootCrsPath);
        }
        if (cmd.getValue().indexOf(DBCommandParameters.XAG_PL_PATH.getValue()) != -1) {
          cmd.setValue(cmd.getValue().
              replaceAll(DBCommandParameters.XAG_PL_PATH.getValue(), xagPath));
          _logger.info("Updated xag file location is " + xagPath);
        }
      }
    }

    // Shutdown, prepare and finalize_binary_patching are stop goals: they report the stop message
    // and look for a prepatch log. All other goals use the start message and postpatch.
    String prePost = "postpatch";
    String logMsgConstant = "CRSShutdownStartupAction.start.logfile.message";
    if (getCurrentGoal().equals(ShutdownPhase.Goal.shutdown) ||
        getCurrentGoal().equals(OfflinePhase.Goal.prepare) ||
        getCurrentGoal().equals(OfflinePhase.Goal.finalize_binary_patching)) {
      logMsgConstant = "CRSShutdownStartupAction.stop.logfile.message";
      prePost = "prepatch";
    }

    // The log lookup runs after execution so the newest log file from this run is the one found.
    PatchActionResult result = super.executeSteps(executionSteps, patchTarget);

    String crsLogFileLocation = getLogFile(patchTarget, prePost);
    // Nothing is reported when no matching log is found.
    if (!StringUtil.isNullOrEmpty(crsLogFileLocation)) {
      String crsLogMsg = getLocalizedString(logMsgConstant, crsLogFileLocation);
      Reporting.report(crsLogMsg);
      _logger.info(crsLogMsg);
    }
    return result;
  }

  private boolean isOOPPatchingSession() {
    // Remote action sessions use the flag shipped from the local side; a local session reads it
    // from its own options.
    return getPatchSession().isActionSession() ? isOOPPatchingSession :
        DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
  }


  /**
   * Gets the step for updating the bootstrapping properties copied into the clone.
   * @param patchTarget The target node
   * @return List of Execution steps
   */
  protected List<ExecutionStep> getUpdateBootStrappingInClone(PatchTarget patchTarget,
                                                              String targetHome) throws OPatchAutoException {
    // Builds one shell step that runs on the clone. For a nonrolling startup it first runs the
    // UpdatePropertiesFile utility with the original and clone homes, then copies the clone's
    // crsconfig_params to the rootcrs.pl placeholder path, which executeSteps later replaces with
    // the runtime location.
    List<ExecutionStep> steps = null;
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);

    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Update-BootStrap-Title");

    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);

    String stripeName = DBPatchingHelper.getStripeName(patchTarget);
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);


    List<String> params = new ArrayList<>();

    // LinkedHashMap keeps insertion order, so the properties update command comes before the copy
    // command.
    Map<String, List<String>> commandDetails = new LinkedHashMap<String, List<String>>();
    // Reads the nonrolling switch from the product support manager options, not from the session
    // options.
    boolean nonrollingMode = getPatchSession().getProductSupportManager().getOptions().getOption(
                DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled();
    if (getCurrentGoal().equals(StartupPhase.Goal.startup) && nonrollingMode) {
      // The utility jar and its arguments come from the original home, while the java binary is
      // the one running this JVM.
      String cp = patchTarget.getHome(true).getLocation() + "/OPatch/auto/database/modules/oracle.glcm.opatchauto.db.utils.classpath.jar";
      String currentJavaPath = System.getProperty("java.home")+"/bin/java";
      String updateNodeListScript = currentJavaPath + " -cp " + cp + " com.oracle.glcm.patch.auto.db.util.UpdatePropertiesFile " +
          patchTarget.getHome(true).getLocation() +
          " " + patchTarget.getHomeClone().getLocation();
      commandDetails.put(updateNodeListScript, new ArrayList<String>());
    }
    // The destination is the rootcrs.pl path placeholder, so the copy goes to whatever location
    // executeSteps substitutes.
    String rootSHScript = "cp " +
          patchTarget.getHomeClone().getLocation() + "/crs/install/crsconfig_params" + " " +
          DBCommandParameters.ROOT_CRS_PL_PATH.getValue();
    List<String> paramList = new ArrayList<>();
    paramList.addAll(params);
    commandDetails.put(rootSHScript, paramList);

    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);

    ActionType actionType = CommandDetailsGenerator.generateActionType
        (CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    // Phase type comes from session kind and goal as worked out in getpatchingPhase, always with
    // LIMITED service status.
    PatchingPhase phase = getpatchingPhase();

    // The command is created with the MANUAL strategy, as in every builder in this class.
    Command rootSHCommand =
        PatchPlanner.getInstance().getCommandFactory().
            getCommand(actionType, Strategy.MANUAL, phase);

    // getsteps uses the configGraph field, so generateSteps must have set it first.
    steps = getsteps(configGraph, patchTarget, actionType, rootSHCommand);
    return steps;
  }

  /**
   * Generate the step that copies the bootstrapping property files into the clone or removes them from it.
   * @param patchTarget The target node
   * @return List of Execution steps
   */
  protected List<ExecutionStep> handleBootStrapInClone(PatchTarget patchTarget,
                                                       String targetHome, boolean isCopy) throws OPatchAutoException {
    // Builds one shell step on the clone. With isCopy it copies everything in the original home's
    // config tmp directory into the same directory under the clone; otherwise it deletes that
    // directory's contents in the clone.
    List<ExecutionStep> steps = null;
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);

    // Only the readme title differs between the copy and remove variants.
    if (isCopy) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Copy-BootStrap-Title");
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Remove-BootStrap-Title");
    }


    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);

    String stripeName = DBPatchingHelper.getStripeName(patchTarget);
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);


    List<String> params = new ArrayList<>();

    Map<String, List<String>> commandDetails = new LinkedHashMap<String, List<String>>();

    String originalHome = patchTarget.getHome(true).getLocation();
    String cloneHome = patchTarget.getHomeClone().getLocation();
    _logger.info("cloneHome: " + cloneHome);

    // The trailing "*" is left for the shell to expand, so only the directory's entries are
    // copied, not the directory itself.
    String srcBootstrap = originalHome + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                              + DBCommonPatchingConstants.CONFIG_DBTMP_DIR + "*";
    String destBootstrap = cloneHome + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                               + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
    String rootSHScript;
    // cp -Rf copies recursively and overwrites; the remove variant deletes every entry under the
    // clone directory but keeps the directory.
    if (isCopy) {
      rootSHScript = "cp -Rf " + srcBootstrap + " " + destBootstrap;
    } else {
      rootSHScript = "rm -rf  " + destBootstrap + "*";
    }

    List<String> paramList = new ArrayList<>();
    paramList.addAll(params);
    commandDetails.put(rootSHScript, paramList);
    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
    ActionType actionType = CommandDetailsGenerator.generateActionType
        (CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getpatchingPhase();

    Command rootSHCommand =
        PatchPlanner.getInstance().getCommandFactory().
            getCommand(actionType, Strategy.MANUAL, phase);

    steps = getsteps(configGraph, patchTarget, actionType, rootSHCommand);
    return steps;
  }


  /**
   * Generates execution steps that run rootcrs.pl or roothas.pl.
   * @param configGraph A node in the configuration graph
   * @param patchTarget The target node
   * @param params The parameters required for running rootcrs.pl
   * @param type command action type
   * @param actsOnClone whether or not the command is to be run on the
   *                   clone.
   * @see PatchTarget
   * @return List of Execution steps
   * @see ExecutionStep
   * @see ConfigGraph
   */
  protected List<ExecutionStep> getrootCRSCommandExecutionSteps(ConfigGraph configGraph,
                                                                PatchTarget patchTarget,
                                                                String targetHome,
                                                                ServiceStatus status,
                                                                List<String> readMeMsg,
                                                                String type,
                                                                boolean actsOnClone,
                                                                String... params)
      throws OPatchAutoException {
    // Builds root-run steps for rootcrs.pl, or roothas.pl when targetHome is "siha", then rewrites
    // each generated script command for no-restart and library path handling.
    List<ExecutionStep> steps = null;
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, type);
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
    String rootCRSCommandSource = null;
    // The literal "siha" selects the SIHA stripe and script; any other value selects the CRS
    // stripe and rootcrs.pl.
    if (targetHome.equals("siha")) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
          "oracle.siha");
      rootCRSCommandSource = ROOT_HAS_COMMAND;
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
          "oracle.crs");
      rootCRSCommandSource = ROOT_CRS_COMMAND;
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);

    Map<String, List<String>> commandDetails = new HashMap<>();

    List<String> paramList = new ArrayList<>();
    // The caller's varargs are copied so the clone flag can append to the list.
    paramList.addAll(Arrays.asList(params));

    // Clone commands get the destination CRS home placeholder appended; the rewriting loop below
    // uses it to tell out-of-place commands from in-place ones.
    if (actsOnClone) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, true);
      paramList.add(DBCommandParameters.DST_CRS_HOME.getValue());
    }

    commandDetails.put(rootCRSCommandSource, paramList);

    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);

    // Readme keys are set only when a message list is supplied.
    setReadMe(argList, readMeMsg);

    ActionType actionType = CommandDetailsGenerator.generateActionType
        (CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getpatchingPhase();

    Command rootcrsCommand =
        PatchPlanner.getInstance().getCommandFactory().
            getCommand(actionType, Strategy.MANUAL, phase);

    // Steps are built first and their commands edited afterwards, because the final command
    // strings exist only after getsteps.
    steps = getsteps(configGraph, patchTarget, actionType, rootcrsCommand);

    // Whether this host's stack was running at session start decides the no-restart handling for
    // postpatch.
    boolean initialStateUp = SessionData.getInstance().getRunningHosts().contains(patchTarget.getHost().getHost());
    for(ExecutionStep step : steps) {
      for(ExecutionStep.Command command : step.getCommand()) {
        if((command.getValue().indexOf("rootcrs.pl") != -1) || (command.getValue().indexOf("roothas.pl") != -1)) {
          String crsCommand = command.getValue();
          // && binds tighter than ||: no-restart is appended when the option is on, or when the
          // host was down and this is a non-nonrolling postpatch. Example: host down, "rootcrs.pl
          // -postpatch" gets NORESTART; "rootcrs.pl -postpatch -nonrolling" does not.
          if(DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions()) ||
              !initialStateUp && command.getValue().indexOf(DBCommandParameters.POSTPATCH.getValue()) != -1 &&
                  command.getValue().indexOf(DBCommandParameters.NONROLLING.getValue()) == -1) {
            crsCommand = crsCommand + " " + DBCommandParameters.NORESTART.getValue();
            command.setValue(crsCommand);
          }
          // postpatch action in out of place case
          if ((command.getValue().indexOf(DBCommandParameters.POSTPATCH.getValue()) != -1) &&
              (command.getValue().indexOf(DBCommandParameters.DST_CRS_HOME.getValue()) != -1)) {

            // Out-of-place postpatch re-reads the command, which may already carry NORESTART. It
            // also records the target home in the NEW_GRID_HOME system property.
            crsCommand = command.getValue();
            String ldLibPath = DBPatchingUtil.getLibPathEnv(patchTarget.getHome().getLocation());
            System.setProperty("NEW_GRID_HOME", patchTarget.getHome().getLocation());

            // The library path setting from the target home is prefixed and the whole command
            // wrapped in bash -c, so the variable applies to the script run.
            crsCommand = ldLibPath + " " + crsCommand;
            crsCommand = "bash -c \"" + crsCommand + "\"";

            command.setValue(crsCommand);
          }

          // prepatch action in out of place case
          if ((command.getValue().indexOf(DBCommandParameters.PREPATCH.getValue()) != -1) &&
              (command.getValue().indexOf(DBCommandParameters.DST_CRS_HOME.getValue()) != -1)) {
            System.getProperty("os.name", "");
            // Out-of-place prepatch gets the same NEW_GRID_HOME property and bash -c wrapping as
            // postpatch.
            crsCommand = command.getValue();
            String ldLibPath = DBPatchingUtil.getLibPathEnv(patchTarget.getHome().getLocation());
            System.setProperty("NEW_GRID_HOME", patchTarget.getHome().getLocation());

            crsCommand = ldLibPath + " " + crsCommand;
            crsCommand = "bash -c \"" + crsCommand + "\"";

            command.setValue(crsCommand);
          }

          // in place case
          if (command.getValue().indexOf(DBCommandParameters.DST_CRS_HOME.getValue()) == -1) {
            // In-place commands carry no destination home placeholder; they get the library path
            // prefix and bash wrapping but do not set NEW_GRID_HOME.
            crsCommand = command.getValue();
            _logger.info("Handling LD_LIBRARY_PATH for in-place mode of patching.");

            String ldLibPath = DBPatchingUtil.getLibPathEnv(patchTarget.getHome().getLocation());

            crsCommand = ldLibPath + " " + crsCommand;
            crsCommand = "bash -c \"" + crsCommand + "\"";

            command.setValue(crsCommand);
          }
        }
      }
    }
    return steps;
  }

  private void setReadMe(Map<CommandDetailsGenerator.ActionTypeParams, Object> argList,
                         List<String> readMeMsg) {
    // A null or empty list leaves no readme keys; the first entry is the title key, the second the
    // message key, and any further entries are ignored.
    if ((readMeMsg != null) && (!readMeMsg.isEmpty())) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeMsg.get(0));
      if (readMeMsg.size() > 1) {
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsg.get(1));
      }
    }
  }

  /**
   * Generates execution steps required to rootadd rdbms in GI home
   * @param configGraph A node in the configuration graph
   * @param patchTarget The target node
   * @see PatchTarget
   * @return List of Execution steps
   * @see ExecutionStep
   * @see ConfigGraph
   */
  protected List<ExecutionStep> getRootAddRDBMSCommandExecutionSteps(ConfigGraph configGraph,
                                                                     PatchTarget patchTarget,
                                                                     String targetHome)
      throws OPatchAutoException {
    // Builds one root-run shell step for rootadd_rdbms.sh with no parameters and fixed readme
    // keys; the stripe is chosen from targetHome the same way as for rootcrs.pl.
    List<ExecutionStep> steps = null;
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    if (targetHome.equals("siha")) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
          "oracle.siha");
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME,
          "oracle.crs");
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);

    String rootAddRDBMSCommandStr = ROOTADD_RDBMS_COMMAND;

    Map<String, List<String>> commandDetails = new HashMap<>();
    List<String> paramList = new ArrayList<>();
    commandDetails.put(rootAddRDBMSCommandStr, paramList);

    argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
    argList.put(CommandDetailsGenerator.
            ActionTypeParams.README_TITLE_KEY, "Rootadd-Script-Title");
    argList.put(CommandDetailsGenerator.
        ActionTypeParams.README_MSG_KEY, "Rootadd-Script-Message");
    ActionType actionType = CommandDetailsGenerator.generateActionType
        (CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getpatchingPhase();

    Command rootAddRDBMSCommand =
        PatchPlanner.getInstance().getCommandFactory().
            getCommand(actionType, Strategy.MANUAL, phase);

    steps = getsteps(configGraph, patchTarget, actionType, rootAddRDBMSCommand);

    return steps;
  }

  /*
   * For rollback, the phase is ROLLBACK (or SWITCHBACK for OOP sessions);
   * the service status is always LIMITED.
   */
  protected PatchingPhase getpatchingPhase() {
    // Non-rollback sessions get MIGRATE only for single or switch OOP at the startup goal.
    // Example: switch OOP at shutdown gives APPLY; at startup it gives MIGRATE.
    PatchingPhase phase = null;
    boolean isOOPSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
    boolean isOOPPatchingSessionRequired = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
    if (getPatchSession().isRollback()) {
      if (isOOPPatchingSessionRequired || isOOPSwitchPatchingSession) {
        phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.SWITCHBACK, ServiceStatus.LIMITED);
      } else {
        phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
      }
    } else if (!isOOPPatchingSessionRequired && !isOOPSwitchPatchingSession ||
        !getCurrentGoal().equals(StartupPhase.Goal.startup)) {
      // APPLY covers every non-OOP session and OOP sessions at any goal other than startup.
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
    } else {
      phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);
    }
    return phase;
  }

  /**
   * Is this action considered for roll back of patch session.
   *
   * @return true if the action is s capable of rollback false
   * otherwise.
   */
  public boolean isRollbackSupported() {
    // Always true: the action takes part in session rollback.
    return true;
  }

  /**
   * Get the status message of the action.
   *
   * @param patchTarget   target for which this message is being obtained.
   * @param patchRunState Run state of this action for target or patch.
   * @return status message.
   */
  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus patchRunState) {
    String statusMsg = null;
    // Message keys are built from the goal's name, e.g. a goal named "shutdown" with a failure
    // status gives "CRSShutDownStartupAction.shutdown.failure.message"; other statuses use the
    // inherited message.
    switch (patchRunState) {
      case incomplete:
        statusMsg = getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".start.message",
            patchTarget.toReportingString());
        break;
      case failure:
        statusMsg = getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".failure.message",
          patchTarget.toReportingString());
        break;
      case warning:
        statusMsg = getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".warning.message",
          patchTarget.toReportingString());
        break;
      case success:
        statusMsg = getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".success.message",
          patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, patchRunState);
        break;
    }
    // The tag is added to every message, including the inherited one from the default branch.
    statusMsg = addTag(statusMsg);
    return statusMsg;
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler connectionHandler,
                                               PatchActionExecutorContainer actionExecutorObject)
      throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(connectionHandler, actionExecutorObject);
    // logBaseDir is only set after generateCRSSteps, so the parameter is skipped when no steps
    // were generated.
    if (logBaseDir != null) {
      actionExecutorObject.addPatchActionParameter(ROOT_CRS_LOG_LOC, logBaseDir);
    }
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer actionExecutorContainerObject)
      throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, actionExecutorContainerObject);
    // Remote side of the hand-off above; null when the local side never set logBaseDir.
    logBaseDir = (String) actionExecutorContainerObject.getPatchActionParameterValue(ROOT_CRS_LOG_LOC);

    Boolean oopPatching = (Boolean)actionExecutorContainerObject.getPatchActionParameterValue(DBProductParameterConstants.
        OOP_PATCHING_SESSION.getValue());
    // A missing OOP parameter counts as a non-OOP session.
    isOOPPatchingSession = oopPatching == null ? false : oopPatching;
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    // Both remote-side fields are copied onto the clone explicitly after the inherited cloning.
    PatchAction patchAction = super.clone();
    ((CRSShutDownStartupAction) patchAction).logBaseDir= logBaseDir;
    ((CRSShutDownStartupAction) patchAction).isOOPPatchingSession = isOOPPatchingSession;
    return patchAction;
  }

  /**
   * Get CRS log file.
   * @param target patching target
   * @param prepost prepatch or postpatch
   * @return log file name
   */
  private String getLogFile(PatchTarget target, final String prepost) {
    // Returns the newest regular file in logBaseDir whose name starts with "crs", or "hapatch_"
    // for SIHA. A newest "crs_" file whose name lacks the stage gives null with no fallback to
    // older files: with crs_prepatch at time 100 and crs_postpatch at 200, a prepatch lookup
    // returns null.
    String type = target.getType();
    String logFilePrefix = "crs";
    final String logFilePrefixNineteen = "crs_";
    if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
      logFilePrefix = "hapatch_";
    }
    String logFile = null;
    // With logBaseDir unset or empty, or a directory that does not exist, no log is returned.
    if (!StringUtil.isNullOrEmpty(logBaseDir, true)) {
      File dirFile = new File(logBaseDir);
      if (dirFile.exists()) {
        File[] files = dirFile.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isFile();
          }
        });

        // Starting at Long.MIN_VALUE lets the first matching file win; on equal timestamps the
        // file listed first is kept.
        long lastMod = Long.MIN_VALUE;
        File lastModifedFile = null;
        if (files != null && files.length > 0) {
          for (File file : files) {
            if (file.lastModified() > lastMod && file.getName().startsWith(logFilePrefix)) {
              lastModifedFile = file;
              lastMod = file.lastModified();
            }
          }
          if (lastModifedFile != null) {
            logFile = lastModifedFile.getAbsolutePath();
            // Logs named with the "crs_" prefix must also match the prepatch/postpatch stage
            if (lastModifedFile.getName().startsWith(logFilePrefixNineteen) &&
                !lastModifedFile.getName().contains(prepost)) {
              logFile = null;
            }
          }
        }
      }
    }
    return logFile;

  }

  private String getLogBaseDir(PatchTarget target) {
    String crsConfigConst = "crsconfig";
    String cfgToolsConst = "cfgtoollogs";
    String crsDataConst = "crsdata";
    String parentDir = target.getHome().getLocation() + File.separator + cfgToolsConst + File.separator + crsConfigConst;

    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    if (DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "12.2.0.0")) {
      String oracleBase = OUIDriver.checkOracleBase(target.getHome().getLocation());
      parentDir = oracleBase + File.separator + crsDataConst +
          File.separator + target.getHost().getHost() + File.separator + crsConfigConst;
    }
    return parentDir;
  }


}
