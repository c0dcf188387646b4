/*
 * Removes installed components and Oracle homes from the central inventory. initialize resolves
 * the inventory from the ORACLE_HOME variable through setAreaControls. doOperation then validates
 * that inventory, which also fixes the home index. In silent or API mode, deinstallComponents and
 * silentDeinstall take the inventory writer lock, build a session plan, and run an actions phase
 * on a worker thread while the caller waits on m_syncObj. Otherwise an inventory dialog drives the
 * removal. Library loaders are cached per library type so that repeated lookups during the actions
 * phase reuse one loader for each inventory entry.
 */
package oracle.sysman.oii.oiic;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import com.oracle.cie.nextgen.common.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.nextgen.factory.LibLoaderFactory;
import oracle.sysman.nextgen.inventory.OracleHomeInventoryHelper;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbSyncObject;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiif.oiifj.OiifjInventoryDialog;
import oracle.sysman.oii.oiif.oiifj.OiifjRemoveDlg;
import oracle.sysman.oii.oiif.oiifm.OiifmAlert;
import oracle.sysman.oii.oiif.oiifm.OiifmGraphicInterfaceManager;
import oracle.sysman.oii.oiif.oiifm.OiifmMainFrame;
import oracle.sysman.oii.oiif.oiifm.OiifmProgressCancelHandler;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiif.oiifw.OiifwActionsPhaseWCDE;
import oracle.sysman.oii.oiif.oiifw.OiifwWizDialog;
import oracle.sysman.oii.oiii.OiiiAreaInventory;
import oracle.sysman.oii.oiii.OiiiCompIdOhPair;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiDeinstallObjects;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiLibInvEntry;
import oracle.sysman.oii.oiii.OiiiLibraryID;
import oracle.sysman.oii.oiii.OiiiOneoffIdOhPair;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiii.OiiiTargetAreaControl;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiip.oiipg.OiipgDetectCluster;
import oracle.sysman.oii.oiis.OiisActionLibLoader;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisLibraryLoader;
import oracle.sysman.oii.oiis.OiisVarSettingException;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixNextGenUtil;
import oracle.sysman.oii.oiix.OiixPathOps;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oii.oiix.OiixVectorOps;

/**
 * Serves as the install-time session for a deinstall: the mode queries report deinstall only, and
 * every progress callback is a no-op.
 */
public class OiicDeinstallSession extends OiicDelSession
  implements OiicInstallTimeSession, OiifbWizOperation, OiifrProgressActionListener
{

  private static final Logger _logger = Logger.getLogger(OiicDeinstallSession.class.getName());

  OiifwActionsPhaseWCDE m_actionsPhase;
  /**
   * Read once at construction, so a silent setting changed later does not affect this session.
   * logStartMsg and logMessage instead query OiixInstallUtil.isSilent() on each call.
   */
  private boolean m_bSilentDeinstall = OiixInstallUtil.isSilent();
  private String m_sInvLoc;
  /**
   * setAreaControls signals this once the target area control is stored, and waitOnLoadInv blocks
   * on it until that signal.
   */
  private OiifbSyncObject m_invSetupSync = new OiifbSyncObject();
  private OiiiTargetAreaControl m_targetAreaControl;
  public Hashtable<Integer, Vector<OiiiCompIdOhPair>> m_hDeinstallTable;
  protected Vector<String[]> m_vDeinstallList;
  /**
   * The home whose components are being removed. doOperation resets it to 0, and validateInventory
   * sets it to the index of ORACLE_HOME, which must be greater than 0.
   */
  int m_nDeinstallOHIndex = 0;
  /**
   * Starts at -1 and is reset to -1 by doOperation. isCompInDeinstallList accepts components whose
   * home index equals this value.
   */
  int m_nDeinstallATIndex = -1;
  /**
   * Built lazily by getHomesToRemove and cached afterwards. It stays null until that method runs.
   */
  protected List<OiiiOracleHomeInfo> m_lstHomesToRemove;
  /**
   * Stays null until silentDeinstall creates it just before startInstall. startInstall waits on
   * it, so it must be set before that call.
   */
  private OiifbSyncObject m_syncObj = null;
  /**
   * When true, getHomesToRemove adds the home at m_nDeinstallOHIndex to the removal list.
   */
  private boolean m_removeOraHome = false;
  private List<String> m_homesToDelete;
  /**
   * One cache for each library type, indexed by the libType argument of getLibLoader. Action
   * libraries use slot 0.
   */
  private Hashtable<OiiiLibraryID, OiisLibraryLoader>[] m_IDsToLibLoaders;

  public OiicDeinstallSession(OiifjRemoveDlg remDlg)
  {
    super(remDlg);
    m_actionsPhase = null;

    // Three tables are created, so any libType outside 0..2 fails with
    // ArrayIndexOutOfBoundsException in getLibLoader.
    m_IDsToLibLoaders = new Hashtable[3];
    for (int i = 0; i < 3; i++) {
      m_IDsToLibLoaders[i] = new Hashtable();
    }

    // The context is built after super so that it refers to this fully constructed session.
    this.m_sessionContext = new OiicSessionContext(this);

    initializeCluster();
  }

  public OiicDeinstallSession()
  {
    // this(null) already creates a context and runs cluster detection. The next two lines do both
    // again, and the second context replaces the first.
    this(null);
    this.m_sessionContext = new OiicSessionContext(this);
    initializeCluster();
  }

  /**
   * Does nothing when the oraparam setting says to ignore the cluster. Otherwise it queries
   * cluster detection, and a cluster-mode result is only logged.
   */
  private void initializeCluster()
  {
    if (DefaultOraparamIni.isIgnoreCluster()) {
      return;
    }

    OiipgDetectCluster detectCluster = OiipgDetectCluster.getDetectCluster();
    if (detectCluster.isClusterMode())
    {
      _logger.info("Detect Cluster called and isClusterMode returned true.");
    }
  }

  public OiifmMainFrame getMainFrame()
  {
    OiifmGraphicInterfaceManager guim = getGUIManager();
    if (guim != null) {
      return guim.getMainFrame();
    }
    return null;
  }

  public OiifwWizDialog getWizardDialog()
  {
    OiifmGraphicInterfaceManager guim = getGUIManager();
    if (guim != null) {
      return guim.getWizardDialog();
    }
    return null;
  }

  /**
   * Returns null whenever the active interface manager is not graphical, for example in silent or
   * API runs. getMainFrame and getWizardDialog then also return null.
   */
  private static OiifmGraphicInterfaceManager getGUIManager() {
    OiicSessionInterfaceManager interfaceManager = OiicSessionInterfaceManager.getInterfaceManager();
    if ((interfaceManager instanceof OiifmGraphicInterfaceManager)) {
      return (OiifmGraphicInterfaceManager)interfaceManager;
    }
    return null;
  }

  /**
   * Runs the actions phase on a separate thread and blocks until that thread signals m_syncObj.
   * The thread signals after success, after an OiifbEndIterateException and after a
   * RuntimeException, so a failure is rethrown here on the calling thread.
   */
  public void startInstall()
    throws OiifbEndIterateException
  {
    OiicActionsThread oActionsThread = new OiicActionsThread(this);
    oActionsThread.start();

    // If the thread finished and signalled before this point, waiting again could block forever,
    // so the wait is skipped.
    if (!this.m_syncObj.signalHappenedBeforeSync()) {
      this.m_syncObj.sync();
    }
    OiifbEndIterateException e = oActionsThread.getFailureException();
    if (e != null)
    {
      throw e;
    }
  }

  public OiisActionLibLoader getActionLibLoader(OiiiLibraryID lid, int homeIndex) throws IOException
  {
    return getActionLibLoader(null, lid, homeIndex);
  }

  /**
   * cid is not used. The loader comes from the type-0 cache and is cast to an action loader.
   */
  public OiisActionLibLoader getActionLibLoader(OiiiCompInstallID cid, OiiiLibraryID lid, int homeIndex)
    throws IOException
  {
    return (OiisActionLibLoader)getLibLoader(lid, 0, homeIndex);
  }

  /**
   * Checks the cache for the requested id first. On a miss, it asks the install inventory for a
   * compatible library entry for the given home. It then uses the entry's own id, and reuses the
   * loader if that id is cached. Otherwise it builds a loader for the entry's file and stores it
   * under both ids. For example, a request for id A that resolves to entry B at the relative path
   * "lib/x.jar" loads "<inventory dir for home>/lib/x.jar" and caches it as A and B, so the next
   * request for A returns at the first check.
   */
  public OiisLibraryLoader getLibLoader(OiiiLibraryID lid, int libType, int homeIndex)
    throws IOException
  {
    OiiiInstallAreaControl iac = (OiiiInstallAreaControl)getTargetAreaControl();
    OiiiInstallInventory installInv = iac.getInstallInventory();
    // Applied before lid is used as a hashtable key, so lookups and stores use the id after this
    // call.
    lid.optimizePlatList();

    _logger.finest("Getting " + lid);
    if (!this.m_IDsToLibLoaders[libType].containsKey(lid)) {
      _logger.finest(lid + "not in hashtable");
      OiiiLibInvEntry localLib = installInv.getCompatLibInvEntry(lid, libType, homeIndex);
      // Returns null when no compatible entry exists, and nothing is cached, so the next request
      // repeats the inventory lookup.
      if (localLib == null) {
        _logger.finest("No corresponding local library for " + lid);
        return null;
      }

      String localLoc = localLib.getLocation();

      OiiiLibraryID newLID = localLib.getLibraryID();

      // The requested lid is not added in this branch, so a later request for it goes through the
      // inventory lookup again before reaching the cached loader.
      if (this.m_IDsToLibLoaders[libType].containsKey(newLID)) {
        return (OiisLibraryLoader)this.m_IDsToLibLoaders[libType].get(newLID);
      }

      String localFileLoc = null;
      // An absolute location is used as stored. A relative one is resolved against the inventory
      // directory of the given home.
      if (new File(localLoc).isAbsolute())
      {
        localFileLoc = localLoc;
      }
      else
      {
        String sInvDir = iac.getInventoryLocForHome(homeIndex);
        localFileLoc = OiixPathOps.concatPath(sInvDir, localLoc);
      }
      OiisLibraryLoader lLoader = LibLoaderFactory.getLibLoader(libType, localFileLoc);

      this.m_IDsToLibLoaders[libType].put(newLID, lLoader);
      this.m_IDsToLibLoaders[libType].put(lid, lLoader);

      lid = newLID;
    }
    return (OiisLibraryLoader)this.m_IDsToLibLoaders[libType].get(lid);
  }

  /**
   * Unloads each cached loader and then empties every table. A loader stored under both a
   * requested id and its entry id is reached once per key, so unload is called on it twice.
   */
  public void clearAllLibLoaders()
  {
    for (Hashtable<OiiiLibraryID, OiisLibraryLoader> ht : this.m_IDsToLibLoaders) {
      for (OiiiLibraryID key : ht.keySet()) {
        OiisLibraryLoader l = ht.get(key);
        l.unload();
      }

      ht.clear();
    }
  }

  /**
   * A deinstall has no component installation objects, so this returns null for any id.
   */
  public OiisCompInstallation getCompInstall(OiiiCompInstallID cid)
  {
    return null;
  }

  public int getOHIndex()
  {
    return this.m_nDeinstallOHIndex;
  }

  public void setOHIndex(int iOHIndex)
  {
    this.m_nDeinstallOHIndex = iOHIndex;
  }

  public int getAppltopIndex()
  {
    return 0;
  }

  public boolean isInstallMode()
  {
    return false;
  }

  public boolean isDeinstallMode()
  {
    return true;
  }

  public boolean isCloneMode()
  {
    return false;
  }

  public boolean isAddNodeMode()
  {
    return false;
  }

  /**
   * Passing null makes setAreaControls derive the inventory location from ORACLE_HOME. The session
   * variables must be set first for that lookup to work.
   */
  public void initialize()
    throws OiifbEndIterateException
  {
    getSessionContext().setVariables();
    setAreaControls(null);
  }

  /**
   * noBack has no effect here.
   */
  public void initialize(boolean noBack)
    throws OiifbEndIterateException
  {
    initialize();
  }

  /**
   * The order matters. The indices are reset, then computeDeinstallList validates the inventory
   * and sets m_nDeinstallOHIndex, and only then are homes and components chosen. The return value
   * is 0 on every normal return, and failures surface as OiifbEndIterateException.
   */
  public int doOperation(boolean isBack)
    throws OiifbEndIterateException
  {
    OiicExitCode.setExitCode(0);

    this.m_nDeinstallOHIndex = 0;
    this.m_nDeinstallATIndex = -1;

    computeDeinstallList();

    if ((this.m_bSilentDeinstall) || (OiixInstallUtil.isAPIMode()))
    {
      deinstallComponents();
    }
    else {
      processGUIOptions();
    }

    // API callers keep the process alive, so the inventory control is released here. The other
    // modes do not call releaseLocks in this method.
    if (OiixInstallUtil.isAPIMode()) {
      releaseLocks();
    }
    return 0;
  }

  /**
   * Reads two Boolean session variables that decide whether the dialog shows a confirmation and a
   * progress view, then opens the inventory dialog tied to this session. When no wizard dialog
   * exists, the dialog is created but never shown.
   */
  private void processGUIOptions()
  {
    OiisVariable ovConf = this.m_sessionContext.getVariable("SHOW_DEINSTALL_CONFIRMATION");
    OiisVariable ovProg = this.m_sessionContext.getVariable("SHOW_DEINSTALL_PROGRESS");

    boolean bShowConf = ((Boolean)ovConf.getValue()).booleanValue();
    boolean bShowProg = ((Boolean)ovProg.getValue()).booleanValue();

    OiifjInventoryDialog invDlg = new OiifjInventoryDialog(getMainFrame(), false, true, bShowConf, bShowProg);

    invDlg.setDelSession(this);
    OiifwWizDialog wd = getWizardDialog();
    if (null != wd)
    {
      // Unless the nowelcome option is set, the wizard window and five of its buttons are disabled
      // and the splash screen is hidden before the modal dialog opens.
      if (!OiixInstallUtil.isOptionSet("oracle.installer.nowelcome"))
      {
        wd.setEnabled(false);
        wd.setEnabledButton(Integer.valueOf(Integer.parseInt("2")).intValue(), false);
        wd.setEnabledButton(Integer.valueOf(Integer.parseInt("4")).intValue(), false);
        wd.setEnabledButton(Integer.valueOf(Integer.parseInt("0")).intValue(), false);
        wd.setEnabledButton(Integer.valueOf(Integer.parseInt("8")).intValue(), false);
        wd.setEnabledButton(Integer.valueOf(Integer.parseInt("1")).intValue(), false);

        wd.hideSplashScr();
      }
      invDlg.doModal(true);
      invDlg.dispose();
    }
  }

  /**
   * Drops references to the deinstall tables, the actions phase and the remove dialog. Locks and
   * cached library loaders are not touched here.
   */
  public void dispose()
  {
    this.m_actionsPhase = null;
    this.m_hDeinstallTable = null;
    this.m_vDeinstallList = null;
    this.m_remDlg = null;
  }

  /**
   * The sInvLoc argument is only logged. The location actually used comes from ORACLE_HOME when
   * that variable is set, and is then passed through checkInventoryLocation. Every failure throws
   * OiifbEndIterateException: an empty location, an inventory control that cannot be created, or a
   * missing install inventory. Silent runs also print the message to the console.
   */
  public void setAreaControls(String sInvLoc)
    throws OiifbEndIterateException
  {
    if (sInvLoc != null) {
      _logger.severe("setAreaControls: sInvLoc=" + sInvLoc);
    }

    String ohLoc = OiixNextGenUtil.getValue(getSessionContext(), "ORACLE_HOME");

    // When ORACLE_HOME is unset, the argument value, possibly null, goes on to
    // checkInventoryLocation.
    if (ohLoc != null) {
      sInvLoc = NextGenInventoryUtil.getInventoryLocation(ohLoc);
      _logger.finer("setAreaControls: ohLoc=" + ohLoc + " sInvLoc=" + sInvLoc);
    }
    else {
      _logger.warning("ORACLE_HOME variable is not set for deinstall");
    }

    sInvLoc = NextGenInventoryUtil.checkInventoryLocation(sInvLoc);

    if (StringUtil.isNullOrEmpty(sInvLoc)) {
      _logger.severe("Central Inventory location not yet known");

      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INV_LOC_NULL_ERR");

      if (this.m_bSilentDeinstall) {
        OiiolTextLogger.writeMessageToConsole(msg);
      }
      throw new OiifbEndIterateException(msg);
    }

    OiiiInstallAreaControl iac = null;
    try {
      iac = OiiiInstallAreaControl.getInstance(sInvLoc);
    } catch (Exception e) {
      _logger.severe(e.getMessage());
      if (this.m_bSilentDeinstall) {
        String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INV_LOC_NULL_ERR");
        OiiolTextLogger.writeMessageToConsole(msg);
      }
      throw new OiifbEndIterateException(e);
    }

    OiiiInstallInventory installInv = iac.getInstallInventory();
    if (installInv == null) {
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NULL_INSTALL_INV", new String[] { iac.getAreaRoot() });

      throw new OiifbEndIterateException(msg);
    }

    // m_sInvLoc is stored before setLogLocation because setupDuplicateStreams reads it. The
    // control is stored before signalLoadInv so that threads released by the signal see it.
    this.m_sInvLoc = sInvLoc;
    setTargetAreaControl(iac);
    signalLoadInv();
    setLogLocation(iac);
  }

  /**
   * A failure to write the CENTRAL_INVENTORY entry into permLog.properties is only logged as a
   * warning. GUI runs set the noconsole option and duplicate the output streams. API runs only
   * duplicate them. Silent runs do neither.
   */
  private void setLogLocation(OiiiInstallAreaControl targetAreaControl)
    throws OiifbEndIterateException
  {
    String centralInventoryLoc = targetAreaControl.getAreaRoot();

    _logger.finer("Central inventory: " + centralInventoryLoc);
    try {
      OUILogManagerFactory.getInstance().populatePermLogProperties("CENTRAL_INVENTORY", centralInventoryLoc);
    }
    catch (Exception e) {
      _logger.warning("Failed to populate permLog.properties with CENTRAL_INVENTORY=" + centralInventoryLoc);
    }

    if ((!OiixInstallUtil.isSilent()) && (!OiixInstallUtil.isAPIMode()))
    {
      OiixInstallUtil.setOption("oracle.installer.noconsole");
      setupDuplicateStreams();
    }
    else if (OiixInstallUtil.isAPIMode()) {
      setupDuplicateStreams();
    }
    _logger.info(OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_TL_INSTVER") + OiicBaseApp.getInstallerVersion().toString());
  }

  protected void setTargetAreaControl(OiiiTargetAreaControl targetAreaControl)
  {
    this.m_targetAreaControl = targetAreaControl;
  }

  public OiiiTargetAreaControl getTargetAreaControl()
  {
    return this.m_targetAreaControl;
  }

  /**
   * Returns null when no area control has been set yet, or when it holds no install inventory.
   */
  protected OiiiInstallInventory getInstallInventory()
  {
    OiiiInstallInventory installInv = null;

    OiiiInstallAreaControl iac = (OiiiInstallAreaControl)this.m_targetAreaControl;

    if (iac != null) {
      installInv = iac.getInstallInventory();
    }
    return installInv;
  }

  public void waitOnLoadInv()
  {
    this.m_invSetupSync.sync();
  }

  public void signalLoadInv()
  {
    this.m_invSetupSync.signal();
  }

  /**
   * Returns null when the session has no context.
   */
  public OiisVariable getSessionVariable(String varName)
  {
    if (getSessionContext() != null) {
      return getSessionContext().getVariable(varName);
    }
    return null;
  }

  /**
   * Combines the component lists of every home into one vector and wraps it with an empty one-off
   * list. It then hands the result to silentDeinstall together with the inventory and its control.
   */
  private void deinstallComponents()
    throws OiifbEndIterateException
  {
    _logger.finest("Doing Silent Deinstall");

    OiiiInstallAreaControl iac = (OiiiInstallAreaControl)getTargetAreaControl();

    OiiiInstallInventory installInv = getInstallInventory();

    if (installInv == null) {
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NULL_INSTALL_INV", new String[] { iac.getAreaRoot() });

      throw new OiifbEndIterateException(msg);
    }

    // initTables leaves the table empty and computeDeinstallList does not fill it, so in that case
    // only the homes chosen by getHomesToRemove drive the removal.
    Vector delComps = getFullDeinstallList();

    OiiiDeinstallObjects odo = getAllCompsForDeinstall(installInv, delComps);

    silentDeinstall(odo.getCompsVect(), odo.getOneoffsVect(), installInv, iac);
  }

  /**
   * The list is computed on the first call only. It collects, in order: the dependent homes of the
   * deinstall home when the allDepHomes option is set, the deinstall home itself when
   * m_removeOraHome is set, and each location in REMOVE_HOMES. Unknown REMOVE_HOMES locations are
   * logged and skipped. A clustered home, meaning one with a non-empty node list, combined with
   * other homes triggers displayClusterError.
   */
  private List<OiiiOracleHomeInfo> getHomesToRemove()
  {
    if (this.m_lstHomesToRemove == null) {
      this.m_lstHomesToRemove = new ArrayList();
      OiiiInstallInventory installInv = getInstallInventory();

      if (OiixInstallUtil.isOptionSet("oracle.installer.allDepHomes"))
      {
        OiiiOracleHomeInfo baseHome = installInv.getHomeInfo(this.m_nDeinstallOHIndex);

        Vector<String> refList = baseHome.getRefHomeList();
        for (String loc : refList)
        {
          OiiiOracleHomeInfo refHome = installInv.getHomeWithLocation(loc);

          this.m_lstHomesToRemove.add(refHome);
        }
      }

      boolean clusterRmHomes = false;

      if (this.m_removeOraHome)
      {
        OiiiOracleHomeInfo oHomeInfo = installInv.getHomeInfo(this.m_nDeinstallOHIndex);

        List<String> nodeList = oHomeInfo.getNodeList();
        if (!Util.isEmpty(nodeList)) {
          clusterRmHomes = true;
        }
        _logger.finer("Adding to remove homes list: " + oHomeInfo.getLocation());

        this.m_lstHomesToRemove.add(oHomeInfo);
      }

      OiisVariable oRemoveHomesVar = this.m_sessionContext.getVariable("REMOVE_HOMES");

      if (oRemoveHomesVar != null) {
        String[] homesToRemove = (String[])oRemoveHomesVar.getValue();

        // Worked case: with REMOVE_HOMES = {c1, h2}, where c1 is clustered and the list starts
        // empty, c1 sets clusterRmHomes while the size is 0 and is added. Then h2 sees
        // clusterRmHomes with a length of 2 and triggers the cluster error.
        if (!Util.isEmpty(homesToRemove)) {
          for (String home : homesToRemove) {
            OiiiOracleHomeInfo homeInfo = installInv.getHomeWithLocation(home);

            if (homeInfo == null) {
              String sMsg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_HOME_LOC_NOT_FOUND", new Object[] { home });

              OiiolTextLogger.writeToLogAndConsole(sMsg);
            }
            else {
              if ((clusterRmHomes) && (homesToRemove.length > 1)) {
                displayClusterError();
              }

              if (!Util.isEmpty(homeInfo.getNodeList())) {
                clusterRmHomes = true;
                // The size is checked before the current home is added, so it counts only homes
                // already collected.
                if (this.m_lstHomesToRemove.size() > 1) {
                  displayClusterError();
                }
              }

              this.m_lstHomesToRemove.add(homeInfo);
            }
          }
        }
      }
    }
    _logger.finest("m_lstHomesToRemove.size=" + this.m_lstHomesToRemove.size());
    return this.m_lstHomesToRemove;
  }

  private static void displayClusterError()
  {
    String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "OUI-22004");

    displayErrorExit(msg);
  }

  /**
   * Shows the error and sets exit code -1. Outside API mode the JVM ends here. In API mode it
   * returns, and the caller continues.
   */
  private static void displayErrorExit(String msg)
  {
    OiifmAlert.displayError(msg);

    OiicExitCode.setExitCode(-1);
    if (!OiixInstallUtil.isAPIMode())
      System.exit(-1);
  }

  /**
   * Steps run in a fixed order: log the start, stop if there is nothing to remove, take the writer
   * locks, and build a fresh session plan. Then it refuses more than one home, runs the actions
   * thread, and logs completion. A version conflict found during planning only logs a warning,
   * after the writer lock is released.
   */
  public void silentDeinstall(List<OiiiCompIdOhPair> delComps, List<OiiiOneoffIdOhPair> delOneoffs, OiiiAreaInventory inventory, OiiiInstallAreaControl invAreaControl)
    throws OiifbEndIterateException
  {
    logStartMsg();
    // This call also fills m_lstHomesToRemove, which is used below. It is evaluated first, so
    // it runs even when components are present.
    if ((Util.isEmpty(getHomesToRemove())) && (Util.isEmpty(delComps))) {
      logNoCompErrorMessage();

      return;
    }if (!grabWriterLock(invAreaControl)) {
      return;
    }

    StringBuffer sMsg = new StringBuffer("");

    // The removal list from getHomesToRemove is passed directly, so the plan includes those homes.
    // null for the error list lets prepareForDeinstall create its own.
    if (!prepareForDeinstall(inventory, delComps, delOneoffs, this.m_lstHomesToRemove, new OiicSessionPlan(), null, sMsg))
    {
      _logger.warning(sMsg.toString());
      invAreaControl.releaseWriterLock();
      return;
    }

    if ((this.m_lstHomesToRemove != null) && (this.m_lstHomesToRemove.size() > 1)) {
      String msg = "Unable to deinstall more than 1 Oracle Home at a time";
      _logger.warning(msg);

      if (_logger.isLoggable(Level.FINEST)) {
        _logger.finest("m_lstHomesToRemove contains");
        for (OiiiOracleHomeInfo info : this.m_lstHomesToRemove) {
          _logger.finest("  " + info.getLocation());
        }
      }

      // The alert title and text are fixed English strings here, unlike the other messages, which
      // come from the resource bundle.
      OiifmAlert.displayAlert("Deinstall failed", msg, 30, 1, 1, 20);

      return;
    }

    // A new sync object for each run, so startInstall waits on a signal meant for this run and not
    // one left over from an earlier run.
    this.m_syncObj = new OiifbSyncObject();

    startInstall();

    logCompleteMessage(); }

  /**
   * Logs the localized start message. In silent mode it also prints the message to the console.
   */
  private void logStartMsg() {
    String sDispMsg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_STARTING_DEINSTALL");

    _logger.info(sDispMsg);
    if (OiixInstallUtil.isSilent())
      OiiolTextLogger.writeMessageToConsole(sDispMsg);
  }

  private void logCompleteMessage()
  {
    logMessage("End Silent Deinstall", "S_DEINSTALL_END");
  }

  private void logNoCompErrorMessage() {
    logMessage("No comps to deinstall", "S_DEINSTALL_LIST_EMPTY");
  }

  /**
   * debugMsg goes only to the finest level. The localized message from msgKey is logged at info.
   * In silent mode that message is also printed, followed by a details line that names the log
   * file.
   */
  private void logMessage(String debugMsg, String msgKey) {
    _logger.finest(debugMsg);

    String sDispMsg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", msgKey);

    _logger.info(sDispMsg);

    if (OiixInstallUtil.isSilent()) {
      OiiolTextLogger.writeMessageToConsole(sDispMsg);

      Object[] args = { OiiolTextLogger.getLogName(true) };

      String sDet = OiixResourceBundle.getString("S_SILENT_INSTALL_DETAILS", args);

      OiiolTextLogger.writeMessageToConsole(sDet);
      _logger.info(sDet);
    }
  }

  /**
   * Convenience overload that passes an empty one-off list.
   */
  public boolean prepareForDeinstall(OiiiAreaInventory inventory, List<OiiiCompIdOhPair> delComps, OiicSessionPlan sessionPlan, Vector<String> vErrorComps, StringBuffer errMsg)
  {
    List delOneoffs = new ArrayList(0);
    return prepareForDeinstall(inventory, delComps, delOneoffs, sessionPlan, vErrorComps, errMsg);
  }

  /**
   * Convenience overload that passes an empty list of homes.
   */
  public boolean prepareForDeinstall(OiiiAreaInventory inventory, List<OiiiCompIdOhPair> delComps, List<OiiiOneoffIdOhPair> delOneoffs, OiicSessionPlan sessionPlan, Vector<String> vErrorComps, StringBuffer errMsg)
  {
    List delHomes = new ArrayList(0);
    return prepareForDeinstall(inventory, delComps, delOneoffs, delHomes, sessionPlan, vErrorComps, errMsg);
  }

  /**
   * Clears the plan and installs it as this session's plan. Every component, one-off and home is
   * then added as a removal. A component whose inventory entry has a deinstall version later than
   * the installer's is also recorded in vErrorComps, and the highest such version is kept. For
   * example, with an installer at 11.2 and components at 12.1 and 12.2, both names are recorded
   * and the message cites 12.2. A non-empty vErrorComps makes the result false and appends the
   * message to errMsg.
   */
  public boolean prepareForDeinstall(OiiiAreaInventory inventory, List<OiiiCompIdOhPair> delComps, List<OiiiOneoffIdOhPair> delOneoffs, List<OiiiOracleHomeInfo> delHomes, OiicSessionPlan sessionPlan, Vector<String> vErrorComps, StringBuffer errMsg)
  {
    boolean bRet = true;
    sessionPlan.clearPlan();
    setSessionPlan(sessionPlan);

    if (vErrorComps == null) {
      vErrorComps = new Vector(5, 5);
    }
    OiiiVersion higherVersion = null;

    for (OiiiCompIdOhPair delID : delComps) {
      OiiiInstallCompInvEntry oEntry = (OiiiInstallCompInvEntry)inventory.getCompInvEntry(delID.getCompID(), delID.getOHIndex());

      if (oEntry != null) {
        OiiiVersion installedVer = oEntry.getDeinstallVersion();

        if (installedVer.laterThan(OiicInstaller.getInstallerVersion()))
        {
          if ((higherVersion == null) || (installedVer.laterThan(higherVersion))) {
            higherVersion = installedVer;
          }
          vErrorComps.addElement(oEntry.getFullDisplayName());
        }
      }

      sessionPlan.addRemoval(delID);
    }

    for (OiiiOneoffIdOhPair ooPair : delOneoffs) {
      sessionPlan.addRemoval(ooPair.getOneoffID(), ooPair);
    }

    for (OiiiOracleHomeInfo homeInfo : delHomes) {
      sessionPlan.addRemoval(homeInfo);
    }

    // A caller-supplied vErrorComps that already holds entries also makes this fail. In that case
    // higherVersion can still be null, and "???" is shown.
    if (!Util.isEmpty(vErrorComps)) {
      String[] objs = { higherVersion == null ? "???" : higherVersion.toString() };

      String sMsg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INST_INSTVER_ERR", objs);

      errMsg.append(sMsg);
      bRet = false;
    }

    return bRet;
  }

  /**
   * Locks in two stages. First it takes the home-level lock for ORACLE_HOME. Then it takes the
   * inventory writer lock and reloads the install inventory so that planning sees the current
   * state on disk. Each failing stage shows an alert, logs a warning and returns false.
   */
  public boolean grabWriterLock(OiiiInstallAreaControl iac)
  {
    String ohLoc = OiixNextGenUtil.getValue(getSessionContext(), "ORACLE_HOME");

    try
    {
      OracleHomeInventoryHelper.grabWriterLock(ohLoc);
    } catch (IOException e) {
      String msg = e.getMessage();

      String sTitle = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INVENTORY_LOC");

      String[] arr = { msg };

      String msg2 = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_DEINSTALL_FAILED", arr);

      OiifmAlert.displayAlert(sTitle, msg2, 30, 1, 1, 20);

      _logger.warning(msg2);

      return false;
    }

    try {
      iac.grabWriterLock(false);
      iac.getInstallInventory().reloadInstallInventory();
    } catch (Exception e) {
      String msg = e.getMessage();

      // Some exceptions carry no message, so a generic inventory setup message is substituted so
      // that the alert is not blank.
      if (StringUtil.isNullOrEmpty(msg)) {
        msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INV_SETUP_ERR");
      }

      String sTitle = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INVENTORY_LOC");

      String[] arr = { msg };

      String msg2 = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_DEINSTALL_FAILED", arr);

      OiifmAlert.displayAlert(sTitle, msg2, 30, 1, 1, 20);

      _logger.warning(msg2);

      return false;
    }

    return true;
  }

  /**
   * Only an install area control is released. Any other control type, or null, is left alone.
   */
  void releaseLocks()
  {
    OiiiTargetAreaControl tac = getTargetAreaControl();
    if ((tac != null) && ((tac instanceof OiiiInstallAreaControl)))
      ((OiiiInstallAreaControl)tac).release();
  }

  /**
   * Any failure while releasing the reader lock is ignored.
   */
  void releaseReaderLock()
  {
    try
    {
      OiiiTargetAreaControl otac = getTargetAreaControl();
      if (otac != null)
        otac.releaseReaderLock();
    }
    catch (Exception e)
    {
    }
  }

  public Vector<String[]> getDeinstallList()
  {
    return this.m_vDeinstallList;
  }

  public void clearDeinstallList()
  {
    if (this.m_vDeinstallList != null)
      this.m_vDeinstallList.removeAllElements();
  }

  /**
   * Returns the component list for one home index, or null when the table has no entry for it.
   */
  public Vector<OiiiCompIdOhPair> getDeinstallList(int ohIndex)
  {
    Integer iIndex = new Integer(ohIndex);

    return (Vector)this.m_hDeinstallTable.get(iIndex);
  }

  /**
   * Merges the vectors of all homes into one new vector with OiixVectorOps.unionInPlace. The table
   * itself is not modified.
   */
  private Vector<OiiiCompIdOhPair> getFullDeinstallList()
  {
    Vector vDeinstall = new Vector();

    for (Object oHomeIndex : this.m_hDeinstallTable.keySet()) {
      Vector vComps = (Vector)this.m_hDeinstallTable.get(oHomeIndex);
      if (vComps != null) {
        OiixVectorOps.unionInPlace(vDeinstall, vComps);
      }
    }

    return vDeinstall;
  }

  /**
   * A component matches only when all of these hold: its home index is the deinstall home,
   * m_nDeinstallATIndex or 0; its type is 1; and its name and version string equal elements 0 and
   * 1 of some entry in m_vDeinstallList. For example, the entry {"comp", "1.0"} matches component
   * comp whose version string is "1.0". A null pair or an empty list gives false.
   */
  public boolean isCompInDeinstallList(OiiiCompIdOhPair currIdOhPair)
  {
    if (currIdOhPair == null) {
      return false;
    }

    int ohIndex = currIdOhPair.getOHIndex();
    OiiiCompInstallID oci = currIdOhPair.getCompID();

    if ((ohIndex != this.m_nDeinstallOHIndex) && (ohIndex != this.m_nDeinstallATIndex) && (ohIndex != 0))
    {
      return false;
    }

    if (oci.getCompType() != 1) {
      return false;
    }

    Vector<String[]> comps = getDeinstallList();

    if (Util.isEmpty(comps)) {
      return false;
    }

    String compName = oci.getName();
    String compVer = oci.getVersion().getVerString();

    for (String[] deinsComp : comps) {
      if ((compName.equals(deinsComp[0])) && (compVer.equals(deinsComp[1]))) {
        return true;
      }
    }

    return false;
  }

  /**
   * The inventory argument is ignored. The components are wrapped with no one-offs, and subclasses
   * can override this to add them.
   */
  protected OiiiDeinstallObjects getAllCompsForDeinstall(OiiiAreaInventory inventory, Vector<OiiiCompIdOhPair> compOhVect)
  {
    return new OiiiDeinstallObjects(compOhVect, new ArrayList<OiiiOneoffIdOhPair>());
  }

  /**
   * validateInventory recreates the empty tables, so earlier deinstall lists are discarded. A
   * DEINSTALL_LIST variable, if present, is only reported as unsupported and adds nothing.
   */
  protected void computeDeinstallList()
    throws OiifbEndIterateException
  {
    validateInventory();

    OiisVariable retVar = getSessionVariable("DEINSTALL_LIST");

    if (retVar == null) {
      return;
    }

    _logger.severe("DEINSTALL_LIST is not supported");
  }

  /**
   * Checks the inventory chain in order and throws OiifbEndIterateException with a localized
   * message at the first failure. The chain is: an area control exists, it has an install
   * inventory, ORACLE_HOME is set, that home has an inventory location, the home is attached
   * there, the location equals the loaded area root, and the inventory lists at least one home. It
   * ends by setting m_nDeinstallOHIndex.
   */
  protected void validateInventory()
    throws OiifbEndIterateException
  {
    _logger.fine("validateInventory");
    initTables();

    OiiiInstallAreaControl iac = (OiiiInstallAreaControl)getTargetAreaControl();

    if (iac == null) {
      _logger.severe(StringUtil.getStackTrace(new Throwable()));
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NULL_IAC");

      throw new OiifbEndIterateException(msg);
    }

    OiiiInstallInventory installInv = iac.getInstallInventory();
    if (installInv == null) {
      _logger.severe(StringUtil.getStackTrace(new Throwable()));
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NULL_INSTALL_INV", new String[] { iac.getAreaRoot() });

      throw new OiifbEndIterateException(msg);
    }

    String homeLoc = OiixNextGenUtil.getValue(getSessionContext(), "ORACLE_HOME");
    if (StringUtil.isNullOrEmpty(homeLoc)) {
      _logger.severe(StringUtil.getStackTrace(new Throwable()));
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_NULL_VARIABLE_VALUE", new String[] { "ORACLE_HOME" });

      throw new OiifbEndIterateException(msg);
    }

    String myInvLoc = NextGenInventoryUtil.getInventoryLocationForOracleHome(new File(homeLoc));

    if (Util.isNullOrBlank(myInvLoc, true)) {
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_VALIDATE_INVENTORY_NO_CI", new String[] { homeLoc });

      throw new OiifbEndIterateException(msg);
    }

    if (!NextGenInventoryUtil.isOracleHomeAttached(homeLoc, myInvLoc)) {
      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_VALIDATE_INVENTORY_NOT_ATTACHED", new String[] { homeLoc, myInvLoc });

      throw new OiifbEndIterateException(msg);
    }

    // The comparison is an exact string match, so two different spellings of the same directory
    // count as inconsistent.
    if (!myInvLoc.equals(iac.getAreaRoot())) {
      String[] args = { homeLoc, myInvLoc, iac.getAreaRoot() };

      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_VALIDATE_INVENTORY_INCONSISTENT", args);

      throw new OiifbEndIterateException(msg);
    }

    Vector vHomes = installInv.getHomes();
    if ((vHomes == null) || (vHomes.size() == 0)) {
      _logger.severe("vHomes=" + vHomes);

      String msg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "S_VALIDATE_INVENTORY_NO_HOMES", new String[] { myInvLoc });

      throw new OiifbEndIterateException(msg);
    }

    this.m_nDeinstallOHIndex = NextGenInventoryUtil.getHomeIndexWithLocation(homeLoc);

    // An index of 0 or below counts as not found, so the home at index 0 can never be chosen for
    // deinstall by this path.
    if (this.m_nDeinstallOHIndex <= 0) {
      String msg = "Oracle Home " + homeLoc + " is not present in the central inventory at " + iac.getAreaRoot();

      throw new OiifbEndIterateException(msg);
    }
  }

  /**
   * Replaces both containers with new empty ones, so references held by earlier callers no longer
   * see updates.
   */
  protected void initTables()
  {
    this.m_hDeinstallTable = new Hashtable();

    this.m_vDeinstallList = new Vector(1, 1);
  }

  /**
   * Uses m_sInvLoc, which stays null until setAreaControls stores it.
   */
  public void setupDuplicateStreams()
    throws OiifbEndIterateException
  {
    OiicPullSession.createDuplicateStreams(this.m_sInvLoc);
  }

  /**
   * The progress listener callbacks from here on ignore their arguments, and this session keeps no
   * progress state.
   */
  public void setTotalBytes(long bytes)
  {
  }

  public void setStatus(String status)
  {
  }

  public void addBytes(int bytes)
  {
  }

  public void removeBytes(int bytes)
  {
  }

  public void onDoneProgress()
  {
  }

  public void onCurrentComponent(String Comp)
  {
  }

  public void onStartDeinstall()
  {
  }

  public void onStartInstall()
  {
  }

  public void onStartLink()
  {
  }

  public void onStartInstallPhase2()
  {
  }

  public void onStartClusterOps() {
  }

  public void onDoneDeinstall() {
  }

  public void onDoneInstall() {
  }

  public void onDoneLink() {
  }

  public void onDoneInstallPhase2() {
  }

  public void onDoneClusterOps() {
  }

  public void onSuspend() {
  }

  public void onResume() {
  }

  public void addPercentage(int percent) {
  }

  /**
   * Returns true even though the callbacks above do nothing.
   */
  public boolean isNewProgressUsed() {
    return true;
  }

  public void setTitle(String title) {
  }

  /**
   * Runs the actions phase for the enclosing session. It saves any failure for startInstall to
   * read and signals m_syncObj so that the waiting caller resumes.
   */
  private class OiicActionsThread extends Thread
  {
    OiicInstallTimeSession m_session;
    OiicSessionInterfaceManager interfaceManager = null;
    OiifbEndIterateException _failureException = null;

    public OiicActionsThread(OiicDeinstallSession session)
    {
      super("deinstallThread");
      this.m_session = session;
    }

    public void run()
    {
      try
      {
        OiicDeinstallSession.this.m_actionsPhase = new OiifwActionsPhaseWCDE(this.m_session);
        if (OiicDeinstallSession.this.m_remDlg != null)
        {
          // Registering the cancel handler on the remove dialog lets a cancel from its progress UI
          // reach this actions phase.
          OiicDeinstallSession.this.m_remDlg.addProgressUIListener(new OiifmProgressCancelHandler(OiicDeinstallSession.this.m_actionsPhase));
        }

        OiicInstallTimeSession oSession = null;

        // The interface manager's current session is swapped for this one while the phase runs,
        // and the saved session is put back after doOperation returns normally.
        if (null == this.interfaceManager) {
          this.interfaceManager = OiicSessionInterfaceManager.getInterfaceManager();

          oSession = this.interfaceManager.getSession();

          this.interfaceManager.setSession(this.m_session);
        }

        OiicDeinstallSession.this.m_actionsPhase.initialize();
        OiicDeinstallSession.this.m_actionsPhase.doOperation(false);

        this.interfaceManager.setSession(oSession);

        // The first argument only reaches the finest log level. The S_DEINSTALL_SUCCESS key
        // selects the message that is shown and printed in silent mode.
        OiicDeinstallSession.this.logMessage(OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes"), "S_DEINSTALL_SUCCESS");

        if (OiicDeinstallSession.this.m_syncObj != null)
          OiicDeinstallSession.this.m_syncObj.signal(); 
      }
      catch (OiifbEndIterateException ex)
      {
        this._failureException = ex;

        OiicDeinstallSession._logger.finest(StringUtil.getStackTrace(ex));

        if (OiicDeinstallSession.this.m_syncObj != null)
          OiicDeinstallSession.this.m_syncObj.signal(); 
      }
      catch (RuntimeException ex)
      {
        // Runtime failures are wrapped so that startInstall can rethrow them as its checked
        // exception type.
        this._failureException = new OiifbEndIterateException(ex);

        OiicDeinstallSession._logger.finest(StringUtil.getStackTrace(ex));

        if (OiicDeinstallSession.this.m_syncObj != null)
          OiicDeinstallSession.this.m_syncObj.signal();
      }
    }

    public OiifbEndIterateException getFailureException()
    {
      return this._failureException;
    }
  }

  /**
   * Delegates to the session context, which sets and returns the local node name for the given
   * home.
   */
  public String setLocalNode(OiiiOracleHomeInfo homeInfo)
    throws OiisVarSettingException, OiifbCancelException
  {
    OiicSessionContext oContext = getSessionContext();
    return oContext.setLocalNodeName(homeInfo);
  }

  /**
   * Delegates to the session context, which sets and returns the remote node list.
   */
  public String[] setRemoteNodes()
    throws OiisVarSettingException, OiifbCancelException
  {
    OiicSessionContext oContext = getSessionContext();
    return oContext.setRemoteNodeList();
  }

  public List<String> getHomesToDelete() {
    return this.m_homesToDelete; }

  public void setHomesToDelete(List<String> homelocs) {
    this.m_homesToDelete = homelocs;
  }

  public void onStartPhase(int phase)
  {
  }

  public void onDonePhase(int phase)
  {
  }

  public boolean isPatchMode()
  {
    return false;
  }
}
