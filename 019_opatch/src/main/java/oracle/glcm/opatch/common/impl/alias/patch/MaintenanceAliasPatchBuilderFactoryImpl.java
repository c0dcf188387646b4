/*
 * Hands out builders that gather optional fields and then construct PatchRecImpl or
 * MaintenanceAliasRecImpl records. The key argument (a patch UPI or an alias key) is fixed when
 * the builder is obtained and captured by the anonymous class, so it cannot change afterwards. The
 * other fields start as null and stay null unless their setters are called before build().
 */
package oracle.glcm.opatch.common.impl.alias.patch;

import java.util.Date;
import java.util.Set;

import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchBuilderFactory;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasRec;
import oracle.glcm.opatch.common.api.alias.patch.PatchRec;

/**
 * Builders of PatchRecImpl and MaintenanceAliasRecImpl.
 */
public class MaintenanceAliasPatchBuilderFactoryImpl implements MaintenanceAliasPatchBuilderFactory {

    public PatchRecBuilder getPatchRecBuilder(final String patchUpi) {
        return new PatchRecBuilder() {
            private String id;
            private String patchLocation;
            private Date creationTime;
            private Date applicationTime;

            public PatchRecBuilder setId(String id) {
                this.id = id;
                return this;
            }

            public PatchRecBuilder setPatchLocation(String patchLocation) {
                this.patchLocation = patchLocation;
                return this;
            }

            public PatchRecBuilder setCreationTime(Date creationTime) {
                this.creationTime = creationTime;
                return this;
            }

            public PatchRecBuilder setApplicationTime(Date applicationTime) {
                this.applicationTime = applicationTime;
                return this;
            }

            // Each build() makes a new record from the current field values, so one builder can
            // yield several records, each with the fields as they stood at that call.
            public PatchRec build() {
                return new PatchRecImpl(patchUpi, id, patchLocation, creationTime, applicationTime);
            }
        };
    }

    public MaintenanceAliasRecBuilder getMaintenanceAliasRecBuilder(final String maintenanceAliasKey) {
        return new MaintenanceAliasRecBuilder() {
            private Set<String> patchUpis;

            public MaintenanceAliasRecBuilder setPatchUpis(Set<String> patchUpis) {
                // The set is stored as given; never calling this leaves patchUpis null when
                // build() runs.
                this.patchUpis = patchUpis;
                return this;
            }

            public MaintenanceAliasRec build() {
                return new MaintenanceAliasRecImpl(maintenanceAliasKey, patchUpis);
            }
        };
    }
}
