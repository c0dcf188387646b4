/*
 * Passes only when the JVM's user.name property is exactly "root". Any other value, including a
 * missing one, fails with INVALID_EXECUTION_MODE and the user name as payload. The outcome is a
 * MultipleValidationResult holding one ValidationResult.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Patching the cluster's own home stops and starts its stack, which only root may do: the session
 * must run as root.
 */
public class CRSExecutionModeValidator implements IValidator {
    private final Logger logger = Logger.getLogger(CRSExecutionModeValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // user.name is the account the JVM runs under; it is logged before the check, so the log
        // shows it whether the check passes or fails.
        String user = System.getProperty("user.name");
        logger.info("Session user :: " + user);
        // The constant goes first, so a null user fails without throwing. The match is case
        // sensitive, so "Root" fails.
        return "root".equals(user) ? result(null, null)
                : result(DBValidationFailureReason.INVALID_EXECUTION_MODE, user);
    }

    /**
     * Builds the one-entry result: a null reason gives SUCCESS with no reason or payload; any
     * other reason gives FAILED with the reason and payload.
     */
    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
