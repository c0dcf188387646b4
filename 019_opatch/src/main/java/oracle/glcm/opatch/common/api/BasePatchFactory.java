package oracle.glcm.opatch.common.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the objects of the common patching API.
 */
public class BasePatchFactory {
    private static final BasePatchFactory INSTANCE = new BasePatchFactory();

    protected BasePatchFactory() {
    }

    public static BasePatchFactory instance() {
        return INSTANCE;
    }

    /**
     * Returns empty check results for the patch; each component is NOT_EVALUATED until a result
     * is set for it.
     */
    public PatchCheckResults getPatchCheckResults(Patch patch) {
        final Map<PatchInventory.Component, ComponentCheckResult> results =
            new LinkedHashMap<PatchInventory.Component, ComponentCheckResult>();
        if (patch.getComponents() != null) {
            for (PatchInventory.Component c : patch.getComponents()) {
                results.put(c, createComponentCheckResult(c, Result.NOT_EVALUATED, null));
            }
        }
        return new PatchCheckResults() {
            public void setResult(PatchInventory.Component component, Result result, String details) {
                results.put(component, createComponentCheckResult(component, result, details));
            }

            public Map<PatchInventory.Component, ComponentCheckResult> getComponentCheckResults() {
                return results;
            }
        };
    }

    public ComponentCheckResult createComponentCheckResult(final PatchInventory.Component component,
                                                           final Result result, final String details) {
        return new ComponentCheckResult() {
            public PatchInventory.Component getComponent() {
                return component;
            }

            public Result getResult() {
                return result;
            }

            public String getDetails() {
                return details;
            }

            @Override
            public String toString() {
                return component.getName() + " " + component.getVersion() + ": " + result
                       + (details != null ? " (" + details + ")" : "");
            }
        };
    }
}
