/*
 * Checked exception for null input, a failed JAXB context or any other JAXBException in
 * BundleXmlHelper.
 */
package dbmodel.util;

/**
 * A bundle.xml could not be read.
 */
public class BundleXmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public BundleXmlException(String message) {
        super(message);
    }

    public BundleXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
