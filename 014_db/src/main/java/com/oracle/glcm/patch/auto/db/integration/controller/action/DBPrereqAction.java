/*
 * Runs the init-goal prerequisite action for single-instance and RAC database homes, and adds SQL
 * patch steps around the base prerequisite steps when the patch version is 12 or later.
 * isActionRequired skips switch out-of-place sessions and GIMR homes, then defers to the base
 * class. generateSteps chooses a target home constant from the product type, may replace the
 * version with the shard version of the first SIDatabase, and then emits steps in this order:
 * SPFile prerequisite steps, base steps, then sqlpatch rollback or apply steps. Status messages
 * are localized, and addTag is applied to each one.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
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
		
		if (DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions()))
			return false;
		// The cast assumes the home is a HomeImpl; a home of any other class would throw
		// ClassCastException.
		if(((HomeImpl) patchTarget.getHome()).isGIMRHome())
			return false;
		return super.isActionRequired(patchTarget);
	}
	
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<>();

        // The planner's primary patch version is the default and is replaced only in the
        // single-instance shard case below.
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        String dbTargetHomeConstant = "";
        String type =  patchTarget.getProductType().getType();
        // Only SIDB maps to "SIDatabase"; every other supported type (RAC shared or non-shared)
        // falls to "RACDatabase".
        if(type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue())) {
		dbTargetHomeConstant = "SIDatabase";
                 // When the SIDB_ONLY option has a non-null value, the version comes from the
                 // shard property of the first SIDatabase target in the graph.
                 if(getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue() != null)
                    primarypatchVersion = ((SIDatabase)configGraph.getTargets(SIDatabase.class).get(0)).getShardProperty().getShardVersion();
        }
        else 
        	dbTargetHomeConstant = "RACDatabase"; 
        // The version check is made once and controls both the SPFile steps before the base steps
        // and the sqlpatch steps after them.
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion); 
        List<ExecutionStep> steps = null;
       	if(isTwelveVersion){
       		steps = getSPFilePreReqCommandExecutionSteps(configGraph, patchTarget, dbTargetHomeConstant);
       		generatedSteps.addAll(steps);
       	}
        // Base Action step
        steps = super.generateSteps(patchTarget);
        generatedSteps.addAll(steps);

        if (isTwelveVersion) {
            // A rollback session gets SqlPatchRollback and any other session gets SqlPatchApply;
            // below version 12 neither is added.
            if (getPatchSession().isRollback()) {
                steps = getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget,
                    DBCommandActionType.SqlPatchRollback.toString(), dbTargetHomeConstant);
                generatedSteps.addAll(steps);
            } else {
                steps =
                    getSQLpatchApplyCommandExecutionSteps(configGraph, patchTarget,
                        DBCommandActionType.SqlPatchApply.toString(), dbTargetHomeConstant);
                generatedSteps.addAll(steps);
            }

        }
        return generatedSteps;
    }

	@Override
	public Set<String> getSupportedProductTypes() {
		Set<String> targetList = new HashSet<String>();
		targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
		return targetList;
	}

	@Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // Unlike the incomplete, failure and success cases, warning also has its own message here;
        // other statuses defer to the base class.
        switch (status) {
            case incomplete:
                statusMsg =
                    getLocalizedString(
                        "DBPrereqAction.start.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg =
                    getLocalizedString("DBPrereqAction.failure.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg =
                    getLocalizedString("DBPrereqAction.warning.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg =
                    getLocalizedString(
                        "DBPrereqAction.success.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        // addTag applies to every message, including the ones taken from the base class.
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }
	
}
