package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The string substitutions of a component: groups of files whose templates get variable values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Stringsubs
{
    /**
     * Starts empty, so a stringsubs without group elements gives an empty list rather than null.
     */
    @XmlElement(name = "group")
    protected List<StringsubsGroup> groups = new ArrayList<StringsubsGroup>();

    public List<StringsubsGroup> getGroups()
    {
        return groups;
    }
}
