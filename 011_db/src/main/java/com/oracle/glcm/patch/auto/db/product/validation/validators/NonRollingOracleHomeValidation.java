/*
 * Checks the home options of out-of-place patching run non-rolling: the home option must be given,
 * and more than one home is accepted only for a rollback. Inputs come from the ValidationParam by
 * ValidationParamKey ordinal. Each broken rule is reported as a localized message and recorded as
 * a FAILED result; if none is broken, one SUCCESS result is returned.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validator class for non-rolling option usage for out of place patching. When
 * out of place patching runs non-rolling, the oracle home option must be passed,
 * and more than one oracle home is only accepted for a rollback operation.
 *
 */
public class NonRollingOracleHomeValidation implements IValidator {

    private Logger logger = Logger.getLogger(NonRollingOracleHomeValidation.class.getName());

    @Override
    public MultipleValidationResult validate(final ValidationParam params) {

        logger.log(Level.FINE, "Invoking out of place non-rolling validation for number oracle home involved in patching.");

        List<String> oracleHomes = (List<String>) params
                .get(ValidationParamKey.ORACLE_HOMES.ordinal());
        // These three values are unboxed straight to boolean, so each key must hold a Boolean; a
        // missing value fails the unboxing with a NullPointerException.
        boolean ohOptionEnabled = (boolean)params.get(ValidationParamKey.HOME_KEY_OPTION.ordinal());
        boolean isNonRolling = (boolean) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal());
        boolean isOOPEnabled = (boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());

        String message;
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // The other checks apply only when out-of-place and non-rolling are both on; any other
        // combination falls through to the SUCCESS result below.
        if (isOOPEnabled && isNonRolling) {
            if(ohOptionEnabled) {
                // The operation is read only once the home option is known to be set, since only
                // the home-count rule needs it.
                String operation = (String) params.get(ValidationParamKey.OPERATION.ordinal());
                // The comparison is exact and case-sensitive. For example, two homes with
                // operation "apply" fail, while the same two homes with "rollback" pass.
                if (oracleHomes.size() > 1 && !operation.equals("rollback")) {
                    message = BundleUtils.getMessage(OracleHomePathValidation.class, "OOP_NONROLLING_EXCEEDS_NOOFHOMES");
                    Reporting.report(message);
                    multipleValidationResult.addValidationResult(new ValidationResult((ValidationResult.ValidationStatus.FAILED),
                            DBValidationFailureReason.OOP_NONROLLING_EXCEEDS_NOOFHOMES,
                            ""));
                }
            } else {
                // This branch is reached when the home option was not passed at all, whatever
                // homes were listed.
                message = BundleUtils.getMessage(OracleHomePathValidation.class, "OOP_NONROLLING_OH_OPT_MISSING");
                Reporting.report(message);
                multipleValidationResult.addValidationResult(new ValidationResult((ValidationResult.ValidationStatus.FAILED),
                        DBValidationFailureReason.OOP_NONROLLING_OH_OPT_MISSING,
                        ""));
            }
        }
        // The two failure branches exclude each other, so the list holds at most one failure; an
        // empty list means every rule passed, and the caller still gets one result.
        if (multipleValidationResult.getValidationResultList().isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult((ValidationResult.ValidationStatus.SUCCESS),
                    null, null));
        }
        return multipleValidationResult;
    }
}
