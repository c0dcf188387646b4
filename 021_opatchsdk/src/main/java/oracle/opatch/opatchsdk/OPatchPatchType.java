package oracle.opatch.opatchsdk;

/**
 * The kind of a patch: a single one-off or a snowball patch.
 */
public enum OPatchPatchType
{
    /**
     * This is apart from PatchType, which also has composite and engineered system kinds.
     */
    SINGLETON, SNOWBALL
}
