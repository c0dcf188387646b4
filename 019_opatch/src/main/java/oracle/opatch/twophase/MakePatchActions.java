package oracle.opatch.twophase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.opatchlogger.OLogger;

/**
 * The relinks of the patches, saved in phase one and run once each, after all keys are
 * committed, in phase two.
 */
public class MakePatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	/**
	 * A patch may have several make actions, so they are gathered per key in build.
	 */
	public INonBinaryPatchAction getAction(final PatchObject patch) {
		return null;
	}

	public String getFileName(String prefix, String postfix) {
		return prefix + ".make." + postfix;
	}

	/**
	 * Each key gets the applicable, applied make actions of its patches, without duplicates.
	 */
	protected void build(Map<OPatchPatchKey, PatchObject[]> patchMap) {
		for (OPatchPatchKey key : patchMap.keySet()) {
			// Per key, the included make actions of all the key's patches, read against the Oracle
			// home.
			MakeAction[] makes = OPatchSessionHelper.getIncludedMakeActions(OPatchEnv.getOracleHome(), patchMap.get(key));
			List<INonBinaryPatchAction> acts = new ArrayList<INonBinaryPatchAction>();
			for (MakeAction m : makes) {
				// Every saved entry is a PhaseTwoMakeAction, which runAll casts back to.
				acts.add(new PhaseTwoMakeAction(m));
			}
			put(key, acts.toArray(new INonBinaryPatchAction[acts.size()]));
		}
	}

	/**
	 * Runs every saved relink once, in key order, in the Oracle home.
	 */
	public void runAll() {
		// A relink shared by several keys runs only once. done.add returns false for a make that
		// already ran, going by MakeAction's equals and hashCode.
		Set<MakeAction> done = new HashSet<MakeAction>();
		for (INonBinaryPatchAction[] acts : values()) {
			for (INonBinaryPatchAction act : acts) {
				// Anything but a PhaseTwoMakeAction stored here would fail this cast.
				MakeAction make = ((PhaseTwoMakeAction) act).get();
				if (done.add(make)) {
					OLogger.printlnOnLog("Invoking " + make.toString());
					make.apply(OPatchEnv.getOracleHome(), "");
				}
			}
		}
	}
}
