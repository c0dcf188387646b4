/*
 * Builds the shutdown-side steps for Grid Infrastructure patching of the CRS product type, under
 * one shutdown goal and two offline goals passed to the parent. generateCRSSteps takes the
 * parent's step list and appends to it in a fixed order. When the target has a home clone and the
 * session is a rollback, bootstrap-update steps come first. Then exactly one command step set
 * follows, chosen by the primary patch version and the rollback flag: rootcrs prepatch for version
 * 12 or later, or a shell unlock for older versions. Each command carries a readme title and
 * message key pair.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

public class GIShutDownAction extends CRSShutDownStartupAction {

    public GIShutDownAction() {
        // Registers the action for three goals: one shutdown goal and two offline goals.
        super(ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize_binary_patching);
    }

    @Override
    public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
        boolean isRollback = getPatchSession().isRollback();
        // The parent's steps come first, so every step added below runs after them.
        List<ExecutionStep> generatedSteps = super.generateCRSSteps(patchTarget);

        List<ExecutionStep> steps = null;
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        ArrayList<String> readMeMsg = new ArrayList<String>();
        boolean actsOnClone = false;
        // DOWN is the service status passed to every command step unless a clone exists, in which
        // case it becomes UP.
        ServiceStatus serviceStatus = ServiceStatus.DOWN;
        if (patchTarget.getHomeClone() != null) {
            actsOnClone = true;
            // Need to bring up the cloned home
            serviceStatus = ServiceStatus.UP;

            // update bootstrapping in the clone to the target home
            if (isRollback) {
                String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
                // Added before the prepatch or unlock steps, and only on rollback. GIStartupAction
                // does the same update on apply instead.
                generatedSteps.addAll(getUpdateBootStrappingInClone(patchTarget, targetHome));
            }

        }
        // Version 12 or later runs rootcrs with PREPATCH. Older versions run a shell command with
        // UNLOCK.
        if (isTwelveVersion) {
            // Step to run prepatch
            if (isRollback) {
                readMeMsg.add("Rootcrs-Prepatch-Rollback-Title");
                readMeMsg.add("Rootcrs-Prepatch-Rollback-Message");
                if (primarypatchVersion.startsWith("12.1.0.1")) {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), false, DBCommandParameters.PREPATCH.getValue());
                } else {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), actsOnClone, DBCommandParameters.PREPATCH.getValue(),
                            DBCommandParameters.ROLLBACK.getValue());
                }
            } else {
                readMeMsg.add("Rootcrs-Prepatch-Title");
                readMeMsg.add("Rootcrs-Prepatch-Message");
                steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), actsOnClone, DBCommandParameters.PREPATCH.getValue());
            }
            generatedSteps.addAll(steps);
        } else {
            // step to run unlock command
            readMeMsg.add("Rootcrs-Unlock-Title");
            readMeMsg.add("Rootcrs-Unlock-Message");
            // The pre-12 path always uses the shell action type and passes false for the clone
            // flag, even when a clone exists, though serviceStatus still reflects the clone.
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, CommandActionType.shell.toString(), false, DBCommandParameters.UNLOCK.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // Each call builds a new set holding only the CRS product type value.
        final Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

}
