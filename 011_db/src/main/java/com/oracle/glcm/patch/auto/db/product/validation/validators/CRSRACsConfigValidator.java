/*
 * Walks the RAC databases of the system instance in order and stops at the first problem. A
 * database with a null or empty instance list fails with NO_RACINSTANCE and the database name. An
 * instance with no home it runs from fails with RACINSTANCE_MISSING_HOME and the instance name. If
 * every database passes, including when there are none, one SUCCESS result is returned.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Each RAC database of the cluster has instances, each running from a home.
 */
public class CRSRACsConfigValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        for (RACDatabase db : systemInst.getTargetsOfType(RACDatabase.class)) {
            // The null test comes first, so isEmpty is never called on a null list.
            if (db.getDbInstances() == null || db.getDbInstances().isEmpty()) {
                return result(DBValidationFailureReason.NO_RACINSTANCE, db.getDatabaseName());
            }
            for (RACDBInstance instance : db.getDbInstances()) {
                // Only the first instance without a home is reported. Once it is given a home,
                // another such instance can surface on the next run.
                if (instance.getRuns_from() == null) {
                    return result(DBValidationFailureReason.RACINSTANCE_MISSING_HOME, instance.getInstanceName());
                }
            }
        }
        // Reached only when every instance of every RAC database has a home.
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
