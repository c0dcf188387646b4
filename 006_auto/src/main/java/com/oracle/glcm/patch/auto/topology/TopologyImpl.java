/*
 * Holds a topology as an optional source file plus an ordered, duplicate-free list of hosts, and
 * works out its homes and instances by walking those hosts in the order they were added. Hosts
 * enter only through addHost, either directly or through setHosts; addHost drops nulls and any
 * host equal to one already in the list. getHosts returns a fresh LinkedHashSet copy, so callers
 * cannot change the internal list through it.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TopologyImpl implements Topology {

    private File _topologyFile;

    /**
     * Kept as a list so insertion order is preserved; uniqueness is enforced by addHost using
     * equals.
     */
    private List<Host> _hosts = new ArrayList<Host>();

    @Override
    public File getTopologyFile() {
        return _topologyFile;
    }

    @Override
    public void setTopologyFile(File topologyFile) {
        _topologyFile = topologyFile;
    }

    @Override
    public Set<Host> getHosts() {
        return new LinkedHashSet<Host>(_hosts);
    }

    @Override
    public void setHosts(Set<Host> hosts) {
        // Clear the existing hosts list
        if (!_hosts.isEmpty()) {
            // setHosts replaces rather than merges, so passing null or an empty set leaves the
            // topology with no hosts.
            _hosts.clear();
        }

        if (hosts != null) {
            for (Host host : hosts) {
                addHost(host);
            }
        }
    }

    public void addHost(Host host) {
        // Prohibit duplicates
        if (host != null && !_hosts.contains(host)) {
            _hosts.add(host);
        }
    }

    @Override
    public Set<Home> getHomes() {
        Set<Home> homes = new LinkedHashSet<Home>();

        Set<Host> hosts = getHosts();
        if (hosts != null && !hosts.isEmpty()) {
            for (Host host : hosts) {
                // The LinkedHashSet collapses equal homes reported by different hosts and keeps
                // each at its first position.
                homes.addAll(host.getHomes());
            }
        }

        return homes;
    }

    @Override
    public Set<Instance> getInstances() {
        Set<Instance> instances = new LinkedHashSet<Instance>();

        Set<Host> hosts = getHosts();
        if (hosts != null && !hosts.isEmpty()) {
            for (Host host : hosts) {
                instances.addAll(host.getInstances());
            }
        }

        return instances;
    }

    @Override
    public String toString() {
        String s = OPatchAutoHelper.getLocalizedString("TopologyImpl.topology");

        if (getTopologyFile() != null) {
            s += " " + OPatchAutoHelper.getLocalizedString("TopologyImpl.file") + " " + getTopologyFile();
        }

        s += " " + OPatchAutoHelper.getLocalizedString("TopologyImpl.hosts") + " " + getHosts();

        return s;
    }
}
