package oracle.opatch.opatchprereq;

/**
 * Thrown by ConflictHandler when it cannot tell whether the bugs of two patches overlap without one containing the other.
 */
public class BugConflictException extends Exception
{
    public BugConflictException(String message)
    {
        // Carries only a message, with no cause.
        super(message);
    }
}
