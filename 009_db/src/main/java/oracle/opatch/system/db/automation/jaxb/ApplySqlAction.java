package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An action that applies the SQL of the patch to the target database (datapatch).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplySqlAction extends ActionType {
}
