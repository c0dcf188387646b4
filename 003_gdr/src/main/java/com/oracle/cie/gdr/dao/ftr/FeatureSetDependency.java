/*
 * Holds a feature-set-dependency document: the name and version of the feature set it belongs to,
 * plus the dependency element. Once attached with FeatureSet.setFeatureSetDependency, its
 * dependency takes the place of the one inside the definition.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.dependency.dao.Dependency;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The dependency of a feature set kept apart from its definition (feature-set-dependency).
 */
@XmlRootElement(name = "feature-set-dependency")
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureSetDependency
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlElement(name = "dependency")
    protected Dependency dependency;

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public Dependency getDependency()
    {
        // Null when the document has no dependency element.
        return dependency;
    }

    public DataHandler getDataHandler()
    {
        // Returns a new handler on each call, wrapping this object.
        return new DataHandler(this);
    }
}
