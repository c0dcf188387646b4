package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * The inventory of an Oracle home: what is installed in it.
 */
public interface OracleHomeInventory {
    Collection<Distribution> getInstalledDistributions() throws InventoryException;

    Collection<Component> getInstalledComponents() throws InventoryException;

    Collection<Component> getComponents() throws InventoryException;
}
