package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.HashSet;
import java.util.Set;

/**
 * Patches one shard entity of a sharded database (-sdb) from the home of the shard that stands
 * for it: runs opatchauto as a child session for that entity alone, with the system instance of
 * this session as its topology. With GoldenGate the entity is the shard space (user-defined
 * sharding) or the shard group; with Data Guard it is the Data Guard configuration of the primary
 * shard. The child session writes the shard patching summary that this session reads back.
 */
public class SDBShardEntityPatchAction extends SDBPatchAction {

    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> types = new HashSet<String>();
        // "primary" is matched as a literal string, next to the GoldenGate database type.
        types.add("primary");
        types.add(ShardDBProductTypes.PRODUCT_TYPE_OGG_DATABASE.getValue());
        return types;
    }

    @Override
    protected String createSteps(PatchTarget patchTarget) throws OPatchAutoException {
        String cmd = createOhSteps(patchTarget);
        // A resume command gets no entity, topology or analyze options: it is returned exactly as
        // built.
        if (cmd.contains(" resume ")) {
            return cmd;
        }
        OPatchAutoOptions options = getPatchSession().getProductSupportManager().getOptions();
        DBHomeImpl home = (DBHomeImpl) patchTarget.getHome();
        if (home.isOgg()) {
            // GoldenGate: user-defined sharding (compared case-insensitively) selects the shard
            // space. Any other sharding type selects the shard group.
            if ("user-defined".equalsIgnoreCase(home.getShardingType())) {
                cmd = cmd + " " + options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getArg() + " "
                        + home.getShardSpaceName();
            } else {
                cmd = cmd + " " + options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getArg() + " "
                        + home.getShardGroupName();
            }
        } else {
            // Data Guard: the drset number names the configuration when it is set, otherwise the
            // target name does.
            String dataGuard = home.getDrsetNumber() != null ? home.getDrsetNumber() : home.getTargetName();
            cmd = cmd + " " + options.getOption(DBProductParameterConstants.DG.getValue()).getArg() + " " + dataGuard;
        }
        // The file name is appended straight to the system instance path, so that path must end
        // with a separator.
        cmd = cmd + " " + options.getOption("topology").getArg() + " " + getSystemInstanceFilePath()
                + "opatch_sdb_config.xml";
        // Analyze always comes last, after the entity and topology options.
        if (isAnalyzePass()) {
            cmd = cmd + " " + options.getOption(OPatchAutoOptions.ANALYZE_KEY).getArg();
        }
        return cmd;
    }

    @Override
    protected PatchActionResult executeAndCollectOutput(String executionStep, PatchTarget patchTarget)
            throws OPatchAutoException {
        PatchActionResult result = super.executeAndCollectOutput(executionStep, patchTarget);
        if (result != null && result.getDetailsList() != null && !result.getDetailsList().isEmpty()) {
            DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession()
                    .getProductSupportManager().getProductSupport("db"))
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            StringBuilder summary;
            // On failure the raw output is kept and the failure summary is filled in with
            // "shardpatchingsummary". On success the output is parsed into the summary.
            if (result.isFailure()) {
                summary = new StringBuilder(String.join("", result.getDetailsList()));
                populateFailureSummary(summaryCreator, patchTarget, summary, "shardpatchingsummary");
            } else {
                summary = processCommandOutput(summaryCreator, patchTarget, String.join("", result.getDetailsList()));
            }
            postExecute(patchTarget, result, summary);
        }
        return result;
    }
}
