package oracle.sysman.oii.oiil;

import java.util.Vector;

/**
 * An action of an installer library, run with its inputs (OiilActionInputElement). What it did is
 * added to logObjects, so that it can be undone; backupObjects get what it replaced.
 */
public interface OiilAction
{
    /**
     * inputs holds OiilActionInputElement items; OiilActionInputElement.getNamedParam looks up a
     * value and gives null when the name is absent.
     */
    void installAction(Vector inputs, Vector logObjects) throws OiilActionException;

    /** as installAction, keeping what it replaces in backupObjects (for a rollback) */
    void saveAndInstallAction(Vector inputs, Vector logObjects, Vector backupObjects) throws OiilActionException;

    /** what the action would do with the inputs */
    String getDescription(Vector inputs);
}
