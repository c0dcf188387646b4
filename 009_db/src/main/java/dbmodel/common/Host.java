/*
 * Holds a host target of the system model as plain fields with getters and setters. Its homes are
 * written as references (XmlIDREF) to OracleHome objects, and those homes list their hosts the
 * same way, so hosts and homes link to each other rather than nest.
 */
package dbmodel.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * A host of the system: its names and the Oracle homes installed on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Host extends AbstractBaseTarget {
    private String nodeName;
    private String domainName;
    @XmlIDREF
    private List<OracleHome> oracleHomes;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Returns the stored list itself, which is null until setOracleHomes is called; unlike
     * OracleHome, no empty list is created here.
     */
    public List<OracleHome> getOracleHomes() {
        return oracleHomes;
    }

    public void setOracleHomes(List<OracleHome> oracleHomes) {
        this.oracleHomes = oracleHomes;
    }
}
