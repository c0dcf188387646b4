package oracle.opatch.system.db.automation.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An action of a patching phase: its type (what to do), the kind of target it acts on (e.g.
 * OracleHome, SIDatabase), whether it acts on the clone of a home, the user it runs as, and the
 * readme text of its manual step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionType implements java.io.Serializable {
    /**
     * Access is by field, so each field name is its attribute name. A String attribute missing
     * from the XML leaves its field null.
     */
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String actsOn;
    /**
     * This is a primitive, so a missing actsOnClone attribute reads as false.
     */
    @XmlAttribute
    private boolean actsOnClone;
    @XmlAttribute
    private String runAs;
    @XmlAttribute
    private String tag;
    @XmlAttribute
    private String dependencyType;
    /**
     * This is the same enum as the phase's service_status, but on an action the attribute is named
     * serviceStatus.
     */
    @XmlAttribute
    private ServiceStatus serviceStatus;
    /**
     * These two have no annotation, so they are child elements named stripe and readme. Each is
     * null when the element is missing.
     */
    private Stripe stripe;
    private Readme readme;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getActsOn() {
        return actsOn;
    }

    public void setActsOn(String actsOn) {
        this.actsOn = actsOn;
    }

    public void setActsOnClone(boolean actsOnClone) {
        this.actsOnClone = actsOnClone;
    }

    public String getRunAs() {
        return runAs;
    }

    public void setRunAs(String runAs) {
        this.runAs = runAs;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(String dependencyType) {
        this.dependencyType = dependencyType;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public Stripe getStripe() {
        return stripe;
    }

    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }

    public Readme getReadme() {
        return readme;
    }

    public void setReadme(Readme readme) {
        this.readme = readme;
    }

    public boolean isActsOnClone() {
        return actsOnClone;
    }
}
