// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.crs;

public class NoVersionAvailableException extends Exception
{
    public NoVersionAvailableException(String message)
    {
        super(message);
    }

    public NoVersionAvailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
