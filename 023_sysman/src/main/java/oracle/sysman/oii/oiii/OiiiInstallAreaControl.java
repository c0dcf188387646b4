package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;

/**
 * Access to one central inventory folder. One instance per folder is kept until reset().
 */
public class OiiiInstallAreaControl extends OiiiTargetAreaControl
{
    /**
     * Guarded by the class lock: every static method that touches the map is synchronized.
     */
    private static final Map<String, OiiiInstallAreaControl> areas = new HashMap<String, OiiiInstallAreaControl>();

    private String areaRoot;
    private OiiiInstallInventory installInventory;

    private OiiiInstallAreaControl(String areaRoot) throws IOException
    {
        this.areaRoot = areaRoot;
        this.installInventory = new OiiiInstallInventory(areaRoot);
    }

    /**
     * The control of the central inventory in that folder, reading its inventory.xml the first
     * time; fails when the folder holds no central inventory.
     */
    public static synchronized OiiiInstallAreaControl getInstance(String inventoryLocation) throws IOException
    {
        // The key is absolute and normalized, so "inv/../inv" and "inv" share one instance; links
        // are not resolved, so two link paths give two instances.
        String root = Paths.get(inventoryLocation).toAbsolutePath().normalize().toString();
        OiiiInstallAreaControl area = areas.get(root);
        if (area == null)
        {
            // If reading the inventory throws, nothing is cached and the next call tries again.
            area = new OiiiInstallAreaControl(root);
            areas.put(root, area);
        }
        return area;
    }

    /**
     * As getInstance, first writing an empty central inventory (no homes) there when the folder
     * holds none.
     */
    public static synchronized OiiiInstallAreaControl getOrCreateInstance(String inventoryLocation) throws IOException
    {
        // The file is created under the class lock before lookup. An instance already cached is
        // returned without reading the folder again.
        OiiiInstallInventory.createIfMissing(Paths.get(inventoryLocation).toAbsolutePath().normalize());
        return getInstance(inventoryLocation);
    }

    /**
     * Forgets every loaded inventory, so the next getInstance reads the files again.
     */
    public static synchronized void reset()
    {
        // Instances handed out earlier stay usable but are no longer shared; the next getInstance
        // builds a new one.
        areas.clear();
    }

    /**
     * The properties file of a home: &lt;home&gt;/inventory/ContentsXML/oraclehomeproperties.xml.
     */
    public static String getOHPropertiesFileLoc(String oracleHomeLocation)
    {
        // The home path is used as given; "/u01/oh/" yields a doubled separator.
        return oracleHomeLocation + File.separator + "inventory" + File.separator + "ContentsXML"
               + File.separator + "oraclehomeproperties.xml";
    }

    public String getAreaRoot()
    {
        return areaRoot;
    }

    /**
     * The inventory folder of the home of that index: &lt;home&gt;/inventory; null for no such home.
     */
    public String getInventoryLocForHome(int homeIndex)
    {
        OiiiOracleHomeInfo home = installInventory.getHomeInfo(homeIndex);
        // No home at that index gives null.
        return home == null ? null : home.getLocation() + File.separator + "inventory";
    }

    /**
     * Where a component is recorded, relative to the home inventory: every component of a home is
     * in its ContentsXML/comps.xml.
     */
    public String getXMLCompRelativeLoc(OiiiCompInstallID compID, int homeIndex)
    {
        // Neither argument changes the result.
        return "ContentsXML" + File.separator + "comps.xml";
    }

    public OiiiInstallInventory getInstallInventory()
    {
        return installInventory;
    }

    /**
     * Writes the central inventory and the home inventories changed through getInstallInventory().
     */
    public void saveInstallInventory() throws IOException, OiifbCancelException
    {
        // Each call writes the whole inventory, not just what changed since the last save.
        installInventory.save();
    }
}
