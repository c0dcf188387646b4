package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How a clusterware patch is deployed over the nodes: node after node, or on all nodes at once.
 */
@XmlType(name = "deploymentSubType")
@XmlEnum
public enum DeploymentSubType {
    /**
     * The XML spells these rolling_upgrade and non_rolling_upgrade, not as the constant names.
     */
    @XmlEnumValue("rolling_upgrade")
    ROLLING_UPGRADE,
    @XmlEnumValue("non_rolling_upgrade")
    NON_ROLLING_UPGRADE
}
