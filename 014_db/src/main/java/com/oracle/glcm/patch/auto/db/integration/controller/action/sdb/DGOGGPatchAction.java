/*
 * Runs opatchauto on each database home of a Data Guard configuration, shard group or shard space
 * when the session was given one of those entities but not the sharded-database option.
 * isActionRequired gates on those options and on the analyze goal. createSteps extends the
 * inherited home command with single-instance and analyze arguments. executeAndCollectOutput turns
 * the command's output into a shard patching summary, stored through the "db" product support.
 * Everything else follows the SDBPatchAction flow it extends.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.Set;

/**
 * Patches the database homes of the Data Guard configurations, shard groups or shard spaces given
 * with -dg, -shardgroup or -shardspace (without -sdb; the session that a sharded-database session
 * starts for one shard entity): runs opatchauto on each home as a child session, and stores its
 * summary as the shard patching summary.
 */
public class DGOGGPatchAction extends SDBPatchAction {

    @Override
    public boolean isActionRequired(final PatchTarget patchTarget) throws PatchActionException {
        try {
            OPatchAutoOptions options = getPatchSession().getProductSupportManager().getOptions();
            // parseBoolean returns false for a null value, so an -sdb option without a value does
            // not rule the action out.
            if (Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue())) {
                return false;
            }
            boolean isEntity = false;
            // Any one of -dg, -shardgroup or -shardspace with a non-empty value is enough, and the
            // loop does not stop early.
            for (DBProductParameterConstants key : new DBProductParameterConstants[] { DBProductParameterConstants.DG,
                    DBProductParameterConstants.SHARD_GROUP, DBProductParameterConstants.SHARD_SPACE }) {
                if (options.getOption(key.getValue()) != null
                        && !StringUtil.isNullOrEmpty(options.getOption(key.getValue()).getValue())) {
                    isEntity = true;
                }
            }
            if (!isEntity) {
                return false;
            }
            // As for the sharded-database actions, an analyze session runs it in the init goal only.
            return !getPatchSession().isAnalyze() || getPatchSession().getCurrentGoal().equals(InitPhase.Goal.init);
        } catch (OPatchAutoException e) {
            // The new exception carries only the cause's message text.
            throw new PatchActionException("Exception : " + e.getMessage());
        }
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> types = new HashSet<String>();
        // primary and standby are given as plain strings, and the shard database type comes from
        // ShardDBProductTypes.
        types.add("primary");
        types.add("standby");
        types.add(ShardDBProductTypes.PRODUCT_TYPE_DATABASE.getValue());
        return types;
    }

    @Override
    protected String createSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // The inherited home command is the base. A resume command, detected by the substring "
        // resume " with spaces on both sides, gets no extra arguments.
        String cmd = createOhSteps(patchTarget);
        OPatchAutoOptions options = getPatchSession().getProductSupportManager().getOptions();
        DBHomeImpl home = (DBHomeImpl) patchTarget.getHome();
        // a single-instance shard is patched as the single-instance home of its database (as the catalog names it)
        if ("sidb".equalsIgnoreCase(home.getTargetType()) && !cmd.contains(" resume ")) {
            cmd = cmd + " " + options.getOption(DBProductParameterConstants.SIDB.getValue()).getArg() + " "
                    + options.getOption(DBProductParameterConstants.SID.getValue()).getArg() + " " + home.getTargetName();
        }
        // The analyze argument goes after any single-instance arguments, and again never on a
        // resume command.
        if (isAnalyzePass() && !cmd.contains(" resume ")) {
            cmd = cmd + " " + getPatchSession().getProductSupportManager().getOptions()
                    .getOption(OPatchAutoOptions.ANALYZE_KEY).getArg();
        }
        return cmd;
    }

    @Override
    protected PatchActionResult executeAndCollectOutput(String executionStep, PatchTarget patchTarget)
            throws OPatchAutoException {
        // The parent runs the command. A null result or one without details skips the summary and
        // is returned as is.
        PatchActionResult result = super.executeAndCollectOutput(executionStep, patchTarget);
        if (result != null && result.getDetailsList() != null && !result.getDetailsList().isEmpty()) {
            // The summary creator comes from the "db" product support for the session's command.
            DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession()
                    .getProductSupportManager().getProductSupport("db"))
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            StringBuilder summary = processOHCommandOutput(summaryCreator, patchTarget,
                    String.join("", result.getDetailsList()), false);
            // Storing needs both a summary creator and patch tracking in the session; otherwise
            // the built summary is dropped.
            if (summaryCreator != null && getPatchSession().getPatchTracking() != null) {
                // A resumed command stores status 2, any other stores 0.
                int status = getPatchSession().getCommand().isResumed() ? 2 : 0;
                summaryCreator.storePatchingSummary(status, SummaryID.shard_patching, patchTarget, summary.toString());
            }
        }
        return result;
    }
}
