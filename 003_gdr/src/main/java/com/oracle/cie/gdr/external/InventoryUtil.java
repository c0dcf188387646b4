package com.oracle.cie.gdr.external;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers over the inventory of one Oracle home.
 */
public class InventoryUtil {
    private final Path homeDir;
    private final OracleHomeInventory inventory;

    public InventoryUtil(File homeDir) throws InventoryException {
        this(homeDir.toPath());
    }

    public InventoryUtil(Path homeDir) throws InventoryException {
        this.homeDir = homeDir;
        // Fails here, not on first use, when no inventory implementation is available.
        this.inventory = InventoryFactory.getOracleHomeInventory(homeDir);
    }

    /**
     * The directories, relative to the home, that the installed distributions map their
     * directory symbols to; with topLevelOnly, only the first folder of each (e.g. "oracle_common"
     * for "oracle_common/modules").
     */
    public Set<String> getProductDirectories(boolean topLevelOnly) throws InventoryException {
        Set<String> dirs = new TreeSet<String>();
        // Absolute and normalized so that mappings with ".." or absolute paths compare correctly
        // with startsWith.
        Path home = homeDir.toAbsolutePath().normalize();
        for (Distribution distribution : inventory.getInstalledDistributions()) {
            if (distribution.getDirectoryMap() == null) {
                continue;
            }
            for (Mapping mapping : distribution.getDirectoryMap().getMappings()) {
                if (mapping.getDirectory() == null || mapping.getDirectory().isEmpty()) {
                    continue;
                }
                Path dir = home.resolve(mapping.getDirectory()).normalize();
                // Skips directories outside the home and the home itself, e.g. "../x" or ".".
                if (!dir.startsWith(home) || dir.equals(home)) {
                    continue;
                }
                Path rel = home.relativize(dir);
                // Separators become '/' so results read the same on every platform; the TreeSet
                // sorts them and drops duplicates.
                dirs.add((topLevelOnly ? rel.getName(0) : rel).toString().replace(File.separatorChar, '/'));
            }
        }
        return dirs;
    }
}
