package oracle.glcm.opatch.common.impl.alias.patch;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasRec;

/**
 * A maintenance alias record of the maintenance alias patch file. The UPIs are kept in the order
 * they were added.
 */
public class MaintenanceAliasRecImpl implements MaintenanceAliasRec {
    /**
     * The key is fixed once built; only the UPI set can change afterwards.
     */
    private final String maintenanceAliasKey;
    /**
     * A LinkedHashSet keeps the order of first addition and drops duplicates, so re-adding a UPI
     * leaves it where it was.
     */
    private final Set<String> patchUpis = new LinkedHashSet<String>();

    public MaintenanceAliasRecImpl(String maintenanceAliasKey, Set<String> patchUpis) {
        this.maintenanceAliasKey = maintenanceAliasKey;
        // A null set gives a record with no UPIs. The given set is copied, so later changes to it
        // do not reach this record.
        if (patchUpis != null) {
            this.patchUpis.addAll(patchUpis);
        }
    }

    public String getMaintenanceAliasKey() {
        return maintenanceAliasKey;
    }

    public Set<String> getPatchUpis() {
        // This is the record's own set, so changes through it change the record.
        return patchUpis;
    }

    public void addPatchUpi(String patchUpi) {
        patchUpis.add(patchUpi);
    }

    public void delPatchUpi(String patchUpi) {
        patchUpis.remove(patchUpi);
    }
}
