package com.oracle.glcm.patch.auto.db.product.validation.data;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * What a single host's system instance must hold to be patched, for CheckForNullValuesValidator:
 * one object per target class, the getters to check being those set on it (the values are only
 * markers). With withSIHA the host's Oracle Restart (HAS) must be described as well (its host).
 */
public class SIHAValidationFilterForPatching {
    private static final String SET = "required";

    /**
     * Without withSIHA only the home and the database fields are required.
     */
    public static List<AbstractBaseTarget> getObjectsToValidate(boolean withSIHA) {
        List<AbstractBaseTarget> filter = new ArrayList<AbstractBaseTarget>();
        OracleHome home = new OracleHome();
        home.setPath(SET);
        home.setHomeType(SET);
        home.setVersion(SET);
        home.setARUId(SET);
        filter.add(home);
        SIDatabase database = new SIDatabase();
        database.setDatabaseName(SET);
        database.setOracleHome(SET);
        filter.add(database);
        if (withSIHA) {
            HAS has = new HAS();
            // An empty Host, not a marker string: setting it makes the HAS's host required, not
            // the host's own fields.
            has.setHost(new Host());
            filter.add(has);
        }
        return filter;
    }
}
