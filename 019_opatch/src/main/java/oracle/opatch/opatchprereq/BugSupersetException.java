package oracle.opatch.opatchprereq;

/**
 * Thrown by ConflictHandler when it cannot tell whether the bugs of a patch are a superset of another's.
 */
public class BugSupersetException extends Exception
{
    /**
     * ConflictHandler passes a message naming the method and the null input.
     */
    public BugSupersetException(String message)
    {
        super(message);
    }
}
