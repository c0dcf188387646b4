package oracle.glcm.opatch.common.api.alias.patch;

import java.util.Date;
import java.util.Set;

/**
 * Makes builders of the records of the maintenance alias patch file.
 */
public interface MaintenanceAliasPatchBuilderFactory {

    /**
     * The UPI is fixed when the builder is made; the other fields are set on the builder.
     */
    PatchRecBuilder getPatchRecBuilder(String patchUpi);

    /**
     * The key is fixed here; the UPIs of the alias are set on the builder.
     */
    MaintenanceAliasRecBuilder getMaintenanceAliasRecBuilder(String maintenanceAliasKey);

    /**
     * Builds a PatchRec of a given UPI.
     */
    interface PatchRecBuilder {
        PatchRecBuilder setId(String id);

        PatchRecBuilder setPatchLocation(String patchLocation);

        PatchRecBuilder setCreationTime(Date creationTime);

        PatchRecBuilder setApplicationTime(Date applicationTime);

        PatchRec build();
    }

    /**
     * Builds a MaintenanceAliasRec of a given key.
     */
    interface MaintenanceAliasRecBuilder {
        MaintenanceAliasRecBuilder setPatchUpis(Set<String> patchUpis);

        MaintenanceAliasRec build();
    }
}
