/*
 * Links a Data Guard configuration to its primary database by id.
 */
package dbmodel.db_crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;

/**
 * A Data Guard configuration and its primary database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataGuard extends AbstractBaseTarget {
    /**
     * Typed as AbstractBaseTarget so that either an SIDatabase or a RACDatabase can be the
     * primary.
     */
    @XmlIDREF
    private AbstractBaseTarget primary;

    public AbstractBaseTarget getPrimary() {
        return primary;
    }

    public void setPrimary(AbstractBaseTarget primary) {
        this.primary = primary;
    }
}
