package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

public class MergePatchBuilder {

	private static MergePatchBuilder builder = null;

	/**
	 * Lazy, unsynchronized singleton; concurrent first calls can build separate instances.
	 */
	public static MergePatchBuilder getInstance() {
		if (builder == null) {
			builder = new MergePatchBuilder();
		}
		return builder;
	}

	private MergePatchBuilder() {

	}

	public MergePatch build(IPatch supersetPatch, Collection<IPatch> subPatches, IConflictMap map) {
		MergePatch rebuildPatch = null;
		Collection<IPatch> installedPatches = map.getPoh();
		
		rebuildPatch = new MergePatch(supersetPatch, subPatches);
		
		// use the sub patches to get the initial Overlay patches
		// also combine the overlay patches in case of dependency
		// overlays for the overlays. This list will contain the ones
		// which need to be rolled back
		ArrayList<IPatch> relevantPatches = getCompleteOverlayPatches(subPatches, installedPatches);
		// The sub patches themselves are in this list, so they are merged and their bugs counted
		// together with their overlays.
		for (IPatch toMergePatch : relevantPatches) {
			rebuildPatch.addToMergePatch(toMergePatch);
			rebuildPatch.addBugs(toMergePatch.getBugs());
		}
		
		// Calculate the Overlay patches for the individual sub Patches
		for (IPatch subPatch : subPatches) {
			rebuildPatch.addOverlayPatches(subPatch,getOverlayPatches(subPatch,installedPatches));
		}
		
		rebuildPatch.addBugs(supersetPatch.getBugs());

		return rebuildPatch;
	}

	protected ArrayList<IPatch> getCompleteOverlayPatches(Collection<IPatch> subPatches, Collection<IPatch> installedPatches) {
		// Collects the sub patches and, transitively, every installed patch overlaying them.
		ArrayList<IPatch> finalList = new ArrayList<IPatch>();
		ArrayList<IPatch> intermediateList = new ArrayList<IPatch>();

		for (IPatch subPatch : subPatches) {
			intermediateList.add(subPatch);
		}
		// Breadth-first walk; the contains checks on both lists stop repeats and loops among
		// overlays, so each patch appears once.
		while (!intermediateList.isEmpty()) {
			IPatch patch = intermediateList.get(0);
			ArrayList<IPatch> dependents = getOverlayPatches(patch, installedPatches);
			for (IPatch dependent : dependents) {
				if (!intermediateList.contains(dependent) && !finalList.contains(dependent)) {
					intermediateList.add(dependent);
				}
			}
			finalList.add(patch);
			intermediateList.remove(0);
		}
		
		return finalList;
	}

	/**
	 * Only installed patches whose IDs are listed as overlaying this patch are returned, each
	 * once, in the order of getBeingOverlaysID.
	 */
	private ArrayList<IPatch> getOverlayPatches(IPatch patch, Collection<IPatch> pohs) {
		ArrayList<IPatch> overlayPatches = new ArrayList<IPatch>();
		for (String overlayID : patch.getBeingOverlaysID()) {
			for (IPatch poh : pohs) {
				if (poh.getPatchId().equals(overlayID) && !overlayPatches.contains(poh)) {
						overlayPatches.add(poh);
				}
			}
		}
		return overlayPatches;
	}
}
