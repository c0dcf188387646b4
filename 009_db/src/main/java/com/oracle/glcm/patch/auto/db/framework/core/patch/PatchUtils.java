package com.oracle.glcm.patch.auto.db.framework.core.patch;

import dbmodel.patchmodel.OPatchSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

/**
 * Reads the parts of a patch out of the map of a patch archive (see
 * PatchPlanZipStreamMapConstructor), and fills a patch model from its inventory.
 */
public class PatchUtils {

    @SuppressWarnings("unchecked")
    private static Map<String, String> entries(Map map, String key) {
        Object value = map.get(key);
        // A missing key, or a value that is not a map, reads as no entries, so the getters give
        // empty or null instead of throwing.
        return value instanceof Map ? (Map<String, String>) value : new java.util.HashMap<String, String>();
    }

    private static String first(Map map, String key) {
        Map<String, String> m = entries(map, key);
        // The first in archive order; any further entries of that kind are ignored.
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    /** The contents of the archive's bundle.xml files. */
    public static String[] getBundleXmlFromZipStreamMap(Map map) {
        return entries(map, PatchPlanZipStreamMapConstructor.BUNDLE).values().toArray(new String[0]);
    }

    /** The contents of the automation xml files. */
    public static List<String> getAutoXmlsFromZipStreamMap(Map map) {
        return new ArrayList<String>(entries(map, PatchPlanZipStreamMapConstructor.AUTOS).values());
    }

    /** The automation's messages.properties, or null. */
    public static String getMessagePropertyFromZipStreamMap(Map map) {
        return first(map, PatchPlanZipStreamMapConstructor.MESSAGE_PROPERTIES);
    }

    /** The patchmd.xml, or null. */
    public static String getPatchmdFromZipMap(Map map) {
        return first(map, PatchPlanZipStreamMapConstructor.PATCHMD);
    }

    /** The composite.xml, or null. */
    public static String getCompositeXMlFromZipStreamMap(Map map) {
        return first(map, PatchPlanZipStreamMapConstructor.COMPOSITE_XML);
    }

    /** The inventories of all patches in the archive. */
    public static PatchInventory[] getPatchInventoryFromZipMap(Map map) throws PatchPackageException {
        List<PatchInventory> list = new ArrayList<PatchInventory>();
        // One inventory that cannot be read fails the whole call.
        for (String xml : entries(map, PatchPlanZipStreamMapConstructor.INVENTORY).values()) {
            list.add(new PatchInventory(xml));
        }
        return list.toArray(new PatchInventory[0]);
    }

    /** The inventory of the patch with the id, or null. */
    public static PatchInventory getPatchInventoryByPatchIDFromMap(Map map, String patchID) throws PatchPackageException {
        // The first match wins; a null id matches nothing and gives null.
        for (PatchInventory inv : getPatchInventoryFromZipMap(map)) {
            if (inv.getPatchID().equals(patchID)) {
                return inv;
            }
        }
        return null;
    }

    /** Gives the patch what its inventory says of it. */
    public static void setSingletonPatchInfoByPatchInventory(OPatchSingleton patch, PatchInventory inventory) {
        patch.setPatchID(inventory.getPatchID());
        patch.setPatchIdOfRollbackPatch(inventory.getPatchID());
        patch.setMinimumOPatchVersion(inventory.getMinimumOPatchVersion());
        patch.setRollingPatch(inventory.getRollingPatch());
        patch.setInstanceShutdownPatch(inventory.getInstanceShutdownPatch());
        patch.setSqlPatch(inventory.getSqlPatch());
        // A copy, so the patch does not share the inventory's list.
        patch.setSupportedPlatforms(new ArrayList<String>(inventory.getSupportedPlatforms()));
        // Set only when the inventory states a startup mode; otherwise the patch keeps what it
        // had.
        if (inventory.issqlPatchInUpgradeMode() != null) {
            patch.setSqlPatchUpgradeMode(inventory.issqlPatchInUpgradeMode());
        }
    }
}
