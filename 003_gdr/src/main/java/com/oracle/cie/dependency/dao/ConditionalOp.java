package com.oracle.cie.dependency.dao;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One term of a dependency: required items, and "and"/"or" of further terms.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionalOp
{
    /**
     * Fields are bound directly, so no setters are needed. The lists start empty, and a term
     * without these elements gives empty lists, never null.
     */
    @XmlElement(name = "requires")
    protected List<DependencyRef> requires = new ArrayList<DependencyRef>();
    @XmlElement(name = "and")
    protected List<ConditionalOp> and = new ArrayList<ConditionalOp>();
    @XmlElement(name = "or")
    protected List<ConditionalOp> or = new ArrayList<ConditionalOp>();

    public List<DependencyRef> getRequires()
    {
        return requires;
    }

    public List<ConditionalOp> getAnd()
    {
        return and;
    }

    public List<ConditionalOp> getOr()
    {
        return or;
    }
}
