package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prepares the shutdown of RAC database instances.
 */
public class RACPrepareShutDownAction extends DBShutDownStartupAction {
    
    public RACPrepareShutDownAction()  {
        super(ShutdownPhase.Goal.prepare_shutdown, OfflinePhase.Goal.finalize_binary_patching);
    }

    /**
     * Only finalize_binary_patching gets the fixed weight 30; any other goal, including
     * prepare_shutdown, uses the parent's weight.
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        if (goal.equals(OfflinePhase.Goal.finalize_binary_patching)) {            
            return 30;
        } else {
            return super.getOrderingWeight(goal);
        }
    }
    /**
     * Steps are appended to the list returned by the parent, so the parent's steps come first,
     * then console stop, PDB save and relocation in that order; addAll requires that list to be
     * modifiable.
     */
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    	List<ExecutionStep> generatedSteps;
    	List<ExecutionStep> steps = null;
    	generatedSteps = super.generateSteps(patchTarget);
		String patchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
		
		// stop the DB console for 11g versions
		if (DBPatchingUtil.isDBVersionEleven(patchVersion)) {
			steps = getStopStartDBConsoleCommandExecutionSteps(configGraph,
					patchTarget, "RACDBInstance",
					StopStartOperation.STOP);
			generatedSteps.addAll(steps);
			}

		// Save pdb state for versions 12.1.0.2 onwards when the service is not configured for the PDB
		if (!DBPatchingUtil.isServiceConfiguredForPDB(
				patchTarget.getHome(true).getLocation(),
				patchTarget.getHost().getHost()) && DBPatchingUtil.isVersionEqalOrlater(patchVersion, "12.1.0.2")) {
			// Both checks must hold: a 12.2 target with no PDB service gets the save step, while
			// an 11.2 target or one with a configured PDB service does not.
			steps = getSavePDBStateCommandExecutionSteps(configGraph,
					patchTarget, "RACDBInstance");
			generatedSteps.addAll(steps);
		}
		// Relocation uses the inherited configGraph and the STOP operation, and is added only when
		// ifServicesNeedsToBeRelocated returns true.
		if(ifServicesNeedsToBeRelocated(patchTarget)){
        //relocate running services to a different node
        steps = getRelocateServicesCommandExecutionSteps(configGraph,
                    patchTarget, "RACDBInstance", StopStartOperation.STOP);
		generatedSteps.addAll(steps);
		}
    	
        return generatedSteps;
    }

    /**
     * A new set holding the three RAC variants is built on each call.
     */
    @Override
    public Set<String> getSupportedProductTypes(){
        HashSet<String> targetList = new HashSet<String>();
    	targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        
        return targetList;
        
    }
}
