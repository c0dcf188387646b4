package com.oracle.glcm.patch.auto.rhp;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds process-wide static state that setupEnvironment sets. Every caller in the process sees the
 * last values set.
 */
public class OPatchautoRHPHelper {
    /** The system property naming the provisioning server's command tool; else rhpctl on the PATH. */
    public static final String RHP_COMMAND_PROPERTY = "opatchauto.rhpctl";
    public static final String RHP_COMMAND = "rhpctl";
    public static final String RHP_SESSION_FILE = "rhpsession.properties";

    /**
     * Null until setupEnvironment is called.
     */
    private static String _oracleHome;
    private static String _invPtrLoc;

    /**
     * No operation matches a patch base directory, an analysis or an out-of-place run: null.
     */
    public static RHPOperation getRHPOperationType(OPatchAutoCommand command, OPatchAutoRHPOptions options)
            throws OPatchAutoException {
        // These checks come before the command, so -continue together with an analysis still gives
        // null.
        if (options.getOption(OPatchAutoOptions.PATCH_DIRECTORY_KEY).hasValue() ||
            options.getOption(OPatchAutoOptions.ANALYZE_KEY).isSwitchEnabled() ||
            options.getOption(OPatchAutoOptions.OUT_OF_PLACE_KEY).isSwitchEnabled()) {
            return null;
        }
        if (command.isApply() || command.isRollback()) {
            // -continue takes precedence over the direction: an apply and a rollback with
            // -continue both move the next batch.
            if (options.getOption(OPatchAutoRHPOptions.CONTINUE_KEY).isSwitchEnabled()) {
                return RHPOperation.CONTINUE;
            }
            return command.isApply() ? RHPOperation.APPLY : RHPOperation.ROLLBACK;
        }
        // Other commands, resume among them, have no operation here.
        return null;
    }

    /**
     * The id of the patch at the location: its folder or zip file name.
     */
    public static String getPatchId(String patchLocation) {
        // Only a trailing, lower-case ".zip" is removed. For example "/stage/p1.zip" and
        // "/stage/p1" both give "p1".
        return new File(patchLocation).getName().replaceFirst("\\.zip$", "");
    }

    public static void setupEnvironment(String oracleHome, String invPtrLoc) {
        _oracleHome = oracleHome;
        _invPtrLoc = invPtrLoc;
    }

    public static String getOracleHome() {
        return _oracleHome;
    }

    /**
     * The inventory pointer given, else the home's own oraInst.loc, else /etc/oraInst.loc.
     */
    public static String getInventoryPointerLocation() {
        if (!StringUtil.isNullOrEmpty(_invPtrLoc, true)) {
            return _invPtrLoc;
        }
        // Without setupEnvironment, _oracleHome is null, and the file is then looked up relative
        // to the current directory.
        File homeInvPtr = new File(_oracleHome, "oraInst.loc");
        // The fallback is returned whether or not it exists. A missing file only shows up when a
        // caller reads it.
        return homeInvPtr.isFile() ? homeInvPtr.getPath() : "/etc/oraInst.loc";
    }

    /**
     * The command tool: the system property, else the first rhpctl on the PATH, else null.
     */
    public static String getRHPCommandPath() {
        // The property wins even when it names no executable file. The validation reports that
        // case.
        String tool = System.getProperty(RHP_COMMAND_PROPERTY);
        if (!StringUtil.isNullOrEmpty(tool, true)) {
            return tool;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, RHP_COMMAND);
                // The first match in PATH order wins, as in a shell lookup.
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        // Null when nothing is found. The validation then reports rhpctl as not found.
        return null;
    }

    /**
     * The file holding the id and result of the last session of the provisioning path, beside the
     * session files of the home opatchauto runs from (a session that started has made the folder).
     */
    public static String getRHPSessionPropertyFile() {
        String home;
        try {
            home = OPatchAutoHelper.getOPatchAutoHome();
        } catch (OPatchAutoException e) {
            // If the opatchauto home cannot be found, the session folder is resolved from the
            // current directory instead.
            home = ".";
        }
        return new File(PatchTracking.getSessionDir(home), RHP_SESSION_FILE).getPath();
    }

    /**
     * Whether the session is the last one the provisioning path ran.
     */
    public static boolean isRHPSession(String sessionId) {
        File file = new File(getRHPSessionPropertyFile());
        // No file means no provisioning session ran from this home.
        if (!file.isFile()) {
            return false;
        }
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            prop.load(in);
        } catch (IOException e) {
            // An unreadable file counts as no provisioning session rather than failing the command
            // line check.
            return false;
        }
        // Session ids are compared ignoring case.
        return sessionId.equalsIgnoreCase(prop.getProperty("sessionid", ""));
    }
}
