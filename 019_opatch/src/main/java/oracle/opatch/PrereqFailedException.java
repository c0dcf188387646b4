package oracle.opatch;

/**
 * A prerequisite check failed, so the operation does not go on.
 */
public class PrereqFailedException extends RuntimeException
{
    public PrereqFailedException(String message)
    {
        super(message);
    }

    public PrereqFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public PrereqFailedException(Throwable cause)
    {
        super(cause);
    }
}
