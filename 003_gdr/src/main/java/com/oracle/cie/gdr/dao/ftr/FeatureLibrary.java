/*
 * Holds one library element of a feature set: its identity, type, visibility, symbol, target
 * locations, size and the includes it is built from. Getters give defaults for absent attributes,
 * so callers need not test for null. setSize is the only setter, which makes size the one value
 * that can change after reading.
 */
package com.oracle.cie.gdr.dao.ftr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A library a feature set generates from the libraries it includes, at locations under the
 * directory of a symbol.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureLibrary
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "visibility")
    protected String visibility;
    @XmlAttribute(name = "symbol")
    protected String symbol;
    @XmlElement(name = "location")
    protected List<String> locations = new ArrayList<String>();
    @XmlAttribute(name = "size")
    protected Long size;
    @XmlElement(name = "include")
    protected List<FeatureLibraryInclude> includes = new ArrayList<FeatureLibraryInclude>();

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getType()
    {
        return type;
    }

    public String getVisibility()
    {
        // An absent visibility attribute reads as "public".
        return visibility != null ? visibility : "public";
    }

    public String getSymbol()
    {
        return symbol;
    }

    /**
     * The places (relative to the symbol's directory) the library is made in.
     */
    public Set<String> getLocation()
    {
        // Returns a new set on each call. Duplicates are dropped in first-seen order, so [lib,
        // lib, ext] gives {lib, ext}, and changing the result leaves the list as read.
        return new LinkedHashSet<String>(locations);
    }

    public long getSize()
    {
        // An absent size attribute reads as 0.
        return size != null ? size : 0L;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public List<FeatureLibraryInclude> getIncludes()
    {
        return includes;
    }

    @Override
    public String toString()
    {
        // A missing version prints as null, for example mylib:null.
        return name + ":" + version;
    }
}
