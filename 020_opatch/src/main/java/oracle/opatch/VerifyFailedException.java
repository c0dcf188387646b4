package oracle.opatch;

/**
 * Verifying an installed or staged patch against the home failed.
 */
public class VerifyFailedException extends RuntimeException
{
    /**
     * Unchecked, so verification failures pass through callers without a throws clause.
     */
    public VerifyFailedException(String message)
    {
        super(message);
    }

    public VerifyFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public VerifyFailedException(Throwable cause)
    {
        super(cause);
    }
}
