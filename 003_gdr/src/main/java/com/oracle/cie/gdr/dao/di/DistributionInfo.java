/*
 * Binds a distribution-info document into its name, version and lists of properties, product
 * families and patches, each in document order and starting empty, so absent elements read as
 * empty lists. Getters return the bound lists themselves, so changes through them change this
 * object. Properties carry their own group and are not merged by name: the same name may appear
 * several times, and choosing among them is left to whoever reads the list.
 */
package com.oracle.cie.gdr.dao.di;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a ship home says of one of its distributions (distribution-info): properties in groups
 * (a property may be given several times) and the product families to install.
 */
@XmlRootElement(name = "distribution-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionInfo
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlElement(name = "property")
    protected List<Property> properties = new ArrayList<Property>();
    @XmlElement(name = "product-family")
    protected List<String> productFamilies = new ArrayList<String>();
    @XmlElement(name = "patch")
    protected List<Patch> patches = new ArrayList<Patch>();

    /**
     * Used when unmarshalling; name and version stay null until the attributes are read.
     */
    public DistributionInfo()
    {
    }

    /**
     * Sets only name and version; the lists start empty and are filled through their getters.
     */
    public DistributionInfo(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public List<Property> getProperties()
    {
        return properties;
    }

    public List<String> getProductFamilies()
    {
        return productFamilies;
    }

    /**
     * The patches installs of the distribution are to take.
     */
    public List<Patch> getPatches()
    {
        return patches;
    }

    /**
     * A property of a group.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Property
    {
        /**
         * Group and value are optional and read as null when their attributes are absent, while
         * name is required.
         */
        @XmlAttribute(name = "group")
        protected String group;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "value")
        protected String value;

        public String getGroup()
        {
            return group;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }
    }
}
