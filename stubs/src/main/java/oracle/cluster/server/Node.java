// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.server;

import oracle.ops.mgmt.nodeapps.NodeException;

public class Node
{
    private final String name;

    public Node(String name)
    {
        this.name = name;
    }

    public String getName() throws NodeException
    {
        return name;
    }

    public String getHostName() throws NodeException
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
