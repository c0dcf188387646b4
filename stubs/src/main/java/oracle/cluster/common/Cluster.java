// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.common;

import java.util.List;

import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.util.NotExistsException;

public class Cluster
{
    private final ClusterDescription desc;

    Cluster(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public String getName()
    {
        return desc.value("cluster.name", "");
    }

    /**
     * The databases the cluster manages.
     */
    public List<Database> fetchDatabases() throws ClusterException, NotExistsException, DatabaseException
    {
        try
        {
            return DatabaseFactory.getInstance().databases();
        }
        catch (SoftwareModuleException e)
        {
            throw new ClusterException(e.getMessage(), e);
        }
    }
}
