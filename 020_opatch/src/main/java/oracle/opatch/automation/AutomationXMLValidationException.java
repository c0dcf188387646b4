package oracle.opatch.automation;

/**
 * Thrown when an automation XML cannot be read, breaks automation.xsd or cannot be unmarshalled.
 */
public class AutomationXMLValidationException extends Exception {
    /**
     * Checked, so callers must handle a document that fails to load or validate.
     */
    public AutomationXMLValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
