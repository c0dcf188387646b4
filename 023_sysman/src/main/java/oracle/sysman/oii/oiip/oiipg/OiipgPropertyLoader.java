package oracle.sysman.oii.oiip.oiipg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Finds the central inventory through the inventory pointer file (oraInst.loc), a properties
 * file whose inventory_loc entry names the inventory folder.
 */
public class OiipgPropertyLoader
{
    /**
     * The pointer file to use: the one set in the system property oracle.installer.invPtrLoc
     * (for example by -invPtrLoc), else the platform default.
     */
    public static String getUnixPtrFileLoc()
    {
        String ptr = System.getProperty("oracle.installer.invPtrLoc");
        // An empty property counts as unset.
        if (ptr != null && ptr.length() > 0)
        {
            return ptr;
        }
        // Solaris reports itself as SunOS, and both it and HP-UX keep the file under
        // /var/opt/oracle.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("sunos") || os.startsWith("hp-ux"))
        {
            return "/var/opt/oracle/oraInst.loc";
        }
        return "/etc/oraInst.loc";
    }

    public String getLocationFileLoc()
    {
        return getLocationFileLoc(getUnixPtrFileLoc());
    }

    /**
     * The inventory_loc of the pointer file; a relative value is taken from the folder of the
     * pointer file. Null when the file cannot be read or has no inventory_loc.
     */
    public String getLocationFileLoc(String ptrFile)
    {
        if (ptrFile == null || ptrFile.length() == 0)
        {
            return null;
        }
        Path ptr = Paths.get(ptrFile).toAbsolutePath();
        Properties prop = new Properties();
        try (InputStream in = Files.newInputStream(ptr))
        {
            // The file is read in properties format, where backslashes are escapes, so
            // Windows-style paths must double them.
            prop.load(in);
        }
        catch (IOException e)
        {
            return null;
        }
        String loc = prop.getProperty("inventory_loc");
        if (loc == null || loc.trim().length() == 0)
        {
            return null;
        }
        // e.g. pointer /etc/oraInst.loc with inventory_loc ../u01/oraInventory gives
        // /u01/oraInventory; an absolute value is kept, only normalized.
        return ptr.getParent().resolve(loc.trim()).normalize().toString();
    }
}
