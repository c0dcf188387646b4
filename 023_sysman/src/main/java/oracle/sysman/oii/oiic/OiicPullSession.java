package oracle.sysman.oii.oiic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifw.OiifwActionsPhaseWCDE;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiLibraryID;
import oracle.sysman.oii.oiii.OiiiSourceAccess;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * A session that works on the homes of an inventory area, with its variables and plan.
 */
public abstract class OiicPullSession implements OiicInstallTimeSession
{
    protected OiicSessionContext m_sessionContext;
    protected OiicSessionPlan m_sessionPlan;
    protected Vector<OiisCompInstallation> m_compInstalls = new Vector<OiisCompInstallation>();
    protected OiifwActionsPhaseWCDE m_actionsPhaseWCDE;
    protected OiiiSourceAccess m_sourceAccess;

    /**
     * The library of file actions of this platform (fileActions, any version).
     */
    public static OiiiLibraryID getCurrentPlatformFileLibraryID()
    {
        // The list holds only the current platform, in text form.
        Vector<String> plats = new Vector<String>();
        plats.add(String.valueOf(OiixPlatform.getCurrentPlatform()));
        return new OiiiLibraryID("fileActions", new OiiiVersion("0"), plats);
    }

    /** the phase that runs the actions; null before the session has one */
    public OiifwActionsPhaseWCDE getActionsPhaseWCDE()
    {
        return m_actionsPhaseWCDE;
    }

    /** where the session installs from; null when it installs nothing */
    public OiiiSourceAccess getSourceAccess()
    {
        return m_sourceAccess;
    }

    public static boolean isSilentMode()
    {
        return OiixInstallUtil.isSilent();
    }

    public static boolean isAPIMode()
    {
        return OiixInstallUtil.isAPIMode();
    }

    /**
     * From now on the console output is also written to
     * &lt;inventory&gt;/logs/installActions&lt;time&gt;.out.
     */
    public static void createDuplicateStreams(String invLoc) throws OiifbEndIterateException
    {
        File logs = new File(invLoc, "logs");
        // The result of mkdirs is not checked. If logs cannot be made, FileOutputStream throws
        // FileNotFoundException, which ends the session.
        logs.mkdirs();
        // The name changes only once a second. A second call within the same second opens the same
        // file, and FileOutputStream truncates it.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        try
        {
            final OutputStream file = new FileOutputStream(new File(logs, "installActions" + stamp + ".out"));
            // The stream in use is captured before it is replaced, so the tee writes to it and not
            // back into itself. Each call wraps the current System.out, so after two calls output
            // reaches the console and both files.
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream()
            {
                // Each byte goes to the console first, then to the file. A failure writing the
                // file surfaces after the console already has the byte.
                public void write(int b) throws java.io.IOException
                {
                    console.write(b);
                    file.write(b);
                }

                public void flush() throws java.io.IOException
                {
                    console.flush();
                    file.flush();
                }
            }, true));
        }
        catch (FileNotFoundException e)
        {
            throw new OiifbEndIterateException(e);
        }
    }

    public OiicSessionContext getSessionContext()
    {
        return m_sessionContext;
    }

    /**
     * The variables of the session (as getSessionContext).
     */
    public OiicSessionContext getContext()
    {
        return m_sessionContext;
    }

    /**
     * The name the stage gives the component: its name.
     */
    public String getStgCompName(OiiiCompInstallID compID)
    {
        // The component name is used as it is, with no mapping.
        return compID.getName();
    }

    public OiicSessionPlan getSessionPlan()
    {
        return m_sessionPlan;
    }

    public void setSessionPlan(OiicSessionPlan sessionPlan)
    {
        m_sessionPlan = sessionPlan;
    }

    /**
     * The index of the home a component goes to: the session's home.
     */
    public int getHomeIndex(OiiiCompInstallID compID)
    {
        // The ID is not read: every component goes to the session's single home.
        return getOHIndex();
    }

    public OiiiInstallAreaControl getInstallAreaControl()
    {
        // Throws ClassCastException when the target area control is not an OiiiInstallAreaControl.
        return (OiiiInstallAreaControl) getTargetAreaControl();
    }

    /**
     * The components the session installs.
     */
    public Vector<OiisCompInstallation> getCompInstallVector()
    {
        // Returns the live vector, so a caller's changes change the session.
        return m_compInstalls;
    }
}
