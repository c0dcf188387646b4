/*
 * A checked exception for a bundle.xml that cannot be read, built with a message, a cause, or
 * both.
 */
package oracle.opatch.patchsdk.util;

/**
 * Thrown when a bundle.xml cannot be read.
 */
public class BundleXmlException extends Exception {
    public BundleXmlException(String message) {
        super(message);
    }

    public BundleXmlException(String message, Throwable cause) {
        super(message, cause);
    }

    public BundleXmlException(Throwable cause) {
        super(cause);
    }
}
