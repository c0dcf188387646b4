package dbmodel.patchmodel;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The tool that applies a sub patch, as the patching_tool attribute of a bundle.xml names it.
 */
@XmlType(name = "patchingTool")
@XmlEnum
public enum PatchingTool {
    /**
     * Only the XML value is read from bundle.xml; the interface's getPatchTool gives the constant
     * name, as in "OPATCH".
     */
    @XmlEnumValue("opatch")
    OPATCH,
    @XmlEnumValue("other")
    OTHER
}
