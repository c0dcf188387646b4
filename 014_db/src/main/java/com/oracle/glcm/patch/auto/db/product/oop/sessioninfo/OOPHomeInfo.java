package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import java.io.Serializable;

/**
 * One home of an out-of-place session on a host: the original home, its clone, the operation the
 * home is in and whether that operation has completed on it. Stored in the session cookie file.
 */
public class OOPHomeInfo implements Serializable {
    /**
     * Fixed, so cookie files written earlier still deserialize; changing the class shape can make
     * stored files unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum HomeOperationType {
        APPLY, PREPARE, SWITCH, ROLLBACK
    }

    private String originalHome;
    private String cloneHome;
    private HomeOperationType homeOperationType;
    /**
     * A new entry starts as not completed; the operation type starts null until set.
     */
    private boolean sessionCompleted = false;

    public OOPHomeInfo(String originalHome, String cloneHome) {
        this.originalHome = originalHome;
        this.cloneHome = cloneHome;
    }

    public String getOriginalHome() {
        return originalHome;
    }

    public String getCloneHome() {
        return cloneHome;
    }

    /**
     * The clone can change after construction; the original changes only through reverseRole.
     */
    public void setCloneHome(String cloneHome) {
        this.cloneHome = cloneHome;
    }

    public HomeOperationType getHomeOperationType() {
        return homeOperationType;
    }

    public void setHomeOperationType(HomeOperationType homeOperationType) {
        this.homeOperationType = homeOperationType;
    }

    public boolean isSessionCompleted() {
        return sessionCompleted;
    }

    public void setSessionCompleted(boolean sessionCompleted) {
        this.sessionCompleted = sessionCompleted;
    }

    /**
     * After a switch the clone is the home in use: rolling back swaps the two, so the home in use
     * is again the original.
     */
    public void reverseRole() {
        // Example: original /u01/a, clone /u01/b become original /u01/b, clone /u01/a. Calling it
        // twice restores the first state.
        String home = originalHome;
        originalHome = cloneHome;
        cloneHome = home;
    }
}
