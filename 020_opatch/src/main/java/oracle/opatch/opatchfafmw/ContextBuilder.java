package oracle.opatch.opatchfafmw;

import java.util.ArrayList;
import java.util.List;

import oracle.integration.platform.blocks.deploy.patch.PatchStatus;

/**
 * Collects what the operations of a session did: the steps run, the recovery steps, the failed
 * prereq step and the result of the last SOA deployment request.
 */
public class ContextBuilder {

    /**
     * The lists keep the order in which steps were added. The getters return them as they are, so
     * callers see and can change them.
     */
    private final List<OPatchStepAdapter> executionSteps = new ArrayList<OPatchStepAdapter>();
    private final List<OPatchStepAdapter> recoverySteps = new ArrayList<OPatchStepAdapter>();
    private OPatchStepAdapter failedPrereqStep;
    private PatchStatus soaOpResult;

    public void addExecutionStep(OPatchStepAdapter step) {
        executionSteps.add(step);
    }

    public List<OPatchStepAdapter> getExecutionSteps() {
        return executionSteps;
    }

    public void addRecoveryStep(OPatchStepAdapter step) {
        recoverySteps.add(step);
    }

    public List<OPatchStepAdapter> getRecoverySteps() {
        return recoverySteps;
    }

    /** Keeps the last failed prereq step. */
    public void setFailedPrereqStep(OPatchStepAdapter step) {
        // Only the last step passed is kept; an earlier one is overwritten.
        failedPrereqStep = step;
    }

    public OPatchStepAdapter getFailedPrereqStep() {
        return failedPrereqStep;
    }

    public void setSOAOpResult(PatchStatus status) {
        // Only the last result is kept; a null clears it.
        soaOpResult = status;
    }

    public PatchStatus getSOAOpResult() {
        return soaOpResult;
    }
}
