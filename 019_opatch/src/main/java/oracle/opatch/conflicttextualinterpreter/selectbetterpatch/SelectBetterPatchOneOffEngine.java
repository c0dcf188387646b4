package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ICheckPatchPrereqEngine.Result;

/**
 * This is the core engine that performs the select and/or compare functions for OneOff Patches.
 */
public class SelectBetterPatchOneOffEngine implements ISelectBetterPatchEngine
{
    /**
     * Returns the patch with the biggest UPI, or null for a null or empty array. Each PSE number
     * must parse as a long, so a null or non-numeric one throws NumberFormatException, which is
     * rethrown to the caller.
     */
    public OneOffEntry selectBetterPatchAmongPatches(OneOffEntry[] pIs) throws Throwable
    {
        StringBuffer buff = new StringBuffer("SelectBetterPatchEngine:SelectBetterPatchAmongPatches");
        OLogger.debug(buff);
        // Cleared so the header logged above is not repeated in the result message.
        buff.setLength(0);
        if (pIs == null || pIs.length == 0) //pIs is empty
        {
            String msg = "Empty List of incoming patches.";
            buff.append(msg);
            return null;
        }
        else
        {
            try
            {
                String[] upis = new String[pIs.length]; //There is at least one pIs
                for (int i=0; i<pIs.length; i++)
                {
                    upis[i] = pIs[i].getPSENumber();
                }
                int bestPtr = getBiggestUPI(upis);
                if (bestPtr == -1)
                {
                    return null;
                }
                OneOffEntry best = pIs[bestPtr];
                buff.append("Best patch is: [ ");
                buff.append(pIs[bestPtr].getID()).append(" ].\n");
                buff.append("Its UPI/Temp UPI is: ");
                buff.append(upis[bestPtr]).append(". ");
                OLogger.debug(buff);
                return best;
            }
            catch (Throwable t)
            {
                 throw t;
            }
        }
    }

    /**
     *
     * Relationship of poh and pi: better, worse, same, diff.
     */
    public Result selectBetterPatchAgainstOh(OneOffEntry poh, OneOffEntry pi, HashMap<Result, ArrayList<OneOffEntry>> res)
    {
        // pi must be non-null, and res must already hold a list for DIFF, BETTER, SAME and WORSE,
        // or the add throws NullPointerException. pi goes into the list that matches the returned
        // Result.
        StringBuffer buff = new StringBuffer("SelectBetterPatchEngine:selectBetterPatchAgainstOh");
        String uidPi = norm(pi.getPSENumber());
        String idPi = norm(pi.getID());
        Result result = Result.DIFF;
        OLogger.debug(buff);
        if (poh == null)
        {
            // there is no poh
            buff.setLength(0);
            // A prereq session logs with IDENTICAL wording and every other session with DUPLICATE
            // wording; the same split repeats in each branch below.
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                OLogger.debug(buff.append("PREREQ_CHECK_NO_DUPLICATE_PATCH_FOUND_IN_OH [PASS] Pi [").append(idPi).append("]"));
            } else {
                OLogger.debug(buff.append("PREREQ_CHECK_NO_IDENTICAL_PATCH_FOUND_IN_OH [PASS] Pi [").append(idPi).append("]"));
            }
            res.get(Result.DIFF).add(pi);
        }
        else
        {
            String uidPoh = norm(poh.getPSENumber());
            // An empty UPI never counts as a match, so two patches without UPIs reach the numeric
            // compare, where parsing the empty string throws NumberFormatException.
            if (uidPi.equals(uidPoh) && !"".equals(uidPi))
            {
                // there is the same Patch in the Oracle home
                if(!pi.isOnlinePatch() && poh.isOnlinePatch())
                {
                    // An offline pi over an online copy of the same UPI counts as better, and no
                    // log line is written.
                    res.get(Result.BETTER).add(pi);		        	
                    result = Result.BETTER;
                }
                else
                {
                    buff.setLength(0);
                    if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                        OLogger.debug(buff.append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]\n")
                                .append("PI_IS_SAME_AS_POH"));
                    } else {
                        OLogger.debug(buff.append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]\n")
                                .append("PI_IS_SAME_AS_POH"));
                    }
                    res.get(Result.SAME).add(pi);
                    result = Result.SAME;
                }
            }
            else if (compareUPI(uidPoh, uidPi) > 0)
            {
                // weaker upi in Pi
                buff.setLength(0);
                // poh's UPI is bigger, e.g. poh -8 and pi -3 are both negative, so they compare as
                // 8 - 3 = 5 and pi is worse.
                if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                    OLogger.debug(buff.append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append("]\n")
                            .append("PI_IS_WORSE_THAN_POH"));
                } else {
                    OLogger.debug(buff.append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append("]\n")
                            .append("PI_IS_WORSE_THAN_POH"));
                }
                res.get(Result.WORSE).add(pi);
                result = Result.WORSE;
            }
            else if (compareUPI(uidPoh, uidPi) < 0)
            {
                // better upi in Pi
                buff.setLength(0);
                if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                    OLogger.debug(buff.append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]\n")
                            .append("PI_IS_BETTER_THAN_POH"));
                } else {
                    OLogger.debug(buff.append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]\n")
                            .append("PI_IS_BETTER_THAN_POH"));
                }
                res.get(Result.BETTER).add(pi);
                result = Result.BETTER;
            }
        } // Poh != null
        // UPIs that are numerically equal but written differently, e.g. "007" and "7", fail the
        // string test and both compares, so pi lands in no list and DIFF is returned.
        return result;
    }

///////////////////////////////////////////////////////
// Private helper functions
///////////////////////////////////////////////////////
    /**
     * Helper function #1, to find the better UPI index in upis.
     * @param
     *    upis: a list of Unique Patch IDentifiers
     * @returns
     *    best: index which refers to the better UPI in upis.
     *     -1 if upis is null or empty
     *
     * behavior:
     * if no patch has a positive UPI (TempPatch), treat this as all positive.
     * if at least one patch has a positive UPI, the values are compared as they are.
     */
    private int getBiggestUPI(String[] upis)
    {
        if (upis == null || upis.length == 0)
        {
            return -1;
        }
        boolean noUPI = true;
        long[] upiLongs = new long[upis.length];
        for (int i=0; i<upis.length; i++)
        {
            upiLongs[i] = Long.parseLong(upis[i]);
            if (upiLongs[i] > 0)
            {
                noUPI = false;
            }
        }
        // Values are negated only when none is positive, so -9 beats -5 just as 9 beats 5. Zero
        // counts as not positive: {0, -4} becomes {0, 4} and picks index 1. With any positive UPI
        // present, negatives simply lose: {-9, 3, 7} picks index 2.
        if (noUPI)
        {
            for (int i=0; i<upiLongs.length; i++)
            {
                upiLongs[i] *= -1;
            }
        }
        long max = upiLongs[0];
        int maxPtr = 0;
        for (int i=1; i<upiLongs.length; i++)
        {
            long cur = upiLongs[i];
            // Strictly greater, so among equal UPIs the earliest index is kept.
            if (cur > max)
            {
                max = cur;
                maxPtr = i;
            }
        }
        return maxPtr;
    }

    /**
     * Compare upi1 and upi2 by subtraction (upi1 - upi2).
     * Behavior:
     * if both negative, treat as positive, uses "subtraction".
     */
    private long compareUPI(String upi1, String upi2)
    {
        // Both strings must parse as longs. They are negated only when both are negative: -3 and
        // -8 give 3 - 8 = -5, so -8 counts as the bigger UPI. Mixed signs compare as they are: 5
        // and -3 give 8.
        long u1 = Long.parseLong(upi1);
        long u2 = Long.parseLong(upi2);
        if (u1 < 0 && u2 < 0)
        {
            u1 *= -1;
            u2 *= -1;
        }
        return u1-u2;
    }

    private String norm(String s)
    {
    	// Null becomes empty so callers can compare strings without null checks; surrounding
    	// spaces are dropped before any parsing.
    	return (s==null)? "" : s.trim();
    }
}
