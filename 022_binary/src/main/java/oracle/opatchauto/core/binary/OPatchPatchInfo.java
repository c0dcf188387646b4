package oracle.opatchauto.core.binary;

import java.io.Serializable;
import java.util.List;

/**
 * A patch of a session: its ID and the location it is applied from, and what its metadata says
 * of it (unique patch id, SQL patch, rolling, the platforms it supports).
 */
public class OPatchPatchInfo implements Serializable {

    /**
     * The patch ID is the only field equals and hashCode use; the other fields may differ between
     * equal infos.
     */
    private String patchID;
    private String patchLocation;
    private String uniquePatchID;
    private boolean sqlPatch;
    private boolean rollingPatch;
    private List<String> supportedPlatForms;

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public String getUniquePatchID() {
        return uniquePatchID;
    }

    public void setUniquePatchID(String uniquePatchID) {
        this.uniquePatchID = uniquePatchID;
    }

    public boolean isSQLPatch() {
        return sqlPatch;
    }

    public void setSQLPatch(boolean sqlPatch) {
        this.sqlPatch = sqlPatch;
    }

    public boolean isRollingPatch() {
        return rollingPatch;
    }

    public void setRollingPatch(boolean rollingPatch) {
        this.rollingPatch = rollingPatch;
    }

    /** The ARU platform ids of the patch; null when not known. */
    public List<String> getSupportedPlatForms() {
        return supportedPlatForms;
    }

    public void setSupportedPlatForms(List<String> supportedPlatForms) {
        this.supportedPlatForms = supportedPlatForms;
    }

    /** Two infos are of the same patch when their patch IDs are the same (patch levels compare so). */
    @Override
    public boolean equals(Object obj) {
        // Location and metadata are ignored, so the same patch read from two locations counts once
        // in a Set or in contains. Two null IDs are equal.
        return obj instanceof OPatchPatchInfo && java.util.Objects.equals(patchID, ((OPatchPatchInfo) obj).patchID);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(patchID);
    }
}
