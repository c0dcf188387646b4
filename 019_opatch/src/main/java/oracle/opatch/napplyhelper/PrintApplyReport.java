/*
 * Reads the apply and rollback lists and the before and after inventory entries from NApplyData
 * and writes them through OLogger. printAppliedPatches prints comma-joined ids, as planned actions
 * in a report run or as results otherwise; printBugsReport prints a set difference of fixed bug
 * ids.
 */
package oracle.opatch.napplyhelper;

import java.util.Set;
import java.util.TreeSet;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Prints what napply did: the patches applied and rolled back, and with -force the bug fixes
 * that left the Oracle home with the rolled back patches.
 */
public class PrintApplyReport
{
    public PrintApplyReport(NApplyData data)
    {
    }

    public void printAppliedPatches(NApplyData data)
    {
        String applied = ids(data.getApPatchObjects());
        String rolledBack = ids(data.getArbPatchObjects());
        // A report run prints the apply line even when it is empty and returns before the result
        // lines.
        if (OPatchEnv.isReport())
        {
            OLogger.println("\n[Report] Patches that will be applied: " + applied);
            if (rolledBack.length() > 0)
                OLogger.println("[Report] Patches that will be rolled back: " + rolledBack);
            return;
        }
        // Rollback is printed before apply, each only when non-empty.
        if (rolledBack.length() > 0)
            OLogger.println("\nPatch(es) " + rolledBack + " rolled back.");
        if (applied.length() > 0)
            OLogger.println("\nPatches " + applied + " successfully applied.");
    }

    /**
     * Lists the bugs fixed in the Oracle home before napply that are not fixed any more.
     */
    public void printBugsReport(NApplyData data)
    {
        // Example: before fixes {1,2,3}, after fixes {2,3,4}, so removed is {1}. The TreeSet keeps
        // the printed ids sorted as strings and without duplicates.
        Set<String> removed = bugs(data.getBeforePohs());
        removed.removeAll(bugs(data.getAfterPohs()));
        if (removed.isEmpty())
        {
            OLogger.println("\nAll bug fixes that were in the Oracle Home before are still present.");
            return;
        }
        StringBuffer buff = new StringBuffer("\nThe following bug fixes were removed from the Oracle Home with the rolled back patches:\n");
        for (String bug : removed)
            buff.append("   ").append(bug).append("\n");
        OLogger.println(buff.toString());
    }

    private static Set<String> bugs(OneOffEntry[] oneOffs)
    {
        Set<String> res = new TreeSet<String>();
        // A null array yields an empty set, so a missing before list reports that nothing was
        // removed.
        for (int i = 0; oneOffs != null && i < oneOffs.length; i++)
        {
            for (String bug : oneOffs[i].getBugIDsFixed())
                res.add(bug);
        }
        return res;
    }

    private static String ids(PatchObject[] pos)
    {
        StringBuffer buff = new StringBuffer();
        // Null gives an empty string; ids 101 and 102 give "101,102".
        for (int i = 0; pos != null && i < pos.length; i++)
        {
            if (buff.length() > 0)
                buff.append(",");
            buff.append(pos[i].getPatchID());
        }
        return buff.toString();
    }
}
