/*
 * Maps one fileMetadata element of the archive mapping XML. With field access, JAXB reads and
 * writes the annotated fields directly, so renaming an element means changing its annotation, not
 * its accessors. Every value except the unarchived flag is a string, kept as it appears in the
 * XML.
 */
package oracle.opatch.opatchutil.archive.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One archive (zip) of a patch storage directory: its name and location in the secondary
 * storage, checksums of the zip and of the directory, size, time of archiving, and whether it has
 * been restored (unarchived) since.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileMetaData
{
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "checksum")
    private String checksum;
    @XmlElement(name = "patchdirChecksum")
    private String patchdirChecksum;
    /**
     * A plain string, so nothing here fixes or checks its format.
     */
    @XmlElement(name = "archivedTimestamp")
    private String archivedTimestamp;
    @XmlElement(name = "secondaryPatchstoragePath")
    private String secondaryPatchstoragePath;
    /**
     * Kept as text, as the XML holds it; callers must parse it before comparing sizes.
     */
    @XmlElement(name = "size")
    private String size;
    /**
     * A primitive, so a document without this element leaves it false.
     */
    @XmlElement(name = "unarchived")
    private boolean unarchived;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getPatchdirChecksum() { return patchdirChecksum; }
    public void setPatchdirChecksum(String patchdirChecksum) { this.patchdirChecksum = patchdirChecksum; }
    public String getArchivedTimestamp() { return archivedTimestamp; }
    public void setArchivedTimestamp(String archivedTimestamp) { this.archivedTimestamp = archivedTimestamp; }
    public String getSecondaryPatchstoragePath() { return secondaryPatchstoragePath; }
    public void setSecondaryPatchstoragePath(String path) { this.secondaryPatchstoragePath = path; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public boolean isUnarchived() { return unarchived; }
    public void setUnarchived(boolean unarchived) { this.unarchived = unarchived; }
}
