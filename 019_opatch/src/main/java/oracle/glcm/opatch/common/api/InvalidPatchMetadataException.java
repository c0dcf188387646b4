/*
 * Checked exception for patch metadata that was read but has missing or unusable values, with an
 * optional cause.
 */
package oracle.glcm.opatch.common.api;

public class InvalidPatchMetadataException extends Exception {
    public InvalidPatchMetadataException(String message) {
        super(message);
    }

    public InvalidPatchMetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
