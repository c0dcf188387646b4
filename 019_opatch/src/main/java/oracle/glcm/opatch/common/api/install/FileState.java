package oracle.glcm.opatch.common.api.install;

/**
 * What a patch does to a file of the home.
 */
public enum FileState {
    /**
     * The keys of the affected-path maps of PatchInfo and InventoryComponentInfo.
     */
    ADDED, DELETED, MODIFIED, REFERENCED, GENERATED
}
