package oracle.dbsysmodel.patchsdk;

/**
 * Thrown when a patch location cannot be used as a patch package of the database system model.
 */
public class PatchPackageException extends Exception {
    /**
     * Message-only form, for failures with no underlying cause.
     */
    public PatchPackageException(String message) {
        super(message);
    }

    public PatchPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
