/*
 * Holds a patch id and the component references it needs, bound to XML with the id as a required
 * attribute and each reference as a component element.
 */
package com.oracle.cie.gdr.dao.pai;

import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A patch attached to a distribution: its id and the components it needs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchInfo
{
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlElement(name = "component")
    protected List<Reference> components = new ArrayList<Reference>();

    public String getId()
    {
        return id;
    }

    public Set<Reference> getComponents()
    {
        // Returns a new set on each call, so changes to it never reach the bound list; duplicate
        // references collapse as Reference's equals judges them, and the first one of each keeps
        // its place.
        return new LinkedHashSet<Reference>(components);
    }
}
