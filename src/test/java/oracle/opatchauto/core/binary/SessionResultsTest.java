package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The patches a binary session found applicable carry what each patch says of itself: the
 * database validators (rolling mode, platform) and steps (instance shutdown) read them.
 */
public class SessionResultsTest {

    @Test
    void analyzedPatchesCarryTheirMetadata() {
        SessionResults results = new SessionResults();
        PatchResult result = new PatchResult("stubs/patches/36000003");
        // Marked successful before adding. The values asserted below come from the stub patch's
        // own metadata.
        result.setResultAsSuc();
        results.addPatchResult(result);

        List<OPatchPatchInfo> analyzed = results.getAnalyzedOpatchPatchList();
        assertEquals(1, analyzed.size());
        OPatchPatchInfo info = analyzed.get(0);
        assertEquals("36000003", info.getPatchID());
        assertTrue(info.isRollingPatch());
        assertEquals(List.of("226"), info.getSupportedPlatForms());
    }
}
