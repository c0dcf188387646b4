package model.common;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean: an Oracle home, its central inventory and its patching model.
 */
@XmlType(name = "OracleHome", propOrder = { "path", "inventoryLocation", "patchingModel" })
public class OracleHome
{
    // All three are plain strings with no checking, null until set; a null one is left out when
    // the home is written.
    String path;
    String inventoryLocation;
    String patchingModel;

    public String getPath()
    {
        return path;
    }

    public void setPath(String in)
    {
        path = in;
    }

    public String getInventoryLocation()
    {
        return inventoryLocation;
    }

    public void setInventoryLocation(String in)
    {
        inventoryLocation = in;
    }

    public String getPatchingModel()
    {
        return patchingModel;
    }

    public void setPatchingModel(String in)
    {
        patchingModel = in;
    }
}
