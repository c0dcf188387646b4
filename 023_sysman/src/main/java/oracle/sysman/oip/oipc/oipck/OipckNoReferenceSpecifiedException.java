package oracle.sysman.oip.oipc.oipck;

/**
 * Raised by a rules engine when a rule asks for a reference knowledge source without naming its
 * reference file.
 */
public class OipckNoReferenceSpecifiedException extends Exception
{
    public OipckNoReferenceSpecifiedException(String message)
    {
        // Takes a message only; no constructor takes a cause.
        super(message);
    }
}
