package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lists are raw and unchecked; a patch may be added to several lists and duplicates are kept.
 */
public class NPatchPlan implements INPatchPlan {

	/**
	 * Patch groups which participate in the conflict
	 */
	private ArrayList conflictList = null;
	
	/**
	 * Patches which should not be applied
	 */
	private ArrayList notNeededList = null;

	/**
	 * Patches which can be applied simultaneously
	 */
	private ArrayList canGoList = null;

	/**
	 * One-Offs which can be auto rolled-back / rolled-back applied
	 */
	private ArrayList autoRollbackList = null;

	/**
	 * Ignoring windup for rebuild patch one-off conflicts
	 */
	private ArrayList ignoreList = null;

	public NPatchPlan() {
		conflictList = new ArrayList();
		notNeededList = new ArrayList();
		canGoList = new ArrayList();
		autoRollbackList = new ArrayList();
		ignoreList = new ArrayList();
	}

	public Collection<IPatch> getConflictedPatches() {
		return conflictList;
	}

	public Collection<IPatch> getNotNeededPatches() {
		return notNeededList;
	}

	public Collection<IPatch> getCanAppliedPatches() {
		return canGoList;
	}

	public Collection<IPatch> getAutoRollbackPatches() {
		return autoRollbackList;
	}

	public Collection<IPatch> getIgnoredPatches() {
		return ignoreList;
	}

	public void addConflictedPatches(IPatch patch) {
		conflictList.add(patch);
	}

	public void addCanAppliedPatches(IPatch patch) {
		canGoList.add(patch);
	}

	public void addNotNeededPatches(IPatch patch) {
		notNeededList.add(patch);
	}

	public void addAutoRollbackPatches(IPatch patch) {
		autoRollbackList.add(patch);
	}

	public void addIgnoredPatches(IPatch patch) {
		ignoreList.add(patch);
	}
	
	/**
	 * Replaces the contents in place, so collections previously returned by getCanAppliedPatches
	 * see the new patches.
	 */
	public void setCanAppliedPatches(Collection<IPatch> canGoList) {
		this.canGoList.clear();
		for(IPatch patch:canGoList){
			this.canGoList.add(patch);
		}
	}

}
