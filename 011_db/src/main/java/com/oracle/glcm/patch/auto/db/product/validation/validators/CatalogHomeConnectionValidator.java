/*
 * Reads only validation parameters, not the system instance. CATALOG_DB_HOST, SID and PORT must
 * each be present and print as non-empty text, and WALLET_LOC must be present. All missing
 * connection values are gathered and reported together with INVALID_CATALOG_DETAILS. The wallet is
 * looked at only after they pass, and failing that gives NO_WALLET_FILE.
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
 * A sharded database session reaches the shard catalog by its host, SID and port, and reads the
 * credentials from a wallet: all of them must be given.
 */
public class CatalogHomeConnectionValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        List<String> missing = new ArrayList<String>();
        // The order of this array fixes the order of the names in the payload.
        for (ValidationParamKey key : new ValidationParamKey[] { ValidationParamKey.CATALOG_DB_HOST,
                ValidationParamKey.SID, ValidationParamKey.PORT }) {
            Object value = params.get(key.ordinal());
            // toString lets non-text values such as a numeric port count as given; only null or an
            // empty printed form counts as missing.
            if (value == null || value.toString().isEmpty()) {
                missing.add(key.name());
            }
        }
        // Example: a host given, SID null and PORT "" give the payload "SID,PORT", the key names
        // in the order above.
        if (!missing.isEmpty()) {
            return result(DBValidationFailureReason.INVALID_CATALOG_DETAILS, String.join(",", missing));
        }
        // Only null is tested, so an empty location passes here, and whether the file exists is
        // not checked.
        if (params.get(ValidationParamKey.WALLET_LOC.ordinal()) == null) {
            return result(DBValidationFailureReason.NO_WALLET_FILE, null);
        }
        return result(null, null);
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
