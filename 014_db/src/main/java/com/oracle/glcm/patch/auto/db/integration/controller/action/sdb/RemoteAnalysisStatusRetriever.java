/*
 * Decides whether a child session's analysis failed for one target by reading that session's
 * status file for the home. The single shared instance builds the file path from the home location
 * and reads the file's text, over a RemoteConnectionHandler when the target is remote and from the
 * local disk otherwise. It reports failure only when that text holds the failure marker. A file
 * that is absent leaves the text empty and counts as passed. Connection and I/O errors surface as
 * an OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * Reads back whether the analysis that a child opatchauto session ran on a target's home failed:
 * that session (ProductSupportAgent.saveAnalyzeStatus) leaves report_analyze_failure.txt holding
 * "ANALYZE_FAILED_STATUS:true" in the home's session info directory only when its analysis
 * failed. The file is read over the host's connection for a remote target, else locally.
 */
public class RemoteAnalysisStatusRetriever {
    private static final Logger _log = Logger.getLogger(RemoteAnalysisStatusRetriever.class.getName());
    private static final String STATUS_FILE = "report_analyze_failure.txt";
    private static final String FAILED = "ANALYZE_FAILED_STATUS:true";
    /**
     * Created lazily by getInstance; the class holds no per-call state, so one instance serves
     * every caller.
     */
    private static RemoteAnalysisStatusRetriever instance;

    private RemoteAnalysisStatusRetriever() {
    }

    /**
     * Synchronized, so two threads making the first call still end up with a single instance.
     */
    public static synchronized RemoteAnalysisStatusRetriever getInstance() {
        if (instance == null) {
            instance = new RemoteAnalysisStatusRetriever();
        }
        return instance;
    }

    public boolean retrieveRemoteAnalyzeStatus(PatchTarget patchTarget, CredentialManager credentialManager)
            throws OPatchAutoException {
        // Plain concatenation with no separator added, so the separators must come from the
        // session-info constant itself.
        String statusFile = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO
                + STATUS_FILE;
        // Stays empty when the file does not exist on either path, which the contains check below
        // turns into false (passed).
        String content = "";
        try {
            if (patchTarget.isRemote()) {
                HostImpl host = (HostImpl) patchTarget.getHome().getHost();
                // A credential is looked up by host name only when the host has none and a manager
                // was given; it is stored on the host object before the handler is obtained from
                // it.
                if (host.getCredential() == null && credentialManager != null) {
                    Credential credential = credentialManager.getCredential(host.getHost());
                    host.setCredential(credential);
                }
                RemoteConnectionHandler handler = PatchActionUtil.getHandler(host);
                // The existence check keeps an absent status file from becoming a read error; for
                // a child whose analysis passed, no file is expected.
                if (handler.exists(statusFile)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    handler.get(statusFile, out);
                    content = out.toString(StandardCharsets.UTF_8);
                }
            } else if (new File(statusFile).exists()) {
                content = new String(Files.readAllBytes(new File(statusFile).toPath()), StandardCharsets.UTF_8);
            }
        } catch (RemoteConnectionException | IOException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new OPatchAutoException(e.getMessage());
        }
        // A substring match, so the marker counts wherever it appears:
        // "ANALYZE_FAILED_STATUS:true\n" gives true, "ANALYZE_FAILED_STATUS:false" gives false.
        boolean failed = content.contains(FAILED);
        _log.fine("Analyze status of " + patchTarget.getHome().getLocation() + " : " + (failed ? "failed" : "passed"));
        return failed;
    }
}
