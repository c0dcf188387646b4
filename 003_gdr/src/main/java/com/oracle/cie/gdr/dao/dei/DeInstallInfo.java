package com.oracle.cie.gdr.dao.dei;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a deinstallation of a home must know beyond the registry (inventory/deinstallinfo.xml):
 * the files laid down by more than one item (with the number of further items using each, so
 * they are removed with the last one), and the extra files items made outside their targets.
 */
@XmlRootElement(name = "deinstall-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeInstallInfo
{
    @XmlElement(name = "shared-file")
    protected List<SharedFile> sharedFiles = new ArrayList<SharedFile>();
    @XmlElement(name = "extra-files")
    protected List<ExtraFiles> extraFiles = new ArrayList<ExtraFiles>();

    public List<SharedFile> getSharedFiles()
    {
        return sharedFiles;
    }

    public List<ExtraFiles> getExtraFiles()
    {
        return extraFiles;
    }

    /**
     * A file (relative to the home) with the number of further items that use it.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SharedFile
    {
        @XmlAttribute(name = "path", required = true)
        protected String path;
        /**
         * The number of further items using the file beyond the one counted already, so 0 means a
         * single user. With refCount 2, three items share the file and it goes with the last
         * removal. As a primitive, an absent attribute reads as 0.
         */
        @XmlAttribute(name = "ref-count")
        protected int refCount;

        /**
         * No-argument constructor for JAXB. The path then comes from the required path attribute.
         */
        public SharedFile()
        {
        }

        public SharedFile(String path, int refCount)
        {
            this.path = path;
            this.refCount = refCount;
        }

        public String getPath()
        {
            return path;
        }

        public int getRefCount()
        {
            return refCount;
        }

        /**
         * The count only changes here or in the constructor, so callers must adjust it as items
         * that share the file come and go.
         */
        public void setRefCount(int refCount)
        {
            this.refCount = refCount;
        }
    }

    /**
     * The extra files (relative to the home) of a feature set or component.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ExtraFiles
    {
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "version")
        protected String version;
        /**
         * True for a feature set and false for a component. As a primitive, an absent attribute
         * reads as false.
         */
        @XmlAttribute(name = "feature")
        protected boolean feature;
        /**
         * Each file element holds one path relative to the home.
         */
        @XmlElement(name = "file")
        protected List<String> files = new ArrayList<String>();

        /**
         * No-argument constructor for JAXB. The name is then set from the required name attribute.
         */
        public ExtraFiles()
        {
        }

        public ExtraFiles(String name, String version, boolean feature)
        {
            this.name = name;
            this.version = version;
            this.feature = feature;
        }

        public String getName()
        {
            return name;
        }

        public String getVersion()
        {
            return version;
        }

        public boolean isFeature()
        {
            return feature;
        }

        public List<String> getFiles()
        {
            return files;
        }
    }
}
