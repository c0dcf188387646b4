/*
 * Plans and runs the SQL-level patching work for a single-instance database target during the
 * online product_patching goal. Both execute and generateSteps ask the PatchPlanner singleton for
 * the config graph and primary patch version, and build steps only when that version is 12 or
 * later. The order is: redo-apply start steps, an optional home stop with startup in upgrade mode,
 * the datapatch apply or rollback, then an optional home and PDB restart. execute runs these in
 * three groups, with the datapatch group in parallel, while generateSteps returns the same plan as
 * one flat list without running it.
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
    /**
     * Ties the action to the product_patching goal of the online phase.
     */
    public SIDBOnlineAction() {
        super(OnlinePhase.Goal.product_patching);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The parent decides first; the SIDB option is only consulted when the parent already says
        // the action is needed.
        boolean isRequired = super.isActionRequired(patchTarget);
        if (!isRequired) {
            return isRequired;
        }
        try {
            // Boolean.parseBoolean yields true only for the text "true" in any case, and false for
            // null or any other text, so an option value left unset turns the action off.
            Boolean isSidb = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).getValue());
            _logger.info("isSidb: " + isSidb);
            if (isSidb != null && !isSidb) {
                isRequired = false;
            }

        } catch (Exception e) {
            // Any failure, including an absent option, is rethrown with only its message, and the
            // original cause is dropped.
            throw new PatchActionException("Exception : " + e.getMessage());
        }
        _logger.info("isRequired: " + isRequired);
        return isRequired;
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        PatchActionResult patchActionResult = new PatchActionResult();
        // Steps are kept in three groups so each can be run and gated on its own: the pre and post
        // groups run in order, and the datapatch group runs in parallel.
        List<ExecutionStep>  preDatapatchSteps = new ArrayList<>();
        List<ExecutionStep>  datapatchSteps = new ArrayList<>();
        List<ExecutionStep>  postDatapatchSteps = new ArrayList<>();
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        List<ExecutionStep> steps = null;
        try {

                if (isTwelveVersion) {
                   // Redo-apply start steps go first in the pre-datapatch group, ahead of any home
                   // stop.
                   steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "SIDatabase");
                   preDatapatchSteps.addAll(steps);
                }
                boolean actsOnClone = patchTarget.isUsingHomeClone();
                if (isTwelveVersion) {
                    boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
                    boolean skipDatapatch = getPatchSession().getProductSupportManager().getOptions().
                            getOption("skip.datapatch").isSwitchEnabled();
                    if(skipDatapatch) {
                        _logger.info("Datapatch steps will be skipped since the option -skip_datapatch has been used.\n");
                    }
                    boolean isSidbOnlyPatching = getPatchSession().getOptions().
                            getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
                    Boolean isShardSidbOnlyPatching = getPatchSession().getOptions().
                            getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).isSwitchEnabled();
                    // The upgrade-mode path applies only when SQL patching uses upgrade mode and
                    // neither the SIDB switch nor the SIDB_ONLY switch is on.
                    if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
                        List<ExecutionStep> tmpSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
                                DBCommandActionType.SqlPatchStartupUpgradeMode.toString(),
                                "SIDatabase", "SQL-Startup-Upgrade-Mode-Step-Title", actsOnClone);
                        // The stop-home, upgrade-mode startup and PDB upgrade-state steps are
                        // added together and in that order, and only when the candidate upgrade
                        // steps call for it.
                        if (isSQLUpgrdeModeCommandRequired(tmpSteps)) {
                            steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                                    DBCommandActionType.stop.toString(),
                                    "sidb", ServiceStatus.DOWN, "OracleHome", "Stop-Home-Title", "Stop-Home-Message");
                            preDatapatchSteps.addAll(steps);
                            preDatapatchSteps.addAll(tmpSteps);
                            steps = getUpgradePDBStateCommandExecutionSteps(configGraph, patchTarget, "SIDatabase");
                            preDatapatchSteps.addAll(steps);
                        }
                    }

                    // With -skip_datapatch the datapatch list stays empty, so the branch below
                    // marks SQL work as not required.
                    if (!skipDatapatch) {
                        if (getPatchSession().isRollback()) {
                            datapatchSteps = getSQLpatchCommandExecutionSteps(configGraph ,patchTarget, DBCommandActionType.SqlPatchRollback.toString(), "SIDatabase", actsOnClone);
                        } else {
                            datapatchSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchApply.toString(), "SIDatabase", actsOnClone);
                        }
                    }
                    if (datapatchSteps.isEmpty()) {
                        // This flag is inherited state, set whenever no datapatch steps exist,
                        // whether they were skipped or simply not needed.
                        sqlActionNotRequired = true;
                        String msg = "No sqlpatch operations are required on the local node for this home";
                        _logger.info(msg + " : " + patchTarget.getHome(true).getLocation());
                    }else{
                        _logger.info("datapatch will be run on "+datapatchSteps.size() +" instances.");
                    }
                    if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching && isSQLUpgrdeModeCommandRequired(datapatchSteps)) {
                        steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                                DBCommandActionType.start.toString(), "sidb", ServiceStatus.UP, "OracleHome", "Start-Home-Title", "Start-Home-Message");
                        postDatapatchSteps.addAll(steps);
                        steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "SIDatabase");
                        postDatapatchSteps.addAll(steps);
                    }
                }
        } catch(OPatchAutoException e) {
            _logger.info(e.getMessage());
            // A planning failure returns at once, before preOperation or session tracking begins,
            // so no post operation runs for it.
            patchActionResult = new PatchActionResult(e);
            return patchActionResult;
        }
        boolean stepsGenerated = false;
        // The pre and post operations and the session tracking are tied to whether any group has
        // steps. Example: before version 12 all three groups are empty, so none of them run.
        if ((preDatapatchSteps != null && !preDatapatchSteps.isEmpty())
                || (datapatchSteps != null && !datapatchSteps.isEmpty())
                || (postDatapatchSteps != null && !postDatapatchSteps.isEmpty())) {
            stepsGenerated = true;
        }

        try {
            if (stepsGenerated) {
                preOperation(patchTarget);
                // The session start recorded here is closed in the finally block, which always
                // reports success or failure for the same home location and class name.
                TrackOOPSessions.startPatchAction(patchTarget.getHome().getLocation(), getClass().getName());
            }
            if (preDatapatchSteps != null && !preDatapatchSteps.isEmpty()) {
                patchActionResult = executeSteps(preDatapatchSteps, patchTarget);
            }
            // Datapatch runs only if the pre steps did not fail. When there were no pre steps, the
            // check reads the default result.
            if (datapatchSteps != null && !datapatchSteps.isEmpty() && !patchActionResult.isFailure()) {
                patchActionResult = executeStepsInParallel(datapatchSteps, patchTarget);
                // A datapatch failure is only reported as a warning; the action itself succeeds.
                if (patchActionResult.isFailure()) {
                    String session;
                    if (getPatchSession().isRollback()) {
                        session = getLocalizedString("rolledback.session.value");
                    } else {
                        session = getLocalizedString("applied.session.value");
                    }

                    // The warning names the failure details and whether the session was applying
                    // or rolling back, chosen by the session's rollback flag.
                    Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", patchActionResult.getDetails(), session));
                    // Replacing the failure with success lets the post-datapatch restart steps
                    // below still run.
                    patchActionResult = new PatchActionResult(PatchActionStatus.success);
                }
            }
            // A failure in the pre steps skips both the datapatch and the restart groups.
            if (postDatapatchSteps != null && !postDatapatchSteps.isEmpty() && !patchActionResult.isFailure()) {
                patchActionResult = executeSteps(postDatapatchSteps, patchTarget);
            }
        } catch (OPatchAutoException e) {
            _logger.info(e.getMessage());
            patchActionResult = new PatchActionResult(e);
        } finally {
            if (stepsGenerated) {
                try {
                    // postOperation runs even after a step failure, and its own failure replaces
                    // whatever result was already held.
                    postOperation(patchTarget);
                } catch (OPatchAutoException e) {
                    _logger.info(e.getMessage());
                    patchActionResult = new PatchActionResult(e);
                }
                // The success flag passed here is read after postOperation, so it reflects that
                // operation's outcome as well.
                TrackOOPSessions.endPatchAction(patchTarget.getHome().getLocation(), this.getClass().getName(), !patchActionResult.isFailure());
            }
        }
        return patchActionResult;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep>  generatedSteps = new ArrayList<>();
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        List<ExecutionStep> steps = null;
        if (isTwelveVersion) {
            steps = getStartRedoApplyCommandExecutionSteps(configGraph, patchTarget, null, "SIDatabase");
            generatedSteps.addAll(steps);
        }
        boolean actsOnClone = patchTarget.isUsingHomeClone();
        if (isTwelveVersion) {
            boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
            boolean isSidbOnlyPatching = getPatchSession().getOptions().
                    getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
            Boolean isShardSidbOnlyPatching = getPatchSession().getOptions().
                    getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).isSwitchEnabled();
            if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching) {
                List<ExecutionStep> tmpSteps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
                        DBCommandActionType.SqlPatchStartupUpgradeMode.toString(),
                        "SIDatabase", "SQL-Startup-Upgrade-Mode-Step-Title", actsOnClone);
                if (isSQLUpgrdeModeCommandRequired(tmpSteps)) {
                    steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                            DBCommandActionType.stop.toString(),
                            "sidb", ServiceStatus.DOWN, "OracleHome", "Stop-Home-Title", "Stop-Home-Message");
                    generatedSteps.addAll(steps);
                    generatedSteps.addAll(tmpSteps);
                    steps = getUpgradePDBStateCommandExecutionSteps(configGraph, patchTarget, "SIDatabase");
                    generatedSteps.addAll(steps);
                }
            }

            if (getPatchSession().isRollback()) {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
                        DBCommandActionType.SqlPatchRollback.toString(), "SIDatabase", actsOnClone);
            } else {
                steps = getSQLpatchCommandExecutionSteps(configGraph, patchTarget,
                        DBCommandActionType.SqlPatchApply.toString(), "SIDatabase", actsOnClone);
            }
            generatedSteps.addAll(steps);

            if (isSQLPatchInUpgradeMode && !isSidbOnlyPatching && !isShardSidbOnlyPatching &&
                    isSQLUpgrdeModeCommandRequired(steps)) {
                steps = getStopStartOracleHomeCommandExecutionSteps(configGraph, patchTarget,
                        DBCommandActionType.start.toString(),
                        "sidb", ServiceStatus.UP, "OracleHome", "Start-Home-Title", "Start-Home-Message");
                generatedSteps.addAll(steps);
                steps = getStartPDBStateCommandExecutionSteps(configGraph, patchTarget, "SIDatabase");
                generatedSteps.addAll(steps);
            }
        }
        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // Builds a new one-element set on every call, holding only the SIDB product type.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }


}
