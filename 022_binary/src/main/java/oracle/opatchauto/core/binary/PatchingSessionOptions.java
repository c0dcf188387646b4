package oracle.opatchauto.core.binary;

import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * The options of a binary patching session and the target home it patches.
 */
public class PatchingSessionOptions {

    /**
     * Null until BinaryPatchingSession.run sets it, which replaces any target set earlier.
     */
    private OPatchTarget target;
    /**
     * Every flag defaults to false, so a new options object describes a plain session.
     */
    private boolean ohInstanceRunning = false;
    private boolean forceConflict = false;
    private boolean skipConflict = false;
    private boolean noRelink = false;
    private boolean noPatchgen = false;
    private boolean prepareHome = false;

    public OPatchTarget getTarget() {
        return target;
    }

    public void setTarget(OPatchTarget target) {
        this.target = target;
    }

    /**
     * Whether instances of the Oracle Home are up while it is patched.
     */
    public boolean isOhInstanceRunning() {
        return ohInstanceRunning;
    }

    public void setOhInstanceRunning(boolean ohInstanceRunning) {
        this.ohInstanceRunning = ohInstanceRunning;
    }

    public boolean isForceConflict() {
        return forceConflict;
    }

    public void setForceConflict(boolean forceConflict) {
        this.forceConflict = forceConflict;
    }

    public boolean isSkipConflict() {
        return skipConflict;
    }

    public void setSkipConflict(boolean skipConflict) {
        this.skipConflict = skipConflict;
    }

    public boolean isNoRelink() {
        return noRelink;
    }

    public void setNoRelink(boolean noRelink) {
        this.noRelink = noRelink;
    }

    public boolean isNoPatchgen() {
        return noPatchgen;
    }

    public void setNoPatchgen(boolean noPatchgen) {
        this.noPatchgen = noPatchgen;
    }

    /**
     * Whether the analysis also prepares the home for patching (two-phase patching).
     */
    public boolean isPrepareHome() {
        return prepareHome;
    }

    public void setPrepareHome(boolean prepareHome) {
        this.prepareHome = prepareHome;
    }
}
