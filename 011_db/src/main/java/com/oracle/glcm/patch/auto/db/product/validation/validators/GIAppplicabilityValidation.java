/*
 * Reads ORACLE_HOME as a JVM system property, logs it, and succeeds only when it names an existing
 * directory. Otherwise it fails with NO_CRS, with the value, possibly null, as payload. The
 * validation parameters are not read.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Patching a cluster needs its grid home: the home the cluster runs from, which opatchauto sets as
 * ORACLE_HOME before validating, must be a folder.
 */
public class GIAppplicabilityValidation implements IValidator {
    private final Logger logger = Logger.getLogger(GIAppplicabilityValidation.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // System.getProperty reads JVM properties, not the process environment, so a value set
        // only in the environment gives null here.
        String gridHome = System.getProperty("ORACLE_HOME");
        logger.info("Grid home :: " + gridHome);
        // isDirectory is false for a missing path and for a plain file, so both fail the same way
        // as an unset value.
        if (gridHome == null || !new File(gridHome).isDirectory()) {
            return result(DBValidationFailureReason.NO_CRS, gridHome);
        }
        return result(null, null);
    }

    /**
     * A null reason gives one SUCCESS entry; otherwise there is one FAILED entry carrying the
     * reason and the home value.
     */
    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
