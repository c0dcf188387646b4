package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The files a component installs under one directory symbol: the entries of its source jar (a
 * file of the component archive), optionally limited to platforms and locales (comma separated
 * lists). Listed files override the destination of single entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileMap
{
    @XmlAttribute(name = "symbol", required = true)
    protected String symbol;
    @XmlAttribute(name = "source")
    protected String source;
    @XmlAttribute(name = "platforms")
    protected String platforms;
    @XmlAttribute(name = "locales")
    protected String locales;
    @XmlAttribute(name = "patch")
    protected String patch;
    @XmlElement(name = "file")
    protected List<File> files = new ArrayList<File>();
    /**
     * Not read from or written to the XML. It stays true unless a caller sets it.
     */
    @XmlTransient
    protected boolean packaged = true;

    public String getSymbol()
    {
        return symbol;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Builds a new set on each call, so changing it leaves the attribute as it is.
     */
    public Set<String> getPlatforms()
    {
        return split(platforms);
    }

    public Set<String> getLocales()
    {
        return split(locales);
    }

    /**
     * Whether the file map was added by a patch (getPatch is its id).
     */
    public boolean isPatch()
    {
        return patch != null;
    }

    public String getPatch()
    {
        return patch;
    }

    public List<File> getFiles()
    {
        return files;
    }

    public boolean isPackaged()
    {
        return packaged;
    }

    public void setPackaged(boolean packaged)
    {
        this.packaged = packaged;
    }

    /**
     * Splits a comma separated list into trimmed, non-blank values in first-seen order, dropping
     * duplicates. A null or blank list gives an empty set. For example " linux, win ,,linux" gives
     * [linux, win].
     */
    private static Set<String> split(String list)
    {
        Set<String> set = new LinkedHashSet<String>();
        if (list != null)
        {
            for (String s : list.split(","))
            {
                if (!s.trim().isEmpty())
                {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    @Override
    public String toString()
    {
        return "file-map " + symbol + " " + source;
    }
}
