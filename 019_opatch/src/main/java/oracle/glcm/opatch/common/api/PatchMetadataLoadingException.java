/*
 * Checked exception that PatchFactory.createPatch declares for patch metadata that cannot be
 * loaded, optionally wrapping the underlying cause.
 */
package oracle.glcm.opatch.common.api;

public class PatchMetadataLoadingException extends Exception {
    public PatchMetadataLoadingException(String message) {
        super(message);
    }

    public PatchMetadataLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
