package oracle.sysman.oii.oiil;

/**
 * Raised when a native (platform) operation of the installer fails.
 */
public class OiilNativeException extends Exception
{
    public OiilNativeException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost when rethrown.
     */
    public OiilNativeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
