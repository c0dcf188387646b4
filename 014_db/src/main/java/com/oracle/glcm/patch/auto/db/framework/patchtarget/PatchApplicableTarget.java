package com.oracle.glcm.patch.auto.db.framework.patchtarget;

import java.io.Serializable;

/**
 * A place patches were applied to in a session: the host, the home and the target type.
 */
public class PatchApplicableTarget implements Serializable {
    /**
     * Fixed, so a serialized copy still reads after changes to this class that serialization
     * treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    private String host;
    private String home;
    private String targetType;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }
}
