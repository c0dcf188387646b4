package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.OPatchAutoOption;

import java.util.HashSet;
import java.util.Set;

/**
 * The database product support of opatchauto (id "db"): patches the grid, Restart, cluster
 * database and single-instance database homes, as the base support plans them.
 */
public class DBProductSupport extends DBBaseProductSupport {

    public static final String ID = "db";

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The base options, and those of the sharded support (which has no id of its own) that the
     * base does not declare: the database code reads them (-rolling, -parentid, -sdb, -dg ...).
     */
    @Override
    public Set<OPatchAutoOption> getOptions() {
        Set<OPatchAutoOption> options = super.getOptions();
        Set<String> keys = new HashSet<String>();
        for (OPatchAutoOption option : options) {
            keys.add(option.getKey().toLowerCase());
        }
        for (OPatchAutoOption option : new SDBProductSupport().getOptions()) {
            if (keys.add(option.getKey().toLowerCase())) {
                options.add(option);
            }
        }
        return options;
    }

    /**
     * The home on the host whose perl and libraries the remote steps use (as the topology found
     * it), or null.
     */
    public String getLibPathFromHost(String host) {
        return getLibPathMap().get(host);
    }
}
