/*
 * Binds the file elements of one substitution group into a list that starts empty, so a group
 * without files yields an empty list rather than null.
 */
package com.oracle.cie.gdr.dao.cpd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A group of files whose variables are substituted together.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StringsubsGroup
{
    @XmlElement(name = "file")
    protected List<StringsubsFileEntry> fileEntries = new ArrayList<StringsubsFileEntry>();

    public List<StringsubsFileEntry> getFileEntries()
    {
        return fileEntries;
    }

    /**
     * Stores the given list itself, so later changes made through getFileEntries act on the
     * caller's list.
     */
    public void setFileEntries(List<StringsubsFileEntry> fileEntries)
    {
        this.fileEntries = fileEntries;
    }
}
