// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.oc4j;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 * The quality of service management server of the cluster (description key qosmserver.running).
 */
public class OC4JFactory
{
    private final ClusterDescription desc;

    private OC4JFactory(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public static OC4JFactory getInstance() throws SoftwareModuleException
    {
        try
        {
            return new OC4JFactory(ClusterDescription.get());
        }
        catch (ClusterException e)
        {
            throw new SoftwareModuleException(e.getMessage(), e);
        }
    }

    public OC4J getOC4J(boolean qosm) throws NotExistsException, SoftwareModuleException
    {
        String running = desc.value("qosmserver.running");
        if (running == null)
        {
            throw new NotExistsException("PRCR-1001 : the QoS management server is not configured");
        }
        return new OC4J(Boolean.parseBoolean(running));
    }
}
