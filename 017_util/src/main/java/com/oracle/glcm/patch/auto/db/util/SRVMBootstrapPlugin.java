package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * The SRVM bootstrap: copies the cluster libraries (jlib/srvm*.jar) of the grid home, or of the
 * home itself without one, into the patchwork folder's jlib, from where the patching session
 * loads the cluster software of the system it patches.
 */
public class SRVMBootstrapPlugin implements BootstrapPlugin {

    private static final Logger _logger = Logger.getLogger(SRVMBootstrapPlugin.class.getName());

    public BootstrapResult execute(BootstrapParams params) throws OPatchAutoException {
        // An empty grid home counts as no grid home, and the libraries are then taken from the
        // base location.
        String home = StringUtil.isNullOrEmpty(params.getGridHome()) ? params.getBaseLocation() : params.getGridHome();
        File jlib = new File(home, "jlib");
        File target = new File(System.getProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue()), "jlib");
        // listFiles gives null when jlib is missing or is not a folder, so this case and a folder
        // with no matching jar both reach the check below.
        File[] jars = jlib.listFiles((dir, name) -> name.startsWith("srvm") && name.endsWith(".jar"));
        // A home without SRVM libraries is not an error: the step succeeds and copies nothing.
        if (jars == null || jars.length == 0) {
            _logger.info("No SRVM libraries in " + jlib);
            return new BootstrapResult("SRVM", PatchActionStatus.success, null);
        }
        try {
            Files.createDirectories(target.toPath());
            for (File jar : jars) {
                // REPLACE_EXISTING lets a later run overwrite jars that an earlier run copied into
                // the patchwork folder.
                Files.copy(jar.toPath(), new File(target, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                _logger.info("Copied " + jar + " to " + target);
            }
        } catch (IOException e) {
            // The copy stops at the first jar that fails, and the jars copied before it stay in
            // the target.
            return new BootstrapResult("SRVM", PatchActionStatus.failure, "Copying the SRVM libraries failed: " + e.getMessage());
        }
        return new BootstrapResult("SRVM", PatchActionStatus.success, null);
    }
}
