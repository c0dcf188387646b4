/*
 * Builds the summary as a list of text lines on each call, from the system instance the patch
 * planner holds at that moment. One public method sends the lines to the report output one at a
 * time, and the other stores them in the patching summary under the sdb_patching ID. Each call
 * rebuilds the list, so the two outputs match only while the options and the system instance stay
 * the same. Header lines come first, then the sharded databases with their spaces, then the
 * shards, the HAS targets and the clusters, each group in the order the system instance returns
 * it.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardSpace;
import dbmodel.db_crs.ShardedDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration summary of a sharded-database session: the command, the plan, the sharded
 * database (replication, sharding type), its shard spaces with their shard groups and Data Guard
 * configurations, and the shards and Grid Infrastructure targets with their hosts and homes, as
 * the system instance of the session holds them. Shown to the user before patching and stored in
 * the patching summary.
 */
public class SDBSummaryOrganizer {

    public void displayConfigSummary(OPatchAutoOptions options, OPatchAutoCommand command) {
        for (String line : getConfigSummary(options, command)) {
            Reporting.report(line);
        }
    }

    public void storeSDBSummary(OPatchAutoOptions options, OPatchAutoCommand command,
            DBPatchingSummaryCreator summaryCreator) {
        // A null summary creator means nothing is stored and no lines are built.
        if (summaryCreator != null) {
            summaryCreator.storeConfigSummary(0, SummaryID.sdb_patching, getConfigSummary(options, command));
        }
    }

    private List<String> getConfigSummary(OPatchAutoOptions options, OPatchAutoCommand command) {
        List<String> lines = new ArrayList<String>();
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        lines.add("Sharded database configuration summary:");
        lines.add("Command : " + command);
        // optionValue returns null when the option is missing or cannot be read, and the line then
        // reads "Patch plan : null".
        lines.add("Patch plan : " + optionValue(options, "patch.plan"));
        // With no system instance loaded, the three header lines are still returned, so the list
        // is never empty.
        if (systemInstance == null) {
            return lines;
        }
        for (ShardedDatabase sdb : systemInstance.getTargetsOfType(ShardedDatabase.class)) {
            // The sharding type is read from the whole system instance, not from sdb, so every
            // sharded database line shows the same type.
            lines.add("Sharded database : " + sdb.getName() + " (replication " + sdb.getReplication()
                    + ", sharding type " + PatchActionUtil.getShardingType(systemInstance) + ")");
            // A sharded database without shard spaces keeps its own line; only the nested lines
            // are skipped.
            if (sdb.getShardSpaces() == null) {
                continue;
            }
            for (ShardSpace space : sdb.getShardSpaces()) {
                lines.add("  Shard space : " + space.getName());
                if (space.getShardGroups() != null) {
                    for (ShardGroup group : space.getShardGroups()) {
                        lines.add("    Shard group : " + group.getName());
                    }
                }
                if (space.getDataGuards() != null) {
                    for (DataGuard dg : space.getDataGuards()) {
                        // The primary suffix is added only when the configuration names a primary,
                        // as in "    Data Guard : dg1 (primary db1)".
                        lines.add("    Data Guard : " + dg.getName()
                                + (dg.getPrimary() == null ? "" : " (primary " + dg.getPrimary().getName() + ")"));
                    }
                }
            }
        }
        for (SIDatabase db : systemInstance.getTargetsOfType(SIDatabase.class)) {
            // Single-instance shards take their home from runs_from and RAC shards from
            // getOracleHome; when either is null, the home part is left out.
            lines.add(target("Shard", db, db.getRuns_from() == null ? null : db.getRuns_from().getPath(),
                    db.getPrimary()));
        }
        for (RACDatabase db : systemInstance.getTargetsOfType(RACDatabase.class)) {
            lines.add(target("Shard", db, db.getOracleHome(), db.getPrimary()));
        }
        for (HAS has : systemInstance.getTargetsOfType(HAS.class)) {
            lines.add(target("Grid Infrastructure", has, has.getRuns_from() == null ? null
                    : has.getRuns_from().getPath(), null));
        }
        for (CRSCluster crs : systemInstance.getTargetsOfType(CRSCluster.class)) {
            // Clusters get neither a home nor a role, so their lines end after the host.
            lines.add(target("Cluster", crs, null, null));
        }
        return lines;
    }

    /**
     * primary picks the role suffix: true gives " (primary)", false gives " (standby)" and null
     * gives none. For example, kind "Shard", db1 on h1, home /u01/db and true give "Shard : db1
     * host h1 home /u01/db (primary)".
     */
    private static String target(String kind, AbstractBaseTarget target, String home, Boolean primary) {
        return kind + " : " + target.getName() + " host " + target.getHostName()
                + (home == null ? "" : " home " + home)
                + (primary == null ? "" : (primary ? " (primary)" : " (standby)"));
    }

    private static String optionValue(OPatchAutoOptions options, String key) {
        try {
            OPatchAutoOption option = options.getOption(key);
            return option == null ? null : option.getValue();
        } catch (OPatchAutoException e) {
            return null;
        }
    }
}
