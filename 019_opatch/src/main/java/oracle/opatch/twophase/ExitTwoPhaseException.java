package oracle.opatch.twophase;

/**
 * Thrown when two-phase patching cannot or need not go on; the caller falls back to the one-phase
 * flow.
 */
public class ExitTwoPhaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause.
     */
    public ExitTwoPhaseException(String message)
    {
        super(message);
    }
}
