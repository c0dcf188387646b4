/*
 * Runs opatch query on the copied sample patch 36000001 and checks the printed metadata: ID, a
 * fixed bug with its title, required component and creation time.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/** "opatch query" with bin/opatch on a copy of a sample patch. */
class QueryIT
{
    @TempDir
    Path tmp;

    @Test
    void queryPrintsThePatchMetadata() throws Exception
    {
        // Reuses PrereqIT's copy, so the home and patch sit under tmp/homes and tmp/patches.
        PrereqIT.copySamples(tmp);
        String home = tmp.resolve("homes/dbhome_1").toString();
        String patch = tmp.resolve("patches/36000001").toString();

        Run r = OPatchStartIT.opatch(null, "query", patch, "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch ID: 36000001"), r.out());
        assertTrue(r.out().contains("31000001  SAMPLE SLOW SORT ON LARGE SETS"), r.out());
        assertTrue(r.out().contains("Required components: oracle.rdbms 19.0.0.0.0"), r.out());
        assertTrue(r.out().contains("Patch created on: 2 Apr 2024, 10:00:00 hrs UTC"), r.out());

        // With -is_rolling_patch only that answer is printed, so the bug list heading must be
        // absent.
        r = OPatchStartIT.opatch(null, "query", patch, "-is_rolling_patch", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch is a rolling patch: true"), r.out());
        assertFalse(r.out().contains("Bugs fixed"), r.out());
    }
}
