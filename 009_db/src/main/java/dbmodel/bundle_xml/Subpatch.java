package dbmodel.bundle_xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import dbmodel.patchmodel.PatchingTool;

/**
 * A subpatch of a bundle.xml: its ID, its location relative to the patch, the tool that applies
 * it and the target types it applies to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Subpatch {
    /**
     * Optional, so this may be null; BundleXmlUtil copies it only to a patch that has no ID.
     */
    @XmlAttribute(name = "patch_id")
    private String patchID;
    @XmlAttribute(name = "location", required = true)
    private String location;
    @XmlAttribute(name = "patching_tool", required = true)
    private PatchingTool patchingTool;
    /**
     * The target_type elements sit directly under subpatch, with no wrapper element.
     */
    @XmlElement(name = "target_type")
    private List<TargetType> targetTypes;

    public String getPatchID() {
        return patchID;
    }

    public String getLocation() {
        return location;
    }

    public PatchingTool getPatchingTool() {
        return patchingTool;
    }

    /**
     * The target types in document order; never null.
     */
    public List<TargetType> getTargetTypes() {
        // The created list is kept on the object, so callers can iterate or add without a null
        // check.
        if (targetTypes == null) {
            targetTypes = new ArrayList<TargetType>();
        }
        return targetTypes;
    }
}
