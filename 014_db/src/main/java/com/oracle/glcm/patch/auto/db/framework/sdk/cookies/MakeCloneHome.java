package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the clone homes of the homes patched out of place: a home with a CloneCookie gets a clone
 * at the cookie's path, which knows its original home. The clones are made once and kept.
 */
public class MakeCloneHome {
    /**
     * Keyed by identity, so each home object has its own entry, and a repeat call returns the same
     * list and clone objects.
     */
    private final Map<OracleHome, List<OracleHome>> clones = new IdentityHashMap<OracleHome, List<OracleHome>>();

    /**
     * The clones of the home (made on first call); empty for a home without a CloneCookie.
     */
    public List<OracleHome> getHomeClone(OracleHome oh) {
        List<OracleHome> list = clones.get(oh);
        if (list != null) {
            return list;
        }
        list = new ArrayList<OracleHome>();
        CloneCookie cookie = oh.getProperty(CloneCookie.class);
        if (cookie != null && cookie.getClonePath() != null) {
            list.add(makeClone(oh, cookie.getClonePath()));
        }
        // Empty lists are kept too, so a cookie added after the first call for a home is not seen.
        clones.put(oh, list);
        return list;
    }

    /** A home like the original at the clone path, on the same hosts. */
    protected OracleHome makeClone(OracleHome oh, String clonePath) {
        OracleHome clone = new OracleHome();
        // For a home with id "db1" the clone's id is "db1_clone", so the two differ by id.
        clone.setId(oh.getId() + "_clone");
        clone.setName(oh.getName());
        clone.setDisplayName(oh.getDisplayName());
        clone.setType(oh.getType());
        clone.setVersion(oh.getVersion());
        clone.setOwner(oh.getOwner());
        clone.setHostName(oh.getHostName());
        clone.setHomeType(oh.getHomeType());
        clone.setHomeName(oh.getHomeName());
        clone.setHosts(oh.getHosts());
        clone.setTopLevelOUI(oh.getTopLevelOUI());
        clone.setPath(clonePath);
        clone.setCentralInvPtr(oh.getCentralInvPtr());
        clone.setOracleBaseLocation(oh.getOracleBaseLocation());
        clone.setOriginalOracleHome(oh);
        return clone;
    }
}
