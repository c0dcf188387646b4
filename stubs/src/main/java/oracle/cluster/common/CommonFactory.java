// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.common;

public class CommonFactory
{
    private CommonFactory()
    {
    }

    public static CommonFactory getInstance() throws ClusterException
    {
        return new CommonFactory();
    }

    /**
     * The cluster of the description; it must be a cluster (crs.type=crs) whose stack runs.
     */
    public Cluster getCluster() throws ClusterException, ManageableEntityException
    {
        ClusterDescription d = ClusterDescription.get();
        if (!"crs".equalsIgnoreCase(d.value("crs.type", "crs")))
        {
            throw new ManageableEntityException("PRCZ-1002 : the grid home is not configured for a cluster");
        }
        if (!d.flag("crs.running"))
        {
            throw new ClusterException("PRCZ-1003 : the cluster stack is not running");
        }
        return new Cluster(d);
    }
}
