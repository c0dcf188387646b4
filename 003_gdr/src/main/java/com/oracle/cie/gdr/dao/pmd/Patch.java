package com.oracle.cie.gdr.dao.pmd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A patch of a patch-metadata file: id, release and platform (which name its archive), and what
 * it fixes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Patch
{
    /**
     * Values here come from unmarshalling the metadata file; any attribute absent from the file
     * reads as null.
     */
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "release")
    protected String release;
    @XmlAttribute(name = "aru-platform")
    protected String aruPlatform;
    @XmlAttribute(name = "description")
    protected String description;

    public String getId()
    {
        return id;
    }

    /**
     * Release and platform are kept as the raw strings from the file.
     */
    public String getRelease()
    {
        return release;
    }

    public String getAruPlatform()
    {
        return aruPlatform;
    }

    public String getDescription()
    {
        return description;
    }
}
