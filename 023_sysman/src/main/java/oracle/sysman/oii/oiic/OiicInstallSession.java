package oracle.sysman.oii.oiic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.nextgen.wizard.helpers.DefaultNextGenProgressHandler;
import oracle.sysman.nextgen.wizard.silent.tasks.NextGenOperationAPIClient;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbLinearIterator;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiii.OiiiCdLabel;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiii.OiiiTargetAreaControl;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixNextGenUtil;
import oracle.sysman.oii.oiix.OiixResourceBundle;

/**
 * A session that installs into a home. Its variables come from the user (ORACLE_HOME,
 * ORACLE_HOME_NAME, FROM_LOCATION, INSTALL_TYPE ...); doOperation runs the steps that prepare the
 * installation (getIterElements), a subclass then runs those that install (getIterElementsForInstall).
 * Installing ends with the home registered in the central inventory the session chose
 * (INVENTORY_LOCATION).
 */
public abstract class OiicInstallSession extends OiicPullSession implements OiicInstallTimeSession, OiifbWizOperation
{
    private static final Logger _logger = Logger.getLogger(OiicInstallSession.class.getName());

    // indexes of the preparing steps
    public static final int UNIX_GRP_IND = 1;
    public static final int INV_SETUP_IND = 2;
    public static final int SH_LOC_IND = 3;
    public static final int PICK_SELMTHD_IND = 4;

    protected Vector<OiiiCompInstallID> m_availTopLevelIDs = new Vector<OiiiCompInstallID>();
    protected boolean m_bFailedForStgVersionChk = false;
    protected OiicSummaryInformation m_oSummaryInfo;
    /**
     * Filled by the steps while they run; logged and returned at the end.
     */
    private final List<String> m_endMessages = new ArrayList<String>();
    private OiiiCdLabel m_currentDisk;
    /**
     * Stays true unless setSuccessfullInstallation(false) is called.
     */
    private boolean m_bSuccessful = true;

    public OiicInstallSession()
    {
        // The context gets this session and is created before initialize, which reads and adds
        // variables through it.
        m_sessionContext = new OiicSessionContext(this);
        m_sessionPlan = new OiicSessionPlan();
    }

    /**
     * Takes the variables the user gave; the languages to install start unchosen.
     */
    public void initialize()
    {
        // The user's variables come first, so the language lists they gave are kept; only missing
        // ones are created empty.
        m_sessionContext.setVariables();
        for (String name : new String[] { "SELECTED_LANGUAGES", "COMPONENT_LANGUAGES" })
        {
            if (m_sessionContext.getVariable(name) == null)
            {
                m_sessionContext.addVariable(new OiisVariable(m_sessionContext, name));
            }
        }
        // Registered last, once the variables are in place; the registration step later takes its
        // progress listener from this manager.
        OiicSessionInterfaceManager.getInterfaceManager().setSession(this);
    }

    /** the steps that prepare the installation */
    public abstract Vector<OiifbWizOperation> getIterElements();

    /** the steps that install */
    protected abstract Vector<OiifbWizOperation> getIterElementsForInstall();

    /**
     * Runs the steps that prepare the installation.
     */
    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        return iterate(getIterElements(), isBack);
    }

    protected static int iterate(Vector<OiifbWizOperation> elements, boolean isBack) throws OiifbEndIterateException
    {
        // A new iterator on each call, running the steps in vector order; the iterator's result is
        // returned as is.
        OiifbLinearIterator iter = new OiifbLinearIterator(true);
        for (OiifbWizOperation element : elements)
        {
            iter.addElement(element);
        }
        return iter.iterate(isBack);
    }

    public void dispose()
    {
    }

    public boolean isInstallMode()
    {
        return true;
    }

    public boolean isDeinstallMode()
    {
        return false;
    }

    public boolean isCloneMode()
    {
        return false;
    }

    /**
     * The index of the home in the central inventory; -1 before it is registered.
     */
    public int getOHIndex()
    {
        String home = getValue("ORACLE_HOME");
        // -1 when ORACLE_HOME is not set; otherwise the result of the inventory lookup.
        return home == null ? -1 : NextGenInventoryUtil.getHomeIndexWithLocation(home);
    }

    /**
     * The central inventory the session chose; null before it is chosen or when it cannot be read.
     */
    public OiiiTargetAreaControl getTargetAreaControl()
    {
        String invLoc = getValue("INVENTORY_LOCATION");
        try
        {
            // Null when INVENTORY_LOCATION is unset. A read failure is logged and also gives null,
            // so callers must handle null.
            return invLoc == null ? null : OiiiInstallAreaControl.getInstance(invLoc);
        }
        catch (IOException e)
        {
            _logger.warning("Unable to read the central inventory " + invLoc + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The components of the source, once its access is set up.
     */
    public OiiiStageInventory getStageInventory()
    {
        return OiixNextGenUtil.getStageinventory();
    }

    /**
     * The component being installed with that id; null when there is none.
     */
    public OiisCompInstallation getCompInstall(OiiiCompInstallID compID)
    {
        for (OiisCompInstallation ci : m_compInstalls)
        {
            OiiiCompInstallID id = ci.getContext().getCompInstallID();
            // Matched by name and version; the first match wins.
            if (id.getName().equals(compID.getName()) && id.getVersion().equals(compID.getVersion()))
            {
                return ci;
            }
        }
        return null;
    }

    /**
     * The languages installed when the user chooses none: English.
     */
    public String[] getDefaultLanguageSelection(OiiiCompInstallID compID)
    {
        // A new array on each call, so callers may change it.
        return new String[] { "en" };
    }

    /**
     * Adds the language of this system's locale to the selected languages.
     */
    public void setDefaultLocale(OiisVariable languages, OiiiCompInstallID compID)
    {
        // Example: with default locale fr_FR and a selection of {"en"}, the result is {"en","fr"}.
        // A value that is not a String[] counts as empty and gives {"fr"}.
        String lang = Locale.getDefault().getLanguage();
        List<String> langs = new ArrayList<String>();
        if (languages.getValue() instanceof String[])
        {
            langs.addAll(java.util.Arrays.asList((String[]) languages.getValue()));
        }
        // The variable is left untouched when the language is empty or already selected.
        if (!lang.isEmpty() && !langs.contains(lang))
        {
            langs.add(lang);
            languages.setValue(langs.toArray(new String[0]));
        }
    }

    /**
     * Adds the steps that change the state of the system for the installation: registering the
     * home (ORACLE_HOME, named ORACLE_HOME_NAME) in the central inventory (INVENTORY_LOCATION).
     */
    protected void addStateChangeEls(final OiicInstallSession session, OiifbLinearIterator iter)
    {
        iter.addElement(new OiifbWizOperation()
        {
            public void initialize()
            {
            }

            public int doOperation(boolean isBack) throws OiifbEndIterateException
            {
                OiifrProgressActionListener listener = OiicSessionInterfaceManager.getInterfaceManager().getProgressListener();
                try
                {
                    // The values are read when the step runs, not when it is added, so variable
                    // changes in between count. Without a listener, progress goes to the console
                    // and the log.
                    new NextGenOperationAPIClient(listener != null ? listener : new DefaultNextGenProgressHandler())
                        .register(session.getValue("ORACLE_HOME"), session.getValue("ORACLE_HOME_NAME"),
                                  session.getValue("INVENTORY_LOCATION"));
                }
                catch (NextGenInstallerException e)
                {
                    // A failed registration ends the iteration.
                    throw new OiifbEndIterateException(e);
                }
                return 0;
            }

            public void dispose()
            {
            }
        });
    }

    /**
     * Adds the step that tells the user to run the home's root script (root.sh) as root, when
     * the home has one and the installer does not run as root.
     */
    protected void addRootScriptOps(OiifbLinearIterator iter)
    {
        iter.addElement(new OiifbWizOperation()
        {
            public void initialize()
            {
            }

            public int doOperation(boolean isBack)
            {
                String home = getValue("ORACLE_HOME");
                // A null home would make this resolve to "root.sh" relative to the working
                // directory; the null check below keeps that from counting.
                File root = new File(home, "root.sh");
                // The root check runs only when the home has a root.sh.
                if (home != null && root.isFile() && !isRoot())
                {
                    m_endMessages.add(OiixResourceBundle.getString(
                        "oracle.sysman.oii.oiir.OiirRuntimeRes", "S_RUN_ROOT_SCRIPT", new Object[] { root.getPath() }));
                }
                return 0;
            }

            public void dispose()
            {
            }
        });
    }

    private static boolean isRoot()
    {
        try
        {
            // A uid of 0 is root.
            return OiixEnvironmentOps.ssgetUidux() == 0;
        }
        catch (IOException e)
        {
            // When the uid cannot be read, the user counts as not root, so the message is still
            // given.
            return false;
        }
    }

    /**
     * Writes what the user is to be told at the end to the log.
     */
    public void saveEndOfInstallMessages()
    {
        for (String msg : m_endMessages)
        {
            // Only logged; the list is kept for getEndOfInstallMessages.
            _logger.info(msg);
        }
    }

    /**
     * What the user is to be told at the end of the installation.
     */
    public List<String> getEndOfInstallMessages()
    {
        // The live list is returned; later steps keep adding to it.
        return m_endMessages;
    }

    /**
     * The value of the session variable as text; null when it has none.
     */
    protected String getValue(String name)
    {
        OiisVariable var = m_sessionContext.getVariable(name);
        // Null when the variable does not exist.
        return var == null ? null : var.getValueAsString();
    }

    /** the disk of the stage in use (1 for a stage on one disk) */
    public int getCurrentDiskNumber()
    {
        // Disks are numbered from 1.
        return m_currentDisk == null ? 1 : m_currentDisk.getDiskNumber();
    }

    /** the label of the stage's disks; null for a stage on one disk */
    public String getDiskLabel()
    {
        return m_currentDisk == null ? null : m_currentDisk.getLabel();
    }

    public void setCurrentDisk(OiiiCdLabel disk)
    {
        m_currentDisk = disk;
    }

    /**
     * With false, the installation ends as unsuccessful (exit code -1) even when it runs to its end.
     */
    public void setSuccessfullInstallation(boolean successful)
    {
        m_bSuccessful = successful;
        // The exit code is set only on failure; a later call with true does not reset the -1.
        if (!successful)
        {
            OiicExitCode.setExitCode(-1);
        }
    }

    public boolean isSuccessfullInstallation()
    {
        return m_bSuccessful;
    }
}
