/*
 * A mutable bean with one field per property and no checks. Every getter returns null or false
 * until its setter has run. Lists and objects are stored as given, not copied. setOperationType is
 * the only setter that converts its input: it turns a command name into an OperationType, or into
 * null for any other name.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import java.util.List;

/**
 * What a bootstrap run works with: the options of the opatchauto command it runs for, read by
 * BootstrapHandler, and what the bootstrap plugins need (homes, grid home and version, patch).
 */
public class BootstrapParams {

    /** The opatchauto commands whose patch a bootstrap reads (the command names, upper case). */
    public enum OperationType {
        /**
         * valueOf is case-sensitive, so only these exact upper-case names map.
         */
        APPLY, ROLLBACK
    }

    /**
     * Passed to the Perl plugin's perl lookup.
     */
    private boolean remotePatching;
    private OperationType operationType;
    private boolean enableDebugging;
    /**
     * The home being patched; the Perl plugin runs the script from here and passes it as
     * -DETECT_OH.
     */
    private String baseLocation;
    private String customLogDir;
    private String customConfigDir;
    private String invPtrLocation;
    private boolean binaryPatching;
    private boolean shardSidbPatching;
    private boolean standaloneSidbPatching;
    private boolean oopPatching;
    /**
     * When null or empty, the Perl plugin uses the base location as the grid home.
     */
    private String gridHome;
    /**
     * A null version reaches the script as an empty -GRID_VERSION value.
     */
    private String gridVersion;
    /**
     * When null, the Perl plugin runs the script as the current user without sudo.
     */
    private Credential credential;
    /**
     * Source of the location that the Perl plugin writes to the patchwork folder.
     */
    private PatchInfo patchInfo;
    private String pathWithFilesFromLoc;
    private List<String> homes;

    public boolean isRemotePatching() {
        return remotePatching;
    }

    public void setRemotePatching(boolean remotePatching) {
        this.remotePatching = remotePatching;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    /** Another command (report, resume ...) leaves the type unset. */
    public void setOperationType(String operationType) {
        // Example: "ROLLBACK" gives ROLLBACK, while "report" or "apply" gives null; a null
        // argument makes valueOf throw NullPointerException, which this catch does not handle.
        try {
            this.operationType = OperationType.valueOf(operationType);
        } catch (IllegalArgumentException e) {
            this.operationType = null;
        }
    }

    public boolean isEnableDebugging() {
        return enableDebugging;
    }

    public void setEnableDebugging(boolean enableDebugging) {
        this.enableDebugging = enableDebugging;
    }

    public String getBaseLocation() {
        return baseLocation;
    }

    public void setBaseLocation(String baseLocation) {
        this.baseLocation = baseLocation;
    }

    public String getCustomLogDir() {
        return customLogDir;
    }

    public void setCustomLogDir(String customLogDir) {
        this.customLogDir = customLogDir;
    }

    public String getCustomConfigDir() {
        return customConfigDir;
    }

    public void setCustomConfigDir(String customConfigDir) {
        this.customConfigDir = customConfigDir;
    }

    public String getInvPtrLocation() {
        return invPtrLocation;
    }

    public void setInvPtrLocation(String invPtrLocation) {
        this.invPtrLocation = invPtrLocation;
    }

    public boolean isBinaryPatching() {
        return binaryPatching;
    }

    public void setBinaryPatching(boolean binaryPatching) {
        this.binaryPatching = binaryPatching;
    }

    public boolean isShardSidbPatching() {
        return shardSidbPatching;
    }

    public void setShardSidbPatching(boolean shardSidbPatching) {
        this.shardSidbPatching = shardSidbPatching;
    }

    public boolean isStandaloneSidbPatching() {
        return standaloneSidbPatching;
    }

    public void setStandaloneSidbPatching(boolean standaloneSidbPatching) {
        this.standaloneSidbPatching = standaloneSidbPatching;
    }

    public boolean isOOPPatching() {
        return oopPatching;
    }

    public void setOOPPatching(boolean oopPatching) {
        this.oopPatching = oopPatching;
    }

    public String getGridHome() {
        return gridHome;
    }

    public void setGridHome(String gridHome) {
        this.gridHome = gridHome;
    }

    public String getGridVersion() {
        return gridVersion;
    }

    public void setGridVersion(String gridVersion) {
        this.gridVersion = gridVersion;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public String getPathWithFilesFromLoc() {
        return pathWithFilesFromLoc;
    }

    public void setPathWithFilesFromLoc(String pathWithFilesFromLoc) {
        this.pathWithFilesFromLoc = pathWithFilesFromLoc;
    }

    public List<String> getHomes() {
        return homes;
    }

    public void setHomes(List<String> homes) {
        this.homes = homes;
    }

    /**
     * Leaves out the credential, patch info, inventory pointer, debugging flag and path with
     * files.
     */
    public String toString() {
        return "[operation=" + operationType + ", base=" + baseLocation + ", logDir=" + customLogDir
            + ", configDir=" + customConfigDir + ", remote=" + remotePatching + ", binary=" + binaryPatching
            + ", shardSidb=" + shardSidbPatching + ", sidb=" + standaloneSidbPatching + ", oop=" + oopPatching
            + ", gridHome=" + gridHome + ", gridVersion=" + gridVersion + ", homes=" + homes + "]";
    }
}
