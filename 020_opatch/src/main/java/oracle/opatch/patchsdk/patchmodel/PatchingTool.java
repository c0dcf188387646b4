package oracle.opatch.patchsdk.patchmodel;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The tool that applies a sub patch of an engineered system patch, as named in the
 * patching_tool attribute of its bundle.xml.
 */
@XmlType(name = "patchingTool")
@XmlEnum
public enum PatchingTool {
    /**
     * The only constant, so any other patching_tool value unmarshals to null; a new tool needs a
     * constant here.
     */
    @XmlEnumValue("opatch")
    OPATCH
}
