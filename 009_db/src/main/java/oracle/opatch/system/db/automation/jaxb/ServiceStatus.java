package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The state the services of a target are in while a patching phase runs (its service_status attribute).
 */
@XmlType(name = "serviceStatus")
@XmlEnum
public enum ServiceStatus {
    /**
     * PatchingPhase and ActionType both use this. The XML values are lowercase up, limited and
     * down.
     */
    @XmlEnumValue("up")
    UP,
    @XmlEnumValue("limited")
    LIMITED,
    @XmlEnumValue("down")
    DOWN
}
