package com.oracle.glcm.patch.auto.db.framework.sdk;

/**
 * Unchecked failure while the patch plan is made.
 */
public class PatchPlanException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PatchPlanException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is reported with the plan failure.
     */
    public PatchPlanException(String message, Throwable cause) {
        super(message, cause);
    }
}
