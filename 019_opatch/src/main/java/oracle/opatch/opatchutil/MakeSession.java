/*
 * Runs patch make actions and arbitrary shell commands for the util session. runLocalMake loads
 * the patches named by the patch-location options, merges them into one MergedPatchObject and runs
 * a single consolidated make. runRemoteMake and runAnyCommand both end in runOnRemoteNodes, which
 * takes the remote node list of the home and runs one command string on each node in turn.
 * runRemoteMake builds its command as an opatch util runLocalMake call, so each remote node makes
 * its own copy of the home.
 */
package oracle.opatch.opatchutil;

import java.io.File;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.Rac;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs the make actions of the patches given with -ph (or a base dir) on the local node, or on the
 * remote nodes by running the same util command there, and runs any command given with -cmd.
 */
public final class MakeSession
{
    private MakeSession()
    {
    }

    public static void runLocalMake(String oracleHomePath) throws RuntimeException
    {
        PatchObject[] pos;
        // Checked exceptions from loading are wrapped in a RuntimeException that keeps the
        // original stack trace, because the public methods declare only RuntimeException.
        try
        {
            pos = OPatchUtilHelper.getPatchesToApply(oracleHomePath, null, "util");
        }
        catch (Exception e)
        {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // An empty array means no patch location option gave any patch, so there is nothing to
        // make.
        if (pos.length == 0)
            throw new RuntimeException("Please use -ph (or) -phbasefile (or) -phbasedir to point to the patch location(s).");
        // Every patch is merged first so make runs once for the whole set rather than once per
        // patch.
        MergedPatchObject mpo = new MergedPatchObject("util");
        for (PatchObject po : pos)
            mpo.merge(oracleHomePath, po, true);
        mpo.invokeConsolidatedMake(oracleHomePath, pos);
    }

    public static void runRemoteMake(String oracleHomePath) throws RuntimeException
    {
        String patchLoc = OPatchEnv.getPatchloc();
        if (patchLoc == null || patchLoc.equals(""))
            throw new RuntimeException("Please use -ph to point to the patch location.");
        // The home path and local File.separator are reused, so each remote node must have the
        // home at the same path. Example: home /u01/oh, -ph /stage/123 gives
        // "/u01/oh/OPatch/opatch util runLocalMake -ph /stage/123 -oh /u01/oh -local -silent".
        StringBuffer cmd = new StringBuffer(oracleHomePath).append(File.separator).append("OPatch")
            .append(File.separator).append("opatch util runLocalMake -ph ").append(patchLoc)
            .append(" -oh ").append(oracleHomePath).append(" -local -silent");
        runOnRemoteNodes(oracleHomePath, cmd.toString());
    }

    /**
     * Runs the -cmd command on the local node and, unless -local is given, on every remote node.
     */
    public static void runAnyCommand(String oracleHomePath) throws RuntimeException
    {
        String cmd = UtilEnv.getCommand();
        if (cmd == null || cmd.equals(""))
            throw new RuntimeException("Please use -cmd to give the command to run.");
        // The command runs locally first; a non-OK result throws before any remote node runs it.
        // Its normal output is printed even when it fails.
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(cmd);
        OLogger.println(ret.getNormalMessage());
        if (!ret.isOK())
        {
            OLogger.println(ret.getErrorMessage());
            throw new RuntimeException("The command \"" + cmd + "\" failed with return code " + ret.getReturnCode() + ".");
        }
        // With -local the command stays on this node and the remote nodes are skipped.
        if (!OPatchEnv.isLocal())
            runOnRemoteNodes(oracleHomePath, cmd);
    }

    private static void runOnRemoteNodes(String oracleHomePath, String cmd)
    {
        // The Rac object runs the remote commands, while the RacType only supplies the node names.
        Rac rac = SrvmUtil.getRac(oracleHomePath);
        Rac.RacType racType = SrvmUtil.getRacType(oracleHomePath);
        String[] nodes = racType.getRemoteNodes();
        // No remote nodes is not an error; the message is printed and nothing more runs.
        if (nodes.length == 0)
        {
            OLogger.println("There are no remote nodes for the Oracle Home " + oracleHomePath + ".");
            return;
        }
        // Nodes run one after another in the order the RacType returns them.
        for (String node : nodes)
        {
            OLogger.println("Running \"" + cmd + "\" on node " + node);
            rac.srvmRunRemoteCommand(node, cmd);
        }
    }
}
