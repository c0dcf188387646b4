package com.oracle.cie.gdr.dao.cpi;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a repository says of a component archive (component-info): whether it has a generic
 * carb, and the target carbs for platforms and locales.
 */
@XmlRootElement(name = "component-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentInfo
{
    @XmlAttribute(name = "generic")
    protected Boolean generic;
    /**
     * Each target element describes one target carb.
     */
    @XmlElement(name = "target")
    protected List<FileMapTarget> fileMapTargets = new ArrayList<FileMapTarget>();

    public boolean isGeneric()
    {
        // A missing generic attribute counts as true. Only generic="false" says there is no
        // generic carb.
        return generic == null || generic;
    }

    public List<FileMapTarget> getFileMapTargets()
    {
        return fileMapTargets;
    }
}
