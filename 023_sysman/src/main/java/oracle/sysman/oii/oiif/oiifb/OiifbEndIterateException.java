package oracle.sysman.oii.oiif.oiifb;

/**
 * Ends the steps of an installer session, because one failed or nothing is left to do.
 */
public class OiifbEndIterateException extends Exception
{
    public OiifbEndIterateException(String message)
    {
        super(message);
    }

    public OiifbEndIterateException(Throwable cause)
    {
        // The message is the cause's message, so it can be null. A null cause throws
        // NullPointerException.
        super(cause.getMessage(), cause);
    }
}
