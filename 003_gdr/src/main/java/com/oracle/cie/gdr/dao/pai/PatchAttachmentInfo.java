package com.oracle.cie.gdr.dao.pai;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The patches attached to a distribution (patch-attachment-info), and the folder holding their
 * archives, relative to the file.
 */
@XmlRootElement(name = "patch-attachment-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchAttachmentInfo
{
    @XmlAttribute(name = "location")
    protected String location;
    @XmlElement(name = "patch")
    protected List<PatchInfo> patchInfos = new ArrayList<PatchInfo>();
    /**
     * Not read from the XML. It is set afterwards to the folder of the file.
     */
    @XmlTransient
    protected File baseDir;

    public List<PatchInfo> getPatchInfos()
    {
        return patchInfos;
    }

    /**
     * The folder of the patch archives.
     */
    public File getPatchLocation()
    {
        // Without a location, the archives sit beside the file ("."). Call setBaseDir first, or
        // the path resolves against the working directory.
        return new File(baseDir, location == null ? "." : location);
    }

    /**
     * The folder the location is relative to (that of the file).
     */
    public void setBaseDir(File baseDir)
    {
        this.baseDir = baseDir;
    }
}
