/*
 * Binds a feature-set-group element: an optional name and its feature-set references, in document
 * order.
 */
package com.oracle.cie.gdr.dao.dbd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named group of the feature sets of a distribution.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureSetGroup
{
    @XmlAttribute(name = "name")
    protected String name;
    @XmlElement(name = "feature-set")
    protected List<FeatureSetReference> features = new ArrayList<FeatureSetReference>();

    public FeatureSetGroup()
    {
    }

    /**
     * Wraps the given list itself, not a copy, and leaves the name null; Distribution uses this to
     * present feature sets listed outside any group as a first, unnamed group.
     */
    public FeatureSetGroup(List<FeatureSetReference> features)
    {
        this.features = features;
    }

    public String getName()
    {
        return name;
    }

    public List<FeatureSetReference> getFeatures()
    {
        return features;
    }
}
