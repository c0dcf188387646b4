/*
 * Builds and runs the online-phase steps that patch a single-instance database home, in three
 * ordered groups. When the primary patch version is 12 or later, the pre-datapatch group starts
 * redo apply. If SQL patching runs in upgrade mode and neither the SIDB nor the SIDB_ONLY switch
 * is on, that group also stops the home, starts it in upgrade mode and sets the PDB state. The
 * datapatch group applies or rolls back SQL patches, and a post group restarts the home and PDBs.
 * execute runs the groups in order between preOperation and postOperation, while generateSteps
 * returns the same sequence as one flat list without running it.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.TrackOOPSessions;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OnlineAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

public class SIDBOnlineAction extends OnlineAction {

  public SIDBOnlineAction() {
    super(OnlinePhase.Goal.product_patching);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // Only narrows the parent's answer: a false from OnlineAction is returned at once, and this
    // method can only turn true into false.
    boolean isRequired = super.isActionRequired(patchTarget);
    if (!isRequired) {
      return isRequired;
    }
    try {
      // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a missing
      // value or any other text disables the action.
      Boolean isSidb = Boolean.parseBoolean((getPatchSession().getOptions()
          .getOption(DBProductParameterConstants.SIDB.getValue()).getValue()));
      _logger.info("isSidb: " + isSidb);
      if (isSidb != null && !isSidb) {
        isRequired = false;
      }
    } catch (Exception e) {
      // Any exception while reading the option is rethrown as PatchActionException carrying only
      // the original message.
      throw new PatchActionException("Exception : " + e.getMessage());
    }
    _logger.info("isRequired: " + isRequired);
    return isRequired;
  }

  @Override
  public PatchActionResult execute(PatchTarget patchTarget) {
    // Default result, returned unchanged when no step is generated, for example for a version
    // before 12, where all three lists stay empty.
    PatchActionResult patchActionResult = new PatchActionResult();
    List<ExecutionStep> preDatapatchSteps = new ArrayList<>();
    List<ExecutionStep> datapatchSteps = new ArrayList<>();
    List<ExecutionStep> postDatapatchSteps = new ArrayList<>();
    // generateSteps builds the same sequence from the same planner inputs, so a change here that
    // is not repeated there makes the two disagree.
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
    List<ExecutionStep> steps = null;
    try {
      if (isTwelveVersion) {
        // For 12c, Start redo apply
        steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "SIDatabase");
        preDatapatchSteps.addAll(steps);
      }

      boolean actsOnClone = patchTarget.isUsingHomeClone();

      // if the db version is 12.x and above, change the PDB state when sql patch is in upgrade mode
      if (isTwelveVersion) {
        // For 12c, SQLPath in upgrade mode change PDB state execute ahead of
        // binary patching
        boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
        // Upgrade-mode handling is skipped when either the SIDB or the SIDB_ONLY switch is
        // enabled, even if SQL patching itself is in upgrade mode.
        boolean isSidbOnlyPatching = getPatchSession().getOptions()
            .getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
        Boolean isShardSidbOnlyPatching = getPatchSession().getOptions()
            .getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).isSwitchEnabled();
        if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
          // The upgrade-mode startup steps are built first only to decide whether the home must be
          // stopped; they are queued after the stop so the home is down before it is started in
          // upgrade mode.
          List<ExecutionStep> tmpSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
              DBCommandActionType.SqlPatchStartupUpgradeMode.toString(),
              "SIDatabase",
              "SQL-Startup-Upgrade-Mode-Step-Title",
              actsOnClone);
          if (isSQLUpgrdeModeCommandRequired(tmpSteps)) {
            steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                DBCommandActionType.stop.toString(), "sidb", ServiceStatus.DOWN, "OracleHome",
                "Stop-Home-Title", "Stop-Home-Message");
            preDatapatchSteps.addAll(steps);
            preDatapatchSteps.addAll(tmpSteps);
            // The PDB state change follows the upgrade-mode startup, so the pre group ends as:
            // redo apply, stop home, startup upgrade, PDB state.
            steps = getUpgradePDBStateCommandExecutionSteps(configGraph,
                patchTarget, "SIDatabase");
            preDatapatchSteps.addAll(steps);
          }
        }

        // For 12c, add SQLPatch on previous command to serialize after
        // binary patching
        if (getPatchSession().isRollback()) {
          datapatchSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
              DBCommandActionType.SqlPatchRollback.toString(),
              "SIDatabase",
              actsOnClone);
        } else {
          datapatchSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
              DBCommandActionType.SqlPatchApply.toString(),
              "SIDatabase",
              actsOnClone);
        }

        if (datapatchSteps.isEmpty()) {
          // An empty datapatch list sets the inherited sqlActionNotRequired flag; generateSteps
          // never sets it.
          sqlActionNotRequired = true;
          String msg = "No sqlpatch operations are required on the local node for this home";
          _logger.info(msg + " : " + patchTarget.getHome(true).getLocation());
        } else {
          _logger.info("datapatch will be run on " + datapatchSteps.size() + " instances.");
        }
        // For 12c, Start DB Home
        if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
          // The restart check is made on datapatchSteps, not on tmpSteps, so it can come out
          // differently from the stop check above; when it passes, the home is started first and
          // then the PDBs.
          if (isSQLUpgrdeModeCommandRequired(datapatchSteps)) {
            steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                DBCommandActionType.start.toString(), "sidb", ServiceStatus.UP, "OracleHome",
                "Start-Home-Title", "Start-Home-Message");
            postDatapatchSteps.addAll(steps);
            steps = getStartPDBStateCommandExecutionSteps(configGraph,
                patchTarget, "SIDatabase");
            postDatapatchSteps.addAll(steps);
          }
        }
      }
    } catch (OPatchAutoException e) {
      // A failure while building steps ends the action before preOperation or session tracking, so
      // neither postOperation nor endPatchAction is called.
      _logger.info(e.getMessage());
      patchActionResult = new PatchActionResult(e);
      return patchActionResult;
    }

    boolean stepsGenerated = false;
    // Hooks and session tracking run only when at least one group has steps; otherwise the default
    // result is returned untouched.
    if ((preDatapatchSteps != null && !preDatapatchSteps.isEmpty())
        || (datapatchSteps != null && !datapatchSteps.isEmpty())
        || (postDatapatchSteps != null && !postDatapatchSteps.isEmpty())) {
      stepsGenerated = true;
    }
    try {
      if (stepsGenerated) {
        preOperation(patchTarget);
        // Tracking is keyed by home location and this class name; the matching endPatchAction in
        // finally runs whenever steps were generated, even if preOperation throws first.
        TrackOOPSessions.startPatchAction(patchTarget.getHome().getLocation(), this.getClass().getName());
      }
      if (preDatapatchSteps != null && !preDatapatchSteps.isEmpty()) {
        // Pre steps run one after another, and a failed result keeps the later groups from
        // starting.
        patchActionResult = executeSteps(preDatapatchSteps, patchTarget);
      }
      if (datapatchSteps != null && !datapatchSteps.isEmpty() && !patchActionResult.isFailure()) {
        patchActionResult = executeStepsInParallel(datapatchSteps, patchTarget);
        // A datapatch failure does not fail the action: it is reported as a warning naming the
        // applied or rolled-back session, and the result is reset to success so the post group,
        // which restarts the home, still runs.
        if (patchActionResult.isFailure()) {
          String session = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value")
              : getLocalizedString("applied.session.value");
          Reporting.report(
              getLocalizedString("SQLAction.sql.patch.warning", patchActionResult.getDetails(), session));
          patchActionResult = new PatchActionResult(PatchActionStatus.success);
        }
      }
      if (postDatapatchSteps != null && !postDatapatchSteps.isEmpty() && !patchActionResult.isFailure()) {
        patchActionResult = executeSteps(postDatapatchSteps, patchTarget);
      }
    } catch (OPatchAutoException e) {
      _logger.info(e.getMessage());
      // An exception from preOperation or any group replaces the result, and postOperation still
      // runs in finally.
      patchActionResult = new PatchActionResult(e);
    } finally {
      if (stepsGenerated) {
        try {
          // A postOperation failure overrides any earlier result, including success, and the final
          // failure state is what endPatchAction records.
          postOperation(patchTarget);
        } catch (OPatchAutoException e) {
          _logger.info(e.getMessage());
          patchActionResult = new PatchActionResult(e);
        }
        TrackOOPSessions.endPatchAction(patchTarget.getHome().getLocation(), this.getClass().getName(),
            !patchActionResult.isFailure());
      }
    }
    return patchActionResult;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Returns execute's three groups concatenated in the same order without running anything, and
    // lets OPatchAutoException propagate instead of wrapping it.
    List<ExecutionStep> generatedSteps = new ArrayList<>();
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
    List<ExecutionStep> steps = null;
    if (isTwelveVersion) {
      // For 12c, Start redo apply
      steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "SIDatabase");
      generatedSteps.addAll(steps);
    }

    boolean actsOnClone = patchTarget.isUsingHomeClone();

    // if the db version is 12.x and above, change the PDB state when sql patch is in upgrade mode
    if (isTwelveVersion) {
      // For 12c, SQLPath in upgrade mode change PDB state execute ahead of
      // binary patching
      boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
      boolean isSidbOnlyPatching = getPatchSession().getOptions()
          .getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
      Boolean isShardSidbOnlyPatching = getPatchSession().getOptions()
          .getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).isSwitchEnabled();
      if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
        List<ExecutionStep> tmpSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
            DBCommandActionType.SqlPatchStartupUpgradeMode.toString(),
            "SIDatabase",
            "SQL-Startup-Upgrade-Mode-Step-Title",
            actsOnClone);
        if (isSQLUpgrdeModeCommandRequired(tmpSteps)) {
          steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
              DBCommandActionType.stop.toString(), "sidb", ServiceStatus.DOWN,
              "OracleHome", "Stop-Home-Title", "Stop-Home-Message");
          generatedSteps.addAll(steps);
          generatedSteps.addAll(tmpSteps);
          steps = getUpgradePDBStateCommandExecutionSteps(configGraph,
              patchTarget, "SIDatabase");
          generatedSteps.addAll(steps);
        }
      }
      // For 12c, add SQLPatch on previous command to serialize after
      // binary patching
      if (getPatchSession().isRollback()) {
        steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
            DBCommandActionType.SqlPatchRollback.toString(), "SIDatabase", actsOnClone);
      } else {
        steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
            DBCommandActionType.SqlPatchApply.toString(), "SIDatabase", actsOnClone);
      }
      generatedSteps.addAll(steps);
      // For 12c, Start DB Home
      if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
        // steps still holds the datapatch list here, so the restart check uses the same input as
        // execute's check on datapatchSteps.
        if (isSQLUpgrdeModeCommandRequired(steps)) {
          steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
              DBCommandActionType.start.toString(), "sidb", ServiceStatus.UP, "OracleHome",
              "Start-Home-Title", "Start-Home-Message");
          generatedSteps.addAll(steps);
          steps = getStartPDBStateCommandExecutionSteps(configGraph,
              patchTarget, "SIDatabase");
          generatedSteps.addAll(steps);
        }
      }
    }
    return generatedSteps;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // A new set holding only the SIDB product type is built on each call, so a caller changing it
    // does not affect later calls.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }
}
