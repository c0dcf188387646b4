package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An action that runs opatch on the target home.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OpatchAction extends ActionType {
}
