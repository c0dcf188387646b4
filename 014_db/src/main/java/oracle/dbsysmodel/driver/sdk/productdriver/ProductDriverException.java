package oracle.dbsysmodel.driver.sdk.productdriver;

/**
 * Unchecked failure of a product driver while it discovers the system; the type tells callers
 * which kind of failure it was (the topology creator maps some types to their own exit codes).
 */
public class ProductDriverException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Type {
        Unknown, ProductApiException, InvalidConfiguration, ConfigurationNotSupported,
        UnableToCollectKnownInformation, SoftwareOnlyHomeConfiguration, WrongOpatchInstallation
    }

    /**
     * Fixed at construction; it is null when a caller passes null.
     */
    private final Type type;

    public ProductDriverException(String message) {
        // Without a given type the failure counts as Unknown.
        this(message, Type.Unknown);
    }

    public ProductDriverException(String message, Type type) {
        super(message);
        this.type = type;
    }

    public ProductDriverException(Throwable cause, Type type) {
        // With only a cause, the message is the cause's toString, as Throwable sets it.
        super(cause);
        this.type = type;
    }

    public ProductDriverException(String message, Throwable cause, Type type) {
        super(message, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
