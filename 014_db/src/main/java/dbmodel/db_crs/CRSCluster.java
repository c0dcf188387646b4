/*
 * Collects the parts of one cluster by reference: its node hosts, the stacks of those nodes, its
 * cluster and single-instance databases and its ASM. Only clusterName and HWtype are plain values.
 */
package dbmodel.db_crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;

/**
 * A cluster: its nodes, the clusterware stack of each node, its databases and ASM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CRSCluster extends AbstractBaseTarget {
    private String clusterName;
    // EXADATA or NON-EXADATA
    private String HWtype;
    /**
     * Each list is written as the ids of the listed entities. All of them start null, so code
     * reading them must handle a cluster whose lists were never set.
     */
    @XmlIDREF
    private List<Host> nodes;
    @XmlIDREF
    private List<HAS> HAS;
    @XmlIDREF
    private List<RACDatabase> dbRAC;
    @XmlIDREF
    private List<SIDatabase> dbSI;
    /**
     * A single reference, so a cluster has at most one ASM in this model.
     */
    @XmlIDREF
    private ASMCluster ASMCluster;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHWtype() {
        return HWtype;
    }

    public void setHWtype(String HWtype) {
        this.HWtype = HWtype;
    }

    public List<Host> getNodes() {
        return nodes;
    }

    public void setNodes(List<Host> nodes) {
        this.nodes = nodes;
    }

    public List<HAS> getHAS() {
        return HAS;
    }

    public void setHAS(List<HAS> HAS) {
        this.HAS = HAS;
    }

    public List<RACDatabase> getDbRAC() {
        return dbRAC;
    }

    public void setDbRAC(List<RACDatabase> dbRAC) {
        this.dbRAC = dbRAC;
    }

    public List<SIDatabase> getDbSI() {
        return dbSI;
    }

    public void setDbSI(List<SIDatabase> dbSI) {
        this.dbSI = dbSI;
    }

    public ASMCluster getASMCluster() {
        return ASMCluster;
    }

    public void setASMCluster(ASMCluster ASMCluster) {
        this.ASMCluster = ASMCluster;
    }
}
