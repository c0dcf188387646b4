package oracle.sysman.oii.oiix;

/**
 * Data of the wrong kind, or none, was given.
 */
public class OiixInvalidDataException extends Exception
{
    /**
     * The message is kept as given, and no cause is attached.
     */
    public OiixInvalidDataException(String message)
    {
        super(message);
    }
}
