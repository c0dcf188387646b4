/*
 * Rejects rolling-mode patching when any analyzed patch is not rolling-capable. validate reads the
 * analyzed patch list and the non-rolling option. In rolling mode the first non-rolling patch adds
 * a FAILED result carrying its patch ID; in every other case a single SUCCESS is returned.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PatchingExecutionModeValidator implements IValidator {
    private Logger _logger =
            Logger.getLogger(PatchingExecutionModeValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        MultipleValidationResult multipleValidationResult =
                new MultipleValidationResult();

        @SuppressWarnings("unchecked")
        ArrayList<OPatchPatchInfo> patchInfoList =
                (ArrayList<OPatchPatchInfo>)params.get(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal());
        // The option arrives as a String. Null, or any value other than "true" in any case, parses
        // as false, so rolling mode is assumed.
        boolean isRollingMode = !Boolean.parseBoolean((String)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal()));

        if (isRollingMode && patchInfoList != null && !patchInfoList.isEmpty()) {
            for (OPatchPatchInfo patchInfo: patchInfoList) {
                if (!patchInfo.isRollingPatch()) {
                    // Stops at the first non-rolling patch, so only one patch ID is reported even
                    // when several qualify.
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED,
                            DBValidationFailureReason.INVALID_EXECUTION_MODE_FOR_PATCH,
                            patchInfo.getPatchID()));
                    break;
                }
            }
        }

        // Empty here means no failure was found. That includes a null or empty patch list and
        // non-rolling mode.
        if (multipleValidationResult.isEmpty()) {
            _logger.fine("Patch execution mode validation is successful");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null, null));
        }

        return multipleValidationResult;
    }
}
