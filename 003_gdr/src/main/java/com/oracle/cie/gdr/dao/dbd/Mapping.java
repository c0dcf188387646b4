/*
 * Binds a mapping element: one home directory and the mapping-symbol elements naming it, so
 * several symbols can share a directory; DirectoryMap selects mappings by these symbols.
 */
package com.oracle.cie.gdr.dao.dbd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A directory of the home (relative to it) and the symbols mapped to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Mapping implements com.oracle.cie.gdr.external.Mapping
{
    @XmlAttribute(name = "directory", required = true)
    protected String directory;
    @XmlElement(name = "mapping-symbol")
    protected List<MappingSymbol> mappingSymbols = new ArrayList<MappingSymbol>();

    public Mapping()
    {
    }

    /**
     * Starts with no symbols; they are added through getMappingSymbols, which returns the bound
     * list itself.
     */
    public Mapping(String directory)
    {
        this.directory = directory;
    }

    public String getDirectory()
    {
        return directory;
    }

    public List<MappingSymbol> getMappingSymbols()
    {
        return mappingSymbols;
    }
}
