/*
 * Describes the stack of one node and links it into the model in both directions. Downward it
 * links to its host and home, and upward to its cluster, while CRSCluster's HAS list links back
 * down. The databases and ASM instances it serves are held by id too.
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
 * The high availability services (clusterware stack) of one node, or of a single-instance HA (siha) host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HAS extends AbstractBaseTarget {
    /**
     * nodeName and nodeRole are plain text; every other field is a reference written as an id.
     */
    private String nodeName;
    private String nodeRole;
    @XmlIDREF
    private Host host;
    @XmlIDREF
    private OracleHome runs_from;
    /**
     * Back link to the cluster. Nothing here keeps it in step with CRSCluster.getHAS, so both
     * sides must be set.
     */
    @XmlIDREF
    private CRSCluster cluster;
    /**
     * Holds SIDatabase entities, and the getter and setter keep the name DBInstance.
     */
    @XmlIDREF
    private List<SIDatabase> DBInstance;
    @XmlIDREF
    private List<ASMInstance> instanceASM;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(String nodeRole) {
        this.nodeRole = nodeRole;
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

    public CRSCluster getCluster() {
        return cluster;
    }

    public void setCluster(CRSCluster cluster) {
        this.cluster = cluster;
    }

    public List<SIDatabase> getDBInstance() {
        return DBInstance;
    }

    public void setDBInstance(List<SIDatabase> DBInstance) {
        this.DBInstance = DBInstance;
    }

    public List<ASMInstance> getInstanceASM() {
        return instanceASM;
    }

    public void setInstanceASM(List<ASMInstance> instanceASM) {
        this.instanceASM = instanceASM;
    }
}
