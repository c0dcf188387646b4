/*
 * Decides whether a database stop/start action runs on a patch target, and builds the execution
 * steps that stop or start an Oracle home, its dbconsole, PDB state and relocated services. Each
 * step builder fills a parameter map and turns it into an ActionType through
 * CommandDetailsGenerator. It then asks the planner's command factory for a MANUAL command in the
 * phase picked by getPatchingPhase, and expands that command over the config graph with getsteps.
 * generateSteps only caches the planner's config graph and returns an empty list, so subclasses
 * add their steps after calling it. Helpers also build lsnrctl shell commands, read the stat file
 * named by a command's "-s" argument, and form goal-specific status messages.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * A class of database shutdown/startup patching actions
 */
public abstract class DBShutDownStartupAction extends DBCommonPatchAction {
  /**
   * Set from the PatchPlanner singleton each time generateSteps runs; it stays null until then, so
   * subclasses should read it only after calling generateSteps.
   */
  protected ConfigGraph configGraph = null;

  /**
   * Define DB service stop start operation.
   */
  public enum StopStartOperation {
    STARTUP, // Start database services.
    STOP; // Stop database services.
  }

  /**
   * The goals go to the parent, whose isActionRequired verdict is the first filter applied below.
   */
  public DBShutDownStartupAction(Goal... applicableGoals) {
    super(applicableGoals);
  }

  /**
   * isActionRequired check whether action is required or not
   *
   * @return true if the action has to run on the given target
   *
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws
  PatchActionException {

    // When the parent already rules the action out, none of the checks below can turn it back on.
    boolean actionRequired = super.isActionRequired(patchTarget);
    if (!actionRequired) {
      return actionRequired;
    }
    // The cast expects the target's home to be a HomeImpl; GIMR homes are never stopped or started
    // by this action.
    if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
      return false;
    }
    // A RAC home that also appears under its layout type is stopped and started as that target, so
    // this rac target is skipped.
    if (isLeftToLayoutTarget(patchTarget)) {
      return false;
    }
    // Out-of-place sessions skip the prepare phase and the shutdown goal; otherwise they run only
    // when the SIDB switch is off.
    boolean isOOPPatchingSession =
    DBPatchingHelper.isOOPPatchingSession(getPatchSession()
                                          .getOptions());
    if (isOOPPatchingSession) {
      boolean isOOPPreparePatchingSession =
      DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession()
                                                   .getOptions());
      if (isOOPPreparePatchingSession || getCurrentGoal().equals(ShutdownPhase.Goal.shutdown)) {
        // Not required for the prepare phase or the shutdown goal in out-of-place patching.
        actionRequired = false;
      }
      // Reached only when neither exclusion applied. A failure reading the SIDB option is rethrown
      // wrapped in PatchActionException.
      if (actionRequired) {
        try {
          actionRequired =
          !getPatchSession().getOptions()
          .getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
        }
        catch (OPatchAutoException e) {
          throw new PatchActionException(e);
        }
      }

    }
    else {
      // In-place sessions run for every goal except finalize_binary_patching.
      if (getCurrentGoal()
          .equals(OfflinePhase.Goal.finalize_binary_patching)) {
        actionRequired = false;
      }
    }
    return actionRequired;

  }

  /**
   * A RAC home is a target of its layout type (rac_shared, rac_nonshared) too: where the current
   * targets hold that one, the home is stopped and started there, not again as its rac target.
   */
  protected boolean isLeftToLayoutTarget(PatchTarget patchTarget) {
    // Only targets of the plain rac type are checked. The scan covers getPatchTargets(true) of the
    // current plan. Example: if home H has both a rac target and a rac_shared target, the rac
    // target returns true and is skipped.
    if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())) {
      for (PatchTarget target : getPatchSession().getPatchPlanManager().getCurrentPatchPlanTargets().getPatchTargets(true)) {
        if (target.getHome().equals(patchTarget.getHome()) && (target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
            || target.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Always true for this family of actions.
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> steps,
                                           PatchTarget patchTarget) throws
    OPatchAutoException {
    // The initial result is replaced by the parent's result and serves only as a default.
    PatchActionResult actionResult = new PatchActionResult();
    // The SRVM trace is enabled only for non-rollback runs, into a per-host file; for host "node1"
    // the file is /tmp/liveoutput_node1.trc.
    if (!getPatchSession().isRollback()) {
      DBPatchingUtil.enableSRVMTrace("/tmp/liveoutput_" + patchTarget.getHost().getHost() + ".trc");
    }
    actionResult = super.executeSteps(steps, patchTarget);
    return actionResult;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws
  OPatchAutoException {

    // The graph is refreshed on every call, so later step builders that receive configGraph use
    // the planner's current graph. The list is empty and left for overriding subclasses to fill.
    configGraph = PatchPlanner.getInstance().getConfigGraph();
    ArrayList<ExecutionStep> steps = new ArrayList(); //NOSONAR
    return steps;
  }

  /**
   * Return the list of execution steps to stop the ORACLE_HOME.
   *
   * @param configGraph
   * @param patchTarget
   * @param targetHome
   * @param acts_on
   * @return List<ExecutionStep> A list of execution steps for the stop ORACLE_HOME
   *         DB Service action
   * @throws OPatchAutoException
   */
  protected List<ExecutionStep> getStopOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
                                                                       PatchTarget patchTarget,
                                                                       String targetHome,
                                                                       String acts_on) throws
    OPatchAutoException {
    // These readme keys give the generated stop step its title and message; DOWN is the service
    // status the stop command records.
    String stop_title_key = "Stop-Home-Title";
    String stop_msg_key = "Stop-Home-Message";
    List<ExecutionStep> steps =
      getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.stop.toString(), targetHome,
                                                  ServiceStatus.DOWN, acts_on, stop_title_key, stop_msg_key);
    return steps;
  }

  /**
   * Return the list of execution steps to start the ORACLE_HOME.
   *
   * @param configGraph
   * @param patchTarget
   * @param targetHome
   * @param acts_on
   * @return List<ExecutionStep> steps.
   * @throws OPatchAutoException
   */
  protected List<ExecutionStep> getStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
                                                                        PatchTarget patchTarget,
                                                                        String targetHome,
                                                                        String acts_on) throws
    OPatchAutoException {
    // Mirror of the stop builder: same shared path, with type start, status UP and the start
    // readme keys.
    String start_title_key = "Start-Home-Title";
    String start_msg_key = "Start-Home-Message";
    List<ExecutionStep> steps =
      getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.start.toString(), targetHome,
                                                  ServiceStatus.UP, acts_on, start_title_key, start_msg_key);
    return steps;
  }

  /**
   * Prepare step for stop/start operation.
   *
   * @param configGraph
   * @param patchTarget
   * @param commandType
   * @param targetHome
   * @param status
   * @param acts_on
   * @param readMeTitleKey
   * @param readMeMsgKey
   * @return steps
   * @throws OPatchAutoException
   */
  private List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
                                                                          PatchTarget patchTarget,
                                                                          String commandType,
                                                                          String targetHome,
                                                                          ServiceStatus status,
                                                                          String acts_on,
                                                                          String readMeTitleKey,
                                                                          String readMeMsgKey) throws
    OPatchAutoException {
    // Parameter map consumed by CommandDetailsGenerator; the TYPE entry may be rewritten below for
    // SIDB sessions.
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap();
    argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
    argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
    // The stripe is fixed to oracle.server and the dependency type to OracleHome, so the step
    // targets the home itself.
    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server");

    argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
    List<String> dependency_type = new ArrayList();
    dependency_type.add("OracleHome");
    argList.put(CommandDetailsGenerator.ActionTypeParams.DEPENDENCY_TYPE,
                dependency_type); //NOSONAR
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeTitleKey);
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsgKey);

    // Each option is read as a string. Boolean.parseBoolean yields false for null or for any text
    // other than "true", ignoring case.
    String sidbonly =
      getPatchSession().getProductSupportManager().getOptions()
      .getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue();
    String sidb =
      getPatchSession().getProductSupportManager().getOptions()
      .getOption(DBProductParameterConstants.SIDB.getValue()).getValue();
    String sid =
      getPatchSession().getProductSupportManager().getOptions()
      .getOption(DBProductParameterConstants.SID.getValue()).getValue();
    
    _logger.info("SIDB: " + sidb);
    _logger.info("SID: " + sid);
    
    ActionType action;
    // With neither flag true, a LIFECYCLE_ACTION is built for plain stop/start. Otherwise a
    // COMMAND_ACTION is built after mapping stop to StopSIDBOnly and start to StartSIDBOnly.
    // Example: sidbonly "false" and sidb "true" turn a stop into StopSIDBOnly. Any other TYPE
    // would pass through unchanged.
    if (!Boolean.parseBoolean(sidbonly) && !Boolean.parseBoolean(sidb)) {
      action = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION, argList);
    } else {
      // SIDB sessions use the SIDB-only stop/start commands.
      if (argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.stop.toString())) {
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopSIDBOnly.toString());
      } else if (argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.start.toString())) {
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartSIDBOnly.toString());
      }
      action = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
    }
    
    // The phase depends only on the session's rollback and out-of-place flags, so stop and start
    // steps of one session share it.
    PatchingPhase phase = getPatchingPhase();     
    Command stopStartOracleHomeCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(action, Strategy.MANUAL, phase);

    // getsteps expands the single command into per-target steps using the graph and the patch
    // target.
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, action, stopStartOracleHomeCommand);

    return steps;
  }
  /**
   * getPatchingPhase method is to get the patching phase
   * @return
   */
  protected PatchingPhase getPatchingPhase(){
    // The phase type is chosen from two facts: rollback or apply, and single/switch out-of-place
    // or not. The service status is always LIMITED. Example: a rollback in an out-of-place switch
    // session gives SWITCHBACK; a plain apply gives APPLY.
    PatchingPhase phase = null;
    boolean oopSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
    boolean oopSinglePatchingSession = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());

    if (getPatchSession().isRollback()) {

      if (!oopSinglePatchingSession && !oopSwitchPatchingSession) {
        phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
      } else {
        phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.SWITCHBACK, ServiceStatus.LIMITED);
      }
    } else {
      if (!oopSinglePatchingSession && !oopSwitchPatchingSession) {
        phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
      } else {
        phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);
      }
    }
    return phase;
  }

  /**
   * Prepare step for stop/start dbconsole in case of database patching homelevel operation.
   *
   * @param configGraph
   * @param patchTarget
   * @param acts_on
   * @param operation
   * @return steps
   * @throws OPatchAutoException
   */
  protected List<ExecutionStep> getStopStartDBConsoleCommandExecutionSteps(ConfigGraph configGraph,
                                                                           PatchTarget patchTarget,
                                                                           String acts_on,
                                                                           StopStartOperation operation) throws
    OPatchAutoException {
    // STOP selects the StopDbConsole type and its readme keys; any other operation, meaning
    // STARTUP, selects StartDbConsole. Both are built as COMMAND_ACTION.
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap();
    if (operation == StopStartOperation.STOP) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopDbConsole.toString());
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Stop-DbConsole-Title"); //NOSONAR
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY,
                  "Stop-DbConsole-Message"); //NOSONAR
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartDbConsole.toString());
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Start-DbConsole-Title");
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Start-DbConsole-Message");
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);

    ActionType action = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getPatchingPhase();
    Command stopStartDBConsoleCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(action, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, action, stopStartDBConsoleCommand);
    return steps;

  }

  /**
   * Prepare step for save PDB State command in case of database patching operation.
   *
   * @param configGraph
   * @param patchTarget
   * @param acts_on
   * @return steps
   * @throws OPatchAutoException
   */
  protected List<ExecutionStep> getSavePDBStateCommandExecutionSteps(ConfigGraph configGraph,
                                                                           PatchTarget patchTarget,
                                                                           String acts_on) throws
    OPatchAutoException {
      // PDBActions, built with the rollback flag, supplies both the action type and the command.
      // getPDBStateCommand then empties steps whose commands need not run.
      PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
      PDBActions.PDBCOmmandModel savePDBCommandModel = pdbAction.getSavePDBStateCommand(configGraph, patchTarget, acts_on);
      List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, savePDBCommandModel.getActionType(), savePDBCommandModel.getPdbCommand());
      return steps;
  }

  /**
   * Prepare step for start PDB command in case of database patching operation.
   *
   * @param configGraph
   * @param patchTarget
   * @param acts_on
   * @return steps
   * @throws OPatchAutoException
   */
  protected List<ExecutionStep> getStartPDBStateCommandExecutionSteps(ConfigGraph configGraph,
                                                                       PatchTarget patchTarget,
                                                                       String acts_on) throws
    OPatchAutoException {
      // Same flow as the save-state builder, using the start-PDB command model instead.
      PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
      PDBActions.PDBCOmmandModel startPDBCommandModel = pdbAction.getStartPDBStateCommand(configGraph, patchTarget, acts_on);
      List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, startPDBCommandModel.getActionType(), startPDBCommandModel.getPdbCommand());
      return steps;

  }

  /**
   * Steps are kept in the list even when their commands are cleared, so callers always receive one
   * entry per expanded step.
   */
  private List<ExecutionStep> getPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget,
      ActionType actionType, Command pdbStateCommand) throws OPatchAutoException {
    // Within a step, commands beginning with "echo" count as required without asking PDBActions.
    // Every other command is checked against the step's home path, user, acts_on and the DB
    // version of the target it acts on.
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, pdbStateCommand);
    for (ExecutionStep step : steps) {
      boolean isRequired = true;
      for (ExecutionStep.Command command : step.getCommand()) {
        String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
        if (!command.getValue().startsWith("echo")) {
          PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
          isRequired =
              pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(), patchTarget, step.getRunsOnOracleHome().getPath(),
                  step.getUser().getValue(), command.getValue(), actionType.getActsOn(), version);
        }
        // The first command judged unnecessary clears every command of that step, including ones
        // already checked, and ends the scan for that step.
        if (!isRequired) {
          step.getCommand().clear();
          break;
        }
      }
    }
    return steps;

  }

  protected List<ExecutionStep> getRelocateServicesCommandExecutionSteps(ConfigGraph configGraph,
                                                                           PatchTarget patchTarget,
                                                                           String acts_on,
                                                                           StopStartOperation operation) throws OPatchAutoException {
    // The log check avoids building the message string when INFO is disabled.
    if (_logger.isLoggable(Level.INFO)) {
      _logger.info("Generating steps for RelocateDatabaseServices as part of database " + operation + " operation.");
    }
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap();
    // STOP relocates services away before the database stops; STARTUP builds the
    // StopRelocatedDatabaseServices command with its own readme keys.
    if (operation == StopStartOperation.STOP) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.RelocateDatabaseServices.toString());
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Relocate-Services-Title");
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Relocate-Services-Message");
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopRelocatedDatabaseServices.toString());
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Stop-Relocated-Services-Title");
      argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Stop-Relocated-Services-Message");
    }
    argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);

    ActionType action = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

    PatchingPhase phase = getPatchingPhase();
    Command relocateServicesCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(action, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, action, relocateServicesCommand);
    return steps;
  }

  /**
   * Relocation is skipped in non-rolling mode and in out-of-place prepare sessions; every other
   * session relocates.
   */
  protected boolean ifServicesNeedsToBeRelocated(PatchTarget patchTarget) {
    if (DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())
        || DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions())) {
      return false;
    } else {
      return true;
    }
  }

  
  /**
   * Returns the instance names listed in the stat file of the given command, joined with commas,
   * or null when the file cannot be read or parsed.
   */
  protected String listOfDatabasesStopped(String command) {
    StringBuffer buff = new StringBuffer();

    // The path comes from the command's last "-s" argument and is trimmed before opening.
    String listOfDBInstanceFile = getStatFileName(command);
    try {
      listOfDBInstanceFile = listOfDBInstanceFile.trim();
      FileInputStream fstream = new FileInputStream(listOfDBInstanceFile);
      DataInputStream in = new DataInputStream(fstream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      String strLine;
      /*
       * Take the part after the first "-" of each line of the stat file and
       * join these parts with commas.
       */
      if ((strLine = br.readLine()) != null) {
        // split("-")[1] keeps the text between the first and second hyphen. Example: lines "x-db1"
        // and "x-db2" give "db1,db2", and "a-b-c" gives "b". An empty file yields an empty string.
        buff.append(strLine.split("-")[1]);
      }
      while ((strLine = br.readLine()) != null) {
        buff.append("," + strLine.split("-")[1]);
      }
      in.close();
    } catch (Exception e) {
      // Any failure gives null, including a missing file and a line with no hyphen, where index 1
      // does not exist.
      return null;
    }
    return buff.toString();
  }

  /**
   * getStatFileName method is to get the stat file name from the "-s" argument of the command
   * @param commandVal
   * @return String
   */
  protected String getStatFileName(String commandVal) {
    // Takes the text after the last "-s", trimmed, and cuts it at the first space. Example: "tool
    // -s /tmp/st.txt -v" gives "/tmp/st.txt". Callers must pass a command that contains "-s".
    String statFile =
      commandVal.substring(commandVal.lastIndexOf("-s") + 2, commandVal.length()).trim();
    int endIndex = statFile.indexOf(" ");
    if (endIndex != -1) {
      statFile = statFile.substring(0, endIndex).trim();
    }
    return statFile;
  }

  /**
   * checkListenerStatus method is return the status of the listeners running on the DB home
   * @param patchTarget
   * @return boolean 
   */
  protected boolean checkListenerStatus(PatchTarget patchTarget) {
    // Runs lsnrctl status from the target home, with ORACLE_HOME set to that home and ORACLE_SID
    // taken from SessionData.
    String loc = patchTarget.getHome(true).getLocation();
    String listenerStatusCmd =
      "cd " + loc + "; ORACLE_HOME=" + loc + " ORACLE_SID=" + SessionData.getInstance().getSID() +
      " " + loc + File.separator + "bin" + File.separator + "lsnrctl status";
    // Wrapping in /bin/sh -c lets the cd and the inline environment assignments run within one
    // shell process.
    listenerStatusCmd = "/bin/sh -c '" + listenerStatusCmd + "'";

    // The command runs as the owner of oraInst.loc in the home, using the password obtained for
    // this target.
    String owner = FileUtility.checkFileOwner(new File(loc, "oraInst.loc"));
    GISystemCall.ExecReturn ret = GISystemCall.process(listenerStatusCmd, owner, getPassword(patchTarget));
    // A non-OK result is read as the listeners being down already. The same isOK value is
    // returned, so true means the status call succeeded.
    if (!ret.isOK()) {
      _logger.info("Listener are already stopped....");
    }
    return ret.isOK();

  }

  protected String getListenerCmd(PatchTarget patchTarget, String home, String OracleSid,
                                  boolean startUp) {
    // Only builds the command string; the caller runs it. ORACLE_SID comes from SessionData.
    // Example: home /u01/db with startUp false gives a /bin/sh -c string that runs
    // /u01/db/bin/lsnrctl stop after cd /u01/db.
    String ops = "stop";
    if (startUp) {
      ops = "start";
    }
    String listenerStopCmd =
      "cd " + home + "; ORACLE_HOME=" + home + " ORACLE_SID=" + SessionData.getInstance().getSID() +
      " " + home + File.separator + "bin" + File.separator + "lsnrctl " + ops;

    listenerStopCmd = "/bin/sh -c '" + listenerStopCmd + "'";
    return listenerStopCmd;
  }

  /**
   * True only when all three hold: DBPatchingUtil treats the primary patch version as 12 or later,
   * GI patching is requested, and CRS patching is not skipped.
   */
  protected boolean isGIPatchingRequestedForTwelveDB(String primarypatchVersion, boolean isCRSPatchingSkipped) {
    return DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion) && DBCommandUtils.isGIPatchingRequested() && (!isCRSPatchingSkipped);  
  }
  
  /**
   * Always true, so this family of actions also takes part in rollback sessions.
   */
  public boolean isRollbackSupported() {
    return true;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget,
                                 PatchActionStatus status) {
    // Message keys follow "DBShutdownStartupAction.<goal>.<status>.message"; for goal shutdown and
    // status success the key is "DBShutdownStartupAction.shutdown.success.message". The banner
    // string frames the begin and end log lines.
    String statusMsg = null;
    String formatStr = "\n********************\n";
    switch (status) {
    // incomplete marks the start of the goal, so it logs the begin banner. warning and success log
    // the end banner, and failure logs none.
    case incomplete:
      statusMsg =
          getLocalizedString("DBShutdownStartupAction."
              + getCurrentGoal().getName() + ".start.message", patchTarget.toReportingString());
      _logger.info(formatStr + "Begin Database " + getCurrentGoal().getName() + " on "
          + patchTarget.toReportingString() + formatStr);
      break;
    case failure:
      statusMsg =
          getLocalizedString("DBShutdownStartupAction."
                             + getCurrentGoal().getName()
                             + ".failure.message", patchTarget.toReportingString());
      break;
    case warning:
      statusMsg =
          getLocalizedString("DBShutdownStartupAction."
              + getCurrentGoal().getName() + ".warning.message", patchTarget.toReportingString());
      _logger.info(formatStr + "End Database " + getCurrentGoal().getName() + " on "
          + patchTarget.toReportingString() + formatStr);
      break;
    case success:
      statusMsg = getLocalizedString("DBShutdownStartupAction." + getCurrentGoal().getName() + ".success.message",
                         patchTarget.toReportingString());
      _logger.info(formatStr + "End Database " + getCurrentGoal().getName() + " on "
          + patchTarget.toReportingString() + formatStr);
      break;
    // Any status without its own key falls back to the parent's message.
    default:
      statusMsg = super.getStatusMessage(patchTarget, status);
      break;
    }
    // The tag is added only for the startup and shutdown goals; other goals return the plain
    // message.
    if (getCurrentGoal().equals(StartupPhase.Goal.startup)
        || getCurrentGoal().equals(ShutdownPhase.Goal.shutdown)) {
      statusMsg = addTag(statusMsg);
    }
    return statusMsg;
  }
}
