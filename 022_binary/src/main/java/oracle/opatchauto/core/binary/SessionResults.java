package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the patches of a session, in the order they were added.
 */
public class SessionResults {

    private ArrayList<PatchResult> results = new ArrayList<PatchResult>();

    public void addPatchResult(PatchResult result) {
        results.add(result);
    }

    public void addPatchResults(List<PatchResult> patchResults) {
        results.addAll(patchResults);
    }

    public ArrayList<PatchResult> getAllResults() {
        return results;
    }

    /**
     * The results whose result is SUCCESS.
     */
    public ArrayList<PatchResult> getSuccessfulPatches() {
        ArrayList<PatchResult> successful = new ArrayList<PatchResult>();
        for (PatchResult result : results) {
            if (PatchResult.SUCCESS.equals(result.getResult())) {
                successful.add(result);
            }
        }
        return successful;
    }
}
