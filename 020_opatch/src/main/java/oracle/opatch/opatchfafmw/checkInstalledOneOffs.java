/*
 * Reports, home by home, which of the given patch IDs the prereq API finds installed and which it
 * does not, followed by the overall status in the wording of checkApplicable.status. A null home
 * list prints nothing.
 */
package oracle.opatch.opatchfafmw;

import java.util.Vector;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;

/**
 * Tells, for each Oracle home, which of the given patches are installed in it.
 */
public class checkInstalledOneOffs {
    public static void checkInstalledOneOffs(String oracleHomePath, String[] homeList, String[] patchIDs,
                                             String mwHome, boolean isAll) {
        OLogger.debug(new StringBuffer("checkInstalledOneOffs::checkInstalledOneOffs()"));
        if (homeList == null) {
            return;
        }
        for (String home : homeList) {
            // Fresh vectors for each home are handed to PrereqAPI and printed after the call, so
            // each home's lines show only what that call put in them.
            Vector installed = new Vector();
            Vector notInstalled = new Vector();
            // Each call gets its own copy of the ID array, so a change the API makes to it cannot
            // carry over to the next home; a null array stays null.
            PrereqResult res = PrereqAPI.checkInstalledOneOffs(home, patchIDs == null ? null : patchIDs.clone(),
                                                               installed, notInstalled);
            OLogger.println("Oracle Home = \"" + home + "\"");
            OLogger.println("  Installed patches: " + installed);
            OLogger.println("  Patches not installed: " + notInstalled);
            OLogger.println("  Result: " + checkApplicable.status(res));
        }
    }
}
