package oracle.glcm.opatch.common.api.install;

/**
 * Thrown when no provider of home operations is available to this program.
 */
public class HomeOperationsProviderNotFoundException extends HomeOperationsException {
    /**
     * The cause may be null, as when the home has no registry file.
     */
    public HomeOperationsProviderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
