/*
 * Final step of a plan. Patches to install that still have any relation go to the conflicted list
 * and the rest to the can-apply list, minus patches the plan already holds as not needed. The
 * can-apply list is then put in reversed topological order. Inactive patches whose supersets are
 * not all being rolled back are pruned from the auto-rollback list, which is then sorted
 * newest-applied first.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

public class FinalConflictResolution implements IStep
{
	public void process(IConflictMap map, INPatchPlan plan)
	{
		generateCanGoList(map, plan);
		sortCanGoListByTopo(plan);
		removeInactivePatches(plan);
		// The cast needs the plan's auto-rollback collection to be a List; it is sorted in place,
		// with a patch applied later coming before one applied earlier.
		Collections.sort((List<IPatch>)plan.getAutoRollbackPatches(), new Comparator<IPatch>(){
			public int compare(IPatch p1, IPatch p2) {
				OneOffEntry o1 = p1.getOneOffEntry();
				OneOffEntry o2 = p2.getOneOffEntry();
				return o2.getAppliedDate().compareTo(o1.getAppliedDate());
			}
		});
	}
	
    private void removeInactivePatches(INPatchPlan plan){
        Collection<IPatch> autorollbackPatches = plan.getAutoRollbackPatches();
        if(autorollbackPatches.isEmpty())
            return;
        
        OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
        Map<String, IPatch> inactiveMap = new HashMap<String, IPatch>();
        
        // OracleHomeConflictMap may have no instance; then no patch counts as inactive and nothing
        // is removed.
        if(instance != null) {
            for(IPatch inactivePatch : instance.getSubsetIPatches())
                inactiveMap.put(inactivePatch.getPatchId(), inactivePatch);
        }
            
        Map<String, IPatch> autoRBMap = new HashMap<String, IPatch>(); 
        for(IPatch patch : autorollbackPatches)
            autoRBMap.put(patch.getPatchId(), patch);
        
        List removeFromARList = new ArrayList();
        for(IPatch autoRollbackPatch : autorollbackPatches) {
            String patchId = autoRollbackPatch.getPatchId();
            // An inactive patch stays only if every superset of it is also in the rollback list.
            // For inactive A with supersets B and C and a list holding A and B, C is missing, so A
            // is removed.
            if(inactiveMap.containsKey(patchId)) {
                for(IPatch superset : instance.getSupersetPatches(inactiveMap.get(patchId))) {
                    // If a superset of an inactive patch is not in the roll back list, the inactive
                    // patch is removed from the roll back list.
                    if(!autoRBMap.containsKey(superset.getPatchId())){
                        removeFromARList.add(autoRollbackPatch);
                        OLogger.log("Remove patches from autorollback list: " + autoRollbackPatch.getPatchId());
                        break;
                    }
                }
            }
        }
        // Removal waits until after the loop so the collection is not changed while it is being
        // iterated.
        autorollbackPatches.removeAll(removeFromARList);
    }
	
	/**
	 * separate the patch into conflicted list or can-go list.
	 */
	private void generateCanGoList(IConflictMap map, INPatchPlan plan)
	{
		Collection<IPatch> pis = map.getPi();
		for(IPatch pi: pis){
		    // A relation of any kind, not only a conflict, puts the patch in the conflicted list.
		    if (!map.getRelations(pi).isEmpty())
            {
                plan.addConflictedPatches(pi);
            }
			else{
			    plan.addCanAppliedPatches(pi);
			}
		}
		
		// Only the can-apply list is pruned of not-needed patches; the conflicted list is left as
		// built.
		Collection<IPatch> noNeedPatches = plan.getNotNeededPatches();
		plan.getCanAppliedPatches().removeAll(noNeedPatches);
		
	}
	
	private void sortCanGoListByTopo(INPatchPlan plan)
	{
		GraphHelper graphHelper = new GraphHelper();
		ArrayList<IPatch> sortedCanGoList = new ArrayList<IPatch>();
		Collection<IPatch> sortedCollection = graphHelper.topologicalSort(plan.getCanAppliedPatches());
		
		for(IPatch patch : sortedCollection){
			sortedCanGoList.add(patch);
		}
		
		// The order returned by topologicalSort is reversed before it is stored in the plan.
		Collections.reverse(sortedCanGoList);
		plan.setCanAppliedPatches(sortedCanGoList);
		
	}
	
	private void validateConflictMap(IConflictMap map)
	{
		for(IPatch pi : map.getPi())
		{
			if(!map.getRelations(pi).isEmpty())
			{
				NPatchRelations relations = map.getRelations(pi);
				Collection<NPatchRelation> relationList = new ArrayList<NPatchRelation>();
				relationList.addAll(relations.getConflicts());
				relationList.addAll(relations.getDuplicates());
				relationList.addAll(relations.getSubsets());
				relationList.addAll(relations.getSupersets());
				relationList.addAll(relations.getBetters());
				relationList.addAll(relations.getWorses());
				relationList.addAll(relations.getHigherPSUs());
				relationList.addAll(relations.getLowerPSUs());
				for (NPatchRelation reLation : relationList)
				{
					OLogger.debug("reLation :  " + reLation);
				}
				throw new RuntimeException(pi.getPatchId() + "has relation not resolved.");
			}
		}
	}
}
