package oracle.sysman.oip.oipc.oipck;

/**
 * Raised by a rules engine when a knowledge source fails to provide its data.
 */
public class OipckKnowledgeSourceException extends Exception
{
    public OipckKnowledgeSourceException(String message)
    {
        // Takes a message only; no constructor takes a cause.
        super(message);
    }
}
