/*
 * A value kept inline in a DBService. It names its database, instance and host as strings rather
 * than linking the entities, so nothing ties it to the model's Host or DBInstance objects.
 */
package dbmodel.db_crs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A node a service is configured on: the database instance there and whether the service runs on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DBServiceNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String databaseName;
    /**
     * The instance name as text; finding the matching DBInstance entity means comparing it with
     * DBInstance.instanceName.
     */
    private String databaseInstance;
    private String hostName;
    /**
     * State on this one node, while DBService.isRunning holds one flag for the service as a whole.
     */
    private boolean isRunning;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseInstance() {
        return databaseInstance;
    }

    public void setDatabaseInstance(String databaseInstance) {
        this.databaseInstance = databaseInstance;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }
}
