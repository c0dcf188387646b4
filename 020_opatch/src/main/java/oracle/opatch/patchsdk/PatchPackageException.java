package oracle.opatch.patchsdk;

/**
 * Thrown when a patch location cannot be used as a patch package.
 */
public class PatchPackageException extends Exception {
    public PatchPackageException(String message) {
        super(message);
    }

    public PatchPackageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public PatchPackageException(Throwable cause) {
        super(cause);
    }
}
