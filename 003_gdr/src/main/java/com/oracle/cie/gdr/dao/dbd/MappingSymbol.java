/*
 * Binds the symbol attribute of one mapping-symbol element and compares it with other symbol
 * strings.
 */
package com.oracle.cie.gdr.dao.dbd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A directory symbol (such as ORACLE_COMMON) of a mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingSymbol
{
    @XmlAttribute(name = "symbol", required = true)
    protected String symbol;

    public MappingSymbol()
    {
    }

    public MappingSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    public String getSymbol()
    {
        return symbol;
    }

    /**
     * Compares case-sensitively; an unset symbol matches nothing, not even null, and a set symbol
     * compared with null gives false.
     */
    public boolean matches(String s)
    {
        return symbol != null && symbol.equals(s);
    }
}
