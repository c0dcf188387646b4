// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a domain: its folder, its admin server and where its servers listen.
package oracle.fmwplatform.envspec.model.topology;

import java.util.ArrayList;
import java.util.List;

public class Domain
{
    private String id;
    private String path;
    private String adminServerId;
    private List<ServerBinding> serverBindings = new ArrayList<ServerBinding>();

    Domain()
    {
    }

    public Domain(String id, String path, String adminServerId)
    {
        this.id = id;
        this.path = path;
        this.adminServerId = adminServerId;
    }

    public String getId()
    {
        return id;
    }

    public String getPath()
    {
        return path;
    }

    public String getAdminServerId()
    {
        return adminServerId;
    }

    public List<ServerBinding> getServerBindings()
    {
        return serverBindings;
    }
}
