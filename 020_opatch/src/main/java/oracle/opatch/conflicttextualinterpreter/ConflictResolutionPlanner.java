/*
 * Drives conflict resolution. plan copies the original conflict map, then runs each configured
 * step in order against that copy and a fresh NPatchPlan. From the map the steps leave behind, it
 * then builds a dependency table and a list of merge patches. RelationAdjustment steps are also
 * handed the original map. getFinalConflictMap, getDependentMap and getMergePatchList return null
 * until plan has run.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OPatchEnv;

public class ConflictResolutionPlanner implements IConflictResolutionPlanner
{
	private IConflictMap m_orgMap;
	private ConflictMap m_finalMap;
	//store the patch and its dependent patch ids
	private HashMap m_dependentMap;
	private List<MergePatch> m_mergePatchList;
	
	public ConflictResolutionPlanner(IConflictMap map)
	{
		m_orgMap = map;
	}

	public ConflictMap getFinalConflictMap()
	{
		return m_finalMap;
	}

	public INPatchPlan plan(IConfiguration cfg) throws OPatchValidationException
	{
		NPatchPlan myPlan = new NPatchPlan();
		// Steps work on this copy, so the keys they add or drop and the entry objects they change
		// belong to m_finalMap, not m_orgMap.
		m_finalMap = new ConflictMap(m_orgMap);
		Collection<IStep> runningSteps = cfg.configure();
		for(IStep step : runningSteps)
		{
			if(step instanceof RelationAdjustment)
				((RelationAdjustment)step).setOriginalMap(m_orgMap);

			// Every step gets the same map and plan, so each later step sees what earlier ones
			// changed; the order comes from cfg.configure().
			step.process(m_finalMap, myPlan);
		}
        // Runs after all steps so that it reads the fully processed map; SetResolution's
        // resolution state is released only after this.
        generateDependentMap(m_finalMap);
			
		//release all dependent resolution resource.
		SetResolution.releaseResolution();
		return myPlan;
	}
	
	public HashMap getDependentMap(){
		return m_dependentMap;
	}
	
	public List<MergePatch> getMergePatchList(){
		return m_mergePatchList;
	}

	private void generateDependentMap(IConflictMap map)
	{
		m_dependentMap = new HashMap();
		m_mergePatchList = new ArrayList<MergePatch>();
		Set empty = new HashSet();
		Collection<IPatch> pis = map.getPi();
		MergePatchBuilder builder = MergePatchBuilder.getInstance();
		for(IPatch pi : pis)
		{
            NPatchRelations relations = map.getRelations(pi);
            Collection prereqIds = getBeingPrereqsID(pi, map);
            // A patch to install records its prerequisite ids when it has any subset, duplicate,
            // worse or lower-PSU relation, or was flagged by Filter as a subset of a big applied
            // patch, and also has prerequisites not yet in the Oracle home.
            if(((!relations.getSubsets().isEmpty() || !relations.getDuplicates().isEmpty() || !relations.getWorses().isEmpty() || !map.getRelations(pi).getLowerPSUs().isEmpty() || pi.isSubSetOfBigPoh()) && !prereqIds.isEmpty()))
            {
                m_dependentMap.put(pi, prereqIds);
            }
            // Under the ignore-conflict option, conflicting patches also record their
            // prerequisites; storing the same key again just puts the same ids back.
            if(OPatchEnv.isIgnoreConflict() && !relations.getConflicts().isEmpty() && !prereqIds.isEmpty()){
                m_dependentMap.put(pi, prereqIds);
            }
			if (!relations.getSupersets().isEmpty())
            {
                Collection supersetPatches = new ArrayList();
                for (NPatchRelation relation : relations.getSupersets())
                {
					IPatch subsetPatch = relation.to();
                    // Only related patches that are in the Oracle home but inactive are passed on.
                    // build is called even when none qualify, so each patch with any superset
                    // relation adds one entry to the list.
                    if(subsetPatch.isInOh() && !subsetPatch.isActive())
                        supersetPatches.add(subsetPatch);
				}

				m_mergePatchList.add(builder.build(pi, supersetPatches, map));
			}

		}
		Collection<IPatch> pohs = map.getPoh();
		for(IPatch poh : pohs)
		{
			// An applied patch is recorded when it has a worse or lower-PSU relation, is flagged
			// as a subset of a big patch to install, or is a composite with subset relations.
			// Composite patches map to the one shared empty set.
			NPatchRelations relations = map.getRelations(poh);
			//only need to consider the poh that is composite patch which is subset of patch in pis, or has worse duplicates
            if ((!relations.getWorses().isEmpty() || !relations.getLowerPSUs().isEmpty() || poh.isSubSetOfBigPi() || (!relations.getSubsets().isEmpty() && poh.isComposite())))
            {
                if (poh.isComposite())
                    m_dependentMap.put(poh, empty);
                else
                {
                    // Non-composite applied patches map to the union of the ids they overlay and
                    // the ids they prereq, and are left out when that union is empty.
                    Set dependentPatchIds = new HashSet();
                    dependentPatchIds.addAll(poh.getBeingOverlaysID());
                    dependentPatchIds.addAll(poh.getBeingPrereqsID());
                    if (!dependentPatchIds.isEmpty())
                        m_dependentMap.put(poh, dependentPatchIds);
                }
			}
            
			//for conflict patch, only add the one that conflicts with patch in pis into dependency to make our conflict map smaller;
            if (OPatchEnv.isForceConflict() && !relations.getConflicts().isEmpty())
            {
                // The force-conflict option adds conflicting applied patches by the same rule; it
                // may overwrite an entry made above with an equal value.
                if (poh.isComposite())
                    m_dependentMap.put(poh, empty);
                else
				{
                    Set dependentPatchIds = new HashSet();
					dependentPatchIds.addAll(poh.getBeingOverlaysID());
					dependentPatchIds.addAll(poh.getBeingPrereqsID());
                    if (!dependentPatchIds.isEmpty())
                        m_dependentMap.put(poh, dependentPatchIds);
				}
			}
		}
	}
	
	private Collection getBeingPrereqsID(IPatch pi, IConflictMap map){
        Collection<String> prereqIds = pi.getBeingPrereqsID();
	    Collection<String> finalPrereqIds = new HashSet();
        // For a composite, prerequisites are gathered from the patch and all its sub-patches, then
        // ids inside the composite are dropped. With sub-patches A and B, where A needs B and X,
        // the gathered set {B, X} minus {A, B, composite} leaves {X}.
        if (pi.isComposite())
        {
            Collection subPatchIds = new HashSet();
            prereqIds = new HashSet();
            Collection<IPatch> subPatches = pi.getSubPatches();
            for (IPatch subPatch : subPatches)
            {
                subPatchIds.add(subPatch.getPatchId());
                prereqIds.addAll(subPatch.getBeingPrereqsID());
            }
            subPatchIds.add(pi.getPatchId());
            prereqIds.addAll(pi.getBeingPrereqsID());
            prereqIds.removeAll(subPatchIds);
	    }
	    Collection<IPatch> prereqs = new HashSet();
	    for(String prereqId : prereqIds){
	        prereqs.addAll(map.getPatches(prereqId));
	    }
	    
	    for(IPatch prereq : prereqs){
	        // Ids are resolved through both lists of the map, so an id that matches no known patch
	        // is dropped, and an id is kept if any match is outside the Oracle home.
	        if(!prereq.isInOh()){
	            finalPrereqIds.add(prereq.getPatchId());
	        }
	    }
	    
	    return finalPrereqIds;
	}
	
	public IConflictMap getOrginalConflictMap(){
	    return m_orgMap;
	}
}
