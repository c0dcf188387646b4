package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * The class is used for the finalize action for RAC product.
 *
 */
public class RACFinalizeStartAction extends DBShutDownStartupAction {

    public RACFinalizeStartAction() {
        super(StartupPhase.Goal.finalize);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

        // Do not generate when this happens for GIMR
        if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
            return false;
        }

        return true;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // Call the parent class
        List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);

        boolean isNoRestartEnable = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());
        if (isNoRestartEnable) {
            // With no-restart enabled, only the parent's steps are returned, after the warning is
            // reported.
            Reporting.report(getLocalizedString("StartAction.norestart.pdb.warning"));
            return generatedSteps;
        }

        String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        List<ExecutionStep> steps = null;
        // The version checks are independent ifs, so each adds its steps only when its own version
        // test matches.
        if (primaryPatchVersion.startsWith("12.1.0.1")) {
            steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance");
            generatedSteps.addAll(steps);
        }

        if (DBPatchingUtil.isDBVersionEleven(primaryPatchVersion)) {
            steps = getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance", StopStartOperation.STARTUP);
            generatedSteps.addAll(steps);
        }

        if (ifServicesNeedsToBeRelocated(patchTarget)) {
            // Relocation steps are added last, after any PDB or console steps, and use the STARTUP
            // operation.
            steps = getRelocateServicesCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance", StopStartOperation.STARTUP);
            generatedSteps.addAll(steps);
        }

        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        final Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }

    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {

        // Check if the current execution was a success
        if (patchActionResult.isFailure()) {
            return;
        }

        // Do not perform the following code if it is an action session
        if (getPatchSession().isActionSession()) {
            return;
        }

        // The file path combines the home location with the lower-cased host name. For example,
        // host NODE1 and host node1 resolve to the same file.
        File relocateServiceLocationFile =
                new File(DBCommandUtils.getSerializationLocationForRelocateServices(patchTarget.getHome().getLocation(), patchTarget.getHost().getHost().toLowerCase()));
        // The result of delete is ignored. A missing file simply stays missing, and the finest log
        // line is still written.
        relocateServiceLocationFile.delete();
        _logger.finest("Deleted file " + relocateServiceLocationFile + " from " + patchTarget);
    }

}
