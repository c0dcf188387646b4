/*
 * Updates the remote nodes of a cluster home in two ways. process reads the four list options,
 * turns empty strings into null and hands them to SrvmUtil.propagate. enableOnlinePatch and
 * disableOnlinePatch share update, which visits every hotpatchAction of the patch, updates the
 * local database instances, then, unless -local is set or there are no remote nodes, runs the same
 * change on the remote nodes.
 */
package oracle.opatch.opatchutil;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchObject;
import oracle.opatch.Rac;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Brings the remote nodes of a cluster home up to date with the local node: the listed files and
 * directories (-fp, -dp, -fr, -dr) are propagated, and online patches are enabled or disabled in
 * the database instances of every node.
 */
public final class UpdateRemoteNodes
{
    private UpdateRemoteNodes()
    {
    }

    public static void process(String oracleHomePath) throws RuntimeException
    {
        // SrvmUtil.propagate treats null as not given and uses the first non-null list to find the
        // list directory, so empty strings must become null.
        String fp = value(UtilEnv.getFilesToPropagate());
        String dp = value(UtilEnv.getDirectoriesToPropagate());
        String fr = value(UtilEnv.getFilesToRemove());
        String dr = value(UtilEnv.getDirectoriesToRemove());
        if (fp == null && dp == null && fr == null && dr == null)
            throw new RuntimeException("Please give the files or directories to propagate or remove with -fp, -dp, -fr or -dr.");
        SrvmUtil.propagate(oracleHomePath, fp, dp, fr, dr);
    }

    public static void enableOnlinePatch(String oracleHomePath, PatchObject po) throws RuntimeException
    {
        update(oracleHomePath, po, true);
    }

    public static void disableOnlinePatch(String oracleHomePath, PatchObject po) throws RuntimeException
    {
        update(oracleHomePath, po, false);
    }

    private static void update(String oracleHomePath, PatchObject po, boolean enable)
    {
        // The node list is only looked up outside local mode; a null racType means no remote runs.
        Rac.RacType racType = OPatchEnv.isLocal() ? null : SrvmUtil.getRacType(oracleHomePath);
        boolean found = false;
        for (PatchAction action : po.getAllIncludedActions())
        {
            if (!(action instanceof hotpatchAction))
                continue;
            found = true;
            hotpatchAction hot = (hotpatchAction) action;
            // The local instances are updated first; a failure throws before the remote nodes run
            // for this action, while earlier actions stay applied.
            if (!hot.updateDBInstances(oracleHomePath, enable ? hot.APPLY_MODE : hot.ROLLBACK_MODE))
                throw new RuntimeException("OPatch failed to " + (enable ? "enable" : "disable") + " online patch "
                    + po.getPatchID() + " in the database instances.");
            if (racType != null && racType.getRemoteNodes().length > 0)
                hot.runRemoteCommand(oracleHomePath, enable, po.getCookedPatchID(), racType.getRemoteNodes(), racType.getLocalNode());
        }
        // The check is made after the loop, so a patch with no hotpatchAction fails without
        // changing anything.
        if (!found)
            throw new RuntimeException("Patch " + po.getPatchID() + " is not an online patch.");
        OLogger.println("Online patch " + po.getPatchID() + (enable ? " enabled." : " disabled."));
    }

    private static String value(String s)
    {
        // value("") and value(null) give null; value("/tmp/list") gives "/tmp/list".
        return s == null || s.equals("") ? null : s;
    }
}
