package com.oracle.cie.gdr.dao.dbd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An install type of a distribution: a named choice of what to install.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallType
{
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Used by JAXB when reading. The name then comes from the required name attribute.
     */
    public InstallType()
    {
    }

    public InstallType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
