package com.oracle.glcm.patch.auto.rhp.repository.system;

/**
 * Failure to read what the provisioning path needs to know of a home.
 */
public class ProductDriverException extends Exception {
    /**
     * The loader passes messages that are already localized.
     */
    public ProductDriverException(String message) {
        super(message);
    }

    public ProductDriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
