/*
 * Takes the list under ORACLE_HOMES and checks each entry for a folder named inventory inside it.
 * Entries without one are logged and collected. All entries are checked before the outcome is
 * decided. The check fails with WRONG_OH_ARGUMENT and the collected paths joined by commas, or
 * succeeds when none lack it. An empty list succeeds.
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
 * The homes given with -oh (or the home opatchauto runs for) must be Oracle homes: folders that
 * hold an inventory. The failure carries the homes that are not, comma separated.
 */
public class OracleHomePathValidation implements IValidator {
    private final Logger logger = Logger.getLogger(OracleHomePathValidation.class.getName());

    @Override
    @SuppressWarnings("unchecked")
    public MultipleValidationResult validate(ValidationParam params) {
        // The unchecked cast expects a list of path strings.
        List<String> homes = (List<String>) params.get(ValidationParamKey.ORACLE_HOMES.ordinal());
        List<String> invalid = new ArrayList<String>();
        for (String home : homes) {
            // inventory is resolved against the given path, and a relative path resolves from the
            // working directory. A plain file named inventory also fails, because isDirectory is
            // false for it.
            if (!new File(home, "inventory").isDirectory()) {
                logger.info("Not an Oracle home: " + home);
                invalid.add(home);
            }
        }
        // Example: homes /a and /b where only /a has an inventory folder give the payload "/b".
        return invalid.isEmpty() ? result(null, null)
                : result(DBValidationFailureReason.WRONG_OH_ARGUMENT, String.join(",", invalid));
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
