// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.oc4j;

import oracle.cluster.common.SoftwareModuleException;

public class OC4J
{
    private final boolean running;

    OC4J(boolean running)
    {
        this.running = running;
    }

    public boolean isRunning() throws SoftwareModuleException
    {
        return running;
    }
}
