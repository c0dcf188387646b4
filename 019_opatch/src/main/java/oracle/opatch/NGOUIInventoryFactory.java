/*
 * Opens an Oracle home's inventory through the external InventoryFactory, or builds an
 * NGOUIInventoryUtil, from the same home path.
 */
package oracle.opatch;

import java.io.File;

import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;

/**
 * Access to the inventory of a next-generation (NextGen) Oracle home.
 */
public class NGOUIInventoryFactory
{
    public static OracleHomeInventory getOracleHomeInventory(String oracleHomePath) throws Exception
    {
        // Failures from the factory reach the caller unwrapped.
        return InventoryFactory.getOracleHomeInventory(new File(oracleHomePath));
    }

    public static NGOUIInventoryUtil getInventoryUtil(String oracleHomePath)
    {
        return new NGOUIInventoryUtil(oracleHomePath);
    }
}
