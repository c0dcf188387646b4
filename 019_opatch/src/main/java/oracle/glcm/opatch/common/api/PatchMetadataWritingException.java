package oracle.glcm.opatch.common.api;

/**
 * Thrown when the metadata of a patch cannot be written.
 */
public class PatchMetadataWritingException extends Exception {
    /**
     * Carries only a message; no cause can be attached.
     */
    public PatchMetadataWritingException(String message) {
        super(message);
    }
}
