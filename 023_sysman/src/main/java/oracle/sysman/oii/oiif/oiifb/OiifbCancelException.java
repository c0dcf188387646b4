package oracle.sysman.oii.oiif.oiifb;

/**
 * Raised when an installer operation is cancelled before it completes.
 */
public class OiifbCancelException extends Exception
{
    public OiifbCancelException(String message)
    {
        super(message);
    }
}
