/*
 * Holds a MakeAction for phase two only as data: run always throws, so callers must reach the
 * action through get, and isRealEmpty never reports it empty.
 */
package oracle.opatch.twophase;

import oracle.opatch.MakeAction;

/**
 * make action
 */
public class PhaseTwoMakeAction implements INonBinaryPatchAction {

	private static final long serialVersionUID = -3501904410660315360L;
	
	private MakeAction make;

	public PhaseTwoMakeAction(MakeAction action) {
		this.make = action;
	}
	
	public MakeAction get(){
		return this.make;
	}
	
	public void run() {   
		throw new UnsupportedOperationException(
				"Invalid operation: Make Action.");
	}
	
	public boolean isRealEmpty() {
		return false;
	}
}
