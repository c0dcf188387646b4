/*
 * Builds and runs the root-level steps that stop and start the CRS or SIHA stack during a patching
 * session. isActionRequired decides, per lifecycle goal and session type, whether the action
 * applies. The step builders turn rootcrs.pl, roothas.pl, rootadd_rdbms.sh or shell templates into
 * execution steps through CommandDetailsGenerator, the planner's command factory and the
 * ConfigGraph stored by generateSteps. executeSteps puts the temporary rootcrs and xag paths into
 * the commands, runs them through the parent class, and reports the newest CRS log under the
 * directory recorded in logBaseDir. logBaseDir and the out-of-place flag reach remote hosts
 * through the executor container and are carried over by clone.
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
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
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

public abstract class CRSShutDownStartupAction extends DBCommonPatchAction {
   /**
    * Command templates with an unresolved %OracleHome.path% placeholder; each is used as the key
    * of the command details map, and nothing in this class replaces the placeholder.
    */
   private static final String ROOTADD_RDBMS_COMMAND = "%OracleHome.path%/rdbms/install/rootadd_rdbms.sh";

   private static final String ROOT_CRS_COMMAND = "%OracleHome.path%/crs/install/rootcrs.pl";

   /**
    * Used instead of ROOT_CRS_COMMAND only when the target home argument equals "siha".
    */
   private static final String ROOT_HAS_COMMAND = "%OracleHome.path%/crs/install/roothas.pl";

   /**
    * Container parameter name under which logBaseDir is sent by prepareRemoteActionExecutionHost
    * and read back by setupRemoteActionExecutionEnvironment.
    */
   private static final String ROOT_CRS_LOG_LOC = "root_crs_log_location";

   /**
    * Set by generateSteps from the planner; handleBootStrapInClone and
    * getUpdateBootStrappingInClone read this field rather than taking a parameter, so
    * generateSteps must have run before they are called.
    */
   protected ConfigGraph configGraph = null;

   /**
    * Null until generateCRSSteps runs locally or setupRemoteActionExecutionEnvironment copies it
    * from the container; while it is null or blank, getLogFile finds nothing and no log message is
    * reported.
    */
   private String logBaseDir = null;

   /**
    * Read by isOOPPatchingSession only when the session is an action session; filled from the
    * container and false when the container has no value.
    */
   private boolean isOOPPatchingSession = false;

   public CRSShutDownStartupAction(Goal... goal) {
      super(goal);
   }

   @Override
   public int getOrderingWeight(Goal goal) {
      // The prepare goal gets the fixed weight 30; every other goal keeps the parent's weight.
      if (goal.equals(OfflinePhase.Goal.prepare))
         return 30;
      return super.getOrderingWeight(goal);
   }

   @Override
   public boolean isRemoteParallelExecutionSupported() {
      // During prepare the action is not run in parallel across remote hosts; other goals defer to
      // the parent.
      if (getCurrentGoal().equals(OfflinePhase.Goal.prepare))
         return false;
      return super.isRemoteParallelExecutionSupported();
   }

   public boolean isLocalParallelExecutionSupported() {
      // Prepare disables local parallel runs; for other goals the answer comes from the parent's
      // isRemoteParallelExecutionSupported.
      if (getCurrentGoal().equals(OfflinePhase.Goal.prepare))
         return false;
      return super.isRemoteParallelExecutionSupported();
   }

   @Override
   public boolean isLocalTargetsToBeExecutedFirst() {
      // During prepare the local targets are processed before the remote ones.
      if (getCurrentGoal().equals(OfflinePhase.Goal.prepare))
         return true;
      return super.isLocalTargetsToBeExecutedFirst();
   }

   @Override
   public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
      // The parent's checks come first; a false from them is returned without looking at the
      // session type.
      boolean isActionRequired = super.isActionRequired(patchTarget);

      // super condition for this action is not valid, so return
      if (!isActionRequired) {
         return isActionRequired;
      }

      String primarypatchVersion  = PatchPlanner.getInstance().getPrimaryPatchVersion();
      // if oracle home version is 12.1.0.1 and it is in CRS_INSTALLATION_ONLY state CRS Shutdown/Startup action will not be required
      boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);
      if(primarypatchVersion.startsWith("12.1.0.1") && softwareOnlyInstallation)
         return false;
                  
      // From here the answer depends only on the session type and the current goal, starting from
      // false.
      isActionRequired = false;
      boolean oopPreparePatchingSession = DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions());
      boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
      boolean oopSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
      boolean oopSinglePatchingSession = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());

      // Out-of-place sessions: prepare-phase goals for single or prepare sessions, startup-phase
      // goals for single or switch sessions, and finalize_binary_patching on rollback. A shutdown
      // goal is never chosen here. Phases are compared through getPhaseGoal, so any goal of the
      // same phase matches.
      if (oopPatchingSession) {
         if (((oopSinglePatchingSession) || (oopPreparePatchingSession)) &&
             (getCurrentGoal().getPhaseGoal().equals(OfflinePhase.Goal.prepare.getPhaseGoal()))) {
            isActionRequired = true;

         } else if (((oopSinglePatchingSession) || (oopSwitchPatchingSession)) &&
                    (getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal()))) {
            isActionRequired = true;

         } else if ((getPatchSession().isRollback()) &&
                    (getCurrentGoal().getPhaseGoal().equals(OfflinePhase.Goal.finalize_binary_patching.getPhaseGoal()))) {
            isActionRequired = true;
         }
      // Shutdown/startup actions are required part of In Place Patching
      // CRS start/stop will be skipped if the session is RHP patching session.
      } else if (getCurrentGoal().getPhaseGoal().equals(ShutdownPhase.Goal.shutdown.getPhaseGoal()) ||
                 getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal())) {
         String home_loc = patchTarget.getHome().getLocation();
         // For a CRS target the action depends on its analyzed patch list; any other target type,
         // such as SIHA, always needs it in these two phases.
         if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
            // If patch list undetermined, the action is not required
            if (SessionData.getInstance().getAnalyzedPatchList(home_loc) == null ||
                SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
               isActionRequired = false;

            } else {
               // An RHP session handles the stack itself, so the action is required only when this
               // check returns false.
               boolean isRHPPatching = DBPatchingHelper.isRHPPatchingSession(home_loc, getPatchSession(),SessionData.getInstance().getAnalyzedPatchList(home_loc));
               _logger.fine("RHP Patching session check in CRS Shutdown patch action : "+isRHPPatching);
               isActionRequired = !isRHPPatching;
            }

         } else {
            isActionRequired = true;
         }
      }
      return isActionRequired;
   }


   @Override
   protected boolean isPatchApplicabilityCheckRequired(PatchTarget patchTarget) {
      // Stays true for out-of-place sessions and for goals outside the shutdown and startup
      // phases.
      boolean isRequired = true;
      boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
      // No need to update patchtarget's shared properties for CRS if
      // this is an OOP patching session
      if (!oopPatchingSession && (getCurrentGoal().getPhaseGoal().equals(ShutdownPhase.Goal.shutdown.getPhaseGoal()) ||
                 getCurrentGoal().getPhaseGoal().equals(StartupPhase.Goal.startup.getPhaseGoal()))) {
         PatchingSessionInfoStore sessionInfoStore = PatchingSessionInfoStore.getInstance();
         // A home that is already marked shared, either on the home itself or by an earlier call
         // through the info store, skips the check.
         isRequired = (!patchTarget.getHome().isSharedHome()) &&
                      (!Boolean.parseBoolean(sessionInfoStore.getUpdatedProperty(patchTarget,
                                                                                 PatchingSessionInfoStore.PatchTargetProperty.SHARED)));
         if (isRequired) {
            ClusterInformationLoader clusterInfoLoader = ClusterInformationLoader.getInstance();
            String gridHome = clusterInfoLoader.getGridHome();
            // Here we are checking the CRS status to determine if cluvy can be
            // used to get node list.
            boolean isCusUp = clusterInfoLoader.isStackRunning();
            // The shared-path probe runs only when the stack is down on a full CRS install; when
            // the stack is up, when the install is not full CRS, or when no serialized RemoteNodes
            // exists, isRequired stays true.
            if ((!isCusUp) && (clusterInfoLoader.getCRSType().equals(ClusterInformationLoader.CrsType.CRS))) {
               _logger.finest("Trying to check crs status using cluvy as crs is down");
               RemoteNodes remoteObj = RemoteNodes.getSerializedInstance(gridHome);
               List<String> nodeList = new ArrayList<String>();
               if (remoteObj != null) {
                  List<String> remoteNodeList = remoteObj.getRemoteNodes();
                  nodeList.addAll(remoteNodeList);
                  // The node list is the stored remote nodes plus this target's host, for example
                  // [node2, node3] plus node1.
                  nodeList.add(patchTarget.getHost().getHost());
                  _logger.finest("Node list::" + nodeList);
                  String[] nodeListArr = nodeList.toArray(new String[nodeList.size()]);
                  try {
                     Reporting.report(OPatchAutoHelper.getLocalizedString("CRSShutDownStartupAction.sharedhome.update.message"));
                     // isCusUp is always false at this point; the wallet and its password come
                     // from the session options.
                     boolean isShared =
                         OsysUtility.isSharedPath(gridHome, patchTarget.getHome().getLocation(), nodeListArr,
                                 isCusUp, getPatchSession().getOptions().getOption("wallet").getValue(),
                                 getPatchSession().getOptions().getOption("wallet.password").getPasswordValue());
                     // Recording SHARED makes later calls stop at the property test above without
                     // probing again.
                     if (isShared) {
                        sessionInfoStore.updatePatchTargetProperty(patchTarget,
                                                                   PatchingSessionInfoStore.PatchTargetProperty.SHARED,
                                                                   Boolean.TRUE.toString());
                     }
                     // A shared home returns false; when isSharedPath throws, control skips this
                     // line and isRequired keeps true.
                     isRequired = !isShared;
                  } catch (OPatchAutoException e) {
                     // Will not set the patchTarget properties here
                  }
               }
            }
         }
      }
      // Logged for every path, including the early true results.
      _logger.info("Is patch applicability check required for CRS:"+isRequired);
      return isRequired;
   }

   public boolean isActionRequiredLocalOnly() {
      // Always true; it does not depend on the goal or the session.
      return true;
   }

   @Override
   public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
      // Must be assigned before handleBootStrapInClone, which reads the field.
      configGraph = PatchPlanner.getInstance().getConfigGraph();
      List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
      // Both the version test and the out-of-place test must hold: a 19.3.0.0.0 home in an
      // out-of-place session gets copy, CRS steps, remove; an 18.0.0.0.0 home, or any in-place
      // session, gets only the CRS steps.
      boolean isOOPBootstrapingRequired =
         (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "19.0.0.0.0"))
                && isOOPPatchingSession(); 
      // Copy Bootstrap action only Required for OOP Patching Sessions and 19c+ homes
      if (isOOPBootstrapingRequired) {
         steps.addAll(handleBootStrapInClone(patchTarget,
                                             DBPatchingHelper.getTargetHomeFromProductType(patchTarget),
                                             true));
      }

      // The bootstrap copy step is listed before these steps and the removal step after them.
      steps.addAll(generateCRSSteps(patchTarget));

      // Remove copied Bootstrap action only Required for OOP Patching Sessions and 19c+ homes
      if (isOOPBootstrapingRequired) {
         steps.addAll(handleBootStrapInClone(patchTarget,
                                             DBPatchingHelper.getTargetHomeFromProductType(patchTarget),
                                             false));
      }

      return steps;
   }

   public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
      // In this class the method only records the log directory, later searched by getLogFile and
      // sent to remote hosts, and returns an empty list.
      logBaseDir = getLogBaseDir(patchTarget);
      return new ArrayList<ExecutionStep>();
   }

   @Override
   protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
      // Temporary locations of rootcrs.pl and the xag file, read from system properties at run
      // time.
      String rootCrsPath = System.getProperty("OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC");
      String xagPath = System.getProperty("OPatchauto.XAG_FILE_TEMP_LOC");

      _logger.finest("rootCrsPath: " + rootCrsPath);
      _logger.finest("xagPath: " + xagPath);
      // For OOP sessions on 19c+ homes, point the temporary rootcrs and xag paths at the cloned home
      if ( (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "19.0.0.0.0"))
                              && isOOPPatchingSession()) {
         String originalHome = patchTarget.getHome(true).getLocation();
         String cloneHome = patchTarget.getHomeClone().getLocation();
         _logger.finest("cloneHome: " + cloneHome);
         rootCrsPath = rootCrsPath.replace(originalHome, cloneHome);
         xagPath = xagPath.replace(originalHome, cloneHome);

         _logger.finest("After update rootCrsPath: " + rootCrsPath);
         _logger.finest("After update xagPath: " + xagPath);
      }

      // Commands are edited in place, so the steps passed to the parent already carry the real
      // file paths.
      for (ExecutionStep executionStep : executionSteps) {
         List<ExecutionStep.Command> commands = executionStep.getCommand();
         for (ExecutionStep.Command cmd : commands) {
            if (cmd.getValue().indexOf(DBCommandParameters.ROOT_CRS_PL_PATH.getValue()) != -1) {
               cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.ROOT_CRS_PL_PATH.getValue(), rootCrsPath));
               _logger.info("Updated root crs location is " + rootCrsPath);
            }
            if (cmd.getValue().indexOf(DBCommandParameters.XAG_PL_PATH.getValue()) != -1) {
               cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.XAG_PL_PATH.getValue(), xagPath));
               _logger.info("Updated xag file location is " + xagPath);
            }
         }
      }

      // The start message key is the default; shutdown, prepare and finalize_binary_patching use
      // the stop message key.
      String logMsgConstant = "CRSShutdownStartupAction.start.logfile.message";
      if (getCurrentGoal().equals(ShutdownPhase.Goal.shutdown) || getCurrentGoal().equals(OfflinePhase.Goal.prepare) ||
          getCurrentGoal().equals(OfflinePhase.Goal.finalize_binary_patching)) {
         logMsgConstant = "CRSShutdownStartupAction.stop.logfile.message";
      }

      // The log is searched only after the steps have run, so the newest file reflects this run.
      PatchActionResult result = super.executeSteps(executionSteps, patchTarget);

      String crsLogFileLocation = getLogFile(patchTarget);
      // Nothing is reported when no matching log file is found.
      if (!StringUtil.isNullOrEmpty(crsLogFileLocation)) {
         String crsLogMsg = getLocalizedString(logMsgConstant, crsLogFileLocation);
         Reporting.report(crsLogMsg);
         _logger.finest(crsLogMsg);
      }
      return result;
   }

   private boolean isOOPPatchingSession() {
      // On a remote action session the options are not consulted; the flag passed through the
      // container is used instead.
      return getPatchSession().isActionSession() ? isOOPPatchingSession
                                                 : DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
   }

   /**
    * Builds one manual shell step that acts on the clone. In startup with nonrolling mode on, a
    * Java command that runs UpdatePropertiesFile with the original and clone homes is added first,
    * followed by a copy of the clone's crsconfig_params to the rootcrs.pl path placeholder. The
    * LinkedHashMap keeps that order of commands.
    */
   protected List<ExecutionStep> getUpdateBootStrappingInClone(PatchTarget patchTarget,
                                                           String targetHome) throws OPatchAutoException {
      List<ExecutionStep> steps = null;
      HashMap<ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
      argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
      argList.put(ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);
      argList.put(ActionTypeParams.README_TITLE_KEY, "Update-BootStrap-Title");
      argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
      String stripeName = DBPatchingHelper.getStripeName(patchTarget);
      argList.put(ActionTypeParams.STRIPE_NAME, stripeName);

      List<String> params = new ArrayList<String>();

      Map<String, List<String>> commandDetails = new LinkedHashMap<String, List<String>>();
      // The nonrolling switch is read from the product support manager's options, not from the
      // session options.
      boolean nonrollingMode
	    = getPatchSession().getProductSupportManager().getOptions()
            .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled();
      
      if (getCurrentGoal().equals(StartupPhase.Goal.startup) && nonrollingMode) {
          // The helper jar is taken from the original home, and the java binary from the JVM
          // running this code.
          String cp = patchTarget.getHome(true).getLocation() + "/OPatch/auto/database/modules/oracle.glcm.opatchauto.db.utils.classpath.jar";
          String currentJavaPath = System.getProperty("java.home")+"/bin/java";
          String updateNodeListScript = currentJavaPath + " -cp " + cp + 
                                        " com.oracle.glcm.patch.auto.db.util.UpdatePropertiesFile " + 
                                        patchTarget.getHome(true).getLocation() + " " + 
                                        patchTarget.getHomeClone().getLocation();
          commandDetails.put(updateNodeListScript, new ArrayList<String>());
      }

      // The destination is the ROOT_CRS_PL_PATH placeholder, which executeSteps later replaces
      // with the temporary rootcrs location.
      String rootSHScript = new StringBuilder().append("cp ").append(patchTarget.getHomeClone().getLocation())
                                                .append("/crs/install/crsconfig_params").append(" ")
                                                .append(DBCommandParameters.ROOT_CRS_PL_PATH.getValue())
                                                .toString();
      List<String> paramList = new ArrayList<String>();
      paramList.addAll(params);
      commandDetails.put(rootSHScript, paramList);
     argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

      // The argument map becomes an ActionType, the command factory turns it into a MANUAL Command
      // in the phase chosen by getpatchingPhase, and getsteps expands it against the graph for
      // this target.
      ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

      PatchingPhase phase = getpatchingPhase();

      Command rootSHCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

      steps = getsteps(configGraph, patchTarget, actionType, rootSHCommand);
      return steps;
   }

   /**
    * With isCopy true, builds a step that copies the contents of the original home's bootstrap
    * directory into the same directory of the clone; with false, a step that deletes the contents
    * of the clone's directory. Example: original /u01/a and clone /u01/b give "cp -Rf /u01/a<dir>*
    * /u01/b<dir>".
    */
   protected List<ExecutionStep> handleBootStrapInClone(PatchTarget patchTarget,
                                                           String targetHome, boolean isCopy) throws OPatchAutoException {
      List<ExecutionStep> steps = null;
      HashMap<ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
      argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
      argList.put(ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);
      if (isCopy)
         argList.put(ActionTypeParams.README_TITLE_KEY, "Copy-BootStrap-Title");
      else
         argList.put(ActionTypeParams.README_TITLE_KEY, "Remove-BootStrap-Title");
      argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
      String stripeName = DBPatchingHelper.getStripeName(patchTarget);
      argList.put(ActionTypeParams.STRIPE_NAME, stripeName);

      List<String> params = new ArrayList<String>();

      Map<String, List<String>> commandDetails = new LinkedHashMap<String, List<String>>();
      
      String originalHome = patchTarget.getHome(true).getLocation();
      String cloneHome = patchTarget.getHomeClone().getLocation();
      _logger.finest("cloneHome: " + cloneHome);
      // The trailing "*" copies the directory's contents rather than the directory itself; the
      // destination has no "*" so it names the target directory.
      String srcBootstrap = originalHome + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                            + DBCommonPatchingConstants.CONFIG_DBTMP_DIR + "*";
      String destBootstrap = cloneHome + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                            + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
      String rootSHScript = null;

      if (isCopy)
          rootSHScript = "cp -Rf " + srcBootstrap + " " + destBootstrap;
      else
          rootSHScript = "rm -rf " + " " + destBootstrap+"*";

      List<String> paramList = new ArrayList<String>();
      paramList.addAll(params);
      commandDetails.put(rootSHScript, paramList);
     argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

      ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

      PatchingPhase phase = getpatchingPhase();

      Command rootSHCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

      steps = getsteps(configGraph, patchTarget, actionType, rootSHCommand);
      return steps;
   }

   /**
    * Builds root-run steps for rootcrs.pl or roothas.pl with the given arguments, readme text and
    * service status, then adds the norestart option to matching commands where needed.
    */
   protected List<ExecutionStep> getrootCRSCommandExecutionSteps(ConfigGraph configGraph,
                                                           PatchTarget patchTarget,
                                                           String targetHome,
                                                           ServiceStatus status,
                                                           List<String> readMeMsg, 
                                                           String type,
                                                           boolean actsOnClone,
                                                           String... params) throws OPatchAutoException {
      HashMap<ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
      argList.put(ActionTypeParams.TYPE, type);
      argList.put(ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
      argList.put(ActionTypeParams.SERVICE_STATUS, status);
      String rootCRSCommandSource = null;
      // Set stripe name for target home ,which is used to get shellCommand
      if (targetHome.equals("siha")) {
          argList.put(ActionTypeParams.STRIPE_NAME, "oracle.siha");
          rootCRSCommandSource = ROOT_HAS_COMMAND;
      } else {
          argList.put(ActionTypeParams.STRIPE_NAME, "oracle.crs");
          rootCRSCommandSource = ROOT_CRS_COMMAND;
      }
      argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);

      Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
      List<String> paramList = new ArrayList<String>();
      paramList.addAll(Arrays.asList(params));

      // For the clone, the destination CRS home parameter is added after the caller's arguments.
      if (actsOnClone) {
          argList.put(ActionTypeParams.ACTS_ON_CLONE, true);
          paramList.add(DBCommandParameters.DST_CRS_HOME.getValue());
      }
      commandDetails.put(rootCRSCommandSource, paramList);
     argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

      //Add ReadMe msg,and default ReadMe button would be added for manual steps
      setReadMe(argList,readMeMsg);

      ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

      PatchingPhase phase = getpatchingPhase();

      Command rootcrsCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

      List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, rootcrsCommand);

      // Whether this host was running at session start; it decides the norestart option below.
      boolean initialStateUp = SessionData.getInstance().getRunningHosts().contains(patchTarget.getHost().getHost());
      for (ExecutionStep step : steps) {
          for (ExecutionStep.Command command : step.getCommand()) {
              // Only commands that invoke rootcrs.pl or roothas.pl are edited; other commands from
              // getsteps are left unchanged.
              if ((command.getValue().indexOf("rootcrs.pl") == -1) &&
                  (command.getValue().indexOf("roothas.pl") == -1)) {
                  continue;
              }

              String crsCommand = command.getValue();

              // Append the norestart option when requested, or on a rolling postpatch of a host that was initially down
              if ((DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) ||
                  (!(initialStateUp) &&
                      ((command.getValue().indexOf(DBCommandParameters.POSTPATCH.getValue()) != -1) &&
                          ((command.getValue().indexOf(DBCommandParameters.NONROLLING.getValue()) == -1))))) {
                  // Example: with norestart not set and a host not running at start, "rootcrs.pl
                  // -postpatch" gains the option, while a command that also contains the
                  // nonrolling parameter does not; with the option set, every matching command
                  // gains it.
                  crsCommand = crsCommand + " " + DBCommandParameters.NORESTART.getValue();
                  command.setValue(crsCommand);
              }
          }
      }

      return steps;
  }

  /**
   * The first element becomes the readme title and the second the message; a null or empty list
   * adds nothing, and elements after the second are ignored.
   */
  private void setReadMe(Map<CommandDetailsGenerator.ActionTypeParams, Object> argList,List<String> readMeMsg) {
      if(readMeMsg != null && !readMeMsg.isEmpty()){
          argList.put(ActionTypeParams.README_TITLE_KEY, readMeMsg.get(0));
          if(readMeMsg.size()>1)
              argList.put(ActionTypeParams.README_MSG_KEY, readMeMsg.get(1));
      }
  }


   /**
    * Builds a root-run shell step for rootadd_rdbms.sh with no arguments and fixed readme keys;
    * "siha" selects the oracle.siha stripe, any other home oracle.crs.
    */
   protected List<ExecutionStep> getRootAddRDBMSCommandExecutionSteps(ConfigGraph configGraph,
                                                           PatchTarget patchTarget,
                                                           String targetHome) throws OPatchAutoException {
      HashMap<ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
      argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
      argList.put(ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
      // Set stripe name for target home ,which is used to get shellCommand
      if (targetHome.equals("siha"))
          argList.put(ActionTypeParams.STRIPE_NAME, "oracle.siha");
      else
          argList.put(ActionTypeParams.STRIPE_NAME, "oracle.crs");
      argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);

      String rootAddRDBMSCommandStr = ROOTADD_RDBMS_COMMAND;

      Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
      List<String> paramList = new ArrayList<String>();
      commandDetails.put(rootAddRDBMSCommandStr, paramList);
     argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

      //Add ReadMe msg,and default ReadMe button would be added for manual steps
      argList.put(ActionTypeParams.README_TITLE_KEY, "Rootadd-Script-Title");
      argList.put(ActionTypeParams.README_MSG_KEY, "Rootadd-Script-Message");

      ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

      PatchingPhase phase = getpatchingPhase();

      Command rootAddRDBMSCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
      List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, rootAddRDBMSCommand);
      return steps;
   }


   /**
    * Rollback gives SWITCHBACK for single or switch out-of-place sessions and ROLLBACK otherwise;
    * apply gives MIGRATE only for those sessions in the startup goal and APPLY otherwise. Service
    * status is always LIMITED. Example: a switch session in startup gets MIGRATE, the same session
    * in shutdown gets APPLY.
    */
   protected PatchingPhase getpatchingPhase() {
      PatchingPhase phase = null;
      boolean oopSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
      boolean oopSinglePatchingSession = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
      // Choose the PatchingPhase of the command ActionType from the session type
      if (getPatchSession().isRollback()) {
         if ((oopSinglePatchingSession) || (oopSwitchPatchingSession))
            phase =
               CommandDetailsGenerator.generatePatchingPhase(PhaseType.SWITCHBACK, ServiceStatus.LIMITED);
         else
            phase =
               CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
      }
      else {
         if (((oopSinglePatchingSession) || (oopSwitchPatchingSession)) &&
                       (getCurrentGoal().equals(StartupPhase.Goal.startup))){
            phase =
                 CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);
         } else {
            phase =
                 CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
         }
      }
      return phase;
   }

   public boolean isRollbackSupported() {
      // Always true, whatever the goal.
      return true;
   }

   @Override
   public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
      String statusMsg = null;
      // The message key includes the goal name, so a goal named stop with status failure reads
      // "CRSShutDownStartupAction.stop.failure.message"; other statuses use the parent's text, and
      // addTag is applied in every case.
      switch (status) {
      case incomplete:
         statusMsg =
            getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".start.message",
                               patchTarget.toReportingString());
         break;
      case failure:
         statusMsg =
            getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".failure.message",
                               patchTarget.toReportingString());
         break;
      case warning:
         statusMsg =
            getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".warning.message",
                               patchTarget.toReportingString());
         break;
      case success:
         statusMsg =
            getLocalizedString("CRSShutDownStartupAction." + getCurrentGoal().getName() + ".success.message",
                               patchTarget.toReportingString());
         break;
      default:
         statusMsg = super.getStatusMessage(patchTarget, status);
         break;
      }
      statusMsg = addTag(statusMsg);
      return statusMsg;
   }

   @Override
   public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
                                                PatchActionExecutorContainer container) throws RemoteConnectionException,
                                                                                               PatchActionException {
      super.prepareRemoteActionExecutionHost(handler, container);
      // The log directory is sent only when known, so a remote host may receive none and then
      // report no log.
      if (logBaseDir != null) {
         container.addPatchActionParameter(ROOT_CRS_LOG_LOC, logBaseDir);
      }
   }

   @Override
   public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                     PatchActionExecutorContainer container) throws PatchActionException {
      super.setupRemoteActionExecutionEnvironment(patchSession, container);
      // Runs on the remote side and restores the values that the local side put into the
      // container.
      logBaseDir = (String) container.getPatchActionParameterValue(ROOT_CRS_LOG_LOC);

      Boolean oopPatching = (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.OOP_PATCHING_SESSION.getValue());
      isOOPPatchingSession = oopPatching == null? false : oopPatching.booleanValue();
   }

   @Override
   public PatchAction clone() throws CloneNotSupportedException {
      // The log directory and the out-of-place flag are set again on the copy so that it behaves
      // like the original.
      PatchAction patchAction = super.clone();
      ((CRSShutDownStartupAction) patchAction).logBaseDir = logBaseDir;
      ((CRSShutDownStartupAction) patchAction).isOOPPatchingSession = isOOPPatchingSession;
      return patchAction;
   }

   /**
    * Returns the absolute path of the most recently modified regular file in logBaseDir whose name
    * starts with "crs", or "hapatch_" for SIHA targets; returns null when the directory is unset
    * or missing, or when no file matches.
    */
   private String getLogFile(PatchTarget target) {
       String type = target.getType();
       String logFilePrefix = "crs";
       if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
           logFilePrefix = "hapatch_";

       String logFile = null;
       if (!StringUtil.isNullOrEmpty(logBaseDir, true)) {
           File dirFile = new File(logBaseDir);
           if (dirFile.exists()) {
               File[] files = dirFile.listFiles(new FileFilter() {
                   public boolean accept(File file) {
                       if (file.isFile()) {
                           return true;
                       } else
                           return false;
                   }
               });
               // Starting at Long.MIN_VALUE lets the first matching file win; a later file
               // replaces it only when strictly newer.
               long lastMod = Long.MIN_VALUE;
               File lastModifedFile = null;
               if ((files != null) && (files.length > 0)) {
                   for (File file : files) {
                       if (file.lastModified() > lastMod && file.getName().startsWith(logFilePrefix)) {
                           lastModifedFile = file;
                           lastMod = file.lastModified();
                       }
                   }
                   if (lastModifedFile != null)
                       logFile = lastModifedFile.getAbsolutePath();
               }
           }
       }
       return logFile;
   }

   private String getLogBaseDir(PatchTarget target) {
       String crsConfigConst = "crsconfig";
       String cfgToolsConst = "cfgtoollogs";
       String crsDataConst = "crsdata";

       String parentDir =
           target.getHome().getLocation() + File.separator + cfgToolsConst + File.separator + crsConfigConst;

       String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();

       if (DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "12.2.0.0")) {
          try {
            String oracleBase = OUIDriver.checkOracleBase(target.getHome().getLocation());
            parentDir =
              oracleBase + File.separator + crsDataConst + File.separator + target.getHost().getHost() + File.separator + crsConfigConst;
          } catch (java.io.IOException e) {
            // When the Oracle base cannot be read, the home-based directory is kept and only
            // logged.
            _logger.info("Cannot read the Oracle base of " + target.getHome().getLocation() + ": " + e.getMessage());
          }
        }
       return parentDir;
   }
}
