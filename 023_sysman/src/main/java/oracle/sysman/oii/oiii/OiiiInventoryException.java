package oracle.sysman.oii.oiii;

/**
 * A central inventory cannot be read, written or set up.
 */
public class OiiiInventoryException extends Exception
{
    /**
     * Only the message is kept; no cause is chained.
     */
    public OiiiInventoryException(String message)
    {
        super(message);
    }
}
