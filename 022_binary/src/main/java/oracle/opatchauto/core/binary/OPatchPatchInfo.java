package oracle.opatchauto.core.binary;

import java.io.Serializable;

/**
 * A patch of a session: its ID and the location it is applied from.
 */
public class OPatchPatchInfo implements Serializable {

    private String patchID;
    private String patchLocation;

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
}
