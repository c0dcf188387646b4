/*
 * Builds the ordered execution steps that take a SIHA target down before binary patching. The
 * constructor ties the action to the shutdown goal and to the prepare and finalize_binary_patching
 * offline goals. generateCRSSteps starts from the steps the parent class produces and appends to
 * them in this order: a manual StopHAS step when applying (not rolling back) a 12-or-later primary
 * patch, then a clone bootstrapping update when rolling back on a cloned home, then a single
 * rootcrs prepatch or shell unlock step. configGraph and the step helpers are inherited from
 * CRSShutDownStartupAction.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SIHAShutDownAction extends CRSShutDownStartupAction {

    public SIHAShutDownAction() {
        super(ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize_binary_patching);
    }

    @Override
    public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // Read once so the StopHAS guard below and the version check share the session's rollback
        // state; the clone branch reads it again from the session.
        boolean isRollback = getPatchSession().isRollback();
        List<ExecutionStep> generatedSteps = super.generateCRSSteps(patchTarget);
        String primarypatchVersion =
                PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion =
                DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        List<ExecutionStep> steps = null;

        // StopHAS is added only when applying a patch whose primary version is 12 or later; a
        // rollback or a pre-12 version skips it and goes straight to the rootcrs or unlock step.
        if ((isRollback == false) && (isTwelveVersion == true)){
            steps = getStopHasCommandExecutionSteps(configGraph, patchTarget);
            generatedSteps.addAll(steps);
        }

       // The defaults describe in-place patching, with the service expected DOWN; a home clone
       // switches the later root step to ServiceStatus.UP and sets the clone flag.
       boolean actsOnClone = false;

       ServiceStatus serviceStatus = ServiceStatus.DOWN;
        if(patchTarget.getHomeClone() != null) {
            actsOnClone = true;
            serviceStatus = ServiceStatus.UP;
            // On a clone, the bootstrapping update is added only during rollback here;
            // SIHAStartupAction adds it when applying a patch.
            if (getPatchSession().isRollback()) {
                String targetHome = DBPatchingHelper
                        .getTargetHomeFromProductType(patchTarget);
                generatedSteps.addAll(getUpdateBootStrappingInClone(
                        patchTarget, targetHome));
            }
        }

        ArrayList<String> readMeMsg = new ArrayList<String>();

        // 12-or-later versions use the rootcrs action type with the PREPATCH parameter and
        // prepatch readme keys; older versions use the generic shell action type with the UNLOCK
        // parameter. Each branch adds exactly one group of steps.
        if (isTwelveVersion == true){
            readMeMsg.add("Rootcrs-Prepatch-Title");
            readMeMsg.add("Rootcrs-Prepatch-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                serviceStatus, readMeMsg,DBCommandActionType.rootcrs.toString(), actsOnClone, DBCommandParameters.PREPATCH.getValue());
            generatedSteps.addAll(steps);
        }
        else{
            readMeMsg.add("Rootcrs-Unlock-Title");
            readMeMsg.add("Rootcrs-Unlock-Message");
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                serviceStatus, readMeMsg,CommandActionType.shell.toString(), actsOnClone, DBCommandParameters.UNLOCK.getValue());
            generatedSteps.addAll(steps);
        }

        return generatedSteps;
    }

    /**
     * Builds one StopHAS ActionType that runs as the global root user, leaves the service DOWN and
     * is scoped to stripe "oracle.siha" and target home "siha". It then creates a MANUAL-strategy
     * command for the current patching phase and expands it over the configuration graph through
     * the inherited getsteps.
     */
    private List<ExecutionStep> getStopHasCommandExecutionSteps(
            ConfigGraph configGraph, PatchTarget patchTarget) throws OPatchAutoException {

        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new  HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.StopHAS.toString());
        argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, ServiceStatus.DOWN);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.siha");
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME,"siha");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Stop-CRS-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY,"Stop-CRS-Message");
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

        PatchingPhase phase = getpatchingPhase();

        Command stopHasCommand = PatchPlanner.getInstance()
                .getCommandFactory()
                .getCommand(actionType,
                        Strategy.MANUAL, phase);

        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopHasCommand);
        return steps;
    }
    /**
     * Limits this action to the SIHA product type; a new set is built on each call.
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }
}
