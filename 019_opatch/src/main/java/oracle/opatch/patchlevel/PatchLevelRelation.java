package oracle.opatch.patchlevel;

/**
 * How one patch level stands to another.
 */
public enum PatchLevelRelation {
    /**
     * Read from the first level's side: HIGHER means the first is above the second.
     */
    SAME, HIGHER, LOWER, DIFFERENT_BRANCH
}
