/*
 * Exception for session-tracking failures; the message-key constructors pass the key and its
 * parameters through OPatchAutoHelper.getPublishedMessage to build the message.
 */
package com.oracle.glcm.patch.auto.tracking;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

public class PatchTrackingException extends OPatchAutoException {
	public PatchTrackingException() {
		super();
	}

	public PatchTrackingException(String message, Object... causeParams) {
		super(OPatchAutoHelper.getPublishedMessage(message, causeParams));
	}

	public PatchTrackingException(String message, Throwable cause, Object... causeParams) {
		super(OPatchAutoHelper.getPublishedMessage(message, causeParams), cause);
	}

	public PatchTrackingException(Throwable cause) {
		super(cause);
	}
}
