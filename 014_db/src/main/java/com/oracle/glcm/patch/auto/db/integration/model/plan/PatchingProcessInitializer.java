/*
 * Acts on process-wide state only. processInit sets the operation on the PatchPlanEnv held by the
 * planner singleton and logs the session. setCommonProperty writes JVM system properties that
 * later code can read back with System.getProperty. Neither method keeps anything in the instance,
 * so their effects outlast it. The operation is set even when no patch info is given.
 */
package com.oracle.glcm.patch.auto.db.integration.model.plan;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.opatch.system.db.automation.jaxb.Operation;

/**
 * Prepares the planner for a patching session: the operation (apply or rollback) and the patches
 * of the session, and the properties the patching steps read (this host's name, the grid home).
 */
public class PatchingProcessInitializer {

    private static final Logger _log = Logger.getLogger(PatchingProcessInitializer.class.getName());

    public void processInit(PatchInfo patchInfo, OPatchAutoCommand command, boolean isNonRolling,
                            OPatchAutoOptions options) throws OPatchAutoException {
        PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
        // Only a rollback command gives ROLLBACK; every other command, including analyze, gives
        // APPLY. This runs before the null check, so it happens even without patch info.
        env.setOperation(command.isRollback() ? Operation.ROLLBACK : Operation.APPLY);
        // Null patch info skips only the log line; the operation has already been set.
        if (patchInfo != null) {
            // The patch location wins when it is non-empty; otherwise the base directory is used.
            // That may be null too, which is why the log line checks it.
            String location = !StringUtil.isNullOrEmpty(patchInfo.getPatchLocation()) ? patchInfo.getPatchLocation()
                    : patchInfo.getPatchBaseDirectory();
            // The count is whatever the env's patches bag holds at this moment. With three
            // patches, rolling off, and no location or id, the line reads "Patching session:
            // APPLY, 3 patches found".
            _log.info("Patching session: " + env.getOperation() + (isNonRolling ? " (non-rolling)" : "")
                    + (location != null ? ", patch location " + location : "")
                    + (patchInfo.getPatchId() != null ? ", patch id " + patchInfo.getPatchId() : "")
                    + ", " + env.getPatchesBag().getAllPatches().size() + " patches found");
        }
    }

    public void setCommonProperty(OPatchAutoOptions options, String oracleHome) throws OPatchAutoException {
        // Stored without the domain, in the form DBPatchingHelper gives it, for the whole JVM.
        System.setProperty("OPatchauto.HOSTNAME",
                DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
        String gridHome = ClusterInformationLoader.getInstance().getGridHome();
        // Set only when the loader reports a non-empty grid home; otherwise these properties are
        // left as they were, not cleared.
        if (!StringUtil.isNullOrEmpty(gridHome)) {
            System.setProperty("OPatchauto.GRID_HOME", gridHome);
            // The same grid home path is stored under a second property name.
            System.setProperty("OPatchauto.GI_HOME_PATH", gridHome);
        }
        // The host is read back from the property just set, so the log shows exactly the value
        // later readers will see.
        _log.info("OPatchAuto home " + oracleHome + ", host " + System.getProperty("OPatchauto.HOSTNAME")
                + (StringUtil.isNullOrEmpty(gridHome) ? "" : ", grid home " + gridHome));
    }
}
