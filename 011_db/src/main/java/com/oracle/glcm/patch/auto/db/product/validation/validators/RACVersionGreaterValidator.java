/*
 * Checks the version of every Oracle home typed rac (case-insensitively) against a minimum passed
 * to the constructor, through DBPatchingUtil.isVersionEqalOrlater. Homes of any other type are
 * ignored, so a system instance with no rac home passes. The first rac home with no version, or
 * with a version the helper does not accept, ends the scan with one failure naming that home.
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

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The RAC homes must be of the given version or later.
 */
public class RACVersionGreaterValidator implements IValidator {
    private final String minimumVersion;

    public RACVersionGreaterValidator(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        for (OracleHome home : systemInst.getTargetsOfType(OracleHome.class)) {
            // Calling equalsIgnoreCase on the literal means a null home type just counts as not
            // rac and is skipped.
            if (!"rac".equalsIgnoreCase(home.getHomeType())) {
                continue;
            }
            if (home.getVersion() == null || home.getVersion().isEmpty()) {
                // A null or empty version fails with the home path as payload and is not compared.
                return result(DBValidationFailureReason.MISSING_VERSION, home.getPath());
            }
            if (!DBPatchingUtil.isVersionEqalOrlater(home.getVersion(), minimumVersion)) {
                return result(DBValidationFailureReason.CRS_VERSION_NOT_SUPPORTED, home.getPath() + " " + home.getVersion());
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
