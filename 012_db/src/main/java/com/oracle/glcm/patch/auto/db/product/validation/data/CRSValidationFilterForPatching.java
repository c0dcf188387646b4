package com.oracle.glcm.patch.auto.db.product.validation.data;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * What a cluster's system instance must hold to be patched, for CheckForNullValuesValidator: one
 * object per target class, the getters to check being those set on it (the values are only
 * markers).
 */
public class CRSValidationFilterForPatching {
    /**
     * Only whether a getter returns a value matters; the text serves just as a marker.
     */
    private static final String SET = "required";

    public static List<AbstractBaseTarget> getObjectsToValidate() {
        // New objects each call, so a caller changing them affects no other caller.
        List<AbstractBaseTarget> filter = new ArrayList<AbstractBaseTarget>();
        // One object per target class; setting another field here makes it required.
        CRSCluster cluster = new CRSCluster();
        cluster.setClusterName(SET);
        filter.add(cluster);
        Host host = new Host();
        host.setName(SET);
        filter.add(host);
        OracleHome home = new OracleHome();
        home.setPath(SET);
        home.setHomeType(SET);
        home.setVersion(SET);
        home.setARUId(SET);
        filter.add(home);
        RACDatabase database = new RACDatabase();
        database.setDatabaseName(SET);
        database.setOracleHome(SET);
        filter.add(database);
        return filter;
    }
}
