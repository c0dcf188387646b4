/*
 * Reads the patches installed in a target's home and records them as that home's patch level in
 * the out-of-place session info of the target's host. getPatchList turns the OPatch inventory of
 * the home into OPatchPatchInfo records. persistPatchInformation takes such a list and does one of
 * two things: if the host already has a patch level, it adds the list there; if not, it builds a
 * new OracleHomePatchLevel and hands it to the shared session info handler singleton.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Keeps the patch level of the nodes in the out-of-place session: the patches of a target's home
 * after patching, stored in the session info of the target's host.
 */
public class OOPPatchLevelUpdater {

    private static final Logger _log = Logger.getLogger(OOPPatchLevelUpdater.class.getName());

    /**
     * Builds one record per installed patch. A null inventory result gives an empty list, so this
     * method never returns null, though exceptions from the inventory read propagate.
     */
    public List<OPatchPatchInfo> getPatchList(PatchTarget patchTarget) throws OPatchAutoException {
        Home home = patchTarget.getHome();
        List<OPatchPatchInfo> patches = new ArrayList<OPatchPatchInfo>();
        OPatchPatch[] installed = OPatchAutoBinaryUtil.getPatchListFromHome(home.getLocation(), home.getInvPtrLoc());
        if (installed != null) {
            for (OPatchPatch patch : installed) {
                OPatchPatchInfo info = new OPatchPatchInfo();
                info.setPatchID(patch.getPatchId());
                // Both the unique ID (the one-off entry's PSE number) and the SQL flag come from
                // the patch's one-off entry, so each installed patch is expected to carry one.
                info.setUniquePatchID(patch.getOneOffEntry().getPSENumber());
                info.setSQLPatch(patch.getOneOffEntry().isSqlPatch());
                // Every record of one call gets the same location, the location of the home it was
                // read from.
                info.setPatchLocation(home.getLocation());
                patches.add(info);
            }
        }
        return patches;
    }

    public void persistPatchInformation(PatchSession patchSession, PatchTarget patchTarget, List<OPatchPatchInfo> patches) {
        // A null list leaves the session untouched, while an empty list is still recorded and
        // gives the home an empty patch level.
        if (patches == null) {
            return;
        }
        _log.info("Patch level of " + patchTarget.getHome().getLocation() + " on " + patchTarget.getHost().getHost() + ": " + patches.size() + " patches");
        // The session info is looked up by host name, so all homes on one host share one entry and
        // each adds its own location key.
        OOPSessionInfo info = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(patchTarget.getHost().getHost());
        if (info != null && info.getPatchLevelOnNodes() != null) {
            // the host's level (its homes and their clones, as the session started) gets the home's new patches
            info.getPatchLevelOnNodes().addOracleHomePatchLevel(patchTarget.getHome().getLocation(), patches);
        } else {
            // With no info, or no patch level yet for the host, a fresh level holding just this
            // home is passed to the handler to store for the host.
            OracleHomePatchLevel patchLevel = new OracleHomePatchLevel();
            patchLevel.addOracleHomePatchLevel(patchTarget.getHome().getLocation(), patches);
            OOPSessionInfoHandler.getInstance().updatePatchLevelInSessionInfo(patchTarget.getHost(), patchLevel);
        }
    }
}
