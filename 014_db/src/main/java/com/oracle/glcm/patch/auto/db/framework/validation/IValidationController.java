package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.List;

/**
 * Runs the validators of the phase the params name and returns the failed results.
 */
public interface IValidationController {
    /**
     * Only failed results are returned; an empty list means every validator passed.
     */
    List<ValidationResult> invoke(ValidationParam params);
}
