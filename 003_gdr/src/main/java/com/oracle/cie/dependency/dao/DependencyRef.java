package com.oracle.cie.dependency.dao;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A required item: a name with an exact version, or with version ranges.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DependencyRef
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlElement(name = "version-range")
    protected List<VersionRange> versionRanges = new ArrayList<VersionRange>();

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * An empty version attribute still counts as set; only an absent one is null.
     */
    public boolean isSetVersion()
    {
        return version != null;
    }

    public List<VersionRange> getVersionRanges()
    {
        return versionRanges;
    }

    @Override
    public String toString()
    {
        // Prints name:version, such as foo:1.2; with only ranges given, the version part reads
        // null.
        return name + ":" + version;
    }
}
