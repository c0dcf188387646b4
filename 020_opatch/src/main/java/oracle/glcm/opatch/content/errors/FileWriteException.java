package oracle.glcm.opatch.content.errors;

/**
 * Thrown when the content store cannot write a file.
 */
public class FileWriteException extends Exception {
    /**
     * Carries a message only; no cause is chained.
     */
    public FileWriteException(String message) {
        super(message);
    }
}
