package oracle.glcm.opatch.common.api;

/**
 * How a home inventory session is opened.
 */
public enum SessionMode {
    /**
     * Passed to HomeOperationsExt.initialize.
     */
    READ, WRITE
}
