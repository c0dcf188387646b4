package com.oracle.glcm.patch.auto.db.framework.validation;

/**
 * Why a validation failed; the error code is the id of the published message shown for it.
 */
public interface ValidationFailureReason {
    /**
     * This code is shown only when the result's payload is not text; see
     * ValidationResult.getErrorMessage.
     */
    int getErrorCode();
}
