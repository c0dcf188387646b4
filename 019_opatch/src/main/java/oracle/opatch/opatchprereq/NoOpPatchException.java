package oracle.opatch.opatchprereq;

/**
 * Signals a patch that has nothing to do on the Oracle Home.
 */
public class NoOpPatchException extends Exception
{
    /**
     * Only the message is kept; no cause is chained.
     */
    public NoOpPatchException(String message)
    {
        super(message);
    }
}
