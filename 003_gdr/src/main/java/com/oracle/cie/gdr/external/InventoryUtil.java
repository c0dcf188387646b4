package com.oracle.cie.gdr.external;

import java.nio.file.Path;

/**
 * Helpers over the inventory of one Oracle home.
 */
public class InventoryUtil {
    private final OracleHomeInventory inventory;

    public InventoryUtil(Path homeDir) throws InventoryException {
        this.inventory = InventoryFactory.getOracleHomeInventory(homeDir);
    }
}
