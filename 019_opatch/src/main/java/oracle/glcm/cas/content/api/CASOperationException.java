package oracle.glcm.cas.content.api;

/**
 * Thrown when an operation on a content store repository fails.
 */
public class CASOperationException extends Exception {
    public CASOperationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public CASOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
