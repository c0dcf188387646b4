package com.oracle.cie.dependency.dao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * What an item depends on: one required item, and/or an "and" or "or" of terms.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependency
{
    /**
     * Fields are bound directly, so there are no setters; an absent element leaves its field null.
     */
    @XmlElement(name = "requires")
    protected DependencyRef requires;
    @XmlElement(name = "and")
    protected ConditionalOp and;
    @XmlElement(name = "or")
    protected ConditionalOp or;

    public DependencyRef getRequires()
    {
        return requires;
    }

    public ConditionalOp getAnd()
    {
        return and;
    }

    public ConditionalOp getOr()
    {
        return or;
    }
}
