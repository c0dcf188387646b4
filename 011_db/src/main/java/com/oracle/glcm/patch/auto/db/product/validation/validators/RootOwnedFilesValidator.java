/*
 * Checks that fixed files inside the patch target home are owned by root and fails if any are not.
 * validate reads the home from the PatchTarget and passes the relative path list to
 * validateOwnership. It then turns the returned list into one SUCCESS or one FAILED entry; on
 * failure it also prints a localized header and each offending path through Reporting.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RootOwnedFilesValidator implements IValidator {
    Logger logger = Logger.getLogger(RootOwnedFilesValidator.class.getName());
    /**
     * Results accumulate in this one instance if validate is called more than once.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.INFO, "Running root owned files validation");

        PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());
        String home = patchTarget.getHome().getLocation();
        logger.info("Validator is being run on home " + home);

        // Files, relative to the home, that must be owned by root
        String[] files = {"rdbms/install/rootadd_rdbms.sh"};

        List<String> notOwnedByRoot = validateOwnership(files, home);

        // Add validation messages based on the result
        if (notOwnedByRoot.isEmpty()) {
            logger.info("Validation Passed: Root owned files validation is successful.");
            multipleValidationResult.addValidationResult(new ValidationResult(
                    ValidationResult.ValidationStatus.SUCCESS,
                    null,
                    "Root owned files validation is successful."
            ));
        } else {
            logger.info("Validation Failed: The following files are not owned by root:");
            // Report output order is the localized header, then one line per full path, then a
            // blank line.
            Reporting.report(OPatchAutoHelper.getLocalizedString("RootOwnedFilesValidator.execution.failed", new Object[]{}));
            for (String file : notOwnedByRoot) {
                Reporting.report(file);
            }
            Reporting.report("\n");
            // The result carries only a generic message; the file paths appear only in the report
            // output above.
            ValidationResult validationResult = new ValidationResult(
                ValidationResult.ValidationStatus.FAILED,
                DBValidationFailureReason.ROOT_OWNED_FILE_CHECK_FAILED,
                "Files are not owned by root"
            );
            multipleValidationResult.addValidationResult(validationResult);
        }

        return multipleValidationResult;
    }

    private List<String> validateOwnership(String[] filePaths, String home) {
        List<String> notOwnedByRoot = new ArrayList<>();

        for (String filePath : filePaths) {
            // The home and relative path are joined with the platform separator, giving
            // <home>/rdbms/install/rootadd_rdbms.sh on Unix.
            Path path = Paths.get(home + File.separator + filePath);
            try {
                FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
                UserPrincipal owner = ownerAttributeView.getOwner();
                // The owner name is compared with "root" ignoring case.
                if (!owner.getName().equalsIgnoreCase("root")) {
                    notOwnedByRoot.add(home + File.separator + filePath);
                }
            } catch (IOException e) {
                logger.info("Error checking file ownership for: " + home + File.separator + filePath);
            }
        }

        return notOwnedByRoot;
    }
}
