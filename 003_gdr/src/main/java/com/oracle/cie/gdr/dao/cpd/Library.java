package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A library a component contributes to: name, version, type (the kind of library handler), the
 * visibility of its entries ("none" hides it), its size and the jars it takes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Library
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "visibility")
    protected String visibility;
    @XmlAttribute(name = "size")
    protected Long size;
    @XmlAttribute(name = "symbol")
    protected String symbol;
    @XmlElement(name = "entry")
    protected List<LibraryEntry> entries = new ArrayList<LibraryEntry>();

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getType()
    {
        return type;
    }

    public String getVisibility()
    {
        // An absent visibility attribute counts as "public".
        return visibility != null ? visibility : "public";
    }

    /**
     * The directory symbol of the library's product home (its jars are relative to it).
     */
    public String getSymbol()
    {
        return symbol;
    }

    public List<LibraryEntry> getEntries()
    {
        return entries;
    }

    public long getSize()
    {
        // An absent size counts as 0, so sizes can be summed without null checks.
        return size != null ? size : 0L;
    }

    @Override
    public String toString()
    {
        // Shows "name:version". An absent version shows as "null".
        return name + ":" + version;
    }
}
