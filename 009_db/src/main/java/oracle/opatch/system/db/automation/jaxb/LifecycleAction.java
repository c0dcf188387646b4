package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An action that stops or starts the target (its type: stop, start, stopOnAllHost, startOnAllHost ...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LifecycleAction extends ActionType {
}
