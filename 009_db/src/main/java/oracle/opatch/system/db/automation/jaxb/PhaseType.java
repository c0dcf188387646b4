package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The phase of patching an automation patching_phase belongs to (its type attribute).
 */
@XmlType(name = "phaseType")
@XmlEnum
public enum PhaseType {
    /**
     * The XML text (prereq, postapply and so on) differs from the constant names, so valueOf on
     * the attribute text fails.
     */
    @XmlEnumValue("prereq")
    PRE_REQ,
    @XmlEnumValue("apply")
    APPLY,
    @XmlEnumValue("postapply")
    POST_APPLY,
    @XmlEnumValue("rollback")
    ROLLBACK,
    @XmlEnumValue("postrollback")
    POST_ROLLBACK,
    @XmlEnumValue("migrate")
    MIGRATE,
    @XmlEnumValue("switchback")
    SWITCHBACK
}
