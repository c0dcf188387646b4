package oracle.sysman.oii.oiii;

/**
 * Raised when a one-off entry cannot be created, found, added to or removed from the inventory.
 */
public class OiiiOneoffException extends Exception
{
    /**
     * Only a message is kept; no cause is chained.
     */
    public OiiiOneoffException(String message)
    {
        super(message);
    }
}
