package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MergePatch class will represent a Merged Patch. Based on the
 * analysis on the One-offs, we will be deciding if they can be
 * rolled-back together, rolled-back-applied or anything
 * similar. As such we will have few attributes like the following:
 * 
 * 1) Patches identified for Merging 
 * 2) Patch for which this Merge Patch will be referred (Not a one-off)
 * 
 */

public class MergePatch {

    private IPatch   supersetPatch    = null;

    private Collection<IPatch> subsetPatches   = null;

    private ArrayList<IPatch> toMergePatches = new ArrayList<IPatch>();

    private Map<IPatch, List<IPatch>> overlayPatchesMap = new HashMap<IPatch, List<IPatch>>();

    private HashSet<String> bugs = new HashSet<String>();

    protected MergePatch(IPatch supersetPatch, Collection<IPatch> subsetPatches) {
        this.supersetPatch = supersetPatch;
        // Copied, so later changes to the caller's collection do not affect subset checks; a null
        // argument throws here.
        this.subsetPatches = new ArrayList<IPatch>(subsetPatches);
    }

    public IPatch getSupersetPatch() {
        return supersetPatch;
    }

    public ArrayList<IPatch> getToMergePatch() {
        return toMergePatches;
    }

    public void addToMergePatch(IPatch patch) {
        toMergePatches.add(patch);
    }

    public void addOverlayPatches(IPatch patch, List<IPatch> overlayPatches) {
        overlayPatchesMap.put(patch, overlayPatches);
    }

    public List<IPatch> getOverlayPatches(IPatch patch) {
        // A patch with no stored entry gets a fresh empty list, so additions to the returned list
        // are not kept.
        return overlayPatchesMap.getOrDefault(patch, new ArrayList<IPatch>());
    }

    public Set<String> getBugs() {
        return bugs;
    }

    public void addBugs(Set<String> bugs) {
        this.bugs.addAll(bugs);
    }
    
    /**
     * check if patch is a sub patch for the target/superset patch
     * 
     * @param patch , an instance of IPatch
     */
    public boolean hasSubsetPatch(IPatch patch) {
        if (subsetPatches != null) {
            for (IPatch subsetPatch : subsetPatches) {
                // Matching uses IPatch.equals, not patch IDs.
                if (patch.equals(subsetPatch)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * check if we have minimum set of subpatches to rollback
     * to apply the target patch
     * 
     * @return boolean
     */
    public boolean needMerge(){
        if(subsetPatches == null
           || toMergePatches == null)
            return false;

        // True only when more patches must be rolled back than the sub patches, meaning installed
        // overlays are involved too.
        if(toMergePatches.size() > subsetPatches.size())
            return true;

        return false;
    }

    /**
     * True when one of the patch's overlays is not itself a sub patch of the superset; a
     * non-subset patch always returns false.
     */
    public boolean isSubPatchHasConflictingOverlay(IPatch patch) {
        if (hasSubsetPatch(patch)) {
            List<IPatch> overlayPatches = getOverlayPatches(patch);
            for (IPatch overlay : overlayPatches) {
                if (!hasSubsetPatch(overlay))
                    return true;
            }
        }
        return false;
    }
}
