// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.common;

public class ClusterException extends Exception
{
    public ClusterException(String message)
    {
        super(message);
    }

    public ClusterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
