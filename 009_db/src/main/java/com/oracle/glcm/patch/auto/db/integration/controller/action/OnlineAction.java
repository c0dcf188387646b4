/*
 * Builds and runs the steps of patch actions that work on live databases: datapatch SQL steps,
 * redo-apply restart, Oracle home stop/start and PDB state changes. Each builder fills an
 * ActionTypeParams map, turns it into an ActionType, gets a MANUAL command from the PatchPlanner
 * command factory for a phase that depends on apply or rollback mode, and expands it into
 * ExecutionSteps with getsteps. The SQL and PDB builders then empty the command list of any step
 * whose database need not be touched. Later checks and executeStepsInParallel skip those steps.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PDBActions.PDBCOmmandModel;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public abstract class OnlineAction extends DBCommonPatchAction {
    /**
     * When true, a success status shows the not-required message and skips the end-of-datapatch
     * log banner; within this class it is only read, in getStatusMessage.
     */
    protected boolean sqlActionNotRequired = false;

    public OnlineAction(Goal goal) {
        super(goal);
    }

    /**
     * Starts from the inherited answer and can only turn it from true to false, never the other
     * way; an OPatchAutoException from the out-of-place checks is rethrown wrapped as a
     * PatchActionException.
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {return isActionRequired;}

        // The home is cast to HomeImpl, so the target's home must be of that type; a GIMR home
        // never gets these online steps.
        if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {

            //Skip Datapatch for GIMR Home.
            return false;
        }

        //Skip the actions for on-line phase if oop-pre pass.
        OPatchAutoOptions optAutoOptions = getPatchSession().getOptions();
        try {
            // In an out-of-place session the action is dropped during the prepare pass, or when
            // OOPSessionInfoHelper says database steps cannot run yet for this target, given
            // whether the remote switch is on. Example: out-of-place, not prepare,
            // canExecuteDBSteps true gives the inherited value.
            if (DBPatchingHelper.isOOPPatchingSession(optAutoOptions)
                    && (DBPatchingHelper.isOOPPreparePatchingSession(optAutoOptions)
                    || !OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
                    getPatchSession().getOptions().getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled())
                    )
                    )
            {
                isActionRequired = false;
            }
        } catch (OPatchAutoException ex) {
            throw new PatchActionException(ex);
        }
        return isActionRequired;
    }

    /**
     * Answers true unconditionally, so the requirement check is treated as needing only the local
     * node.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    /**
     * Runs the step through the inherited runCommand but turns a failed SQL command into a success
     * result, so a datapatch failure does not fail the whole action; any other command failure
     * propagates unchanged.
     */
    @Override
    protected ExecutionResult runCommand(PatchTarget patchTarget,
                                         ExecutionStep executionStep) throws CommandFailureException {
        ExecutionResult result = null;
        try {
            result = super.runCommand(patchTarget, executionStep);
        } catch (CommandFailureException cfex) {
            String command = cfex.getCommand();
            // A plain substring test: any command text containing "datapatch" or ".sql" anywhere
            // counts as a SQL command, for example a path like "/u01/x/datapatch -verbose".
            if (command.indexOf("datapatch") != -1 ||
                    command.indexOf(".sql") != -1) {
                // The warning names the session kind: the rolled-back wording in a rollback
                // session, otherwise the applied wording.
                String session = getPatchSession().isRollback() ? getLocalizedString(
                        "rolledback.session.value") : getLocalizedString(
                        "applied.session.value");
                Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", command, session));

                // The replacement result holds a single SUCCESS entry that carries the exception
                // message as both its output and error text, plus the failed command, so the
                // failure text stays visible to readers of the result.
                result = new ExecutionResult(new ArrayList<>());
                result.addCommandResult(
                        result.new CommandExecutionResult(ExecutionResult.ExecutionStatus.SUCCESS,
                                cfex.getMessage(), cfex.getMessage(), cfex.getCommand()));
            } else {
                // Non-SQL failures are rethrown so the caller still sees them as command failures.
                throw cfex;
            }
        }
        return result;
    }

    /**
     * Builds the StartRedoApply command steps for the given acts-on target type, with the
     * Start-Recover-Managed readme title and message keys, in the main apply or rollback phase
     * with limited service.
     */
    protected List<ExecutionStep> getStartRedoApplyCommandExecutionSteps(ConfigGraph configGraph,
                                                                         PatchTarget patchTarget, String commandTag, String actsOn) throws OPatchAutoException {

        HashMap<ActionTypeParams, Object> argList = new HashMap<>();
        argList.put(ActionTypeParams.TYPE, DBCommandActionType.StartRedoApply.toString());
        argList.put(ActionTypeParams.ACTS_ON, actsOn);
        // The command tag is only put into the map when given; a null tag leaves the key absent
        // rather than mapped to null.
        if (commandTag != null) {
            argList.put(ActionTypeParams.COMMAND_TAG, commandTag);
        }
        argList.put(ActionTypeParams.README_TITLE_KEY, "Start-Recover-Managed-Title");
        argList.put(ActionTypeParams.README_MSG_KEY, "Start-Recover-Managed-Message");

        //Generate an action type.
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

        // Unlike the SQL steps, redo apply is placed in the main patching phase (services
        // LIMITED), not the post phase.
        PatchingPhase phase = getPatchingPhase();

        Command startRedoApplyCommand =
                PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

        List<ExecutionStep> steps =
                getsteps(configGraph, patchTarget, actionType, startRedoApplyCommand);
        return steps;
    }

    /**
     * Chooses the readme title from the command type and delegates. Example: SqlPatchRollback
     * gives "SQL-Rollback-Step-Title", SqlPatchSwitchback gives "SQL-Rollback-ClonedHome", and any
     * other type, including apply, keeps "SQL-Step-Title".
     */
    protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph,
                                                                   PatchTarget patchTarget, String commandType, String acts_on,
                                                                   boolean actsOnClone) throws OPatchAutoException {
        String readMeTitle = "SQL-Step-Title";
        if (DBCommandActionType.SqlPatchRollback.toString().equals(commandType)) {
            readMeTitle = "SQL-Rollback-Step-Title";
        } else if (DBCommandActionType.SqlPatchSwitchback.toString().equals(
                commandType)) {
            readMeTitle = "SQL-Rollback-ClonedHome";
        }

        return getSQLpatchCommandExecutionSteps(configGraph, patchTarget, commandType,
                acts_on, readMeTitle, actsOnClone);
    }

    /**
     * Builds SQL patch steps in the post phase, then empties each SqlPatch step whose database
     * does not need datapatch; the caller can detect this with isSQLCOmmandAvailable, and
     * executeStepsInParallel skips such steps.
     */
    protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph,
                                                                   PatchTarget patchTarget, String commandType, String acts_on,
                                                                   String readmeTitle, boolean actsOnClone) throws OPatchAutoException {
        HashMap<ActionTypeParams, Object> argList = new HashMap<>();
        argList.put(ActionTypeParams.TYPE, commandType);
        argList.put(ActionTypeParams.ACTS_ON, acts_on);
        // The acts-on-clone flag is passed as a Boolean value, unlike the other entries, which are
        // strings.
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        argList.put(ActionTypeParams.README_TITLE_KEY, readmeTitle);

        //Generate an action type.
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);

        // SQL steps belong to the post-apply or post-rollback phase, where services are expected
        // UP, because datapatch needs running instances.
        PatchingPhase phase = getPostPatchingPhase();

        Command sqlPatchApplyCommand =
                PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

        List<ExecutionStep> steps =
                getsteps(configGraph, patchTarget, actionType, sqlPatchApplyCommand);

        //drop the commands of a SqlPatch step when datapatch is not required
        //for its database
        for (ExecutionStep step : steps) {
            // Only steps whose automation action type begins with "SqlPatch" are filtered; other
            // steps from getsteps are returned untouched.
            if (step.getAutomationAction()
                    .getType()
                    .startsWith("SqlPatch")) {
                for (ExecutionStep.Command command : step.getCommand()) {
                    // The version comes from the step's acts-on target, so it is the same for
                    // every command of one step.
                    String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
                    // Only commands that set both ORACLE_HOME= and ORACLE_SID= are checked, since
                    // isDataPatchRequired derives the instance name from the command text; other
                    // commands never cause the step to be emptied.
                    if (isCommandContainsDBInformation(command.getValue())) {
                        if (!isDataPatchRequired(patchTarget, step.getRunsOnOracleHome().getPath(), step.getHost().getName(), step.getUser().getValue(), command.getValue(), acts_on, version)) {
                            // Clearing the list, rather than removing the step, keeps the step in
                            // the returned list but leaves it with nothing to run.
                            step.getCommand().clear();
                            break;//no need to process other commands in that step
                        }
                    }
                }
            }
        }
        return steps;
    }

    /**
     * True only when both environment settings appear somewhere in the command text; their order
     * and position do not matter.
     */
    private boolean isCommandContainsDBInformation(String command) {
        return (command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID="));
    }

    /**
     * Post phase with services UP: POST_ROLLBACK in a rollback session, otherwise POST_APPLY.
     */
    protected PatchingPhase getPostPatchingPhase() {
        PatchingPhase phase = null;
        if (getPatchSession().isRollback())
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.POST_ROLLBACK, ServiceStatus.UP);
        else
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.POST_APPLY, ServiceStatus.UP);
        return phase;
    }

    /**
     * Main phase with services LIMITED: ROLLBACK in a rollback session, otherwise APPLY.
     */
    protected PatchingPhase getPatchingPhase() {
        PatchingPhase phase = null;
        if (getPatchSession().isRollback())
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
        else
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
        return phase;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Returns false for a null or empty list. Otherwise only the first step whose type starts with
     * "SqlPatch" decides: false when its command list is null or empty. When no such step exists
     * the answer stays true.
     */
    protected boolean isSQLCOmmandAvailable(List<ExecutionStep> steps) {
        boolean isAvailable = true;
        if (steps == null || steps.isEmpty()) {
            isAvailable = false;
        } else {
            for (ExecutionStep step : steps) {
                if (step.getAutomationAction()
                        .getType()
                        .startsWith("SqlPatch")) {
                    List<ExecutionStep.Command> commandList = step.getCommand();
                    if (commandList == null || commandList.isEmpty()) {
                        isAvailable = false;
                    }
                    // Stops at the first SqlPatch step whatever its outcome, so later SqlPatch
                    // steps are never inspected.
                    break;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Maps the status to a localized message built from the session wording and the target's
     * reporting string; incomplete logs a begin banner, while warning and success log an end
     * banner.
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        String formatStr = "\n********************\n";
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("OnlineAction.start.message",
                        getSessionString(), patchTarget.toReportingString());
                _logger.info(formatStr + "Begin Datapatch on " + patchTarget.toReportingString() + formatStr);
                break;

            case failure:
                statusMsg = getLocalizedString("OnlineAction.failure.message",
                        getSessionString(), patchTarget.toReportingString());
                break;

            case warning:
                statusMsg = getLocalizedString("OnlineAction.warning.message",
                        getCompletedSessionString(), patchTarget.toReportingString());
                _logger.info(formatStr + "End Datapatch on " + patchTarget.toReportingString() + formatStr);
                break;

            case success:
                // A success with the not-required flag set uses a message without session or
                // target arguments.
                if (!sqlActionNotRequired) {
                    statusMsg = getLocalizedString("OnlineAction.success.message",
                            getCompletedSessionString(), patchTarget.toReportingString());
                    _logger.info(formatStr + "End Datapatch on " + patchTarget.toReportingString() + formatStr);
                } else {
                    statusMsg = getLocalizedString("OnlineAction.notrequired.message");
                }
                break;
            default:
                // Statuses not handled here fall back to the inherited message.
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        // Every branch, including the inherited one, passes through addTag before returning.
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }

    /**
     * Present-tense session wording, rollback or apply, used for start and failure messages.
     */
    private String getSessionString() {
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString(
                "rollback.value") : getLocalizedString("apply.value");
        return sessionVal;
    }

    /**
     * Past-tense session wording, rolled back or applied, used for warning and success messages.
     */
    private String getCompletedSessionString() {
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString(
                "rolledback.session.value") : getLocalizedString(
                "applied.session.value");
        return sessionVal;
    }

    /**
     * Decides whether datapatch should run for the instance named in the command. It starts by
     * assuming the database is up, refines that from live checks and options, skips standby
     * databases, and writes metadata warnings when the database is down or norestart is set.
     */
    private boolean isDataPatchRequired(PatchTarget target, String homePath, String host, String user, String command, String actOn, String version) {
        boolean isRequired = true;

        String instName = DBPatchingUtil.getInstNameUsingCommand(command);
        boolean isDBUp = true;
        String dbname = "";
        // An acts-on value of exactly "SIDatabase" means a single-instance database; every other
        // value is handled as RAC.
        if (actOn.equals("SIDatabase")) {
            dbname = DBPatchingUtil.getSIDBNameFromInstancename(instName, target);
            // With a static configuration no liveness check is made, so the database is assumed
            // up.
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                isDBUp = DBPatchingUtil.isDBUpOnSIHA(homePath, dbname, user, target, version);
            }
        } else {//RAC db

            dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName, target);
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                // RAC One Node databases use their own liveness check on the target's host; other
                // RAC databases check the instance on that host.
                if (DBPatchingUtil.isRACOneDB(dbname)) {
                    isDBUp = DBPatchingUtil.isRACOneDBUp(homePath, dbname, target.getHost().getHost(), user, target, version);
                } else {
                    isDBUp = DBPatchingUtil.isDBInstanceUp(homePath, dbname, target.getHost().getHost(), user, target, version);
                }
            }
        }

        // Read before the try block, so norestart affects the result even when reading later
        // options fails.
        boolean isNoRestart = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());

        try {
            // A standby database returns false immediately after a skip report, so neither
            // metadata warning is written for it.
            if (DBPatchingHelper.isStandByDatabase(dbname, getPatchSession().getOptions(), actOn)) {
                Reporting.report(addTag(getLocalizedString("PrereqAction.command.standby.skipped", dbname)));
                return false;
            }
            Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
            Boolean isSidb = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).getValue());
            // SIDB_ONLY replaces the liveness result with the shard property of the first
            // SIDatabase in the system instance: "Y" in any letter case means up, anything else
            // down.
            if (isSidbOnly) {
                SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
                List<?> siDatabases = systemInstance.getTargetsOfType(SIDatabase.class);
                // Assumes at least one SIDatabase target exists when SIDB_ONLY is true.
                SIDatabase siDatabase = (SIDatabase) siDatabases.get(0);
                String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
                if ("Y".equalsIgnoreCase(sidbDbUp)) {
                    isDBUp = true;
                } else {
                    isDBUp = false;
                }
            } else if (getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled()) {
                _logger.info("SIDB switch enabled");
                isDBUp = true;
            }

            // When the SIDB option value parses as true, the session-wide SIDB-down flag decides
            // last, overriding both branches above.
            if (isSidb != null && isSidb == true) {
                isDBUp = !SessionData.getInstance().getIsSIDBDown();
                _logger.info("isDBUp " + isDBUp);
            }

        } catch (OPatchAutoException ex) {
            // A failure reading options is only logged; isDBUp keeps whatever the live checks set
            // and execution continues.
            _logger.warning("Exception while reading opatchauto options :  " + ex.getMessage());
        }

        // Example: database up with norestart set gives true && !true = false, and one warning of
        // type 0 follows below.
        isRequired = isDBUp && !isNoRestart;
        _logger.info("Is SQL patching required = " + isRequired);

        // Both warnings can be written for one command when the database is down and norestart is
        // set.
        if (!isDBUp) {
            //Write the DB down message to Metadata
            generateSqlPatchWarning(target, 1, command, homePath, host, user, instName, dbname);
        }
        if (isNoRestart) {
            //Write the NoRestart warning message to Metadata
            generateSqlPatchWarning(target, 0, command, homePath, host, user, instName, dbname);
        }

        return isRequired;
    }

    /**
     * Builds a WARNING text and stores it as a patching_warning summary for the target. Type 0
     * adds the norestart sentence in front; any other type, such as the 1 passed for a down
     * database, adds nothing there.
     */
    private void generateSqlPatchWarning(PatchTarget patchTarget, int warnType, String command, String oh, String host, String owner, String instName, String dbname) {
        StringBuilder buff = new StringBuilder("[WARNING] ");

        if (warnType == 0) {
            buff.append("The database instances will not be brought up under the 'norestart' option. ");
        }
        // Logs the command at INFO level so it can be rerun manually, as the warning text asks.
        _logger.log(Level.INFO, "Executing command:\n" + command);

        // RAC One Node databases get manual-run guidance that includes the srvctl status command
        // for finding the running node.
        if (DBPatchingUtil.isRACOneDB(dbname)) {
            buff.append("This is a RACOne Database.");
            buff.append(" After completing patching on all the nodes, apply the datapatch step manually on the node where database instance is running.");
            buff.append(" Please refer to the log file for more details.\n");
            buff.append(" To find out the node where database instance is running, execute the following command,\n");
            buff.append("$ORACLE_HOME/bin/srvctl status database -d ");
            buff.append(dbname);

        } else {

            // For other databases the verb follows the session mode: analyze takes precedence over
            // rollback, and apply is the default.
            buff.append("The database instance '").append(instName);
            buff.append("' from '").append(oh).append("', in host'").append(host);
            buff.append("' is not running. SQL changes, if any,  will not be " + (getPatchSession().isAnalyze()
                    ? "analyzed." : getPatchSession().isRollback() ? "rolled back." : "applied."));
            buff.append("\nTo " + (getPatchSession().isAnalyze() ? "analyze" : (getPatchSession().isRollback() ? "roll back" : "apply"))
                    + " the SQL changes, bring up the database instance and run the command manually from any one node ");
            buff.append("(run as ").append(owner).append(").\n");
            buff.append("Refer to the readme to get the correct steps for applying the sql changes.\n");
        }

        //Publish warning to MetaData Store
        DBPatchingSummaryCreator summaryCreator = getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
        // The summary is only stored when the target's product type is among the supported product
        // types; otherwise the text is built but discarded.
        if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
            summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, buff.toString());
        }
    }

    /**
     * Builds lifecycle steps that stop or start the oracle.server stripe of the given target home
     * with the requested service status, depending on OracleHome targets, in the main phase with
     * limited service.
     */
    protected List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
                                                                              PatchTarget patchTarget, String commandType, String targetHome, ServiceStatus status,
                                                                              String acts_on, String readMeTitleKey, String readMeMsgKey) throws OPatchAutoException {

        HashMap<ActionTypeParams, Object> argList = new HashMap<>();
        argList.put(ActionTypeParams.TYPE, commandType);
        argList.put(ActionTypeParams.ACTS_ON, acts_on);
        argList.put(ActionTypeParams.SERVICE_STATUS, status);
        // The stripe name is fixed, so these steps always address the oracle.server component of
        // the target home.
        argList.put(ActionTypeParams.STRIPE_NAME, "oracle.server");
        argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        List<String> dependency_type = new ArrayList<>();
        dependency_type.add("OracleHome");
        argList.put(ActionTypeParams.DEPENDENCY_TYPE, dependency_type);
        argList.put(ActionTypeParams.README_TITLE_KEY, readMeTitleKey);
        argList.put(ActionTypeParams.README_MSG_KEY, readMeMsgKey);

        //Generate an action type.
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.LIFECYCLE_ACTION, argList);

        // Uses the main patching phase, LIMITED service, like redo apply.
        PatchingPhase phase = getPatchingPhase();

        Command stopStartOracleHomeCommand =
                PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

        List<ExecutionStep> steps =
                getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);
        return steps;
    }

    /**
     * Gets the start-PDB command model from a PDBActions built for the session's rollback mode,
     * then expands it and drops unneeded commands through getPDBStateCommand.
     */
    protected List<ExecutionStep> getStartPDBStateCommandExecutionSteps(ConfigGraph configGraph,
                                                                        PatchTarget patchTarget, String acts_on) throws OPatchAutoException {
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBCOmmandModel startPDBCommandModel =
                pdbAction.getStartPDBStateCommand(configGraph, patchTarget, acts_on);

        List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, startPDBCommandModel.getActionType(), startPDBCommandModel.getPdbCommand());
        return steps;
    }

    /**
     * Same flow as the start variant, but with the upgrade-PDB command model from PDBActions.
     */
    protected List<ExecutionStep> getUpgradePDBStateCommandExecutionSteps(ConfigGraph configGraph,
                                                                          PatchTarget patchTarget, String acts_on) throws OPatchAutoException {
        PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
        PDBCOmmandModel startPDBCommandModel =
                pdbAction.getUpgradePDBStateCommand(configGraph, patchTarget, acts_on);

        List<ExecutionStep> steps = getPDBStateCommand(configGraph, patchTarget, startPDBCommandModel.getActionType(), startPDBCommandModel.getPdbCommand());
        return steps;
    }

    /**
     * True when at least one step still has a non-null, non-empty command list after filtering; a
     * null or empty list gives false.
     */
    protected boolean isSQLUpgrdeModeCommandRequired(List<ExecutionStep> steps) {

        boolean isRequired = false;

        if (steps != null) {
            for (ExecutionStep step : steps) {
                if (step.getCommand() != null && step.getCommand().size() > 0) {
                    isRequired = true;
                }
            }

        }

        _logger.info("Is sql upgrde mode commands required: " + isRequired);

        return isRequired;
    }

    /**
     * Expands the PDB command into steps, then empties any step in which PDBActions reports that a
     * non-echo command need not run.
     */
    protected List<ExecutionStep> getPDBStateCommand(ConfigGraph configGraph,
                                                     PatchTarget patchTarget, ActionType actionType, Command pdbStateCommand) throws OPatchAutoException {

        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, pdbStateCommand);

        //drop the commands of a step when its PDB command need not be executed
        for (ExecutionStep step : steps) {
            // Reset to true for each step; within a step the value carries over, so an echo
            // command after a skipped command also ends the step.
            boolean isRequired = true;
            for (ExecutionStep.Command command : step.getCommand()) {
                String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
                // Commands starting with "echo" are not checked and do not change the decision.
                if (!command.getValue().startsWith("echo")) {
                    PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
                    isRequired = pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(),
                            patchTarget, step.getRunsOnOracleHome().getPath(), step.getUser().getValue(),
                            command.getValue(), actionType.getActsOn(), version);
                }
                // The first command judged unnecessary empties the whole step, including commands
                // already looked at.
                if (!isRequired) {
                    //Clear the step's commands so that a step with no
                    //execution commands is ignored.
                    step.getCommand().clear();
                    break;//no need to process other commands in that step
                }
            }
        }
        return steps;
    }



    /**
     * Runs the steps at the same time, one thread per step (the commands of a step one after the
     * other), as the target's host credential. The result fails when a step failed, with the error
     * summary of each failed step as details. With -generatesteps the steps are only written.
     */
    protected PatchActionResult executeStepsInParallel(List<ExecutionStep> steps, PatchTarget patchTarget)
            throws OPatchAutoException {
        // In generate-steps mode the steps go to executeSteps instead, and no threads are started.
        if (DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
            return executeSteps(steps, patchTarget);
        }
        // One credential, looked up by the target's host name, is shared by all threads.
        Credential cred = getPatchSession().getCredentialManager().getCredential(patchTarget.getHost().getHost());
        List<ExecutionThread> threads = new ArrayList<ExecutionThread>();
        for (ExecutionStep step : steps) {
            // Steps emptied by the SQL or PDB filters, or with a null command list, get no thread.
            if (step.getCommand() == null || step.getCommand().isEmpty()) {
                continue;
            }
            ExecutionThread thread = new ExecutionThread(step, cred, _logger);
            threads.add(thread);
            thread.start();
        }
        List<String> details = new ArrayList<String>();
        // Joins the threads in start order; a thread's outcome is read only after its join
        // returns.
        for (ExecutionThread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupted wait restores the interrupt flag and aborts with an exception;
                // threads not yet joined are not waited for.
                Thread.currentThread().interrupt();
                throw new OPatchAutoException(e.getMessage(), e);
            }
            if (!thread.successfull) {
                details.add(generateErrorSummary(patchTarget, thread.getStep(), thread.getCommand(),
                        thread.normalMsg, thread.errorMsg).toString());
            }
        }
        // Example: three threads with one failure give a failure result with one detail entry; no
        // threads at all give success.
        PatchActionResult result = new PatchActionResult(details.isEmpty() ? PatchActionStatus.success : PatchActionStatus.failure);
        if (!details.isEmpty()) {
            result.setDetails(details);
        }
        return result;
    }
}
