package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The pre script of each patch, saved in phase one and run in phase two.
 */
public class PreScriptPatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// Arguments are bound now with kind "PRE"; the same kind labels the action's log lines.
		return new PhaseTwoScriptAction(PhaseTwoScriptAction.withArguments(patch, patch.getPreScriptAction(), "PRE"), "PRE");
	}

	public String getFileName(String prefix, String postfix) {
		// Prefix "a" and postfix "b" give "a.prescript.b".
		return prefix + ".prescript." + postfix;
	}
}
