package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DataGuard;

/**
 * Makes the home of the patching topology that stands for one target of a sharded configuration:
 * the Oracle home the target runs from, on the given host, owned by the target's owner, with the
 * target's name and type, its sharding type, whether the system replicates with GoldenGate, and
 * the product type that the plans pick it by.
 */
public abstract class HomeFormulator {

    /**
     * The common fields are set first, then fill, then the product type, because a subclass may
     * pick the type from what fill set.
     */
    public DBHomeImpl createHome(AbstractBaseTarget shard, HostImpl host, boolean isOgg, String shardingType,
            OracleHome oracleHome) {
        DBHomeImpl home = new DBHomeImpl();
        home.setLocation(oracleHome.getPath());
        // The target's owner and version win over the home's; the home's values are used only when
        // the target has none.
        home.setOwner(shard.getOwner() != null ? shard.getOwner() : oracleHome.getOwner());
        home.setVersion(shard.getVersion() != null ? shard.getVersion() : oracleHome.getVersion());
        // Without a central inventory pointer, no inventory location is set here.
        if (oracleHome.getCentralInvPtr() != null) {
            home.setInvPtrLoc(oracleHome.getCentralInvPtr());
        }
        home.setHost(host);
        home.setTargetName(shard.getName());
        home.setTargetType(shard.getType());
        home.setShardingType(shardingType);
        home.setOgg(isOgg);
        fill(home, shard);
        home.addProductType(getProductType(home));
        return home;
    }

    /** Sets what the target adds to the home (its place in the sharded configuration). */
    protected void fill(DBHomeImpl home, AbstractBaseTarget shard) {
    }

    /** The product type of the home, read after fill. */
    protected abstract ProductType getProductType(DBHomeImpl home);

    /** The Data Guard configuration whose primary is the database, or null. */
    protected static DataGuard getDataGuardOfPrimary(AbstractBaseTarget database) {
        // A missing system instance gives null, as does a database that is primary of no
        // configuration.
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        if (systemInstance != null) {
            for (DataGuard dataGuard : systemInstance.getTargetsOfType(DataGuard.class)) {
                AbstractBaseTarget primary = dataGuard.getPrimary();
                // Matched by identity or by name, so a different object with the same name still
                // finds its configuration; the first match wins.
                if (primary != null && (primary == database || (primary.getName() != null
                        && primary.getName().equals(database.getName())))) {
                    return dataGuard;
                }
            }
        }
        return null;
    }
}
