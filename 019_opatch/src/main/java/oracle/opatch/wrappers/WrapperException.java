package oracle.opatch.wrappers;

/**
 * A wrapper provider could not be loaded.
 */
public class WrapperException extends Exception
{
    /**
     * Keeps the cause so the failing load can be traced.
     */
    public WrapperException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
