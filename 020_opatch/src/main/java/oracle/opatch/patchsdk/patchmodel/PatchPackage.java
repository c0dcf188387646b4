package oracle.opatch.patchsdk.patchmodel;

/**
 * A patch as shipped: where it lies and its ID.
 */
public abstract class PatchPackage {
    /**
     * Both start null; an OPatchSingletonPatch built from an OPatchPatch sets neither.
     */
    private String patchLocation;
    private String patchID;

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }
}
