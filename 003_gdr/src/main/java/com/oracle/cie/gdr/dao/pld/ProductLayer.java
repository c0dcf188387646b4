/*
 * Describes one product layer for XML, with name, version, directory name and uuid as attributes
 * and its distributions, dependencies and patches as repeated child elements. Builders fill it
 * through setters, only name, version and dependencies have getters, and JAXB reads the fields
 * directly when it writes.
 */
package com.oracle.cie.gdr.dao.pld;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A layer of a product: its distributions, the layers it depends on and its patches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductLayer
{
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "directory-name")
    protected String directoryName;
    @XmlAttribute(name = "uuid")
    protected String uuid;
    /**
     * Each list starts empty, so a layer with no entries writes none of those elements.
     */
    @XmlElement(name = "distribution")
    protected List<ProductLayerDistribution> distributions = new ArrayList<ProductLayerDistribution>();
    @XmlElement(name = "dependency")
    protected List<ProductLayerDependency> dependencies = new ArrayList<ProductLayerDependency>();
    @XmlElement(name = "patch")
    protected List<ProductLayerPatch> patches = new ArrayList<ProductLayerPatch>();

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

    public void setDirectoryName(String directoryName)
    {
        this.directoryName = directoryName;
    }

    public void setUUID(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes show up in the
     * XML.
     */
    public void setDistributions(List<ProductLayerDistribution> distributions)
    {
        this.distributions = distributions;
    }

    public List<ProductLayerDependency> getDependencies()
    {
        // Live list, so changes to it reach the XML.
        return dependencies;
    }

    public void setDependencies(List<ProductLayerDependency> dependencies)
    {
        this.dependencies = dependencies;
    }

    public void setPatches(List<ProductLayerPatch> patches)
    {
        this.patches = patches;
    }
}
