/*
 * Runs an update patch through the home operations of a copied home. The patch is processed and
 * added to the inventory, then processed again as a rollback and removed. patchInfo builds the
 * same description each time, differing only in the rollback flag, so apply and rollback share the
 * UPI, the component and the modified file. Each phase ends with saveInventory before the
 * inventory is queried.
 */
package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.nio.NioCopy;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An update patch applied to and rolled back from a NextGen home through its home operations. */
class HomeOperationsImplTest
{
    /**
     * Describes patch 123, UPI u123, as touching one component, oracle.sample.core at 1.0.0.0.0,
     * marked PROCESS_COMPONENT, and one modified file, product/lib/core.jar in the given home.
     */
    static PatchInfo patchInfo(Path home, boolean rollback)
    {
        HomeOperationsFactory f = HomeOperationsFactory.getInstance();
        ComponentInfo component = f.getComponentInfo("oracle.sample.core", "1.0.0.0.0");
        Map<ComponentInfo, ComponentCheckResult> components = new HashMap<ComponentInfo, ComponentCheckResult>();
        // The check result wraps that same component in HomeOperationsImpl.ComponentWrapper, so
        // the map key and its result describe one component.
        components.put(component, BasePatchFactory.instance().createComponentCheckResult(
            new HomeOperationsImpl.ComponentWrapper(component), Result.PROCESS_COMPONENT, null));
        Map<FileState, List<Path>> affected = new HashMap<FileState, List<Path>>();
        affected.put(FileState.MODIFIED, Arrays.asList(home.resolve("product/lib/core.jar")));
        return f.getPatchInfoWithPaths("123", "u123", PatchSubType.UPDATE, components, affected, rollback,
            Arrays.asList("1"), "a patch", Collections.<String>emptyList(), Arrays.asList(Locale.ENGLISH), null);
    }

    @Test
    void theInventoryRecordsThePatchUntilItIsRolledBack(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);
        HomeOperationsExt homeOps = HomeOperationsFactory.getInstance().getHomeOperations(home.toString());

        homeOps.processPatch(patchInfo(home, false));
        homeOps.addPatchToInventory(patchInfo(home, false));
        homeOps.saveInventory();

        // After the apply the installed patches hold u123, and its rollback components list the
        // one patched component with action PATCH.
        assertEquals("u123", homeOps.getInstalledPatchesFromInventory().iterator().next().getPatchUpi());
        List<InventoryComponentInfo> touched = homeOps.getRollbackInventoryComponents(Arrays.asList("u123")).get("u123");
        assertEquals(1, touched.size());
        assertEquals("oracle.sample.core", touched.get(0).getName());
        assertEquals(InventoryComponentInfo.Action.PATCH, touched.get(0).getAction());

        // The rollback passes a fresh description with the rollback flag set, then removes the
        // patch from the inventory.
        homeOps.processPatch(patchInfo(home, true));
        homeOps.removePatchFromInventory(patchInfo(home, true));
        homeOps.saveInventory();

        // After the rollback no patch is installed. u123 still maps to a list, now empty, since
        // calling isEmpty on a missing entry would fail.
        assertTrue(homeOps.getInstalledPatchesFromInventory().isEmpty());
        assertTrue(homeOps.getRollbackInventoryComponents(Arrays.asList("u123")).get("u123").isEmpty());
    }
}
