package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.GenericSingletonPatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Helpers the commands share: the skeleton of a step, and what the session's patches ask of a
 * home.
 */
public class CommandUtils {

    /**
     * A step for the action without commands: it acts on the context's primary target, runs from
     * the context's home on the context's host, as the given user, else as root when the action
     * runs as root, else as the home's owner.
     */
    public static ExecutionStep getBasicExecutionStep(ActionType action, CommandContext context, User user) {
        ExecutionStep step = new ExecutionStep(action);
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        step.setActsOnTarget(context.getPrimaryTarget());
        step.setRunsOnOracleHome(oh);
        step.setHost(context.getFirstTarget(Host.class));
        // A user given by the caller is kept as is; otherwise the step runs as root when the
        // action runs as root, then as the home's owner, then as the owner of the home's
        // oraInst.loc, then as the user of this process.
        if (user == null) {
            user = new User();
            if ("root".equals(action.getRunAs())) {
                user.setValue("root");
            } else if (oh != null && oh.getOwner() != null) {
                user.setValue(oh.getOwner());
            } else if (oh != null) {
                user.setValue(FileUtility.checkFileOwner(new File(oh.getPath(), "oraInst.loc")));
            } else {
                // Only reached when the context holds no home.
                user.setValue(System.getProperty("user.name"));
            }
        }
        step.setUser(user);
        return step;
    }

    /**
     * Whether the RAC instances of the home go down in the phase: always in a phase with the
     * services down, never with them up, and in a phase of limited service only when the
     * session's patches for the home need the instance shut down.
     */
    public static boolean shouldShutdownRACInstance(PatchingPhase phase, String homePath) {
        // A missing phase or service status is taken as DOWN, so the instances go down.
        if (phase == null || phase.getServiceStatus() == null) {
            return true;
        }
        if (phase.getServiceStatus() == ServiceStatus.DOWN) {
            return true;
        }
        if (phase.getServiceStatus() == ServiceStatus.UP) {
            return false;
        }
        // For any status other than UP and DOWN, the session's patches for the home decide.
        return isInstanceShutdownPatch(homePath);
    }

    /**
     * Whether a patch analyzed for the home (all the session's patches when none was analyzed
     * for it) must be applied with the database instances down.
     */
    public static boolean isInstanceShutdownPatch(String homePath) {
        Set<String> ids = new HashSet<String>();
        // A null or empty analysis leaves the id set empty, and then every patch of the session is
        // checked below.
        List<OPatchPatchInfo> analyzed = SessionData.getInstance().getAnalyzedPatchList(homePath);
        if (analyzed != null) {
            for (OPatchPatchInfo info : analyzed) {
                ids.add(info.getPatchID());
            }
        }
        for (GenericPatch patch : PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches()) {
            // A patch is skipped for not being analyzed only when some patch was analyzed for the
            // home.
            if (!ids.isEmpty() && !ids.contains(patch.getPatchID())) {
                continue;
            }
            // Only singleton patches carry the flag; a null flag counts as false.
            if (patch instanceof GenericSingletonPatch
                && Boolean.TRUE.equals(((GenericSingletonPatch) patch).getInstanceShutdownPatch())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In EM mode the patches are staged per home owner: the session's patches for the home's
     * type whose location the home's owner owns.
     */
    public static List<GenericPatch> getPatchesByOHOwnerForEM(OracleHome oh) {
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        List<GenericPatch> result = new ArrayList<GenericPatch>();
        String owner = oh.getOwner() != null ? oh.getOwner() : FileUtility.checkFileOwner(new File(oh.getPath(), "oraInst.loc"));
        for (GenericPatch patch : bag.getPatchesForTargetType(oh.getHomeType())) {
            String patchOwner = FileUtility.checkFileOwner(new File(patch.getPatchLocation()));
            // When the home's owner stays null, every patch of the home's type is kept.
            if (owner == null || owner.equals(patchOwner)) {
                result.add(patch);
            }
        }
        return result;
    }

    /** The patches in the order of their numeric ids (ids that are no number last, by name). */
    public static List<GenericPatch> sortPatchesById(List<GenericPatch> patches) {
        // Sorts a copy; the caller's list keeps its order.
        List<GenericPatch> sorted = new ArrayList<GenericPatch>(patches);
        Collections.sort(sorted, (a, b) -> {
            Long x = parseId(a.getPatchID());
            Long y = parseId(b.getPatchID());
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                // Numbers come before non-numbers: ids "30", "4", "abc" sort as 4, 30, abc, where
                // plain string order would put "30" before "4".
                return x != null ? -1 : 1;
            }
            return String.valueOf(a.getPatchID()).compareTo(String.valueOf(b.getPatchID()));
        });
        return sorted;
    }

    private static Long parseId(String id) {
        try {
            // Surrounding blanks are ignored; a null id, or one that is no number or lies beyond
            // the range of a long, gives null.
            return Long.valueOf(id.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The file separator of the platform the home is on. */
    public static String getFileSeparator(OracleHome oh) {
        return PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";
    }
}
