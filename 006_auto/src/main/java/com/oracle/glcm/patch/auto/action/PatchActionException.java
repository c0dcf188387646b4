/*
 * Checked exception for patch action failures. The constructors that take a message pass it, with
 * its parameters, through OPatchAutoHelper.getPublishedMessage and store that result rather than
 * the raw string.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

/**
 * Exception thrown when PatchAction related problems occur.
 */
public class PatchActionException extends Exception {
    public PatchActionException() {
        super();
    }
    
    public PatchActionException(String message, Object ... causeParams) {
      super(OPatchAutoHelper.getPublishedMessage(message, causeParams));
    }

    /**
     * The cause is kept for chaining, and the message is resolved the same way as in the
     * constructor above.
     */
    public PatchActionException(String message, Throwable cause, Object ... causeParams) {
      super(OPatchAutoHelper.getPublishedMessage(message, causeParams), cause);
    }

    public PatchActionException(Throwable cause) {
      super(cause);
    }
}
