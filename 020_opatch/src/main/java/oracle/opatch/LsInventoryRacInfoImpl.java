package oracle.opatch;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Cluster part of "opatch lsinventory", loaded by name through OPatchExternalFactory. The nodes
 * are those of the RAC type found for the home (probing sets OPatchEnv.getRacType()); a home
 * outside a cluster has only the local node and prints nothing here.
 */
public class LsInventoryRacInfoImpl implements LsInventoryRacInfo
{
    public String[] probeAndPrintRACInfo(IIPMReadServices readServices) throws RuntimeException
    {
        // Probing also stores the RAC type in OPatchEnv, where printAllNodesInfo reads it later.
        Rac.RacType racType = OPatchExternalFactory.getRac(null).getInstance(readServices);
        String localNode = racType.getLocalNode().equals("") ? readServices.getLocalNode() : racType.getLocalNode();
        List<String> nodes = new ArrayList<String>();
        nodes.add(localNode);
        // With no remote nodes nothing is printed, and only the local node is returned.
        if (racType == null || racType.getRemoteNodes().length == 0)
        {
            return nodes.toArray(new String[0]);
        }
        // The count includes the local node, so two remote nodes print "Cluster with 3 nodes".
        OLogger.println("Cluster with " + (racType.getRemoteNodes().length + 1) + " nodes:");
        OLogger.println("  Local node = " + localNode);
        for (String node : racType.getRemoteNodes())
        {
            OLogger.println("  Remote node = " + node);
            nodes.add(node);
        }
        return nodes.toArray(new String[0]);
    }

    public void printAllNodesInfo(String oracleHomePath, IIPMReadServices readServices) throws RuntimeException
    {
        // Without an earlier probe the stored type may be null, which is treated as having no
        // remote nodes.
        Rac.RacType racType = OPatchEnv.getRacType();
        if (racType == null || racType.getRemoteNodes().length == 0)
        {
            OLogger.println("The Oracle Home " + oracleHomePath + " has no remote nodes.");
            return;
        }
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        for (String node : racType.getRemoteNodes())
        {
            OLogger.println("Inventory of node " + node + ":");
            // Each node runs the OPatch under the same home path, so the home must sit at that
            // path on every node.
            rac.srvmRunRemoteCommand(node, oracleHomePath + "/OPatch/opatch lsinventory -oh " + oracleHomePath);
        }
    }
}
