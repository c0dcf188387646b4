/*
 * Describes a cluster database. It holds plain values about the database, links by id to its home,
 * host and instances, and nested values for its pluggable databases, services and shard
 * properties. Only the fields marked as references point at other entities; the rest are written
 * inside this element.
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
 * A cluster database (rac or racone): its instances, services and pluggable databases.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RACDatabase extends AbstractBaseTarget {
    private String databaseName;
    // "rac" or "racone"
    private String databaseType;
    // the path of the home it runs from
    private String oracleHome;
    private String spFileLoc;
    /**
     * standby and primary are separate flags rather than one role, and nothing here stops both
     * being true or both being false.
     */
    private boolean standby;
    private boolean primary;
    /**
     * runs_from links the home entity while oracleHome holds its path as text. The two are set
     * separately and nothing keeps them in step.
     */
    @XmlIDREF
    private OracleHome runs_from;
    @XmlIDREF
    private Host host;
    /**
     * Written as ids of RACDBInstance entities; each of those points back through its dbRAC field,
     * which is set separately.
     */
    @XmlIDREF
    private List<RACDBInstance> dbInstances;
    /**
     * No id reference here, so each PDB is written in full inside this element and read back as a
     * separate object from any PDB entity with the same id.
     */
    private List<PDB> PDB;
    /**
     * Services have no id of their own, so they exist only inside this database's element.
     */
    private List<DBService> services;
    private ShardProperty shardProperty;

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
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

    public List<RACDBInstance> getDbInstances() {
        return dbInstances;
    }

    public void setDbInstances(List<RACDBInstance> dbInstances) {
        this.dbInstances = dbInstances;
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
