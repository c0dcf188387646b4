/*
 * Marks patches to install that add nothing new and resolves those marks through the shared
 * SetResolution. The first pass marks each patch that is a whole subset, duplicate or worse
 * duplicate of another, passing a copy of its relations. It also marks lower-PSU and subset-PSU
 * patches, with null relations. After that pass is resolved, a second pass may mark every patch
 * left with a whole conflict, and the map is resolved again.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

import oracle.opatch.opatchlogger.OLogger;

public class Filter implements IStep
{
	public void process(IConflictMap map, INPatchPlan plan)
	{
		OLogger.debug("Process subset patch ...");
		Collection<IPatch> pis = map.getPi();
		SetResolution setRes = SetResolution.getInstance();
		for(IPatch pi : pis)
		{
            NPatchRelations relations = map.getRelations(pi);
            // not a subset, duplicate or worse duplicate
            if(relations.getWholeSubsets().isEmpty() && relations.getDuplicates().isEmpty() && relations.getWorses().isEmpty()){
                //mark the patch as markedForRemove as it is LowerPSU of another POH
                if(!relations.getLowerPSUs().isEmpty()){
                    OLogger.debug("MarkToRemove the composite patch"+pi.getPatchId()+" that is the lower PSU of another Poh.");
                    setRes.mark(pi, null);
                }
                // mark the PSU as remove only when its subset train exists in the oracle home
                else if(!relations.getSubsetPSU().isEmpty()){
                    OLogger.debug("MarkToRemove the composite patch "+pi.getPatchId()+" that is subset psu train of psu in oracle home.");
                    setRes.mark(pi, null);
                }
				// Patches in this branch are never given subset-type marks; those with no
				// lower-PSU or subset-PSU relation stay unmarked.
				continue;
			}

            // because of the transitive relationship, remove all of the subset, withSame or worse Duplicate relations
            OLogger.debug("MarkToRemove " + pi.getPatchId()+ " that are the sub set/same/worse duplicate of another Pi or Poh.");
            // A new NPatchRelations built from the current one is passed, not the map's own entry
            // object.
            setRes.mark(pi, new NPatchRelations(map.getRelations(pi)));
		}
		setRes.resolve(map, plan);
		// Runs after the first resolve so it sees the relations that pass left behind; the marks
		// it adds take effect only through the second resolve.
		filterSubSetOfBigPoh(map, setRes);
		setRes.resolve(map, plan);
	}
	
	private void filterSubSetOfBigPoh(IConflictMap map, SetResolution res){
	    Collection<IPatch> conflictPis = new ArrayList<IPatch>();
	    Collection<String> allBugsInPoh = getBigPohBugs(map);
	    Collection<IPatch> pis = map.getPi();
	    for(IPatch pi : pis){
	        if(!map.getRelations(pi).getWholeConflicts().isEmpty()){
	            conflictPis.add(pi);
	        }
	    }
	    
	    // All or nothing: if any conflicting patch, or any sub-patch of a conflicting composite,
	    // fixes a bug outside the collected applied bugs, none is marked. With no conflicting
	    // patches the flag stays true but there is nothing to mark.
	    boolean canFilter = true;
	    for(IPatch pi : conflictPis){
            
            if(pi.isComposite())
            {
                for(IPatch subPatch : pi.getSubPatches())
                {
                    if(!allBugsInPoh.containsAll(subPatch.getBugs()))
                    {
                        canFilter = false;
                        break;
                    }
                }
            }
            
            if(!allBugsInPoh.containsAll(pi.getBugs())){
	            canFilter = false;
	            break;
	        }
	    }
	    
	    if(canFilter){
	        for(IPatch pi : conflictPis){
	            OLogger.debug("MarkToRemove " + pi.getPatchId() + " that is a sub set of the big Poh.");
	            res.mark(pi, null);
	            // ConflictResolutionPlanner.generateDependentMap reads this flag to add the
	            // patch's prerequisites to its dependency table.
	            pi.setSubSetOfBigPoh(true);
	        }
	    }
	}
	
	private Collection getBigPohBugs(IConflictMap map){
	    Collection<IPatch> patches = map.getPoh();
	    Collection<String> bugs = new ArrayList<String>();
	    for(IPatch patch : patches){
	        NPatchRelations relations = map.getRelations(patch);
            // Only applied patches that are neither a whole subset nor a worse duplicate of
            // another count. Their bugs and their sub-patches' bugs go into a list that may hold
            // repeats, which containsAll does not mind.
            if (relations.getWholeSubsets().isEmpty() && relations.getWorses().isEmpty())
            {
                if(patch.isComposite())
                {
                    for(IPatch subpatch : patch.getSubPatches()){
                        bugs.addAll(subpatch.getBugs());
                    }
                }
	            bugs.addAll(patch.getBugs());
	        }
	    }
	    
	    return bugs;
	}
    
}
