/*
 * Links a pluggable database to the container database it belongs to.
 */
package dbmodel.db_crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;

/**
 * A pluggable database of a cluster or single-instance database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PDB extends AbstractBaseTarget {
    /**
     * Two references, one for each kind of container. Nothing here checks that only one is set, so
     * readers should test both for null.
     */
    @XmlIDREF
    private RACDatabase RACDatabase;
    @XmlIDREF
    private SIDatabase SIDatabase;

    public RACDatabase getRACDatabase() {
        return RACDatabase;
    }

    public void setRACDatabase(RACDatabase RACDatabase) {
        this.RACDatabase = RACDatabase;
    }

    public SIDatabase getSIDatabase() {
        return SIDatabase;
    }

    public void setSIDatabase(SIDatabase SIDatabase) {
        this.SIDatabase = SIDatabase;
    }
}
