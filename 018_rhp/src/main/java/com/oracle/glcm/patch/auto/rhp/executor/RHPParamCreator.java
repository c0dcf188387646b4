package com.oracle.glcm.patch.auto.rhp.executor;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.rhp.OPatchAutoRHPOptions;
import com.oracle.glcm.patch.auto.rhp.OPatchautoRHPHelper;
import com.oracle.glcm.patch.auto.rhp.RHPOperation;
import com.oracle.glcm.patch.auto.rhp.command.RHPParams;
import com.oracle.glcm.patch.auto.rhp.repository.system.OracleHomeInformationLoader;

import java.io.File;

/**
 * Makes the values of an operation from the options. The patched working copy of a home is named
 * after the home and the patch ids, and lies beside the home: the apply creates it and moves the
 * home to it, the rollback of the same ids moves the home back.
 */
public class RHPParamCreator {

    public RHPParams createParams(OPatchAutoCommand command, OPatchAutoRHPOptions options, RHPOperation operation)
            throws OPatchAutoException {
        RHPParams params = new RHPParams();
        // If no tool is found, the null removes the value, leaving it unset.
        params.set(RHPParams.COMMAND_TOOL, OPatchautoRHPHelper.getRHPCommandPath());
        params.set(RHPParams.SESSION_ID, options.getOption(OPatchAutoOptions.SESSION_KEY).getValue());

        File home = new File(options.getOption(OPatchAutoOptions.HOME_KEY).getValue()).getAbsoluteFile();
        params.set(RHPParams.HOME, home.getPath());
        // The name comes from the loader's last loadInventory, so the inventory of this home must
        // have been loaded first.
        params.set(RHPParams.HOME_NAME, OracleHomeInformationLoader.getInstance().getHomeName());
        // The next batch is moved with the batches the server already has.
        if (operation != RHPOperation.CONTINUE) {
            // When -batches has no value, the batches group is left out of the move.
            params.set(RHPParams.BATCHES, options.getOption(OPatchAutoRHPOptions.BATCHES_KEY).getValue());
        }

        String patchIds;
        if (command.isApply()) {
            OPatchAutoOption patchLocation = options.getOption(OPatchAutoOptions.PATCH_LOCATION_KEY);
            // Made absolute so the commands do not depend on the tool's working directory.
            File patch = new File(patchLocation.getValue()).getAbsoluteFile();
            // Only the apply step adds a working copy. A continue of an apply uses the location
            // only to name the copy.
            if (operation == RHPOperation.APPLY) {
                params.set(RHPParams.PATCH_LOCATION, patch.getPath());
            }
            patchIds = OPatchautoRHPHelper.getPatchId(patch.getPath());
        } else {
            // "-id a,b" gives "a_b", which matches only an apply whose patch is named "a_b".
            patchIds = options.getOption(OPatchAutoOptions.ID_KEY).getValue().replace(',', '_');
        }
        params.set(RHPParams.PATCH_IDS, patchIds);
        // For example, home name OraHome1 and ids p1 give the working copy OraHome1_p1.
        params.set(RHPParams.WORKINGCOPY, params.get(RHPParams.HOME_NAME) + "_" + patchIds);
        // For example, home /u01/db and ids p1 give /u01/db_p1, in the same parent folder.
        String patchedHome = new File(home.getParentFile(), home.getName() + "_" + patchIds).getPath();
        params.set(RHPParams.PATCHED_HOME, patchedHome);

        // An apply moves the home to its patched copy, a rollback moves it back.
        params.set(RHPParams.SOURCE_HOME, command.isApply() ? home.getPath() : patchedHome);
        params.set(RHPParams.DESTINATION_HOME, command.isApply() ? patchedHome : home.getPath());
        return params;
    }
}
