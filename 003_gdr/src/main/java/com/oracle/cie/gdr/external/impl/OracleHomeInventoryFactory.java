/*
 * Builds a new OracleHomeInventoryImpl for each home passed in, with no caching at this level. The
 * class and its method are package-private.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;

/**
 * Makes the inventories of homes.
 */
class OracleHomeInventoryFactory
{
    OracleHomeInventory createInventory(Home home) throws InventoryException
    {
        return new OracleHomeInventoryImpl(home);
    }
}
