package oracle.opatch.twophase;

import oracle.opatch.PatchObject;

/**
 * The init script of each patch, saved in phase one and run in phase two.
 */
public class InitScriptPatchActions extends PatchActions {

	private static final long serialVersionUID = 1L;

	public INonBinaryPatchAction getAction(final PatchObject patch) {
		// Script arguments are fixed when the action is built, under kind "INIT", not when it
		// runs.
		return new PhaseTwoInitScriptAction(PhaseTwoScriptAction.withArguments(patch, patch.getInitScriptAction(), "INIT"));
	}

	public String getFileName(String prefix, String postfix) {
		return prefix + ".initscript." + postfix;
	}
}
