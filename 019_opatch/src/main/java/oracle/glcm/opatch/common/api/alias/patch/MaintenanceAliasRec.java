package oracle.glcm.opatch.common.api.alias.patch;

import java.util.Set;

/**
 * A maintenance alias key with the UPIs of the applied patches that carry it.
 */
public interface MaintenanceAliasRec {
    String getMaintenanceAliasKey();

    /**
     * A set, so each UPI is listed once per key.
     */
    Set<String> getPatchUpis();

    void addPatchUpi(String patchUpi);

    void delPatchUpi(String patchUpi);
}
