/*
 * validate returns one result per check and runs every check even after a failure. The tool check
 * always runs; the installed-patch check runs only for APPLY, so CONTINUE and ROLLBACK give a
 * single result.
 */
package com.oracle.glcm.patch.auto.rhp.validation;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.rhp.OPatchAutoRHPOptions;
import com.oracle.glcm.patch.auto.rhp.OPatchautoRHPHelper;
import com.oracle.glcm.patch.auto.rhp.RHPOperation;
import com.oracle.glcm.patch.auto.rhp.repository.system.OracleHomeInformationLoader;
import com.oracle.glcm.patch.auto.rhp.validation.RHPValidationResult.FailureReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The checks of an operation before it runs: the command tool can be run, and an apply does not
 * add a patch the home has.
 */
public class OPatchautoRHPValidationController {

    public List<RHPValidationResult> validate(RHPOperation operation, OPatchAutoRHPOptions options)
            throws OPatchAutoException {
        List<RHPValidationResult> results = new ArrayList<RHPValidationResult>();

        String tool = OPatchautoRHPHelper.getRHPCommandPath();
        // The tool passes only if a path was found and is executable, so a path that does not
        // exist fails. With no path, the message names rhpctl.
        results.add(tool != null && new File(tool).canExecute() ? RHPValidationResult.passed() :
                    RHPValidationResult.failed(FailureReason.COMMAND_TOOL_NOT_FOUND,
                                               tool != null ? tool : OPatchautoRHPHelper.RHP_COMMAND));

        if (operation == RHPOperation.APPLY) {
            File home = new File(options.getOption(OPatchAutoOptions.HOME_KEY).getValue()).getAbsoluteFile();
            String patchId = OPatchautoRHPHelper.getPatchId(options.getOption(OPatchAutoOptions.PATCH_LOCATION_KEY).getValue());
            // The id is derived the same way as in RHPParamCreator, so /stage/12345.zip gives
            // 12345. It is looked up in the loader's last load; with no load the set is empty and
            // the check passes.
            results.add(!OracleHomeInformationLoader.getInstance().getInstalledPatches().contains(patchId) ?
                        RHPValidationResult.passed() :
                        RHPValidationResult.failed(FailureReason.PATCH_ALREADY_INSTALLED, patchId, home));
        }
        return results;
    }
}
