/*
 * execute first writes the patch information to the patchloc file under the patchwork path, which
 * the script then reads. It then builds one command line that runs the script from the base
 * location's bin folder. The line passes the grid home, grid version, base location and patchwork
 * path to the script, and is handed to bash -c. The credential and the current user decide whether
 * the line runs directly or through sudo as the home owner. Exit code 0 yields a success result
 * and any other code a failure result, while an I/O error becomes an OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * The Perl bootstrap: writes the patch to bootstrap from (patchloc.txt) into the patchwork folder
 * and runs the home's BootStrapping.pl with the home's perl, as the home owner. The script
 * decides where opatchauto bootstraps from (the grid home or the patch) and writes it to
 * bootstrap.properties in the patchwork folder.
 */
public class PerlBootstrapPlugin implements BootstrapPlugin {

    private static final Logger _logger = Logger.getLogger(PerlBootstrapPlugin.class.getName());

    private static final String BOOTSTRAP_SCRIPT = "BootStrapping.pl";

    public BootstrapResult execute(BootstrapParams params) throws OPatchAutoException {
        String baseLoc = params.getBaseLocation();
        String patchWorkPath = System.getProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue());
        BootstrapUtil.writeToFile(getPatchInformation(params.getPatchInfo()),
                patchWorkPath + File.separator + BootstrapConstants.PATCHLOC_FILE.getValue());

        // a single-instance home bootstraps from itself
        String gridHome = StringUtil.isNullOrEmpty(params.getGridHome()) ? baseLoc : params.getGridHome();
        // A null version becomes empty, so the script gets -GRID_VERSION= with no value.
        String gridVersion = params.getGridVersion() == null ? "" : params.getGridVersion();
        String perl;
        try {
            // An IOException from the perl lookup is rethrown carrying only its message.
            perl = BootstrapHelper.getPerlLibPath(baseLoc, params.isRemotePatching());
        } catch (IOException e) {
            throw new OPatchAutoException(e.getMessage(), new Object[0]);
        }
        // Example: with base /u01/db/ and no grid home, the line is perl, then /u01/db followed by
        // the bin folder and BootStrapping.pl, then -GRID_HOME=/u01/db/ -GRID_VERSION=
        // -DETECT_OH=/u01/db/ -PATCHWORK_PATH=<patchwork path>.
        String shellCmd = perl + " " + BootstrapUtil.removeTrailingFileSeperator(baseLoc)
                + DBCommonPatchingConstants.OPATCH_AUTO_BIN_DIR + BOOTSTRAP_SCRIPT
                + " -GRID_HOME=" + gridHome + " -GRID_VERSION=" + gridVersion + " -DETECT_OH=" + baseLoc
                + " -PATCHWORK_PATH=" + patchWorkPath;
        _logger.info("shellCmd: " + shellCmd);

        ArrayList<String> cmds = new ArrayList<String>();
        // The whole line goes to bash as a single -c argument, so the shell parses it, including
        // the input redirection in the sudo form.
        cmds.add(BootstrapHelper.getBashCmd());
        cmds.add("-c");
        String currentUser = System.getProperty("user.name");
        String homeOwner = DBPatchingHelper.getHomeOwner(baseLoc);
        Path pwdFile = null;
        int retValue;
        try {
            // The line runs directly when there is no credential, when the current user owns the
            // home (compared without case), or when the user is root; sudo is used only in every
            // other case.
            if (params.getCredential() == null || currentUser.equalsIgnoreCase(homeOwner)
                    || "root".equalsIgnoreCase(currentUser)) {
                cmds.add(shellCmd);
            } else {
                pwdFile = Files.createTempFile("bootstrap", null);
                Files.write(pwdFile, (new String(params.getCredential().getPassword()) + "\n").getBytes());
                cmds.add(BootstrapHelper.getSudoCmd() + " -S -u " + homeOwner + " " + shellCmd + " < '"
                        + pwdFile.toString().replace("'", "'\\''") + "'");
            }
            retValue = BootstrapHelper.execute(cmds, true);
        } catch (IOException e) {
            throw new OPatchAutoException(e.getMessage(), new Object[0]);
        } finally {
            // The temporary file is removed whether the command succeeded, failed or threw; a
            // failed delete is only logged.
            if (pwdFile != null) {
                try {
                    Files.deleteIfExists(pwdFile);
                } catch (IOException e) {
                    _logger.warning("Could not delete " + pwdFile + ": " + e.getMessage());
                }
            }
        }
        _logger.info("Return value from bootstrap : " + retValue);
        if (retValue != 0) {
            return new BootstrapResult(BOOTSTRAP_SCRIPT, PatchActionStatus.failure,
                    BOOTSTRAP_SCRIPT + " ended with exit code " + retValue);
        }
        return new BootstrapResult(BOOTSTRAP_SCRIPT, PatchActionStatus.success, null);
    }

    /**
     * The patch location (the folder of its bundle.xml for a system patch), or for a rollback by
     * id the marker that no patch folder is there.
     */
    private static String getPatchInformation(PatchInfo patchInfo) throws OPatchAutoException {
        String location = patchInfo.getPatchLocation();
        // An empty patch location falls back to the patch base directory.
        if (StringUtil.isNullOrEmpty(location)) {
            location = patchInfo.getPatchBaseDirectory();
        }
        if (StringUtil.isNullOrEmpty(location)) {
            // With neither set, the run is a rollback by id, and the patch id PATCH_INFO_NOT_REQ
            // selects the other marker.
            return "PATCH_INFO_NOT_REQ".equals(patchInfo.getPatchId()) ? "PATCH_INFO_NOT_REQ_ROLLBACK"
                    : "PATCH_ID_ROLLBACK";
        }
        String bundleXML = BootstrapHelper.searchBundleXML(new File(location));
        // When searchBundleXML returns a path, its parent folder is written instead; a null result
        // keeps the location as given.
        return bundleXML == null ? location : new File(bundleXML).getParent();
    }
}
