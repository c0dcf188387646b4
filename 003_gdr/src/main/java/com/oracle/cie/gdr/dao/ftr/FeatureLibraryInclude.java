package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.gdr.dao.cmn.Reference;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A library included in a feature set library: a component library, or with feature="true"
 * another feature set's library; global ones are taken from any installed feature set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureLibraryInclude extends Reference
{
    @XmlAttribute(name = "feature")
    protected Boolean feature;
    @XmlAttribute(name = "global")
    protected Boolean global;
    @XmlAttribute(name = "explode")
    protected Boolean explode;
    @XmlAttribute(name = "ignore-version")
    protected Boolean ignoreVersion;

    public boolean isFeature()
    {
        // An absent feature, global or ignore-version flag reads as false.
        return feature != null && feature;
    }

    public boolean isGlobal()
    {
        return global != null && global;
    }

    /**
     * Whether the included library's contents go in (null: as its type does).
     */
    public Boolean getExplode()
    {
        // Unlike the other flags this stays a Boolean, so null tells the caller the attribute was
        // absent.
        return explode;
    }

    public boolean getIgnoreVersion()
    {
        return ignoreVersion != null && ignoreVersion;
    }
}
