package oracle.glcm.opatch.common.api.alias;

/**
 * A maintenance alias file of a home could not be found, read or written.
 */
public class MaintenanceAliasException extends Exception {
    public MaintenanceAliasException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying IO or XML error as the cause.
     */
    public MaintenanceAliasException(String message, Throwable cause) {
        super(message, cause);
    }
}
