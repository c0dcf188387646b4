/*
 * Adds a running flag and a back link to the cluster database on top of DBInstance's name, host
 * and home.
 */
package dbmodel.db_crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * An instance of a cluster database on one host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RACDBInstance extends DBInstance {
    // "yes" or "no"
    private String isRunning;
    /**
     * Back link written as an id. RACDatabase.dbInstances links the other way and is set
     * separately.
     */
    @XmlIDREF
    private RACDatabase dbRAC;

    public String getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(String isRunning) {
        this.isRunning = isRunning;
    }

    public RACDatabase getDbRAC() {
        return dbRAC;
    }

    public void setDbRAC(RACDatabase dbRAC) {
        this.dbRAC = dbRAC;
    }
}
