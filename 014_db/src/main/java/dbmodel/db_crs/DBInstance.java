/*
 * Describes a database instance by name and links it to its host and home by id; RACDBInstance
 * extends it for instances of a cluster database.
 */
package dbmodel.db_crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

/**
 * A database instance on a host, running from a home.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DBInstance extends AbstractBaseTarget {
    private String instanceName;
    /**
     * Written as ids, so they resolve on reading only when the host and home are entities of the
     * same model.
     */
    @XmlIDREF
    private Host host;
    @XmlIDREF
    private OracleHome runs_from;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public OracleHome getRuns_from() {
        return runs_from;
    }

    public void setRuns_from(OracleHome runs_from) {
        this.runs_from = runs_from;
    }
}
