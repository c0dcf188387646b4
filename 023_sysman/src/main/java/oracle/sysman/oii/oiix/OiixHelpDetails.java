package oracle.sysman.oii.oiix;

import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiis.OiisVariableOwner;

/**
 * Which help to show: a topic of the installer help, or a topic of a component's help (of the
 * component of the variable owner, or of the one given, with an installer topic to fall back on).
 */
public class OiixHelpDetails
{
    private final boolean m_bInstHelp;
    private final String m_key;
    private final OiisVariableOwner m_owner;
    private final OiiiCompInstallID m_compInstallID;
    private final String m_defaultInstHelp;

    /** installer help */
    public OiixHelpDetails(String key)
    {
        // Installer help has no owner, component or fallback topic; those getters return null.
        this(true, key, null, null, null);
    }

    /** component help */
    public OiixHelpDetails(OiisVariableOwner owner, OiiiCompInstallID compInstallID, String key, String defaultInstHelp)
    {
        // Used when the topic is in a component's help; defaultInstHelp is the installer topic to
        // fall back on.
        this(false, key, owner, compInstallID, defaultInstHelp);
    }

    private OiixHelpDetails(boolean instHelp, String key, OiisVariableOwner owner, OiiiCompInstallID compInstallID,
                            String defaultInstHelp)
    {
        m_bInstHelp = instHelp;
        m_key = key;
        m_owner = owner;
        m_compInstallID = compInstallID;
        m_defaultInstHelp = defaultInstHelp;
    }

    public boolean isInstHelp()
    {
        return m_bInstHelp;
    }

    public String getKey()
    {
        return m_key;
    }

    public OiisVariableOwner getVariableOwner()
    {
        return m_owner;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return m_compInstallID;
    }

    public String getDefaultInstHelp()
    {
        return m_defaultInstHelp;
    }
}
