package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * The kinds of patch a location can hold.
 */
public enum PatchType {
    /**
     * A switch over a patch's type must cover all three constants.
     */
    SINGLETON, COMPOSITE, ENGSYSTEM
}
