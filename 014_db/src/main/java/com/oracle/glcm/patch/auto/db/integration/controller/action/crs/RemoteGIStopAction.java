/*
 * Adds, in the prepare-shutdown goal, a rootcrs prepatch step with the non-rolling parameter for
 * each remote target of a grid (CRS) home when the session is non-rolling. The step list starts
 * with whatever the parent CRS shutdown/startup action generates and appends the rootcrs steps
 * after those.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

/**
 * Non-rolling patching of a cluster: before any node is patched, the grid stack of each remote
 * node is stopped (rootcrs prepatch -nonrolling), so that no node keeps running the old binaries.
 */
public class RemoteGIStopAction extends CRSShutDownStartupAction {

    public RemoteGIStopAction() {
        super(ShutdownPhase.Goal.prepare_shutdown);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        try {
          // Local targets are filtered out by isRemote before the non-rolling mode is read from
          // the options; an OPatchAutoException is rethrown wrapped.
          return super.isActionRequired(patchTarget) && patchTarget.isRemote()
                  && DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
        } catch (OPatchAutoException e) {
          throw new PatchActionException(e);
        }
    }

    @Override
    public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // The parent's steps stay ahead of the prepatch step in the returned list.
        List<ExecutionStep> generatedSteps = super.generateCRSSteps(patchTarget);
        // These are resource keys for the step's readme title and message, in that order.
        List<String> readMeMsg = new ArrayList<String>();
        readMeMsg.add("Rootcrs-Prepatch-Title");
        readMeMsg.add("Rootcrs-Prepatch-Message");
        // configGraph is an inherited field. The step acts on "crs", expects service status DOWN,
        // and takes the rootcrs action type with the prepatch and nonrolling parameters.
        generatedSteps.addAll(getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", ServiceStatus.DOWN, readMeMsg,
                DBCommandActionType.rootcrs.toString(), false, DBCommandParameters.PREPATCH.getValue(),
                DBCommandParameters.NONROLLING.getValue()));
        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        final Set<String> targetList = new HashSet<String>();
        // Only the CRS product type qualifies.
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }
}
