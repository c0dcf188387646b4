/*
 * Moves a single-instance database from its current Oracle home to the out-of-place clone home
 * during product patching. generateSteps chooses the steps by the home's version. A home at 23 or
 * later gets one shell step that runs dbca from the clone home. An older home gets moveDB steps
 * from the command factory, built for a manual run in the MIGRATE phase with services up. Every
 * step then goes through runCommand, which checks the database-to-home map and skips the run once
 * a database already points at the clone.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop.sidb;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SIDBSwitchAction extends DBCommonPatchAction
{
    public SIDBSwitchAction() {
        super(OnlinePhase.Goal.product_patching);
    }
    
    public boolean isActionRequiredLocalOnly() {
        return true;
    }
    
    /**
     * Returns true for every target, so every home below 23 takes the moveDB branch in
     * generateSteps.
     */
    private boolean isDBUp(final PatchTarget patchTarget) {
        return true;
    }
    
    @Override
    public int getOrderingWeight(final Goal goal) {
        return 20;
    }
    
    @Override
    protected List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        // Only the branch for homes below 23 uses the config graph.
        final ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        final List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        final String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        // A home at 23.0.0.0.0 or later, by DBPatchingUtil's comparison, gets the single dbca
        // step; a 19 home, for example, falls through to the moveDB branch.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0")) {
            steps = this.getDatabaseModicationStepsFor23cDB(patchTarget, targetHome);
            generatedSteps.addAll(steps);
        }
        else if (this.isDBUp(patchTarget)) {
            // These two calls have identical arguments, so every step they produce is added twice
            // to the list; runCommand skips the second once the first has moved the database's
            // oratab entry to the clone.
            steps = this.getDatabaseModificationSteps(configGraph, patchTarget, DBCommandActionType.moveDB.toString(), "SIDatabase", "Confirm-Config-Title", true);
            generatedSteps.addAll(steps);
            steps = this.getDatabaseModificationSteps(configGraph, patchTarget, DBCommandActionType.moveDB.toString(), "SIDatabase", "Confirm-Config-Title", true);
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }
    
    private List<ExecutionStep> getDatabaseModicationStepsFor23cDB(final PatchTarget patchTarget, final String targetHome) throws OPatchAutoException {
        final List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // The home from getHome(true) is the key for looking up the clone path in the out-of-place
        // session info; dbca and oraInst.loc are both taken from that clone path.
        final String original_home = patchTarget.getHome(true).getLocation();
        final String target_home = OOPSessionInfoHandler.getInstance().getCloneHomePath(original_home);
        final File oraInst = new File(target_home, "oraInst.loc");
        // The step runs as the owner of the clone's oraInst.loc, so dbca runs under the account
        // that owns the new home.
        final String ohOwner = OUIDriver.checkFileOwner(oraInst);
        final String OracleSid = this.getPatchSession().getOptions().getOption(DBProductParameterConstants.SID.getValue()).getValue();
        // With clone home /u01/new and SID ORCL this gives "cd /u01/new; /u01/new/bin/dbca -silent
        // -moveDatabase -sourceDB ORCL -skipDatapatch"; the SID comes from the session's "sid"
        // option.
        final String dbuaCmd = "cd " + target_home + "; " + target_home + File.separator + "bin" + File.separator + "dbca " + "-silent -moveDatabase -sourceDB " + OracleSid + " -skipDatapatch";
        final ActionType actionType = new ActionType();
        final ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(dbuaCmd));
        final User user = new User();
        user.setValue(ohOwner);
        executionStep.setUser(user);
        final Host host = new Host();
        // Both the display name and the name are set to the target's host, which pins the step to
        // the node being patched.
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        generatedSteps.add(executionStep);
        return generatedSteps;
    }
    
    /**
     * Skips execution when a known database already maps to the clone home, which makes a repeated
     * switch a no-op; a step that runs is listed in the run's summary.
     */
    @Override
    protected ExecutionResult runCommand(final PatchTarget patchTarget, final ExecutionStep executionStep) throws CommandFailureException {
        boolean canExecute = true;
        // Every database-to-home entry is checked against the clone location with
        // DBPatchingHelper.compareFilePath; the first match turns execution off and ends the loop.
        final Set<Map.Entry<String, String>> dbToOhMap = DBPatchingUtil.getDatabaseNames().entrySet();
        for (final Map.Entry<String, String> entry : dbToOhMap) {
            if (DBPatchingHelper.compareFilePath(entry.getValue(), patchTarget.getHomeClone().getLocation())) {
                canExecute = false;
                break;
            }
        }
        // Stays null when the step is skipped, so a caller gets null rather than a result for the
        // no-op case.
        ExecutionResult status = null;
        if (canExecute) {
            status = super.runCommand(patchTarget, executionStep);
            // Stored only after super.runCommand returns; a CommandFailureException thrown there
            // propagates before any summary is written. The code 0 and the success message are
            // fixed here.
            this.getProductSupport().getDBPatchingSummaryCreator(this.getPatchSession().getCommand()).storePatchingSummary(0,
                    SummaryID.oop_summary, patchTarget, this.getStatusMessage(patchTarget, PatchActionStatus.success));
        }
        else {
            _logger.info("Database is already migrated to new home::" + patchTarget.getHomeClone().getLocation());
        }
        return status;
    }
    
    @Override
    public Set<String> getSupportedProductTypes() {
        final HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
    
    @Override
    public boolean isActionRequired(final PatchTarget patchTarget) throws PatchActionException {
        // The base class check runs first, and a false there ends the decision without reading any
        // session option.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        // Either an out-of-place single-run session or an out-of-place switch session is enough to
        // continue.
        isActionRequired = (DBPatchingHelper.isSingleOOPPatchingSession(this.getPatchSession().getOptions()) || DBPatchingHelper.isOOPSwitchPatchingSession(this.getPatchSession().getOptions()));
        try {
            if (isActionRequired) {
                // The sidb option's switch flag is read only for those sessions; a lookup failure
                // is rewrapped as PatchActionException.
                isActionRequired = this.getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
            }
        }
        catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
        return isActionRequired;
    }
    
    protected List<ExecutionStep> getDatabaseModificationSteps(final ConfigGraph configGraph, final PatchTarget patchTarget, final String commandType, final String acts_on, final String readmeTitle, final boolean actsOnClone) throws OPatchAutoException {
        // The arguments reach CommandDetailsGenerator as a map keyed by ActionTypeParams, and the
        // readme title and message keys are fixed strings here.
        final HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");
        final String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_HOMETYPE, targetHome);
        final ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        final PatchingPhase phase = this.getpatchingPhase();
        // The MANUAL strategy and the MIGRATE phase with services UP decide which command the
        // factory returns; getsteps then expands that command over the config graph into steps for
        // this target.
        final Command sqlPatchApplyCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        final List<ExecutionStep> steps = this.getsteps(configGraph, patchTarget, actionType, sqlPatchApplyCommand);
        return steps;
    }
    
    private PatchingPhase getpatchingPhase() {
        final PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.UP);
        return phase;
    }
    
    @Override
    public String getStatusMessage(final PatchTarget patchTarget, final PatchActionStatus status) {
        String statusMsg = null;
        // Message keys are built from the runtime class's simple name, so this class looks up
        // "SIDBSwitchAction.success.message", and a subclass would look up keys under its own
        // name.
        switch (status) {
            case incomplete: {
                statusMsg = this.getLocalizedString(this.getClass().getSimpleName() + ".start.message", patchTarget.toReportingString());
                break;
            }
            case success: {
                statusMsg = this.getLocalizedString(this.getClass().getSimpleName() + ".success.message", patchTarget.toReportingString());
                break;
            }
            case failure: {
                statusMsg = this.getLocalizedString(this.getClass().getSimpleName() + ".failure.message", patchTarget.toReportingString());
                break;
            }
            default: {
                // Any status other than incomplete, success or failure takes the base class
                // message.
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
            }
        }
        return statusMsg;
    }
    
    public boolean isRollbackSupported() {
        return true;
    }
}
