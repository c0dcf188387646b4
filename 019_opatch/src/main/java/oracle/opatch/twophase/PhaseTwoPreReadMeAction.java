/*
 * Wraps a pre readme action so phase two can run it and ask whether it has any content; run logs a
 * line, then processes the readme.
 */
package oracle.opatch.twophase;

import oracle.opatch.PreReadMeAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * pre readme action
 */
public class PhaseTwoPreReadMeAction implements INonBinaryPatchAction {

	private static final long serialVersionUID = 1L;

	private PreReadMeAction readme;

	public PhaseTwoPreReadMeAction(PreReadMeAction act) {
		this.readme = act;
	}

	public void run() {
		OLogger.printlnOnLog("Invoking pre readme..");
		this.readme.process();
	}

	public boolean isRealEmpty() {
		return this.readme.isRealEmpty();
	}
}
