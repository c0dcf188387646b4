package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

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
     * The home on the host whose perl and libraries the remote steps use (as the topology found
     * it), or null.
     */
    public String getLibPathFromHost(String host) {
        return getLibPathMap().get(host);
    }
}
