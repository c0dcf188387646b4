/*
 * Fails with EMPTY_CATALOG_DB_VIEW when no system instance is given under SYSTEM_INST, or when it
 * holds no ShardedDatabase target. Otherwise it succeeds. Neither outcome carries a payload.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.db_crs.ShardedDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The system instance read from the shard catalog must hold the sharded database.
 */
public class CatalogDataValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        // The null test comes first, and || stops there, so getTargetsOfType is never called on a
        // missing system instance. A missing one gives the same reason as an empty one.
        if (systemInst == null || systemInst.getTargetsOfType(ShardedDatabase.class).isEmpty()) {
            return result(DBValidationFailureReason.EMPTY_CATALOG_DB_VIEW, null);
        }
        // One sharded database target is enough; its contents are not checked.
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
