/*
 * Checks, for an apply, that every analyzed patch supports the platform of the target Oracle home.
 * The home's ARU id is taken from the system instance's home whose path matches the patch target,
 * ignoring case. A patch whose supported list contains any of the generic IDs is accepted on any
 * platform. The first patch that lists platforms but not the home's platform produces a single
 * FAILED result with INVALID_PLATFORM and ends the check. Rollbacks, a missing patch bag, an empty
 * analyzed list and an unknown home platform all end in SUCCESS.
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
  // Platform IDs that mark a patch as applicable on any platform
  static List<String> genericPlatformIDList;
  static {
    // Filled once when the class loads and shared by all instances.
    genericPlatformIDList = new ArrayList<String>();
    genericPlatformIDList.add("0");
    genericPlatformIDList.add("289");
    genericPlatformIDList.add("2000");
  }
  @Override public MultipleValidationResult validate(ValidationParam params) {
    logger.log(Level.INFO,
        "Invoking rule to check if the Oracle Home has a platform that is one of the supported platform for the given patch.");

    OPatchAutoCommand operation =
        (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());

    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    // Only apply is checked; any other operation falls through to the single SUCCESS result at the
    // end.
    if (operation.isApply()) {

      PatchPackagesBag patchPackageBag =
          (PatchPackagesBag)params.get(ValidationParamKey.PATCHPACKAGESBAG.ordinal());

      if (patchPackageBag == null) {
        multipleValidationResult
            .addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
        return multipleValidationResult;
      }

      PatchTarget patchTarget =
          (PatchTarget)params.get(ValidationParamKey.PATCH_TARGET.ordinal());

      SystemInstance systemInst =
          (SystemInstance)params.get(ValidationParamKey.SYSTEM_INST.ordinal());

      List<OracleHome> ohs = systemInst.getTargetsOfType(OracleHome.class);
      String home = patchTarget.getHome().getLocation();
      String platform = "";
      // If no home path matches, platform stays empty (or may be null from getARUId), and the
      // failure branch below cannot fire.
      for (OracleHome oh : ohs) {
        if (oh.getPath().equalsIgnoreCase(home)) {
          platform = oh.getARUId();
          break;
        }
      }
      
      String message = null;
      final ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
      if (patchList != null && !patchList.isEmpty()) {
        for (final OPatchPatchInfo patchInfo : patchList) {

          if (patchInfo.getSupportedPlatForms() != null
              && !patchInfo.getSupportedPlatForms().isEmpty()) {
            // Any overlap with the generic IDs accepts the patch whatever the home's platform.
            if (!Collections.disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())) {
              logger.log(Level.INFO,
                  "The patch " + patchInfo.getPatchID() + "can be applied on any platform.");
              continue;
            } else if (Collections
                .disjoint(genericPlatformIDList, patchInfo.getSupportedPlatForms())
                &&  platform != null && !platform.isEmpty() && !patchInfo.getSupportedPlatForms()
                .contains(platform)) {
              // Integer.decode also accepts 0x hex and leading-zero octal, so "010" becomes 8. A
              // non-numeric id throws NumberFormatException, which is not caught here.
              Integer platformId = Integer.decode(platform);
              message =
                  "The oracle home " + home + " has a platform " + ValidPlatforms.getDescription(platformId.intValue())
                      + " that is not one of the supported platform for the given patch: " + getDescription(
                      patchInfo.getSupportedPlatForms());
              logger.log(Level.INFO, message);
              Reporting.report(message);
              multipleValidationResult.addValidationResult(
                  new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                      DBValidationFailureReason.INVALID_PLATFORM, home));
              // Later patches are not examined, and no SUCCESS result is added alongside this
              // failure.
              return multipleValidationResult;
            }
          } else {
            // A patch with no supported platforms is only warned about and treated as applicable.
            logger.log(Level.WARNING,
                "The patch " + patchInfo.getPatchID() + "doesn't have supported platforms set.");
          }
        }
      }
    } 
    multipleValidationResult
        .addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
    return multipleValidationResult;
  }

  /**
   * Returns descriptions in the same order as the ids; each id must be decodable by Integer.decode
   * or the message build throws.
   */
  private List<String> getDescription(List<String> platformIds) {
      List<String> platforms = new ArrayList<>();
      for(String platform : platformIds){
        platforms.add(ValidPlatforms.getDescription(Integer.decode(platform).intValue()));
      }
    return platforms;
  }
}
