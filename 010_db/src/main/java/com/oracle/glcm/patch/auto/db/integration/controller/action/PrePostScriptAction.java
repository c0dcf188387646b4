/*
 * Builds and runs the execution steps that call a patch's pre-patch or post-patch shell script
 * against an Oracle home during database patching. isActionRequired narrows the parent's decision,
 * skipping the script for OOP switch sessions and for OOP sessions on a shared home when the
 * target is not the first node. getPrePostScriptSteps builds an ActionType from the stripe name,
 * target home, current goal and rollback flag. It then gets a manual-strategy command from the
 * planner's command factory and turns it into steps against the config graph. executeSteps swaps
 * the resolved patch location into every command's placeholder before handing the steps to the
 * parent.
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
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Subclasses can override getActionType, getCommandActionType, getScriptName and getpatchingPhase
 * to change the generated command while keeping the step-building and placeholder logic here.
 */
public abstract class PrePostScriptAction extends DBCommonPatchAction {

    private static final String POSTPATCH_SH = "postpatch.sh";

    private static final String PREPATCH_SH = "prepatch.sh";

    public PrePostScriptAction(Goal... goals) {
        super(goals);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);

        // A refusal from the parent is final, so the OOP checks below can only turn a required
        // action off, never on.
        if(!isActionRequired) {
            return isActionRequired;
        }

        boolean isRollbackPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());

        String patchInformation = null;

        if (isRollbackPatchID) {
            patchInformation = getPatchSession().getPatchId();
            _logger.info("Rollback patch ids ::" + patchInformation);
        }

        /* For OOP Switch Patching :  Pre-Post script should not be executed */
        if (isActionRequired && (DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())
                || (DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())
                && patchTarget.getHome().isSharedHome() && !OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)))) {
            // For example, in an OOP session on a shared home, a node that OOPSessionInfoHandler
            // does not report as first gets false, so only the first node runs the script for that
            // home.
            isActionRequired = false;
        }

        return isActionRequired;
    }

    /**
     * Returns true regardless of target or session state.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    protected List<ExecutionStep> getPrePostScriptSteps(PatchTarget patchTarget, String stripeName, String stripeTargetHome) throws OPatchAutoException {
        ActionType actionType = constructActionType(stripeName, stripeTargetHome);
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        PatchingPhase phase = getpatchingPhase();
        // The command is always requested with the MANUAL strategy, and the phase comes from
        // getpatchingPhase, so apply and rollback map to different phases.
        Command prePostScriptCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        // getsteps expands the command against the planner's config graph for this target,
        // producing the steps that executeSteps later runs.
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, prePostScriptCommand);
        return steps;
    }

    // If update is required, check against tracked patch
    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
       
        String patchLocation = DBPatchingHelper.getPatchLocation(getPatchSession());
        // When the session only generates step commands, the location stays as read from the
        // session, and the updated-location lookup is skipped.
        if (!DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
            /* Get the updated patch location if update is required, and update the value */
            if (isUpdatedPatchLocationRequired(executionSteps)) {
                patchLocation = findUpdatedPatchLocation(executionSteps, patchTarget);
            
            }
        }
        /* Replace the temp patch location placeholder with the patch location */
        String replacement = patchLocation == null ? null : Matcher.quoteReplacement(patchLocation);
        for (ExecutionStep executionStep : executionSteps) {
            List<ExecutionStep.Command> commands = executionStep.getCommand();
            for (ExecutionStep.Command cmd : commands) {
                // The placeholder value is used as a regular expression. quoteReplacement above
                // keeps any backslash or dollar sign in the path literal, so a path like /u01/a$b
                // is inserted unchanged rather than read as a group reference.
                cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), replacement));
            }
        }
        _logger.info("Updated patch location is " + patchLocation);
        // Substitution must finish before this call, because the parent runs the command values as
        // they stand.
        return super.executeSteps(executionSteps, patchTarget);
    }

    private ActionType constructActionType (String stripeName, String stripeTargetHome) {
        // argList gathers every input that CommandDetailsGenerator.generateActionType needs, keyed
        // by ActionTypeParams.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, getCommandActionType());

        String prePostScriptCommandStr = getScriptName();

        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        List<String> paramList = new ArrayList<String>();
        paramList.add(DBCommandParameters.DBHOME.getValue());
        // The parameter list pairs the DBHOME parameter name with the literal token
        // %OracleHome.path%, not with an already resolved path.
        paramList.add("%OracleHome.path%");

        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, stripeTargetHome);
        // Rollback sessions get the rollback readme title and message keys, and every other
        // session gets the apply keys.
        if (getPatchSession().isRollback()) {
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "OPatch-Rollback-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "OPatch-Rollback-Message");
        } else {
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "OPatch-Apply-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "OPatch-Apply-Message");
        }

        // commandDetails holds a single entry mapping the chosen script name to its parameter
        // list.
        commandDetails.put(prePostScriptCommandStr, paramList);

        argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
        // With the default getActionType this generates a COMMAND_ACTION type.
        ActionType actionType = CommandDetailsGenerator.generateActionType(getActionType(), argList);
        return actionType;
    }

    protected CommandDetailsGenerator.ActionTypes getActionType() {
        return CommandDetailsGenerator.ActionTypes.COMMAND_ACTION;
    }

    protected String getCommandActionType() {
        return DBCommandActionType.PrePostScript.toString();
    }

    protected String getScriptName() {
        String prePostScriptCommandStr;
        // Only the prepare goal selects prepatch.sh. Any other goal, including a null current
        // goal, falls through to postpatch.sh, because equals on the constant returns false for
        // null.
        if (OfflinePhase.Goal.prepare.equals(getCurrentGoal())) {
            prePostScriptCommandStr = PREPATCH_SH;
        } else {
            prePostScriptCommandStr = POSTPATCH_SH;
        }
        return prePostScriptCommandStr;
    }


    /**
     * Both phases use ServiceStatus.LIMITED; only the phase type follows the rollback flag.
     */
    protected PatchingPhase getpatchingPhase() {
        PatchingPhase phase = null;
        if (getPatchSession().isRollback()) {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
        } else {
            phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
        }
        return phase;
    }

    /**
     * Returns true unconditionally.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // The incomplete, failure and success keys are built as PrePostScriptAction.<goal
        // name>.<start|failure|success>.message, each with the target's reporting string. Warning
        // yields an empty string, and any other status falls back to the parent's message.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("PrePostScriptAction." + getCurrentGoal().getName() + ".start.message",
                        patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("PrePostScriptAction." + getCurrentGoal().getName() + ".failure.message",
                        patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = "";
                break;
            case success:
                statusMsg = getLocalizedString("PrePostScriptAction." + getCurrentGoal().getName() + ".success.message",
                        patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;
    }
}
