package com.oracle.glcm.patch.auto.db.framework.validation;

/**
 * One check run by a validation controller; it reports every result it found, successes and
 * failures, and never returns null.
 */
public interface IValidator {
    /**
     * Because the result is never null, callers may call isEmpty on it without a check.
     */
    MultipleValidationResult validate(ValidationParam params);
}
