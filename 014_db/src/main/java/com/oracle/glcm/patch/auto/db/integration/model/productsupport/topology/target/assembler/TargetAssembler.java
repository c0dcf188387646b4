package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the targets of a sharded configuration that one selection (a shard group, a shard space or
 * a Data Guard configuration) names: a shard database when the selection holds it, a Grid
 * Infrastructure target (cluster or Restart) when it runs a shard database that the selection
 * holds.
 */
public abstract class TargetAssembler {

    /**
     * A null option selects nothing. A Grid Infrastructure target is required when any
     * single-instance or RAC database on its host, or on a cluster node, is required. Every other
     * target is judged directly.
     */
    public boolean isShardRequired(AbstractBaseTarget shard, SystemInstance systemInstance, String option) {
        if (option == null) {
            return false;
        }
        if (shard instanceof CRSCluster || shard instanceof HAS) {
            List<AbstractBaseTarget> databases = new ArrayList<AbstractBaseTarget>();
            databases.addAll(systemInstance.getTargetsOfType(SIDatabase.class));
            databases.addAll(systemInstance.getTargetsOfType(RACDatabase.class));
            for (AbstractBaseTarget database : databases) {
                if (isOnHost(shard, database.getHostName())
                        && isDatabaseRequired(database, systemInstance, option)) {
                    return true;
                }
            }
            return false;
        }
        return isDatabaseRequired(shard, systemInstance, option);
    }

    /** Whether the selection named by the option holds the shard database. */
    protected abstract boolean isDatabaseRequired(AbstractBaseTarget database, SystemInstance systemInstance,
            String option);

    /**
     * Targets other than single-instance and RAC databases have no shard property and get null.
     */
    protected static ShardProperty getShardProperty(AbstractBaseTarget target) {
        if (target instanceof SIDatabase) {
            return ((SIDatabase) target).getShardProperty();
        } else if (target instanceof RACDatabase) {
            return ((RACDatabase) target).getShardProperty();
        }
        return null;
    }

    /** Whether the selection list is unknown (null or empty) or holds a target of that name. */
    protected static boolean isListed(List<? extends AbstractBaseTarget> targets, String name) {
        // An absent or empty list restricts nothing, so every name passes.
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        for (AbstractBaseTarget target : targets) {
            if (name.equalsIgnoreCase(target.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host names are compared exactly and case-sensitively, first with the target's own host and
     * then, for a cluster, with each node's host name or name. A null host never matches.
     */
    private static boolean isOnHost(AbstractBaseTarget giTarget, String hostName) {
        if (hostName == null) {
            return false;
        }
        if (hostName.equals(giTarget.getHostName())) {
            return true;
        }
        if (giTarget instanceof CRSCluster && ((CRSCluster) giTarget).getNodes() != null) {
            for (Host node : ((CRSCluster) giTarget).getNodes()) {
                if (hostName.equals(node.getHostName()) || hostName.equals(node.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
