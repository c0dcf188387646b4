/*
 * Adds, in the offline product-patching goal, the step that starts a RAC database in upgrade mode
 * for its SQL patch. The step is added only when three things hold: the session is non-rolling,
 * DBPatchingUtil rates the primary patch version as release 12 or later, and DBCommandUtils
 * reports upgrade-mode SQL patching. The steps come from the inherited SQL-patch step builder and
 * are kept only when isSQLUpgrdeModeCommandRequired accepts them.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OnlineAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Offline product patching of a RAC database in a non-rolling session: while all its instances are
 * down, a patch whose SQL must run in upgrade mode starts the database in upgrade mode once.
 */
public class RACPatchingAction extends OnlineAction {

  public RACPatchingAction() {
    super(OfflinePhase.Goal.product_patching);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // The base check runs first, so the option and version lookups are skipped for targets it
    // already rules out.
    if (!super.isActionRequired(patchTarget)) {
      return false;
    }
    try {
      // The checks run left to right and stop at the first false; an OPatchAutoException from any
      // of them is rethrown wrapped.
      return getPatchSession().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled()
          && DBPatchingUtil.isDBVersionTweleveOrLater(PatchPlanner.getInstance().getPrimaryPatchVersion())
          && DBCommandUtils.isSQLPatchUpgradeMode();
    } catch (OPatchAutoException e) {
      throw new PatchActionException(e);
    }
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    // The action type, the "RACDatabase" acts-on value and the title key are fixed, while whether
    // the target uses a home clone is passed on from the target.
    List<ExecutionStep> steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
        DBCommandActionType.SqlPatchStartupUpgradeMode.toString(), "RACDatabase",
        "SQL-Startup-Upgrade-Mode-Step-Title", patchTarget.isUsingHomeClone());
    // The built steps are added all together or not at all; with none, the method returns an empty
    // list, not null.
    if (isSQLUpgrdeModeCommandRequired(steps)) {
      generatedSteps.addAll(steps);
    }
    return generatedSteps;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // The shared, non-shared and plain RAC types are the only ones covered.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
