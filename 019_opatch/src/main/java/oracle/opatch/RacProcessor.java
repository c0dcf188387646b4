package oracle.opatch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Patching the nodes of a cluster home: asking for the instances to be shut down and started
 * in the order chosen (local, all nodes, rolling node by node, or minimum downtime in two sets),
 * and carrying the patch to the remote nodes from the lists of files and commands written for
 * them (one entry a line).
 */
public class RacProcessor
{
    /** The nodes patched first (with the local one) and those patched after them. */
    public static class MinDowntimeNodeSelection
    {
        /**
         * Neither array is ever null once constructed.
         */
        private final String[] firstSet;
        private final String[] leftNodes;

        public MinDowntimeNodeSelection(String[] firstSet, String[] leftNodes)
        {
            // A null argument becomes an empty array, so callers can take the length without a
            // check.
            this.firstSet = (firstSet == null) ? new String[0] : firstSet;
            this.leftNodes = (leftNodes == null) ? new String[0] : leftNodes;
        }

        public String[] getFirstSet()
        {
            return firstSet;
        }

        public String[] getLeftNodes()
        {
            return leftNodes;
        }
    }

    /**
     * Joins with ", ", for example {"n1","n2"} gives "n1, n2". A null or empty array gives "".
     */
    public static String getNodesString(String[] nodes)
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; nodes != null && i < nodes.length; i++)
            buff.append(i > 0 ? ", " : "").append(nodes[i]);
        return buff.toString();
    }

    /**
     * The default answer is yes. A refusal throws, which aborts the whole operation rather than
     * skipping the step.
     */
    private static void askDone(String question)
    {
        if (!OPatchEnv.proceedWithOperationDefaultYes(question))
            throw new RuntimeException("User did not confirm: " + question);
    }

    /**
     * The first node comes first, and a null or "" first node is dropped. For example, join("n1",
     * {"n2","n3"}) gives {"n1","n2","n3"} and join("", null) gives {}.
     */
    private static String[] join(String first, String[] rest)
    {
        List<String> all = new ArrayList<String>();
        if (first != null && !first.equals(""))
            all.add(first);
        if (rest != null)
            all.addAll(Arrays.asList(rest));
        return all.toArray(new String[all.size()]);
    }

    /**
     * Asks for the instances of the home to be shut down on the nodes patched now; returns which
     * remote nodes go with the local one (minimum downtime) and which follow.
     */
    public static MinDowntimeNodeSelection shutDownLogicsForProcessLocal(String sessionName,
                                                                         String oracleHomePath,
                                                                         Rac.RacType racType,
                                                                         Rules.RacPatchOrder order,
                                                                         String localNode,
                                                                         String[] remoteNodes,
                                                                         boolean shutdown,
                                                                         String shutdownMsg)
    {
        // A null remote list counts as having no remote nodes.
        String[] remote = (remoteNodes == null) ? new String[0] : remoteNodes;
        String[] first = new String[0];
        String[] left = remote;
        // LOCAL and ROLLING ask only for the local node to be shut down here; the remote nodes are
        // handled in patchRemoteNodes.
        String[] downNow = new String[] { localNode };
        if (order == Rules.RacPatchOrder.ALL_NODE)
            downNow = join(localNode, remote);
        else if (order == Rules.RacPatchOrder.MIN_DOWNTIME)
        {
            // The first set takes the lower half, rounded down. With 5 remote nodes, 2 go down
            // with the local node and 3 are left. With 1 remote node, the first set is empty and
            // that node is left.
            first = Arrays.copyOfRange(remote, 0, remote.length / 2);
            left = Arrays.copyOfRange(remote, remote.length / 2, remote.length);
            downNow = join(localNode, first);
        }
        // Without shutdown no one is asked, but the node selection is still computed and returned.
        if (shutdown)
        {
            StringBuffer q = new StringBuffer(sessionName).append(": please shut down the Oracle instances running out of \"")
                .append(oracleHomePath).append("\" on node(s) ").append(getNodesString(downNow)).append(".");
            if (shutdownMsg != null && !shutdownMsg.equals(""))
                q.append("\n").append(shutdownMsg);
            q.append("\nIs the system ready for patching?");
            askDone(q.toString());
        }
        // For every order except MIN_DOWNTIME, the first set is empty and every remote node is
        // left.
        return new MinDowntimeNodeSelection(first, left);
    }

    /** Tells when the instances of the patched nodes may be started again. */
    public static void startupLogicsForProcessLocal(Rac.RacType racType, Rules.RacPatchOrder order,
                                                    String localNode, String[] remoteNodes,
                                                    boolean shutdown)
    {
        if (!shutdown)
            return;
        // With ALL_NODE and remote nodes present, the local instances stay down. patchRemoteNodes
        // announces the start once all nodes are patched.
        if (order == Rules.RacPatchOrder.ALL_NODE && remoteNodes != null && remoteNodes.length > 0)
        {
            OLogger.println("The instances on node " + localNode
                            + " may be started once all nodes are patched.");
            return;
        }
        OLogger.println("Patching of node " + localNode
                        + " is done. You may now start the Oracle instances on it.");
    }

    /** The entries of a list, $ORACLE_HOME (as the list files write the home) replaced by the home. */
    private static List<String> readList(String listFile, String oracleHomePath)
    {
        // A null, "" or missing list file yields no entries, so that step is skipped rather than
        // failing.
        List<String> lines = new ArrayList<String>();
        if (listFile == null || listFile.equals("") || !Files.exists(Paths.get(listFile)))
            return lines;
        try
        {
            for (String l : Files.readAllLines(Paths.get(listFile), Charset.forName("UTF-8")))
            {
                if (!l.trim().equals(""))
                    lines.add(l.trim().replace("$ORACLE_HOME", oracleHomePath));
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read \"" + listFile + "\": " + e.getMessage(), e);
        }
        return lines;
    }

    private static void patchNode(Rac rac, String oracleHomePath, String node, String fp, String dp,
                                  String fr, String dr, String mp, String rc, boolean propagate,
                                  boolean remoteRun)
    {
        OLogger.println("Patching remote node " + node + "...");
        // Removals (folders, then files) run before copies, so a path listed both for removal and
        // for copying ends up holding the new copy.
        if (propagate)
        {
            for (String f : readList(dr, oracleHomePath))
                rac.srvmRemoveFile(node, f);
            for (String f : readList(fr, oracleHomePath))
                rac.srvmRemoveFile(node, f);
            for (String f : readList(dp, oracleHomePath))
                rac.srvmPropagateFile(node, f);
            for (String f : readList(fp, oracleHomePath))
                rac.srvmPropagateFile(node, f);
        }
        // Commands run only after all files of this node are in place, with relink (MP) before the
        // other commands (RC).
        if (remoteRun)
        {
            for (String cmd : readList(mp, oracleHomePath))
                rac.srvmRunRemoteCommand(node, cmd);
            for (String cmd : readList(rc, oracleHomePath))
                rac.srvmRunRemoteCommand(node, cmd);
        }
    }

    /**
     * Carries the patch to the remote nodes: folders and files to remove (DR, FR) and to copy (DP, FP) with
     * propagate, then relink (MP) and other commands (RC) with remoteRun. Rolling goes node by
     * node with shut down and start up around each; minimum downtime does the first set, then
     * the rest.
     */
    public static void patchRemoteNodes(String oracleHomePath, String[] remoteNodes,
                                        Rules.RacPatchOrder order, String fp, String dp,
                                        String fr, String dr, String mp, String rc,
                                        boolean shutdown, String sessionName,
                                        MinDowntimeNodeSelection selects, boolean apply,
                                        boolean rollback, boolean autoRollback,
                                        String patchStorageRac, String shutdownMsg,
                                        PatchObject[] patches, PatchObject[] autoRolledBack,
                                        String localNode, boolean propagate, boolean remoteRun)
    {
        // LOCAL, or no remote nodes: there is nothing to carry.
        if (order == Rules.RacPatchOrder.LOCAL || remoteNodes == null || remoteNodes.length == 0)
            return;
        if (!propagate && !remoteRun)
            return;
        // Loaded once and used for every node.
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        String what = apply ? "apply" : "rollback";
        List<String[]> rounds = new ArrayList<String[]>();
        // ROLLING makes one round per node. MIN_DOWNTIME makes two rounds from selects. Any other
        // case, including MIN_DOWNTIME with null selects, makes a single round of all remote
        // nodes.
        if (order == Rules.RacPatchOrder.ROLLING)
        {
            for (String node : remoteNodes)
                rounds.add(new String[] { node });
        }
        else if (order == Rules.RacPatchOrder.MIN_DOWNTIME && selects != null)
        {
            rounds.add(selects.getFirstSet());
            rounds.add(selects.getLeftNodes());
        }
        else
        {
            rounds.add(remoteNodes);
        }
        for (String[] round : rounds)
        {
            // Empty rounds are skipped, for example the empty first set when there is only one
            // remote node.
            if (round.length == 0)
                continue;
            // With ALL_NODE every node was already asked down in shutDownLogicsForProcessLocal, so
            // there is no prompt per round.
            boolean perRound = shutdown && order != Rules.RacPatchOrder.ALL_NODE;
            // A refusal throws, and later rounds stay unpatched.
            if (perRound)
                askDone(sessionName + " (" + what + "): please shut down the Oracle instances running out of \""
                        + oracleHomePath + "\" on node(s) " + getNodesString(round)
                        + ((shutdownMsg == null || shutdownMsg.equals("")) ? "" : "\n" + shutdownMsg)
                        + "\nIs the node ready for patching?");
            for (String node : round)
                patchNode(rac, oracleHomePath, node, fp, dp, fr, dr,
                          mp, rc, propagate, remoteRun);
            if (perRound)
                OLogger.println("You may now start the Oracle instances on node(s) "
                                + getNodesString(round) + ".");
        }
        // A single start message for ALL_NODE, naming the local node first.
        if (shutdown && order == Rules.RacPatchOrder.ALL_NODE)
            OLogger.println("All nodes are patched. You may now start the Oracle instances on node(s) "
                            + getNodesString(join(localNode, remoteNodes)) + ".");
    }
}
