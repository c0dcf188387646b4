// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.database;

import oracle.cluster.common.SoftwareModuleException;

public class InstanceException extends SoftwareModuleException
{
    public InstanceException(String message)
    {
        super(message);
    }

    public InstanceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
