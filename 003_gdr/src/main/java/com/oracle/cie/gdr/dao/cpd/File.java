package com.oracle.cie.gdr.dao.cpd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A file of a file map: its entry in the source jar and, when it differs, its destination
 * relative to the mapped directory, and how it is replaced when patched.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class File
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "dest")
    protected String dest;
    @XmlAttribute(name = "action")
    protected String action;

    /**
     * No-argument constructor so JAXB can create the object when reading XML.
     */
    public File()
    {
    }

    public File(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getDest()
    {
        // When no dest is given the file keeps its entry name, so the destination is null only
        // when the name is.
        return dest != null ? dest : name;
    }

    /**
     * How the file is to be replaced when patched, if said.
     */
    public String getAction()
    {
        return action;
    }
}
