package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A patching_phase of an automation XML: the phase it belongs to, the state of the services while
 * it runs, and its actions in the order they run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchingPhase {
    @XmlAttribute
    private PhaseType type;
    /**
     * This attribute is named service_status in the XML, unlike the serviceStatus attribute of an
     * action.
     */
    @XmlAttribute(name = "service_status")
    private ServiceStatus serviceStatus;
    /**
     * The element name picks the class each action is read as; for example, command_action gives a
     * CommandAction. All kinds share one list, so document order is run order. On writing, the
     * object's class picks the element name.
     */
    @XmlElements({
        @XmlElement(name = "command_action", type = CommandAction.class),
        @XmlElement(name = "lifecycle_action", type = LifecycleAction.class),
        @XmlElement(name = "opatch_action", type = OpatchAction.class),
        @XmlElement(name = "apply_sql_action", type = ApplySqlAction.class),
        @XmlElement(name = "action", type = ActionType.class)
    })
    private List<ActionType> action;

    public PhaseType getType() {
        return type;
    }

    public void setType(PhaseType type) {
        this.type = type;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /**
     * The actions in the order they run; never null.
     */
    public List<ActionType> getAction() {
        if (action == null) {
            action = new ArrayList<ActionType>();
        }
        return action;
    }
}
