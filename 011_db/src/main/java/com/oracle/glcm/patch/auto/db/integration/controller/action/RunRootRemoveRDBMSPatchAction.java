package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * opatchauto step action of running rootremove_rdbms.sh, for primary patch versions 23.0.0.0.0 and later.
 * For In-place patching this action should be executed.
 * For Out-of-place patching this action should only be executed for prepare or single sessions,
 * on the newly prepared home.
 */
public class RunRootRemoveRDBMSPatchAction extends DBCommonPatchAction {

    /****
     * Represents a logging mechanism.
     */
    Logger _logger = Logger.getLogger(RunRootRemoveRDBMSPatchAction.class.getName());

    /**
     * Creates the action for the binary patching goal.
     */
    public RunRootRemoveRDBMSPatchAction() {
        super(OfflinePhase.Goal.binary_patching);

    }

    /**
     * Defines the relative order of this action as compared to other actions.
     *
     * @param goal Goal
     *
     * @return int order
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        // Weight 85 places this before rootadd_rdbms.sh (weight 95) in binary patching, assuming
        // lower weights run first.
        return 85;
    }

    /**
     * Checks whether this patch action is required for the specified object.
     *
     * @param objectOfInterest component for which the condition is checked
     *
     * @return true if this action is required, false otherwise
     */
    @Override
    public boolean isActionRequired(PatchTarget objectOfInterest)
            throws PatchActionException {



        /*
         * Check if the home is eligible for this action.
         */
        boolean isActionRequired = super.isActionRequired(objectOfInterest);
        if (!isActionRequired) {
            return isActionRequired;
        } else {
            // First check the version.
            String minimumVersion = "23.0.0.0.0";
            // The version comes from the shared planner singleton, not from the target, so every
            // home in the session gets the same answer.
            String _primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
            // Primary patch versions below 23.0.0.0.0 skip this action for every session type,
            // including in-place. The version check runs before the analyze check.
            if (!DBPatchingUtil.isVersionEqalOrlater(_primaryPatchVersion, minimumVersion)) {
                // action is not required since patch is below minimum version.
                _logger.info("rootremove_rdbms.sh script will not be executed for version below " + minimumVersion);
                return false;
            }


            // from here the target is eligible for this action.
            OPatchAutoOptions options = this.getPatchSession().getOptions();
            // Analyze mode never runs the root script, so no root-level change is made during a
            // dry run.
            if (this.getPatchSession().isAnalyze()) {
                // action is not required in analyze
                _logger.info("Analyze mode does not require rootremove_rdbms.sh script execution.");
                return false;
            }

            // Any session that is not out-of-place is treated as in-place and runs the script,
            // once the version check has passed.
            if (!(DBPatchingHelper.isOOPPatchingSession(options))) {
                //for in-place patching the test is return true for this home.
                _logger.info("rootremove_rdbms.sh script will be run for in-place sessions.");
                return true;
            }

            // Switchback is tested before prepare and single, so it takes precedence if more than
            // one matches.
            if (DBPatchingHelper.isOOPSwitchbackSession(options)) {
                _logger.info("rootremove_rdbms.sh script will not be executed for switch-back sessions.");
                return false;
            }

            if (DBPatchingHelper
                    .isOOPPreparePatchingSession(options)
                    || DBPatchingHelper
                    .isSingleOOPPatchingSession(options)) {
                //prepare or full patching (single) will run on the newly created home.
                _logger.info("rootremove_rdbms.sh script will be executed on the newly prepared home.");
                return true;
            }
            // Apply and switchclone follow a prepare that already ran the script on the new home,
            // so it is not repeated.
            if (DBPatchingHelper.isOOPApplySwitchCloneSession(options)) {
                //apply or swithclone session ( 2nd stage of patching ). This means prepare is already done
                // so no need to run this on same home again.
                _logger.info("rootremove_rdbms.sh script will be skipped for the already prepared home.");
                return false;
            }

            // Out-of-place session types not matched above are skipped.
            _logger.info("rootremove_rdbms.sh script will be skipped by default.");
            //all other operations, this will be skipped.
            return false;

        }

    }


    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isAnalyzeSupported() {
        return false;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget objectOfInterest)
            throws OPatchAutoException {

        List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String home = objectOfInterest.getHome().getLocation();
        StringBuilder rootremoveRdbmsCmd = new StringBuilder();
        // For example, home "/u01/db" gives "/u01/db/rdbms/install/rootremove_rdbms.sh".
        rootremoveRdbmsCmd.append(home).append("/rdbms/install/rootremove_rdbms.sh");
        String cmd = rootremoveRdbmsCmd.toString();

        ActionType actionType = new ActionType();
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));

        User user = new User();
        // The step must run as root, so the executor needs root access on the target host.
        user.setValue("root");
        executionStep.setUser(user);

        Host host = new Host();
        // The target host is used as both the name and the display name, so the step runs on the
        // node that owns the home.
        host.setDisplayName(objectOfInterest.getHost().getHost());
        host.setName(objectOfInterest.getHost().getHost());
        executionStep.setHost(host);
        executionList.add(executionStep);

        return executionList;
    }

    @Override
    public String getStatusMessage(PatchTarget objectOfInterest,
                                   PatchActionStatus status) {


        String statusMsg = null;

        // Statuses without their own key fall back to the parent's message.
        switch (status) {

            case incomplete:
                statusMsg = getLocalizedString(
                        "RunRootRemoveRDBMSPatchAction.start.message",
                        objectOfInterest.toReportingString());
                break;

            case success:
                statusMsg = getLocalizedString("RunRootRemoveRDBMSPatchAction.success.message",
                        objectOfInterest.toReportingString());
                break;

            case warning:
                statusMsg =
                        getLocalizedString("RunRootRemoveRDBMSPatchAction.warning.message",
                                objectOfInterest.toReportingString());
                break;

            case failure:
                statusMsg = getLocalizedString(
                        "RunRootRemoveRDBMSPatchAction.failure.message",
                        objectOfInterest.toReportingString());
                break;

            default:
                statusMsg = super.getStatusMessage(objectOfInterest, status);
                break;
        }

        return statusMsg;
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }
}
