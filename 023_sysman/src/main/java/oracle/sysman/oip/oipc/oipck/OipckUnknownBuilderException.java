package oracle.sysman.oip.oipc.oipck;

/**
 * Raised by a rules engine when no builder is known for a knowledge source.
 */
public class OipckUnknownBuilderException extends Exception
{
    public OipckUnknownBuilderException(String message)
    {
        // Takes a message only; no constructor takes a cause.
        super(message);
    }
}
