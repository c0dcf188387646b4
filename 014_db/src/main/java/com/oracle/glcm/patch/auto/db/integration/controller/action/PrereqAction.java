/*
 * Runs prerequisite checks on database and grid homes, building DB command steps through the patch
 * planner and running them with the inherited step executor. isActionRequired narrows the
 * inherited decision per target, and generateSteps plans nothing itself; the protected builders
 * produce SPFile and datapatch steps. While steps run, runCommand turns a failing datapatch
 * command into a reported warning with a success result. In analyze sessions, createSummaryDetails
 * collects failures of other commands into analysisSummary. executeSteps puts that list on the
 * result, and postExecute stores the joined details as the analyze summary when patch tracking is
 * active.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public abstract class PrereqAction extends DBCommonPatchAction {

    /**
     * Failure texts collected by createSummaryDetails in analyze sessions. It stays null until the
     * first failure, so executeSteps replaces result details only when at least one entry exists.
     * No method here clears it, so entries add up across runs on the same instance.
     */
    private List<String> analysisSummary = null;

    public PrereqAction ( final Goal goal) {
        super(goal);
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    /**
     * Only ever narrows the inherited decision. GIMR homes are always excluded, and database homes
     * are excluded when skipDeployInitSession holds for the session options and current goal. An
     * OPatchAutoException while reading those options is rethrown wrapped in PatchActionException.
     */
    @Override
    public boolean isActionRequired ( final PatchTarget patchTarget) throws PatchActionException {

        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired){
            return isActionRequired;
        }
        // The cast requires the target's home to be a HomeImpl; any other implementation ends in
        // ClassCastException.
        if (((HomeImpl)patchTarget.getHome()).isGIMRHome()){
            return false;
        }

        if (DBPatchingHelper.isDatabaseHomeTarget(patchTarget)) {
            try {
                if (DBPatchingHelper.skipDeployInitSession(getPatchSession().getProductSupportManager().getOptions(), getPatchSession().getCurrentGoal())) {
                    isActionRequired = false;
                }
            } catch (OPatchAutoException e) {
                 throw new PatchActionException(e);
            }
        }

        return isActionRequired;
    }

    /**
     * Delegates to the inherited runner, then records analyze-mode failures from the result. A
     * CommandFailureException propagates unless its command text contains "datapatch". In that
     * case a warning naming the command is reported and a one-entry SUCCESS result is returned, so
     * a failing SQL patch step never fails the prerequisite. createSummaryDetails is not called
     * for this substitute result.
     */
    @Override
    protected ExecutionResult runCommand(PatchTarget patchTarget, ExecutionStep executionStep) 
            throws CommandFailureException {
        ExecutionResult result =  null;

        try {
            result = super.runCommand(patchTarget, executionStep);
            createSummaryDetails(executionStep, result);
        }
        catch (CommandFailureException e) {
            String command= e.getCommand();
            // If it is not 'datapatch' command, just raise the exception
            if (command.indexOf("datapatch") == -1) 
                throw e;

            // As executing datapatch command failed, add a log message and return command execution success.
            String session = getLocalizedString("analyzed.session.value"); 
            Reporting.report(getLocalizedString(
                "SQLAction.sql.patch.warning", command, session));

            // The exception message serves as both output and error text of the synthetic entry,
            // and the failed command string is kept as its command.
            result = new ExecutionResult (new ArrayList<ExecutionResult.CommandExecutionResult>());
            result.addCommandResult(result.new CommandExecutionResult(
                ExecutionResult.ExecutionStatus.SUCCESS, 
                e.getMessage(), e.getMessage(), e.getCommand()));
        }

        return result;
    }

    /**
     * Appends a newline and the short text from processCommandFailure to the inherited summary.
     * That text is the log file path when the output names one, otherwise the error or the output.
     */
    @Override
    protected StringBuilder generateErrorSummary(final PatchTarget target, final ExecutionStep step,
            final String command, final String commandOutPut, final String errorMessage) {
        final StringBuilder builder = super.generateErrorSummary(target, step, command, commandOutPut, errorMessage);
        builder.append("\n"
                + processCommandFailure(command, step.getAutomationAction().getType(), commandOutPut, errorMessage));
        return builder;
    }

    /**
     * The inherited executor produces the result; details are overwritten with analysisSummary
     * only when it holds entries, otherwise the inherited details are kept.
     */
    protected PatchActionResult executeSteps(
            List<ExecutionStep> executionSteps, PatchTarget patchTarget)
            throws OPatchAutoException {

        PatchActionResult result = super.executeSteps(executionSteps, patchTarget);

        // Report all the summary of failures in analyze mode
        if (analysisSummary != null && !analysisSummary.isEmpty()) {
            result.setDetails(analysisSummary);
        }

        return result;
    }

    /**
     * Runs the inherited post-processing first and stops on a failed result. Otherwise every
     * detail string is concatenated without separators and stored under SummaryID.patching_analyze
     * for the target. Nothing is stored when details are null or empty, or when the session has no
     * patch tracking. The summary creator is fetched before those checks, so the "db" product
     * support must be a DBProductSupport even when nothing is stored.
     */
    public void postExecute(final PatchTarget patchTarget, final PatchActionResult patchActionResult) throws OPatchAutoException{
        super.postExecute(patchTarget, patchActionResult);
        if (patchActionResult.isFailure()) {
            return;
        }

        DBPatchingSummaryCreator summaryCreator = ((DBProductSupport)getPatchSession().getProductSupportManager().getProductSupport("db")).getDBPatchingSummaryCreator(getPatchSession().getCommand());
        final StringBuilder summary = new StringBuilder();
        if (patchActionResult.getDetailsList() != null && !patchActionResult.getDetailsList().isEmpty() ) {
            if(getPatchSession().getPatchTracking() != null){
                for (String tmp: patchActionResult.getDetailsList()){
                    summary.append(tmp);
                }
                summaryCreator.storePatchingSummary(1, SummaryID.patching_analyze, patchTarget, summary.toString());
            }

        }
    }


    /**
     * Returns an empty mutable list, so this class plans no commands on its own.
     */
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException {
        return new ArrayList<>();
    }


    /**
     * Builds a SPFilePreReqForUpgradeMode command action for the given acts_on target type in the
     * PRE_REQ phase with services up. It gets the MANUAL-strategy command from the planner's
     * command factory and expands it over the config graph with getsteps.
     */
    protected List<ExecutionStep> getSPFilePreReqCommandExecutionSteps(final ConfigGraph configGraph, final PatchTarget patchTarget, String acts_on)
            throws OPatchAutoException {
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList =
                new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,
                DBCommandActionType.SPFilePreReqForUpgradeMode.toString());
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,
                "SQL-SPFile-PreReq-For-UpgradeMode-Title");
        ActionType actionType = CommandDetailsGenerator.generateActionType(
                CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(
                PhaseType.PRE_REQ, ServiceStatus.UP);
        Command versionCommand =
                PatchPlanner.getInstance().getCommandFactory().getCommand(
                        actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType,
                versionCommand);
        return steps;
    }

    /**
     * Same planning path as the SPFile builder, but with the caller's action type and a single
     * datapatch command with no parameters. The resulting steps are then pruned against the live
     * database state. A pruned step stays in the returned list with an empty command list, so
     * callers still see it.
     */
    protected List<ExecutionStep> getSQLpatchApplyCommandExecutionSteps(
            final ConfigGraph configGraph, final PatchTarget patchTarget,
            String commandType, String acts_on) throws OPatchAutoException {
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList =
                new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);

        Map<String, List<String>> commandDetails =
                new HashMap<String, List<String>>();
        List<String> paramList = new ArrayList<String>();
        String sqlApplyPatchCommandStr = "%OracleHome.path%/OPatch/datapatch";
        commandDetails.put(sqlApplyPatchCommandStr, paramList);
        argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS,
                commandDetails);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,
                "SQL-Step-Analyze-Title");

        ActionType actionType = CommandDetailsGenerator.generateActionType(
                CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(
                PhaseType.PRE_REQ, ServiceStatus.UP);
        Command sqlPatchApplyCommand =
                PatchPlanner.getInstance().getCommandFactory().getCommand(
                        actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType,
                sqlPatchApplyCommand);

        // If the database state does not require the sql patch command, the
        // command list of the step is cleared.
        // Condition for the filtering of step would be
        // 1) ActionType of the step starts with SqlPatch
        // 2) Command in the step is "datapatch"
        // 3) It is not required to run the command as decided by isSQLCommandRequired
        for (ExecutionStep step : steps) {
            
            if (step.getAutomationAction().getType().startsWith("SqlPatch")) {
                for (ExecutionStep.Command command : step.getCommand()) {
                    // The version depends only on the step's acts-on target, so it is the same for
                    // every command in the step.
                    String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());

                    // Only commands carrying ORACLE_HOME and ORACLE_SID are checked
                    if (isCommandContainsDBInformation(command.getValue()) && command.getValue().indexOf("datapatch") != -1) {
                        // No need to run "datapatch" on the respective target
                        if (!isSQLCommandRequired(patchTarget, step.getRunsOnOracleHome().getPath(),
                                step.getUser().getValue(), command.getValue(), acts_on, version)) {
                            // Clearing drops every command of the step, not just the datapatch
                            // one. The break is required because the loop is iterating this same
                            // list, and with standard java.util lists, continuing after the clear
                            // would throw ConcurrentModificationException.
                            step.getCommand().clear();
                            break;
                        }
                    }
                }
            }
        }
        return steps;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isAnalyzeSupported() {
        return true;
    }

    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    /**
     * Maps the four common statuses to PrereqAction message keys filled with the target's
     * reporting string; any other status uses the inherited message.
     */
    @Override
    public String getStatusMessage(final PatchTarget patchTarget,
                                   final PatchActionStatus status) {
        String statusMsg = null;

        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("PrereqAction.start.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("PrereqAction.failure.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("PrereqAction.warning.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("PrereqAction.success.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }

        return statusMsg;
    }

    /**
     * Takes the instance name from the command text and resolves a database name: a
     * single-instance lookup when actOn is exactly "SIDatabase", otherwise a RAC lookup. Liveness
     * is probed only for dynamic configurations with a resolved name; RAC One databases use their
     * own check, and other RAC databases are checked for an instance on the target host. The
     * command is not required for a standby database, for a known instance with no database name,
     * or for a database found down. Example: a dynamic RAC target whose instance probe reports
     * down returns false.
     */
    private boolean isSQLCommandRequired(PatchTarget target, String homePath, String user, String command, String actOn,
            String version) {
        boolean isRequired = true;
        String instName = DBPatchingUtil.getInstNameUsingCommand(command);
        // Defaults to up, so static configurations and unresolved names never veto on liveness
        // grounds.
        boolean isDBUp = true;

        String dbname = "";
        if (actOn.equals("SIDatabase")) {
            dbname = DBPatchingUtil.getSIDBNameFromInstancename(instName, target);
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())
                    && !StringUtil.isNullOrEmpty(dbname, true))
                isDBUp = DBPatchingUtil.isDBUpOnSIHA(homePath, dbname, user, target, version);
        } else {
            dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName, target);
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())
                    && !StringUtil.isNullOrEmpty(dbname, true)) {
                if (DBPatchingUtil.isRACOneDB(dbname))
                    isDBUp = DBPatchingUtil.isRACOneDBUp(homePath, dbname, target.getHost().getHost(), user, target,
                            version);
                else
                    isDBUp = DBPatchingUtil.isDBInstanceUp(homePath, dbname, target.getHost().getHost(), user, target,
                            version);
            }
        }
        // A failure while reading options is only logged, so the standby test then leaves
        // isRequired unchanged.
        try {
            if (DBPatchingHelper.isStandByDatabase(dbname, getPatchSession().getOptions(), actOn)) {
                Reporting.report(addTag(getLocalizedString("PrereqAction.command.standby.skipped", dbname)));
                isRequired = false;
            }
        } catch (OPatchAutoException e) {
            _logger.warning("Exception while getting opatchauto options :  " + e.getMessage());
        }

        // No database name is found for an instance that is not running
        if (StringUtil.isNullOrEmpty(dbname, true) && instName != null) {
            _logger.log(Level.INFO, "Database instance " + "\"" + instName + "\"" + " is not running.");
            isRequired = false;
        }

        // Skip when the database is not up
        if (!isDBUp) {
            _logger.log(Level.INFO, "Database " + "\"" + dbname + "\"" + " is not running. ");
            isRequired = false;
        }

        return isRequired;
    }

    /**
     * Both "ORACLE_HOME=" and "ORACLE_SID=" must appear as substrings; either one alone gives
     * false.
     */
    private boolean isCommandContainsDBInformation(String command) {
        return (command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID="));
    }

    /**
     * The result always starts with a newline. The extracted log path takes priority, then the
     * error message, with the raw output used only when the error message is null or empty.
     */
    private String processCommandFailure(String command, String type, String outputMsg,
                                         String errorMsg) {

        StringBuffer errorBuff = new StringBuffer();
        errorBuff.append("\n");


        // 20 is the length of "Log file location" plus three characters, presumably ": " and a
        // separator. The +4 keeps ".log" in the result. For example, "Log file location: /a/b.log"
        // gives "/a/b.log". When no ".log" follows the marker, the messages are used as they are.
        if (outputMsg != null && (outputMsg.indexOf("Log file location") != -1)
                && outputMsg.indexOf(".log", 20 + outputMsg.indexOf("Log file location")) != -1) {
            errorBuff.append(getLocalizedString("PatchAction.log.summary",
                    outputMsg.substring(20 + outputMsg.indexOf("Log file location"),
                            4 + outputMsg.indexOf(".log", 20 + outputMsg.indexOf("Log file location")))));
        } else if (StringUtil.isNullOrEmpty(errorMsg)) {
            errorBuff.append(outputMsg);
        } else {
            errorBuff.append(errorMsg);
        }

        return errorBuff.toString();
    }

    /**
     * Acts only in analyze sessions, and a null result is ignored. For each FAILURE entry whose
     * step action type does not start with "SqlPatch", one entry is added: the command message,
     * the failure-summary header and the processCommandFailure text. SqlPatch steps are left out
     * because their datapatch failures are already reported as warnings.
     */
    private void createSummaryDetails ( final ExecutionStep step, 
                                        final ExecutionResult result) {
        if (result != null) {
            for (ExecutionResult.CommandExecutionResult commandStatus : result.getResultList()) {
                ExecutionResult.ExecutionStatus status = commandStatus.getStatus();

                if (getPatchSession().isAnalyze()) {
                    if (status == ExecutionResult.ExecutionStatus.FAILURE && !step.getAutomationAction().getType().startsWith("SqlPatch")) {
                        // The list is created on first use; executeSteps relies on it staying null
                        // when nothing failed.
                        if (analysisSummary == null) {
                            analysisSummary = new ArrayList<String> ();
                        }
                        StringBuilder errorDetails = new StringBuilder();
                        errorDetails.append(getLocalizedString(
                            "PrereqAction.command.message", commandStatus.getCommand()));
                        errorDetails.append(getLocalizedString(
                            "PrereqAction.command.failure.summary"));
                        errorDetails.append(processCommandFailure(
                            commandStatus.getCommand(), step.getAutomationAction().getType(),
                            commandStatus.getMessage(), commandStatus.getErrorMessage()));
                        analysisSummary.add(errorDetails.toString());
                    }
                }
            }
        }
    }
}
