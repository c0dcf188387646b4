/*
 * Checks what Home and the inventory classes read from a home's inventory folder. home builds that
 * folder by copying the sample distribution and feature-set metadata and writing a registry.xml
 * whose feature status the test chooses. Each test then loads a Home or InventoryUtil from it. The
 * tests check the installed items and their state, a reread after the registry file changes, and
 * the rejection of an inventory that has no registry.
 */
package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.InventoryUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading what a home installed by the installer holds (its inventory folder). */
class HomeTest
{
    /**
     * This relative path resolves against the working directory; ComponentTargetTest reads its
     * sample component through it too.
     */
    static final Path SAMPLE = Paths.get("stubs/distributions/sample");

    /** A home with the sample distribution's metadata and the given registry. */
    static Path home(Path dir, String featureStatus) throws Exception
    {
        // Each metadata file is copied to the same relative path under inventory, creating its
        // parent folder first.
        Path inventory = Files.createDirectories(dir.resolve("inventory"));
        for (String f : new String[] {"distributions/sample_dist_1.0.0.0.0.xml", "featuresets/sample_fs_1.0.0.0.0.xml"})
        {
            Files.createDirectories(inventory.resolve(f).getParent());
            Files.copy(SAMPLE.resolve(f), inventory.resolve(f));
        }
        // One distribution with one session, one feature set, and one component at patch level 2
        // with one installed target; only the feature status varies between tests.
        Files.write(inventory.resolve("registry.xml"), ("<registry guid='g-1' sessions='1'>"
            + "<distribution name='sample_dist' version='1.0.0.0.0' status='installed'><session id='1' action='install'/>"
            + "<feature name='sample_fs' version='1.0.0.0.0' status='" + featureStatus + "'>"
            + "<component name='oracle.sample.hello' version='1.0.0.0.0' status='installed' patch-level='2'>"
            + "<target name='SAMPLE_HOME:files.jar:sample' status='installed'/></component></feature>"
            + "</distribution></registry>").getBytes(StandardCharsets.UTF_8));
        // Returns the home folder itself, not the inventory folder.
        return dir;
    }

    @Test
    void theInstalledItemsCarryTheStateTheRegistryRecords(@TempDir Path dir) throws Exception
    {
        Home home = Home.getHome(home(dir, "installed"));
        assertEquals("g-1", home.getRegistry().getGuid());
        assertEquals("sample_dist", home.getInstalledDistributions().get(0).getDistributionName());
        ComponentReference ref = home.getInstalledComponent("oracle.sample.hello", "1.0.0.0.0");
        assertEquals("2", ref.getPatchLevel());
        assertTrue(ref.getComponentTargetStatus("SAMPLE_HOME:files.jar:sample").isInstalled());
        // A target name the registry does not list reads as not installed.
        assertTrue(ref.getComponentTargetStatus("SAMPLE_HOME:files.jar:other").isNotInstalled());
    }

    @Test
    void aFeatureSetRecordedAsNotInstalledContributesNothing(@TempDir Path dir) throws Exception
    {
        Home home = Home.getHome(home(dir, "notinstalled"));
        // With the feature set not installed, neither it nor its component is reported, though the
        // distribution still is.
        assertTrue(home.getInstalledFeatures().isEmpty());
        assertTrue(home.getInstalledComponents().isEmpty());
        assertEquals(1, home.getInstalledDistributions().size());
    }

    @Test
    void theRegistryIsReadAgainWhenItsFileChanges(@TempDir Path dir) throws Exception
    {
        Home home = Home.getHome(home(dir, "installed"));
        assertEquals(1, home.getInstalledFeatures().size());
        Path registry = dir.resolve("inventory/registry.xml");
        // The replace hits each status='installed' directly followed by '>'. Here that is the
        // distribution and the feature set, not the component (followed by patch-level) or the
        // target (followed by />).
        Files.write(registry, new String(Files.readAllBytes(registry), StandardCharsets.UTF_8)
            .replace("status='installed'>", "status='notinstalled'>").getBytes(StandardCharsets.UTF_8));
        // Moves the modification time 5000 ms ahead, so it differs from the time the file had at
        // the first read even where timestamps are coarse; the same Home object is then asked
        // again.
        Files.setLastModifiedTime(registry, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
        assertTrue(home.getInstalledFeatures().isEmpty());
    }

    @Test
    void theInventoryGivesTheProductDirectoriesOfTheInstalledDistributions(@TempDir Path dir) throws Exception
    {
        // With true passed in, the one product directory expected is sample.
        Set<String> dirs = new InventoryUtil(home(dir, "installed")).getProductDirectories(true);
        assertEquals(Set.of("sample"), dirs);
    }

    @Test
    void aHomeWithoutRegistryHasNoInventory(@TempDir Path dir) throws Exception
    {
        // Only a ContentsXML-style inventory is created, holding an empty product list and no
        // registry.xml.
        Path classic = Files.createDirectories(dir.resolve("inventory/ContentsXML"));
        Files.write(classic.resolve("comps.xml"), "<PRD_LIST/>".getBytes(StandardCharsets.UTF_8));
        assertFalse(Home.isValidHome(dir));
        InventoryException e = assertThrows(InventoryException.class, () -> InventoryFactory.getOracleHomeInventory(dir));
        assertTrue(e.getMessage().contains("not a valid oracle home"), e.getMessage());
    }
}
