/*
 * Runs the database prerequisite work in the init goal for SIDB and RAC homes: an SPFILE
 * prerequisite and a sqlpatch apply or rollback prerequisite. It is skipped for out-of-place
 * switch sessions and for GIMR homes. execute builds both step lists only when the primary patch
 * version is 12c or later, and the sqlpatch list also requires that skip.datapatch is off. SPFILE
 * steps run in sequence first, and sqlpatch steps then run in parallel only if the SPFILE steps
 * did not fail; a sqlpatch failure is reported as a warning and turned into success. When any
 * steps exist, preOperation and TrackOOPSessions.startPatchAction run before execution, and
 * postOperation and endPatchAction run in finally, so a postOperation failure can replace the
 * result.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBPrereqAction extends PrereqAction {

    public DBPrereqAction() {
        super(InitPhase.Goal.init);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Both exclusions are checked before the superclass check; the cast expects the home to be
        // a HomeImpl.
        if (DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
            return false;
        }
        if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
            return false;
        }
        return super.isActionRequired(patchTarget);
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        PatchActionResult patchActionResult = new PatchActionResult();
        List<ExecutionStep> spFilePrereqSteps = null;
        List<ExecutionStep> sqlPatchSteps = new ArrayList<ExecutionStep>();
        try {
            ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            // This default version comes from the planner and is replaced below only for an SIDB
            // target with the SIDB-only option set.
            String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
            String dbTargetHomeConstant = "";
            String type = patchTarget.getProductType().getType();
            if (type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue())) {
                // SIDB targets get "SIDatabase" and every other product type gets "RACDatabase";
                // the step generators receive this string.
                dbTargetHomeConstant = "SIDatabase";
                /*with the SIDB-only option set, take the version from the first SIDB's shard property*/
                if (getPatchSession().getProductSupportManager().getOptions().getOption
                        (DBProductParameterConstants.SIDB_ONLY.getValue()).getValue() != null) {
                    // Reads the shard version of the first SIDatabase in the graph, so at least
                    // one SIDatabase target is expected there.
                    primarypatchVersion = ((SIDatabase) configGraph.getTargets(SIDatabase.class).get(0)).getShardProperty()
                            .getShardVersion();
                }
            } else {
                dbTargetHomeConstant = "RACDatabase";
            }
            // prereq steps are only generated for 12c or later
            boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
            _logger.info("dbTargetHomeConstant " + dbTargetHomeConstant);

            if (isTwelveVersion) {
                spFilePrereqSteps = getSPFilePreReqCommandExecutionSteps(configGraph, patchTarget, dbTargetHomeConstant);
            }

            // When the skip.datapatch switch is on, only the SPFILE steps can be scheduled.
            boolean skipDatapatch = (getPatchSession().getProductSupportManager().getOptions().getOption
                    ("skip.datapatch")).isSwitchEnabled();
            if (skipDatapatch) {
                _logger.info("Datapatch prereq steps will be skipped since the option -skip_datapatch has been used.\n");
            }
            if (isTwelveVersion && !skipDatapatch) {
                // The rollback and apply branches differ only in the command type they pass.
                if (getPatchSession().isRollback()) {
                    List<ExecutionStep> steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchRollback.toString(), dbTargetHomeConstant);
                    // A RAC target in a non-OOP session keeps only the steps that
                    // filterLastNodeSteps selects; any other case keeps every generated step.
                    if (!DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())
                            && type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())) {
                        sqlPatchSteps.addAll(DBPatchingHelper.filterLastNodeSteps(patchTarget, steps, getPatchSession().isRollback()));
                        // always add steps for SIDBs
                        if (dbTargetHomeConstant != "SIDatabase") {
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchRollback.toString()));
                        }
                    } else {
                        sqlPatchSteps.addAll(steps);
                        if (dbTargetHomeConstant != "SIDatabase") {
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchRollback.toString()));
                        } else {
                            // For SIDB the generic steps are dropped and replaced by the output of
                            // generateStepsForSIDatabase, which keeps only steps for running
                            // instances of this home.
                            sqlPatchSteps.clear();
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchRollback.toString()));
                        }
                    }
                } else {
                    List<ExecutionStep> steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget, DBCommandActionType.SqlPatchApply.toString(), dbTargetHomeConstant);
                    if (!DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())
                            && type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())) {
                        sqlPatchSteps.addAll(DBPatchingHelper.filterLastNodeSteps(patchTarget, steps, getPatchSession().isRollback()));
                        // always add steps for SIDBs
                        if (dbTargetHomeConstant != "SIDatabase") {
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchApply.toString()));
                        }
                    } else {
                        _logger.info("Adding all steps because it is OOP or non-RAC");
                        sqlPatchSteps.addAll(steps);
                        if (dbTargetHomeConstant != "SIDatabase") {
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchApply.toString()));
                        } else {
                            sqlPatchSteps.clear();
                            sqlPatchSteps.addAll(generateStepsForSIDatabase(patchTarget, DBCommandActionType.SqlPatchApply.toString()));
                        }
                    }
                }
            }
            // An empty sqlpatch list is reported and logged with the home location, but SPFILE
            // steps can still run.
            if (sqlPatchSteps.isEmpty()) {
                String msg = "No sqlpatch prereq operations are required on the local node for this home";
                Reporting.report(msg);
                _logger.info(msg + " : " + patchTarget.getHome(true).getLocation());
            } else {
                _logger.info("datapatch will be run on " + sqlPatchSteps.size() + " instances.");
            }

            // With both lists empty the result is skipped, and no pre/post operation or session
            // tracking takes place.
            if ((spFilePrereqSteps == null || spFilePrereqSteps.isEmpty())
                    && (sqlPatchSteps == null || sqlPatchSteps.isEmpty())) {
                patchActionResult = new PatchActionResult(PatchActionStatus.skipped);
                displayNoStepMessage(patchTarget);
                return patchActionResult;
            }
            preOperation(patchTarget);
            TrackOOPSessions.startPatchAction(patchTarget.getHome().getLocation(), this.getClass().getName());

            // If the SPFILE steps fail, the sqlpatch steps are not run and the failure result is
            // returned.
            if (spFilePrereqSteps != null && !spFilePrereqSteps.isEmpty())
                patchActionResult = executeSteps(spFilePrereqSteps, patchTarget);
            if (sqlPatchSteps != null && !sqlPatchSteps.isEmpty() && !patchActionResult.isFailure()) {
                patchActionResult = executeStepsInParallel(sqlPatchSteps, patchTarget);
                // A sqlpatch prerequisite failure never fails the action: its details are reported
                // as a warning and the result becomes success.
                if (patchActionResult.isFailure()) {
                    String session = getLocalizedString("analyzed.session.value");
                    Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", patchActionResult.getDetails(), session));
                    patchActionResult = new PatchActionResult(PatchActionStatus.success);
                }
            }
        } catch (OPatchAutoException e) {
            _logger.info(e.getMessage());
            patchActionResult = new PatchActionResult(e);
        } finally {

            // Post-processing happens only when a step list is non-empty, the same condition that
            // allowed execution to go ahead.
            if ((spFilePrereqSteps != null && !spFilePrereqSteps.isEmpty())
                    || (sqlPatchSteps != null && !sqlPatchSteps.isEmpty())) {

                // postOperation can change the patchActionResult status to failure,
                // so this call is added before its made to reflect the change in final status
                try {
                    // Any exception from postOperation replaces whatever result was computed
                    // above.
                    postOperation(patchTarget);
                }
                catch (OPatchAutoException e) {
                    _logger.info(e.getMessage());
                    patchActionResult = new PatchActionResult(e);
                }

                // The success flag is simply "not failure", so skipped and warning results are
                // recorded as success.
                TrackOOPSessions.endPatchAction(patchTarget.getHome().getLocation(), this.getClass().getName(), !patchActionResult.isFailure());

            }
        }

        return patchActionResult;
    }

    /**
     * Generates "SIDatabase" sqlpatch steps and keeps each step whose command text contains
     * ORACLE_SID=<instance> for an available SIDB in this home; for example, instance orcl1 keeps
     * a step whose command holds "ORACLE_SID=orcl1".
     */
    private List<ExecutionStep> generateStepsForSIDatabase(PatchTarget patchTarget, String commandType) {
        List<ExecutionStep> sidbSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> sidbRunning = new ArrayList<ExecutionStep>();
        try {
            ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            sidbSteps.addAll(getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget, commandType, "SIDatabase"));
            List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
            for (SIDatabase sidb : sidbs) {
                if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(),
                        patchTarget.getHome(true).getLocation())) {

                    // Only an availability of exactly "yes" counts as running; any other value
                    // skips that instance with a warning.
                    if (sidb.getAvailability().equals("yes")) {
                      for (ExecutionStep step : sidbSteps) {
                          for (ExecutionStep.Command cmd : (ArrayList<ExecutionStep.Command>) step.getCommand()) {
                              String command = cmd.getValue();
                              String reference = "ORACLE_SID=" + sidb.getInstanceName();
                              if (command.contains(reference)) {
                                  sidbRunning.add(step);
                                  // Leaves the command loop after the first match so that this
                                  // instance adds the step once.
                                  break;
                              }
                          }
                      }
                    } else {
                      _logger.info("[Warning] Skipping steps for inactive database instance " + sidb.getInstanceName());
                    }
                }
            }
        }
        catch (OPatchAutoException e) {
          _logger.info(e.getMessage());
        }

        return sidbRunning;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("DBPrereqAction.start.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("DBPrereqAction.failure.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("DBPrereqAction.warning.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("DBPrereqAction.success.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        // addTag is applied to every message, including the one returned by the superclass.
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }
}
