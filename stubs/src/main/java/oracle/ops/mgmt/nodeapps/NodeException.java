// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.ops.mgmt.nodeapps;

public class NodeException extends Exception
{
    public NodeException(String message)
    {
        super(message);
    }

    public NodeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
