package com.oracle.cie.gdr.external;

/**
 * One directory symbol mapped to a directory.
 */
public interface Mapping {
    /**
     * Relative to the home, or null or empty; InventoryUtil skips both.
     */
    String getDirectory();
}
