package com.oracle.cie.gdr.dao.cpd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Entries of a jar taken into a library: one entry, or with a trailing / or * those under it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Selection
{
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Returned as written, with any trailing / or * still on it.
     */
    public String getName()
    {
        return name;
    }
}
