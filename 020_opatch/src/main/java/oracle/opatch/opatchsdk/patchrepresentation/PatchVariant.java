/*
 * Immutable value tying a patch's kind to its ID and location. All three are fixed at construction
 * and may be null, since the constructor does not check them.
 */
package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * A patch found at a location: its kind, ID and location.
 */
public class PatchVariant {
    private final PatchType patchType;
    private final String patchID;
    private final String patchLocation;

    public PatchVariant(PatchType patchType, String patchID, String patchLocation) {
        this.patchType = patchType;
        this.patchID = patchID;
        this.patchLocation = patchLocation;
    }

    public PatchType getPatchType() {
        return patchType;
    }

    public String getPatchID() {
        return patchID;
    }

    public String getPatchLocation() {
        return patchLocation;
    }
}
