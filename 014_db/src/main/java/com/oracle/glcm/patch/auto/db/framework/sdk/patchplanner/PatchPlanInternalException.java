package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;

/**
 * A failure of the planner that the user's input did not cause (a patch or model the planner
 * cannot work with).
 */
public class PatchPlanInternalException extends PatchPlanException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is used as given and is not looked up in PatchPlanBundle, unlike
     * PatchPlanUserException.
     */
    public PatchPlanInternalException(String message) {
        super(message);
    }
}
