package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A jar (path relative to the library's product home) that goes into a library: exploded (its
 * entries copied, those selected if any, under the jar's name when includeParent) or referenced.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LibraryEntry
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "explode")
    protected Boolean explode;
    @XmlAttribute(name = "include-parent")
    protected Boolean includeParent;
    @XmlElement(name = "include")
    protected List<Selection> includes = new ArrayList<Selection>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isExplode()
    {
        // An entry explodes unless explode="false" is given. An absent attribute counts as true.
        return explode == null || explode;
    }

    /**
     * After either setter the flag is explicit and no longer falls back to its default.
     */
    public void setExplode(boolean explode)
    {
        this.explode = explode;
    }

    public boolean isIncludeParent()
    {
        // Unlike explode, an absent include-parent attribute counts as false.
        return includeParent != null && includeParent;
    }

    public void setIncludeParent(boolean includeParent)
    {
        this.includeParent = includeParent;
    }

    public List<Selection> getIncludes()
    {
        return includes;
    }
}
