package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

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
 * Prepares the shutdown of a single-instance database: stops the 11g DB console and saves the PDB
 * state (12.1.0.2 onwards, when no service is configured for the PDB), as the RAC one does for its
 * instances.
 */
public class SIDBPrepareShutDownAction extends DBShutDownStartupAction {

  public SIDBPrepareShutDownAction() {
    super(ShutdownPhase.Goal.prepare_shutdown, OfflinePhase.Goal.finalize_binary_patching);
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    // Only this goal gets the fixed weight. Its place among the goal's other actions depends on
    // their weights; every other goal gets the parent's value.
    if (goal.equals(OfflinePhase.Goal.finalize_binary_patching)) {
      return 30;
    } else {
      return super.getOrderingWeight(goal);
    }
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    String patchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    // Console stop steps are appended before the PDB state steps, so they come first in the
    // returned list.
    if (DBPatchingUtil.isDBVersionEleven(patchVersion)) {
      generatedSteps.addAll(getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget, "DBInstance",
          StopStartOperation.STOP));
    }
    if (!DBPatchingUtil.isServiceConfiguredForPDB(patchTarget.getHome(true).getLocation(),
        patchTarget.getHost().getHost()) && DBPatchingUtil.isVersionEqalOrlater(patchVersion, "12.1.0.2")) {
      generatedSteps.addAll(getSavePDBStateCommandExecutionSteps(configGraph, patchTarget, "DBInstance"));
    }
    return generatedSteps;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }
}
