/*
 * Holds the external-deps element: one feature reference per feature element, each naming the
 * distributions that can supply it.
 */
package com.oracle.cie.gdr.dao.nfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The feature sets a distribution needs from other distributions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalDeps
{
    @XmlElement(name = "feature")
    protected List<ExternalFeatureReference> features = new ArrayList<ExternalFeatureReference>();

    public List<ExternalFeatureReference> getFeatures()
    {
        // Returns the live list. It starts empty, so a document with no feature elements gives an
        // empty list.
        return features;
    }
}
