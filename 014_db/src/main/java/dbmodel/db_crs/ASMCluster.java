/*
 * Links an ASM to its instances by reference.
 */
package dbmodel.db_crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;

/**
 * The ASM of a cluster and its instances.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ASMCluster extends AbstractBaseTarget {
    /**
     * Written as the ids of ASMInstance entities held in the SystemInstance list; the field is
     * null until set and no list is created here.
     */
    @XmlIDREF
    private List<ASMInstance> ASMinstances;

    public List<ASMInstance> getASMinstances() {
        return ASMinstances;
    }

    public void setASMinstances(List<ASMInstance> ASMinstances) {
        this.ASMinstances = ASMinstances;
    }
}
