/*
 * Builds the ordered execution steps that bring a SIHA target back up after patching, bound to the
 * startup goal. generateCRSSteps begins with the parent's steps. For a cloned home it reverses the
 * shutdown action's service status to DOWN, adds the clone bootstrapping update when applying a
 * patch, and records a patching warning that asks the user to check which home the database runs
 * from. For an in-place home it adds the root add-RDBMS step. It always ends with either a rootcrs
 * postpatch step or a shell patch step.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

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
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

public class SIHAStartupAction extends CRSShutDownStartupAction {

    public SIHAStartupAction() {
        super(StartupPhase.Goal.startup);
    }

    @Override
    public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = super.generateCRSSteps(patchTarget);
        String primarypatchVersion =
                PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion =
                DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        List<ExecutionStep> steps = null;
        boolean actsOnclone = false;
        // UP is the in-place default; a clone flips it to DOWN, the reverse of the values
        // SIHAShutDownAction uses.
        ServiceStatus serviceStatus = ServiceStatus.UP;
        if (patchTarget.getHomeClone() != null) {
            actsOnclone = true;
            serviceStatus = ServiceStatus.DOWN;
            // Applying a patch adds the clone bootstrapping update here; SIHAShutDownAction adds
            // the same update on rollback.
            if (!getPatchSession().isRollback()) {
                String targetHome = DBPatchingHelper
                    .getTargetHomeFromProductType(patchTarget);
                generatedSteps.addAll(getUpdateBootStrappingInClone(
                      patchTarget, targetHome));
            }

            // The summary creator is chosen for the session's current command, so the warning is
            // stored with that command's summary.
            DBPatchingSummaryCreator summaryCreator =
                getProductSupport().getDBPatchingSummaryCreator(
                        getPatchSession().getCommand());

            String summary = 
                "[Note]: Please verify the database is running from the desired Oracle home, " +
                "if not then manually execute \n $ORACLE_HOME/bin/srvctl modify database command to fix the problem";
            // The warning is stored only when the target's product type is one this action
            // supports, that is SIHA. It is filed under SummaryID.patching_warning with 0 as the
            // first argument.
            if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
               summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, 
                        patchTarget, summary);
            }
        }
        // The root add-RDBMS step is built only for in-place patching; a clone target skips it.
        if(actsOnclone == false){
           steps = getRootAddRDBMSCommandExecutionSteps(configGraph, patchTarget, "siha");
           generatedSteps.addAll(steps);
        }


        ArrayList<String> readMeMsg = new ArrayList<String>();
        // For 12-or-later versions the step is rootcrs with the POSTPATCH parameter. Only the
        // readme keys depend on direction: rollback uses the rollback title and rollback reboot
        // message.
        if (isTwelveVersion == true){
            boolean isRollback = getPatchSession().isRollback();
            if(isRollback){
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Title");
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Reboot-Message");
            }

            else {
                readMeMsg.add("Rootcrs-Postpatch-Title");
                readMeMsg.add("Rootcrs-Postpatch-Reboot-Message");
            }
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                serviceStatus,readMeMsg,DBCommandActionType.rootcrs.toString(), actsOnclone, DBCommandParameters.POSTPATCH.getValue());
            generatedSteps.addAll(steps);
        }
        else{
            readMeMsg.add("Rootcrs-Patch-Title");
            readMeMsg.add("Rootcrs-Patch-Message");
            // The pre-12 path runs a shell PATCH command and passes a literal false as the clone
            // flag instead of actsOnclone, while serviceStatus still reflects the clone.
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "siha",
                serviceStatus,readMeMsg,CommandActionType.shell.toString(), false, DBCommandParameters.PATCH.getValue());
            generatedSteps.addAll(steps);
        }
        return generatedSteps;
    }

    /**
     * Returns a new single-element set holding only the SIHA product type; the summary check above
     * also relies on this set.
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

}
