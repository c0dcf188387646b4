/*
 * Supplies the single-instance reads that the database home formulator leaves open: the shard
 * property and the primary and standby flags, each read from the target cast to SIDatabase, while
 * building the home stays in the superclass and HomeFormulator.createHome.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardProperty;

import java.util.List;

/**
 * The home of a single-instance shard database.
 */
public class SIDBHomeFormulator extends DatabaseHomeFormulator {

    /**
     * Hands the sharded-database flag and both option lists unchanged to the superclass
     * constructor.
     */
    public SIDBHomeFormulator(boolean isShardedDatabase, List<String> shardGroupOptions,
            List<String> shardSpaceOptions) {
        super(isShardedDatabase, shardGroupOptions, shardSpaceOptions);
    }

    @Override
    protected ShardProperty getShardProperty(AbstractBaseTarget shard) {
        // The cast throws ClassCastException for any target that is not an SIDatabase, so only
        // single-instance databases may reach this formulator.
        return ((SIDatabase) shard).getShardProperty();
    }

    @Override
    protected boolean isPrimary(AbstractBaseTarget shard) {
        return ((SIDatabase) shard).getPrimary();
    }

    @Override
    protected boolean isStandby(AbstractBaseTarget shard) {
        return ((SIDatabase) shard).getStandby();
    }
}
