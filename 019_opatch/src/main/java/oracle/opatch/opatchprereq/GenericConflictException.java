package oracle.opatch.opatchprereq;

/**
 * Thrown by ConflictHandler when it cannot tell whether two patches touch the same files.
 */
public class GenericConflictException extends Exception
{
    /**
     * ConflictHandler passes a message naming isGenericConflict and the null patch or action list.
     */
    public GenericConflictException(String message)
    {
        super(message);
    }
}
