package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The pre readme of each patch, saved in phase one and run in phase two.
 */
public class PreReadMePatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// One action per patch, wrapping the patch's own pre readme.
		return new PhaseTwoPreReadMeAction(patch.getPreReadMeAction());
	}

	public String getFileName(String prefix, String postfix) {
		// Prefix "a" and postfix "b" give "a.prereadme.b".
		return prefix + ".prereadme." + postfix;
	}
}
