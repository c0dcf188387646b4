// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.server;

public class Server
{
    private final Node node;

    public Server(Node node)
    {
        this.node = node;
    }

    public Node node() throws ServerException
    {
        return node;
    }

    @Override
    public String toString()
    {
        return "Server(" + node + ")";
    }
}
