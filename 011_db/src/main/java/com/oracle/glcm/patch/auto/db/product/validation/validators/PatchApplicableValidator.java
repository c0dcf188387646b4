/*
 * Checks, for an apply operation, that the Oracle home being patched runs on a platform that every
 * analyzed patch supports. validate looks up the home's ARU id among the discovered OracleHome
 * entries of the system instance. It then reads the patches analyzed for that home from the
 * SessionData cache. It stops at the first patch whose supported list has no generic id and lacks
 * the home's id, and reports a FAILED result with INVALID_PLATFORM. Every other path ends with a
 * single SUCCESS result.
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
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PatchApplicableValidator implements IValidator {

    Logger logger = Logger.getLogger(PatchApplicableValidator.class.getName());

    // Platform ids of patches that can be applied on any platform
    static List<String> genericPlatformIDList = new ArrayList<>();

    static {
        // The list is filled once at class load and read by validate through Collections.disjoint,
        // so a patch whose supported list shares any one of these ids skips the platform
        // comparison entirely.
        genericPlatformIDList.add("0");
        genericPlatformIDList.add("289");
        genericPlatformIDList.add("2000");
    }

    /**
     * Validation to check if the Oracle Home has a platform that is supported by the patch(to be applied).
     */
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.INFO, "Invoking rule to check if the Oracle Home has a " +
                "platform that is one of the supported platform for the given patch.");

        // The operation key must be present. Only apply runs the check, so rollback and other
        // commands fall through to the SUCCESS result at the end of the method.
        OPatchAutoCommand operation = (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        if (operation.isApply()) {
            PatchPackagesBag patchPackageBag = (PatchPackagesBag) params.get(ValidationParamKey.PATCHPACKAGESBAG.ordinal());

            // With no patch packages bag there is nothing to check, so the result is SUCCESS
            // rather than a failure; so too without a patch target (the topology run: each target
            // is checked by its validation action).
            if (patchPackageBag == null || params.get(ValidationParamKey.PATCH_TARGET.ordinal()) == null) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
                return multipleValidationResult;
            }

            PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());
            // The system instance must be present here, because its OracleHome targets are the
            // only source of the home's platform id.
            SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
            List<OracleHome> ohs = systemInst.getTargetsOfType(OracleHome.class);
            String home = patchTarget.getHome().getLocation();
            String platform = "";

            // fetching platform value from discovery
            for (OracleHome oh : ohs) {
                if (oh.getPath().equalsIgnoreCase(home)) {
                    platform = oh.getARUId();
                    break;
                }
            }

            String message = null;

            // fetch the patch list and their supported platforms from cache
            ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
            // A null or empty cached list means no patch is examined, and the result is SUCCESS.
            if (patchList != null && !patchList.isEmpty()) {
                for (OPatchPatchInfo patchInfo: patchList) {
                    if (patchInfo.getSupportedPlatForms() != null && !patchInfo.getSupportedPlatForms().isEmpty()) {
                        if (!Collections.disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())) {
                            // can be applied on ANY platform
                            logger.log(Level.INFO, "The patch "+patchInfo.getPatchID()+
                                    "can be applied on any platform.");
                        } else if (Collections.disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())) {
                            // Example: supported ids ["46", "226"] and home id "23" share no
                            // generic id and "23" is absent, so the check fails. A home id of
                            // "226" would pass, and the loop would move on to the next patch.
                            if (platform != null && !platform.isEmpty() &&
                                    !patchInfo.getSupportedPlatForms().contains(platform)){
                                // fail
                                Integer platformId = Integer.decode(platform);
                                message = "The oracle home " + home + " has a platform " +
                                        ValidPlatforms.getDescription(platformId.intValue()) +
                                        " that is not one of the " +
                                        "supported platform for the given patch: " + getDescription(patchInfo.getSupportedPlatForms());

                                logger.log(Level.INFO, message);
                                Reporting.report(message);
                                multipleValidationResult.addValidationResult
                                        (new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                                DBValidationFailureReason.INVALID_PLATFORM, home));
                                // The method returns at the first unsupported patch, so later
                                // patches are never checked or reported.
                                return multipleValidationResult;
                            }
                        }
                    } else {
                        // A patch with no supported platforms is only logged and counts as
                        // passing.
                        logger.log(Level.WARNING, "The patch "+patchInfo.getPatchID()+
                                "doesn't have supported platforms set.");
                    }

                }
            }
        }

        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
    }


    /**
     * Maps each id through ValidPlatforms, keeping list order and using the same Integer.decode
     * rule. The failure message embeds this list's toString, for example "[desc1, desc2]".
     */
    private List<String> getDescription(List<String> platformIds) {
        List<String> platforms = new ArrayList<>();
        for (String platform: platformIds) {
            platforms.add(ValidPlatforms.getDescription(Integer.decode(platform)));
        }
        return platforms;
    }

}
