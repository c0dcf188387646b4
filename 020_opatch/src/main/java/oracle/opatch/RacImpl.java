package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.cluster.common.ClusterException;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;

/**
 * Cluster services of a home, loaded by name through OPatchExternalFactory.getRac. The nodes of a
 * home are those the central inventory records for it (its NODE_LIST); the local node is the one
 * given with -local_node, else the home's LOCAL_NODE property, else this host's name; the remote
 * nodes are the others, or those given with -remote_nodes. A home of several nodes in an inventory
 * with a cluster home (CRS) is MULTIPLE_NODE; one whose nodes cannot be used (no cluster home, the
 * local node or a given remote node not in the list) is patched locally: NO_RAC with
 * NODE_LIST_DETECTED_PATCH_LOCAL. A home of one node is SINGLE_NODE with a cluster home, else NO_RAC.
 * The remote nodes are patched only out of local mode (the default; -connectString naming
 * instances on two or more nodes turns it off).
 * Remote work goes through the cluster software.
 */
public class RacImpl implements Rac
{
    public RacType getInstance(IIPMReadServices readServices)
    {
        return getInstance(readServices, false);
    }

    public RacType getInstance(IIPMReadServices readServices, boolean verbose)
    {
        RacType racType = detect(readServices);
        if (verbose)
        {
            OLogger.printlnOnLog(racType.getDetail());
        }
        // Every detection is stored in OPatchEnv, so OPatchEnv.getRacType returns the latest
        // result. toString(readServices) stores one too.
        OPatchEnv.setRacType(racType);
        return racType;
    }

    private RacType detect(IIPMReadServices readServices)
    {
        if (readServices == null)
        {
            // Without read services the home is NO_RAC, with an empty local node and no remote
            // nodes.
            return RacType.NO_RAC.describe("", null, "No inventory: the home is taken as a single system.", "", null);
        }
        boolean crs = readServices.isCRSHomePresent();
        List<String> nodes = nodeList(readServices);
        // -local_node wins over the home's LOCAL_NODE property. A missing or empty value falls
        // back to readServices.getLocalNode().
        String localNode = OPatchEnv.isUserSuppliedLocalNode() ? OPatchEnv.getUserSuppliedLocalNode()
                           : readServices.getAdditionalOracleHomeProperty("LOCAL_NODE");
        if (localNode == null || localNode.equals(""))
        {
            localNode = readServices.getLocalNode();
        }
        // Fewer than two nodes, including none, never gives remote nodes: the home is SINGLE_NODE
        // with a cluster home, else NO_RAC.
        if (nodes.size() < 2)
        {
            String detail = crs ? "Cluster home " + readServices.findCRSHomeLocation() + " found in the inventory; the home has one node."
                            : "No cluster home in the inventory.";
            return (crs ? RacType.SINGLE_NODE : RacType.NO_RAC).describe(localNode, null, detail, "", null);
        }
        // Node names match without regard to case, and the inventory's spelling is kept. Giving
        // "NODE1" finds "node1".
        String local = find(nodes, localNode);
        // Several nodes with no cluster home, or a local node outside the list, fall back to
        // patching only the local node.
        if (!crs || local == null)
        {
            String detail = !crs ? "The home has the nodes " + nodes + " but there is no cluster home in the inventory; only the local node is patched."
                            : "The local node " + localNode + " is not one of the nodes " + nodes + " of the home; only the local node is patched.";
            return RacType.NO_RAC.describe(localNode, null, detail, "", RacDiagCode.NODE_LIST_DETECTED_PATCH_LOCAL);
        }
        List<String> remote = new ArrayList<String>();
        if (OPatchEnv.isUserSuppliedRemoteNodes())
        {
            // Each given node must be a node of the home other than the local one. One bad name
            // makes the whole home NO_RAC, rather than skipping that node.
            for (String node : OPatchEnv.getUserSuppliedRemoteNodes())
            {
                String known = find(nodes, node);
                if (known == null || known.equals(local))
                {
                    return RacType.NO_RAC.describe(local, null, "The remote node " + node + " is not a remote node of the home (nodes "
                                                   + nodes + "); only the local node is patched.", "", RacDiagCode.NODE_LIST_DETECTED_PATCH_LOCAL);
                }
                remote.add(known);
            }
        }
        else
        {
            // Without -remote_nodes, every other node of the home is remote.
            for (String node : nodes)
            {
                if (!node.equals(local))
                {
                    remote.add(node);
                }
            }
        }
        return RacType.MULTIPLE_NODE.describe(local, remote.toArray(new String[remote.size()]),
            "The home is on the nodes " + nodes + " (local node " + local + ").", "", null);
    }

    /** The nodes the central inventory records for the home (empty when none). */
    private static List<String> nodeList(IIPMReadServices readServices)
    {
        // Paths are compared in canonical form, so links and relative parts do not prevent a
        // match.
        String home = canonical(readServices.getOracleHomePath());
        Vector homes = readServices.getHomes();
        for (int i = 0; homes != null && i < homes.size(); i++)
        {
            OiiiOracleHomeInfo info = (OiiiOracleHomeInfo)homes.get(i);
            if (canonical(info.getLocation()).equals(home))
            {
                return info.getNodeList();
            }
        }
        // A home not listed in the inventory has no nodes and so counts as single-node.
        return new ArrayList<String>();
    }

    private static String canonical(String path)
    {
        try
        {
            return new File(path).getCanonicalPath();
        }
        catch (IOException e)
        {
            // When the canonical path cannot be built, the absolute path is compared instead.
            return new File(path).getAbsolutePath();
        }
    }

    private static String find(List<String> nodes, String node)
    {
        for (String n : nodes)
        {
            if (n.equalsIgnoreCase(node))
            {
                return n;
            }
        }
        return null;
    }

    public String toString(IIPMReadServices readServices)
    {
        // Runs detection again, storing the result in OPatchEnv as a side effect.
        RacType racType = getInstance(readServices);
        return racType + ": " + racType.getDetail();
    }

    public boolean shouldPropagate(RacType racType)
    {
        // Propagation and remote runs share one rule: only a multi-node home outside local mode
        // reaches remote nodes.
        return racType == RacType.MULTIPLE_NODE && !OPatchEnv.isLocal();
    }

    public boolean shouldRemoteRun(RacType racType)
    {
        return racType == RacType.MULTIPLE_NODE && !OPatchEnv.isLocal();
    }

    public void srvmRunRemoteCommand(String nodeName, String command)
    {
        try
        {
            String out = new ClusterCmd().runCmd(nodeName, command);
            OLogger.printlnOnLog("Output of \"" + command + "\" on node " + nodeName + ":\n" + out);
        }
        catch (ClusterException e)
        {
            // Cluster failures are rethrown unchecked, carrying the cluster software's message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void srvmPropagateFile(String nodeName, String filePath)
    {
        try
        {
            OLogger.printlnOnLog("Copying " + filePath + " to node " + nodeName);
            // The file goes to the same path on the remote node.
            new ClusterCmd().copyFile(nodeName, filePath, filePath);
        }
        catch (ClusterException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void srvmRemoveFile(String nodeName, String filePath)
    {
        try
        {
            OLogger.printlnOnLog("Removing " + filePath + " from node " + nodeName);
            new ClusterCmd().removeFile(nodeName, filePath);
        }
        catch (ClusterException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
