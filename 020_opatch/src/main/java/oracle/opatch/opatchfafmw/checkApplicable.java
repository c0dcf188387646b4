package oracle.opatch.opatchfafmw;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;

/**
 * Tells, for each Oracle home, whether the patch at the location can be applied to it.
 */
public class checkApplicable {
    public static void checkApplicable(String oracleHomePath, String[] homeList, String patchLoc,
                                       String mwHome, boolean isAll) throws Exception {
        OLogger.debug(new StringBuffer("checkApplicable::checkApplicable()"));
        // A null home list prints nothing, and so does an empty one.
        if (homeList == null) {
            return;
        }
        // The patch at patchLoc is read once and checked against every home.
        PatchObject po = PatchObject.getInstance(patchLoc);
        for (String home : homeList) {
            PrereqResult res = PrereqAPI.checkApplicable(home, new PatchObject[] { po });
            OLogger.println("Oracle Home = \"" + home + "\"");
            OLogger.println("  Result: " + status(res));
            for (Object detail : res.getResultDetails()) {
                OLogger.println("  " + detail);
            }
        }
    }

    /** The status as the prereq checks print it: passed (or skipped), failed, not executed. */
    static String status(PrereqResult res) {
        // NOT_EXECUTED is kept apart from FAILED so a skipped check never reads as a failure.
        if (res.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            return "failed";
        }
        // Every other status, skipped included, prints as passed.
        return res.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ? "not executed" : "passed";
    }
}
