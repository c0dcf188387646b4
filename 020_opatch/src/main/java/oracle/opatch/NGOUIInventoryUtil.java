/*
 * Finds which directories the installed distributions of one next-generation Oracle home map a
 * given symbol to. The home path is fixed when the object is built, and the inventory is fetched
 * again on each query.
 */
package oracle.opatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.Mapping;
import com.oracle.cie.gdr.external.OracleHomeInventory;

/**
 * Questions on the inventory of one next-generation Oracle home.
 */
public class NGOUIInventoryUtil
{
    private final String oracleHomePath;

    public NGOUIInventoryUtil(String oracleHomePath)
    {
        this.oracleHomePath = oracleHomePath;
    }

    /** The directories the installed distributions map the component's symbol to. */
    public Set getProductDirectories(String name, String version, String symbol)
    {
        // A set keeps each directory once, even when several distributions map the symbol to the
        // same place. It comes back empty when no distribution maps the symbol.
        Set<String> dirs = new HashSet<String>();
        try
        {
            OracleHomeInventory inv = NGOUIInventoryFactory.getOracleHomeInventory(oracleHomePath);
            for (Distribution d : inv.getInstalledDistributions())
            {
                List<Mapping> mappings = d.getDirectoryMap().getMappings(new String[] { symbol });
                // A distribution with no mappings for the symbol adds nothing.
                if (mappings == null)
                    continue;
                for (Mapping m : mappings)
                    dirs.add(m.getDirectory());
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the inventory is rethrown unchecked with the home path.
            // The name and version are used only in this message.
            throw new RuntimeException("Cannot read the inventory of \"" + oracleHomePath
                                       + "\" for component " + name + " " + version + ": "
                                       + e.getMessage(), e);
        }
        return dirs;
    }
}
