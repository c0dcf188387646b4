package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.gdr.dao.cmn.ResourceBundleHolder;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A distribution definition (distribution-def): name, version, its directory map and the feature
 * sets it delivers (feature-set, or in named groups feature-set-group). Two distributions are equal when name and version are.
 */
@XmlRootElement(name = "distribution-def")
@XmlAccessorType(XmlAccessType.FIELD)
public class Distribution implements com.oracle.cie.gdr.external.Distribution, ResourceBundleHolder
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlElement(name = "directory-map")
    protected DirectoryMap directoryMap;
    @XmlElement(name = "feature-set")
    protected List<FeatureSetReference> featureSets = new ArrayList<FeatureSetReference>();
    @XmlElement(name = "feature-set-group")
    protected List<FeatureSetGroup> featureSetGroups = new ArrayList<FeatureSetGroup>();
    @XmlAttribute(name = "pom-gen")
    protected Boolean pomGen;
    /**
     * Not part of the XML. It is only set through setResourceBundleInfo.
     */
    @XmlTransient
    protected ResourceBundleInfo resourceBundleInfo;

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public DirectoryMap getDirectoryMap()
    {
        return directoryMap;
    }

    public void setDirectoryMap(DirectoryMap directoryMap)
    {
        this.directoryMap = directoryMap;
    }

    /**
     * The groups of feature sets; feature sets listed outside a group form a first, unnamed one.
     */
    public List<FeatureSetGroup> getFeatureSetGroups()
    {
        // Without ungrouped feature sets, the live group list is returned as is.
        if (featureSets.isEmpty())
        {
            return featureSetGroups;
        }
        // Builds a new list whose first group is unnamed and wraps the live featureSets list,
        // followed by the named groups. For example, two ungrouped sets and groups A and B give
        // [unnamed(2 sets), A, B].
        List<FeatureSetGroup> groups = new ArrayList<FeatureSetGroup>();
        groups.add(new FeatureSetGroup(featureSets));
        groups.addAll(featureSetGroups);
        return groups;
    }

    /**
     * Whether installs of the distribution generate the Maven POMs of its libraries.
     */
    public boolean hasPomGen()
    {
        // pom-gen is off unless it is given as true.
        return pomGen != null && pomGen;
    }

    public ResourceBundleInfo getResourceBundleInfo()
    {
        return resourceBundleInfo;
    }

    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
    {
        this.resourceBundleInfo = resourceBundleInfo;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality uses only name and version, so the directory map, feature sets and bundle info
        // don't count. Keep this and hashCode on the same fields.
        return o instanceof Distribution && java.util.Objects.equals(name, ((Distribution) o).name)
            && java.util.Objects.equals(version, ((Distribution) o).version);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(name, version);
    }

    @Override
    public String toString()
    {
        // Shows "name:version", the same fields equality uses.
        return name + ":" + version;
    }
}
