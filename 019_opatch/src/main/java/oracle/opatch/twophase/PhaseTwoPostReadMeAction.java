/*
 * Wraps a post readme action so phase two can run it and ask whether it has any content; run logs
 * a line, then processes the readme.
 */
package oracle.opatch.twophase;

import oracle.opatch.PostReadMeAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * post readme action
 */
public class PhaseTwoPostReadMeAction implements INonBinaryPatchAction {

	private static final long serialVersionUID = 1L;

	private PostReadMeAction readme;

	public PhaseTwoPostReadMeAction(PostReadMeAction act) {
		this.readme = act;
	}

	public void run() {
		OLogger.printlnOnLog("Invoking post readme..");
		this.readme.process();
	}

	public boolean isRealEmpty() {
		return this.readme.isRealEmpty();
	}
}
