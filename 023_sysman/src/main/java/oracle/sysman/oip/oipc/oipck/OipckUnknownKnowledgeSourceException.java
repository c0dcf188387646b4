package oracle.sysman.oip.oipc.oipck;

/**
 * Raised by a rules engine when no knowledge source has the requested name.
 */
public class OipckUnknownKnowledgeSourceException extends Exception
{
    public OipckUnknownKnowledgeSourceException(String message)
    {
        // Takes a message only; no constructor takes a cause.
        super(message);
    }
}
