/*
 * Root binding of the mapping file, holding one patchArchive child per patch.
 */
package oracle.opatch.opatchutil.archive.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of .patch_archive_mapping.xml in the patch storage area: one entry per archived patch.
 */
@XmlRootElement(name = "patchArchives")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchArchives
{
    @XmlElement(name = "patchArchive")
    private List<PatchArchive> patchArchive;

    /**
     * Created lazily, so a document with no entries yields an empty list rather than null. The
     * returned list is live, so additions are marshalled with it.
     */
    public List<PatchArchive> getPatchArchive()
    {
        if (patchArchive == null)
            patchArchive = new ArrayList<PatchArchive>();
        return patchArchive;
    }
}
