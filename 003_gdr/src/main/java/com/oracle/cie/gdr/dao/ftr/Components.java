/*
 * Holds one components element of a feature set: an optional constraint string and the component
 * references inside it, in document order. The getter returns the live list, so changes to it
 * change the group. FeatureSet.getComponentReferences reads these lists to build its flat list.
 */
package com.oracle.cie.gdr.dao.ftr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A group of components of a feature set, with a constraint on them (e.g. "choice": one of them).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Components
{
    @XmlAttribute(name = "constraint")
    protected String constraint;
    @XmlElement(name = "component")
    protected List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();

    public String getConstraint()
    {
        // Null when the attribute is absent.
        return constraint;
    }

    public void setConstraint(String constraint)
    {
        this.constraint = constraint;
    }

    public List<ComponentReference> getComponentReferences()
    {
        return componentReferences;
    }

    public void setComponentReferences(List<ComponentReference> componentReferences)
    {
        this.componentReferences = componentReferences;
    }
}
