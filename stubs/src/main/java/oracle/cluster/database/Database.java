// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.database;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.NoVersionAvailableException;
import oracle.cluster.server.Node;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;

/**
 * A database the cluster manages, as the description gives it under db.<unique name>.*: home,
 * version, type (RAC, RACOneNode or SINGLE), role, spfile, nodes, instances (name@node[:down]),
 * server pool (none: administrator managed) and services.
 */
public class Database
{
    private final String uniqueName;
    private final ClusterDescription desc;

    Database(String uniqueName, ClusterDescription desc)
    {
        this.uniqueName = uniqueName;
        this.desc = desc;
    }

    private String key(String what)
    {
        return "db." + uniqueName + "." + what;
    }

    /**
     * The resource name, ora.<unique name>.db.
     */
    public String getName()
    {
        return "ora." + uniqueName + ".db";
    }

    public String getUserAssignedName()
    {
        return uniqueName;
    }

    public String getDBName() throws DatabaseException
    {
        return desc.value(key("dbname"), uniqueName);
    }

    public String getOracleHome() throws DatabaseException
    {
        String home = desc.path(key("home"));
        if (home == null)
        {
            throw new DatabaseException("PRCD-1229 : no Oracle home is configured for database " + uniqueName);
        }
        return home;
    }

    /**
     * The home of the database on a node; the same path on every node.
     */
    public String getOracleHome(Node node) throws NotExistsException, DatabaseException
    {
        return getOracleHome();
    }

    public String getSPFile() throws DatabaseException
    {
        return desc.value(key("spfile"), "");
    }

    public Version version() throws NoVersionAvailableException, SoftwareModuleException
    {
        String v = desc.value(key("version"));
        if (v == null || v.isEmpty())
        {
            throw new NoVersionAvailableException("no version is known for database " + uniqueName);
        }
        return new Version(v);
    }

    public DatabaseType databaseType() throws DatabaseException
    {
        try
        {
            return DatabaseType.valueOf(desc.value(key("type"), "RAC"));
        }
        catch (IllegalArgumentException e)
        {
            throw new DatabaseException("unknown type of database " + uniqueName + ": " + desc.value(key("type")));
        }
    }

    public boolean isClusterDatabase() throws DatabaseException
    {
        return databaseType() != DatabaseType.SINGLE;
    }

    public DBRole getDBRole() throws DatabaseException
    {
        try
        {
            return DBRole.valueOf(desc.value(key("role"), "PRIMARY"));
        }
        catch (IllegalArgumentException e)
        {
            throw new DatabaseException("unknown role of database " + uniqueName + ": " + desc.value(key("role")));
        }
    }

    List<DatabaseInstance> allInstances()
    {
        List<DatabaseInstance> out = new ArrayList<DatabaseInstance>();
        for (String spec : desc.list(key("instances")))
        {
            out.add(new DatabaseInstance(uniqueName, spec));
        }
        return out;
    }

    /**
     * The instances the database has.
     */
    public List<DatabaseInstance> instances() throws DatabaseException, SoftwareModuleException
    {
        return allInstances();
    }

    public List<DatabaseInstance> configuredInstances() throws DatabaseException
    {
        return allInstances();
    }

    /**
     * The nodes the database is configured on (those of its instances when none are given).
     */
    public List<Node> nodes() throws DatabaseException, NotExistsException
    {
        List<Node> out = new ArrayList<Node>();
        for (String n : configuredNodes())
        {
            out.add(new Node(n));
        }
        return out;
    }

    private List<String> configuredNodes()
    {
        List<String> nodes = desc.list(key("nodes"));
        if (nodes.isEmpty())
        {
            for (DatabaseInstance inst : allInstances())
            {
                nodes.add(inst.nodeName());
            }
        }
        return nodes;
    }

    ServerGroup serverGroup()
    {
        List<String> running = new ArrayList<String>();
        for (DatabaseInstance inst : allInstances())
        {
            if (inst.running && !running.contains(inst.nodeName()))
            {
                running.add(inst.nodeName());
            }
        }
        String pool = desc.value(key("serverpool"));
        return new ServerGroup(pool == null || pool.isEmpty() ? null : pool, configuredNodes(), running);
    }

    public List<ServerGroup> serverGroups() throws ServerGroupException
    {
        List<ServerGroup> out = new ArrayList<ServerGroup>();
        out.add(serverGroup());
        return out;
    }

    public List<Service> services() throws DatabaseException
    {
        List<Service> out = new ArrayList<Service>();
        for (String s : desc.list(key("services")))
        {
            out.add(new Service(this, s, desc));
        }
        return out;
    }

    @Override
    public String toString()
    {
        return uniqueName;
    }
}
