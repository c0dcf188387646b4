package oracle.sysman.oii.oiii;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A home registered in the central inventory (inventory.xml: name, location, index, CRS flag).
 * GUID, ARU platform and further properties come from the home's own oraclehomeproperties.xml,
 * read on first use; a home without that file has none of them.
 */
public class OiiiOracleHomeInfo
{
    private String name;
    private String location;
    private Integer index;
    private boolean crs;
    /**
     * Package-visible, like refHomes and nodes, so code in this package sets them after
     * construction; unlike the properties below, they are not loaded on demand.
     */
    int homeType;
    Vector<String> refHomes = new Vector<String>();
    List<String> nodes = new ArrayList<String>();

    private boolean propsLoaded = false;
    private String guid;
    private Integer aruId;
    private String aruDescription;
    private Map<String, String> properties = new HashMap<String, String>();

    OiiiOracleHomeInfo(String name, String location, int index, boolean crs)
    {
        this.name = name;
        this.location = location;
        this.index = Integer.valueOf(index);
        this.crs = crs;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The absolute location of the home.
     */
    public String getLocation()
    {
        return location;
    }

    public Integer getIndex()
    {
        return index;
    }

    public boolean isCRSHome()
    {
        return crs;
    }

    /**
     * 0 for an Oracle home (TYPE "O" in the inventory), 1 for any other kind.
     */
    public int getHomeType()
    {
        return homeType;
    }

    public static String getHomeTypeString(int homeType)
    {
        // Only 0 is told apart; every other value reads as plain "home".
        return homeType == 0 ? "Oracle home" : "home";
    }

    /**
     * The locations of the homes that depend on this one (REFHOMELIST).
     */
    public Vector<String> getRefHomeList()
    {
        return refHomes;
    }

    /**
     * The cluster nodes of the home (NODE_LIST); empty for a home of one node.
     */
    public List<String> getNodeList()
    {
        return nodes;
    }

    public String getGUID()
    {
        loadProperties();
        return guid;
    }

    public Integer getARUID()
    {
        loadProperties();
        return aruId;
    }

    public String getARUIDDescription()
    {
        loadProperties();
        return aruDescription;
    }

    /**
     * The node of a cluster home this inventory belongs to (property LOCAL_NODE); null otherwise.
     */
    public String getLocalNode()
    {
        return getAdditionalOracleHomeProperty("LOCAL_NODE");
    }

    /**
     * A PROPERTY of the home's properties file, by NAME; null when not set.
     */
    public String getAdditionalOracleHomeProperty(String propertyName)
    {
        loadProperties();
        return properties.get(propertyName);
    }

    private synchronized void loadProperties()
    {
        // The method is synchronized, so threads calling the getters at the same time read the
        // file only once.
        if (propsLoaded)
        {
            return;
        }
        // Set before reading, so the file is tried at most once, even when it is missing or
        // reading it throws.
        propsLoaded = true;
        String file = OiiiInstallAreaControl.getOHPropertiesFileLoc(location);
        // With no properties file, guid, aruId and aruDescription stay null and every property
        // lookup gives null.
        if (!Files.isRegularFile(Paths.get(file)))
        {
            return;
        }
        Document doc = OiiiInstallInventory.parse(Paths.get(file));
        Element root = doc.getDocumentElement();
        guid = OiiiInstallInventory.childText(root, "GUID");
        Element aru = OiiiInstallInventory.child(root, "ARU_PLATFORM_INFO");
        if (aru != null)
        {
            String id = OiiiInstallInventory.childText(aru, "ARU_ID");
            // ARU_ID is trimmed before parsing; a value that is not an integer throws
            // NumberFormatException.
            aruId = (id == null) ? null : Integer.valueOf(id.trim());
            aruDescription = OiiiInstallInventory.childText(aru, "ARU_ID_DESCRIPTION");
        }
        Element list = OiiiInstallInventory.child(root, "PROPERTY_LIST");
        if (list != null)
        {
            for (Element prop : OiiiInstallInventory.children(list, "PROPERTY"))
            {
                // A NAME given twice keeps its last VAL.
                properties.put(prop.getAttribute("NAME"), prop.getAttribute("VAL"));
            }
        }
    }
}
