// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description that ClusterDescription reads.
package oracle.cluster.server;

public class ServerGroupException extends Exception
{
    public ServerGroupException(String message)
    {
        super(message);
    }

    public ServerGroupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
