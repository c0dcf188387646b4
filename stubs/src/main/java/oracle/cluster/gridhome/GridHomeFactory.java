// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.gridhome;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class GridHomeFactory
{
    private final ClusterDescription desc;

    private GridHomeFactory(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public static GridHomeFactory getInstance() throws SoftwareModuleException
    {
        try
        {
            return new GridHomeFactory(ClusterDescription.get());
        }
        catch (ClusterException e)
        {
            throw new SoftwareModuleException(e.getMessage(), e);
        }
    }

    public GridHome getGridHomeServer() throws NotExistsException, SoftwareModuleException
    {
        return get("rhpserver");
    }

    public GridHome getGridHomeClient() throws NotExistsException, SoftwareModuleException
    {
        return get("rhpclient");
    }

    private GridHome get(String key) throws NotExistsException
    {
        if (desc.value(key + ".nodes") == null)
        {
            throw new NotExistsException("PRCT-1002 : " + key + " is not configured");
        }
        return new GridHome(desc, key);
    }
}
