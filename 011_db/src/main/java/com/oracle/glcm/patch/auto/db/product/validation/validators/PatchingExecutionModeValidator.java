/*
 * Rejects a rolling-mode session that includes a patch that cannot be applied in rolling mode.
 * validate reads the analyzed patch list and the non-rolling option. In rolling mode it walks the
 * list to the first patch whose isRollingPatch is false, and adds one FAILED result with
 * INVALID_EXECUTION_MODE_FOR_PATCH and that patch id. When nothing failed, including in
 * non-rolling mode or with a null or empty list, the result holds a single SUCCESS entry.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PatchingExecutionModeValidator implements IValidator{

	private Logger _logger = Logger.getLogger(PatchingExecutionModeValidator.class.getName());
	
	@SuppressWarnings("unchecked")
	@Override
	public MultipleValidationResult validate(ValidationParam params) {
		
		MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
	    ArrayList<OPatchPatchInfo> patchInfoList =  (ArrayList<OPatchPatchInfo>)params.get(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal());
	    // The option key must hold a Boolean, since the cast is unboxed. A value of true means
	    // non-rolling, which skips the patch scan entirely.
	    boolean isRollingMode = !((Boolean)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal())).booleanValue();
	    OPatchPatchInfo patchInfo;		
		if (isRollingMode)
	    {
	      if (patchInfoList != null && !patchInfoList.isEmpty())
	      {
	        for (Iterator<OPatchPatchInfo> iterator = patchInfoList.iterator(); iterator.hasNext();)
	        {
	          patchInfo = (OPatchPatchInfo)iterator.next();	          
	          if (!patchInfo.isRollingPatch())
	          {   
	        	// report only the first non-rolling patch
	        	multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
	      				DBValidationFailureReason.INVALID_EXECUTION_MODE_FOR_PATCH, patchInfo.getPatchID()));
	        	break;
	          }	      
	        }
	      }
	    }
		
		// The result is empty here only when no failure was added, so in that case exactly one
		// SUCCESS entry is returned.
		if (multipleValidationResult.isEmpty()) {
            _logger.info("Patch execution mode validation is successful");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        }
		return multipleValidationResult;
	}
}
