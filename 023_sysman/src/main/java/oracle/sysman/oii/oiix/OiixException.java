package oracle.sysman.oii.oiix;

/**
 * General installer exception, carrying either a message or the failure that caused it.
 */
public class OiixException extends Exception
{
    public OiixException(String message)
    {
        super(message);
    }

    /**
     * The message becomes the cause's toString().
     */
    public OiixException(Throwable cause)
    {
        super(cause);
    }
}
