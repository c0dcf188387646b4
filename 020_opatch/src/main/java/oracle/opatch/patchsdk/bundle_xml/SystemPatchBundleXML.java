package oracle.opatch.patchsdk.bundle_xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The bundle.xml of an engineered system patch (root element system_patch_bundle_xml): its patch
 * ID, the fvalue hash over its metadata files, its sub patches and, from the later format on, its
 * scripts. See system_patch_bundle_xml.xsd.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fvalue", "subpatches", "scripts" })
@XmlRootElement(name = "system_patch_bundle_xml")
public class SystemPatchBundleXML {

    // propOrder fixes the element order fvalue, subpatches, scripts; renaming a field means
    // renaming it there too, or the JAXB context fails to build.
    @XmlElement(name = "fvalue", required = true)
    protected fvalue fvalue;

    // Each subpatch sits inside one subpatches wrapper; without the wrapper the field stays null,
    // which the getter turns into an empty list.
    @XmlElementWrapper(name = "subpatches", required = true)
    @XmlElement(name = "subpatch")
    protected List<Subpatch> subpatches;

    @XmlElement(name = "scripts")
    protected Scripts scripts;

    @XmlAttribute(name = "patch_id", required = true)
    protected String patchID;

    public String getPatchID() {
        return patchID;
    }

    public fvalue getFvalue() {
        return fvalue;
    }

    /**
     * The sub patches in the order of the bundle.xml; never null.
     */
    public List<Subpatch> getSubpatches() {
        // The list made here is kept, so later calls and additions see the same list.
        if (subpatches == null) {
            subpatches = new ArrayList<Subpatch>();
        }
        return subpatches;
    }

    /**
     * The scripts element, or null when the bundle.xml has none.
     */
    public Scripts getScripts() {
        return scripts;
    }
}
