package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

import java.io.Serializable;

/**
 * Marks a target of the model (as its property of this class) that the session does not patch.
 */
public class SkipTargetCookie implements Serializable {
    /**
     * The class holds no data; its presence on a target is the mark.
     */
    private static final long serialVersionUID = 1L;

}
