package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

import java.io.Serializable;

/**
 * Marks a home of the model (as its property of this class) that is patched out of place: the
 * path of its clone.
 */
public class CloneCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A null path leaves the home without a clone in MakeCloneHome.
     */
    private String clonePath;

    public String getClonePath() {
        return clonePath;
    }

    public void setClonePath(String clonePath) {
        this.clonePath = clonePath;
    }
}
