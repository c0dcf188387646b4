/*
 * Writes small inventory XML files and passes pairs of their paths to
 * CompareInventorySession.process. It checks the components and patches found on only one side,
 * and checks isSame.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How two "lsinventory -xml" inventories are compared. */
class CompareInventorySessionTest
{
    @TempDir
    Path tmp;

    /**
     * Fragments are wrapped in INVENTORY, COMPONENTS and PATCHES elements; empty strings give
     * empty sections.
     */
    Path inventory(String name, String comps, String patches) throws Exception
    {
        Path f = tmp.resolve(name);
        Files.writeString(f, "<INVENTORY><COMPONENTS>" + comps + "</COMPONENTS><PATCHES>" + patches
            + "</PATCHES></INVENTORY>");
        return f;
    }

    @Test
    void aComponentAtAnotherVersionCountsOnBothSides() throws Exception
    {
        // Against b, only the rdbms version differs while sqlplus is equal; patch 2 is in both
        // files, 1 only in a and 3 only in b.
        Path a = inventory("a.xml", "<COMPONENT ID=\"oracle.rdbms\" VERSION=\"19.0.0.0.0\"/>"
            + "<COMPONENT ID=\"oracle.sqlplus\" VERSION=\"19.0.0.0.0\"/>",
            "<PATCH ID=\"1\"><BUG ID=\"10\"/></PATCH><PATCH ID=\"2\"/>");
        Path b = inventory("b.xml", "<COMPONENT ID=\"oracle.rdbms\" VERSION=\"19.3.0.0.0\"/>"
            + "<COMPONENT ID=\"oracle.sqlplus\" VERSION=\"19.0.0.0.0\"/>",
            "<PATCH ID=\"2\"/><PATCH ID=\"3\"/>");

        CompareInventorySession.CompareOutput out =
            new CompareInventorySession("compare", true).process(a.toString(), b.toString());
        // Components are listed as "id version", so an rdbms version change shows up once on each
        // side.
        assertEquals(List.of("oracle.rdbms 19.0.0.0.0"), out.getComponentsOnlyInFirst());
        assertEquals(List.of("oracle.rdbms 19.3.0.0.0"), out.getComponentsOnlyInSecond());
        // Patches are matched by ID, and patch 1's BUG child does not change the entry.
        assertEquals(List.of("1"), out.getPatchesOnlyInFirst());
        assertEquals(List.of("3"), out.getPatchesOnlyInSecond());
        assertFalse(out.isSame());
        // A file compared with itself is reported the same.
        assertTrue(new CompareInventorySession("compare", true).process(a.toString(), a.toString()).isSame());
    }

    @Test
    void aFileThatIsNoInventoryIsRefused() throws Exception
    {
        Path a = inventory("a.xml", "", "");
        Path bad = Files.writeString(tmp.resolve("bad.xml"), "not xml");
        // Any RuntimeException passes; the type is not pinned further.
        assertThrows(RuntimeException.class,
            () -> new CompareInventorySession("compare", true).process(a.toString(), bad.toString()));
    }
}
