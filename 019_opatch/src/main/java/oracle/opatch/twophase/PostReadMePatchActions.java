package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The post readme of each patch, saved in phase one and run in phase two.
 */
public class PostReadMePatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// One action per patch, wrapping the patch's own post readme.
		return new PhaseTwoPostReadMeAction(patch.getPostReadMeAction());
	}

	public String getFileName(String prefix, String postfix) {
		// Prefix "a" and postfix "b" give "a.postreadme.b".
		return prefix + ".postreadme." + postfix;
	}
}
