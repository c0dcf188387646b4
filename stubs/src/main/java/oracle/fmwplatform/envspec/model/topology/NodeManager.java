// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the node manager of a machine of a domain.
package oracle.fmwplatform.envspec.model.topology;

public class NodeManager
{
    private String id;
    private String listenAddress;
    private int listenPort;

    NodeManager()
    {
    }

    public NodeManager(String id, String listenAddress, int listenPort)
    {
        this.id = id;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    public String getId()
    {
        return id;
    }

    public String getListenAddress()
    {
        return listenAddress;
    }
}
