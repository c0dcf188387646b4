package model.common;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean: an item known by id, with an optional version and description (a bug, a platform,
 * a component).
 */
@XmlType(name = "FlexibleDataType", propOrder = { "id", "version", "description", "hostName" })
public class FlexibleDataType
{
    // Each field may stay null, and a null one is left out of the written XML. The element order
    // comes from propOrder, not from field order.
    String id;
    String version;
    String description;
    String hostName;

    public String getId()
    {
        return id;
    }

    public void setId(String in)
    {
        id = in;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String in)
    {
        version = in;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String in)
    {
        description = in;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String in)
    {
        hostName = in;
    }
}
