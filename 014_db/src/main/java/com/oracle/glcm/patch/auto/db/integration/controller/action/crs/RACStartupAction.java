/*
 * Decides whether the RAC database instances in a home are started at the startup goal, and adds
 * start steps after the inherited ones. Its isActionRequired uses the same formula as
 * RACShutDownAction. When the no-restart option is set, the start commands are reported for the
 * user instead of being added as steps.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

/**
 * Action to start an instance of a rac database. 
 *
 */
public class RACStartupAction extends DBShutDownStartupAction {

    public RACStartupAction() {
        // Only the startup goal is registered.
        super(StartupPhase.Goal.startup);
    }
    
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isRequired = super.isActionRequired(patchTarget);

        if(!isRequired) return isRequired;

        // The home is cast to HomeImpl without a check; GIMR homes are never started here.
        if ( (((HomeImpl)patchTarget.getHome()).isGIMRHome())) {
            return false;
        }
        
        PatchPlanManager patchPlanManager = getPatchSession().getPatchPlanManager();
        Set<PatchTarget> patchTargetList = patchPlanManager.getPatchTargets();
        boolean hasCRSPatching = DBPatchingHelper.hasCRSPatching(patchTargetList);
        boolean isRHPPatching = DBPatchingHelper.hasRHPPatching(patchTargetList, getPatchSession());
        boolean isCRSPatchingSkipped = DBPatchingHelper.isCRSPatchingSkipped(patchTargetList, isRHPPatching);
        boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
        // This formula matches RACShutDownAction.isActionRequired; if the two differ, a home could
        // be stopped and not restarted, or started without having been stopped.
        isRequired =  
            isNonRollingMode ||
            patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ||
            ( !DBPatchingHelper.areAllRacOneDatabase(patchTarget) && 
                (oopPatchingSession || !isGIPatchingRequestedForTwelveDB(primarypatchVersion, isCRSPatchingSkipped)) );
        // A stopped cluster stack makes the action unnecessary whatever the result above.
        isRequired = isRequired && ClusterInformationLoader.getInstance().isStackRunning();
        
        // An out-of-place session with no CRS patching in the plan overrides every earlier result.
        if (!hasCRSPatching &&  oopPatchingSession) {
            isRequired = false;
        }

        return isRequired;
    }
    
    @Override
    public List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps= super.generateSteps(patchTarget);
        // The start steps are built even under no-restart, because their command text is reported
        // in that case.
        List<ExecutionStep> steps = getStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, "rac", "OracleHome");
        if(!DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) {
            generatedSteps.addAll(steps);
        } else {
            // Under no-restart the returned list holds only the inherited steps, and each start
            // command's text is reported on its own line.
            Reporting.report(getLocalizedString("StartAction.norestart.database.warning", patchTarget.getHome().getLocation()));
            for(ExecutionStep step: steps) {
                for(final ExecutionStep.Command command: step.getCommand()) {
                    Reporting.report(command.getValue() + "\n");
                }
            }
        }
        return generatedSteps;
    }
    
    @Override
    public Set<String> getSupportedProductTypes () {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
}
