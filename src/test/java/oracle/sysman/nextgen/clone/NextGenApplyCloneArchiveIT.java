/*
 * Creates a clone jar from the prepared dbhome_1 and applies it to dbhome_2 with a home name and
 * the copied inventory pointer. It checks the unpacked home, its entry in the central inventory
 * and its own oraInst.loc. The second apply targets the same home without a name and must fail
 * with exit code 255.
 */
package oracle.sysman.nextgen.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * bin/applyclonearchive unpacks a clone jar of the sample home into a new home and registers it in
 * the central inventory; applying it again onto the registered home is refused.
 */
class NextGenApplyCloneArchiveIT
{
    @TempDir
    Path tmp;

    @Test
    void appliesTheArchiveAndRefusesARegisteredHome() throws Exception
    {
        NextGenCreateCloneArchiveIT.copyHomes(tmp);
        Path jar = tmp.resolve("home.jar");
        // The jar must be created first; only the exit code is checked here.
        assertEquals(0, NextGenCreateCloneArchiveIT.run("bin/createclonearchive",
            "ORACLE_HOME=" + tmp.resolve("homes/dbhome_1"), "-archiveLoc", jar.toString()).code());
        Path home2 = tmp.resolve("homes/dbhome_2");
        String ptr = tmp.resolve("homes/oraInst.loc").toString();

        var r = NextGenCreateCloneArchiveIT.run("bin/applyclonearchive", "ORACLE_HOME=" + home2,
            "ORACLE_HOME_NAME=OraHome2", "-archiveLoc", jar.toString(), "-invPtrLoc", ptr);
        assertEquals(0, r.code(), r.out());
        assertTrue(Files.isRegularFile(home2.resolve("inventory/ContentsXML/comps.xml")), r.out());
        String inv = Files.readString(tmp.resolve("homes/oraInventory/ContentsXML/inventory.xml"));
        assertTrue(inv.contains("NAME=\"OraHome2\"") && inv.contains(home2.toString()), inv);
        // The new home gets its own inventory pointer file with an inventory_loc entry.
        assertTrue(Files.readString(home2.resolve("oraInst.loc")).contains("inventory_loc="), r.out());

        // No ORACLE_HOME_NAME this time; the refusal comes from the existing registration of the
        // home.
        r = NextGenCreateCloneArchiveIT.run("bin/applyclonearchive", "ORACLE_HOME=" + home2,
            "-archiveLoc", jar.toString(), "-invPtrLoc", ptr);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("The Oracle home is already registered in the central inventory."), r.out());
    }
}
