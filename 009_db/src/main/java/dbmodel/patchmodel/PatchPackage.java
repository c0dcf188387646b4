/*
 * Root of the patch model classes: holds the ID, location, version and needed oplan version that
 * every subclass inherits, as plain fields that stay null until set.
 */
package dbmodel.patchmodel;

/**
 * A patch as shipped: where it lies, its ID and version, and the oplan version it needs.
 */
public abstract class PatchPackage implements java.io.Serializable {
    private String patchID;
    private String patchLocation;
    private String version;
    /**
     * BundleXmlUtil.setMetadata fills patchID and version when they are null, but never this
     * field.
     */
    private String minOPlanVersion;

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMinOPlanVersion() {
        return minOPlanVersion;
    }

    public void setMinOPlanVersion(String minOPlanVersion) {
        this.minOPlanVersion = minOPlanVersion;
    }
}
