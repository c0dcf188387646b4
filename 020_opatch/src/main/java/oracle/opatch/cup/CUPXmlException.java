package oracle.opatch.cup;

/**
 * Thrown when the files_changed_by_oui XML of a patch cannot be read or written.
 */
public class CUPXmlException extends Exception {
    /**
     * message is kept unchanged as the detail message.
     */
    public CUPXmlException(String message) {
        super(message);
    }
}
