/*
 * Walks each patch already in the Oracle home and sets its state from its relations (whole
 * subsets, worse patches, lower PSUs, subset PSUs), marking it in the shared SetResolution
 * singleton. Nothing is resolved per patch: resolve acts on all the marks together against the map
 * and plan only after the loop. processSubset runs first for each patch and may mark it, so a
 * patch can be marked twice.
 */
package oracle.opatch.conflicttextualinterpreter;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;

/**
 *	Resolves conflicts of the patches already in the Oracle home.
 */

public class LocalConflictResolution implements IStep {

	public LocalConflictResolution() {
	}

	public void process(IConflictMap map, INPatchPlan plan) {
		SetResolution setRes = SetResolution.getInstance();
		
		for (IPatch patch : map.getPoh()) {
			NPatchRelations relations = map.getRelations(patch);
			processSubset(relations, patch);
			
			// The checks are exclusive, in this order: worse relations beat lower PSUs, which beat
			// a subset PSU. A composite patch with worse relations is skipped entirely.
			if (!relations.getWorses().isEmpty()) {
				if (patch.isComposite()) continue;
				
				NPatchRelations worseRlts = new NPatchRelations(relations);
				setRes.mark(patch, worseRlts);
				continue;
			}
			if (!relations.getLowerPSUs().isEmpty()) {
				setRes.mark(patch, null);
				continue;
			}
			if (!relations.getSubsetPSU().isEmpty()) {
				patch.setECPB(true);
				setRes.mark(patch, null);
				continue;
			}
		}
		setRes.resolve(map, plan);
	}

	private void processSubset(NPatchRelations relations, IPatch patch) {
		if (!relations.getWholeSubsets().isEmpty()) {
			if (patch.isComposite()) return;
			IPatch supersetPatch = null;
			boolean inactive = false;
			// Stops at the first superset already in the Oracle home; otherwise supersetPatch ends
			// as the last superset seen.
			for (NPatchRelation subsetRel : relations.getWholeSubsets()) {
				if ( subsetRel.to().isInOh() ) {
					inactive = true; break;
				}
				supersetPatch = subsetRel.to();
			}
			if ( inactive ) {
				patch.setInactiveAlready();
			} else {
				OLogger.debug("Mark subpatch in OH"+patch.getPatchId());
				if(OPatchEnv.isAutoRollbackSubsets() || patch.getOneOffEntry().getAutoRollback()){
					patch.setRemoveInactiveSubset(true); 
				}else{
					patch.setInActive();
					if (supersetPatch != null) {
						OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
						if (instance != null) {
							instance.getToInActivePatchMap().put(patch.getPatchId(), supersetPatch.getPatchId());
						}
					}
					// A subset patch just made inactive becomes active again if it overlays a
					// conflicting patch that is not yet in the Oracle home.
					for (NPatchRelation conflictRel : relations.getConflicts()) {
						IPatch conflictPatch = conflictRel.to();
						if (conflictPatch.isInOh()) {
							continue;
						}
						if (patch.getOverlaysID().contains(conflictPatch.getPatchId())) {
							patch.setActive();
						}
					}
				}
				SetResolution.getInstance().mark(patch, new NPatchRelations(relations));
			}
		}
	}

}
