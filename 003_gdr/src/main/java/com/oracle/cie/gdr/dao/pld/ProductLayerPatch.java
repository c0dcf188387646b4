/*
 * Holds one patch of a layer as XML attributes, namely its id, a release and two platform values,
 * and has only setters for building output.
 */
package com.oracle.cie.gdr.dao.pld;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A patch of a layer, for a release and platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductLayerPatch
{
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "aru-platform")
    protected String aruPlatform;
    /**
     * An int, so it defaults to 0 and is always written, even when never set.
     */
    @XmlAttribute(name = "oui-platform")
    protected int ouiPlatform;
    @XmlAttribute(name = "release")
    protected String release;

    public void setId(String id)
    {
        this.id = id;
    }

    public void setAruPlatform(String aruPlatform)
    {
        this.aruPlatform = aruPlatform;
    }

    public void setOuiPlatform(int ouiPlatform)
    {
        this.ouiPlatform = ouiPlatform;
    }

    public void setRelease(String release)
    {
        this.release = release;
    }
}
