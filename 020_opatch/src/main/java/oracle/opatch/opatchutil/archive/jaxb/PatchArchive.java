/*
 * Maps one patchArchive element: the patch id is an XML attribute, and each fileMetadata child
 * becomes a FileMetaData in the list.
 */
package oracle.opatch.opatchutil.archive.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The archives of one patch id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchArchive
{
    @XmlAttribute(name = "patchId")
    private String patchId;

    @XmlElement(name = "fileMetadata")
    private List<FileMetaData> fileMetadata;

    public String getPatchId()
    {
        return patchId;
    }

    public void setPatchId(String patchId)
    {
        this.patchId = patchId;
    }

    /**
     * Created on first access, so callers never see null. The live list is returned and has no
     * setter, so changes go straight into what is marshalled.
     */
    public List<FileMetaData> getFileMetadata()
    {
        if (fileMetadata == null)
            fileMetadata = new ArrayList<FileMetaData>();
        return fileMetadata;
    }
}
