package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.gdr.ComponentTarget;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A registry entry for one target of a component, named by the target's reference qualifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetInfo extends BaseInfoReference
{
    /**
     * No-argument constructor that JAXB uses to unmarshal an entry; it fills the fields directly.
     */
    protected TargetInfo()
    {
    }

    public TargetInfo(ClassLoader classLoader, ComponentTarget target)
    {
        // The target's reference qualifier becomes the entry name, which getReferenceQualifier
        // returns.
        super(classLoader, target.getReferenceQualifier(), null);
    }

    public String getReferenceQualifier()
    {
        return name;
    }
}
