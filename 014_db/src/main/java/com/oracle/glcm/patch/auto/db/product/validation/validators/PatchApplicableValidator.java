/*
 * Makes two passes over the system instance's Oracle homes and the analyzed patch list that
 * SessionData holds for each home path. The first pass returns success as soon as any patch has no
 * supported platforms, which skips the platform check for every home. The second pass returns a
 * single failure at the first patch that lists no generic id and does not list the home's ARU id.
 * A non-apply operation, a missing patch bag, or a second pass with no failure each produce one
 * success result.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.data.ValidPlatforms;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * For apply operations, fails when an Oracle home's ARU platform id is missing from a patch's
 * supported platforms and the patch lists no generic platform id.
 */
public class PatchApplicableValidator implements IValidator {

	Logger logger = Logger.getLogger(PatchApplicableValidator.class.getName());
	/**
	 * Platform ids treated as generic. A patch listing one of them is accepted on every home by
	 * the per-home check below.
	 */
	static List<String> genericPlatformIDList = new ArrayList<>();

	static {
		genericPlatformIDList.add("0");
		genericPlatformIDList.add("289");
		genericPlatformIDList.add("2000");

	}

	@Override
	public MultipleValidationResult validate(ValidationParam params) {
		// The operation parameter must be present, because isApply is called on it directly.
		OPatchAutoCommand operation = (OPatchAutoCommand) params
				.get(ValidationParamKey.OPERATION.ordinal());
		MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
		if (operation.isApply()) {

			PatchPackagesBag patchPackageBag = (PatchPackagesBag) params
					.get(ValidationParamKey.PATCHPACKAGESBAG.ordinal());
			// With no patch bag there is nothing to check, so a success result without a message
			// is returned.
			if (patchPackageBag == null) {
				multipleValidationResult.addValidationResult(new ValidationResult(
						ValidationResult.ValidationStatus.SUCCESS, null, null));
				return multipleValidationResult;
			}

			
			SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
			// The system instance parameter must be present; its Oracle homes drive both passes
			// below.
			List<OracleHome> ohs = systemInst.getTargetsOfType(OracleHome.class);
			//If the supported platform list is empty for any patch of the oracle homes,
			// then skip the validation
			for (OracleHome oh : ohs) {
				java.util.ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
				if (patchList != null && !patchList.isEmpty()) {
					for (OPatchPatchInfo patchInfo : patchList){
						// This return comes before any comparison, so one patch without platforms
						// skips the check for all homes, not just its own.
						if (patchInfo.getSupportedPlatForms() == null ||
								patchInfo.getSupportedPlatForms().isEmpty()) {
							logger.log(Level.WARNING, "The patch "+patchInfo.getPatchID()+
									"doesn't have supported platforms set.");
							multipleValidationResult.addValidationResult(new ValidationResult(
									ValidationResult.ValidationStatus.SUCCESS, null, null));
							return multipleValidationResult;
						} else {
							// Only logs; the generic case is decided again in the second pass.
							if (!Collections.disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())) {
								logger.log(Level.INFO, "The patch " + patchInfo.getPatchID() + "can be applied on any platform.");
							}
						}
					}
				}
			}
			
			//Compare the oracle home's platform with supported platform from patchInfo
			String message = null;
			for (OracleHome oh : ohs) {
				java.util.ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
				if (patchList != null && !patchList.isEmpty()) {
					for (OPatchPatchInfo patchInfo : patchList){
						// A home with no ARU id is never failed.
						String platform = oh.getARUId();
						// For example, if a patch supports ["226", "46"] and the home's id is
						// "23", neither list shares a generic id and "23" is not listed, so the
						// home fails.
						if (platform != null && Collections.disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())
								&& !patchInfo.getSupportedPlatForms().contains(platform)) {
							// Integer.decode parses the id to look up its description; text that
							// is not a number throws NumberFormatException.
							Integer platformId = Integer.decode(platform);
							message = "The oracle home " + oh.getPath() +" has a platform " +
									ValidPlatforms.getDescription(platformId) + " that is not one of the " +
									"supported platform for the given patch: " + 
									getDescription(patchInfo.getSupportedPlatForms());
							logger.log(Level.INFO, message);
							Reporting.report(message);
							// The failure carries the OracleHome itself as its detail, and the
							// first failing home ends the check.
							multipleValidationResult
								.addValidationResult(new ValidationResult(
										ValidationResult.ValidationStatus.FAILED,
										DBValidationFailureReason.INVALID_PLATFORM,
										oh));
							return multipleValidationResult;
						}
					}
				}
			}
		}
		multipleValidationResult.addValidationResult(new ValidationResult(
				ValidationResult.ValidationStatus.SUCCESS, null, null));

		return multipleValidationResult;
	}
	
	/**
	 * Turns each supported id into its description, keeping the order of the input list; every id
	 * must be parseable by Integer.decode.
	 */
	private List<String> getDescription(List<String> platformIds) {
		List<String> platforms = new ArrayList<>();
		for (String platform : platformIds) {
			platforms.add(ValidPlatforms.getDescription(Integer.decode(platform)));
		}
		return platforms;
	}
}
