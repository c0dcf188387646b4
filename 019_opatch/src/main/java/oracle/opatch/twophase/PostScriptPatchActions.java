package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The post script of each patch, saved in phase one and run in phase two.
 */
public class PostScriptPatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// Arguments are bound now with kind "POST"; the same kind labels the action's log lines.
		return new PhaseTwoScriptAction(PhaseTwoScriptAction.withArguments(patch, patch.getPostScriptAction(), "POST"), "POST");
	}

	public String getFileName(String prefix, String postfix) {
		// Prefix "a" and postfix "b" give "a.postscript.b".
		return prefix + ".postscript." + postfix;
	}
}
