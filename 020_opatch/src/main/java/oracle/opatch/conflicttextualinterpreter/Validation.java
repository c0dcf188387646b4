/*
 * Runs its checks in a fixed order and stops at the first one that fails by throwing; the plan is
 * never written to. The composite count, cycle and train checks read the current patches being
 * applied, while the prerequisite check reads the original list.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the patches being applied before any resolution: one composite at a time, prerequisites
 * present, no prereq/overlay cycle, valid patch bundle trains, no subset overlaying its superset.
 */
public class Validation implements IStep
{
    public void process(IConflictMap map, INPatchPlan plan) throws OPatchValidationException
    {
        Collection<IPatch> pis = map.getPi();

        List<IPatch> composites = new ArrayList<IPatch>();
        for (IPatch pi : pis)
        {
            if (pi.isTopLevelPSU())
                composites.add(pi);
        }
        // Two or more top-level bundles among the patches being applied fail at once; one or none
        // passes.
        if (composites.size() > 1)
            throw new MultiCompositeException(composites);

        // Ids a prerequisite may name: the original patches being applied, the installed patches
        // and their sub-patches.
        Set<String> known = new HashSet<String>();
        for (IPatch p : map.getOriginalPi())
            known.add(p.getPatchId());
        for (IPatch p : map.getPoh())
        {
            known.add(p.getPatchId());
            for (IPatch sub : p.getSubPatches())
                known.add(sub.getPatchId());
        }
        // Without the Oracle home patches, prerequisites cannot be checked.
        for (IPatch pi : map.isPohExist() ? map.getOriginalPi() : new ArrayList<IPatch>())
        {
            // For example, prerequisites {A, B} with only A known leave {B}, which is thrown with
            // the patch.
            Set<String> missing = new HashSet<String>(pi.getPrereqsID());
            missing.removeAll(known);
            if (!missing.isEmpty())
                throw new PrereqNotExistException(pi, missing);
        }

        if (new GraphHelper().isCycle(pis))
            throw new OPatchValidationException("There is a prereq/overlay cycle among the patches being applied.");

        for (IPatch pi : pis)
        {
            NPatchRelations relations = map.getRelations(pi);
            if (!relations.getInvalidPSUs().isEmpty())
            {
                // The exception lists the patch first, then every bundle it has an invalid train
                // relation with.
                List<IPatch> psus = new ArrayList<IPatch>();
                psus.add(pi);
                for (NPatchRelation rel : relations.getInvalidPSUs())
                    psus.add(rel.to());
                throw new InvalidPSUTrainException(psus);
            }
            // An overriding bundle over an installed overriding bundle would make a third level.
            for (NPatchRelation rel : relations.getSupersetPSU())
            {
                IPatch poh = rel.to();
                // A null list of overriding ids counts as none.
                if (poh.isInOh() && poh.getOverridingUPIs() != null && !poh.getOverridingUPIs().isEmpty())
                {
                    List<IPatch> psus = new ArrayList<IPatch>();
                    psus.add(poh);
                    psus.add(pi);
                    throw new MoreThanTwoPSUTrainException(psus);
                }
            }
            for (NPatchRelation rel : relations.getSubsets())
            {
                IPatch superset = rel.to();
                // The overlay is matched on the superset's own id only.
                if (pi.getOverlaysID().contains(superset.getPatchId()))
                {
                    throw new SubsetOverlaySupersetException("Patch " + pi.getPatchId()
                        + " is a subset of patch " + superset.getPatchId() + " but is an overlay of it.\n"
                        + "Please contact SE team to regenerate the patches.");
                }
            }
        }
    }
}
