package oracle.opatch.patchsdk.bundle_xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import oracle.opatch.patchsdk.patchmodel.PatchingTool;

/**
 * A subpatch element of a bundle.xml: its location relative to the patch and the tool that
 * applies it. A tool other than those of PatchingTool reads as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subpatch")
public class Subpatch {

    /**
     * required is enforced only when the unmarshaller validates against the schema; otherwise a
     * missing attribute leaves null.
     */
    @XmlAttribute(name = "location", required = true)
    protected String location;

    /**
     * Unknown values become null rather than failing, so callers must check before using the tool.
     */
    @XmlAttribute(name = "patching_tool", required = true)
    protected PatchingTool patchingTool;

    public String getLocation() {
        return location;
    }

    public PatchingTool getPatchingTool() {
        return patchingTool;
    }
}
