package com.oracle.cie.gdr.dao.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A patch (by its bug) that a distribution info asks installs to take, for one platform or, with
 * no platform, for all.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Patch
{
    /**
     * Required in the XML; this is the only identity a patch has here.
     */
    @XmlAttribute(name = "bug", required = true)
    protected String bug;
    /**
     * Null means the patch applies to every platform, and getPlatform returns that null unchanged.
     */
    @XmlAttribute(name = "platform")
    protected Integer platform;

    public String getBug()
    {
        return bug;
    }

    public Integer getPlatform()
    {
        return platform;
    }
}
