/*
 * Registry entry for a distribution, holding its product families and one feature entry per
 * feature set; new feature entries inherit this entry's class loader.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A registry entry for a distribution installed in the home, with its feature sets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionInfo extends BaseInfoReference
{
    @XmlElement(name = "product-family")
    protected List<String> productFamilies = new ArrayList<String>();
    @XmlElement(name = "feature")
    protected List<FeatureInfo> features = new ArrayList<FeatureInfo>();

    protected DistributionInfo()
    {
    }

    public DistributionInfo(ClassLoader classLoader, String name, String version)
    {
        super(classLoader, name, version);
    }

    public List<FeatureInfo> getFeatures()
    {
        return features;
    }

    public void addFeature(FeatureInfo feature)
    {
        features.add(feature);
    }

    /**
     * Adds a new entry for the feature set and returns it.
     */
    public FeatureInfo addFeature(FeatureSet feature)
    {
        // Starts the feature entry from the set's name and version only, so it is notinstalled and
        // has no sessions or components.
        FeatureInfo info = new FeatureInfo(classLoader, feature.getName(), feature.getVersion());
        features.add(info);
        return info;
    }

    public void removeFeatureInfo(FeatureInfo feature)
    {
        // Removes the first entry equal by class, name and version, which need not be the same
        // object.
        features.remove(feature);
    }

    public List<String> getProductFamilies()
    {
        return productFamilies;
    }

    public void setProductFamiliesStrings(Collection<String> productFamilies)
    {
        // Copies the collection, so the caller's collection stays separate.
        this.productFamilies = new ArrayList<String>(productFamilies);
    }
}
