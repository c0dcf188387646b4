/*
 * Builds the execution steps that stop and start database homes, the database console, PDB state
 * and service relocation during a patching session, and decides whether such an action runs at
 * all. generateSteps only caches the planner's config graph in a field and returns no steps. Most
 * protected helpers fill a parameter map, turn it into an action type, pick a patching phase from
 * the session's rollback and OOP flags, ask the planner's command factory for a manual command,
 * and expand it with getsteps; the PDB helpers get their action type and command from PDBActions
 * instead. PDB state steps are then filtered, and outside rollback an SRVM trace is switched on
 * before steps run.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Abstract base for the shutdown and startup actions: generateSteps yields an empty list, so the
 * steps come from the protected helpers below, each taking the graph, the target and an acts_on
 * value.
 */
public abstract class DBShutDownStartupAction extends DBCommonPatchAction {
    
    /**
     * Planner config graph cached by generateSteps; it stays null until generateSteps has run on
     * this instance.
     */
    protected ConfigGraph configGraph = null;

    /**
     * Direction flag for the console and relocation helpers: they test only for STOP, so STARTUP
     * selects the start-side command.
     */
    public enum StopStartOperation {STARTUP, STOP};
    
    public DBShutDownStartupAction(Goal... goal) {
        super(goal);
    }
    
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // A false answer from the parent is final; the checks below can only turn a true answer
        // into false.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        // GIMR homes never get this action, whatever the session type or goal.
        if (((HomeImpl)patchTarget.getHome()).isGIMRHome()) {
            isActionRequired = false;
            return isActionRequired;
        }

        // OOP sessions and in-place sessions skip the action in different goals, so the two
        // branches check different conditions.
        boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
        if (oopPatchingSession) {
            boolean oopPreparePatchingSession = DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions());
            // In an OOP session the action is skipped in a prepare session and in the shutdown
            // goal.
            if (oopPreparePatchingSession ||  (getCurrentGoal().equals(ShutdownPhase.Goal.shutdown))) {
                isActionRequired = false;
            }

            if (isActionRequired) {
                // When still required, the answer becomes the negation of the SIDB switch, so an
                // enabled switch turns the action off.
                try {
                
                    isActionRequired = !(getPatchSession()
                                        .getOptions()
                                        .getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled());
                } catch (OPatchAutoException e) {
                    new PatchActionException(e);
                }
            }
        } else {
            // In-place sessions skip the action only in the finalize_binary_patching goal; every
            // other goal keeps the parent's answer.
            if (getCurrentGoal().equals(OfflinePhase.Goal.finalize_binary_patching)) {
                isActionRequired = false;
            }
        }

        return isActionRequired;
    }

    /**
     * Always true, for every target and session.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        PatchActionResult result = new PatchActionResult();

        // Only apply runs get the trace; the file name carries the target's host, e.g. host
        // "node1" gives "/tmp/liveoutput_node1.trc". Tracing is switched on before the parent runs
        // the steps so their output is captured.
        if (!getPatchSession().isRollback()) {
            DBPatchingUtil.enableSRVMTrace("/tmp/liveoutput_"+patchTarget.getHost().getHost()+".trc");
        }
        
        // The result created above is replaced here by whatever the parent's execution returns.
        result = super.executeSteps(executionSteps, patchTarget);
        
        return result;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // The graph is taken from the PatchPlanner singleton at each call, so the field reflects
        // the latest generateSteps run.
        configGraph = PatchPlanner.getInstance().getConfigGraph();
        
        // No steps of its own; the empty list means this base schedules nothing unless the
        // helpers' steps are used.
        return new ArrayList();
    }

    /**
     * Get the execution steps to stop Oracle home
     * 
     * @param configGraph
     * @param patchTarget
     * @param targetHome
     * @param acts_on
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getStopOracleHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
                                          String targetHome, String acts_on) throws OPatchAutoException {

        String stop_title_key = "Stop-Home-Title";
        String stop_msg_key = "Stop-Home-Message";
        
        // Stop requests the DOWN service status; the title and message keys select the readme text
        // for this step.
        List<ExecutionStep> steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,  DBCommandActionType.stop.toString(), 
                                                                                targetHome,  ServiceStatus.DOWN , acts_on,
                                                                                stop_title_key, stop_msg_key);
        return steps;
    }

    /**
     * Get the execution steps to start Oracle home
     * 
     * @param configGraph
     * @param patchTarget
     * @param targetHome
     * @param acts_on
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
                                          String targetHome, String acts_on) throws OPatchAutoException {

        String start_title_key = "Start-Home-Title";
        String start_msg_key = "Start-Home-Message";
        
        // Mirror of the stop helper: the start command type with the UP service status and the
        // start readme keys.
        List<ExecutionStep> steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,  DBCommandActionType.start.toString(), 
                                                                                targetHome,  ServiceStatus.UP , acts_on, start_title_key, start_msg_key);
        return steps;
    }

    /**
     * Get the execution steps to stop or start Oracle home
     * 
     * @param configGraph
     * @param patchTarget
     * @param commandType
     * @param targetHome
     * @param status
     * @param acts_on
     * @param readMeTitleKey
     * @param readMeMsgKey
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    private List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph, 
                                                                            PatchTarget patchTarget,
                                                                            String commandType,
                                                                            String targetHome, 
                                                                            ServiceStatus status,
                                                                            String acts_on,
                                                                            String readMeTitleKey, 
                                                                            String readMeMsgKey) throws OPatchAutoException {

        // The map carries every input the command generator needs: command type, target, desired
        // status, the "oracle.server" stripe and its target home, an "OracleHome" dependency type
        // and readme keys.
        HashMap<CommandDetailsGenerator.ActionTypeParams,Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        List<String> dependency_type = new ArrayList<String>();
        dependency_type.add("OracleHome");
        argList.put(CommandDetailsGenerator.ActionTypeParams.DEPENDENCY_TYPE, dependency_type);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeTitleKey);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsgKey);
        
        ActionType actionType = null;
        // SIDB_ONLY is read as a string and parsed with Boolean.parseBoolean, so only a
        // case-insensitive "true" enables the SIDB-only path; any other value, including null,
        // gives the lifecycle path.
        String option = getPatchSession().getProductSupportManager().getOptions().
                        getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).
                        getValue();
        if(Boolean.parseBoolean(option)){
            
            // The type just put is compared so stop becomes StopSIDBOnly and start becomes
            // StartSIDBOnly; a type that is neither is left as given.
            if(argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.stop.toString())){
                
                argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopSIDBOnly.toString());
                
            }else if(argList.get(CommandDetailsGenerator.ActionTypeParams.TYPE).equals(DBCommandActionType.start.toString())){
                
                argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartSIDBOnly.toString());
            }
            
            // The SIDB-only path builds a plain command action, while the other path builds a
            // lifecycle action from the same map.
            actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
            
        }else{
            
            actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION, argList);
            
        }
       
        
        // The phase depends only on the session, not on the command type, so stop and start in one
        // session share it.
        PatchingPhase phase = getPatchingPhase();

        // The command factory is asked for a manual-strategy command for this action type and
        // phase; getsteps then expands it into steps against the graph and target.
        Command stopStartOracleHomeCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);

        return steps;
    }
    /**
     * Get patching phase
     * @return the patching phase for the current session
     */
    protected PatchingPhase getPatchingPhase(){
        PatchingPhase phase = null;
        // Both OOP flags are read once because the rollback and apply branches each test them.
        boolean oopSwitchPatchingSession = DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
        boolean oopSinglePatchingSession = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());

        // Four outcomes, all with LIMITED service status: rollback with either OOP flag gives
        // SWITCHBACK, plain rollback gives ROLLBACK, apply with no OOP flag gives APPLY, and apply
        // with either OOP flag gives MIGRATE.
        if(getPatchSession().isRollback()){
            if(oopSinglePatchingSession || oopSwitchPatchingSession ){
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.SWITCHBACK,ServiceStatus.LIMITED);
            }else{
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK,ServiceStatus.LIMITED);
            } 
        }
        else if(!oopSinglePatchingSession && !oopSwitchPatchingSession){
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY,ServiceStatus.LIMITED);
        }else{
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE,ServiceStatus.LIMITED);
        }
        
        return phase;
    }

    
    /**
     * Get the execution steps to start/stop DBCONSOLE
     * 
     * @param configGraph
     * @param patchTarget
     * @param acts_on
     * @param operation
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getStopStartDBConsoleCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, 
                                                                             String acts_on, StopStartOperation operation) throws OPatchAutoException {
        
        HashMap<CommandDetailsGenerator.ActionTypeParams,Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();

        // STOP selects StopDbConsole with stop readme keys; STARTUP falls to the else branch and
        // selects StartDbConsole.
        if (operation == StopStartOperation.STOP) {
            argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopDbConsole.toString());
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Stop-DbConsole-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Stop-DbConsole-Message");
        } else {
            argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StartDbConsole.toString());
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Start-DbConsole-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Start-DbConsole-Message");
        }
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        // Console commands are always built as command actions, never lifecycle actions, and take
        // only type, readme keys and acts_on.
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

        PatchingPhase phase = getPatchingPhase();

        Command stopStartDBConsoleCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartDBConsoleCommand);

        return steps;

    }
    
    /**
     * Get the execution steps to 'save PDB state'
     * 
     * @param configGraph
     * @param patchTarget
     * @param acts_on
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getSavePDBStateCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, String acts_on) throws OPatchAutoException {
        
        // PDBActions is built with the rollback flag, and it supplies both the action type and the
        // command, unlike the other helpers that build them from a map here.
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        
        PDBActions.PDBCOmmandModel savePDBCommandModel = pdbAction.getSavePDBStateCommand(configGraph, patchTarget, acts_on);
        
        // The save-state command passes through the PDB filter, so steps that need not run come
        // back with their commands cleared.
        List<ExecutionStep> steps = getPDBStateCommand( configGraph,patchTarget ,savePDBCommandModel.getActionType(), savePDBCommandModel.getPdbCommand());
        
        return steps;
    }
    
    
    /**
     * Get the execution steps to 'start PDB state'
     * 
     * @param configGraph
     * @param patchTarget
     * @param acts_on
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getStartPDBStateCommandExecutionSteps( ConfigGraph configGraph, PatchTarget patchTarget, String acts_on ) throws OPatchAutoException {
        
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        
        // Same path as saving PDB state, but with the start-state command model from PDBActions.
        PDBActions.PDBCOmmandModel startPDBCommandModel = pdbAction.getStartPDBStateCommand(configGraph, patchTarget, acts_on);
        
        List<ExecutionStep> steps = getPDBStateCommand( configGraph,patchTarget ,startPDBCommandModel.getActionType(), startPDBCommandModel.getPdbCommand());
        
        return steps;
    }
    
    /**
     * Builds the steps for a PDB state command and clears the commands of steps
     * that do not need to be executed.
     *
     * @param configGraph
     * @param patchTarget
     * @param actionType
     * @param pdbStateCommand
     * @return List<ExecutionStep> List of execution steps
     * @throws OPatchAutoException 
     */
    private List<ExecutionStep> getPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget, 
                                                    ActionType actionType, Command pdbStateCommand) throws OPatchAutoException {
        
        // Steps are expanded first; the loop below then empties any step whose commands need not
        // run, keeping the step in the list.
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType,  pdbStateCommand);
        
       
        for (ExecutionStep step : steps) {
            // Reset per step so one step's result never carries over to the next.
            boolean isRequired = true;
            
            for(ExecutionStep.Command command : step.getCommand()){

                // The version is taken from the step's acts-on target and passed to the check
                // below together with the step's home path, user and command text.
                String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());

                // Commands beginning with "echo" are not checked; they keep the previous command's
                // result, which is true for the first command of a step.
                if(!command.getValue().startsWith("echo")) {
                    PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());

                    isRequired = pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(),patchTarget,step.getRunsOnOracleHome().getPath(), step.getUser().getValue(), command.getValue(),
                            actionType.getActsOn(),version);
                }

                // One command that need not run empties the whole step; the break right after
                // clear leaves the loop over the list just cleared, so iteration does not continue
                // on the changed list.
                if (!isRequired) {
                    step.getCommand().clear();
                    break;
                }
                
            }           
        }
        
        return steps;
    }

    /**
     * Get the execution steps to 'relocate services' 
     * @return List<ExecutionStep> List of execution steps 
     * @throws OPatchAutoException
     */
    protected List<ExecutionStep> getRelocateServicesCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, 
                                                                           String acts_on, StopStartOperation operation) throws OPatchAutoException {
        // The level check avoids building the log string unless FINEST logging is on.
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("Generating steps for RelocateDatabaseServices as part of database " + operation + " operation.");
        }
        
        HashMap<CommandDetailsGenerator.ActionTypeParams,Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();

        // On STOP, database services are relocated; on STARTUP, the relocated services are stopped
        // instead, each with its own readme keys.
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
        // Built as a command action with the same manual strategy and session phase as the other
        // helpers.
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

        PatchingPhase phase = getPatchingPhase();

        Command relocateServicesCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, relocateServicesCommand);
        
        return steps;
    }
    
    /**
     * Services need to be relocated unless the session is non-rolling or an OOP prepare session
     * @param patchTarget
     * @return true if services need to be relocated
     */
    protected boolean ifServicesNeedsToBeRelocated(PatchTarget patchTarget ) {

        // Either non-rolling mode or an OOP prepare session turns relocation off; every other
        // session relocates.
        if (DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())
            || DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions())) {
           return false;
        }
        
        return true;
    }
    
    /**
     * Returns a comma-separated list of the stopped databases read from the stat file named in the command. Returns null when it fails to get the data.
     * 
     * @param command  E.g. "-s /tmp/gi_stop_stat -p /tmp/gi_stop_params cmd exited with status 1 $srvctl"
     * @return list of stopped databases, or null
     */
    protected String listOfDatabasesStopped(String command) {
        StringBuffer buff = new StringBuffer();

        // The stat file name is parsed from the command before the try, so the command must be
        // non-null.
        String listOfDBInstanceFile = getStatFileName(command);

        try {
            // Any failure from here on, such as a missing file or a line with no "-", ends in the
            // catch and gives null.
            listOfDBInstanceFile=listOfDBInstanceFile.trim();
            FileInputStream fstream = new FileInputStream(listOfDBInstanceFile);

            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(
                   new InputStreamReader(in));
            String strLine;
            // Each line is split on "-" and its second piece kept, joined with commas: lines "a-b"
            // and "c-d" give "b,d". An empty file gives an empty string, not null.
            if ((strLine = br.readLine()) != null) {
                buff.append(strLine.split("-")[1]);
            }
            while ((strLine = br.readLine()) != null) {
                buff.append("," + strLine.split("-")[1]);
            }
            in.close();

            return buff.toString();
        } catch (Exception e) {
            // ignore
        }

        return null;
    }


    /**
     * This method would return the name of stat file that has the list of databases down.
     * @param commandVal E.g. "-s /tmp/gi_stop_stat -p /tmp/gi_stop_params cmd exited with status 1 $srvctl"
     * @return name of the stat file
     */
    protected String getStatFileName(String commandVal) {
        // Reads from just after the last "-s" to the end, trimmed. For "-s /tmp/gi_stop_stat -p
        // /tmp/gi_stop_params cmd exited with status 1 $srvctl" the last "-s" is at index 0,
        // giving "/tmp/gi_stop_stat -p ...". With no "-s", lastIndexOf gives -1 and reading starts
        // at index 1.
        String statFile = commandVal.substring(commandVal.lastIndexOf("-s") + 2, commandVal.length()).trim();
        // Cuts at the first space so only the file name is kept: the example above yields
        // "/tmp/gi_stop_stat". With no space the whole remainder is the name.
        int endIndex = statFile.indexOf(" ");
        if (endIndex != -1) {
            statFile = statFile.substring(0, endIndex).trim();
        }
        return statFile;
    }
    
    /**
     * Checks whether GI patching is requested for a 12c or later database and CRS patching is not skipped.
     * @param primarypatchVersion
     * @param isCRSPatchingSkipped
     * @return true if GI patching is requested
     */
    protected boolean isGIPatchingRequestedForTwelveDB(String primarypatchVersion, boolean isCRSPatchingSkipped) {
        
         // All three must hold: a version of twelve or later, GI patching requested, and CRS
         // patching not skipped; evaluation stops at the first false.
         return DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion) &&
                DBCommandUtils.isGIPatchingRequested() &&
                !isCRSPatchingSkipped;
        
    }
    
    /**
     * Always true.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget,
            PatchActionStatus status){
        String statusMsg = null;

        // Each handled status maps to a localized key "DBShutdownStartupAction.<goal
        // name>.<kind>.message" filled with the target's reporting string; incomplete uses kind
        // "start", so a failure in a goal named g reads
        // "DBShutdownStartupAction.g.failure.message".
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString(
                    "DBShutdownStartupAction." + getCurrentGoal().getName()
                            + ".start.message",
                    patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString(
                    "DBShutdownStartupAction." + getCurrentGoal().getName()
                            + ".failure.message",
                    patchTarget.toReportingString());
            break;
        case warning:
            statusMsg = getLocalizedString(
                    "DBShutdownStartupAction." + getCurrentGoal().getName()
                            + ".warning.message",
                    patchTarget.toReportingString());
            break;
        case success:
            statusMsg = getLocalizedString(
                    "DBShutdownStartupAction." + getCurrentGoal().getName()
                            + ".success.message",
                    patchTarget.toReportingString());
            break;
        default:
            // Statuses other than these four fall back to the parent's message.
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }
        // Only the startup and shutdown goals get the tag added; other goals return the message as
        // built.
        if(getCurrentGoal().equals(StartupPhase.Goal.startup) || getCurrentGoal().equals(ShutdownPhase.Goal.shutdown)){
            statusMsg = addTag(statusMsg);
        }
        return statusMsg;
    }

}
