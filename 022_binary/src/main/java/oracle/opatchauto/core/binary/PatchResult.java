package oracle.opatchauto.core.binary;

import java.io.Serializable;

/**
 * The outcome of one patch in a session: the patch is named by its location or, for a rollback
 * by ID, by its patch ID, with the result, the reason and the log of the session.
 */
public class PatchResult implements Serializable {

    /**
     * getResult is null until a setter runs, so callers compare with the constant on the left of
     * equals.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    public static final String SKIPPED = "SKIPPED";

    private String patchLocn;
    private String patchID;
    private String result;
    /**
     * Reason and log default to empty, not null, so the summary leaves out their lines until they
     * are set.
     */
    private String reason = "";
    private String logLocn = "";

    public PatchResult(String patchLocn) {
        // A location-only result has an empty ID, not null.
        this(patchLocn, "");
    }

    public PatchResult(String patchLocn, String patchID) {
        this.patchLocn = patchLocn;
        this.patchID = patchID;
    }

    public String getPatchLocn() {
        return patchLocn;
    }

    public String getPatchID() {
        return patchID;
    }

    /**
     * True when the patch is named by its ID only, with no location.
     */
    public boolean isPatchIDbased() {
        // When both the location and the ID are empty, the result is not ID-based, and the summary
        // shows the empty location.
        return (patchLocn == null || patchLocn.length() == 0) && patchID != null && patchID.length() > 0;
    }

    /**
     * One of SUCCESS, FAILED and SKIPPED, or null while no result is set.
     */
    public String getResult() {
        return result;
    }

    public void setResultAsSuc() {
        result = SUCCESS;
    }

    public void setResultAsFail() {
        result = FAILED;
    }

    public void setResultAsSkip() {
        result = SKIPPED;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLogLocn(String logLocn) {
        this.logLocn = logLocn;
    }

    public String getReason() {
        return reason;
    }

    public String getLogLocn() {
        return logLocn;
    }
}
