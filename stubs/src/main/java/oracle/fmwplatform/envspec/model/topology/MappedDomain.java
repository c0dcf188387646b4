// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a domain on a host: the servers and the node manager it has there.
package oracle.fmwplatform.envspec.model.topology;

import java.util.ArrayList;
import java.util.List;

public class MappedDomain
{
    private Domain domain;
    private List<String> serverRefs = new ArrayList<String>();
    private NodeManager nodeManager;

    MappedDomain()
    {
    }

    public MappedDomain(Domain domain, NodeManager nodeManager)
    {
        this.domain = domain;
        this.nodeManager = nodeManager;
    }

    public Domain getDomain()
    {
        return domain;
    }

    public List<String> getServerRefs()
    {
        return serverRefs;
    }

    public NodeManager getNodeManager()
    {
        return nodeManager;
    }
}
