/*
 * Runs an InitScriptAction in phase two and turns a nonzero result into a warning, stopping the
 * phase only when the pre/post error rule says not to continue.
 */
package oracle.opatch.twophase;

import oracle.opatch.InitScriptAction;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;

/**
 * init script action
 */
public class PhaseTwoInitScriptAction implements INonBinaryPatchAction {
	private InitScriptAction init;

	private static final long serialVersionUID = -7848199513191799993L;

	public PhaseTwoInitScriptAction(InitScriptAction act) {
		this.init = act;
	}

	public void run() {   
		OLogger.printlnOnLog("Invoking init scripts..");
		int initReturnVal = init.process();

		// Zero means success; any other return value is reported under OUI-67133 with the INIT
		// label.
		if (initReturnVal != 0) {
			String initMsg = OLogger.getString ("OUI-67133", new Object [] {"INIT", Integer.toString(initReturnVal)});
			OLogger.warn ("OUI-67133", new Object [] {"INIT", Integer.toString(initReturnVal)});
			// When the rule check returns false, the formatted warning text becomes the exception
			// message; otherwise execution falls through to the finish log.
			if (!Rules.shouldContinueInCaseOfPrePostError(""))
			{
				RuntimeException initRe = new RuntimeException (initMsg);
				throw initRe;
			}
		}
		OLogger.printlnOnLog("Finished invoking init scripts.");
	}
	
	public boolean isRealEmpty() {
		return this.init.isRealEmpty();
	}
}
