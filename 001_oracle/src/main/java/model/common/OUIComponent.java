package model.common;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean: a component installed in a home, with the languages it is installed in.
 */
@XmlType(name = "OUIComponent", propOrder = { "id", "name", "version", "description", "installedLanguage" })
public class OUIComponent
{
    String id;
    String name;
    String version;
    String description;
    List<String> installedLanguage;

    public String getId()
    {
        return id;
    }

    public void setId(String in)
    {
        id = in;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String in)
    {
        name = in;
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

    // Written as a wrapper holding one language element per entry. A null list writes no wrapper
    // at all, while an empty list writes an empty one.
    @XmlElement(name = "language")
    @XmlElementWrapper(name = "installedLanguages")
    public List<String> getInstalledLanguage()
    {
        return installedLanguage;
    }

    public void setInstalledLanguage(List<String> in)
    {
        // The list is stored and returned as given, not copied.
        installedLanguage = in;
    }
}
