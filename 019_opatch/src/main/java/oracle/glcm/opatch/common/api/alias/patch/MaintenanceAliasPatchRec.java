package oracle.glcm.opatch.common.api.alias.patch;

import java.util.Collection;

/**
 * The content of the maintenance alias patch file of a home: the patch records, by UPI, and the
 * maintenance alias records, by key.
 */
public interface MaintenanceAliasPatchRec {
    Collection<PatchRec> getPatchRecs();

    Collection<MaintenanceAliasRec> getMaintenanceAliasRecs();

    /**
     * Adds the record, replacing one of the same UPI.
     */
    void addPatchRec(PatchRec patchRec);

    /**
     * Deleting a patch record leaves alias records that name its UPI unchanged.
     */
    void delPatchRec(String patchUpi);

    /**
     * Adds the record, replacing one of the same key.
     */
    void addMaintenanceAliasRec(MaintenanceAliasRec maintenanceAliasRec);

    /**
     * Deleting an unknown key or UPI does nothing.
     */
    void delMaintenanceAliasRec(String maintenanceAliasKey);
}
