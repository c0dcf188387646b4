// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.database;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;
import oracle.cluster.server.ServerGroup;
import oracle.ops.mgmt.nodeapps.NodeException;

/**
 * A service of a database of the description (service.<db>.<name>.instances, .running, .pdb).
 */
public class Service
{
    private final Database database;
    private final String name;
    private final ClusterDescription desc;

    Service(Database database, String name, ClusterDescription desc)
    {
        this.database = database;
        this.name = name;
        this.desc = desc;
    }

    private String key(String what)
    {
        return "service." + database.getUserAssignedName() + "." + name + "." + what;
    }

    public String getUserAssignedName()
    {
        return name;
    }

    public boolean isRunning() throws SoftwareModuleException
    {
        return desc.flag(key("running"));
    }

    /**
     * Whether the service runs on the node: it runs and one of its running instances is there.
     */
    public boolean isRunning(Node node) throws SoftwareModuleException, NodeException
    {
        if (!isRunning())
        {
            return false;
        }
        for (DatabaseInstance inst : getProviderInstances())
        {
            if (inst.node().getName().equalsIgnoreCase(node.getName()) && inst.isRunning())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The database instances that offer the service.
     */
    public List<DatabaseInstance> getProviderInstances() throws SoftwareModuleException
    {
        List<String> names = desc.list(key("instances"));
        List<DatabaseInstance> out = new ArrayList<DatabaseInstance>();
        for (DatabaseInstance inst : database.allInstances())
        {
            if (names.isEmpty() || names.contains(inst.getUserAssignedName()))
            {
                out.add(inst);
            }
        }
        return out;
    }

    public ServerGroup getServerGroup() throws SoftwareModuleException
    {
        return database.serverGroup();
    }

    /**
     * The pluggable database the service belongs to, or an empty string.
     */
    public String getPDB()
    {
        return desc.value(key("pdb"), "");
    }
}
