/*
 * A session step that checks the ship home named by FROM_LOCATION. It turns each component the
 * next-gen installer reports into an entry of a new stage inventory and publishes that inventory.
 * It then checks that the installer's home directory has the space the installer asks for. A
 * failed check ends the session steps with a message from the runtime resource bundle. On success
 * it returns the step index given at construction, whatever the direction.
 */
package oracle.sysman.oii.oiic;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.installation.Installer;

import java.io.File;
import java.util.Vector;

import oracle.sysman.oii.oiif.oiifb.OiifbCondWizOperation;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiip.oiipg.OiipgFileSystem;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixNextGenUtil;
import oracle.sysman.oii.oiix.OiixResourceBundle;

/**
 * Makes the source of a next-gen installation ready: its location (FROM_LOCATION) must exist, its
 * components become the stage inventory of the session, and the home (ORACLE_HOME) must have room
 * for what the installer needs.
 */
public class OiicNextGenSourceAccessSetupWCCE implements OiifbCondWizOperation
{
    private final Installer m_installer;
    private final OiicSessionContext m_context;
    private final int m_next;

    public OiicNextGenSourceAccessSetupWCCE(Installer installer, OiicSessionContext context, int next)
    {
        m_installer = installer;
        m_context = context;
        m_next = next;
    }

    public void initialize() throws OiifbEndIterateException
    {
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        OiisVariable from = m_context.getVariable("FROM_LOCATION");
        // A missing variable, a variable without a value and a path that does not exist are
        // handled alike; the message gets the path, or null when the variable is absent.
        if (from == null || from.getValue() == null || !new File(from.getValueAsString()).exists())
        {
            throw new OiifbEndIterateException(OiixResourceBundle.getString(
                "oracle.sysman.oii.oiir.OiirRuntimeRes", "S_SOURCE_NOT_FOUND",
                new Object[] { from == null ? null : from.getValueAsString() }));
        }
        OiiiStageInventory stage = new OiiiStageInventory();
        for (Component c : m_installer.getComponents())
        {
            // Each component ID takes the installer component's name and version with an empty
            // third list; the entry also records the running installer's version.
            OiiiCompInstallID id = new OiiiCompInstallID(c.getName(), new OiiiVersion(c.getVersion()), new Vector());
            stage.addStageCompInvEntry(new OiiiStageCompInvEntry(id, OiicInstVersion.getInstallerVersion(), c));
        }
        // The stage inventory is published before the space check, so it stays set even when that
        // check below fails.
        OiixNextGenUtil.setStageinventory(stage);
        String home = m_installer.getHomeDir().getAbsolutePath();
        if (!OiipgFileSystem.isSpaceAvailable(m_installer.getRequiredSpace(), home))
        {
            throw new OiifbEndIterateException(OiixResourceBundle.getString(
                "oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NOT_ENOUGH_SPACE",
                new Object[] { home, String.valueOf(m_installer.getRequiredSpace()) }));
        }
        return m_next;
    }

    public int getNext()
    {
        return m_next;
    }

    public void dispose()
    {
    }
}
