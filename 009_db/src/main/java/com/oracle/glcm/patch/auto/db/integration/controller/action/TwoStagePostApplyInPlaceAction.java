/*
 * Enables two-stage patches on a RAC home during the finalize phase by running the home's
 * rrpatch.pl enable_all script through the home's bundled perl. isActionRequired lets the action
 * run only on the last node patched for a home, and only when a list of session and option checks
 * pass. generateSteps then builds a single execution step that carries the command, the OS user
 * that owns the home and the target host. execute runs the superclass flow but reports success
 * even on failure or exception, so this step cannot fail the patching session.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;

public class TwoStagePostApplyInPlaceAction extends DBCommonPatchAction {
    Logger logger = Logger.getLogger(TwoStagePostApplyInPlaceAction.class.getName());

    public TwoStagePostApplyInPlaceAction() {
        // Registers the action under the finalize goal, so it runs after patching rather than
        // during apply.
        super(FinalizePhase.Goal.finalize);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // Only the RAC product type is returned, so other product types never get this action.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The superclass decision is checked first, and a false result is returned before any of
        // the checks below are evaluated.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (isActionRequired == false)
            return isActionRequired;
        // The primary patch version must be equal to or later than this minimum. For example, a
        // primary version of 19.21.0.0.0 fails the comparison and the action is skipped.
        String minVersion = "23.0.0.0.0";
        String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        OPatchAutoOptions options = getPatchSession().getOptions();
        try {            
            // The checks run in order and the first one that matches decides the result:
            // out-of-place sessions, analyze or rollback sessions, versions below the minimum, the
            // post.twostage.enable switch being off, or the skip_rrpatch switch being on.
            if(DBPatchingHelper.isOOPPatchingSession(options)) {
                isActionRequired = false;
            } else if(getPatchSession().isAnalyze() || getPatchSession().isRollback()) {
                isActionRequired = false;
            } else if (!DBPatchingUtil.isVersionEqalOrlater(primaryVersion, minVersion)) {
                isActionRequired = false;
            } else if (!getPatchSession().getProductSupportManager().getOptions().getOption("post.twostage.enable").isSwitchEnabled()) {
                logger.info("Skipping action since post-patch enable option was not selected.");
                isActionRequired = false;
            } else if (getPatchSession().getProductSupportManager().getOptions().getOption("skip_rrpatch").isSwitchEnabled()) {
                logger.info("Skipping action since skip-rrp option was selected.");
                isActionRequired = false;
            } else if (!DBPatchingHelper.isLastNodeOfPatching(patchTarget, getPatchSession().isRollback())) {
                logger.info("Skipping action since this is not the last node for this home");
                isActionRequired = false;
            } else {
                isActionRequired = true;
            }
        } catch (Exception e) {
            // An exception in any check skips the action instead of propagating out of
            // isActionRequired.
            logger.info("Skipping action since its checks could not be evaluated: " + e.getMessage());
            isActionRequired = false;
        }
        return isActionRequired;
    }

    public boolean isActionRequiredLocalOnly() {
        // Always true, whatever the target.
        return true;
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        PatchActionResult result = new PatchActionResult();
        try {
            result = super.execute(patchTarget);
            // A failed result is replaced by a new success result, so the failure status and any
            // details it carried are dropped.
            if(result.isFailure()) {
                logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
                result = new PatchActionResult(PatchActionStatus.success);
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the action is then reported as successful.
            logger.info(e.getMessage());
            logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
            result = new PatchActionResult(PatchActionStatus.success);
        }
        return result;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        // The RU version is read from the home location and is used only for the optional
        // -db_version argument below.
        String version_num = DBPatchingHelper.getRUVersionForApply(patchTarget.getHome(true).getLocation());

        StringBuilder twoStageEnableCmd = new StringBuilder();

        // need not pass the patch locations as all the patches are enabled including
        // one or more patches specified

        twoStageEnableCmd.append(patchTarget.getHome(true).getLocation()).append("/perl/bin/perl ");
        // The script path is built as <home>/bin/rrpatch.pl. No patch locations are passed because
        // enable_all covers every patch.
        twoStageEnableCmd.append(patchTarget.getHome(true).getLocation());
        twoStageEnableCmd.append(File.separator).append("bin").append(File.separator);
        twoStageEnableCmd.append("rrpatch.pl ");
        twoStageEnableCmd.append("enable_all ");

        // append oracle home
        twoStageEnableCmd.append("-oh ").append(patchTarget.getHome(true).getLocation()).append(" ");
        twoStageEnableCmd.append("-two_stage_rolling ");
        // TRUE when at least one analyzed patch for this home is a two-stage rolling patch for
        // apply, and FALSE otherwise.
        String rollingTypeForApply = isTwoStagePatchForApply(patchTarget.getHome(true).getLocation()) ? "TRUE" : "FALSE";
        twoStageEnableCmd.append(rollingTypeForApply).append(" ");

        // append db version
        if (!StringUtil.isNullOrEmpty(version_num, true)) {
            // Omitted when the version is null or empty, which leaves the flags that follow it
            // unchanged.
            twoStageEnableCmd.append("-db_version ").append(version_num);
        }
        // Always appended last and with no value after it. A full command looks like
        // "<home>/perl/bin/perl <home>/bin/rrpatch.pl enable_all -oh <home> -two_stage_rolling
        // TRUE -db_version V -currentVersion ".
        twoStageEnableCmd.append(" -currentVersion ");

        String cmd = twoStageEnableCmd.toString();
        logger.info("Command generated ::" + cmd);

        ActionType actionType = new ActionType();
        // The list holds exactly one step, which wraps a new ActionType and the generated command.
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));

        String ohOwner = null;
        // For a non-static configuration, the command runs as the owner of the home's oraInst.loc
        // file. For a static configuration, it runs as the user of the current JVM.
        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
        } else {
            ohOwner = System.getProperty("user.name");
        }
        User user = new User();
        user.setValue(ohOwner);
        executionStep.setUser(user);

        Host host = new Host();
        // The target's host string is used as both the name and the display name, which pins the
        // step to that node.
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        executionList.add(executionStep);
        return executionList;
    }

    private boolean isTwoStagePatchForApply(String home) {
        // Returns at the first matching patch. When the analyzed list for the home is empty, the
        // result is false, so the command passes -two_stage_rolling FALSE.
        for (OPatchPatchInfo patchInfo: SessionData.getInstance().getAnalyzedPatchList(home)) {
            String patchLocation = patchInfo.getPatchLocation();
            if (SessionPatches.isTwoStageRPForApply(patchLocation)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRollbackSupported() {
        // Rollback is unsupported, which matches isActionRequired skipping rollback sessions.
        // Analyze is reported as unsupported below for the same reason.
        return false;
    }

    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    public boolean isLocalParallelExecutionSupported() {
        // Reports that local parallel execution is allowed for this action.
        return true;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // The same weight is returned for every goal. It sets where this action falls relative to
        // the other actions in the finalize ordering.
        return 94;
    }

    @Override
    public String getStatusMessage(final PatchTarget patchTarget, final PatchActionStatus status) {
        String statusMsg = null;
        String formatStr = "\n********************\n";
        // Each known status maps to an RRPEnablePatchAction message key. The failure case logs
        // nothing, and any other status falls back to the superclass message.
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("RRPEnablePatchAction.start.message", patchTarget.toReportingString());
            logger.info(formatStr + "Begin enable two stage patches on " + patchTarget.toReportingString());
            break;
        case success:
            statusMsg = getLocalizedString("RRPEnablePatchAction.success.message", patchTarget.toReportingString());
            logger.info(formatStr + "End enable two stage patches on " + patchTarget.toReportingString());
            break;
        case warning:
            statusMsg = getLocalizedString("RRPEnablePatchAction.warning.message", patchTarget.toReportingString());
            logger.info(formatStr + "End enable two stage patches on " + patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("RRPEnablePatchAction.failure.message", patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }
        return statusMsg;
    }

    @Override
    public void prepareRemoteActionExecutionHost(final RemoteConnectionHandler handler, final PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
        // Both remote-setup overrides only delegate to the superclass and add no steps of their
        // own.
        super.prepareRemoteActionExecutionHost(handler, container);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(final MutablePatchSession patchSession, final PatchActionExecutorContainer container) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        // Cloning is left entirely to the superclass.
        PatchAction patchAction = super.clone();
        return patchAction;
    }
}
