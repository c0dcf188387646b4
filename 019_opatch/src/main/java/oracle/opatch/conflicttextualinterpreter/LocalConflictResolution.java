/*
 * Runs one conflict-resolution step: each patch in the home is checked against its relations,
 * patches needing action are marked with the SetResolution singleton, and SetResolution then
 * resolves the map into the plan. processSubset runs first for every patch and may mark it itself.
 * After that, the first non-empty group among worse relations, lower PSUs and subset PSUs decides
 * whether the patch is marked again.
 */
package oracle.opatch.conflicttextualinterpreter;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;

public class LocalConflictResolution implements IStep
{
	
	public LocalConflictResolution() {
	}
	
	@Override
	public void process(IConflictMap in, INPatchPlan out)
	{
		SetResolution setRes = SetResolution.getInstance();

		for (IPatch patch : in.getPoh())
		{
			NPatchRelations relations = in.getRelations(patch);

			processSubset(relations, patch);

			// A composite patch with worse relations is skipped; any other is marked with a copy
			// of its relations, and the later checks are not reached.
			if (!relations.getWorses().isEmpty())
			{			
				if(patch.isComposite())
				{
					continue;
				}
				
				setRes.mark(patch, new NPatchRelations(relations));

				continue;
			}

			if (!relations.getLowerPSUs().isEmpty())
			{
				setRes.mark(patch, null);

				continue;
			}

			// Only a subset-PSU match sets the ECPB flag before marking.
			if (!relations.getSubsetPSU().isEmpty())
			{
				patch.setECPB(true);
				setRes.mark(patch, null);

				continue;
			}
		}

		setRes.resolve(in, out);
	}

	private void processSubset(NPatchRelations relations, IPatch patch)
	{
		// Entry depends on whole subsets, and the loop walks the same whole subsets.
		if (!relations.getWholeSubsets().isEmpty())
		{
			// Composite patches leave subset handling untouched.
			if(patch.isComposite())
            			{
               				return;
           		}
			
			IPatch supersetPatch = null;
			boolean inactive = false;
			// Stops at the first target already in the home; otherwise supersetPatch ends as the
			// last target, so targets A and B, neither in the home, yield B.
			for (NPatchRelation subsetRel : relations.getWholeSubsets())
			{
				if (subsetRel.to().isInOh())
				{
					inactive = true;
					break;
				}
				else
				{
					supersetPatch = subsetRel.to();
				}
			}
			
			if (inactive)
			{
				patch.setInactiveAlready();
				return;
			}
						
			OLogger.debug("Mark subpatch in OH" + patch.getPatchId());
			
			if (patch.getOneOffEntry().isOnlinePatch())
			{
				// An online patch switches on auto-rollback of subsets globally, which also
				// affects the patches processed after it.
				OPatchEnv.setAutoRollbackSubsets(true);
			}
			
			if(OPatchEnv.isAutoRollbackSubsets() || patch.getOneOffEntry().getAutoRollback()) {
				patch.setRemoveInactiveSubset(true);
			} else {
				patch.setInActive();
				
				// store the superset patch
				if (supersetPatch != null)
				{
					OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
					if (instance != null)
					{
						instance.getToInActivePatchMap().put(patch.getPatchId(), supersetPatch.getPatchId());
					}
				}
							
				// get all the direct conflict relations
				for (NPatchRelation conflictRel : relations.getConflicts())
				{
					IPatch conflictPatch = conflictRel.to();
					
					// A patch set inactive is reactivated when a conflicting patch outside the
					// home appears among its overlay IDs.
					if (!conflictPatch.isInOh() && patch.getOverlaysID().contains(conflictPatch.getPatchId()))
					{
						patch.setActive();
					}
				}
			}
						
			// Reached on both the removal and the inactive branch, so every non-composite patch
			// with whole subsets and none in the home is marked.
			SetResolution.getInstance().mark(patch, new NPatchRelations(relations));

			return;
		}
	}
}
