package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardProperty;

import java.util.List;

/**
 * Picks the targets of a shard group (-shardgroup): the shard databases of that group, compared
 * case-insensitively, and the Grid Infrastructure that runs them. The shard groups of the topology
 * file, when given, must hold the group.
 */
public class ShardGroupAssembler extends TargetAssembler {
    private final List<ShardGroup> shardGroups;

    public ShardGroupAssembler(List<ShardGroup> shardGroups) {
        this.shardGroups = shardGroups;
    }

    @Override
    protected boolean isDatabaseRequired(AbstractBaseTarget database, SystemInstance systemInstance,
            String shardGroupOption) {
        // Only single-instance and RAC databases carry a shard property, so any other target never
        // matches here. The name must match the database's group and, when a list is given, that
        // list.
        ShardProperty shardProperty = getShardProperty(database);
        return shardProperty != null && shardGroupOption.equalsIgnoreCase(shardProperty.getShardGroupName())
                && isListed(shardGroups, shardGroupOption);
    }
}
