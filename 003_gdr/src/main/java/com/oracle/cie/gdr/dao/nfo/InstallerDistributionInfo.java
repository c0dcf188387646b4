package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * What the installer knows of a distribution: the size of each feature set and which of its
 * components the distribution carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallerDistributionInfo extends Reference
{
    /**
     * One entry per feature set of the distribution, each with its size and components.
     */
    @XmlElement(name = "feature")
    protected List<Feature> features = new ArrayList<Feature>();

    public List<Feature> getFeatures()
    {
        return features;
    }

    /**
     * A feature set of the distribution.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Feature extends Reference
    {
        /**
         * A primitive, so an absent size attribute leaves 0.
         */
        @XmlAttribute(name = "size")
        protected long size;
        /**
         * Components not listed here have no packaged flag recorded in this object.
         */
        @XmlElement(name = "component")
        protected List<InstallerComponentInfo> components = new ArrayList<InstallerComponentInfo>();

        public long getSize()
        {
            return size;
        }

        public List<InstallerComponentInfo> getComponents()
        {
            return components;
        }
    }
}
