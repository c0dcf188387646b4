/*
 * Rejects the Data Guard option combined with the shard group option, both read from the
 * validation parameters. It returns one FAILED result with no payload when both are set, and one
 * SUCCESS otherwise. It looks at no system instance.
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
 * Of the sharded database options, shard groups (-shardgroup) do not go with Data Guard
 * selection (-dg).
 */
public class SDBOptionsValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // Boolean.TRUE.equals treats a missing (null) or non-Boolean value as not set, so only two
        // stored true values trigger the failure.
        if (Boolean.TRUE.equals(params.get(ValidationParamKey.DG_OPTION.ordinal()))
                && Boolean.TRUE.equals(params.get(ValidationParamKey.SHARD_GROUP.ordinal()))) {
            return result(DBValidationFailureReason.SHARDGROUP_NOT_APPLICABLE_FOR_DG, null);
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
