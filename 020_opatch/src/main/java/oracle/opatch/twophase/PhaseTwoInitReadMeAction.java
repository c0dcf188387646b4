/*
 * Wraps an InitReadMeAction as a phase-two non-binary patch action that logs, then hands
 * processing and the emptiness check to the wrapped action.
 */
package oracle.opatch.twophase;

import oracle.opatch.InitReadMeAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * init readme action
 */
public class PhaseTwoInitReadMeAction implements INonBinaryPatchAction {
	private InitReadMeAction readme;

	private static final long serialVersionUID = -7848199513191799993L;

	public PhaseTwoInitReadMeAction(InitReadMeAction act) {
		// The wrapped action must be non-null, because both run and isRealEmpty dereference it.
		this.readme = act;
	}

	public void run() {   
		OLogger.printlnOnLog("Invoking init readme..");
		this.readme.process();
	}
	
	public boolean isRealEmpty () {
		return this.readme.isRealEmpty();
	}
}
