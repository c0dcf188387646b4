/*
 * Wraps a pre or post script for phase two. withArguments stores in the script the arguments for
 * the current session kind, and run processes it, logging before and after. A nonzero exit code is
 * logged as a warning, and it becomes a RuntimeException unless Rules allow going on after
 * pre/post errors.
 */
package oracle.opatch.twophase;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.PostScriptAction;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;

/**
 * pre or post script action
 */
public class PhaseTwoScriptAction implements INonBinaryPatchAction {

	private static final long serialVersionUID = 1L;

	private PostScriptAction script;

	/** "PRE" or "POST" */
	private String kind;

	public PhaseTwoScriptAction(PostScriptAction act, String kind) {
		this.script = act;
		this.kind = kind;
	}

	/**
	 * Stores in the script the arguments it gets when it runs in phase two: those of a rollback in
	 * an nrollback session, else those of an apply.
	 */
	static <T extends PostScriptAction> T withArguments(PatchObject patch, T act, String kind) {
		String id = patch.getPatchID();
		boolean rb = OPatchEnv.isNRollback();
		String arg;
		// Any kind other than INIT or PRE, such as POST, takes the post script arguments.
		if (kind.equals("INIT"))
			arg = rb ? OPatchSessionHelper.getInitScriptActionArgumentForRollBack(id)
					: OPatchSessionHelper.getInitScriptActionArgument(id);
		else if (kind.equals("PRE"))
			arg = rb ? OPatchSessionHelper.getPreScriptActionArgumentForRollBack(id)
					: OPatchSessionHelper.getPreScriptActionArgument(id);
		else
			arg = rb ? OPatchSessionHelper.getPostScriptActionArgumentForRollBack(id)
					: OPatchSessionHelper.getPostScriptActionArgument(id);
		// The mode comes from the same nrollback flag as the arguments chosen above, so the two
		// always agree.
		act.setScriptArguments(arg, rb ? "rollback" : "apply", id);
		return act;
	}

	public void run() {
		OLogger.printlnOnLog("Invoking " + kind.toLowerCase() + " scripts..");
		int ret = script.process();
		if (ret != 0) {
			// The message is built before the warning so that the same text can be thrown if the
			// run stops.
			String msg = OLogger.getString("OUI-67133", new Object[] {kind, Integer.toString(ret)});
			OLogger.warn("OUI-67133", new Object[] {kind, Integer.toString(ret)});
			if (!Rules.shouldContinueInCaseOfPrePostError("")) {
				throw new RuntimeException(msg);
			}
		}
		// Reached only when the script succeeded or its failure was allowed to go on.
		OLogger.printlnOnLog("Finished invoking " + kind.toLowerCase() + " scripts.");
	}

	public boolean isRealEmpty() {
		return script.isRealEmpty();
	}
}
