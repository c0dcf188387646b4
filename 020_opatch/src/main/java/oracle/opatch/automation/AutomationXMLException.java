package oracle.opatch.automation;

/**
 * Unchecked failure of the automation XML machinery itself: the schema or JAXB context cannot be
 * set up, or the content is no Automation document.
 */
public class AutomationXMLException extends RuntimeException {
    /**
     * Unchecked, unlike AutomationXMLValidationException, which reports a bad document.
     */
    public AutomationXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
