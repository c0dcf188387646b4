package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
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
 * opatchauto step action of running rootadd_rdbms.sh.
 * For In-place patching this action should be executed.
 * For Out-of-place patching this action should only be executed for prepare or single sessions,
 * on the newly prepared home.
 */
public class RunRootAddRDBMSPatchAction extends DBCommonPatchAction {

    /****
     * Represents a logging mechanism.
     */
    Logger _logger = Logger.getLogger(RunRootAddRDBMSPatchAction.class.getName());

    /**
     * Creates the action for the binary patching goal.
     */
    public RunRootAddRDBMSPatchAction() {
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
        // Weight 95 places this after the rootremove action (weight 85) within binary patching,
        // assuming the framework runs lower weights first.
        return 95;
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
            // from here the target is eligible for this action.

            OPatchAutoOptions options = this.getPatchSession().getOptions();
            // Analyze mode is rejected before the session type is looked at, so no analyze run
            // ever executes the root script, in-place or not.
            if (this.getPatchSession().isAnalyze()) {
                // action is not required in analyze
                _logger.info("Analyze mode does not require rootadd_rdbms.sh script execution.");
                return false;
            }

            // Any session that is not out-of-place is treated as in-place and always runs the
            // script, before any out-of-place session type is checked.
            if (!(DBPatchingHelper.isOOPPatchingSession(options))) {
                //for in-place patching the test is return true for this home.
                _logger.info("rootadd_rdbms.sh script will be run for in-place sessions.");
                return true;
            }

            // Switchback is checked before prepare and single, so a session that matched both
            // would be skipped.
            if (DBPatchingHelper.isOOPSwitchbackSession(options)) {
                //switchback sessions skip rootadd.
                _logger.info("rootadd_rdbms.sh script will not be executed for switch-back sessions.");
                return false;
            }

            if (DBPatchingHelper
                    .isOOPPreparePatchingSession(options)
                    || DBPatchingHelper
                    .isSingleOOPPatchingSession(options)) {
                //prepare or full patching (single) will run on the newly created home.
                _logger.info("rootadd_rdbms.sh script will be executed on the newly prepared home.");
                return true;
            }
            // Apply and switchclone sessions follow a prepare that already ran the script on the
            // new home, so running it again is skipped.
            if (DBPatchingHelper.isOOPApplySwitchCloneSession(options)) {
                //apply or swithclone session ( 2nd stage of patching ). This means prepare is already done
                // so no need to run this on same home again.
                _logger.info("rootadd_rdbms.sh script will be skipped for the already prepared home.");
                return false;
            }

            // Any out-of-place session type not matched above falls through to here and does not
            // run the script.
            _logger.info("rootadd_rdbms.sh script will be skipped by default.");
            //all other operations, this will be skipped.
            return false;

        }

    }

    /**
     * The requirement check is evaluated for the local node only.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // A new set is built on every call, so callers may change it without affecting this
        // action.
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
        StringBuilder rootaddRdbmsCmd = new StringBuilder();
        // The script path is the target home's location followed by a fixed relative path, for
        // example "/u01/db" gives "/u01/db/rdbms/install/rootadd_rdbms.sh".
        rootaddRdbmsCmd.append(home).append("/rdbms/install/rootadd_rdbms.sh");
        String cmd = rootaddRdbmsCmd.toString();

        ActionType actionType = new ActionType();
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));

        User user = new User();
        // The script changes root-owned files, so the step is set to run as root rather than as
        // the home owner.
        user.setValue("root");
        executionStep.setUser(user);

        Host host = new Host();
        // The step is bound to the target's own host, so on a cluster each node runs the script
        // for its own copy of the home.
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

        // Each status has its own message key, formatted with the target's reporting string. Any
        // other status uses the parent's message.
        switch (status) {

            case incomplete:
                statusMsg = getLocalizedString(
                        "RunRootAddRDBMSPatchAction.start.message",
                        objectOfInterest.toReportingString());
                break;

            case success:
                statusMsg = getLocalizedString("RunRootAddRDBMSPatchAction.success.message",
                        objectOfInterest.toReportingString());
                break;

            case warning:
                statusMsg =
                        getLocalizedString("RunRootAddRDBMSPatchAction.warning.message",
                                objectOfInterest.toReportingString());
                break;

            case failure:
                statusMsg = getLocalizedString(
                        "RunRootAddRDBMSPatchAction.failure.message",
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
