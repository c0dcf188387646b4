/*
 * JAXB binding of one file entry: with field access, each protected field maps to a required child
 * element of the same name, written in the order name, fileLoc, status, and the getters and
 * setters only read and write those fields.
 */
package oracle.opatch.cup.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A file of files_changed_by_oui.xml: its location in the home and its state (a FileState name).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileInfo", propOrder = { "name", "fileLoc", "status" })
public class FileInfo {
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String fileLoc;
    // Kept as plain text; the setter takes any string.
    @XmlElement(required = true)
    protected String status;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getFileLoc() {
        return fileLoc;
    }

    public void setFileLoc(String value) {
        this.fileLoc = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }
}
