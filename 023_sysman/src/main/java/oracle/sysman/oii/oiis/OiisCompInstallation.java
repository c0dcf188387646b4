package oracle.sysman.oii.oiis;

import java.io.File;
import java.net.MalformedURLException;

import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiix.OiixJarClassLoader;
import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * A component being installed by a session, with its variables, and what the stage gives it: its
 * entry, properties, install jar and help (the jar helpJar, folder helpDir of its properties).
 */
public class OiisCompInstallation
{
    private OiisCompContext context;

    public OiisCompInstallation(OiisCompContext context)
    {
        this.context = context;
    }

    public OiisCompContext getContext()
    {
        return context;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return context.getCompInstallID();
    }

    /**
     * The entry of the component in the stage of the session; null when the stage has none.
     */
    public OiiiStageCompInvEntry getStageCompInvEntry()
    {
        OiiiStageInventory stage = OiixNextGenUtil.getStageinventory();
        return stage == null ? null : stage.getStageCompInvEntry(getCompInstallID());
    }

    public OiisCompProperties getProperties()
    {
        OiiiStageCompInvEntry entry = getStageCompInvEntry();
        return new OiisCompProperties(entry == null ? null : entry.getCompProperties());
    }

    /**
     * The loader of the component's install jar; null when the stage names none.
     */
    public OiisCompJarLoader getCompJarLoader() throws MalformedURLException
    {
        OiiiStageCompInvEntry entry = getStageCompInvEntry();
        return (entry == null || entry.getJarName() == null) ? null : new OiisCompJarLoader(entry.getJarName());
    }

    /**
     * The loader of the component's help jar; null when it has none.
     */
    public OiixJarClassLoader getHelpJarClassLoader() throws MalformedURLException
    {
        String jar = getProperties().getProperty("helpJar", null);
        return (jar == null || !new File(jar).isFile()) ? null : new OiixJarClassLoader(jar);
    }

    public String getHelpDir()
    {
        return getProperties().getProperty("helpDir", "help");
    }
}
