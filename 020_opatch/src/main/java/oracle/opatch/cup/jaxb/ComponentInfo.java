package oracle.opatch.cup.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A component of files_changed_by_oui.xml: name, version, what the patch did to it (its status)
 * and its files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "componentInfo", propOrder = { "name", "version", "status", "file" })
public class ComponentInfo {
    // Name, version and status are required and are written in this order, before the files.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String version;
    @XmlElement(required = true)
    protected String status;
    // No @XmlElement here, so each list entry is written as its own "file" element, and there may
    // be none.
    protected List<FileInfo> file;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * The live list of files; add to it to add files.
     */
    public List<FileInfo> getFile() {
        // Created on first use, so a component read without files gives an empty list, never null.
        if (file == null) {
            file = new ArrayList<FileInfo>();
        }
        return file;
    }
}
