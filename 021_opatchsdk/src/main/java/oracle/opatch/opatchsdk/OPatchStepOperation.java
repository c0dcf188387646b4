package oracle.opatch.opatchsdk;

/**
 * A failed step of a Fusion Applications artifact operation: the step, what it checked, the
 * error and its cause, if any.
 */
public class OPatchStepOperation
{
    private final OPatchFAStep step;
    private final String stepDescription;
    private final String errorMessage;
    private final RuntimeException exceptionObject;

    protected OPatchStepOperation(OPatchFAStep step, String stepDescription, String errorMessage,
                                  RuntimeException exceptionObject)
    {
        this.step = step;
        this.stepDescription = stepDescription;
        this.errorMessage = errorMessage;
        this.exceptionObject = exceptionObject;
    }

    @Override
    public String toString()
    {
        // Gives text like: Step X "desc" failed: msg Cause: cause message.
        String s = "Step " + step + " \"" + stepDescription + "\" failed: " + errorMessage;
        // Only the cause's message is added, never its stack trace; with no cause, nothing is
        // added.
        return exceptionObject == null ? s : s + " Cause: " + exceptionObject.getMessage();
    }
}
