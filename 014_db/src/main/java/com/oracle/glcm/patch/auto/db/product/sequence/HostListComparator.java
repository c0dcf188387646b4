package com.oracle.glcm.patch.auto.db.product.sequence;

import com.oracle.glcm.patch.auto.db.framework.common.IListComparator;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;

import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The order in which a remote session patches the hosts of a cluster: this host (the one the
 * session runs on) first, then the others by name.
 */
public class HostListComparator implements IListComparator<Host> {

    @Override
    public List<Host> sequence(List<Host> hosts) {
        final String local = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());
        // Sorts a copy, so the caller's list is not changed.
        List<Host> ordered = new ArrayList<Host>(hosts);
        // false sorts before true, so the local host comes first. Names are compared without
        // domain and ignoring case; the rest are ordered by full host name.
        ordered.sort(Comparator.comparing((Host h) -> !DBPatchingHelper.getHostNameWithoutDomain(h.getHostName())
                .equalsIgnoreCase(local)).thenComparing(Host::getHostName));
        return ordered;
    }
}
