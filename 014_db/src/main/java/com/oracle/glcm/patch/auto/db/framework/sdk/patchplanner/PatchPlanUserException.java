package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

/**
 * A failure the user can mend (a file that cannot be given the right owner or permission ...);
 * its message is the planner's message for the key, with the arguments put in.
 */
public class PatchPlanUserException extends PatchPlanException {
    private static final long serialVersionUID = 1L;

    public PatchPlanUserException(String messageKey, Object... args) {
        // The key is looked up under "PatchPlanner." whatever class throws this. A missing key
        // gives the key followed by its arguments.
        super(PatchPlanBundle.getMessage(PatchPlanner.class, messageKey, args));
    }
}
