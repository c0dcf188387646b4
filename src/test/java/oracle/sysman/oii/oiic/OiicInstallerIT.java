/*
 * Runs bin/deinstall as a separate process on a copy of the sample homes under tmp. The first run
 * must exit with 0, print the success message, delete the home folder and drop OraDB19Home1 from
 * inventory.xml. A second run on the same home, now given the pointer file explicitly, must exit
 * with 255 because the home is no longer registered.
 */
package oracle.sysman.oii.oiic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.sysman.nextgen.clone.NextGenCreateCloneArchiveIT;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bin/deinstall removes a copy of the sample home from its central inventory and from the disk. */
class OiicInstallerIT
{
    @TempDir
    Path tmp;

    @Test
    void deinstallRemovesTheHome() throws Exception
    {
        // The home is deleted by the run, so the script works on a copy and the sample folders
        // stay unchanged.
        NextGenCreateCloneArchiveIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        Path home = tmp.resolve("homes/dbhome_1");
        // REMOVE_HOMES takes a list written in braces, here holding a single path.
        var r = NextGenCreateCloneArchiveIT.run("bin/deinstall", "-silent", "ORACLE_HOME=" + home,
            "REMOVE_HOMES={" + home + "}");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("The Oracle home was removed successfully."), r.out());
        assertFalse(Files.exists(home), r.out());
        // The inventory is read from the file on disk, which shows that the removal was saved and
        // not only held in memory.
        String inv = Files.readString(tmp.resolve("homes/oraInventory/ContentsXML/inventory.xml"));
        assertFalse(inv.contains("OraDB19Home1"), inv);

        r = NextGenCreateCloneArchiveIT.run("bin/deinstall", "-silent", "ORACLE_HOME=" + home,
            "REMOVE_HOMES={" + home + "}", "-invPtrLoc", tmp.resolve("homes/oraInst.loc").toString());
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("is not registered in the central inventory"), r.out());
    }
}
