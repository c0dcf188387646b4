package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;

/**
 * What the database commands of a session depend on, read from the session's patches.
 */
public class DBCommandUtils {

    /**
     * Whether the SQL of a patch of the session must be applied with the database in upgrade mode
     * (a one-off, or a part of a composite patch, says so).
     */
    public static boolean isSQLPatchUpgradeMode() {
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        if (bag == null) {
            return false;
        }
        for (GenericPatch patch : bag.getAllPatches()) {
            if (isUpgradeMode(patch)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUpgradeMode(GenericPatch patch) {
        if (patch instanceof OPatchSingleton) {
            return ((OPatchSingleton) patch).getSqlPatchUpgradeMode();
        }
        if (patch instanceof CompositePatch && ((CompositePatch) patch).getSubPatches() != null) {
            for (GenericSingletonPatch sub : ((CompositePatch) patch).getSubPatches()) {
                if (isUpgradeMode(sub)) {
                    return true;
                }
            }
        }
        return false;
    }
}
