/*
 * Builds an in-memory patch of six required components and gets a results object for it from the
 * factory. It records a result for five components and counts the results by kind.
 */
package oracle.glcm.opatch.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Which component results stop a patch. */
class PatchCheckResultsTest
{
    /**
     * Each component has version 1.0, a null patch level and required set to true; only the name
     * differs.
     */
    private static PatchInventory.Component component(final String name)
    {
        return new PatchInventory.Component() {
            public String getName() { return name; }
            public String getVersion() { return "1.0"; }
            public String getPatchLevel() { return null; }
            public boolean isRequired() { return true; }
        };
    }

    @Test
    void errorsNotFoundAndMismatchesAreFailuresOthersAreNot()
    {
        // The sixth component, f, never gets a result.
        final List<PatchInventory.Component> components = Arrays.asList(component("a"), component("b"),
            component("c"), component("d"), component("e"), component("f"));
        Patch patch = new Patch() {
            public String getPatchId() { return "1"; }
            public String getPatchUpi() { return "2"; }
            public PatchSubType getPatchSubType() { return PatchSubType.UPDATE; }
            public List<PatchInventory.Component> getComponents() { return components; }
        };
        PatchCheckResults results = BasePatchFactory.instance().getPatchCheckResults(patch);
        // The third argument is null for every result set here.
        results.setResult(components.get(0), Result.METADATA_ERROR, null);
        results.setResult(components.get(1), Result.ERR_NOT_FOUND, null);
        results.setResult(components.get(2), Result.VERSION_MISMATCH, null);
        results.setResult(components.get(3), Result.PROCESS_COMPONENT, null);
        results.setResult(components.get(4), Result.IGNORE_NOT_FOUND, null);

        // The three failures are METADATA_ERROR, ERR_NOT_FOUND and VERSION_MISMATCH;
        // PROCESS_COMPONENT and IGNORE_NOT_FOUND are not counted.
        assertEquals(3, results.getFailureResults().size());
        assertEquals(1, results.getComponentCheckResults(Result.PROCESS_COMPONENT).size());
        // f was never set, so it is listed under NOT_EVALUATED.
        assertEquals("f", results.getComponentCheckResults(Result.NOT_EVALUATED).iterator().next().getComponent().getName());
    }
}
