package com.oracle.helper.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;

/**
 * Finds where a home keeps its files: its ORACLE_BASE_HOME (logs, cfgtoollogs) and its
 * ORACLE_BASE_CONFIG (dbs, session files). A read-only home reports them through its
 * bin/orabasehome and bin/orabaseconfig; a home without these tools keeps both in itself.
 */
public class HelperUtility {
    private static final Logger logger = Logger.getLogger(HelperUtility.class.getName());

    private static final String ORABASEHOME = "orabasehome";
    private static final String ORABASECONFIG = "orabaseconfig";

    // the native library folder of the installer (<oui>/lib/<platform>)
    private static String sLibLocn;

    /**
     * Only stored here, for other callers to read.
     */
    public static void setSLibLocn(String libLocation) {
        sLibLocn = libLocation;
    }

    public static String getSLibLocn() {
        return sLibLocn;
    }

    /**
     * The ORACLE_BASE_HOME of the home this program runs from (the ORACLE_HOME setting).
     */
    public static String detectOraBaseHome() throws OPatchAutoException {
        return detectOraBaseHome(currentHome());
    }

    public static String detectOraBaseHome(String oracleHome) {
        return runHomeTool(oracleHome, ORABASEHOME);
    }

    /**
     * The ORACLE_BASE_CONFIG of the home this program runs from (the ORACLE_HOME setting).
     */
    public static String detectOraBaseConfig() throws OPatchAutoException {
        return detectOraBaseConfig(currentHome());
    }

    public static String detectOraBaseConfig(String oracleHome) {
        return runHomeTool(oracleHome, ORABASECONFIG);
    }

    /**
     * The ORACLE_BASE_CONFIG of a home on the host the handler is connected to.
     */
    public static String detectOraBaseConfig(String oracleHome, RemoteConnectionHandler handler)
        throws OPatchAutoException {
        if (handler == null) {
            return detectOraBaseConfig(oracleHome);
        }
        // Built with '/' rather than File.separator, because the path is on the remote host, not
        // this one.
        String tool = oracleHome + "/bin/" + ORABASECONFIG;
        try {
            if (!handler.exists(tool)) {
                // A remote home without the tool keeps its configuration in itself.
                return oracleHome;
            }
            String out = handler.exec(tool);
            String value = out == null ? "" : out.trim();
            // Only the first line is kept, as runHomeTool does for a local home.
            int eol = value.indexOf('\n');
            if (eol >= 0) {
                value = value.substring(0, eol).trim();
            }
            return value.isEmpty() ? oracleHome : value;
        } catch (RemoteConnectionException e) {
            // Remote failures become OPatchAutoException; the local lookup never throws.
            throw new OPatchAutoException(e);
        }
    }

    private static String currentHome() throws OPatchAutoException {
        // The system property is tried first, then the environment; an empty value counts as
        // unset.
        String home = System.getProperty("ORACLE_HOME");
        if (home == null || home.isEmpty()) {
            home = System.getenv("ORACLE_HOME");
        }
        if (home == null || home.isEmpty()) {
            throw new OPatchAutoException("ORACLE_HOME is not set.");
        }
        return home;
    }

    /**
     * Runs the home's bin/<tool> and returns the first line it prints; the home itself when the
     * tool is not there, fails or prints nothing.
     */
    private static String runHomeTool(String oracleHome, String tool) {
        File exe = new File(oracleHome, "bin" + File.separator + tool);
        // A missing tool, or a directory in its place, falls back to the home itself.
        if (!exe.isFile()) {
            return oracleHome;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath());
            // The tool reads ORACLE_HOME, so it is set to the home asked about, not the one this
            // program runs from.
            pb.environment().put("ORACLE_HOME", oracleHome);
            // Errors are merged into the output, so draining one stream keeps the tool from
            // blocking on a full error pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            String line;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                line = r.readLine();
                // The rest of the output is read so the tool cannot block writing to a full pipe
                // before it exits.
                while (r.readLine() != null) {
                    // drain
                }
            }
            // Waiting happens only after the output is read; waiting first could hang on a full
            // pipe.
            int rc = p.waitFor();
            // Any failure falls back to the home itself; this method never throws.
            if (rc != 0 || line == null || line.trim().isEmpty()) {
                logger.log(Level.INFO, exe.getAbsolutePath() + " gave no location (exit code " + rc
                    + "); using the home " + oracleHome);
                return oracleHome;
            }
            logger.log(Level.FINE, tool + " of " + oracleHome + ": " + line.trim());
            return line.trim();
        } catch (IOException e) {
            logger.log(Level.INFO, "Failed to run " + exe.getAbsolutePath() + "; using the home " + oracleHome, e);
            return oracleHome;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
            return oracleHome;
        }
    }
}
