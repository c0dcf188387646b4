/*
 * Tests the upgrade path of DistributionMetaDataPatchHandler on a copy of the home at
 * stubs/homes/libhome, where lib_dist is registered at 1.0.0.0.0. Distribution files are staged
 * under inventory/distributions/upgrades in a folder named u77, which is the patch UPI. The
 * handler either applies them and is later rolled back, or analyzes several to keep only a newer
 * version of an installed distribution. Registry changes are written when the patch handler
 * unlocks with true, and the registry is then read again from the home to check them.
 */
package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.nio.NioCopy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How an upgrade patch upgrades a distribution of a home and how its rollback gives it back. */
class DistributionMetaDataPatchHandlerTest
{
    /**
     * An upgrade patch with no components; its UPI u77 matches the staging folder used by
     * distribution.
     */
    static final Patch PATCH = new Patch() {
        public String getPatchId() { return "77"; }
        public String getPatchUpi() { return "u77"; }
        public PatchSubType getPatchSubType() { return PatchSubType.UPGRADE; }
        public List<PatchInventory.Component> getComponents() { return Collections.emptyList(); }
    };

    /**
     * Writes a distribution definition with one feature set for the given name and version,
     * creating the staging folders if needed, and returns the file's path.
     */
    static Path distribution(Path home, String name, String version) throws Exception
    {
        Path file = home.resolve("inventory/distributions/upgrades/u77/" + name + "_" + version + ".xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<distribution-def name='" + name + "' version='" + version + "'>"
            + "<feature-set-group><feature-set name='lib_fs' version='1.0.0.0.0'/></feature-set-group>"
            + "</distribution-def>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static DistributionInfo registryEntry(Path home) throws Exception
    {
        // Reads the first distribution registered in the home, which the assertions expect to be
        // lib_dist.
        return Home.getHome(home, true).getRegistry().getDistributions().get(0);
    }

    @Test
    void theUpgradeTakesTheNewVersionAndItsRollbackTheOldOne(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);
        distribution(home, "lib_dist", "2.0.0.0.0");

        PatchHandlerImpl patchHandler = (PatchHandlerImpl) PatchHandlerFactory.getPatchHandler(home);
        DistributionMetaDataPatchHandler handler = patchHandler.getDistributionMetaDataPatchHandler();
        handler.setPatch(PATCH);
        // Applying changes the locked registry; unlockRegistry(true) then persists it.
        handler.applyUpgradePatches();
        patchHandler.unlockRegistry(true);

        DistributionInfo info = registryEntry(home);
        assertEquals("2.0.0.0.0", info.getVersion());
        // The newest session records the version the upgrade replaced.
        assertEquals("1.0.0.0.0", info.getSessions().get(info.getSessions().size() - 1).getPreviousVersion());
        Path upgraded = home.resolve("inventory/distributions/lib_dist_2.0.0.0.0.xml");
        assertTrue(Files.exists(upgraded));

        PatchHandlerImpl rollbackHandler = (PatchHandlerImpl) PatchHandlerFactory.getPatchHandler(home);
        // Rollback runs on a new patch handler and a handler built directly from it and the patch,
        // so no state from the apply run is carried over.
        new DistributionMetaDataPatchHandler(rollbackHandler, PATCH).rollbackUpgradePatches();
        rollbackHandler.unlockRegistry(true);

        info = registryEntry(home);
        assertEquals("1.0.0.0.0", info.getVersion());
        // Rollback is expected to remove the upgrade session as well as the installed 2.0.0.0.0
        // definition file.
        assertTrue(info.getSessions().isEmpty());
        assertFalse(Files.exists(upgraded));
    }

    @Test
    void onlyNewerVersionsOfInstalledDistributionsAreUpgrades(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);
        DistributionMetaDataPatchHandler handler =
            PatchHandlerFactory.getPatchHandler(home).getDistributionMetaDataPatchHandler();
        handler.setPatch(PATCH);
        // Of the three candidates only lib_dist 2.0.0.0.0 should count: 0.9.0.0.0 is older than
        // the installed version, and other_dist is not installed.
        handler.getPatchMetaDataDistribution(distribution(home, "lib_dist", "2.0.0.0.0"));
        handler.getPatchMetaDataDistribution(distribution(home, "lib_dist", "0.9.0.0.0"));
        handler.getPatchMetaDataDistribution(distribution(home, "other_dist", "3.0.0.0.0"));

        handler.analyzeUpgradePatches();

        assertEquals(1, handler.getPatchedDistributions().size());
        assertEquals("2.0.0.0.0", handler.getPatchedDistributions().iterator().next().getVersion());
    }
}
