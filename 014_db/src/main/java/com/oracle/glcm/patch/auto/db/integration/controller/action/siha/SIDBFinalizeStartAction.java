/*
 * Runs in the finalize goal of the startup phase. Its steps are added after those that the parent
 * DBShutDownStartupAction generates for the target. GIMR homes are skipped. With the no-restart
 * option set, it only reports a warning. Otherwise PDB state start steps and 11g console start
 * steps are added, each when its own version test passes. The console start here matches the
 * console stop that SIDBPrepareShutDownAction adds.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finalize-phase startup action for single-instance databases: brings back the PDB state and the
 * 11g DB console after patching, as the RAC one does for its instances.
 */
public class SIDBFinalizeStartAction extends DBShutDownStartupAction {

  public SIDBFinalizeStartAction() {
    super(StartupPhase.Goal.finalize);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // The GIMR check comes before the parent's, so a GIMR home is never picked, whatever the
    // parent would decide.
    if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
      return false;
    }
    return super.isActionRequired(patchTarget);
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    // With no restart, the database is not brought back, so the method returns the parent's steps
    // alone: neither PDB state nor console steps are added.
    if (DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())) {
      Reporting.report(getLocalizedString("StartAction.norestart.pdb.warning"));
      return generatedSteps;
    }
    // A prefix test on the planner's primary version: "12.1.0.1.0" matches but "12.1.0.2.0" does
    // not. The service check runs first, so the version is read only when no service is configured
    // for the PDB.
    String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    if (!DBPatchingUtil.isServiceConfiguredForPDB(patchTarget.getHome(true).getLocation(),
        patchTarget.getHost().getHost()) && primaryPatchVersion.startsWith("12.1.0.1")) {
      // configGraph is the field inherited from the parent action; the steps are built for the
      // "DBInstance" entity.
      generatedSteps.addAll(getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "DBInstance"));
    }
    if (DBPatchingUtil.isDBVersionEleven(primaryPatchVersion)) {
      generatedSteps.addAll(getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget, "DBInstance",
          StopStartOperation.STARTUP));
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
