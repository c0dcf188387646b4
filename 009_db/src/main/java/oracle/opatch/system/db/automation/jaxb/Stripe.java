package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Ties an action to the homes it runs on: a name grouping the homes, the target home and the kind of home.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Stripe implements java.io.Serializable {
    /**
     * All three are optional attributes of the stripe element. Each is null when the XML leaves it
     * out, so check for null before comparing.
     */
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String targetHome;
    @XmlAttribute
    private String homeType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetHome() {
        return targetHome;
    }

    public void setTargetHome(String targetHome) {
        this.targetHome = targetHome;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }
}
