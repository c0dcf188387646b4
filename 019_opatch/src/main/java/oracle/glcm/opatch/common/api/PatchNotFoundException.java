/*
 * Checked exception that PatchFactory.createPatch declares for a patch that is not found,
 * optionally wrapping a cause.
 */
package oracle.glcm.opatch.common.api;

public class PatchNotFoundException extends Exception {
    public PatchNotFoundException(String message) {
        super(message);
    }

    public PatchNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
