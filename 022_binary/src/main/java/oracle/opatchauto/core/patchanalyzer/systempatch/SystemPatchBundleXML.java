package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The bundle.xml of a system patch, read with JAXB:
 * <pre>
 * &lt;system_patch_bundle_xml patch_id="30000000"&gt;
 *   &lt;subpatches&gt;
 *     &lt;subpatch location="30000001"&gt;&lt;target_type type="crs"/&gt;&lt;/subpatch&gt;
 *   &lt;/subpatches&gt;
 * &lt;/system_patch_bundle_xml&gt;
 * </pre>
 * The subpatch locations are relative to the system patch directory.
 */
@XmlRootElement(name = "system_patch_bundle_xml")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemPatchBundleXML {

    /**
     * Null when the root element has no patch_id attribute.
     */
    @XmlAttribute(name = "patch_id")
    protected String patchID;

    /**
     * Subpatch elements are read only inside the subpatches wrapper; a subpatch placed directly
     * under the root is not read.
     */
    @XmlElementWrapper(name = "subpatches")
    @XmlElement(name = "subpatch")
    protected List<Subpatch> subpatches;

    /** The directory the bundle.xml was read from. */
    @XmlTransient
    protected String patchLocation;

    public String getPatchID() {
        return patchID;
    }

    /**
     * Never null: with no subpatches in the file, an empty list is created and kept, so items
     * added to the returned list stay in this object.
     */
    public List<Subpatch> getSubpatches() {
        if (subpatches == null) {
            subpatches = new ArrayList<Subpatch>();
        }
        return subpatches;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    /**
     * JAXB never fills this field, so it stays null until the reader that loaded the file sets it.
     */
    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    /**
     * One sub-patch: its location in the system patch and the home types it applies to.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Subpatch {

        @XmlAttribute(name = "location")
        protected String location;

        /**
         * There is no wrapper here: the target_type elements sit directly inside subpatch.
         */
        @XmlElement(name = "target_type")
        protected List<TargetType> targetTypes;

        public String getLocation() {
            return location;
        }

        /**
         * Never null, for the same reason as getSubpatches.
         */
        public List<TargetType> getTargetTypes() {
            if (targetTypes == null) {
                targetTypes = new ArrayList<TargetType>();
            }
            return targetTypes;
        }
    }

    /**
     * A home type a sub-patch applies to.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TargetType {

        @XmlAttribute(name = "type")
        protected String type;

        public String getType() {
            return type;
        }
    }
}
