// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.util;

public class AlreadyStoppedException extends Exception
{
    public AlreadyStoppedException(String message)
    {
        super(message);
    }

    public AlreadyStoppedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
