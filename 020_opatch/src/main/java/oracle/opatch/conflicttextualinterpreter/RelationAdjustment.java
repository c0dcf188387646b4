package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Adjusts the conflicts left after the subset and duplicate resolution: conflicts that the
 * original map shows between a patch and a patch it overlays are dropped, installed patches whose
 * bugs are all fixed by the patches being applied are rolled back, and the force and skip conflict
 * options are applied. Conflicts between patches being applied are an error.
 */
public class RelationAdjustment implements IStep
{
    private IConflictMap orgMap;

    public void setOriginalMap(IConflictMap map)
    {
        this.orgMap = map;
    }

    public void process(IConflictMap map, INPatchPlan plan) throws OPatchValidationException
    {
        // Overlay conflicts go first, so that they mark no poh below and count as no intra
        // conflict.
        clearOverlayConflicts(map);
        SetResolution setRes = SetResolution.getInstance();

        // Installed patches in conflict, whose bugs are all fixed by the patches being applied.
        Set<String> piBugs = new HashSet<String>();
        // Bugs of sub patches count too, so a poh whose bugs are spread over a composite's
        // constituents still qualifies.
        for (IPatch pi : map.getPi())
        {
            piBugs.addAll(pi.getBugs());
            for (IPatch sub : pi.getSubPatches())
                piBugs.addAll(sub.getBugs());
        }
        for (IPatch poh : map.getPoh())
        {
            // Composites and pohs without conflicts are never marked here.
            if (poh.isComposite() || map.getRelations(poh).getConflicts().isEmpty())
                continue;
            // An empty bug list is excluded, since containsAll on an empty collection is always
            // true.
            if (!poh.getBugs().isEmpty() && piBugs.containsAll(poh.getBugs()))
            {
                OLogger.debug("MarkToRemove " + poh.getPatchId() + " that is a sub set of the big Pi.");
                poh.setSubSetOfBigPi(true);
                // A null reason means it was marked for its own kind. SetResolution rolls it back
                // because isSubSetOfBigPi is set.
                setRes.mark(poh, null);
            }
        }
        // Resolved before the conflict pass, so rolled back pohs no longer show up as conflicts of
        // a pi.
        setRes.resolve(map, plan);

        List<String> intra = new ArrayList<String>();
        for (IPatch pi : map.getPi())
        {
            if (plan.getNotNeededPatches().contains(pi))
                continue;
            Collection<NPatchRelation> conflicts = map.getRelations(pi).getConflicts();
            if (conflicts.isEmpty())
                continue;
            boolean withComposite = false;
            boolean withPi = false;
            for (NPatchRelation rel : conflicts)
            {
                IPatch other = rel.to();
                // A conflict with a patch outside the home is with another pi.
                if (!other.isInOh())
                    withPi = true;
                else if (other.isComposite())
                    withComposite = true;
            }
            // A conflict between patches being applied wins over the force and ignore options.
            if (withPi)
            {
                intra.add(pi.getPatchId());
                continue;
            }
            // Ignore skips a pi on any conflict. Force skips it only when a composite in the home
            // is involved, and otherwise rolls back the installed side.
            if (OPatchEnv.isIgnoreConflict() || (withComposite && OPatchEnv.isForceConflict()))
            {
                // skipped: the patch is left out and its conflicts stay recorded in the plan.
                OLogger.debug("Skip " + pi.getPatchId() + " that conflicts with patches in the Oracle home.");
                plan.addNotNeededPatches(pi);
                plan.addIgnoredPatches(pi);
                map.getRelations(pi).clear();
            }
            else if (OPatchEnv.isForceConflict())
            {
                // the conflicting installed patches are rolled back.
                for (NPatchRelation rel : conflicts)
                    setRes.markRollback(rel.to());
            }
        }
        // Thrown only after every pi is examined, so the message lists all of them.
        if (!intra.isEmpty())
            throw new IntraConflictException("Conflicts among the patches being applied: " + intra);
        // The second resolve applies the force rollbacks marked above.
        setRes.resolve(map, plan);
    }

    /**
     * A patch that declares an overlay on another (or on its composite) is built on top of it, so
     * the files they share are no conflict.
     */
    private void clearOverlayConflicts(IConflictMap map)
    {
        // Conflicts are read from the original map when one was set, but they are cleared in the
        // working map.
        IConflictMap source = orgMap != null ? orgMap : map;
        for (IPatch pi : source.getOriginalPi())
        {
            for (NPatchRelation rel : source.getRelations(pi).getConflicts())
            {
                IPatch from = rel.from();
                IPatch to = rel.to();
                if (overlays(from, to) || overlays(to, from))
                {
                    OLogger.debug("Conflict between " + from.getPatchId() + " and " + to.getPatchId() + " is an overlay.");
                    map.getRelations(from).clearConflict(to);
                    map.getRelations(to).clearConflict(from);
                    // Also cleared on pi itself, in case from is not pi.
                    map.getRelations(pi).clearConflict(to);
                }
            }
        }
    }

    private static boolean overlays(IPatch p, IPatch base)
    {
        Collection<String> ids = p.getOverlaysID();
        // An overlay declared on the parent of base counts too. base.getParent() must be non-null
        // here.
        return ids.contains(base.getPatchId()) || ids.contains(base.getParent().getPatchId());
    }
}
