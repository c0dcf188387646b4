package com.oracle.cie.gdr.dao.cpd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A variable of a component: its name, its defined value (which may refer to other variables)
 * and, once resolved for an install, its resolved value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Variable
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;
    /**
     * Kept out of the XML. It holds the value for one install only and is set through
     * setResolvedValue.
     */
    @XmlTransient
    protected String resolvedValue;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isValueResolved()
    {
        // A null resolved value means not yet resolved. Setting null again marks the variable
        // unresolved.
        return resolvedValue != null;
    }

    public String getResolvedValue()
    {
        return resolvedValue;
    }

    public void setResolvedValue(String resolvedValue)
    {
        this.resolvedValue = resolvedValue;
    }
}
