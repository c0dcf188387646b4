package com.oracle.cie.gdr.external;

/**
 * Thrown when an inventory cannot be read.
 */
public class InventoryException extends Exception {
    public InventoryException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying failure, such as an IOException from listing component folders.
     */
    public InventoryException(Throwable cause) {
        super(cause);
    }
}
