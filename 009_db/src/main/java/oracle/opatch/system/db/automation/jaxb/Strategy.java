package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How an action is run on the hosts of a target: by hand on each host, or over all hosts at once through dcli.
 */
@XmlType(name = "strategy")
@XmlEnum
public enum Strategy {
    /**
     * The XML values are lowercase manual and dcli.
     */
    @XmlEnumValue("manual")
    MANUAL,
    @XmlEnumValue("dcli")
    DCLI
}
