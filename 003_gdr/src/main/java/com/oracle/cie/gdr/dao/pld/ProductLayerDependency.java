/*
 * Names a layer that another layer depends on, by name and either a fixed version attribute or a
 * nested version-range element; JAXB reads and writes the fields directly.
 */
package com.oracle.cie.gdr.dao.pld;

import com.oracle.cie.dependency.dao.VersionRange;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A layer another layer depends on, by version or version range.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductLayerDependency
{
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    /**
     * The class does not choose between version and range, so both are written when both are set
     * and a null one is left out.
     */
    @XmlElement(name = "version-range")
    protected VersionRange versionRange;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setVersionRange(VersionRange versionRange)
    {
        this.versionRange = versionRange;
    }
}
