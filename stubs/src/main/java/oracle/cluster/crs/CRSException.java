// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.crs;

public class CRSException extends Exception
{
    public CRSException(String message)
    {
        super(message);
    }

    public CRSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
