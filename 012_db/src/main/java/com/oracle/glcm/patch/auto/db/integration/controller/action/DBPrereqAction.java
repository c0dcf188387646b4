/*
 * Runs the database prerequisite action for single-instance and RAC database targets, bound to the
 * init goal. When the target version is 12 or later, it builds two step lists from the planner's
 * configuration graph: SPFILE prerequisite steps, and SQL patch apply or rollback steps. It runs
 * the first list with executeSteps and hands the second to executeStepsInParallel. preOperation
 * and TrackOOPSessions.startPatchAction run only when there is work, and the finally block pairs
 * them with postOperation and endPatchAction.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.TrackOOPSessions;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.db_crs.SIDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBPrereqAction extends PrereqAction {

    /**
     * Passes the init goal to PrereqAction, so the action belongs to that lifecycle goal.
     */
    public DBPrereqAction() {
        super(InitPhase.Goal.init);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Prereqs are skipped for an OOP switch patching session.
        if (DBPatchingHelper
                .isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
            return false;
        }
        // For a GIMR home, no prereq is executed.
        if( ((HomeImpl)patchTarget.getHome()).isGIMRHome() ) {
            return false;
        }
        // For all other targets, the base class decides whether the action is needed.
        return super.isActionRequired(patchTarget);
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        PatchActionResult patchActionResult = new PatchActionResult();
        // Both lists stay null when the version is below 12; the skip test and the finally block
        // treat null like an empty list.
        List<ExecutionStep> steps = null;
        List<ExecutionStep> steps2 = null;
        try {
            ConfigGraph dependencyGraph = PatchPlanner.getInstance()
                    .getConfigGraph();

            // The primary patch version is the default; only the SIDB branch below can replace it.
            String targetVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
            String targetType = patchTarget.getProductType().getType();
            // The product name is passed to the step builders: SIDatabase for SIDB, and
            // RACDatabase for both RAC product types.
            String productName = "";
            // For SIDB-only sessions, take the version from the shard properties.
            if (targetType.equals(DBProductTypes.PRODUCT_TYPE_SIDB
                    .getValue())) {
                 productName = "SIDatabase";
                 Object sidb_only = getPatchSession()
                         .getProductSupportManager().getOptions()
                         .getOption(DBProductParameterConstants.SIDB_ONLY.getValue())
                         .getValue();
                 // A null option value means SIDB_ONLY is not set, so the primary patch version is
                 // kept; otherwise the version comes from the first SIDatabase target in the
                 // graph.
                 if(sidb_only != null){
                     targetVersion = ((SIDatabase) dependencyGraph
                             .getTargets(SIDatabase.class).get(0)).getShardProperty()
                             .getShardVersion();
                 }
            } else {
                productName = "RACDatabase";
            }

            // For a version below 12, neither list is built, so the action always ends as skipped.
            boolean isDBVersion12orLater = DBPatchingUtil
                    .isDBVersionTweleveOrLater(targetVersion);

            if (isDBVersion12orLater) {
                steps = getSPFilePreReqCommandExecutionSteps(dependencyGraph,
                        patchTarget, productName);
            }

            // A rollback session uses the SQL patch rollback steps.
            if (isDBVersion12orLater) {
                if (getPatchSession().isRollback()) {
                    steps2 = getSQLpatchApplyCommandExecutionSteps(
                            dependencyGraph, patchTarget,
                            DBCommandActionType.SqlPatchRollback.toString(),
                            productName);
                } else {
                    steps2 = getSQLpatchApplyCommandExecutionSteps(
                            dependencyGraph, patchTarget,
                            DBCommandActionType.SqlPatchApply.toString(),
                            productName);
                }
            }

            // Example: for a version below 12, both lists are null, so the result is skipped and
            // preOperation, postOperation and session tracking are all left out.
            if ((steps == null || steps.isEmpty()) && ((steps2 == null) || steps2.isEmpty())) {
                patchActionResult = new PatchActionResult(
                        PatchActionStatus.skipped);
                displayNoStepMessage(patchTarget);
                return patchActionResult;
            }
            // Runs only after at least one list is known to be non-empty; the finally block
            // applies the same test before calling postOperation and endPatchAction.
            preOperation(patchTarget);
            TrackOOPSessions.startPatchAction(patchTarget.getHome().getLocation(), getClass().getName());
            if ((steps != null) && (!steps.isEmpty())) {
                patchActionResult = executeSteps(steps, patchTarget);
            }
            //EXECUTE SQL PATCH SCRIPTS
            if ((steps2 != null) && (!steps2.isEmpty()) && (!patchActionResult.isFailure())) {
                patchActionResult = executeStepsInParallel(steps2, patchTarget);
                // A failed SQL patch execution is only reported as a warning.
                if(patchActionResult.isFailure()){
                    String analyzedSession = getLocalizedString("analyzed.session.value");
                    Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", patchActionResult.getDetails(), analyzedSession));
                    // Replacing the failed result with success keeps a SQL patch failure from
                    // failing the whole action.
                    patchActionResult = new PatchActionResult(PatchActionStatus.success);
                }
            }

        } catch (OPatchAutoException ex) {
            _logger.info(ex.getMessage());
            patchActionResult = new PatchActionResult(ex);
        } finally {
            // Still runs after an OPatchAutoException; a failure in postOperation replaces the
            // result, and endPatchAction is told success from that final result.
            if (((steps != null) && (!steps.isEmpty())) || ((steps2 != null) && (!steps2.isEmpty()))) {
                try {
                    postOperation(patchTarget);
                } catch (OPatchAutoException ex) {
                    _logger.info(ex.getMessage());
                    patchActionResult = new PatchActionResult(ex);
                }
                TrackOOPSessions.endPatchAction(patchTarget.getHome().getLocation(), getClass().getName(), !patchActionResult.isFailure());
            }
        }
        return patchActionResult;

    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }

    /**
     * Maps the incomplete, failure, warning and success statuses to this action's own messages,
     * defers every other status to the superclass, and then tags each message.
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget,
            PatchActionStatus status) {
        String statusMsg = null;
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("DBPrereqAction.start.message",
                    patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("DBPrereqAction.failure.message",
                    patchTarget.toReportingString());
            break;
        case warning:
            statusMsg = getLocalizedString("DBPrereqAction.warning.message",
                    patchTarget.toReportingString());
            break;
        case success:
            statusMsg = getLocalizedString("DBPrereqAction.success.message",
                    patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }

}
