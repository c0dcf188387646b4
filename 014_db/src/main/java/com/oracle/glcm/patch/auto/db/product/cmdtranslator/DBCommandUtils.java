package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;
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
        // No patches bag means no patch asks for upgrade mode.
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
        // A one-off answers for itself; a composite is true if any sub-patch says so, and a
        // composite without sub-patches gives false.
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

    /** Whether a patch of the session applies to the grid home ("crs"). */
    public static boolean isGIPatchingRequested() {
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        return bag != null && !bag.getPatchesForTargetType("crs").isEmpty();
    }

    /** Whether the session's patches apply to both the grid home ("crs") and cluster database homes ("rac"). */
    public static boolean isGIAndRACPatchingRequested() {
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        // bag is not null here: a null bag makes isGIPatchingRequested false, so the second test
        // is not reached.
        return isGIPatchingRequested() && !bag.getPatchesForTargetType("rac").isEmpty();
    }

    /** The version of the first cluster database that runs from the home, or null. */
    public static String getRACDBVersionForCurrentHome(OracleHome oh) {
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        // Databases without a version are passed over; the first one with a version wins, in the
        // graph's order.
        for (RACDatabase db : graph.getConnectedTargets(oh, RACDatabase.class)) {
            if (db.getVersion() != null) {
                return db.getVersion();
            }
        }
        return null;
    }

    /**
     * Where the services relocated away from the host while its home is patched are kept, for
     * the step that moves them back: the session info folder of the home's config.
     */
    public static String getSerializationLocationForRelocateServices(String ohPath, String hostname) {
        // Host-specific file name, e.g. relocatedservices_node1.ser for host node1, so each host's
        // relocated services are kept apart; no separators are added between the parts here.
        return HelperUtility.detectOraBaseConfig(ohPath) + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
            + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "relocatedservices_" + hostname + ".ser";
    }

    /**
     * A location inside the patch, with the patch's own location put as the placeholder that the
     * action replaces by where the patch is on the node that runs the step.
     */
    public static String getTemPatchLocForRemoteNode(String mainPatchLoc, String patchLoc) {
        // The trailing separator is removed first so the rest keeps its leading one: main
        // /stage/p/ and /stage/p/a/b give %TEMP_PATCH_LOC%/a/b. A path outside the main patch is
        // returned unchanged.
        String main = PatchPlanUtils.removeFileSeperatorAtEnd(mainPatchLoc);
        if (patchLoc.startsWith(main)) {
            return DBCommandParameters.TEMP_PATCH_LOC.getValue() + patchLoc.substring(main.length());
        }
        return patchLoc;
    }

    /** Whether the grid home ("crs") of the session is marked to be skipped. */
    public static boolean isGIMarkedForSkip() {
        return isHomeTypeMarkedForSkip("crs");
    }

    /** Whether the Restart home ("siha") of the session is marked to be skipped. */
    public static boolean isSIHAMarkedForSkip() {
        return isHomeTypeMarkedForSkip("siha");
    }

    /**
     * A home counts as skipped when it carries a SkipTargetCookie; with no graph nothing is
     * skipped. Home types are compared case-sensitively.
     */
    private static boolean isHomeTypeMarkedForSkip(String homeType) {
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        if (graph == null) {
            return false;
        }
        for (OracleHome oh : graph.getTargets(OracleHome.class)) {
            if (homeType.equals(oh.getHomeType())
                && oh.getProperty(com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie.class) != null) {
                return true;
            }
        }
        return false;
    }
}
