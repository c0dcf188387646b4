package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What the readme (the manual steps) says for an action: its title and message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Readme implements java.io.Serializable {
    /**
     * Both are child elements that carry only a property key. Either is null when its element is
     * missing.
     */
    private UserMessage title;
    private UserMessage message;

    public UserMessage getTitle() {
        return title;
    }

    public void setTitle(UserMessage title) {
        this.title = title;
    }

    public UserMessage getMessage() {
        return message;
    }

    public void setMessage(UserMessage message) {
        this.message = message;
    }
}
