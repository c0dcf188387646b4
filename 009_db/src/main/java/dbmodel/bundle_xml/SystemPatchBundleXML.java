package dbmodel.bundle_xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The bundle.xml of an engineered system patch (root element system_patch_bundle_xml): its patch
 * ID, the fvalue with the OPatch version it needs, the automation with the oplan version it needs,
 * and its sub patches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "system_patch_bundle_xml")
public class SystemPatchBundleXML {
    @XmlAttribute(name = "patch_id", required = true)
    private String patchID;
    @XmlElement(name = "fvalue")
    private Fvalue fvalue;
    @XmlElement(name = "automation")
    private Automation automation;
    /**
     * The subpatch elements must sit inside a subpatches element; a subpatch outside it is not
     * read.
     */
    @XmlElementWrapper(name = "subpatches")
    @XmlElement(name = "subpatch")
    private List<Subpatch> subpatches;

    public String getPatchID() {
        return patchID;
    }

    public Fvalue getFvalue() {
        // A missing fvalue element gives an empty Fvalue whose value and minimum version are null,
        // so callers check those values rather than the object.
        if (fvalue == null) {
            fvalue = new Fvalue();
        }
        return fvalue;
    }

    public Automation getAutomation() {
        // Same as for fvalue: a missing automation element gives an oplan version of null.
        if (automation == null) {
            automation = new Automation();
        }
        return automation;
    }

    /**
     * The sub patches in the order of the bundle.xml; never null.
     */
    public List<Subpatch> getSubpatches() {
        if (subpatches == null) {
            subpatches = new ArrayList<Subpatch>();
        }
        return subpatches;
    }

    /**
     * The fvalue element: the hash over the patch's metadata files and the OPatch version the
     * patch needs.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Fvalue {
        /**
         * The element's text, where the hash stands.
         */
        @XmlValue
        private String value;
        @XmlAttribute(name = "min_opatch_version")
        private String minOpatchVersion;

        public String getValue() {
            return value;
        }

        public String getMinOpatchVersion() {
            return minOpatchVersion;
        }
    }

    /**
     * The automation element: the oplan version the patch's automation needs.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Automation {
        @XmlAttribute(name = "oplan_version")
        private String oplanVersion;

        public String getOplanVersion() {
            return oplanVersion;
        }
    }
}
