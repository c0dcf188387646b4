package oracle.opatch.opatchfafmw;

/**
 * A request to the SOA server got no answer in time, so its outcome is unknown.
 */
public class SOATimeoutException extends Exception {

    /**
     * Never thrown without a cause here; the constructor passes both on to Exception, so the stack
     * trace keeps the underlying failure.
     */
    private static final long serialVersionUID = 1L;

    public SOATimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
