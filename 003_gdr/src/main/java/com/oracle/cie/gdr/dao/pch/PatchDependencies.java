/*
 * Lists the ids of the patches a patch requires, each written as a patch-id element.
 */
package com.oracle.cie.gdr.dao.pch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The patches a patch requires.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchDependencies
{
    @XmlElement(name = "patch-id")
    protected List<String> patchIds = new ArrayList<String>();

    public PatchDependencies()
    {
    }

    public PatchDependencies(String[] patchIds)
    {
        // Copies into a resizable list, so the caller's array and this list stay independent and
        // later adds work.
        this.patchIds = new ArrayList<String>(Arrays.asList(patchIds));
    }

    public PatchDependencies(String[] patchIds, ClassLoader classLoader)
    {
        this(patchIds);
    }

    public String[] getPatchIds()
    {
        // Returns a fresh array on each call.
        return patchIds.toArray(new String[0]);
    }
}
