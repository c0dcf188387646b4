package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.ShardProperty;
import dbmodel.db_crs.ShardSpace;

import java.util.List;

/**
 * Picks the targets of a shard space (-shardspace): the shard databases of that space, compared
 * case-insensitively, and the Grid Infrastructure that runs them. The shard spaces of the topology
 * file, when given, must hold the space.
 */
public class ShardSpaceAssembler extends TargetAssembler {
    private final List<ShardSpace> shardSpaces;

    public ShardSpaceAssembler(List<ShardSpace> shardSpaces) {
        this.shardSpaces = shardSpaces;
    }

    @Override
    protected boolean isDatabaseRequired(AbstractBaseTarget database, SystemInstance systemInstance,
            String shardSpaceOption) {
        // Only single-instance and RAC databases carry a shard property, so any other target never
        // matches here. The name must match the database's space and, when a list is given, that
        // list.
        ShardProperty shardProperty = getShardProperty(database);
        return shardProperty != null && shardSpaceOption.equalsIgnoreCase(shardProperty.getShardSpaceName())
                && isListed(shardSpaces, shardSpaceOption);
    }
}
