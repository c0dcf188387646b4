package dbmodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;

/**
 * Base of every entity of a system instance: the id that other entities refer to it by.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseClass implements java.io.Serializable {
    @XmlID
    @XmlAttribute
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The simple name of the entity's own class, e.g. "OracleHome" for a home.
     */
    public String getLeafClassName() {
        return getClass().getSimpleName();
    }
}
