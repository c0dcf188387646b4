// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.crs;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.server.Node;
import oracle.ops.mgmt.nodeapps.NodeException;

/**
 * A resource of the cluster; the description names the nodes it runs on under <key>.nodes.
 */
public class CRSResource
{
    private final ClusterDescription desc;
    private final String key;

    public CRSResource(ClusterDescription desc, String key)
    {
        this.desc = desc;
        this.key = key;
    }

    public List<Node> fetchRunningNodes() throws CRSException, NodeException
    {
        List<Node> out = new ArrayList<Node>();
        for (String n : desc.list(key + ".nodes"))
        {
            out.add(new Node(n));
        }
        return out;
    }
}
