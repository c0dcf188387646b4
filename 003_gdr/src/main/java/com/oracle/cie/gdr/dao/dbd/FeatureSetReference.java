/*
 * Refers to a feature set by name and version, bound under the featureSetReference type; the class
 * holds no state of its own, and each constructor only passes its arguments to Reference.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.gdr.dao.cmn.Reference;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A distribution's reference to a feature set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featureSetReference")
public class FeatureSetReference extends Reference
{
    public FeatureSetReference()
    {
    }

    public FeatureSetReference(String name, String version)
    {
        super(name, version);
    }

    public FeatureSetReference(String name, String version, ClassLoader classLoader)
    {
        super(name, version, classLoader);
    }
}
