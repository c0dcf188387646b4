/*
 * Records one distribution of a layer for XML: name, version or version range, platforms, install
 * type and JDK details. The class has only setters, so values go one way, from the code that
 * builds it into the written file.
 */
package com.oracle.cie.gdr.dao.pld;

import com.oracle.cie.dependency.dao.VersionRange;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A distribution of a layer, with the install type to use, its platforms and whether it is a JDK.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductLayerDistribution
{
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    /**
     * A child element, unlike the other fields, which are all attributes.
     */
    @XmlElement(name = "version-range")
    protected VersionRange versionRange;
    /**
     * The generic and jdk flags are primitives, so they are always written, as false when never
     * set.
     */
    @XmlAttribute(name = "generic")
    protected boolean generic;
    @XmlAttribute(name = "platforms")
    protected String platforms;
    @XmlAttribute(name = "jdk")
    protected boolean jdk;
    /**
     * Written only when not null; the code does not tie it to the jdk flag.
     */
    @XmlAttribute(name = "jdk-path")
    protected String jdkPath;
    @XmlAttribute(name = "install-type")
    protected String installType;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setVersionRange(VersionRange versionRange)
    {
        this.versionRange = versionRange;
    }

    public void setGeneric(boolean generic)
    {
        this.generic = generic;
    }

    public void setPlatforms(String platforms)
    {
        this.platforms = platforms;
    }

    public void setJdk(boolean jdk)
    {
        this.jdk = jdk;
    }

    public void setJdkPath(String jdkPath)
    {
        this.jdkPath = jdkPath;
    }

    public void setInstallType(String installType)
    {
        this.installType = installType;
    }
}
