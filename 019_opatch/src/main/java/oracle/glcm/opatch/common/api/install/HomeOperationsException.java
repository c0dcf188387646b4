package oracle.glcm.opatch.common.api.install;

/**
 * Thrown when an operation on a home inventory fails.
 */
public class HomeOperationsException extends Exception {
    /**
     * Base of HomeOperationsProviderNotFoundException, so catching this also catches a missing
     * provider.
     */
    public HomeOperationsException(String message) {
        super(message);
    }

    public HomeOperationsException(String message, Throwable cause) {
        super(message, cause);
    }
}
