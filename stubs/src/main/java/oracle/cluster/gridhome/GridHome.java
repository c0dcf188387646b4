// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.gridhome;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSResource;

/**
 * The provisioning server or client of the cluster (description keys rhpserver.* / rhpclient.*).
 */
public class GridHome
{
    private final ClusterDescription desc;
    private final String key;

    GridHome(ClusterDescription desc, String key)
    {
        this.desc = desc;
        this.key = key;
    }

    public boolean isRunning() throws SoftwareModuleException
    {
        return !desc.list(key + ".nodes").isEmpty();
    }

    public CRSResource crsResource() throws SoftwareModuleException
    {
        return new CRSResource(desc, key);
    }
}
