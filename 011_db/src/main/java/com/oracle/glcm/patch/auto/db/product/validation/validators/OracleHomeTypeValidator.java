/*
 * Checks that every Oracle home in the system instance has a home type from a fixed list. The
 * system instance is taken from the validation parameters. validate fails at once when no home is
 * found. Otherwise it collects the path of each home whose type is missing or not in the list, and
 * fails with those paths joined by commas. The private result helper wraps the single outcome in a
 * MultipleValidationResult.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.util.Arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The system instance must hold homes, each of a type the database support patches (crs, rac,
 * siha, sidb). The failure carries the homes of another type.
 */
public class OracleHomeTypeValidator implements IValidator {
    /**
     * The names are lower case because each home type is lower-cased before the lookup, so "RAC"
     * or "Sidb" match too.
     */
    private static final List<String> HOME_TYPES = Arrays.asList("crs", "rac", "siha", "sidb");

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // The SYSTEM_INST slot is read by the enum constant's ordinal, so the caller must have
        // stored a SystemInstance there, or the cast throws.
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<OracleHome> homes = systemInst.getTargetsOfType(OracleHome.class);
        if (homes.isEmpty()) {
            return result(DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null);
        }
        List<String> invalid = new ArrayList<String>();
        for (OracleHome home : homes) {
            // A null type counts as invalid rather than throwing; e.g. homes typed "CRS", null and
            // "xyz" report the paths of the second and third.
            if (home.getHomeType() == null || !HOME_TYPES.contains(home.getHomeType().toLowerCase())) {
                invalid.add(home.getPath());
            }
        }
        // Example payload: invalid homes /u01/a and /u01/b give "/u01/a,/u01/b".
        return invalid.isEmpty() ? result(null, null)
                : result(DBValidationFailureReason.INVALID_HOMETYPE, String.join(",", invalid));
    }

    /**
     * A null reason means success, and any payload is then dropped; any other reason yields one
     * FAILED entry carrying the payload.
     */
    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
