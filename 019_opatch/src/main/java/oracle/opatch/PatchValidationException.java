package oracle.opatch;

/**
 * A patch was found not fit to be installed.
 */
public class PatchValidationException extends RuntimeException
{
    /**
     * The message is the text shown to the user; no cause is kept.
     */
    public PatchValidationException(String message)
    {
        super(message);
    }

    public PatchValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public PatchValidationException(Throwable cause)
    {
        super(cause);
    }
}
