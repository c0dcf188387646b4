/*
 * Claims the sharded crs and Restart product types and shapes the child opatchauto command for
 * each of their targets. createSteps starts from the command that createOhSteps builds and may add
 * the analyze flag. executeAndCollectOutput lets the parent run the step, then hands non-empty
 * output to processOHCommandOutput and postExecute. A failed child is treated the same way as a
 * successful one.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.Set;

/**
 * Patches the Grid Infrastructure homes (cluster or Restart) that run the shards of a sharded
 * database (-sdb): runs opatchauto on each such home as a child session of this one, and turns
 * its console output and patching summary into this session's summary.
 */
public class SDBGIPatchAction extends SDBPatchAction {

    @Override
    public Set<String> getSupportedProductTypes() {
        // A new set is built on every call, so callers may change it without affecting later
        // calls.
        Set<String> types = new HashSet<String>();
        types.add(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue());
        types.add(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue());
        return types;
    }

    @Override
    protected String createSteps(PatchTarget patchTarget) throws OPatchAutoException {
        String cmd = createOhSteps(patchTarget);
        // The analyze flag is added only during an analyze pass and never to a resume command. The
        // match needs spaces on both sides of "resume": "opatchauto resume -session x" stays as it
        // is.
        if (isAnalyzePass() && !cmd.contains(" resume ")) {
            cmd = cmd + " " + getPatchSession().getProductSupportManager().getOptions()
                    .getOption(OPatchAutoOptions.ANALYZE_KEY).getArg();
        }
        return cmd;
    }

    @Override
    protected PatchActionResult executeAndCollectOutput(String executionStep, PatchTarget patchTarget)
            throws OPatchAutoException {
        PatchActionResult result = super.executeAndCollectOutput(executionStep, patchTarget);
        // A null result, or one with no detail lines, is returned untouched, with no summary and
        // no postExecute call.
        if (result != null && result.getDetailsList() != null && !result.getDetailsList().isEmpty()) {
            // The summary creator comes from the "db" product support and is chosen for this
            // session's command.
            DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession()
                    .getProductSupportManager().getProductSupport("db"))
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            // The detail lines are joined with no separator, so any line breaks must already be
            // inside each entry. The trailing true is passed through as given.
            StringBuilder summary = processOHCommandOutput(summaryCreator, patchTarget,
                    String.join("", result.getDetailsList()), true);
            postExecute(patchTarget, result, summary);
        }
        return result;
    }
}
