package oracle.sysman.oii.oiio.oiiol;

import java.util.Vector;

import oracle.sysman.oii.oiii.OiiiLibraryID;

/**
 * What the inventory keeps of an action run for a component, to undo it: the library and action,
 * its inputs, what it did and what it replaced, and whether it belongs to install and deinstall.
 */
public class OiiolActionLogEntry
{
    private final OiiiLibraryID m_libraryID;
    private final String m_actionName;
    private final Vector m_inputs;
    private final Vector m_logObjects;
    private final Vector m_backupObjects;
    private final boolean m_bInstall;
    private final boolean m_bDeinstall;

    /**
     * The vectors are kept as given, not copied, so later changes to them show in this entry.
     */
    public OiiolActionLogEntry(OiiiLibraryID libraryID, String actionName, Vector inputs, Vector logObjects,
                               Vector backupObjects, boolean install, boolean deinstall)
    {
        m_libraryID = libraryID;
        m_actionName = actionName;
        m_inputs = inputs;
        m_logObjects = logObjects;
        m_backupObjects = backupObjects;
        m_bInstall = install;
        m_bDeinstall = deinstall;
    }

    public String toString()
    {
        // Prints e.g. "lib action [in] -> [out] (was [old]) install"; the "was" part appears only
        // when something was replaced, and backupObjects must not be null.
        return m_libraryID + " " + m_actionName + " " + m_inputs + " -> " + m_logObjects
            + (m_backupObjects.isEmpty() ? "" : " (was " + m_backupObjects + ")")
            + (m_bInstall ? " install" : "") + (m_bDeinstall ? " deinstall" : "");
    }
}
