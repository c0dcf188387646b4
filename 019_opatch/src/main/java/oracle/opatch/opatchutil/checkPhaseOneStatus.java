/*
 * Loads each patch and turns it into a one-off entry for the home, then reads the one-offs already
 * installed. ProcessFileVersions compares both sets against the phase one record, and the result
 * is printed as one line.
 */
package oracle.opatch.opatchutil;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.ProcessFileVersions;
import oracle.opatch.twophase.TwoPhaseMatchType;

/**
 * Tells whether what phase one of two-phase patching recorded still holds for the given patches
 * and the current Oracle home.
 */
public final class checkPhaseOneStatus
{
    private checkPhaseOneStatus()
    {
    }

    public static void checkPhaseOneStatus(String oracleHomePath, String[] patchLocs) throws Exception
    {
        // pis keeps the order of patchLocs, one entry per location.
        OneOffEntry[] pis = new OneOffEntry[patchLocs.length];
        for (int i = 0; i < patchLocs.length; i++)
        {
            PatchObject po = SrvmUtil.loadPatch(patchLocs[i]);
            pis[i] = po.toOneOffEntry(oracleHomePath);
        }
        OneOffEntry[] pohs;
        try
        {
            pohs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        }
        catch (Throwable t)
        {
            // Any Throwable, Errors included, is rewrapped as a checked Exception with the same
            // message.
            throw new Exception(t.getMessage(), t);
        }
        TwoPhaseMatchType match = new ProcessFileVersions().checkMatchType(oracleHomePath, pohs, pis);
        String msg;
        // SAME and NOCOLLISION both fall through to the last branch and are reported as valid.
        if (match == TwoPhaseMatchType.NONE)
            msg = "No phase one status is recorded for the Oracle Home.";
        else if (match == TwoPhaseMatchType.DIFFERENT)
            msg = "Phase one status is out of date: the patches or the Oracle Home changed since phase one.";
        else
            msg = "Phase one status is valid.";
        OLogger.println(msg);
    }
}
