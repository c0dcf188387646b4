package oracle.opatch.patchsdk.util;

/**
 * Thrown when a bundle.xml is not of the form expected.
 */
public class BundleValidationException extends Exception {
    public BundleValidationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as cause, so its stack trace is printed with this one.
     */
    public BundleValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
