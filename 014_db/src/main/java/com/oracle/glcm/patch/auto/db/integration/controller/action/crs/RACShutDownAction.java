/*
 * Decides whether the RAC database instances in a home are stopped during patching, for the
 * shutdown and finalize_binary_patching goals, and appends stop steps to the inherited ones.
 * isActionRequired combines rolling mode, product type, RAC One configuration, out-of-place
 * session kind and GI patching state, then requires a running cluster stack. After a step
 * succeeds, runCommand reports which databases its first srvctl command stopped.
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
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class RACShutDownAction
	extends DBShutDownStartupAction
{

	public RACShutDownAction ()
	{
		super (ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.finalize_binary_patching);
	}

	@Override
	public int getOrderingWeight (Goal goal)
	{
		// Only finalize_binary_patching gets the fixed weight 40; other goals keep the inherited
		// weight.
		if (goal.equals (OfflinePhase.Goal.finalize_binary_patching))
		{

			return 40;
		}
		return super.getOrderingWeight (goal);
	}

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
    {
		boolean isRequired = super.isActionRequired (patchTarget);
		if (!isRequired)
		{
			return isRequired;
		}
        // The home is cast to HomeImpl without a check; GIMR homes are never stopped here.
        if ( (((HomeImpl)patchTarget.getHome()).isGIMRHome())) {
            return false;
        }
        
        boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());

        PatchPlanManager patchPlanManager = getPatchSession().getPatchPlanManager();
        // These flags come from every target in the patch plan, not just this target.
        Set<PatchTarget> patchTargetList = patchPlanManager.getPatchTargets();
        boolean hasCRSPatching = DBPatchingHelper.hasCRSPatching(patchTargetList);
        boolean isRHPPatching = DBPatchingHelper.hasRHPPatching(patchTargetList, getPatchSession());
        boolean isCRSPatchingSkipped = DBPatchingHelper.isCRSPatchingSkipped(patchTargetList, isRHPPatching);

        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
        // Non-rolling mode or a shared home always qualifies; otherwise the home needs a database
        // that is not RAC One, plus either an out-of-place session or no GI patching request as
        // judged by isGIPatchingRequestedForTwelveDB. Example: a non-shared rolling in-place home
        // whose databases are all RAC One is not stopped here.
        isRequired =  
            isNonRollingMode ||
            patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ||
            ( !DBPatchingHelper.areAllRacOneDatabase(patchTarget) &&
                (oopPatchingSession || !isGIPatchingRequestedForTwelveDB(primarypatchVersion, isCRSPatchingSkipped)) );
        // Whatever the result above, nothing is stopped unless the cluster stack is running.
        isRequired = isRequired && ClusterInformationLoader.getInstance().isStackRunning();

        // An out-of-place session with no CRS patching in the plan overrides every earlier result.
        if (!hasCRSPatching &&  oopPatchingSession) {
            isRequired = false;
        }
		return isRequired;
    }
    
    @Override
    protected ExecutionResult runCommand (PatchTarget patchTarget, ExecutionStep executionStep) throws CommandFailureException {
        ExecutionResult status = super.runCommand (patchTarget, executionStep);
        // A null or unsuccessful result is returned unchanged with nothing reported.
        if (status != null) {
            if (status.isSuccessful ()) {
                // report the databases stopped by the first srvctl command
                for (ExecutionStep.Command command : executionStep.getCommand ()) {
                    // Only the first command containing srvctl is examined; the loop stops there
                    // even if its list of databases is empty.
                    if (command.getValue ().indexOf ("srvctl") != -1) {
                        String listOfDBStopped = listOfDatabasesStopped (command.getValue ());
                        if (listOfDBStopped != null && listOfDBStopped.length () > 0) {
                            Reporting.report (getLocalizedString ("ShutdownAction.racdatabase.down.message", listOfDBStopped));
                        }
                        break;
                    }
                }
            }
        }
        return status;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException
    {
        // Inherited steps come first and the OracleHome stop steps for the rac stripe are
        // appended, so the inherited list must be mutable; configGraph is an inherited field.
        List<ExecutionStep> generatedSteps = super.generateSteps (patchTarget);
        List<ExecutionStep> steps = getStopOracleHomeCommandExecutionSteps (configGraph, patchTarget, "rac", "OracleHome");
        generatedSteps.addAll (steps);
        _logger.fine ("steps1 " + steps.size ());
        _logger.fine ("steps2 " + steps.toString ());
        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes()
    {
        // Same three RAC product types as RACOneAction, built anew on each call.
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
}
