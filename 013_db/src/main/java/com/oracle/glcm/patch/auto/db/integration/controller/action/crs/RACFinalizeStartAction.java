/*
 * Builds the finalize-phase startup steps for RAC database homes, adding optional follow-up steps
 * to those produced by the parent shutdown/startup action. Optional steps are chosen from the
 * session options, the primary patch version and whether services must be relocated. After a
 * successful run outside an action session, the relocate-services serialization file for the home
 * and host is deleted.
 */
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

public class RACFinalizeStartAction extends DBShutDownStartupAction {

  public RACFinalizeStartAction() {
    // Gives the parent action the finalize goal, so the parent's steps are built for that goal.
    super(StartupPhase.Goal.finalize);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // GIMR homes never get this action, and the cast requires the home to be a HomeImpl.
    if (((HomeImpl) patchTarget.getHome()).isGIMRHome())
      return false;
    // Otherwise the action is required unless the target is left to the layout target.
    return !isLeftToLayoutTarget(patchTarget);
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

    // The parent's steps come first, and every extra step below is appended after them in the
    // order of the checks.
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);

    boolean isNoRestartEnable = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());
    // With the no-restart option, only a warning is reported and the PDB, console and relocation
    // steps are all skipped.
    if (isNoRestartEnable) {

      Reporting.report(getLocalizedString("StartAction.norestart.pdb.warning"));

      return generatedSteps;

    }

    String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    List<ExecutionStep> steps = null;
    if (!DBPatchingUtil.isServiceConfiguredForPDB(patchTarget.getHome(true).getLocation(),
        patchTarget.getHost().getHost())
        && primaryPatchVersion.startsWith("12.1.0.1")) {
      steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance");
      generatedSteps.addAll(steps);
    }

    // The database console is started again only for version 11 databases.
    if (DBPatchingUtil.isDBVersionEleven(primaryPatchVersion)) {
      steps =
          getStopStartDBConsoleCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance",
              StopStartOperation.STARTUP);
      generatedSteps.addAll(steps);
    }

    if (ifServicesNeedsToBeRelocated(patchTarget)) {
      steps =
          getRelocateServicesCommandExecutionSteps(configGraph, patchTarget, "RACDBInstance",
              StopStartOperation.STARTUP);
      generatedSteps.addAll(steps);
    }

    return generatedSteps;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // Builds a new set on each call, holding the three RAC product types.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }

  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult)
      throws OPatchAutoException {
    // Delete the relocate services serialization file
    if (!patchActionResult.isFailure()) {
      // Runs only when the action did not fail and the session is not an action session.
      if (!getPatchSession().isActionSession()) {
        // The host name is lowercased when building the serialization path.
        File relocateServiceLocationFile = new File(DBCommandUtils
            .getSerializationLocationForRelocateServices(patchTarget.getHome().getLocation(),
                patchTarget.getHost().getHost().toLowerCase()));
        relocateServiceLocationFile.delete();
        _logger.info("Deleted file " + relocateServiceLocationFile + " from " + patchTarget);
      }
    }
  }
}
