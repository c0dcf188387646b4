// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.common;

public class ManageableEntityException extends Exception
{
    public ManageableEntityException(String message)
    {
        super(message);
    }

    public ManageableEntityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
