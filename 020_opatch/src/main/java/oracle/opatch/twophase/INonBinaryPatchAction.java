package oracle.opatch.twophase;

import java.io.Serializable;

/**
 * A patch action that changes no bits of the home (readme, script, make); phase one saves it and
 * phase two runs it.
 */
public interface INonBinaryPatchAction extends Serializable {

	/**
	 * Runs in phase two on the instance phase one saved, so every field it uses must be
	 * serializable.
	 */
	void run();

	/**
	 * True when the patch has nothing for this action to do.
	 */
	boolean isRealEmpty();
}
