package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.DatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.OGGDatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.PrimaryProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.StandbyProductType;
import com.oracle.glcm.patch.auto.product.ProductType;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardProperty;

import java.util.List;

/**
 * The home of a shard database (single-instance or RAC). Its product type follows the mode of the
 * run as SDBProductSupport loads them: a sharded-database run (-sdb) gives the GoldenGate database
 * type when the system replicates with GoldenGate, else primary or standby; a shard group or shard
 * space run gives the plain database type; a Data Guard run gives primary or standby.
 */
public abstract class DatabaseHomeFormulator extends HomeFormulator {
    private final boolean isShardedDatabase;
    private final List<String> shardGroupOptions;
    private final List<String> shardSpaceOptions;

    /**
     * A null option list means that selection was not given; an empty list still counts as given.
     */
    protected DatabaseHomeFormulator(boolean isShardedDatabase, List<String> shardGroupOptions,
            List<String> shardSpaceOptions) {
        this.isShardedDatabase = isShardedDatabase;
        this.shardGroupOptions = shardGroupOptions;
        this.shardSpaceOptions = shardSpaceOptions;
    }

    protected abstract ShardProperty getShardProperty(AbstractBaseTarget shard);

    protected abstract boolean isPrimary(AbstractBaseTarget shard);

    protected abstract boolean isStandby(AbstractBaseTarget shard);

    /**
     * Group and space names are set only when the shard has a shard property. The Data Guard
     * configuration is looked up as primary first, and only a standby falls back to matching by
     * database name.
     */
    @Override
    protected void fill(DBHomeImpl home, AbstractBaseTarget shard) {
        ShardProperty shardProperty = getShardProperty(shard);
        if (shardProperty != null) {
            home.setShardGroupName(shardProperty.getShardGroupName());
            home.setShardSpaceName(shardProperty.getShardSpaceName());
        }
        home.setPrimary(isPrimary(shard));
        DataGuard dataGuard = getDataGuardOfPrimary(shard);
        if (dataGuard == null && isStandby(shard)) {
            dataGuard = getDataGuardOfStandby(shard);
        }
        if (dataGuard != null) {
            // The configuration's name is stored as the drset number.
            home.setDrsetNumber(dataGuard.getName());
        }
        // A standby counts as Data Guard even when no configuration is found for it.
        home.setDg(dataGuard != null || isStandby(shard));
    }

    @Override
    protected ProductType getProductType(DBHomeImpl home) {
        // In a sharded-database run the group and space lists are ignored: GoldenGate homes get
        // the GoldenGate type, and all others fall through to primary or standby.
        if (isShardedDatabase) {
            if (home.isOgg()) {
                return new OGGDatabaseProductType();
            }
        } else if (shardGroupOptions != null || shardSpaceOptions != null) {
            // Any given group or space list, even an empty one, gives the plain database type,
            // whatever the home's role.
            return new DatabaseProductType();
        }
        return home.isPrimary() ? new PrimaryProductType() : new StandbyProductType();
    }

    /** The Data Guard configuration of a standby: the one whose primary has its database name. */
    private static DataGuard getDataGuardOfStandby(AbstractBaseTarget standby) {
        // Returns null with no database name or no system instance. The first configuration in
        // system-instance order wins.
        String name = getDatabaseName(standby);
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        if (name != null && systemInstance != null) {
            for (DataGuard dataGuard : systemInstance.getTargetsOfType(DataGuard.class)) {
                // A configuration without a primary yields a null name and never matches.
                if (name.equalsIgnoreCase(getDatabaseName(dataGuard.getPrimary()))) {
                    return dataGuard;
                }
            }
        }
        return null;
    }

    private static String getDatabaseName(AbstractBaseTarget database) {
        if (database instanceof SIDatabase) {
            return ((SIDatabase) database).getDatabaseName();
        } else if (database instanceof RACDatabase) {
            return ((RACDatabase) database).getDatabaseName();
        }
        return null;
    }
}
