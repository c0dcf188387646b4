/*
 * Splits the patches a plan judged not needed into seven lists, one per reason, by reading each
 * patch's relations from the given map. The lists are filled once in the constructor and
 * afterwards only read through the getters. Each patch lands in at most one list, and a patch
 * whose relations match none of the tests is left out entirely. Each entry pairs the patch with
 * its own copy of the relation collection that justified it, so later changes to the map's
 * collections do not alter the entry.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sorts the patches the plan found not needed by the reason, read from the original map. Each
 * patch gets the first reason that applies, in the order subset, worse, duplicate, subset patch
 * bundle, subset of the installed patches, skipped conflict with a composite, skipped conflict.
 */
public class NoNeedListParser
{
    /**
     * The seven lists start empty, so a null input or an unmatched patch leaves them empty rather
     * than null.
     */
    private Collection<NoNeedReason> bySubset = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> byWorse = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> byDuplicate = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> bySubsetPSU = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> bySubsetOfBigPoh = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> bySkipConflictToComposite = new ArrayList<NoNeedReason>();
    private Collection<NoNeedReason> bySkipConflict = new ArrayList<NoNeedReason>();

    public NoNeedListParser(Collection<IPatch> notNeeds, IConflictMap map)
    {
        if (notNeeds == null)
            return;
        for (IPatch patch : notNeeds)
        {
            NPatchRelations relations = map.getRelations(patch);
            if (!relations.getSubsets().isEmpty())
                bySubset.add(new NoNeedReason(patch, relations.getSubsets()));
            else if (!relations.getWorses().isEmpty())
                byWorse.add(new NoNeedReason(patch, relations.getWorses()));
            else if (!relations.getDuplicates().isEmpty())
                byDuplicate.add(new NoNeedReason(patch, relations.getDuplicates()));
            else if (!relations.getSubsetPSU().isEmpty())
                bySubsetPSU.add(new NoNeedReason(patch, relations.getSubsetPSU()));
            else if (patch.isSubSetOfBigPoh())
                bySubsetOfBigPoh.add(new NoNeedReason(patch, relations.getWholeConflicts()));
            else if (!relations.getConflicts().isEmpty())
            {
                // Only conflicts with a composite installed in the home go to the composite list,
                // and only those relations are kept. A patch conflicting with installed composite
                // A and with pi B is filed with [A] alone, while one conflicting only with B keeps
                // all its conflicts.
                Collection<NPatchRelation> toComposite = new ArrayList<NPatchRelation>();
                for (NPatchRelation rel : relations.getConflicts())
                {
                    if (rel.to().isInOh() && rel.to().isComposite())
                        toComposite.add(rel);
                }
                if (toComposite.isEmpty())
                    bySkipConflict.add(new NoNeedReason(patch, relations.getConflicts()));
                else
                    bySkipConflictToComposite.add(new NoNeedReason(patch, toComposite));
            }
        }
    }

    /**
     * Each getter returns the live list, not a copy, so a caller's changes show in later calls.
     */
    public Collection<NoNeedReason> getNoNeedBysubSet() { return bySubset; }
    public Collection<NoNeedReason> getNoNeedByWorse() { return byWorse; }
    public Collection<NoNeedReason> getNoNeedByDuplicate() { return byDuplicate; }
    public Collection<NoNeedReason> getNoNeedBySubsetPSU() { return bySubsetPSU; }
    public Collection<NoNeedReason> getNoNeedBySubSetOfBigPoh() { return bySubsetOfBigPoh; }
    public Collection<NoNeedReason> getNoNeedBySkipConflictToCompositePatch() { return bySkipConflictToComposite; }
    public Collection<NoNeedReason> getNoNeedBySkipConflict() { return bySkipConflict; }

    public static class NoNeedReason
    {
        private IPatch patch;
        private Collection<NPatchRelation> relations;

        public NoNeedReason(IPatch patch, Collection<NPatchRelation> relations)
        {
            this.patch = patch;
            this.relations = new ArrayList<NPatchRelation>(relations);
        }

        public IPatch getPatch()
        {
            return patch;
        }

        public Collection<NPatchRelation> getRelations()
        {
            return relations;
        }
    }
}
