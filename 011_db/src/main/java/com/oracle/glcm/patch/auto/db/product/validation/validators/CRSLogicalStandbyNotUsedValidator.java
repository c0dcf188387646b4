/*
 * Gathers the names of all RAC and single-instance databases in the system instance given under
 * SYSTEM_INST whose type is LOGICAL_STANDBY, ignoring case. RAC names come first, then
 * single-instance names, each in the order the system instance returns them. If there are none,
 * the check succeeds. Otherwise it fails with LOGICAL_STANDBY and the names joined by commas.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Logical standby databases (database type LOGICAL_STANDBY) are not patched by opatchauto: the
 * failure carries their names.
 */
public class CRSLogicalStandbyNotUsedValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<String> logical = new ArrayList<String>();
        for (RACDatabase db : systemInst.getTargetsOfType(RACDatabase.class)) {
            // The constant goes first, so a database with a null type counts as not a standby and
            // does not throw.
            if ("LOGICAL_STANDBY".equalsIgnoreCase(db.getDatabaseType())) {
                logical.add(db.getDatabaseName());
            }
        }
        // Single-instance databases are checked on top of the RAC ones, so both kinds end up in
        // the same list.
        for (SIDatabase db : systemInst.getTargetsOfType(SIDatabase.class)) {
            if ("LOGICAL_STANDBY".equalsIgnoreCase(db.getDatabaseType())) {
                logical.add(db.getDatabaseName());
            }
        }
        // Example: RAC database A and single-instance database B, both logical standby, give the
        // payload "A,B".
        return logical.isEmpty() ? result(null, null)
                : result(DBValidationFailureReason.LOGICAL_STANDBY, String.join(",", logical));
    }

    /**
     * A null reason gives one SUCCESS entry; any other reason gives one FAILED entry with its
     * payload.
     */
    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
