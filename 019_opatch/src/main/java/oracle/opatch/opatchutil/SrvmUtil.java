package oracle.opatch.opatchutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacProcessor;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Cluster utilities of the util session: the nodes of the home, free space, and propagation of
 * listed files and directories to the remote nodes.
 */
public final class SrvmUtil
{
    /**
     * Compared case-insensitively by checkMethod.
     */
    private static final String[] METHODS = { "isshared", "isspaceavailable", "lsnodes" };

    private SrvmUtil()
    {
    }

    /**
     * True when the util command is one that works on the cluster nodes.
     */
    public static boolean checkMethod(String method)
    {
        for (String m : METHODS)
        {
            if (m.equalsIgnoreCase(method))
                return true;
        }
        return false;
    }

    static Rac getRac(String oracleHomePath)
    {
        return OPatchExternalFactory.getRac(oracleHomePath);
    }

    static Rac.RacType getRacType(String oracleHomePath)
    {
        // Asks the inventory read services on every call; nothing is cached here.
        return getRac(oracleHomePath).getInstance(PrereqSession.getReadServices(oracleHomePath));
    }

    public static void lsNodes(String oracleHomePath) throws RuntimeException
    {
        Rac.RacType racType = getRacType(oracleHomePath);
        StringBuffer buff = new StringBuffer("Local node: ").append(racType.getLocalNode()).append("\n");
        buff.append("Remote nodes:");
        for (String node : racType.getRemoteNodes())
            buff.append(" ").append(node);
        OLogger.println(buff.toString());
    }

    /**
     * Checks the free space in the Oracle home for the patch given with -ph.
     */
    public static void isSpaceAvailable(String oracleHomePath) throws RuntimeException
    {
        String patchLoc = OPatchEnv.getPatchloc();
        if (patchLoc == null || patchLoc.equals(""))
            throw new RuntimeException("Please use -ph to point to the patch location.");
        PatchObject po = loadPatch(patchLoc);
        PrereqResult res = PrereqAPI.checkSystemSpace(oracleHomePath,
            new oracle.opatch.OneOffEntry[] { po.toOneOffEntry(oracleHomePath) }, new String[] { patchLoc });
        // Any status other than PASSED counts as not enough space, and then the details are
        // printed.
        boolean ok = res.getResult() == PrereqResult.ExecuteStatus.PASSED;
        OLogger.println("Is there enough space in the Oracle Home for patch " + po.getPatchID() + "? : " + ok);
        if (!ok)
            OLogger.println(res.toString());
    }

    /**
     * Wraps a load failure with the patch location and the original stack trace.
     */
    static PatchObject loadPatch(String patchLoc)
    {
        try
        {
            return PatchObject.getInstance(patchLoc);
        }
        catch (Exception e)
        {
            RuntimeException re = new RuntimeException("OPatch was not able to load the patch at \"" + patchLoc + "\": "
                + e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Propagates listed files and directories to the remote nodes and removes listed ones there;
     * each list is a file with one path per line, null when not given.
     */
    static void propagate(String oracleHomePath, String fp, String dp, String fr, String dr)
    {
        Rac rac = getRac(oracleHomePath);
        Rac.RacType racType = rac.getInstance(PrereqSession.getReadServices(oracleHomePath));
        String[] remoteNodes = racType.getRemoteNodes();
        if (remoteNodes.length == 0)
        {
            OLogger.println("There are no remote nodes for the Oracle Home " + oracleHomePath + ".");
            return;
        }
        // The first list given, in the order fp, dp, fr, dr, has its directory passed on as the
        // working directory.
        String listFile = fp != null ? fp : dp != null ? dp : fr != null ? fr : dr;
        String listDir = new File(listFile).getAbsoluteFile().getParent();
        // the commands exist for the remote nodes: local mode (on by default) stops neither the
        // order nor the copies and commands
        Rules.RacPatchOrder order = Rules.getRacPatchOrder(racType, false, false,
            OPatchEnv.isMinDowntime(), OPatchEnv.isAllNode(), OPatchEnv.isSilent());
        // The two flags follow the lists: the first is set when fp or dp is given, the second when
        // fr or dr is given.
        RacProcessor.patchRemoteNodes(oracleHomePath, remoteNodes, order, fp, dp, fr, dr, null, null, false,
            "util", null, fp != null || dp != null, fr != null || dr != null, false, listDir, "",
            new PatchObject[0], new PatchObject[0], racType.getLocalNode(), true, true);
    }

    /**
     * Lists what would be done for a list file without doing it.
     */
    static void printList(String oracleHomePath, String listFile, String what)
    {
        // Only remote nodes are printed. Lines are read as UTF-8, trimmed, and blank lines are
        // skipped.
        if (listFile == null || listFile.equals(""))
            throw new RuntimeException("Please give the list of " + what + ".");
        Rac.RacType racType = getRacType(oracleHomePath);
        StringBuffer buff = new StringBuffer("Nodes:");
        for (String node : racType.getRemoteNodes())
            buff.append(" ").append(node);
        buff.append("\n").append(what).append(":\n");
        Path list = WrapperFactory.getNioServiceWrapper().getPath(listFile);
        try
        {
            List<String> lines = Files.readAllLines(list);
            for (String line : lines)
            {
                if (line.trim().length() > 0)
                    buff.append("   ").append(line.trim()).append("\n");
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read \"" + listFile + "\": " + e.getMessage(), e);
        }
        OLogger.println(buff.toString());
    }
}
