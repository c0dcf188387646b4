/*
 * Wraps a conflict map built from the Oracle home's installed patches and answers subset and
 * superset questions over it, mainly to work out how far a rollback must extend and which subset
 * patches change active state. getInstance with arguments creates the single instance:
 * CheckConflictAdapter converts the one-off entries to IPatch objects, and
 * ConflictMapBuilder.buildOH builds the map. Later calls to getInstance with no arguments return
 * that instance, and clear drops it. The subset and superset getters compute their result on the
 * first call and cache it in instance fields. addConflictsWithToActivePatch first marks the
 * subsets that stay inactive, then grows the rollback list with conflicting patches and records
 * the subsets that become active in a static map, which printToActivePatchMessage reports.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.CheckConflictAdapter;

/**
 * This class routes check conflict status on OPatch to Textual Interpreter.
 */
public class OracleHomeConflictMap
{

    /**
     * Shared instance; set by the first getInstance(pohOneOffs, oracleHome) call and reset to null
     * only by clear.
     */
    private static OracleHomeConflictMap instance  = null;

    /**
     * Every query method below dereferences this map without a null check, except getRelationsMap.
     */
    private IConflictMap map = null;

    /**
     * Cache for getSubsetPSUTrain; an empty list means not yet computed, so a home with no such
     * patches repeats the scan on every call.
     */
    private List<OneOffEntry> subsetPSUTrain = new ArrayList<OneOffEntry>();

    private List<OneOffEntry> subsetPatches = new ArrayList<OneOffEntry>();

    private List<IPatch> subsetIPatches = new ArrayList<IPatch>();
    /**
     * Cache for getSupersetMap: each superset patch ID maps to the IDs of its subsets.
     */
    private Map<String, Set<String>> supersetMap = new HashMap<String, Set<String>>();
    /**
     * Static, so it survives clear(); maps the ID of a subset patch that becomes active to the ID
     * of the rolled-back patch that caused it.
     */
    private static Map<String, String> toActivePatchMap = new HashMap<String, String>();
    /**
     * Static map read by printToInActivePatchMessage and getToInActivePatchMap; per that message,
     * the key is a subset ID and the value a superset ID.
     */
    private static Map<String, String> toInActivePatchMap = new HashMap<String, String>();

    /**
     * Once an instance exists, both arguments are ignored, so switching to another patch list or
     * home needs clear() first.
     */
    public static OracleHomeConflictMap getInstance(OneOffEntry[] pohOneOffs, String oracleHome)
    {
        if (instance == null)
        {
            instance = new OracleHomeConflictMap(pohOneOffs, oracleHome);
        }
        return instance;
    }

    /**
     * Returns null until the factory with arguments has run, and again after clear.
     */
    public static OracleHomeConflictMap getInstance()
    {
        return instance;
    }
    
    public static void clear()
    {
        instance = null;
    }

    /*
     * Called by the above factory method. It takes a list of patches in the
     * OH and builds a conflict map using the builder's buildOH interface,
     * reusing the map of an existing instance if there is one.
     */
    private OracleHomeConflictMap(OneOffEntry[] pohOneOffs, String oracleHome)
    {
        boolean isInOH = false;
        boolean skipMissingComp = false;
        boolean isPoh = true;
        CheckConflictAdapter adapter = new CheckConflictAdapter();
        // The adapter receives the flags in its own parameter order: isInOH false, isPoh true,
        // skipMissingComp false.
        Collection<IPatch> pohs = adapter.convertOneOffEntryToIPatch(
            pohOneOffs, isInOH, isPoh, skipMissingComp, oracleHome);

        IConflictMapBuilder builder = ConflictMapBuilder.getInstance();
        if (instance != null && instance.map != null)
        {
            this.map = instance.map;
        }
        else
        {
            this.map = builder.buildOH(pohs);
        }
    }

    /**
     * Returns null instead of throwing when no map was built.
     */
    public HashMap<IPatch, NPatchRelations> getRelationsMap()
    {
        if (map != null)
        {
            return map.getRelationsMap();
        }
        else
        {
            return null;
        }
    }

    /**
     * For each patch from getPi that has at least one subset-PSU relation, adds its OneOffEntry
     * followed by those of all its sub-patches; for example, a composite P with sub-patches S1 and
     * S2 yields [P, S1, S2].
     */
    public List<OneOffEntry> getSubsetPSUTrain()
    {

        // if already called, return it directly.
        if (this.subsetPSUTrain != null && !(this.subsetPSUTrain.isEmpty()))
        {
            return this.subsetPSUTrain;
        }

        Collection<IPatch> tpohs = this.map.getPi();

        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();

            // getRelations must return a value for every patch from getPi, since its result is
            // used without a null check.
            NPatchRelations relations = this.map.getRelations(poh);

            Collection<NPatchRelation> subSets = relations.getSubsetPSU();

            if (subSets.size() > 0)
            {
                subsetPSUTrain.add(poh.getOneOffEntry());
                for (IPatch subpatch : poh.getSubPatches())
                {
                    subsetPSUTrain.add(subpatch.getOneOffEntry());
                }
            }
        }

        return this.subsetPSUTrain;
    }

    /**
     * Like getSubsetPSUTrain, but uses plain subset relations, skips composite patches and adds
     * only the patch itself, not its sub-patches.
     */
    public List<OneOffEntry> getSubsetPatches()
    {
        // if already called, return it directly.
        if (this.subsetPatches != null && !(this.subsetPatches.isEmpty()))
        {
            return this.subsetPatches;
        }

        Collection<IPatch> tpohs = this.map.getPi();

        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();
            
            if (poh.isComposite())
            {
                continue;
            }

            NPatchRelations relations = this.map.getRelations(poh);

            Collection<NPatchRelation> subSets = relations.getSubsets();

            if (subSets.size() > 0)
            {
                subsetPatches.add(poh.getOneOffEntry());
            }
        }

        return this.subsetPatches;
    }

    /**
     * Same selection as getSubsetPatches, except that composite patches are kept and the IPatch
     * objects are returned.
     */
    public List<IPatch> getSubsetIPatches()
    {
        // if already called, return it directly.
        if (this.subsetIPatches != null && !(this.subsetIPatches.isEmpty()))
        {
            return this.subsetIPatches;
        }

        Collection<IPatch> tpohs = this.map.getPi();

        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();

            NPatchRelations relations = this.map.getRelations(poh);

            Collection<NPatchRelation> subSets = relations.getSubsets();

            if (subSets.size() > 0)
            {
                subsetIPatches.add(poh);
            }
        }

        return this.subsetIPatches;
    }

    /**
     * Not cached; builds a new list on each call from the to() end of every relation in poh's
     * getSubsets. getCompleteSubsets treats these as the patches that poh is a subset of.
     */
    public List<IPatch> getSupersetPatches(IPatch poh)
    {
        List<IPatch> supersets = new ArrayList<IPatch>();
        NPatchRelations relations = this.map.getRelations(poh);
        Collection<NPatchRelation> subSets = relations.getSubsets();
        for (Iterator<NPatchRelation> iterator1 = subSets.iterator(); iterator1.hasNext();)
        {
            NPatchRelation subRelation = iterator1.next();
            supersets.add(subRelation.to());
        }
        return supersets;
    }


    /**
     * Groups every superset relation by its from() patch ID, collecting the to() IDs in a set; for
     * example, relations A to B, A to C and A to B again give {A=[B, C]}.
     */
    public Map<String, Set<String>> getSupersetMap()
    {

        // if already called, return it directly.
        if (this.supersetMap != null && !(this.supersetMap.keySet().isEmpty()))
        {
            return this.supersetMap;
        }

        Collection<IPatch> tpohs = this.map.getPi();

        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();
            
            NPatchRelations relations = this.map.getRelations(poh);

            Collection<NPatchRelation> supersets = relations.getSupersets();
            for (Iterator<NPatchRelation> searator = supersets.iterator(); searator.hasNext();)
            {
                NPatchRelation supersetRel = (NPatchRelation) searator.next();
                String supersetID = supersetRel.from().getPatchId();
                String subsetID = supersetRel.to().getPatchId();
                if(this.supersetMap.containsKey(supersetID))
                {
                    this.supersetMap.get(supersetID).add(subsetID);
                }
                else
                {
                    Set subsetSets = new HashSet<String>();
                    subsetSets.add(subsetID);
                    this.supersetMap.put(supersetID, subsetSets);
                }
            }
        }
        return this.supersetMap;
    }  

    // If this group of patches want to be rollbacked, detect all these patches
    // has conflict with patches which have overlays with to_active patches
    public List<String> addConflictsWithToActivePatch(List<String> rollbackIds)
    {
        // The copy leaves the caller's list unchanged; the loops below walk only the original IDs,
        // so conflicts added to the copy are not themselves examined for further superset effects.
        Collection<IPatch> tpohs = this.map.getPi();
        List<String> finalRollbackList = new ArrayList<String>(rollbackIds);
        OLogger.debug("Original rollback list: " + rollbackIds);

        //handle patch remain inactive
        setInactiveAfterRollback(tpohs, finalRollbackList);

        // This must run after setInactiveAfterRollback, because the isActive check below reads the
        // flags that call clears.
        for (String rollbackId : rollbackIds)
        {
            for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
            {
                IPatch poh = iterator.next();
                // Linear scan of every patch for each rollback ID.
                if (!poh.getPatchId().equals(rollbackId))
                {
                    continue;
                }
                NPatchRelations relations = this.map.getRelations(poh);
                if(relations.getSupersets().isEmpty())
                {
                    continue;
                }

                for (Iterator<NPatchRelation> searator = relations.getSupersets().iterator(); searator.hasNext();)
                {
                    NPatchRelation relation = searator.next();
                    // The to() end of a superset relation is a subset patch that stays installed
                    // after the rollback; the code calls it the to-active patch.
                    IPatch toActivePatch = relation.to();
                    NPatchRelations toActiveRelations = this.map.getRelations(toActivePatch);
                    // Skipped when it is already inactive, for example because
                    // setInactiveAfterRollback found another superset that still covers it.
                    if (!toActivePatch.isActive())
                    {
                        continue;
                    }

                    if (!toActiveRelations.getConflicts().isEmpty())
                    {
                        for (Iterator<NPatchRelation> conflictRels = toActiveRelations.getConflicts()
                            .iterator(); conflictRels.hasNext();)
                        {
                            NPatchRelation conflictRelation = conflictRels.next();
                            IPatch conflictPatch = conflictRelation.to();
                            // A conflict that canResolveConflict cannot settle is added to the
                            // rollback list, except a composite one, which aborts the whole call
                            // with a RuntimeException.
                            if (!canResolveConflict(conflictPatch, toActivePatch, finalRollbackList))
                            {
                                if(conflictPatch.isComposite())
                                {
                                    throw new RuntimeException("Please nrollback composite patch " + conflictPatch.getPatchId() + " together with " +  poh.getPatchId() + ".\n");
                                }
                                StringBuffer msg = new StringBuffer();
                                msg.append("Patch" + toActivePatch.getPatchId() + "will become active because rollback of Patch " + rollbackId);
                                msg.append("Patch " + conflictPatch.getPatchId() + "conflict with to_active patch " + toActivePatch.getPatchId());
                                OLogger.log(OLogger.FINE, msg.toString());
                                // Adding to finalRollbackList here changes later
                                // canResolveConflict calls in this run, which then see this ID as
                                // being rolled back.
                                finalRollbackList.add(conflictPatch.getPatchId());
                            }
                        }
                    }
                    // The to-active patch is recorded only if it is not itself being rolled back;
                    // when two rollback IDs share a subset, the later one overwrites the value.
                    if(!finalRollbackList.contains(toActivePatch.getPatchId()))
                    {
                        toActivePatchMap.put(toActivePatch.getPatchId(), poh.getPatchId());
                    }
                }
            }
        }
        OLogger.debug("Extend rollback list: " + finalRollbackList);
        return finalRollbackList;
    }

    /**
     * Prints one line per entry plus a reference line, and nothing when the map is empty or
     * OPatchEnv.isReport() is true. Entries are not removed here, so a second call prints them
     * again.
     */
    public static void printToActivePatchMessage()
    {
        StringBuffer buff = new StringBuffer("");

        // nothing is printed in report mode
        if (toActivePatchMap != null && !toActivePatchMap.isEmpty() && !OPatchEnv.isReport())
        {
            for (String key: toActivePatchMap.keySet())
            {
                if (toActivePatchMap.containsKey(key))
                {
                    buff.append("Inactive sub-set patch [");
                    buff.append(key);
                    buff.append("] has become active due to the rolling back of a super-set patch [");
                    buff.append(toActivePatchMap.get(key));
                    buff.append("].\n");
                }
            }
            buff.append("Please refer to Doc ID 2161861.1 for any possible further required actions.");
            OLogger.println(buff.toString());
        }
    }

    /**
     * Same reporting as printToActivePatchMessage, over toInActivePatchMap.
     */
    public static void printToInActivePatchMessage()
    {
        StringBuffer buff = new StringBuffer("");

        if (toInActivePatchMap != null && !toInActivePatchMap.isEmpty()
            && !OPatchEnv.isReport())
        {
            for (String key : toInActivePatchMap.keySet())
            {
                if (toInActivePatchMap.containsKey(key))
                {
                    buff.append("Sub-set patch [");
                    buff.append(key);
                    buff.append("] has become inactive due to the application of a super-set patch [");
                    buff.append(toInActivePatchMap.get(key));
                    buff.append("].\n");
                }
            }
            buff.append("Please refer to Doc ID 2161861.1 for any possible further required actions.");
            OLogger.println(buff.toString());
        }
    }

    /**
     * Returns the live static map, so changes made by the caller show up in later printing.
     */
    public Map<String, String> getToInActivePatchMap()
    {
        return toInActivePatchMap;
    }

    public Map<String, String> getToActivePatchMap()
    {
        return toActivePatchMap;
    }

    /**
     * Returns true when conflictPatch is a single patch in the rollback list, when either patch
     * lists the other in its overlays, or when conflictPatch is inactive. A composite
     * conflictPatch also returns true if no bug or file is shared with toActivePatch after
     * dropping its sub-patches that toActivePatch overlays (and, when it is being rolled back,
     * those in the list).
     */
    private boolean canResolveConflict(IPatch conflictPatch, IPatch toActivePatch, List<String> finalRollbackList)
    {

        if(finalRollbackList.contains(conflictPatch.getPatchId()))
        {
            //if the patch need to be rollback then whether conflict can be resolved depends on the sub-patches
            //that remain and still share bugs or files with the to_active patch
            if(!conflictPatch.isComposite())
            {
                //single patch that is in the rollback list
                return true;
            }
            Set<String> bugs = new HashSet<String>();
            Set<String> files = new HashSet<String>();
            for(IPatch subPatch : conflictPatch.getSubPatches())
            {
                //skip the sub-patches in the rollback list or the sub-patches overlayed by to_active patch
                if(finalRollbackList.contains(subPatch.getPatchId())
                    || toActivePatch.getOverlaysID().contains(subPatch.getPatchId()))
                {
                    continue;
                }
                bugs.addAll(subPatch.getBugs());
                files.addAll(subPatch.getFiles());
            }
            // Example: remaining sub-patches carry bugs {1,2} and toActivePatch carries {2,3}; the
            // overlap {2} is non-empty, so control falls through to the overlay checks below. Only
            // these local sets are changed.
            bugs.retainAll(toActivePatch.getBugs());
            files.retainAll(toActivePatch.getFiles());
            if(bugs.isEmpty() && files.isEmpty())
            {
                return true;
            }
        }
        boolean canResolve = false;

        //the two patches has overlays or overlayed by each other
        if (toActivePatch.getOverlaysID().contains(conflictPatch.getPatchId())
            || conflictPatch.getOverlaysID().contains(toActivePatch.getPatchId()))
        {
            canResolve = true;
        } else
        {

            if (conflictPatch.isComposite())
            {
                //composite patch remains active find out the sub-patches which are active
                Set<String> bugs = new HashSet<String>(conflictPatch.getBugs());
                Set<String> files = new HashSet<String>(conflictPatch.getFiles());
                for (IPatch subPatch: conflictPatch.getSubPatches())
                {
                    //drop the bugs and files of sub-patches overlayed by the to_active patch
                    if (toActivePatch.getOverlaysID().contains(subPatch.getPatchId()))
                    {
                        bugs.removeAll(subPatch.getBugs());
                        files.removeAll(subPatch.getFiles());
                    }
                }
                bugs.retainAll(toActivePatch.getBugs());
                files.retainAll(toActivePatch.getFiles());
                if (bugs.isEmpty() && files.isEmpty())
                {
                    canResolve = true;
                }
            }
            // An inactive conflict patch never blocks, whatever the bug and file check above
            // found.
            if(!conflictPatch.isActive())
            {
                canResolve = true;
            }
        }

        return canResolve;
    }

    /**
     * Resolves rollback IDs to patches, including composite sub-patches, and drops unknown IDs.
     * Each requested non-composite patch is then expanded with the subsets that only it still
     * needs. The returned IDs keep the order in which they were added, with the requested ones
     * first.
     */
    public List<String> addSubsetsRecursively(List<String> rollbackIds)
    {
        Collection<IPatch> tpohs = this.map.getPi();
        Map<String, IPatch> pohMap = new HashMap<String, IPatch>();
        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();
            if (poh.isComposite())
            {
                for (IPatch subPatch : poh.getSubPatches())
                {
                    pohMap.put(subPatch.getPatchId(), subPatch);
                }
            }
            // The top-level entry is put after its sub-patches, so it wins if a sub-patch has the
            // same ID.
            pohMap.put(poh.getPatchId(), poh);
        }
        List<IPatch> toCheckList = new ArrayList<IPatch>();
        List<IPatch> finalRollbackList = new ArrayList<IPatch>();
        for(String rollbackId : rollbackIds)
        {
            IPatch toRollbackPatch = pohMap.get(rollbackId);
            // Composite patches go into the result but are not expanded.
            if (toRollbackPatch != null && !toRollbackPatch.isComposite())
            {
                toCheckList.add(toRollbackPatch);
            }
            if (toRollbackPatch != null)
            {
                finalRollbackList.add(toRollbackPatch);
            }
        }

        // Every requested patch is already in finalRollbackList before expansion starts, so the
        // superset check in getCompleteSubsets sees the whole request whatever the order.
        for(IPatch patch : toCheckList)
        {
            getCompleteSubsets(patch, finalRollbackList);
        }
        List<String> finalRollbackIds = new ArrayList<String>();
        for(IPatch toRollback : finalRollbackList)
        {
            finalRollbackIds.add(toRollback.getPatchId());
        }

        return finalRollbackIds;
    }


    /**
     * Depth-first over the to() ends of patch's superset relations. A non-composite subset is
     * added, then expanded in turn, when it has no conflict lacking an overlay link and every
     * other patch it is a subset of is already in the list. The contains check stops cycles.
     * Example: rolling back A, which covers S, adds S only if S's other superset B is also in the
     * list.
     */
    private void getCompleteSubsets(IPatch patch, List<IPatch> finalRollbackList)
    {
        NPatchRelations relations = this.map.getRelations(patch);
        if(relations.getSupersets().isEmpty())
        {
           return;
        }
        for (Iterator<NPatchRelation> searator = relations.getSupersets().iterator(); searator.hasNext();)
        {
            boolean canRollbackSubset = true;
            NPatchRelation relation = searator.next();
            IPatch subsetPatch = relation.to();
            if (subsetPatch.isComposite())
            {
                continue;
            }
            // A conflict blocks only when neither patch lists the other in its overlays.
            if (!this.map.getRelations(subsetPatch).getConflicts().isEmpty())
            {
                // the subset patch is not rolled back if it conflicts with a
                // patch that neither overlays it nor is overlayed by it
                for (Iterator<NPatchRelation> conflictRels = this.map.getRelations(subsetPatch).getConflicts()
                    .iterator(); conflictRels.hasNext();)
                {
                    NPatchRelation conflictRelation = conflictRels.next();
                    IPatch conflictPatch = conflictRelation.to();
                    if (!subsetPatch.getOverlaysID().contains(conflictPatch.getPatchId())
                        && !conflictPatch.getOverlaysID().contains(subsetPatch.getPatchId()))
                    {
                        canRollbackSubset = false;
                        break;
                    }
                }
            }
            if (!canRollbackSubset)
            {
                continue;
            }

            for (IPatch supersetPatch : getSupersetPatches(subsetPatch))
            {
                if(supersetPatch.getPatchId().equals(patch.getPatchId()))
                {
                    continue;
                }
                // contains relies on the patch's equals, which for Patch compares triplet ID and
                // in-OH flag.
                if (!finalRollbackList.contains(supersetPatch))
                {
                    canRollbackSubset = false;
                    break;
                }
            }
            if (canRollbackSubset && !finalRollbackList.contains(subsetPatch))
            {
                finalRollbackList.add(subsetPatch);
                getCompleteSubsets(subsetPatch, finalRollbackList);
            }
        }

    }

    /**
     * For each patch with subset or subset-PSU relations, marks it inactive when some superset
     * (to() end) is not being rolled back, or when that superset is a composite whose kept
     * sub-patches together hold all of the patch's bugs. The first such superset ends the check
     * for that patch, and nothing is set active here.
     */
    public void setInactiveAfterRollback(Collection<IPatch> tpohs,
        List<String> finalRollbackList)
    {
        for (Iterator<IPatch> iterator = tpohs.iterator(); iterator.hasNext();)
        {
            IPatch poh = iterator.next();

            NPatchRelations relations = this.map.getRelations(poh);

            Collection<NPatchRelation> subsets = relations.getSubsets();
            Collection<NPatchRelation> subsetPSUs = relations.getSubsetPSU();
            Collection<NPatchRelation> allSubsets = new ArrayList<NPatchRelation>();

            if (!subsets.isEmpty())
            {
                allSubsets.addAll(subsets);
            }
            if (!subsetPSUs.isEmpty())
            {
                allSubsets.addAll(subsetPSUs);
            }

            if (!allSubsets.isEmpty())
            {
                for (Iterator<NPatchRelation> searator = allSubsets.iterator(); searator.hasNext();)
                {
                    NPatchRelation relation = searator.next();
                    IPatch supersetPatch = relation.to();

                    if (!finalRollbackList
                        .contains(supersetPatch.getPatchId()))
                    {
                        OLogger.printlnOnLog("Subset Patch " + poh.getPatchId() + " remain inactive due to active superset patch " + supersetPatch.getPatchId());
                        poh.setInActive();
                        break;
                    } else if (supersetPatch.isComposite())
                    {
                        Set<String> bugs = new HashSet<String>();
                        for (IPatch subPatch : supersetPatch.getSubPatches())
                        {
                            if (!finalRollbackList.contains(subPatch.getPatchId()))
                            {
                                bugs.addAll(subPatch.getBugs());
                            }
                        }
                        // Example: subset bugs {5,6}; the composite's sub-patch X {5} is kept and
                        // Y {6} is rolled back, giving {5}, which lacks 6, so this superset does
                        // not make the patch inactive.
                        if(bugs.containsAll(poh.getBugs()))
                        {
                            poh.setInActive();
                            break;
                        }
                    }
                }
            }
        }
    }
    


}
