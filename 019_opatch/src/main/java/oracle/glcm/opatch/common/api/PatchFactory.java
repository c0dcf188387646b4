package oracle.glcm.opatch.common.api;

/**
 * Makes patches from their metadata.
 */
public interface PatchFactory
{
    /**
     * The patch whose metadata is at the location (a patch, or a patch of an inventory).
     */
    Patch createPatch(String patchLocation)
        throws PatchNotFoundException, InvalidPatchMetadataException, PatchMetadataLoadingException;
}
