package oracle.opatch.opatchprereq;

/**
 * Thrown by ConflictHandler when it cannot tell whether the bugs of a patch are a subset of another's.
 */
public class BugSubsetException extends Exception
{
    /**
     * ConflictHandler passes a message naming the method and the null input.
     */
    public BugSubsetException(String message)
    {
        super(message);
    }
}
