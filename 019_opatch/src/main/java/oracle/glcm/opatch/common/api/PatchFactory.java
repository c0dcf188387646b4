package oracle.glcm.opatch.common.api;

import oracle.glcm.opatch.common.api.install.HomeOperationsProviderNotFoundException;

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

    /**
     * The fast installer of the installer libraries, looked up by name; without them applying
     * fails with HomeOperationsProviderNotFoundException.
     */
    default PatchFastInstall getPatchFastInstallInstance()
    {
        try
        {
            // Looked up by name so this module loads without the installer libraries present.
            return (PatchFastInstall) Class.forName("com.oracle.cie.gdr.patch.PatchFastInstallImpl")
                .getConstructor().newInstance();
        }
        catch (final ReflectiveOperationException | LinkageError e)
        {
            // A missing provider does not fail here. It fails only when apply is called, with the
            // lookup error as the cause.
            return (oracleHome, patch) -> {
                throw new HomeOperationsProviderNotFoundException("No fast install provider", e);
            };
        }
    }
}
