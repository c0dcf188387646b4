/*
 * Checks that each RAC One Node database in the system instance runs from a home whose version
 * DBPatchingUtil.isVersionEqalOrlater accepts against a minimum given at construction. It scans
 * the RACDatabase targets in order and stops at the first one that fails, returning a single
 * failure result. When none fail, or there are none, it returns a single success.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;

import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * RAC One Node databases (type racone) are patched from the given version on: their home must be
 * of that version or later.
 */
public class RACOneVersionValidator implements IValidator {
    /**
     * Passed unchanged to DBPatchingUtil.isVersionEqalOrlater as the second argument for each
     * racone database's home version.
     */
    private final String minimumVersion;

    public RACOneVersionValidator(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        for (RACDatabase db : systemInst.getTargetsOfType(RACDatabase.class)) {
            // Databases of other types, and racone databases with no home set, are skipped and can
            // never fail the check.
            if (!"racone".equalsIgnoreCase(db.getDatabaseType()) || db.getRuns_from() == null) {
                continue;
            }
            String version = db.getRuns_from().getVersion();
            // A null or empty home version fails with the database name as payload instead of
            // being compared.
            if (version == null || version.isEmpty()) {
                return result(DBValidationFailureReason.MISSING_VERSION, db.getDatabaseName());
            }
            if (!DBPatchingUtil.isVersionEqalOrlater(version, minimumVersion)) {
                return result(DBValidationFailureReason.CRS_VERSION_NOT_SUPPORTED, db.getDatabaseName() + " " + version);
            }
        }
        return result(null, null);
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
