package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Collects the patches that steps mark for removal and resolves them into the plan: a marked pi
 * is not needed, a marked poh is rolled back (or stays inactive when it is a subset kept in the
 * home). A resolved patch no longer counts in the relations of other patches. A patch that others
 * still depend on keeps its own relations, so it stays conflicted and the planner reports the
 * dependency.
 */
public class SetResolution
{
    /**
     * One instance is shared by all steps until releaseResolution(). Marks that are never resolved
     * carry over to the next getInstance().
     */
    private static SetResolution instance = null;

    /**
     * Marked patch and the relations it was marked for (null when marked for its own kind).
     */
    private Map<IPatch, NPatchRelations> marks = new LinkedHashMap<IPatch, NPatchRelations>();

    /**
     * Installed patches to roll back whatever their relations (force conflict).
     */
    private Set<IPatch> rollbacks = new HashSet<IPatch>();

    private SetResolution()
    {
    }

    public static SetResolution getInstance()
    {
        if (instance == null)
            instance = new SetResolution();
        return instance;
    }

    public static void releaseResolution()
    {
        instance = null;
    }

    public void mark(IPatch patch, NPatchRelations reason)
    {
        // Marking again replaces the reason. LinkedHashMap keeps first-mark order for resolve.
        marks.put(patch, reason);
    }

    public void markRollback(IPatch poh)
    {
        // A force rollback drops any earlier reason.
        marks.put(poh, null);
        rollbacks.add(poh);
    }

    public void resolve(IConflictMap map, INPatchPlan plan)
    {
        // The ids of all marked patches are gathered first, so a dependent that is itself being
        // removed does not block the removal.
        Set<String> removed = new HashSet<String>();
        for (IPatch patch : marks.keySet())
            removed.add(patch.getPatchId());

        for (Map.Entry<IPatch, NPatchRelations> entry : marks.entrySet())
        {
            IPatch patch = entry.getKey();
            NPatchRelations relations = map.getRelations(patch);
            if (entry.getValue() != null)
                OLogger.debug("Resolving " + patch.getPatchId() + " for:\n" + entry.getValue());

            Set<String> dependents = new HashSet<String>();
            // Prereq dependents count for every patch. Overlay dependents count only for installed
            // ones.
            dependents.addAll(patch.getBeingPrereqsID());
            if (patch.isInOh())
                dependents.addAll(patch.getBeingOverlaysID());
            dependents.removeAll(removed);
            // For a pi, only dependents among the patches being applied count.
            if (!patch.isInOh())
                dependents.retainAll(ids(map.getPi()));

            if (patch.isInOh())
            {
                boolean rollback = rollbacks.contains(patch) || patch.removeInactiveSubset() || !relations.getWorses().isEmpty()
                    || !relations.getLowerPSUs().isEmpty() || !relations.getSubsetPSU().isEmpty()
                    || patch.isSubSetOfBigPi();
                // continue skips the clearing below, so the patch keeps its relations.
                if (rollback && !dependents.isEmpty())
                {
                    // Cannot roll back while installed patches depend on it; its relations stay.
                    OLogger.debug("Patch " + patch.getPatchId() + " has dependents " + dependents + ", not rolled back.");
                    continue;
                }
                // The contains check avoids duplicates across repeated resolve calls. A marked poh
                // that meets no rollback condition is not rolled back, but its relations are still
                // cleared.
                if (rollback && !plan.getAutoRollbackPatches().contains(patch))
                    plan.addAutoRollbackPatches(patch);
            }
            else
            {
                // A pi is not needed even when others require it. Only its relations are kept.
                if (!plan.getNotNeededPatches().contains(patch))
                    plan.addNotNeededPatches(patch);
                if (!dependents.isEmpty())
                {
                    OLogger.debug("Patch " + patch.getPatchId() + " is required by " + dependents + ".");
                    continue;
                }
            }
            // Clears its own relations, then the relations others hold to it and to its sub
            // patches.
            relations.clear();
            clearRelationsTo(map, patch);
        }
        // Cleared even for patches skipped for dependents, so the next resolve handles only new
        // marks.
        marks.clear();
        rollbacks.clear();
    }

    private static void clearRelationsTo(IConflictMap map, IPatch patch)
    {
        // A copy, so that adding patch does not change the patch's sub patch list.
        Collection<IPatch> targets = new ArrayList<IPatch>(patch.getSubPatches());
        targets.add(patch);
        for (NPatchRelations rels : map.getRelationsMap().values())
        {
            for (IPatch target : targets)
                rels.clearRelationsTo(target);
        }
    }

    private static Set<String> ids(Collection<IPatch> patches)
    {
        Set<String> res = new HashSet<String>();
        for (IPatch p : patches)
            res.add(p.getPatchId());
        return res;
    }
}
