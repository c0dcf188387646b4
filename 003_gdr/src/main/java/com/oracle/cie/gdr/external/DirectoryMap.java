package com.oracle.cie.gdr.external;

import java.util.List;

/**
 * Maps directory symbols to directories.
 */
public interface DirectoryMap {
    /**
     * Returns the mappings of the given symbols.
     */
    List<Mapping> getMappings(String[] symbols) throws InventoryException;

    /**
     * Returns all mappings of the map.
     */
    List<Mapping> getMappings() throws InventoryException;
}
