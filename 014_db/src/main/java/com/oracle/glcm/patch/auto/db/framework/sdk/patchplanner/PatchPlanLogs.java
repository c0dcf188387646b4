package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The planner's logs: a session directory under the home's cfgtoollogs/oplan, and a log file in
 * it that takes the records of the database framework and product classes.
 */
public class PatchPlanLogs {
    private static final String LOGGER_NAME = "com.oracle.glcm.patch.auto.db";
    private LogInfo logInfo;
    private FileHandler handler;

    /** Creates the session's log directory (once) and starts writing the log file. */
    public synchronized void setupLogs() {
        // Once logInfo is set, nothing is made again, so repeated calls never add a second handler
        // to the logger. This also holds when the handler below failed, so a failed log is never
        // retried.
        if (logInfo != null) {
            return;
        }
        String oh = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        File base = new File(oh, "cfgtoollogs" + File.separator + "oplan");
        // The result of mkdirs is not checked; a directory that cannot be made shows up as the
        // IOException below.
        base.mkdirs();
        logInfo = new LogInfo(base);
        try {
            // true appends to an existing file instead of replacing it.
            handler = new FileHandler(logInfo.getLogFile().getAbsolutePath(), true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            Logger.getLogger(LOGGER_NAME).addHandler(handler);
        } catch (IOException e) {
            // A log that cannot be opened is reported but does not stop the planning.
            Logger.getLogger(LOGGER_NAME).info("Cannot write the planner log " + logInfo.getLogFile() + ": " + e.getMessage());
        }
    }

    public synchronized LogInfo getLogInfo() {
        setupLogs();
        return logInfo;
    }

    /** Stops writing the log file. */
    synchronized void close() {
        if (handler != null) {
            Logger.getLogger(LOGGER_NAME).removeHandler(handler);
            handler.close();
            handler = null;
        }
    }
}
