package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A message shown to the user, given by its key in the patch's automation/messages.properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserMessage implements java.io.Serializable {
    /**
     * This holds only the key, never the text. It is null when the propertyKey attribute is
     * missing.
     */
    @XmlAttribute
    private String propertyKey;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }
}
