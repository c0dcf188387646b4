/*
 * Ranks patches by the UPI held in their PSE number, both to pick the best among incoming patches
 * and to classify an incoming patch against an installed one. Both paths parse UPIs as long values
 * through getBiggestUPI and compareUPI: a bigger positive value is better, and among negative
 * values the larger magnitude is better. The classification also files the incoming patch into the
 * caller's result map under SAME, WORSE, BETTER or DIFF. Its log message is worded for identical
 * checks when the session type is "prereq" and for duplicate checks otherwise.
 */
package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ICheckPatchPrereqEngine.Result;

public class SelectBetterPatchOneOffEngine implements ISelectBetterPatchEngine
{
    @Override
    public OneOffEntry selectBetterPatchAmongPatches(oracle.opatch.OneOffEntry[] pIs)
            throws Throwable
    {
        final StringBuffer buff = new StringBuffer("SelectBetterPatchEngine:SelectBetterPatchAmongPatches");
        OLogger.debug(buff);
        buff.setLength(0);
        if(pIs == null || pIs.length == 0)
        {
            final String msg = "Empty List of incoming patches.";
            buff.append(msg);
            return null;
        }
        try
        {
            // PSE numbers are passed untrimmed; a null, blank or non-numeric one makes
            // Long.parseLong throw NumberFormatException, which the catch rethrows to the caller.
            String[] upis = new String[pIs.length];
            for(int i = 0; i < pIs.length ; i++)
            {
                upis[i] = pIs[i].getPSENumber();
            }
            int bestPtr = this.getBiggestUPI(upis);
            if(bestPtr == -1) return null;
            OneOffEntry best = pIs[bestPtr];
            buff.append("Best patch is: [ ");
            buff.append(pIs[bestPtr].getID())
                    .append(" ].\n");
            buff.append("Its UPI/Temp UPI is: ");
            buff.append(upis[bestPtr]).append(". ");
            OLogger.debug(buff);
            return best;
        }
        catch(final Throwable t)
        {
            throw t;
        }
    }
    @Override
    public Result selectBetterPatchAgainstOh(OneOffEntry poh, OneOffEntry pi, HashMap<Result, ArrayList<OneOffEntry>> res)
    {
        StringBuffer buff = new StringBuffer("SelectBetterPatchEngine:selectBetterPatchAgainstOh");
        final String uidPi = norm(pi.getPSENumber());
        final String idPi = norm(pi.getID());
        // The result stays DIFF unless a branch below matches; res must already hold a list under
        // each of DIFF, SAME, WORSE and BETTER, since the lists are fetched and added to without a
        // null check.
        Result result = Result.DIFF;
        OLogger.debug(buff);
        // With no installed counterpart given, the incoming patch passes and goes into the DIFF
        // list.
        if(poh == null)
        {
            buff.setLength(0);
            if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
                OLogger.debug(buff.append("PREREQ_CHECK_NO_DUPLICATE_PATCH_FOUND_IN_OH [PASS] Pi [")
                        .append(idPi).append("]"));
            else
                OLogger.debug(buff.append("PREREQ_CHECK_NO_IDENTICAL_PATCH_FOUND_IN_OH [PASS] Pi [")
                        .append(idPi).append("]"));
            res.get(Result.DIFF).add(pi);
        }
        else
        {
            final String uidPoh = norm(poh.getPSENumber());
            // Equal UPI strings count as SAME only when non-empty; two empty UPIs fall through to
            // compareUPI, where parsing the empty string throws NumberFormatException.
            if (uidPi.equals(uidPoh) && !"".equals(uidPi)) {
                buff.setLength(0);
                if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [WARN] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_SAME_AS_POH"));
                }
                else
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [WARN] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_SAME_AS_POH"));
                }
                res.get(Result.SAME).add(pi);
                result = Result.SAME;
            } else if (compareUPI(uidPoh,uidPi)>0) {
                buff.setLength(0);
                if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [EXIT] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_WORSE_THAN_POH"));
                }
                else
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [EXIT] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_WORSE_THAN_POH"));
                }
                res.get(Result.WORSE).add(pi);
                result = Result.WORSE;
            } else if (compareUPI(uidPoh,uidPi)<0) {
                buff.setLength(0);
                if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_DUPLICATE_PATCH_FOUND_IN_OH [WARN] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_BETTER_THAN_POH"));
                }
                else
                {
                    OLogger.debug(buff
                            .append("PREREQ_CHECK_IDENTICAL_PATCH_FOUND_IN_OH [WARN] Pi [")
                            .append(idPi).append("]\n")
                            .append("PI_IS_BETTER_THAN_POH"));
                }
                res.get(Result.BETTER).add(pi);
                result = Result.BETTER;
            }
        }
        return result;
    }
    /*
     * Returns the index of the largest UPI; when none is positive,
     * the values are compared by magnitude instead.
     */
    private int getBiggestUPI(String[] upis){
        if(upis == null || upis.length == 0) return -1;
        boolean noUPI = true;
        long[] upiLongs = new long[upis.length];
        for(int i = 0; i < upis.length; i++){
            // Any unparsable entry aborts the whole selection with NumberFormatException; zero
            // does not count as positive, so ["0", "-5"] is negated to [0, 5] and picks index 1.
            upiLongs[i] = Long.parseLong(upis[i]);
            if(upiLongs[i] > 0){
                noUPI = false;
            }
        }
        // Example: ["-300", "-120"] has no positive value, so it becomes [300, 120] and index 0
        // wins; ["-300", "50"] keeps its signs and index 1 wins.
        if(noUPI){
            for(int i = 0; i < upiLongs.length; i++){
                upiLongs[i] = upiLongs[i] * (-1);
            }
        }
        long max = upiLongs[0];
        int maxPtr = 0;
        for(int i = 1; i < upiLongs.length; i++){
            long cur = upiLongs[i];
            // Strict comparison keeps the earliest index on ties, so of two equal UPIs the first
            // patch in the array is chosen.
            if(cur > max){
                max = cur;
                maxPtr = i;
            }
        }
        return maxPtr;
    }
    /*
     * Difference of two UPIs; when both are negative they are compared by magnitude.
     */
    private long compareUPI(String upi1, String upi2){
        long u1 = Long.parseLong(upi1);
        long u2 = Long.parseLong(upi2);

        // Mixed signs are not flipped, so any positive UPI outranks any negative one: "50" against
        // "-300" gives -350, and "-300" against "-120" gives 300 - 120 = 180.
        if(u1 < 0 && u2 < 0){
            u1 = u1 * (-1);
            u2 = u2 * (-1);
        }
        return (u1 - u2);
    }
    private String norm(String s) {
        return( s==null ? "" : s.trim());
    }
}
