package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The init readme of each patch, saved in phase one and run in phase two.
 */
public class InitReadMePatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// One action per patch, wrapping the patch's own init readme.
		return new PhaseTwoInitReadMeAction(patch.getInitReadMeAction());
	}

	public String getFileName(String prefix, String postfix) {
		// Prefix "a" and postfix "b" give "a.initreadme.b". The middle part keeps each action
		// type's file apart.
		return prefix + ".initreadme." + postfix;
	}
}
