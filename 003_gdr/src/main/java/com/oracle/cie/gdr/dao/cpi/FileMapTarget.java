/*
 * Binds a target element's platforms and locales attributes and gives each back as a set, rebuilt
 * from its comma-separated text on every call.
 */
package com.oracle.cie.gdr.dao.cpi;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A target carb of a component: the platforms and locales (comma separated) it is for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileMapTarget
{
    @XmlAttribute(name = "platforms")
    protected String platforms;
    @XmlAttribute(name = "locales")
    protected String locales;

    public Set<String> getPlatforms()
    {
        return split(platforms);
    }

    public Set<String> getLocales()
    {
        return split(locales);
    }

    /**
     * Splits on commas, trims each part and drops blank ones, keeping first-seen order without
     * duplicates; null gives an empty set. Example: " win, ,linux,win" yields [win, linux].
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
}
