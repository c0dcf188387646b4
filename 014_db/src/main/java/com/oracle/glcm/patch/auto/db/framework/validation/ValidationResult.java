package com.oracle.glcm.patch.auto.db.framework.validation;

/**
 * The outcome of one check of a validator: its status, the reason of a failure (whose error code
 * names the published message) and a payload that the message takes as argument.
 */
public class ValidationResult {

    public enum ValidationStatus { SUCCESS, FAILED }

    private final ValidationStatus status;
    private final ValidationFailureReason failureReason;
    private final Object payload;

    public ValidationResult(ValidationStatus status, ValidationFailureReason failureReason, Object payload) {
        this.status = status;
        this.failureReason = failureReason;
        this.payload = payload;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public ValidationFailureReason getFailureReason() {
        return failureReason;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * The message a validator wrote itself (a text payload), which is shown in place of the
     * published message of the reason; null when the payload is no text.
     */
    public String getErrorMessage() {
        // A payload that is not a String, such as a list of targets, gives null, and the reason's
        // published message is used instead.
        return payload instanceof String ? (String) payload : null;
    }

    @Override
    public String toString() {
        // For example "FAILED reason: payload"; a success without a reason or payload is just
        // "SUCCESS".
        return status + (failureReason == null ? "" : " " + failureReason) + (payload == null ? "" : ": " + payload);
    }
}
