package oracle.glcm.opatch.common.api;

/**
 * Whether a patch stands alone or is made of sub-patches.
 */
public enum PatchType
{
    SINGLETON_PATCH,
    COMPOSITE_PATCH
}
