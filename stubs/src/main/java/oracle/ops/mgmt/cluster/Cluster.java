// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.ops.mgmt.cluster;

import java.util.List;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.ClusterException;

public class Cluster
{
    /**
     * The names of the cluster's nodes.
     */
    public static String[] getNodes() throws ClusterInfoException
    {
        List<String> nodes = description().list("nodes");
        return nodes.toArray(new String[nodes.size()]);
    }

    /**
     * The node this program runs on, when it is a node of the cluster.
     */
    public static String getLocalNode() throws ClusterInfoException
    {
        String local = ClusterDescription.localNode();
        for (String n : description().list("nodes"))
        {
            if (n.equalsIgnoreCase(local))
            {
                return n;
            }
        }
        throw new ClusterInfoException("PRKC-1094 : this host (" + local + ") is not a node of the cluster");
    }

    private static ClusterDescription description() throws ClusterInfoException
    {
        try
        {
            ClusterDescription d = ClusterDescription.get();
            if (!d.flag("crs.running"))
            {
                throw new ClusterInfoException("PRKC-1093 : the cluster stack is not running");
            }
            return d;
        }
        catch (ClusterException e)
        {
            throw new ClusterInfoException(e.getMessage(), e);
        }
    }
}
