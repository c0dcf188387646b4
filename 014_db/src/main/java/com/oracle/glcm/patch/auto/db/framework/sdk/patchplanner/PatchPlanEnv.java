package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.core.patch.CompositePatchValidatorAndGenerator;
import com.oracle.glcm.patch.auto.db.framework.core.patch.OPatchSingletonPatchValidatorAndGenerator;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.opatch.system.db.automation.jaxb.Operation;

/**
 * The environment a plan is made in: the home the run works on, the session (its id, the
 * operation, the patches and where they are), who drives it, and settings given as system
 * properties.
 */
public class PatchPlanEnv {
    /**
     * The id has second resolution, so two environments made in the same second share an id.
     */
    private final String sessionID = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    private Operation operation = Operation.APPLY;
    private ExecutionMode executionMode = ExecutionMode.OPATCHAUTO;
    private static final Logger logger = Logger.getLogger(PatchPlanEnv.class.getName());
    private final PatchPackagesBag patchesBag = new PatchPackagesBag();
    private boolean bagLoaded;
    private final Map<String, String> patchingStatusOfOracleHome = new HashMap<String, String>();
    private final Map<PatchPlanAccessOptParamKeys, Object> optionalParam =
        new EnumMap<PatchPlanAccessOptParamKeys, Object>(PatchPlanAccessOptParamKeys.class);

    /** The home the run works on: ORACLE_HOME as set in the process, else OPatch's home. */
    public String getOracleHome() {
        // Order: system property ORACLE_HOME, then OPatch.ORACLE_HOME, then the environment
        // variable; blank values are skipped, and the value is returned untrimmed.
        String[] candidates = { System.getProperty("ORACLE_HOME"), System.getProperty("OPatch.ORACLE_HOME"),
                                System.getenv("ORACLE_HOME") };
        for (String oh : candidates) {
            if (oh != null && oh.trim().length() > 0) {
                return oh;
            }
        }
        // Null when none is set.
        return null;
    }

    /** The id of this planning session (its start time), which names its log directory. */
    public String getSessionID() {
        return sessionID;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    /**
     * The patches of the session. On first use the bag is filled from the session's patch
     * location: a composite or single OPatch patch there, else each such patch in its folders.
     */
    public PatchPackagesBag getPatchesBag() {
        if (!bagLoaded) {
            // Set before loading, so a load that fails or finds nothing is not tried again.
            bagLoaded = true;
            File loc = getBundlePatchloc();
            // No location, or a location that is no directory, leaves the bag empty.
            if (loc != null && loc.isDirectory() && patchesBag.getPrimaryPatchPackage() == null) {
                loadPatches(loc);
            }
        }
        return patchesBag;
    }

    private void loadPatches(File loc) {
        CompositePatchValidatorAndGenerator composite = new CompositePatchValidatorAndGenerator();
        OPatchSingletonPatchValidatorAndGenerator singleton = new OPatchSingletonPatchValidatorAndGenerator();
        try {
            // The composite check comes first, so a folder valid as both is read as composite.
            if (composite.isPatchValid(loc.getAbsolutePath())) {
                patchesBag.addPatchPackage(composite.generate(loc.getAbsolutePath()));
            } else if (singleton.isPatchValid(loc.getAbsolutePath())) {
                patchesBag.addPatchPackage(singleton.generate(loc.getAbsolutePath()));
            } else {
                // Otherwise only the direct sub-folders are tried, one level deep.
                File[] dirs = loc.listFiles(File::isDirectory);
                // Sorted by path so the packages go in in a stable order and the first valid
                // folder becomes the primary package.
                Arrays.sort(dirs == null ? new File[0] : dirs);
                for (File dir : dirs == null ? new File[0] : dirs) {
                    try {
                        if (composite.isPatchValid(dir.getAbsolutePath())) {
                            patchesBag.addPatchPackage(composite.generate(dir.getAbsolutePath()));
                        } else if (singleton.isPatchValid(dir.getAbsolutePath())) {
                            patchesBag.addPatchPackage(singleton.generate(dir.getAbsolutePath()));
                        }
                    } catch (PatchPackageException e) {
                        logger.info("Cannot read the patch at " + dir + ": " + e.getMessage());
                    }
                }
            }
        } catch (PatchPackageException e) {
            logger.info("Cannot read the patches at " + loc + ": " + e.getMessage());
        }
    }

    /** The location of the session's patch (as the session information store recorded it). */
    public File getBundlePatchloc() {
        String loc = PatchingSessionInfoStore.getInstance().getPatchLocation();
        return loc == null ? null : new File(loc);
    }

    /** A planner setting, given as system property. */
    public String getProperty(String name) {
        // There is no default: null when the property is not set.
        return System.getProperty(name);
    }

    /** Patching state per home path, filled while the session runs. */
    public Map<String, String> getPatchingStatusOfOracleHome() {
        return patchingStatusOfOracleHome;
    }

    public Map<PatchPlanAccessOptParamKeys, Object> getOptionalParam() {
        return optionalParam;
    }

    public boolean isTargetOnWindows() {
        // Reads the os.name of this JVM; an unset name gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The inventory pointer in effect (see OUIDriver). */
    public String getInvPtrLocation() {
        return OUIDriver.getInventoryPointer().getAbsolutePath();
    }

    /** The central inventory folder the pointer names, or null when it cannot be read. */
    public String getCentralInvLoc(String invPtrLoc) {
        try {
            return OUIDriver.readCentralInventoryLocation(new File(invPtrLoc));
        } catch (IOException e) {
            return null;
        }
    }
}
