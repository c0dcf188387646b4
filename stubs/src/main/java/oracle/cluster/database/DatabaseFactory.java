// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.database;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;

public class DatabaseFactory
{
    private final ClusterDescription desc;

    private DatabaseFactory(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public static DatabaseFactory getInstance() throws SoftwareModuleException
    {
        try
        {
            return new DatabaseFactory(ClusterDescription.get());
        }
        catch (ClusterException e)
        {
            throw new SoftwareModuleException(e.getMessage(), e);
        }
    }

    /**
     * The databases of the description (its databases key, unique names).
     */
    public List<Database> databases() throws NotExistsException
    {
        List<Database> out = new LinkedList<Database>();
        for (String name : desc.list("databases"))
        {
            out.add(new Database(name, desc));
        }
        return out;
    }

    public Database getDatabase(String uniqueName) throws NotExistsException, DatabaseException
    {
        for (String name : desc.list("databases"))
        {
            if (name.equalsIgnoreCase(uniqueName))
            {
                return new Database(name, desc);
            }
        }
        throw new NotExistsException("PRCD-1120 : the resource for database " + uniqueName + " could not be found");
    }

    public Database getDatabase(String uniqueName, Version version) throws NotExistsException, DatabaseException
    {
        return getDatabase(uniqueName);
    }

    /**
     * For each database: its home (index 0) and its version (index 1).
     */
    @SuppressWarnings("rawtypes")
    public Map<String, LinkedList> getDatabaseInfos() throws SoftwareModuleException
    {
        Map<String, LinkedList> infos = new HashMap<String, LinkedList>();
        for (String name : desc.list("databases"))
        {
            LinkedList<Object> info = new LinkedList<Object>();
            info.add(desc.path("db." + name + ".home"));
            String v = desc.value("db." + name + ".version");
            if (v != null && !v.isEmpty())
            {
                info.add(new Version(v));
            }
            infos.put(name, info);
        }
        return infos;
    }
}
