package dbmodel.bundle_xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import dbmodel.common.EMtargetTypes;

/**
 * A target_type of a subpatch: the kind of target it applies to and the version of that target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetType {
    /**
     * The attribute must spell an EMtargetTypes constant name exactly.
     */
    @XmlAttribute
    private EMtargetTypes type;
    @XmlAttribute
    private String version;

    public EMtargetTypes getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
