package dbmodel.patchmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A single patch with what its metadata says of it: the OPatch it needs, whether it applies
 * rolling, needs the instances shut down or carries SQL, and the platforms it supports.
 */
public class GenericSingletonPatch extends GenericPatch {
    private String minimumOPatchVersion;
    /**
     * Boolean rather than boolean: null means the metadata does not say, distinct from false, and
     * unboxing null throws.
     */
    private Boolean rollingPatch;
    private Boolean instanceShutdownPatch;
    private Boolean sqlPatch;
    /**
     * Null until set; an empty list is a distinct value.
     */
    private List<String> supportedPlatforms;
    // the ID a rollback of this patch names
    private String patchIdOfRollbackPatch;

    public String getMinimumOPatchVersion() {
        return minimumOPatchVersion;
    }

    public void setMinimumOPatchVersion(String minimumOPatchVersion) {
        this.minimumOPatchVersion = minimumOPatchVersion;
    }

    public Boolean getRollingPatch() {
        return rollingPatch;
    }

    public void setRollingPatch(Boolean rollingPatch) {
        this.rollingPatch = rollingPatch;
    }

    public Boolean getInstanceShutdownPatch() {
        return instanceShutdownPatch;
    }

    public void setInstanceShutdownPatch(Boolean instanceShutdownPatch) {
        this.instanceShutdownPatch = instanceShutdownPatch;
    }

    public Boolean getSqlPatch() {
        return sqlPatch;
    }

    public void setSqlPatch(Boolean sqlPatch) {
        this.sqlPatch = sqlPatch;
    }

    public List<String> getSupportedPlatforms() {
        return supportedPlatforms;
    }

    public void setSupportedPlatforms(List<String> supportedPlatforms) {
        this.supportedPlatforms = supportedPlatforms;
    }

    public String getPatchIdOfRollbackPatch() {
        return patchIdOfRollbackPatch;
    }

    public void setPatchIdOfRollbackPatch(String patchIdOfRollbackPatch) {
        this.patchIdOfRollbackPatch = patchIdOfRollbackPatch;
    }
}
