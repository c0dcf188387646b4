package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.validators;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The session cookie of an out-of-place operation. create gives the cookie of an earlier session of
 * the requested homes on this host that has not completed (it is continued), or null for a new
 * session; merge adds to a cookie the session info that the other hosts hold for the same homes.
 * Both check that the other hosts patch in the same (rolling or non-rolling) mode.
 */
public class OOPSessionCookieCreator extends CommonSessionCookieCreator {
    /**
     * Set on each create or merge call and read by validateAndMerge, so one instance serves a
     * single call at a time.
     */
    private OOPSessionCookie.OOPOperationType operationType;
    private boolean merging;

    /**
     * Gives the earlier unfinished session's cookie of these homes, or null when a new session
     * must begin.
     */
    public OOPSessionCookie create(OOPSessionCookie.OOPOperationType operationType, List<String> requestedHomeList,
            Credential credential, boolean isRemotePatching) throws OPatchAutoException {
        this.operationType = operationType;
        this.merging = false;
        // Cleared first so a cookie left by an earlier call on this instance is never returned; it
        // stays null unless an earlier session is continued.
        this.cookie = null;
        return create(requestedHomeList, credential, isRemotePatching, false);
    }

    public void merge(OOPSessionCookie.OOPOperationType operationType, OOPSessionCookie cookie,
            List<String> requestedHomeList, Credential credential, boolean isRemotePatching) throws OPatchAutoException {
        this.operationType = operationType;
        this.merging = true;
        // The cookie's own rolling mode is passed on, so the other hosts are held to the mode this
        // session already uses.
        merge(cookie, requestedHomeList, credential, isRemotePatching, cookie.isNonRolling());
    }

    @Override
    protected void validateAndMerge(boolean isRemotePatching) throws OPatchAutoException {
        logger.info("Session cookie of the " + operationType + " operation, merging: " + merging);
        // Creating reads only the local session file; the other hosts' session info is merged only
        // when merging.
        if (!merging) {
            File sessionFile = new File(OOPSessionInfoHandler.getInstance().getSessionFilePath());
            if (sessionFile.isFile()) {
                OOPSessionCookie earlier = OOPSessionInfoHandler.getInstance().getOOPSessionCookie(sessionFile);
                // A completed session, or one whose clone paths isClonePathExists rejects for the
                // requested homes, is not continued and a new session begins.
                if (!earlier.isSessionCompleted() && OOPSessionInfoHelper.isClonePathExists(requestedHomeList, earlier)) {
                    logger.info("Continuing the session of " + sessionFile);
                    cookie = earlier;
                }
            }
            return;
        }
        // In remote patching nothing is taken from the other hosts.
        if (isRemotePatching) {
            return;
        }
        for (Map.Entry<String, List<OOPSessionCookie>> entry : getRemoteNodeCookies(requestedHomeList).entrySet()) {
            for (OOPSessionCookie remote : entry.getValue()) {
                // Cookies with no session info for that host are skipped, so no null is added.
                if (remote.getOOPSessionInfo(entry.getKey()) != null) {
                    cookie.addSessionInfo(entry.getKey(), remote.getOOPSessionInfo(entry.getKey()));
                }
            }
        }
    }
}
