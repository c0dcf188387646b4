/*
 * Holds a distribution's directory mappings, read from mapping elements, and serves them through
 * the external interface, either all of them or only those carrying any of a given set of symbols.
 */
package com.oracle.cie.gdr.dao.dbd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The directories a distribution installs into, by symbol.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DirectoryMap implements com.oracle.cie.gdr.external.DirectoryMap
{
    @XmlElement(name = "mapping")
    protected List<Mapping> mappings = new ArrayList<Mapping>();

    public List<Mapping> getMappingList()
    {
        return mappings;
    }

    /**
     * Builds a new list on each call, so adding to or removing from it leaves the bound mappings
     * unchanged; the Mapping objects themselves are the same ones.
     */
    public List<com.oracle.cie.gdr.external.Mapping> getMappings()
    {
        return new ArrayList<com.oracle.cie.gdr.external.Mapping>(mappings);
    }

    /**
     * The mappings with any of the symbols.
     */
    public List<com.oracle.cie.gdr.external.Mapping> getMappings(String[] symbols)
    {
        List<com.oracle.cie.gdr.external.Mapping> found = new ArrayList<com.oracle.cie.gdr.external.Mapping>();
        for (Mapping mapping : mappings)
        {
            for (MappingSymbol ms : mapping.getMappingSymbols())
            {
                // Matching is exact, case-sensitive string equality through List.contains; the
                // symbols array itself must not be null.
                if (Arrays.asList(symbols).contains(ms.getSymbol()))
                {
                    found.add(mapping);
                    // Stops at the first matching symbol, so a mapping with several matching
                    // symbols is added once; results keep the order of the mappings list.
                    break;
                }
            }
        }
        return found;
    }
}
