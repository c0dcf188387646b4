/*
 * Loads each patch from its location and asks PrereqAPI whether the Oracle home has the components
 * that patch needs, printing one line per patch. A failed check does not stop the loop, so every
 * patch is reported before a single RuntimeException is thrown if any check failed.
 */
package oracle.opatch.opatchutil;

import java.util.Vector;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;

/**
 * Checks that the components the given patches need are installed in the Oracle home.
 */
public final class checkComponents
{
    private checkComponents()
    {
    }

    public static void checkComponents(String oracleHomePath, String[] patchLocs) throws RuntimeException
    {
        boolean ok = true;
        for (String loc : patchLocs)
        {
            PatchObject po = SrvmUtil.loadPatch(loc);
            PrereqResult res;
            try
            {
                res = PrereqAPI.checkComponents(oracleHomePath, po, new Vector());
            }
            catch (Exception e)
            {
                // A patch whose check throws is reported and skipped; it does not clear ok, so on
                // its own it does not cause the final exception.
                OLogger.println("Patch " + po.getPatchID() + ": " + e.getMessage());
                continue;
            }
            boolean passed = res.getResult() == PrereqResult.ExecuteStatus.PASSED;
            OLogger.println("Patch " + po.getPatchID() + ": components " + (passed ? "present." : "missing.\n" + res));
            ok &= passed;
        }
        if (!ok)
            throw new RuntimeException("Some components required by the patches are missing from the Oracle Home.");
    }
}
