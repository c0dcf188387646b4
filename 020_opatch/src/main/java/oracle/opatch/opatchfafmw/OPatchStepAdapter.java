/*
 * Mutable record of one step, filled in by the operation as it runs: the wrapped step is fixed,
 * while description, outcome, message and exception are set afterwards.
 */
package oracle.opatch.opatchfafmw;

import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 * One step run by an {@link Operation}: which step it is, what it does, whether it succeeded
 * and, if not, the error and its cause.
 */
public class OPatchStepAdapter {

    private final OPatchFAStep step;
    private String stepDescription = "";
    /**
     * False until setSuccess(true) is called, so a step never updated reads as failed.
     */
    private boolean success;
    private String errorMessage;
    private RuntimeException exceptionObject;

    public OPatchStepAdapter(OPatchFAStep step) {
        this.step = step;
    }

    public OPatchFAStep getStep() {
        return step;
    }

    public String getStepDescription() {
        return stepDescription;
    }

    public void setStepDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public RuntimeException getExceptionObject() {
        return exceptionObject;
    }

    public void setExceptionObject(RuntimeException exceptionObject) {
        this.exceptionObject = exceptionObject;
    }

    @Override
    public String toString() {
        String s = "Step " + step + " \"" + stepDescription + "\" " + (success ? "succeeded" : "failed");
        // For example description "Deploy", failed, message "timed out" gives Step <step> "Deploy"
        // failed: timed out; a null message drops the colon part.
        return errorMessage == null ? s : s + ": " + errorMessage;
    }
}
