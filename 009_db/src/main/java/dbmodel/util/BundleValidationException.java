/*
 * Checked exception that BundleXmlHelper.readBundle throws when unmarshalling rejects the
 * bundle.xml, with the UnmarshalException as its cause.
 */
package dbmodel.util;

/**
 * A bundle.xml is not valid.
 */
public class BundleValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public BundleValidationException(String message) {
        super(message);
    }

    public BundleValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
