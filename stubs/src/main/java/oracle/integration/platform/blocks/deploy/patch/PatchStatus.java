// Stands in for the SOA platform's result of a composite patch (validate or deploy) request,
// which is not available here.
package oracle.integration.platform.blocks.deploy.patch;

/**
 * The final state of a patch request and a text summary of the steps run.
 */
public class PatchStatus {

    /** Final states of a patch request. */
    public enum PATCH_STATE {
        patchSuccess, patchFailure, validateSuccess, validateFailure
    }

    private final PATCH_STATE state;
    private final String stepInfoSummary;

    public PatchStatus(PATCH_STATE state, String stepInfoSummary) {
        this.state = state;
        this.stepInfoSummary = stepInfoSummary;
    }

    public PATCH_STATE getState() {
        return state;
    }

    public String getStepInfoSummary() {
        return stepInfoSummary;
    }
}
