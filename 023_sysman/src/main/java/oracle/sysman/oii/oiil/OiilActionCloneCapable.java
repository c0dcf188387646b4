package oracle.sysman.oii.oiil;

import java.util.Vector;

/**
 * An action that also has work to do when a home is cloned.
 */
public interface OiilActionCloneCapable
{
    /**
     * This interface does not extend OiilAction, so a class implements both to act when a home is
     * cloned.
     */
    void cloneAction(Vector inputs, Vector logObjects) throws OiilActionException;
}
