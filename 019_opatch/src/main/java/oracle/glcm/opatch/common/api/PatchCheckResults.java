package oracle.glcm.opatch.common.api;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The results of checking the components of one patch against a home.
 */
public interface PatchCheckResults {
    void setResult(PatchInventory.Component component, Result result, String details);

    Map<PatchInventory.Component, ComponentCheckResult> getComponentCheckResults();

    /**
     * The patch whose components were checked.
     */
    Patch getPatch();

    /**
     * Results equal to the given one, in map order.
     */
    default Set<ComponentCheckResult> getComponentCheckResults(Result result) {
        Set<ComponentCheckResult> results = new LinkedHashSet<ComponentCheckResult>();
        for (ComponentCheckResult r : getComponentCheckResults().values()) {
            if (r.getResult() == result) {
                results.add(r);
            }
        }
        return results;
    }

    /**
     * The results that stop the patch: metadata errors, required components not found and
     * version mismatches.
     */
    default Set<ComponentCheckResult> getFailureResults() {
        Set<ComponentCheckResult> results = new LinkedHashSet<ComponentCheckResult>();
        for (ComponentCheckResult r : getComponentCheckResults().values()) {
            Result result = r.getResult();
            // A null result never counts as a failure.
            if (result != null && (result.isMetaDataError() || result.isErrNotFound() || result.isVersionMismatch())) {
                results.add(r);
            }
        }
        return results;
    }
}
