// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.ops.mgmt.cluster;

public class NoSuchExecutableException extends Exception
{
    public NoSuchExecutableException(String message)
    {
        super(message);
    }

    public NoSuchExecutableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
