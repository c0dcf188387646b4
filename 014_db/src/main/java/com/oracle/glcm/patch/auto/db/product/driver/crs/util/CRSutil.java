package com.oracle.glcm.patch.auto.db.product.driver.crs.util;

import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;

import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Helpers of the cluster product driver.
 */
public class CRSutil {
    /**
     * Guarded by the class lock of the synchronized setupLogs.
     */
    private static boolean logsSetUp = false;

    /**
     * Sends what the cluster management API logs (loggers oracle.cluster and oracle.ops) to the
     * handlers the product driver's log goes to, once per process.
     */
    public static synchronized void setupLogs() {
        if (logsSetUp) {
            return;
        }
        for (String name : new String[] { "oracle.cluster", "oracle.ops" }) {
            Logger apiLogger = Logger.getLogger(name);
            // Walks the driver's logger and every parent, so handlers set on the root logger are
            // included too.
            for (Logger l = Logger.getLogger(CrsProductDriver.class.getName()); l != null; l = l.getParent()) {
                for (Handler handler : l.getHandlers()) {
                    apiLogger.addHandler(handler);
                }
            }
            // Otherwise records would also pass to the parents' handlers and be written twice.
            apiLogger.setUseParentHandlers(false);
        }
        // A second run would add the same handlers again and duplicate every record.
        logsSetUp = true;
    }
}
