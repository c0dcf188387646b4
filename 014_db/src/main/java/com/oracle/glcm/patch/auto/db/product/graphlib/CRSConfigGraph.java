package com.oracle.glcm.patch.auto.db.product.graphlib;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.CRSCluster;

import java.util.List;

/**
 * The configuration graph of a cluster's system instance: rooted at the cluster (the top of the
 * instance when it holds none).
 */
public class CRSConfigGraph extends ConfigGraph {

    public CRSConfigGraph(SystemInstance systemInstance, Host localHost) {
        super(systemInstance, localHost);
    }

    @Override
    public AbstractBaseTarget getRootVertex() {
        List<CRSCluster> clusters = getTargets(CRSCluster.class);
        // With several clusters the first is the root; with none, the base class picks the root.
        return clusters.isEmpty() ? super.getRootVertex() : clusters.get(0);
    }
}
