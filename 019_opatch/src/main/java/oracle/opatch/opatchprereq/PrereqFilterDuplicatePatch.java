/*
 * Builds a map of duplicate groups from the incoming patches with BuildRelationPatchMap, and asks
 * SelectBetterPatchOneOffEngine to pick one patch from each group of two or more. It then returns
 * the input minus every group member that was not picked. Only static code is used and no state is
 * kept between calls.
 */
package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.BuildRelationPatchMap;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IBuildRelationMap;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.ISelectBetterPatchEngine;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.SelectBetterPatchOneOffEngine;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Filters duplicates out of the incoming patches (Pi).
 */
public class PrereqFilterDuplicatePatch
{
    private PrereqFilterDuplicatePatch()
    {
    }

    /**
     * Of the incoming patches that fix the same bugs in the same language, keeps only the one with
     * the best unique patch ID. The kept patches stay in their given order.
     */
    public static OneOffEntry[] filterDupPi(OneOffEntry[] pIs)
    {
        IBuildRelationMap build = new BuildRelationPatchMap();
        // A null map means there are no duplicates, and the same array object is returned
        // unchanged.
        HashMap dupMap = build.buildDuplicatePiMap(pIs);
        if (dupMap == null)
            return pIs;

        ISelectBetterPatchEngine eng = new SelectBetterPatchOneOffEngine();
        List<OneOffEntry> dropped = new ArrayList<OneOffEntry>();
        for (Object value : dupMap.values()) {
            List<OneOffEntry> group = (List<OneOffEntry>) value;
            // A group with one entry has nothing to drop.
            if (group.size() < 2)
                continue;
            OneOffEntry best;
            try {
                best = eng.selectBetterPatchAmongPatches(group.toArray(new OneOffEntry[group.size()]));
            } catch (Throwable t) {
                // Any Throwable from the selection, checked ones included, is rethrown unchecked
                // with the cause's message and stack trace, so the method needs no throws clause.
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            // When the engine picks no patch, every member of the group is kept.
            if (best == null)
                continue;
            for (OneOffEntry pi : group) {
                // Entries are compared by identity, which works because the groups hold the same
                // objects as pIs.
                if (pi != best) {
                    dropped.add(pi);
                    OLogger.printlnOnLog("Patch " + pi.getID() + " is a duplicate of patch "
                                         + best.getID() + " and is skipped.");
                }
            }
        }

        List<OneOffEntry> kept = new ArrayList<OneOffEntry>();
        for (OneOffEntry pi : pIs) {
            boolean isDropped = false;
            // Each input entry is checked by identity against the whole dropped list with no early
            // exit, so the cost is the input size times the number of dropped entries.
            for (OneOffEntry d : dropped)
                isDropped |= (d == pi);
            if (!isDropped)
                kept.add(pi);
        }
        return kept.toArray(new OneOffEntry[kept.size()]);
    }
}
