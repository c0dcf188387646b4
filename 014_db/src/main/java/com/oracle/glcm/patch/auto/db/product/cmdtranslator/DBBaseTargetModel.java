package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets of the configuration an action's command acts on for one patch target, and the
 * host they are on; valid once both are known.
 */
public class DBBaseTargetModel {
    private final List<AbstractBaseTarget> abstractBaseTargetList = new ArrayList<AbstractBaseTarget>();
    private Host targetHost;

    public void addAbstractBaseTarget(AbstractBaseTarget target) {
        abstractBaseTargetList.add(target);
    }

    /**
     * Returns the live list, so targets added through it count for isValid.
     */
    public List<AbstractBaseTarget> getAbstractBaseTargetList() {
        return abstractBaseTargetList;
    }

    public Host getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(Host targetHost) {
        this.targetHost = targetHost;
    }

    /**
     * Valid only with at least one target and a host; targets can be added and the host set in any
     * order.
     */
    public boolean isValid() {
        return !abstractBaseTargetList.isEmpty() && targetHost != null;
    }
}
