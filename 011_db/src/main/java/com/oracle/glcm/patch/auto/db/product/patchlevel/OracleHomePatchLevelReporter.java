/*
 * Builds the patch level of a list of hosts by walking each host's homes in order and gathering
 * the patches of each home into one OracleHomePatchLevel per host. A local host is read through
 * the home's inventory, while a remote one runs opatch lspatches over a remote connection and
 * parses its output. The first home that cannot be queried ends the whole report. The listener is
 * told exactly once per call: either success with a map of every host, or the failure of that one
 * home with no payload.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Finds the patches of every home of the hosts given (the patch level of the hosts): on this host
 * from the home's inventory, on another host by running the home's opatch lspatches there.
 */
public class OracleHomePatchLevelReporter {
    /** Result of a patch query that failed; its message id is the result code. */
    public static final int PATCH_QUERY_FAILED = 1;

    private static final Logger logger = Logger.getLogger(OracleHomePatchLevelReporter.class.getName());
    /**
     * Takes the digits at the start of any line that are followed by a semicolon; MULTILINE lets ^
     * match at each line start. For example, "12345;Some fix" gives patch id "12345", and lines
     * such as headers or "OPatch succeeded." are skipped.
     */
    private static final Pattern LSPATCHES_LINE = Pattern.compile("^(\\d+);", Pattern.MULTILINE);

    public void report(List<Host> hosts, PatchLevelReportingListener listener) {
        // Insertion order keeps the hosts in the order of the given list, so the payload lists
        // them the same way.
        Map<Host, OracleHomePatchLevel> patchLevels = new LinkedHashMap<Host, OracleHomePatchLevel>();
        for (Host host : hosts) {
            OracleHomePatchLevel patchLevel = new OracleHomePatchLevel();
            for (Home home : host.getHomes()) {
                try {
                    patchLevel.addOracleHomePatchLevel(home.getLocation(), getPatches(host, home));
                } catch (Exception e) {
                    logger.info("Unable to query the patches of " + home.getLocation() + " on " + host.getHost()
                            + " :: " + e.getMessage());
                    // Both the result and the message id are PATCH_QUERY_FAILED (1), and the
                    // message names the failing home as host:home followed by the error text.
                    listener.notifyResult(PATCH_QUERY_FAILED, PATCH_QUERY_FAILED,
                            host.getHost() + ":" + home.getLocation() + " " + e.getMessage(), null);
                    // Returning here abandons every host, including those already collected, so
                    // the listener never sees a partial map.
                    return;
                }
            }
            // A host is added only after all of its homes were queried; a host with no homes gets
            // an empty patch level.
            patchLevels.put(host, patchLevel);
        }
        // An empty host list still reports success, with an empty map.
        listener.notifyResult(0, 0, null, patchLevels);
    }

    private List<OPatchPatchInfo> getPatches(Host host, Home home) throws Exception {
        List<OPatchPatchInfo> patches = new ArrayList<OPatchPatchInfo>();
        if (!host.isRemote()) {
            OPatchPatch[] installed = OPatchAutoBinaryUtil.getPatchListFromHome(home.getLocation(), home.getInvPtrLoc());
            // A null list means the inventory could not be read; the exception reaches report and
            // fails the whole report.
            if (installed == null) {
                throw new Exception("unable to read the inventory");
            }
            for (OPatchPatch patch : installed) {
                OPatchPatchInfo info = info(patch.getPatchId(), home);
                // Only patches read locally carry the unique patch id and the SQL flag; remote
                // ones get just their id and location.
                info.setUniquePatchID(patch.getOneOffEntry().getPSENumber());
                info.setSQLPatch(patch.getOneOffEntry().isSqlPatch());
                patches.add(info);
            }
        } else {
            // For a home at /u01/db the command is "/u01/db/OPatch/opatch lspatches -oh /u01/db".
            // Any error from exec propagates to report as a failure of this home.
            String output = RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host)
                    .exec(home.getLocation() + File.separator + "OPatch" + File.separator + "opatch lspatches -oh "
                            + home.getLocation());
            Matcher m = LSPATCHES_LINE.matcher(output);
            // Output with no matching line gives an empty patch list, which is not treated as a
            // failure.
            while (m.find()) {
                patches.add(info(m.group(1), home));
            }
        }
        return patches;
    }

    private static OPatchPatchInfo info(String id, Home home) {
        OPatchPatchInfo info = new OPatchPatchInfo();
        info.setPatchID(id);
        info.setPatchLocation(home.getLocation());
        return info;
    }
}
