package oracle.sysman.oii.oiic;

/**
 * Raised when an installer operation started through the installer API fails.
 */
public class OiicInstallAPIException extends Exception
{
    public OiicInstallAPIException(String message)
    {
        super(message);
    }

    public OiicInstallAPIException(Throwable cause)
    {
        // Takes the cause's message as its own; cause must not be null.
        super(cause.getMessage(), cause);
    }
}
