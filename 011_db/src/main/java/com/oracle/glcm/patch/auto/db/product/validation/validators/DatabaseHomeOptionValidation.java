/*
 * Does nothing and succeeds unless DATABASE_KEY_OPTION holds Boolean.TRUE. Then each name in the
 * DATABASE list is looked up through a new DBToOhConvertor. A name whose lookup throws
 * OPatchAutoException is logged and collected. If any were collected, the check fails with
 * INVALID_DATABASE and the names joined by commas. The home the lookup returns is not kept.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.product.DBToOhConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The databases given with -database must be known to the cluster (each runs from a home). The
 * failure carries the names that are not.
 */
public class DatabaseHomeOptionValidation implements IValidator {
    private final Logger logger = Logger.getLogger(DatabaseHomeOptionValidation.class.getName());

    @Override
    @SuppressWarnings("unchecked")
    public MultipleValidationResult validate(ValidationParam params) {
        // Boolean.TRUE.equals treats null, FALSE or any non-Boolean value as the option not being
        // used.
        if (!Boolean.TRUE.equals(params.get(ValidationParamKey.DATABASE_KEY_OPTION.ordinal()))) {
            return result(null, null);
        }
        List<String> unknown = new ArrayList<String>();
        // Every name is tried, even after one fails, so all unknown names are reported in one
        // result, in list order.
        for (String database : (List<String>) params.get(ValidationParamKey.DATABASE.ordinal())) {
            try {
                // Only whether this call throws matters; its result is thrown away.
                new DBToOhConvertor().getHomeFromDatabase(database);
            } catch (OPatchAutoException e) {
                // Only OPatchAutoException marks a name as unknown; any other exception leaves
                // this method.
                logger.info("Unknown database " + database);
                unknown.add(database);
            }
        }
        // Example: names d1, d2 and d3, where d2 and d3 cannot be looked up, give "d2,d3".
        return unknown.isEmpty() ? result(null, null)
                : result(DBValidationFailureReason.INVALID_DATABASE, String.join(",", unknown));
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
