/*
 * A plain value nested inside a database element, not an entity: it has no id, cannot be referred
 * to, and holds its configured nodes inline.
 */
package dbmodel.db_crs;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A service of a database and the nodes it is configured on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DBService implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * With field access the XML element is named after the field, isRunning, whatever the accessor
     * names are.
     */
    private boolean isRunning;
    // adminManagedDB or policyManagedDB
    private String administrationType;
    /**
     * Null until set; each entry tells on which instance and host the service is configured and
     * whether it runs there.
     */
    private List<DBServiceNode> configuredNodes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public String getAdministrationType() {
        return administrationType;
    }

    public void setAdministrationType(String administrationType) {
        this.administrationType = administrationType;
    }

    public List<DBServiceNode> getConfiguredNodes() {
        return configuredNodes;
    }

    public void setConfiguredNodes(List<DBServiceNode> configuredNodes) {
        this.configuredNodes = configuredNodes;
    }
}
