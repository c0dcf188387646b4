package com.oracle.glcm.patch.auto.db.integration;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the homes of a session's topology by the version the system model gives them, to compare
 * what must be the same in homes of one version (their OPatch).
 */
public class PatchTargetFilter {

    /**
     * version -> the topology's homes of that version; only versions with more than one home, as a
     * home alone in its version has nothing to be compared with.
     */
    public Map<String, List<Home>> filter(Topology topology, ConfigGraph configGraph) {
        // Insertion order follows the topology's homes, so the first home of each version is the
        // first one met.
        Map<String, List<Home>> byVersion = new LinkedHashMap<String, List<Home>>();
        List<OracleHome> modelHomes = configGraph.getTargets(OracleHome.class);
        for (Home home : topology.getHomes()) {
            String version = null;
            for (OracleHome oh : modelHomes) {
                // File equality compares the normalized path text. A doubled or trailing separator
                // still matches, but a link or ".." to the same directory does not.
                if (oh.getPath() != null && new File(oh.getPath()).equals(new File(home.getLocation()))) {
                    version = oh.getVersion();
                    break;
                }
            }
            // A home with no matching model home, or whose model home has no version, is left out
            // of every group.
            if (version == null) {
                continue;
            }
            if (!byVersion.containsKey(version)) {
                byVersion.put(version, new ArrayList<Home>());
            }
            byVersion.get(version).add(home);
        }
        Map<String, List<Home>> filtered = new LinkedHashMap<String, List<Home>>();
        for (Map.Entry<String, List<Home>> entry : byVersion.entrySet()) {
            // For example, version 19 with two homes and version 21 with one give only 19 -> [both
            // homes].
            if (entry.getValue().size() > 1) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * version -> the home whose OPatch the others of that version are compared with: the home
     * this OPatch runs from where it is one of them, else the first.
     */
    public Map<String, Home> findReferenceOpatchHome(Map<String, List<Home>> versionToHomeMap, Home currentOpatchHome) {
        Map<String, Home> references = new LinkedHashMap<String, Home>();
        for (Map.Entry<String, List<Home>> entry : versionToHomeMap.entrySet()) {
            List<Home> homes = entry.getValue();
            references.put(entry.getKey(),
                    currentOpatchHome != null && homes.contains(currentOpatchHome) ? currentOpatchHome : homes.get(0));
        }
        return references;
    }
}
