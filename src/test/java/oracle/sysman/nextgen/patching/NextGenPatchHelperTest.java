/*
 * Uses the shared helper on the sample patches and on folders built in the temporary directory.
 * The copied folders carry only etc/config/inventory.xml, which is enough for the helper to read a
 * patch. A folder without one gives null, and a folder of patches gives one reference per patch,
 * here in ascending id order, skipping folders that are not patches. Platform applicability is
 * checked against a patch limited to one platform.
 */
package oracle.sysman.nextgen.patching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.external.PatchReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the installer reads the patches of an updates folder, and which suit this platform. */
class NextGenPatchHelperTest
{
    final NextGenPatchHelper helper = NextGenPatchHelper.getInstance();

    @TempDir
    Path tmp;

    @Test
    void aPatchFolderGivesItsIdBugAndRequiredComponents()
    {
        PatchReference ref = helper.getPatchReference("stubs/patches/38000001");
        assertEquals("38000001", ref.getPatchID());
        assertEquals("33000001", ref.getBug());
        assertEquals(Set.of(new Reference("oracle.sample.hello", "1.0.0.0.0")), Set.copyOf(ref.getComponents()));
        // The empty temporary directory has no inventory.xml, so no reference is returned.
        assertNull(helper.getPatchReference(tmp.toString()));
    }

    @Test
    void aFolderOfPatchesListsThePatchesInIt() throws Exception
    {
        for (String id : new String[] { "38000001", "36000001" })
        {
            Path inv = tmp.resolve("updates/" + id + "/etc/config/inventory.xml");
            Files.createDirectories(inv.getParent());
            // Only inventory.xml is copied; 38000001 is created first, yet it comes second in the
            // result.
            Files.copy(Path.of("stubs/patches/" + id + "/etc/config/inventory.xml"), inv);
        }
        Files.createDirectories(tmp.resolve("updates/notapatch"));
        List<PatchReference> refs = helper.getPatchRefs(tmp.resolve("updates").toString());
        assertEquals(List.of("36000001", "38000001"), refs.stream().map(PatchReference::getPatchID).toList());
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(helper.getPatchRefs(tmp.resolve("none").toString()).isEmpty());
    }

    @Test
    void onlyGenericOrThisPlatformsPatchesApply() throws Exception
    {
        // A null second argument is accepted.
        assertTrue(helper.isPatchApplicableOnCurrentPlatorm("stubs/patches/38000001", null));
        Path aix = tmp.resolve("aix/etc/config");
        Files.createDirectories(aix);
        // The patch lists AIX as its only platform, so the false result expects the test host not
        // to be AIX.
        Files.writeString(aix.resolve("inventory.xml"), "<oneoff_inventory><patch_id number=\"1\"/>"
            + "<os_platforms><platform name=\"AIX\" id=\"610\"/></os_platforms></oneoff_inventory>");
        assertFalse(helper.isPatchApplicableOnCurrentPlatorm(tmp.resolve("aix").toString(), null));
    }
}
