/*
 * Wraps the ids of fixed bugs, each written as a bug element.
 */
package com.oracle.cie.gdr.dao.pch;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The bugs a patch fixes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BugList
{
    @XmlElement(name = "bug")
    protected List<String> bugs = new ArrayList<String>();

    public BugList()
    {
    }

    public BugList(ClassLoader classLoader)
    {
    }

    public String[] getBugs()
    {
        // Returns a fresh array, so writing into it leaves the list unchanged.
        return bugs.toArray(new String[0]);
    }

    public void setBugs(String[] bugs)
    {
        // Copies into a resizable ArrayList, because the list from Arrays.asList is fixed-size and
        // later adds to it would fail.
        this.bugs = new ArrayList<String>(java.util.Arrays.asList(bugs));
    }
}
