/*
 * Keeps patch records by UPI and alias records by key in insertion-ordered maps, so the getters
 * return them in the order first added. Adding a record whose UPI or key is already present
 * replaces it but keeps its original position, and deleting an absent id does nothing.
 */
package oracle.glcm.opatch.common.impl.alias.patch;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchRec;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasRec;
import oracle.glcm.opatch.common.api.alias.patch.PatchRec;

/**
 * The content of a maintenance alias patch file, in the order the records were read or added.
 */
public class MaintenanceAliasPatchRecImpl implements MaintenanceAliasPatchRec {
    private final Map<String, PatchRec> patchRecs = new LinkedHashMap<String, PatchRec>();
    private final Map<String, MaintenanceAliasRec> maintenanceAliasRecs =
        new LinkedHashMap<String, MaintenanceAliasRec>();

    /**
     * Returns a live view of the map: later adds and deletes show through it, and removing through
     * the view removes the record.
     */
    public Collection<PatchRec> getPatchRecs() {
        return patchRecs.values();
    }

    public Collection<MaintenanceAliasRec> getMaintenanceAliasRecs() {
        return maintenanceAliasRecs.values();
    }

    public void addPatchRec(PatchRec patchRec) {
        // A null UPI is a valid LinkedHashMap key, so records with a null UPI replace one another.
        patchRecs.put(patchRec.getPatchUpi(), patchRec);
    }

    public void delPatchRec(String patchUpi) {
        patchRecs.remove(patchUpi);
    }

    public void addMaintenanceAliasRec(MaintenanceAliasRec maintenanceAliasRec) {
        maintenanceAliasRecs.put(maintenanceAliasRec.getMaintenanceAliasKey(), maintenanceAliasRec);
    }

    public void delMaintenanceAliasRec(String maintenanceAliasKey) {
        maintenanceAliasRecs.remove(maintenanceAliasKey);
    }
}
