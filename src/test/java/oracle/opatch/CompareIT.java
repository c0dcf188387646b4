/*
 * Writes a real inventory with lsinventory -xml, removes one patch to make a second file, and runs
 * opatch compare on the pair. Setup and runs reuse PrereqIT.copySamples and OPatchStartIT.opatch.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/** "opatch compare" of two "lsinventory -xml" outputs, with bin/opatch on a copy of the sample home. */
class CompareIT
{
    @TempDir
    Path tmp;

    @Test
    void compareListsWhatOnlyOneInventoryHas() throws Exception
    {
        PrereqIT.copySamples(tmp);
        String home = tmp.resolve("homes/dbhome_1").toString();
        Path a = tmp.resolve("a.xml");
        Path b = tmp.resolve("b.xml");

        // A null home means ORACLE_HOME is removed from the child, so -oh alone selects the home.
        Run r = OPatchStartIT.opatch(null, "lsinventory", "-xml", a.toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        // the second inventory lacks patch 35000002
        String xml = Files.readString(a);
        // (?s) lets .*? span lines, and the lazy match removes just that one PATCH element.
        Files.writeString(b, xml.replaceAll("(?s)<PATCH ID=\"35000002\".*?</PATCH>", ""));

        r = OPatchStartIT.opatch(null, "compare", a.toString(), b.toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        // File paths are printed in quotes, and a side with nothing unique prints [].
        assertTrue(r.out().contains("Patches only in \"" + a + "\": [35000002]"), r.out());
        assertTrue(r.out().contains("Patches only in \"" + b + "\": []"), r.out());
        assertTrue(r.out().contains("The two inventories differ."), r.out());
    }
}
