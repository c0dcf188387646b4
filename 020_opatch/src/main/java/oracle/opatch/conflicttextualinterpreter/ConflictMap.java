/*
 * Holds the relations found between patches being installed (pi) and patches already applied
 * (poh), with one NPatchRelations entry per source patch. An entry is created the first time a
 * relation is added from that patch. The add methods wrap each relation kind in an NPatchRelation
 * and file it under its 'from' patch, and getRelations reads it back.
 * collectRelationsToTopLevelPSU folds sub-patch entries into their top-level PSU, and getPi hides
 * those same sub-patches, so the two work as a pair. The copy constructors give every patch a
 * fresh NPatchRelations built from the source one, so later steps can work on a copy of the map.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.opatch.OneOffEntry;

public class ConflictMap implements IConflictMap
{
	private Collection<IPatch> pis = null; // all of the pi, including those dependent ones like service pack or merge patch
	private Collection<IPatch> pohs = null; // all of the poh
	/**
	 * Keyed by the source patch of each relation; a patch with no key here reads as having no
	 * relations through getRelations.
	 */
	private HashMap<IPatch, NPatchRelations> relationsMap;
	/**
	 * Returned by getRelations for every patch without an entry, so all such callers receive this
	 * one instance.
	 */
	private NPatchRelations empty = new NPatchRelations();
	/**
	 * Starts as true; only the first copy constructor and setPohExist change it.
	 */
	private boolean isPohExist = true;
	
	/**
	 * Leaves pohs null, which getPoh, getPatches and getPatchByUPI treat as no applied patches;
	 * pis must not be null since its size sizes the map.
	 */
	public ConflictMap(Collection<IPatch> pis)
	{
		this.relationsMap = new HashMap<IPatch, NPatchRelations>(pis.size());
		this.pis = pis;
	}

	public ConflictMap(Collection<IPatch> pis, Collection<IPatch> pohs)
	{
		this.pis = pis;
		this.pohs = pohs;
		this.relationsMap = new HashMap<IPatch, NPatchRelations>(pis.size());
	}

	/**
	 * Copy constructor
	 */
	public ConflictMap(IConflictMap map)
	{
		// pis is copied in its stored order, while pohs comes from getPoh; for a ConflictMap
		// source that list is already sorted newest-applied first, or empty if the source had
		// none.
		this.pis = new ArrayList(map.getOriginalPi());
		this.pohs = new ArrayList(map.getPoh());
		this.isPohExist = map.isPohExist();
		HashMap<IPatch, NPatchRelations> oldRelationsMap = map.getRelationsMap();
		relationsMap = new HashMap<IPatch, NPatchRelations>(oldRelationsMap.size());
		Set<Map.Entry<IPatch, NPatchRelations>> set = oldRelationsMap.entrySet();
		Iterator<Map.Entry<IPatch, NPatchRelations>> itr = set.iterator();
		while(itr.hasNext())
		{
			Map.Entry<IPatch, NPatchRelations> entry = itr.next();
			// Keys stay the same IPatch objects; each value is a new NPatchRelations built from
			// the old one, so this map holds its own entry objects.
			relationsMap.put(entry.getKey(), new NPatchRelations(entry.getValue()));
		}
	}
	
	/**
	 * Same copy as above, but tpohs replaces the source's applied patches; isPohExist is not
	 * copied and keeps its default of true.
	 */
	public ConflictMap(IConflictMap map, Collection<IPatch> tpohs)
	{
		this.pis = new ArrayList(map.getOriginalPi());
		this.pohs = new ArrayList(tpohs);
		HashMap<IPatch, NPatchRelations> oldRelationsMap = map.getRelationsMap();
		relationsMap = new HashMap<IPatch, NPatchRelations>(oldRelationsMap.size());
		Set<Map.Entry<IPatch, NPatchRelations>> set = oldRelationsMap.entrySet();
		Iterator<Map.Entry<IPatch, NPatchRelations>> itr = set.iterator();
		while(itr.hasNext())
		{
			Map.Entry<IPatch, NPatchRelations> entry = itr.next();
			relationsMap.put(entry.getKey(), new NPatchRelations(entry.getValue()));
		}
	}

	/**
	 * Creating the entry here lets every add method fetch it with get and no null check.
	 */
	private void checkAndInitNPatchRelations(IPatch patch)
	{
		if (!relationsMap.containsKey(patch))
		{
			relationsMap.put(patch, new NPatchRelations());
		}
	}

	protected void setPohs(Collection<IPatch> pohs)
	{
		this.pohs = pohs;
	}
	
	/**
	 * Shorthand for a relation that does not cover the whole patch, with iswhole set to false.
	 */
	protected void addConflictRelation(IPatch from, IPatch to, boolean isBugConflict, ArrayList<String> conflicts)
	{
		addConflictRelation(from, to, isBugConflict, conflicts, false);
	}
	
    public void addConflictRelation(IPatch from, IPatch to, boolean isBugConflict, ArrayList<String> conflicts, boolean iswhole)
	{
		// The relation is stored only under 'from'; nothing is added under 'to', so a two-way
		// conflict takes two calls.
		checkAndInitNPatchRelations(from);
		//add conflict relation to 'from'
		NPatchRelations relations = relationsMap.get(from);
		NPatchRelation relation = new NPatchRelation(from, to, new NPatchRelationDefinition(conflicts, isBugConflict, NPatchRelationDefinition.RelationDefinition.CONFLICT));
		relation.setWholeRelation(iswhole);
		relations.addConflict(relation);
	}
	
	protected void addSupersetRelation(IPatch from, IPatch to, ArrayList<String> conflicts)
	{
		addSupersetRelation(from, to, conflicts, false);
	}
	
	public void addSupersetRelation(IPatch from, IPatch to, ArrayList<String> conflicts, boolean iswhole)
	{
		checkAndInitNPatchRelations(from);
		//add superset relation to 'from'
		NPatchRelations relations = relationsMap.get(from);
		// Superset and subset relations are always built with the bug-conflict flag set to true,
		// unlike conflicts, where the caller chooses it.
		NPatchRelation relation = new NPatchRelation(from, to, new NPatchRelationDefinition(conflicts, true, NPatchRelationDefinition.RelationDefinition.SUPERSET));
		relation.setWholeRelation(iswhole);
		relations.addSuperset(relation);
	}
	
	protected void addSubsetRelation(IPatch from, IPatch to, ArrayList<String> conflicts)
	{
		addSubsetRelation(from, to, conflicts, false);
	}
	
	public void addSubsetRelation(IPatch from, IPatch to, ArrayList<String> conflicts, boolean iswhole)
	{
		checkAndInitNPatchRelations(from);
		//add subset relation to 'from'
		NPatchRelations relations = relationsMap.get(from);
		NPatchRelation relation = new NPatchRelation(from, to, new NPatchRelationDefinition(conflicts, true, NPatchRelationDefinition.RelationDefinition.SUBSET));
		relation.setWholeRelation(iswhole);
		relations.addSubset(relation);
	}
	
	protected void addGenericRelation(IPatch from, IPatch to, NPatchRelationDefinition.RelationDefinition reldef)
	{
		checkAndInitNPatchRelations(from);
		NPatchRelations relations = relationsMap.get(from);
		NPatchRelation relation = new NPatchRelation(from, to, new NPatchRelationDefinition(reldef));
		// Files the relation in the list that matches reldef. A value outside this chain, such as
		// CONFLICT, still creates the entry for 'from' but adds nothing to it.
		if(reldef.equals(NPatchRelationDefinition.RelationDefinition.BETTER))
			relations.addBetter(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.DUPLICATE))
			relations.addDuplicate(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.WORSE))
			relations.addWorse(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.HIGHERPSU))
			relations.addHigherPSU(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.LOWERPSU))
			relations.addLowerPSU(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.SUPERSET))
			relations.addSuperset(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.SUBSET))
			relations.addSubset(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.SUBSETPSU))
			relations.addSubsetPSU(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.SUPERSETPSU))
			relations.addSupersetPSU(relation);
		else if(reldef.equals(NPatchRelationDefinition.RelationDefinition.INVALIDPSU))
			relations.addInvalidPSU(relation);
			
	}
	
	/**
	 * For each top-level PSU among pis, copies the better, worse, duplicate, conflict, subset and
	 * superset relations of each sub-patch into the PSU's entry, then deletes the sub-patch's
	 * entry. The PSU-specific kinds (higher, lower, subset or superset PSU, invalid) are not
	 * carried over, so they vanish with the deleted entry. The moved relations keep their original
	 * 'from' patch.
	 */
	protected void collectRelationsToTopLevelPSU()
	{
		IPatch topLevelPSU = null;
        for(IPatch patch : pis)
		{
			if(patch.isTopLevelPSU())
			{
				checkAndInitNPatchRelations(patch);
				Collection<IPatch> subPatches = patch.getSubPatches();
				for(IPatch subPatch : subPatches)
				{
					checkAndInitNPatchRelations(subPatch);
					for(NPatchRelation rel : relationsMap.get(subPatch).getBetters())
						relationsMap.get(patch).addBetter(rel);
					for(NPatchRelation rel : relationsMap.get(subPatch).getWorses())
						relationsMap.get(patch).addWorse(rel);
					for(NPatchRelation rel : relationsMap.get(subPatch).getDuplicates())
						relationsMap.get(patch).addDuplicate(rel);
					for(NPatchRelation rel : relationsMap.get(subPatch).getConflicts())
						relationsMap.get(patch).addConflict(rel);
					for(NPatchRelation rel : relationsMap.get(subPatch).getSubsets())
						relationsMap.get(patch).addSubset(rel);
					for(NPatchRelation rel : relationsMap.get(subPatch).getSupersets())
						relationsMap.get(patch).addSuperset(rel);
					// The loop walks getSubPatches, not the map, so removing the key here does not
					// disturb the iteration.
					relationsMap.remove(subPatch);
				}
				topLevelPSU = patch;
			}
		}
    }

	public NPatchRelations getRelations(IPatch pi)
	{
		return relationsMap.containsKey(pi)?relationsMap.get(pi):empty;
	}

	public Collection<IPatch> getOriginalPi()
	{
		return pis;
	}

	public Collection<IPatch> getPi()
	{
		// Works on a copy, so the stored pis list is never reordered or pruned.
		ArrayList<IPatch> fpis = new ArrayList(pis);
		IPatch topLevelPSU = null;
		for(IPatch patch : fpis)
		{
			if(patch.isTopLevelPSU())
				topLevelPSU = patch;
		}
		// If more than one top-level PSU is present, only the sub-patches of the last one found
		// are removed.
		if(topLevelPSU != null)
			fpis.removeAll(topLevelPSU.getSubPatches());
		// sort the patch by patch Id length
        Collections.sort(fpis, new Comparator<IPatch>() {
			// Orders by id length first, then by string order, which puts numeric ids in numeric
			// order. For example, "999" (length 3) sorts before "1000" (length 4), while plain
			// string order would put "1000" first.
			public int compare(IPatch p1, IPatch p2) {
				int p1Len = p1.getPatchId().length();
				int p2Len = p2.getPatchId().length();
				if(p1Len< p2Len)
					return -1;
				else if(p1Len> p2Len)
					return 1;
                else
                    return p1.getPatchId().compareTo(p2.getPatchId());
			}
		});
		return fpis;
	}

	public Collection<IPatch> getPoh()
	{
		if(pohs == null)
			return new ArrayList<IPatch>();
		ArrayList<IPatch> fpohs = new ArrayList(pohs);
		// sort the poh by applied date. The newest applied poh at the beginning of the list
        Collections.sort(fpohs, new Comparator<IPatch>() {
			// Compares o2 to o1, so the order is by descending applied date: a patch applied later
			// comes before one applied earlier. Every poh needs a OneOffEntry with an applied
			// date.
			public int compare(IPatch p1, IPatch p2) {
				OneOffEntry o1 = p1.getOneOffEntry();
				OneOffEntry o2 = p2.getOneOffEntry();
				return o2.getAppliedDate().compareTo(o1.getAppliedDate());
			}
		});
		return fpohs;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it show up in this ConflictMap.
	 */
	public HashMap<IPatch, NPatchRelations> getRelationsMap(){
		return relationsMap;
	}
	
	/**
	 * Matches by exact id across both lists, so one id may yield a pi and a poh. A null poh list
	 * is skipped.
	 */
	public Collection getPatches(String patchID){
	    Collection<IPatch> patches = new ArrayList<IPatch>();
	    for(IPatch pi : pis){
	        if(pi.getPatchId().equals(patchID)){
	            patches.add(pi);
	        }
	    }
	    if(pohs != null) for(IPatch poh : pohs){
	        if(poh.getPatchId().equals(patchID)){
	            patches.add(poh);
	        }
	    }
	    return patches;
	}

	public boolean isPohExist()
    {
        return isPohExist;
    }

	public void setPohExist(boolean isPohExist)
    {
        this.isPohExist = isPohExist;
    }
    
    /**
     * Matches on the PSE number of each patch's OneOffEntry rather than its patch id, searching
     * pis first and then pohs. A PSE number that is null would throw here.
     */
    public Collection<IPatch> getPatchByUPI(String upi){
        Collection<IPatch> patches = new ArrayList<IPatch>();
        for(IPatch pi : pis){
            if(pi.getOneOffEntry().getPSENumber().equals(upi)){
                patches.add(pi);
            }
        }
        
        if(pohs != null) for(IPatch poh : pohs){
            if(poh.getOneOffEntry().getPSENumber().equals(upi)){
                patches.add(poh);
            }
        }
        return patches;
    }
    
    public void clearConflictRelation(IPatch pi, IPatch conflictPatch){
        NPatchRelations relations = getRelations(pi);
        
        // Clears only when conflictPatch is recorded as a conflict of pi; otherwise nothing
        // changes.
        if(relations.isConflictOf(conflictPatch))
        {
            relations.clearConflict(conflictPatch);
        }
    }
}
