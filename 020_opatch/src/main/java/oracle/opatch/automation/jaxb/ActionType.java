package oracle.opatch.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An action element of a patching phase. Its attributes and content are not bound here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "actionType")
public class ActionType {
}
