/*
 * Supplies the RAC reads that the database home formulator leaves open: the shard property and the
 * primary and standby flags, each read from the target cast to RACDatabase, while the home itself
 * is built by the superclass and HomeFormulator.createHome.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.ShardProperty;

import java.util.List;

/**
 * The home of a RAC shard database (the home its first instance runs from).
 */
public class RACHomeFormulator extends DatabaseHomeFormulator {

    /**
     * Passes the sharded-database flag and the shard group and shard space options unchanged to
     * the superclass constructor.
     */
    public RACHomeFormulator(boolean isShardedDatabase, List<String> shardGroupOptions,
            List<String> shardSpaceOptions) {
        super(isShardedDatabase, shardGroupOptions, shardSpaceOptions);
    }

    @Override
    protected ShardProperty getShardProperty(AbstractBaseTarget shard) {
        // The cast throws ClassCastException for any target that is not a RACDatabase, so only RAC
        // databases may reach this formulator.
        return ((RACDatabase) shard).getShardProperty();
    }

    @Override
    protected boolean isPrimary(AbstractBaseTarget shard) {
        return ((RACDatabase) shard).getPrimary();
    }

    @Override
    protected boolean isStandby(AbstractBaseTarget shard) {
        return ((RACDatabase) shard).getStandby();
    }
}
