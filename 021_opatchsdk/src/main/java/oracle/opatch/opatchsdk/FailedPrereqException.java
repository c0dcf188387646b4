package oracle.opatch.opatchsdk;

/**
 * Thrown when a prerequisite check fails and the operation has to stop.
 */
public class FailedPrereqException extends Exception
{
    /**
     * Carries only a message; no cause is kept.
     */
    public FailedPrereqException(String message)
    {
        super(message);
    }
}
