package oracle.glcm.opatch.common.api;

import java.util.Map;

/**
 * The results of checking the components of one patch against a home.
 */
public interface PatchCheckResults {
    void setResult(PatchInventory.Component component, Result result, String details);

    Map<PatchInventory.Component, ComponentCheckResult> getComponentCheckResults();
}
