/*
 * Compares each rac home's version with the version of the crs home in the same system instance. A
 * first pass over the Oracle homes records the crs version and collects the rac homes. A second
 * pass fails on the first rac home whose version differs from the crs version and is still
 * accepted by DBPatchingUtil.isVersionEqalOrlater. Without a crs version the check fails before
 * any rac home is examined.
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
 * No RAC home may be of a later version than the grid home it runs under.
 */
public class RACversionCRSValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        String crsVersion = null;
        List<OracleHome> racHomes = new ArrayList<OracleHome>();
        for (OracleHome home : systemInst.getTargetsOfType(OracleHome.class)) {
            if ("crs".equalsIgnoreCase(home.getHomeType())) {
                // Each crs home overwrites crsVersion, so with several crs homes the last one seen
                // decides, even when its version is null.
                crsVersion = home.getVersion();
            } else if ("rac".equalsIgnoreCase(home.getHomeType())) {
                racHomes.add(home);
            }
        }
        if (crsVersion == null) {
            // The payload is the literal "crs", naming the home type whose version is absent, not
            // a path.
            return result(DBValidationFailureReason.MISSING_VERSION, "crs");
        }
        for (OracleHome home : racHomes) {
            if (home.getVersion() != null && !home.getVersion().equals(crsVersion)
                    && DBPatchingUtil.isVersionEqalOrlater(home.getVersion(), crsVersion)) {
                return result(DBValidationFailureReason.RAC_VERSION_GREATER_THAN_CRS, home.getPath());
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
