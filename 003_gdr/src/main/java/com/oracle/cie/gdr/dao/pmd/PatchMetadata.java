/*
 * Root of a patch-metadata XML document; the nested Patches class gives the patches wrapper
 * element that encloses the patch entries.
 */
package com.oracle.cie.gdr.dao.pmd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The patches of a folder of patch archives (patch-metadata.xml):
 * &lt;patch-metadata>&lt;patches>&lt;patch id release aru-platform description/>...
 */
@XmlRootElement(name = "patch-metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchMetadata
{
    @XmlElement(name = "patches")
    protected Patches patches = new Patches();

    public Patches getPatches()
    {
        return patches;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Patches
    {
        @XmlElement(name = "patch")
        protected List<Patch> patchList = new ArrayList<Patch>();

        public List<Patch> getPatchList()
        {
            // Live list, so adding to it changes what is written.
            return patchList;
        }
    }
}
