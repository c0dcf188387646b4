package oracle.opatch.opatchsdk.patchrepresentation;

/**
 * Thrown when a location looks like a patch but its metadata cannot be read.
 */
public class InvalidPatchPackageException extends Exception {
    /**
     * Only the message is carried; no cause is chained.
     */
    public InvalidPatchPackageException(String message) {
        super(message);
    }
}
