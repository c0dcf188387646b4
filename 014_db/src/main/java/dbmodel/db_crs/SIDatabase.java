/*
 * Describes one single-instance database, mostly as plain text values. It refers by id only to its
 * home and host. Its pluggable databases, services and shard properties are written nested inside
 * its element.
 */
package dbmodel.db_crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

/**
 * A single-instance database: its names, the home it runs from, the host it runs on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SIDatabase extends AbstractBaseTarget {
    private String databaseName;
    private String instanceName;
    /**
     * instanceName and SID are kept as separate strings, and nothing here derives one from the
     * other.
     */
    private String SID;
    /**
     * Kept as text, so nothing checks that it is a number.
     */
    private String port;
    // the path of the home it runs from
    private String oracleHome;
    private String spFileLoc;
    // "yes" when the instance is up
    private String availability;
    private String databaseType;
    /**
     * standby and primary are two independent flags rather than one role.
     */
    private boolean standby;
    private boolean primary;
    /**
     * runs_from links the home entity while oracleHome holds its path as text. Both are set
     * separately and nothing keeps them in step.
     */
    @XmlIDREF
    private OracleHome runs_from;
    @XmlIDREF
    private Host host;
    /**
     * Not an id reference: each PDB is written in full inside this element and read back as a
     * separate object. PDB's own link back to this database, by contrast, is an id.
     */
    private List<PDB> PDB;
    /**
     * Services are values with no id of their own, so they exist only inside this database.
     */
    private List<DBService> services;
    /**
     * Nested value, null until set; it is written inside this element rather than referred to.
     */
    private ShardProperty shardProperty;

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public void setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getSpFileLoc() {
        return spFileLoc;
    }

    public void setSpFileLoc(String spFileLoc) {
        this.spFileLoc = spFileLoc;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public boolean getStandby() {
        return standby;
    }

    public void setStandby(boolean standby) {
        this.standby = standby;
    }

    public boolean getPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public OracleHome getRuns_from() {
        return runs_from;
    }

    public void setRuns_from(OracleHome runs_from) {
        this.runs_from = runs_from;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public List<PDB> getPDB() {
        return PDB;
    }

    public void setPDB(List<PDB> PDB) {
        this.PDB = PDB;
    }

    public List<DBService> getServices() {
        return services;
    }

    public void setServices(List<DBService> services) {
        this.services = services;
    }

    public ShardProperty getShardProperty() {
        return shardProperty;
    }

    public void setShardProperty(ShardProperty shardProperty) {
        this.shardProperty = shardProperty;
    }
}
