/*
 * Applies a one-off patch to a copied home through the fast install instance. The patch helper
 * lays out a folder with an inventory that requires one component at 1.0.0.0.0, plus a single file
 * under files/product/lib. When the home has that component, the file lands at the same relative
 * path in the home and the component's first session records the patch UPI. When the home lacks
 * it, apply throws and the file is not copied.
 */
package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.nio.NioCopy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A patch installed straight into a NextGen home; one that does not fit it is refused untouched. */
class PatchFastInstallImplTest
{
    /**
     * Only the component name varies; patch id 88, UPI u88 and the version stay fixed.
     */
    static Path patch(Path dir, String component) throws Exception
    {
        // The inventory goes to etc/config/inventory.xml inside the patch folder. The path under
        // files/ is where the file is expected in the home.
        Path inventory = Files.createDirectories(dir.resolve("etc/config")).resolve("inventory.xml");
        Files.write(inventory, ("<oneoff_inventory><patch_id number='88'/><unique_patch_id>u88</unique_patch_id>"
            + "<required_components><component internal_name='" + component + "' version='1.0.0.0.0' opt_req='R'/>"
            + "</required_components></oneoff_inventory>").getBytes(StandardCharsets.UTF_8));
        Path file = Files.createDirectories(dir.resolve("files/product/lib")).resolve("extra.txt");
        Files.write(file, "extra".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    void theFilesGoIntoTheHomeAndThePatchIntoItsRegistry(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);
        Patch patch = BasePatchFactory.instance().createPatch(patch(dir.resolve("p88"), "oracle.sample.core").toString());

        BasePatchFactory.instance().getPatchFastInstallInstance().apply(home.toString(), patch);

        assertTrue(Files.exists(home.resolve("product/lib/extra.txt")));
        // The home's first distribution, feature and component are expected to be
        // oracle.sample.core.
        ComponentInfo core = Home.getHome(home, true).getRegistry().getDistributions().get(0).getFeatures().get(0)
            .getComponents().get(0);
        assertEquals("oracle.sample.core", core.getName());
        assertTrue(core.getSessions().get(0).getPatchIdsSet().contains("u88"));
    }

    @Test
    void aPatchForComponentsTheHomeLacksIsRefused(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);
        Patch patch = BasePatchFactory.instance().createPatch(patch(dir.resolve("p88"), "oracle.missing").toString());

        assertThrows(HomeOperationsException.class,
            () -> BasePatchFactory.instance().getPatchFastInstallInstance().apply(home.toString(), patch));
        // The refusal comes before any file is copied, so the home keeps no trace of the patch.
        assertFalse(Files.exists(home.resolve("product/lib/extra.txt")));
    }
}
