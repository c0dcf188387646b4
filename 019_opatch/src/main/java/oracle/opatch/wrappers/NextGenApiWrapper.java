/*
 * Declares the one call that opens the inventory of an Oracle Home through the next-generation
 * installer library; it fails with InventoryException.
 */
package oracle.opatch.wrappers;

import java.nio.file.Path;

import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;

/**
 * Calls into the next-generation installer inventory.
 */
public interface NextGenApiWrapper
{
    OracleHomeInventory getOracleHomeInventory(Path homeDir) throws InventoryException;
}
