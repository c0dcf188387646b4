/*
 * Holds a language and an optional country as XML attributes, built from a java.util.Locale or
 * filled by JAXB.
 */
package com.oracle.cie.gdr.dao.pch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A language a patch is for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Locale
{
    @XmlAttribute(name = "language")
    protected String language;
    @XmlAttribute(name = "country")
    protected String country;

    public Locale()
    {
    }

    public Locale(java.util.Locale locale)
    {
        language = locale.getLanguage();
        // An empty country becomes null so that the attribute is left out of the XML; for example
        // Locale.ENGLISH gives language en and no country, while Locale.US gives en and US.
        country = locale.getCountry().isEmpty() ? null : locale.getCountry();
    }

    public Locale(java.util.Locale locale, ClassLoader classLoader)
    {
        this(locale);
    }

    public String getLanguage()
    {
        return language;
    }

    public String getCountry()
    {
        return country;
    }
}
