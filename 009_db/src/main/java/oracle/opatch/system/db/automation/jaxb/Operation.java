/*
 * Binds the operation attribute of an automation XML, "apply" or "rollback", to these constants
 * when JAXB reads it.
 */
package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The patching operation an automation serves.
 */
@XmlType(name = "operation")
@XmlEnum
public enum Operation {
    @XmlEnumValue("apply")
    APPLY,
    @XmlEnumValue("rollback")
    ROLLBACK
}
