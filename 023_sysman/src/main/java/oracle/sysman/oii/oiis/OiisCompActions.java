package oracle.sysman.oii.oiis;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.sysman.oii.oiic.OiicExitOps;
import oracle.sysman.oii.oiic.OiicInstallCancelHandler;
import oracle.sysman.oii.oiic.OiicInstallSession;
import oracle.sysman.oii.oiic.OiicInstallTimeSession;
import oracle.sysman.oii.oiic.OiicPullSession;
import oracle.sysman.oii.oiic.OiicSessionInterfaceManager;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiif.oiifb.OiifbIRetry;
import oracle.sysman.oii.oiif.oiifb.OiifbProgressControl;
import oracle.sysman.oii.oiif.oiifj.OiifjInstallErrorDlg;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiif.oiifw.OiifwActionsPhaseWCDE;
import oracle.sysman.oii.oiii.OiiiCdLabel;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiDiskNotFoundException;
import oracle.sysman.oii.oiii.OiiiLibraryID;
import oracle.sysman.oii.oiii.OiiiSourceAccess;
import oracle.sysman.oii.oiii.OiiiStageArchiveInfo;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiil.OiilAction;
import oracle.sysman.oii.oiil.OiilActionCloneCapable;
import oracle.sysman.oii.oiil.OiilActionException;
import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilExceptionContinue;
import oracle.sysman.oii.oiil.OiilExceptionDlg;
import oracle.sysman.oii.oiil.OiilExceptionFailure;
import oracle.sysman.oii.oiil.OiilExceptionHandler;
import oracle.sysman.oii.oiil.OiilLibraryHelper;
import oracle.sysman.oii.oiio.oiiol.OiiolActionLogEntry;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiip.oiipg.OiipgCFSDriveCheck;
import oracle.sysman.oii.oiip.oiipg.OiipgClusterLogger;
import oracle.sysman.oii.oiix.OiixDebug;
import oracle.sysman.oii.oiix.OiixNextGenUtil;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oii.oiix.OiixUtilityOps;
import oracle.sysman.oii.oiix.OiixVectorOps;

/**
 * <div><b>Description: </b>
 *  This class is responsible for executing all the state change actions of a component
 *	The Aim of this class is to provide action execution details
 * </div>
 * @see		OiisCompContext
**/
public class OiisCompActions 
{
  private static final Logger _logger = Logger.getLogger(OiisCompActions.class.getName());
  private static final String _ls = System.getProperty("line.separator");
  public static final int SIMULATE = 1;
  public static final int NORMAL   = 2;
  public static final int RESUME   = 3;

  protected OiicPullSession              m_pullSession;
  protected OiicInstallTimeSession       m_instTimeSession;
  protected OiifrProgressActionListener  m_oListener;
  protected OiisCompInstallation         m_myCompInstall;

  private   int                          m_nActionsExecuted=0;

  private   int                          m_nCurrentPhaseFlowCount=0;

  // Constant to be used to fill in value if there is runtime exception
  private static final String  UNCAUGHT_RUNTIME_EX_NAME = "UNCAUGHT_RUNTIME";

  public static final String  ACTIONSTART_PREFIX = "ACTION:START:";
  public static final String  ACTIONEND_PREFIX   = "ACTION:END:";

  // Delimiter between component name and action name in timing messages
  private static final String  ACTION_MSGDELIM   = "__";

  // Component name and version for the current component
  private String m_sCurCompName;
  private String m_sCurCompVersion;

  // Escaped form of the Windows Oracle home, computed on first use
  private String m_sEscapedWinOH;

  // DO NOT CREATE
  protected OiisCompActions()
  {
    
  }
  
  public void init(OiicPullSession pullSession, OiisCompInstallation ci)
  {
    this.m_pullSession = pullSession;
    // A pull session also serves as the install-time session, so both fields point to the same
    // object.
    this.m_instTimeSession = pullSession;
    this.m_myCompInstall = ci;
  }
  
  public void init(OiicInstallTimeSession session)
  {
    if (session instanceof OiicPullSession)
    {
      this.m_pullSession = (OiicPullSession) session;
    }
    this.m_instTimeSession = session;
    // A session-only init has no component, so doActionImpl adds no compInstallation argument and
    // writes no inventory log entry.
    m_myCompInstall = null;
  }

  public void setCallBack(OiifrProgressActionListener listener)
  {
    m_oListener=listener;
  }

  public static void toLog(OiiiLibraryID lid, String actionName, Vector inputs)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(OiixResourceBundle.getString("S_CALLING"));
    sb.append(OiixResourceBundle.getString("S_ACTION"));
    sb.append(lid.getName() + lid.getVersion() + "  ");
    sb.append(actionName);
    for (int i=0, size=inputs.size(); i<size; i++)
    {
      OiilActionInputElement elem = (OiilActionInputElement)inputs.elementAt(i);
      // Implicit elements are left out of the log. Secure values are logged as a protected marker,
      // never as their real value.
      if (!elem.isImplicit())
      {
        sb.append("\t");
        sb.append(elem.getParamName());

        sb.append(" = ");
        Object value = elem.getObject();
        if (value instanceof OiisVariable)
        {
          OiisVariable var = (OiisVariable)value;
          value = var.getLogValue();
        }
        if (value instanceof String[])
        {
          value = OiiolTextLogger.StringArrayToStringBuf((String[])value);
        }
        if (elem.isSecure())
        {
        	value = OiixResourceBundle.getString("S_LOG_PROTECTED_VALUE");
        }
        sb.append(value);
      }
    }

    _logger.info(sb.toString());
  }

  /**
   *
   * @exception OiilActionException, OiifbCancelException, OiisVarSettingException
  **/
  public void stateChangeActions() throws OiilActionException, OiifbCancelException, OiisVarSettingException
  {

  }

  public void preStateChangeActions()
  {
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
    // This needs m_myCompInstall, which is null after init(session), so these pre-phase methods
    // assume the component form of init.
    OiisCompContext cxt = m_myCompInstall.getContext();
    if ( cxt != null )
    {
      m_nCurrentPhaseFlowCount = cxt.getIP1FlowCount();
    }

    m_sCurCompName     = m_myCompInstall.getCompInstallID().getName();
    m_sCurCompVersion  = m_myCompInstall.getCompInstallID().getVersion().getVerString();
  }
  /**
   * Update progress listener after executing actions
  **/
  public void postStateChangeActions()
  {
    // Math.max keeps the added bytes from going negative when more actions ran than the flow
    // count, e.g. flow 3 and executed 5 adds 0.
    m_oListener.addBytes( Math.max( 0, m_nCurrentPhaseFlowCount - m_nActionsExecuted )*OiifwActionsPhaseWCDE.getActionSize() );
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
  }

  // Similar to state change actions but these actions get executed during the Link phase
  /**
   *
   * @exception OiilActionException, OiifbCancelException, OiisVarSettingException
  **/
  public void stateChangePhaseLinkActions() throws OiilActionException, OiifbCancelException, OiisVarSettingException
  {

  }

  public void preStateChangePhaseLinkActions()
  {
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
    OiisCompContext cxt = m_myCompInstall.getContext();
    if ( cxt != null )
    {
      m_nCurrentPhaseFlowCount = cxt.getLKPFlowCount();
    }
  }
  /**
   * Update progress listener after executing actions
  **/
  public void postStateChangePhaseLinkActions()
  {
    m_oListener.addBytes( Math.max( 0, m_nCurrentPhaseFlowCount - m_nActionsExecuted )*OiifwActionsPhaseWCDE.getActionSize() );
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
  }

  // Similar to state change actions but these actions get executed during phase 2
  /**
   *
   * @exception OiilActionException, OiifbCancelException, OiisVarSettingException
  **/
  public void stateChangePhase2Actions() throws OiilActionException, OiifbCancelException, OiisVarSettingException
  {

  }

  public void preStateChangePhase2Actions()
  {
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
    OiisCompContext cxt = m_myCompInstall.getContext();
    if ( cxt != null )
    {
      m_nCurrentPhaseFlowCount = cxt.getIP2FlowCount();
    }
  }
  /**
   * Update progress listener after executing actions
  **/
  public void postStateChangePhase2Actions()
  {
    m_oListener.addBytes( Math.max( 0, m_nCurrentPhaseFlowCount - m_nActionsExecuted )*OiifwActionsPhaseWCDE.getActionSize() );
    m_nActionsExecuted = 0;
    m_nCurrentPhaseFlowCount = 0;
  }

  public OiisCompInstallation getCompInstall()
  {
    return m_myCompInstall;
  }

  public OiicPullSession getInstallSession()
  {
    return m_pullSession;
  }

  protected void doAction(OiiiLibraryID lid, String actionName, Vector inputs) throws OiilActionException, OiifbCancelException
  {
    OiilExceptionHandler[] actionExcHandlerArr = null;
    doAction(lid, actionName, inputs, actionExcHandlerArr);
  }

  protected void doAction(OiiiLibraryID lid, String actionName, Vector inputs, OiilExceptionHandler[] actionExcHandlerArr)
          throws OiilActionException, OiifbCancelException
  {
    boolean installFlag = true;
    boolean deinstallFlag = true;
    doAction(lid, actionName, inputs, actionExcHandlerArr, installFlag, deinstallFlag);
  }

  /**
   * Method to be called when we need to execute actions.
   * The copyGroup and copyDllGroup actions of the fileActions library are
   * handled per file group; the clone flag follows the install flag.
  **/
  protected void doAction(OiiiLibraryID lid, String actionName, Vector inputs, OiilExceptionHandler[] actionExcHandlerArr,
                          boolean installFlag, boolean deinstallFlag) 
                          throws OiilActionException, OiifbCancelException
  {

    doAction(lid,actionName,inputs,actionExcHandlerArr, installFlag, deinstallFlag, installFlag);
  }

  protected void doAction( OiiiLibraryID lid, String actionName, Vector inputs, OiilExceptionHandler[] actionExcHandlerArr,
                           boolean installFlag, boolean deinstallFlag, boolean cloneFlag)
          throws OiilActionException, OiifbCancelException
  {
    // To Check if User has cancelAction initiated
    OiifbProgressControl progCtrl = m_pullSession.getActionsPhaseWCDE().getProgressControl();
    long lTime = 0;

    if (OiixDebug.PRINT_MEMORY)
    {
      lTime = System.currentTimeMillis();
      OiixDebug.printMemory("ACTION:START:" + actionName, lTime);
    }

    if (!progCtrl.canContinue())
    {
      // The cancel condition must be a Boolean. true cancels the whole session, false only the
      // current part.
      boolean cancelSession = ((Boolean)(progCtrl.getCancelCondition())).booleanValue();
      String exStr = OiixResourceBundle.getString("S_USER_CANCEL");
      throw new OiifbCancelException(exStr, cancelSession);
    }


    // If the library is disabled using a system property, then do not execute it
    if( System.getProperty( "oracle.installer." + lid.getName(), "true" ).equals( "false" ))
    {
      return;
    }

    // The finalClusterSetup action is only a marker action, so there is no work to do
    if( lid.getName().equalsIgnoreCase( "fileActions" ) && actionName.equalsIgnoreCase( "finalClusterSetup" ))
    {
      return;
    }

    // Finally process the actions
    // First Check if it is a file group
    boolean bProceedWithActions = false;

    // Only copyGroup and copyDllGroup of fileActions are sent to the file-group path. All other
    // actions go straight to doActionImpl.
    if( lid.getName().equalsIgnoreCase( "fileActions" ) &&
       ( actionName.equals( "copyGroup" ) || actionName.equals( "copyDllGroup" ) ))
    {
      bProceedWithActions = true;

    }
    if( bProceedWithActions )
    {
 
         // First unravel the parameters
        if( !actionName.equals( "copyLangGroup" ))
          {


            boolean isDllCp    = actionName.equals( "copyDllGroup" );

            boolean bLoadFileGroup   = true;
  
            // Get the stage comp inventory entry of the component
            OiiiStageCompInvEntry sc  = null;

            if (m_pullSession.isInstallMode())
            {
              sc = m_myCompInstall.getStageCompInvEntry();
            }
            else
            {
              OiiiStageInventory stageInv = m_pullSession.getSourceAccess().getStageInventory();
              sc = stageInv.getStageCompInvEntry(m_myCompInstall.getCompInstallID());
            }

            // If the component version needed is a later one, then of course it needs the file
            // group to be loaded
            if( !sc.isStageVersionPreX( "2.2.0.2.0" )  )
            {
              bLoadFileGroup = true;
            }

            _logger.finest( "Within copyGroup" );
            String gpName = (String) OiilActionInputElement.getNamedParam( inputs, "copyGroup" );
            // A group name missing from the file map copies nothing and raises no error.
            OiisFileGroup fg = m_myCompInstall.getFileMap().getFileGroup( gpName );
            if (fg != null)
            {
                boolean grpArchive = isGroupArchived(fg, sc);
                copyGroupAction( lid, fg, inputs, actionExcHandlerArr, installFlag, deinstallFlag,
                                 cloneFlag,isDllCp, grpArchive, getCompDiskNumber( sc ), bLoadFileGroup );
            }
          }

    }
    else
    {
      // Indicate that we want the implicit arguments
      if (inputs != null)
      {
        // The progress listener is appended to the caller's own vector, so the caller sees this
        // element afterwards.
        OiilActionInputElement aie = new OiilActionInputElement("ProgressListener", m_oListener);

        aie.setImplicit(true);

        inputs.addElement(aie);
      }

      doActionImpl( lid, actionName, inputs, actionExcHandlerArr, installFlag, deinstallFlag, cloneFlag );
    }

    // To Check if User has cancelAction initiated
    if (!progCtrl.canContinue() )
    {
      boolean cancelSession = ((Boolean)(progCtrl.getCancelCondition())).booleanValue();
      String exStr = OiixResourceBundle.getString("S_USER_CANCEL");
      throw new OiifbCancelException(exStr, cancelSession);
    }

    if (OiixDebug.PRINT_MEMORY)
    {
      lTime = System.currentTimeMillis();
      OiixDebug.printMemory("ACTION:END:" + actionName, lTime);
    }
  }


  protected void copyGroup( String groupName ) throws OiilActionException, OiifbCancelException
  {

     OiicPullSession m_pullSession = this.m_pullSession;
     OiiiLibraryID fileLibID = OiicPullSession.getCurrentPlatformFileLibraryID();
     Vector inputs = new Vector();
     OiilActionInputElement aie = null;
     aie = new OiilActionInputElement( "copyGroup", groupName );
     inputs.addElement( aie );
     doAction( fileLibID, "copyGroup", inputs );
  }


  /**
   *  Copies a file group. The copy action is invoked separately for the default
   *  entries and for each relevant language and platform set of the group.
  **/
  protected void copyGroupAction( OiiiLibraryID lid,  OiisFileGroup fg, Vector inputs, 
                                  OiilExceptionHandler[] actionExcHandlerArr, boolean installFlag, boolean deinstallFlag, boolean cloneFlag,
                                  boolean isDllGroup, boolean isGroupArchived, int nDiskNumber, boolean bLoadFileGroup ) 
                                        throws OiilActionException, OiifbCancelException
  {
    // Flag to see if we need to generate RAC files or not during the actions
    boolean bGenerateRACFileList = false;

    if (fg.isNewStyleGroup())
    {
      // Get all the languages of the installation and compute the relant langset
      Vector relLangSets = null;
      Vector compLangs = m_myCompInstall.getLanguages();
      _logger.finest("List of languages for the component is : " + compLangs.toString());
      relLangSets = fg.getRelevantLangSetList(compLangs, false);
      //Compute the relvant plat set, we need to pass this to the library
      Vector relPlatSets = fg.getRelevantPlatSetList();

      int numLS = relLangSets.size();
      int numPS = relPlatSets.size();

      OiiiStageCompInvEntry sc  = null;

      if (m_pullSession.isInstallMode())
      {
        sc = m_myCompInstall.getStageCompInvEntry();
      }
      else
      {
        OiiiStageInventory stageInv = m_pullSession.getSourceAccess().getStageInventory();
        sc = stageInv.getStageCompInvEntry(m_myCompInstall.getCompInstallID());
      }

      // The default entries need to be copied only one  so process them first
      Vector vDefEntries = fg.getDefaultEntries();

      if (vDefEntries != null)
      {

         // On an install from disks, the component's disk must be mounted before each copy. Other
         // session modes return at once from ensureValidDisk.
         if (m_pullSession.isInstallMode())
           ensureValidDisk(nDiskNumber);

        // The default-entry call gets a shallow copy of the vector. Per-set calls below get
        // element-by-element clones, so the added elements and any changes stay out of the
        // caller's inputs.
        Vector inputsCopy = (Vector) inputs.clone();

        if (isGroupArchived)
        {
          String sGroup = fg.getJarName() + ".jar";
          _logger.finer("calling CopyGroupAction for default Group :" + sGroup);

          copyGroupActionInner(sGroup, vDefEntries, lid, inputsCopy, actionExcHandlerArr, installFlag, deinstallFlag,
                               cloneFlag,isDllGroup, true,true);

        }
        else
        {
          String relLoc =fg.getGroupLocation();

          copyExpandedGroupActionInner( relLoc, vDefEntries, lid, inputsCopy, actionExcHandlerArr, installFlag, deinstallFlag,
                                             cloneFlag,isDllGroup );
        }
      }

      _logger.finer("Number of LangSets :" + numLS);
      // Iterate over all langSets
      for (int i = 0; i < numLS; i++)
      {
        int lsInd = ((Integer) relLangSets.elementAt(i)).intValue();



        // Now Iterate over all platset
        for (int j = 0; j < numPS; j++)
        {
          if (m_pullSession.isInstallMode())
            ensureValidDisk(nDiskNumber);

          int psInd = ((Integer) relPlatSets.elementAt(j)).intValue();

          if (fg.containsFileEntriesForLangPlat(lsInd, psInd))
          {
            // Archive name for one language/platform set, e.g. jar name "grp" with lang set 1 and
            // plat set 0 gives "grp.1.0.jar".
            String groupJarName = fg.getJarName() + "." + lsInd + "." + psInd + ".jar";

            boolean bEntriesLoaded = true;
            Vector gpEntries = null;
            // This branch can never run, because bLoadFileGroup is always true when passed from
            // doAction. If it did run, gpEntries would stay null and the inner call would skip its
            // empty check.
            if ( !bLoadFileGroup && isGroupArchived)
            {
               bEntriesLoaded = true;
            }
            else
            {
               gpEntries = fg.getEntriesForLangPlatSet(lsInd, psInd);
               bEntriesLoaded = gpEntries != null;
            }

            if (bEntriesLoaded)
            {
              Vector inputsCopy = getParamVectorClone(inputs);

              if (isGroupArchived)
              {
                _logger.finest("Within copyGroupAction : isGroupArchived is true");

                copyGroupActionInner( groupJarName, gpEntries, lid, inputsCopy, actionExcHandlerArr, installFlag, deinstallFlag,
                                      cloneFlag,isDllGroup,bLoadFileGroup,false);

              }
              else
              {
                _logger.finest("Within copyGroupAction : isGroupArchived is false");

                String groupRelLoc = fg.getGroupLocation();

                _logger.finest("Within copyGroupAction : groupRelLoc is " + groupRelLoc);

                copyExpandedGroupActionInner( groupRelLoc, gpEntries, lid, inputsCopy,
                                              actionExcHandlerArr, installFlag, deinstallFlag, cloneFlag,isDllGroup );
              }
              // Free the loaded entries
              if(gpEntries != null)
              {
                fg.unloadFileEntries(lsInd,psInd);
              }
            }
          }
        }
      }
      
      // No longer needed here
      fg.unloadFileEntries();
    }
    else
    {
      String groupJarName = fg.getJarName() + ".jar";
      // If we are using old file group style, then we always have file entries
      Vector gpEntries =  fg.getEntries();

      // Old-style groups pass the caller's inputs without copying, so the added elements stay in
      // that vector.
      copyGroupActionInner( groupJarName, gpEntries, lid, inputs, actionExcHandlerArr, installFlag, deinstallFlag,
                           cloneFlag,isDllGroup,true,false );
    }
  }


  protected void copyGroupActionInner( String groupJarName, Vector gpEntries, OiiiLibraryID lid, Vector inputs,
                                       OiilExceptionHandler[] actionExcHandlerArr, boolean installFlag, boolean deinstallFlag, 
                                       boolean cloneFlag,
                                       boolean isDllGroup, boolean bLoadFileGroup, boolean bDefaultGroup ) throws OiilActionException, OiifbCancelException
  {

    // Check length of Jar file and its entries
    if (gpEntries != null)
    { 
       int numEntries = gpEntries.size();
       if( numEntries < 1 )
       {
         return;
       }
    }

    OiiiCompInstallID myID = (OiiiCompInstallID)m_myCompInstall.getCompInstallID();
    OiiiSourceAccess  sAccess = m_pullSession.getSourceAccess();
    String jarFile = null;

    if (m_pullSession.isInstallMode())
    {
        try
        {
          // The jar is fetched only in install mode. In other modes JarLoc is passed as null.
          jarFile = sAccess.fetchCompFilesJar(myID, groupJarName, null);
        }
        catch (IOException ioe)
        {
          // When loading the group is not required, a jar that cannot be fetched is skipped
          // without telling the user.
          if (!bLoadFileGroup)
          {
            return;
          }
          
          // The exception needs to be looked at and we can put a different 
          // text if the stage needs to be configured.

          if (ioe instanceof SocketException)
          {
            // For an HTTP stage, offer the user a retry
            if (sAccess.isHttpStage())
            {
              _logger.info( ioe.getMessage());
              boolean bRetry = showErrorDlg( OiixResourceBundle.getString("S_HTTP_COPY_FAILS_DUE_TO_SOCKET_EXCEPTION"));
              
              if (bRetry)
              {
                // A retry calls this method again with the same inputs, which have not been
                // changed yet at this point. Each retry adds one stack frame.
                copyGroupActionInner( groupJarName, gpEntries, lid, inputs, actionExcHandlerArr, installFlag, deinstallFlag,
                                      cloneFlag,isDllGroup,bLoadFileGroup, bDefaultGroup );
                return;
              }
              else
              {
                // handleException always throws for the two cancel answers. For any other answer
                // control falls through, and the action runs with a null JarLoc.
                handleException(ioe.getMessage());
              }
            }
            else
            {
              handleException(ioe.getMessage());
            }
          }
          else
          {
            handleException(ioe.getMessage());
          }
        }
    }



    String actionName = "copyGroupFromJar";

    OiilActionInputElement aie = new OiilActionInputElement("JarLoc", jarFile);

    inputs.addElement(aie);

    // Pass in the group entries as well
    aie = new OiilActionInputElement("gpEntries", gpEntries);

    inputs.addElement(aie);
    // The implicit arguments will be filled in by the doActionImpl
    // just add them in

    aie = new OiilActionInputElement("installSession");
    inputs.addElement(aie);
    
    aie = new OiilActionInputElement("compInstallation");
    inputs.addElement(aie);


    aie = new OiilActionInputElement("DllGroup",OiixUtilityOps.booleanValueOf(isDllGroup));
    inputs.addElement(aie);

    aie = new OiilActionInputElement("DefaultGroup",OiixUtilityOps.booleanValueOf(bDefaultGroup));
    aie.setImplicit(true);
    inputs.addElement(aie);


    // Indicate that we want the implicit arguments
    aie = new OiilActionInputElement("ProgressListener", m_oListener);


    aie.setImplicit(true);


    inputs.addElement(aie);

    doActionImpl( lid, actionName, inputs, actionExcHandlerArr, installFlag, deinstallFlag, cloneFlag );
    // The fetched jar is released only after the action returns normally. If the action throws a
    // cancel, it is not released here.
    if (m_pullSession.isInstallMode())
    {
      sAccess.releaseCompFilesJar(myID, jarFile);
    }
  }



  protected void copyExpandedGroupActionInner( String groupRelLoc,
                                               Vector gpEntries,
                                               OiiiLibraryID lid,
                                               Vector inputs, 
                                               OiilExceptionHandler[] actionExcHandlerArr,
                                               boolean installFlag, 
                                               boolean deinstallFlag, 
                                               boolean cloneFlag,
                                               boolean isDllGroup) 
                  throws OiilActionException, OiifbCancelException
  {

    // Nothing to copy for an empty group
    int numEntries = gpEntries.size();
    if( numEntries < 1 )
    {
      return;
    }

    OiiiCompInstallID myID = (OiiiCompInstallID) m_myCompInstall.getCompInstallID();
    OiiiSourceAccess  sAccess = m_pullSession.getSourceAccess();

    String actionName = "copyExpandedGroup";

    // Modify parameters
    OiilActionInputElement aie = new OiilActionInputElement("groupRelLoc", groupRelLoc);

    inputs.addElement(aie);

    // Pass in the group entries as well
    aie = new OiilActionInputElement("gpEntries", gpEntries);

    inputs.addElement(aie);

    // The implicit arguments will be filled in by the doActionImpl
    // just add them in

    aie = new OiilActionInputElement("installSession");
    inputs.addElement(aie);
    aie = new OiilActionInputElement("compInstallation");
    inputs.addElement(aie);

    aie = new OiilActionInputElement("DllGroup",OiixUtilityOps.booleanValueOf(isDllGroup));
    inputs.addElement(aie);

    // Indicate that we want the implicit arguments
    aie = new OiilActionInputElement("ProgressListener", m_oListener);

    aie.setImplicit(true);

    inputs.addElement(aie);


      _logger.finest("Within copyExpandedGroupActionInner : about to do doActionImpl");
      doActionImpl( lid, actionName, inputs, actionExcHandlerArr, installFlag, deinstallFlag, cloneFlag );
  }
  
  /* This method does lookup in the current Library repository
   * and gets the required Action object.
   */
  private OiilAction getAction(String actionName, OiisActionLibLoader lLoader) throws OiifbCancelException
  {
    OiilAction action      = null;
    boolean    tryAgain    = false;
    String     errMsg      = null;

    OiiiLibraryID  lid = lLoader.getLibraryID();
    do
    {
      tryAgain = false;
      try
      {
        // The loop repeats only when the user picks retry in the load-error dialog. A failed
        // dialog or any other exception ends the loop with action possibly null.
        action = lLoader.getAction(actionName, OiixPlatform.getCurrentPlatform());

        if (action == null)
        {
          _logger.warning("Action object created is NULL");
          throw new IOException(OiixResourceBundle.getString("S_ACTION_UNAVAILABLE"));
        }
      }
      catch (IOException ioe)
      {
        _logger.warning(StringUtil.getStackTrace(ioe));
        try
        {
          errMsg = OiixResourceBundle.getString("S_ERROR_LOADING", new String[]{lid.getName()});
          _logger.warning(ioe.getMessage());

          tryAgain = showErrorDlg(errMsg);
        }
        catch(OiifbCancelException ce)
        {
          throw ce;
        }
        catch(Exception e)
        {
            _logger.finest(StringUtil.getStackTrace(e));
        }
      }
      catch (Exception e)
      {
          _logger.warning(OiixResourceBundle.getString("S_EXCEPTION_NOT_FOUND") +
                                                                actionName + OiixResourceBundle.getString("S_IN_LIBRARY") + lid);
          _logger.finest(StringUtil.getStackTrace(e));
          handleException(e.getMessage());
      }
    }while(tryAgain);

    return action;
  }

  protected void doActionImpl( OiiiLibraryID lid, String actionName, Vector inputs,
                               OiilExceptionHandler[] actionExcHandlerArr, boolean installFlag, 
                               boolean deinstallFlag, boolean cloneFlag )
          throws OiilActionException, OiifbCancelException
  {
    OiilAction action      = null;
    boolean    ignore      = false;
    long       lTime       = 0;
    int        actionMode = NORMAL;

    String sDbgMsg = null;
    if (OiixDebug.PRINT_VERBOSETIME)
    {
      sDbgMsg = ACTIONSTART_PREFIX + m_sCurCompName + ACTION_MSGDELIM + actionName;
      lTime = System.currentTimeMillis();
    }

    // If the action should not be run on the current platform, bail out
    if (lid.getPlatforms().size() != 0 && !lid.forPlatform(OiixPlatform.getCurrentPlatform()) )
    {
      if ( m_nCurrentPhaseFlowCount>0 )
      {
        m_oListener.addBytes( OiifwActionsPhaseWCDE.getActionSize() );
        m_nActionsExecuted++;
      }
      return;
    }


    OiiiCompInstallID myID = null;
    OiisActionLibLoader lLoader = null;


    // Add the SessionInterfaces implicit Library argument
    inputs = OiilActionInputElement.addImplicitArg(inputs, m_instTimeSession, "installSession");

    // Add the implicit compInstallation argument if we are doing a install
    if (m_myCompInstall != null)
    {
      myID = (OiiiCompInstallID)m_myCompInstall.getCompInstallID();

      // Add the Component Installation's implicit Library argument
      inputs  = OiilActionInputElement.addImplicitArg(inputs, m_myCompInstall, "compInstallation");
    }

    // Add the Progress Listener implicit argument
    inputs = OiilActionInputElement.addImplicitArg(inputs, m_oListener, "ProgressListener");

    // Add the component name and version.

    inputs = OiilActionInputElement.addImplicitArg(inputs, m_sCurCompName, "ComponentName");

    inputs = OiilActionInputElement.addImplicitArg(inputs, m_sCurCompVersion, "ComponentVersion");

    // For cluster support, add the list of remote nodes to the inputs.
    String[] remoteNodes = 
            (String[]) m_instTimeSession.getSessionContext().getVarValue("REMOTE_NODES");
    if (null != remoteNodes && remoteNodes.length > 0)
    {
        inputs = OiilActionInputElement.addImplicitArg(inputs, remoteNodes, "remoteNodes");
    }    

    // Use the home index of the component when the session provides one
    int homeIndex = m_instTimeSession.getOHIndex();
    // With a component and a pull session, the component's own home index replaces the session's
    // home index.
    if (myID != null && m_instTimeSession instanceof OiicPullSession)
    {
       homeIndex = ((OiicPullSession)m_instTimeSession).getHomeIndex(myID);
    }


    try
    {
        // The action still needs to know the index of the stagehome it needs
        lLoader = m_instTimeSession.getActionLibLoader(myID, lid, homeIndex);
        if (lLoader == null)
        {
          throw new IOException(OiixResourceBundle.getString("S_LOADER_NOT_FOUND"));
        }
     }
      catch (IOException ioe)
      {
        _logger.finest(StringUtil.getStackTrace(ioe));
        // handleException returns only when the user picks neither cancel. lLoader is then null
        // and the next line throws a NullPointerException.
        handleException(ioe.getMessage());
      }

    toLog(lLoader.getLibraryID(), actionName, inputs);


      // Check the availability of the action on the current platform

      if(!lLoader.isActionAvailable(actionName,OiixPlatform.getCurrentPlatform()))
      {
          StringBuffer sb = new StringBuffer();
          sb.append(OiixResourceBundle.getString("S_ACTION"));
          sb.append(" '").append(actionName).append("' " );
          sb.append("from library '");
          sb.append(lid.getName()).append(lid.getVersion()).append("' ");
          sb.append("is not supported on the current platform '");
          sb.append(OiixPlatform.getCurrentPlatformCommonNameEx());
          sb.append(" ' . This action is skipped on the current platform. ");
          String debugMsg = "If this is an error, fix the library to support the" +
                            "\tcurrent platform and update the shiphome. It is best practice to define the libraries support ALL_PLATFORMS, UNIX or Windows. It is not advisable to list specific platforms except in exception cases.";

          _logger.info( sb.toString()+debugMsg);

           if ( m_nCurrentPhaseFlowCount>0 )
            {
              m_oListener.addBytes( OiifwActionsPhaseWCDE.getActionSize() );
              m_nActionsExecuted++;
            }
           return;
      }

    action = getAction(actionName,lLoader);

    // actionMode is always NORMAL here, so the SIMULATE and RESUME branches never run.
    if ( actionMode == SIMULATE )
    {
      // Only print out arguments
      // No harm in repeated calls to the library
      _logger.info(action.getDescription(inputs));
    }
    else if( actionMode == RESUME )
    {
      return;
    }
    else {
      Vector logObjects   = new Vector();
      Vector backupObjects = new Vector();


      // CALL THE ACTION
      ignore = doActionWithException(actionName, action, inputs, installFlag, cloneFlag, actionExcHandlerArr, logObjects, backupObjects);

      // Log the action only if we are not doing a clone, the action was not ignored
      // and it belongs to a component
      if ((!m_instTimeSession.isCloneMode()) && (!ignore) &&
          (myID != null))
      {
        int nSize = inputs.size();

        if (nSize > 0)
        {
          // This removes the last element, which here is the progress listener added to the end,
          // before the log entry is built.
          inputs.removeElementAt(nSize - 1);
        }

        inputs = OiilActionInputElement.nullImplicitArg(inputs);

        // Leave the group entries out of the logged inputs
        inputs = processInputsForGroupElements(lid, actionName, inputs);

        // Logged values are rewritten so that Oracle home paths show as %ORACLE_HOME%.
        parameterizeLogValues(inputs);
        parameterizeLogValues(logObjects);

        OiiolActionLogEntry ale = new OiiolActionLogEntry(lid, actionName, inputs, logObjects, backupObjects,
                                                          installFlag, deinstallFlag);

        try {
          if (null == m_pullSession)
          {
            _logger.warning("m_pullSession is null");
          }
          else if (null ==  m_pullSession.getActionsPhaseWCDE())
          {
            _logger.warning("installActionsPhase is null");
          }

          // The null checks above only log a warning; a null session here still throws.
          m_pullSession.getActionsPhaseWCDE().addLogEntry(myID, ale);
        }
        catch (IOException ioe)
        {
          _logger.warning(StringUtil.getStackTrace(ioe));
        }
      }
    }

    if (OiixDebug.PRINT_VERBOSETIME)
    {
      long lCurTime = System.currentTimeMillis();

      OiixDebug.printTimeMsg(sDbgMsg, (lCurTime - lTime));
    }
  }

  private void parameterizeLogValues(Vector vInputs)
  {
    final int nSize = vInputs.size();

    for (int i = 0; i < nSize; i++)
    {
      Object oInput = vInputs.elementAt(i);

      if (oInput instanceof OiilActionInputElement)
      {
        OiilActionInputElement oElem = (OiilActionInputElement)oInput;

        if (!oElem.isImplicit())
        {
          _logger.finest("Parameterizing : " + oElem.getParamName());
          _logger.finest("Log Value : " + oElem.getLogValue());

          Object oValue = oElem.getObject();

          if (null != oValue)
          {
            if (oElem.isSecure())
            {
              oValue = OiixResourceBundle.getString(OiisVariable.LOG_VAR_PROTECTED_RESOURCE);
            }

            _logger.finest("Value : " + oValue);

            parameterize(oElem);
          }
        }
      }
      else if (oInput instanceof Vector)
      {
        Vector vObjects = (Vector)oInput;

        final int nLogObjCount = vObjects.size();

        for (int j = 0; j < nLogObjCount; j++)
        {
          Object oLogObj = vObjects.elementAt(j);

          if (oLogObj instanceof OiilActionInputElement)
          {
            parameterize((OiilActionInputElement)oLogObj);
          }
          else if(isPrimitiveType(oLogObj))
          {
          	// A string log object is replaced in place by its parameterized form.
          	vObjects.setElementAt(parameterizeOldValue(oLogObj) , j);
          }
        }
      }
      else if (isPrimitiveType(oInput))
      {
   		vInputs.setElementAt(parameterizeOldValue(oInput) , i);
   	  }    	
    }
  }

  private static boolean isPrimitiveType(Object obj)
  {
    if(obj != null)
    {
      return obj instanceof String;
    }
    return false;

  }

  private void parameterize(OiilActionInputElement oElem)
  {
    Object val  = oElem.getObject();

    if (val instanceof String[])
    {
      String[] saArgValues = (String[])val;

      int nNumValues = saArgValues.length;

      String[] newValues = new String[nNumValues];

      for (int j = 0; j < nNumValues; j++)
      {
        // Each array element is parameterized on its own, so the Oracle home is replaced wherever
        // it appears.
        newValues[j] = parameterizeArgument(saArgValues[j], m_myCompInstall.getContext());
      }

      // Set the new object
      oElem.setObject(newValues);

      // Log the new Log value instead of the log value provided to us by the action implementor
      if (oElem.isSecure())
      {
        _logger.finest("Parameterized log value : " + OiixResourceBundle.getString(OiisVariable.LOG_VAR_PROTECTED_RESOURCE));
      }
      else
      {
        // Only the array reference is logged, not its contents.
        _logger.finest("Parameterized log value : " + newValues);
      }
    }
    else if(isPrimitiveType(val))
    {
    	parameterizeValue(oElem);
    }
  }

  private String parameterizeOldValue(Object obj)
  {
  	String val = obj.toString();
  	val = OiisIdentifierOps.parameterizeString(val, m_myCompInstall.getContext());
  	_logger.finest("Parameterized log value : " + val);
  	return val;
  }

  private void parameterizeValue(OiilActionInputElement oElem)
  {
      String val = oElem.getLogValue();

      // A log value that already has a % was parameterized by the action and is kept as is.
      // Otherwise the raw object is parameterized.
      if (!isParameterized(val))
      {
          val = oElem.getObject().toString();
          val = OiisIdentifierOps.parameterizeString(val, m_myCompInstall.getContext());
      }

      if (!oElem.isSecure())
      {
          // Log the new Log value instead of the log value provided to us by the action implementor
          _logger.finest("Parameterized log value : " + val);
      }
      oElem.setObject(val);
  }
  
  // The logged values carry the %ORACLE_HOME% string instead of the value of the ORACLE_HOME variable.
  private String parameterizeArgument(String sArg, OiisCompContext oContext)
  {
      OiisVariable oOHVar = oContext.getVariable("ORACLE_HOME");

	    String sArgBuf = sArg;

      if (oOHVar != null)
      {
          String sOHValue = oOHVar.getValue().toString();
          String sVarName = "ORACLE_HOME";
          String sSub = '%' + sVarName + '%';

          // Every plain occurrence of the Oracle home value becomes %ORACLE_HOME%, e.g.
          // "C:\oh\bin" gives "%ORACLE_HOME%\bin".
          sArgBuf = OiisIdentifierOps.replaceAll(sArg, sOHValue, sSub);

          // We need to process both types of cases.
          // We could be using the oracle home on windows in which case the backslashes are unescaped or could be escaped
          // We use the orig one to create the escaped one if it exists.

          // -3 is the Windows platform group
          if( OiixPlatform.isPlatInGroup( -3, OiixPlatform.getCurrentPlatform()) )
          {

            if( m_sEscapedWinOH == null )
            {
              // Create a value that is of the form a\\c
              m_sEscapedWinOH = OiisIdentifierOps.replaceAll( sOHValue, "\\", "\\\\" );
            }
            sArgBuf = OiisIdentifierOps.replaceAll( sArgBuf, m_sEscapedWinOH, sSub);
          }

      }
      return OiisIdentifierOps.parameterizeString(sArgBuf, oContext);
  }

  /*
   * Copies the elements of the inputs Vector to a new Vector
   *
   */
  private Vector getParamVectorClone(Vector inputs)
  {
    int size = inputs.size();
    Vector clonedVector = new Vector(size);
    // Each element is cloned so the original inputs stay unchanged
    for (int i = 0; i < size; i++)
    {
      OiilActionInputElement oElem = (OiilActionInputElement)inputs.elementAt(i);
      // Each element must be an OiilActionInputElement, or the cast throws a ClassCastException.
      clonedVector.add(oElem.clone());
    }
    return clonedVector;
  }

  /** Routine to do the action with all the exceptions handling details
   *
   *  @param : actionName : Name of the action
   *  @param : action : Object representing the action
   *  @param : inputs : The Vector containing OiilActionInputElements
   *  @param : installFlag : Boolean flag to check if the action has installation actions
   *  @param : cloneFlag : Boolean to indicate if the action is run in clone mode
   *  @param : actionExcHandlerArr :
   *  @return : A boolean indicating if user selected ignore mode
  **/

  protected boolean doActionWithException( String actionName,
                                        OiilAction action,
                                        Vector inputs,
                                        boolean installFlag,
                                        boolean cloneFlag,
                                        OiilExceptionHandler[] actionExcHandlerArr,
                                        Vector logObjects,
                                        Vector backupObjects)
          throws OiifbCancelException
  {
    boolean retry       = false;
    boolean ignore      = false;

    boolean bSuppressIgnore = DefaultOraparamIni.isSuppressIgnoreWarnings();

    do
    {

      retry = false;
      try
      {
        // The action runs only when the flag for the current mode is set: installFlag outside
        // clone mode, cloneFlag inside it. Otherwise nothing runs, but the action still counts
        // toward progress and is still logged unless ignored.
        if ( (installFlag && !m_instTimeSession.isCloneMode())
              || (cloneFlag && m_instTimeSession.isCloneMode()))
        {

          if (action == null)
          {
            _logger.warning("Action object created is NULL");
          }

         	  try
              {
                if (m_instTimeSession.inRollbackMode())
                {
                  action.saveAndInstallAction(inputs, logObjects,
                                         backupObjects);
                }
                else if (m_instTimeSession.isCloneMode())
                {
                  // During Clone mode, the action can implement the clone interface.
                  if (action instanceof OiilActionCloneCapable)
                  {
                    ((OiilActionCloneCapable)action).cloneAction(inputs, logObjects);
                  }
                  else
                  {
                    // Log an alert if the action does not implement clone
                    String sDesc = OiixResourceBundle.getString( "S_ACTION_SKIPPED_AT_CLONE", new String[] { actionName } );
                    String sMsg  = OiixResourceBundle.getString("S_LOG_ALERT_WARNING") + " " + sDesc;
                    _logger.info(sMsg);
                  }
                }
                else
                {
                  action.installAction(inputs, logObjects);
                }
              }
              catch (RuntimeException re)
              {
                _logger.finest(StringUtil.getStackTrace(re));
                // If exception has not thrown out any message, then replace it with
                // an standard message
                String exMsg = re.getMessage();
                if (exMsg == null) {
                  exMsg = OiixResourceBundle.getString("S_UNCAUGHT_RUNTIME_ACTION");
                }
                // Any runtime exception from the action becomes an OiilActionException named
                // UNCAUGHT_RUNTIME with severity -1, so it goes through the same handler lookup.
                // Severity -1 also hides the ignore button in the fallback dialog below.
                throw new OiilActionException(UNCAUGHT_RUNTIME_EX_NAME, exMsg, -1);
              }
        } // End of Install action part
      }
      catch (OiilActionException ae)
      {
        /** Begin Logging **/
        StringBuffer sb = new StringBuffer();
        sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_ACTION"));
        sb.append(actionName);
        sb.append(_ls);
        sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_NAME"));
        sb.append(ae.getExceptionName());
        sb.append(_ls);
        sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_STRING"));
        sb.append(ae.getExceptionString());
        sb.append(_ls);
        sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_SEVERITY"));
        sb.append(ae.getExceptionSeverity());
        _logger.info(sb.toString());

        sb = new StringBuffer();
        

        /** Begin Execution of Exception Handlers --- Only take care of OiilActionExceptionHandler **/
        _logger.finest("ACTION EXCEPTION CATCH BLOCK");

        String excName = ae.getExceptionName();
        _logger.finest("EXCNAME :" + excName);

        int index = -1;
        if (actionExcHandlerArr != null)
        {
          _logger.finest("NON NULL EXC HANDLER ARR");

          for (index = 0; index < actionExcHandlerArr.length; index++)
          {
            OiilExceptionHandler exHndlr = actionExcHandlerArr[index];
            if (exHndlr != null)
            {
             _logger.finest("Value at index " + index + " " + exHndlr.getHandlerIntlName());
             // The exception name must match the handler's internal name exactly. The first match
             // wins.
             if (excName.equals(exHndlr.getHandlerIntlName()))
             {
              _logger.finest("THE CLASS NAME IS : " + exHndlr.getClass().getName());

              if (exHndlr instanceof OiilExceptionFailure)
              {
                sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_HANDLING_FAIL"));
                _logger.finest("Exception failure case");
                int button_ops =  0;
                // The cancel handler gets buttons 1|2. Its result 1 cancels the session, 2 cancels
                // only this part, and 8 exits the process.
                button_ops |= 1;
                button_ops |= 2;

                String instMsg = ae.getMessage();
                String userMsg = ((OiilExceptionFailure)exHndlr).getFailMsg();

                OiicInstallCancelHandler actionDlg = OiicSessionInterfaceManager.getInterfaceManager()
                          .getInstallCancelHandler(button_ops,(!StringUtil.isNullOrEmpty(userMsg)
                                                               && !userMsg.equals("null") ? userMsg : instMsg),
                                                                 0);

                int userInput = ((OiicInstallCancelHandler)actionDlg).doCancelOperation(true);

                switch (userInput)
                {
                  case 1:
                  {
                      sb.append(OiixResourceBundle.getString("S_LOG_USER_SELECTED_STOPALL"));
                      _logger.info(sb.toString());

                      throw new OiifbCancelException(ae.getMessage(), true);
                  }
                  case 2:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_USER_SELECTED_STOPONLY"));
                    _logger.info(sb.toString());
                    throw new OiifbCancelException(ae.getMessage(), false);
                  }
                  case 8:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_USER_SELECTED_STOPALL"));
                    _logger.info(sb.toString());

                    OiicExitOps.getExitOps().exit();
                    break;
                  }
                }
                // After a Failure handler, the loop stops and nothing is retried or ignored.
                // Control only comes back here when the dialog result matched no case.
                break;
              }
              else if (exHndlr instanceof OiilExceptionContinue)
              {
                sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_HANDLING_IGNORE"));
                ignore = true;
                break;
              }
              else if (exHndlr instanceof OiilExceptionDlg)
              {
                sb.append(OiixResourceBundle.getString("S_LOG_EXCEPTION_HANDLING_OPTIONS"));
                int button_ops =  0;
                if (((OiilExceptionDlg)exHndlr).getRetry())
                {
                  button_ops |= 2;
                  sb.append(OiixResourceBundle.getString("S_LOG_RETRY1"));
                }
                if (((OiilExceptionDlg)exHndlr).getContinue())
                {
                  sb.append(OiixResourceBundle.getString("S_LOG_IGNORE1"));
                  button_ops |= 4;
                }

                // If none of them are there then bydefault set the button ops to both to be safe
                if (button_ops == 0)
                {
                  button_ops |= 2;
                  button_ops |= 4;
                  _logger.finest("Button OPS was 0 so being made 3 ");
                }

                // This defaults to 4 (ignore), which is the outcome when the dialog is suppressed.
                int userInput = 4;

                /* Determine the user message to be displayed */

                // Installer Oriented Mesage
                String instMsg = ae.getMessage();
                // User Specified message
                String userMsg = ((OiilExceptionDlg)exHndlr).getErrMsg();

                // With suppress-ignore warnings on, any dialog that offers ignore is skipped.
                // userInput stays 4, so the error is ignored with only a log line.
                if (bSuppressIgnore && ((button_ops & 4) == 4))
                {
                  // Log a warning instead of asking the user
                  _logger.info("Warning Ignored :" + instMsg);
                }
                else
                {
                  OiifbIRetry actionDlg = OiicSessionInterfaceManager.getInterfaceManager()
                          .getRetryHandler(!StringUtil.isNullOrEmpty(userMsg) && !userMsg.equals("null") ? userMsg : instMsg,
                                           button_ops,
                                           0);
                  boolean isAPIMode = Boolean.getBoolean("oracle.installer.ouiApiMode");

                  // Cancel exits the process through the exit ops only for an interactive, non-API
                  // session.
                  if(!OiicPullSession.isSilentMode() && !isAPIMode)
                  {
                    // Use the exit ops when the user cancels
                    ((OiifjInstallErrorDlg)actionDlg).setExitOnCancel(true);
                  }

                  // In silent mode, mark the installation as not successful
                  if (OiicPullSession.isSilentMode() && !isAPIMode)
                  {
                    // In silent mode, any dialog that offers retry or ignore marks the install
                    // session as not successful, even before the user answers.
                    if( ((button_ops & 4) == 4) 
                       || ((button_ops & 2) == 2) )
                    {
                      OiicInstallTimeSession oSession = OiicSessionInterfaceManager.getInterfaceManager().getSession();
                      if(oSession != null && oSession instanceof OiicInstallSession)
                      {
                        ((OiicInstallSession)oSession).setSuccessfullInstallation(false);
                      }
                    }
                  }
                  
                  userInput = actionDlg.doModal();
                  
                  // Explicitly free the dialog
                  
                  actionDlg = null;
                  
                  // Yields the remaining time to someother process asking for CPU
                  
                  Thread.yield();
                }

                sb.append(_ls);
                sb.append(OiixResourceBundle.getString("S_LOG_USER_CHOICE"));
                switch (userInput)
                {
                  case 2:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_RETRY2"));
                    retry = true;
                    break;
                  }
                  case 4:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_IGNORE2"));
                    ignore = true;
                    break;
                  }
                  case 16:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_USER_SELECTED_STOPALL"));
                    _logger.info(sb.toString());

                    // In API mode, stop-all becomes a session cancel exception instead of exiting
                    // the process.
                    if (Boolean.getBoolean("oracle.installer.ouiApiMode"))
                    {
                      throw new OiifbCancelException(ae.getMessage(), true);
                    }
                    else
                    {
                      OiicExitOps.getExitOps().exit();
                    }
                    break;
                  }
                  case 32:
                  {
                    sb.append(OiixResourceBundle.getString("S_LOG_USER_SELECTED_STOPONLY"));
                    _logger.info(sb.toString());
                    throw new OiifbCancelException(ae.getMessage(), false);
                  }
                }
                _logger.info(sb.toString());
                break;
              }
              // Any matched handler ends the search, so index stays below the length and the
              // fallback dialog is skipped.
              break;
             }
            }
          }
        }

          _logger.finest("Index after the for loop is " + index);
          _logger.finest("New changes ");
          /*
           * If this is the case that we havent found an exception handler than it means
           * that this is a special exception. So display the exception handler.
           *
           */

          if( (index == -1 || index >= actionExcHandlerArr.length) && m_pullSession != null)
          {

            _logger.finest("SPECIAL CASE OF EXC HANDLING");
            int button_ops = 0;
            button_ops =0;
            button_ops |= 2;

            // Retry (2) is always offered. Ignore (4) is added only for errors whose severity is
            // not -1.
            if(ae.getExceptionSeverity()!=-1)
            {
              button_ops |= 4;
            }

            int userInput=0;

            try {

              OiifbIRetry actionDlg = OiicSessionInterfaceManager.getInterfaceManager()
                                                      .getRetryHandler(ae.getMessage(),
                                                                      button_ops,
                                                                      1);
              _logger.finest("Action dialog created");
              // If building or showing the dialog throws, userInput stays 0 and the default case
              // runs, so the action is neither retried nor ignored.
              userInput = actionDlg.doModal();
              actionDlg = null;
              Thread.yield();
            }
            catch (Exception e)
            {
                _logger.finest(StringUtil.getStackTrace(e));
            }

            _logger.finest("after domodal");

            switch (userInput)
            {
              case 2:
              {
                retry = true;
                break;
              }
              case 4:
              {
                // When exit on make failure is requested, exit without asking the user again
                if (Boolean.getBoolean("oracle.installer.handleExitForRegisterForMake") && Boolean.getBoolean("oracle.installer.exitOnMakeFailure"))
                {
                  ignore = false;
                  _logger.info(ae.getMessage());
                  throw new OiifbCancelException(ae.getMessage(), true);
                }
                else
                {
                  ignore = true;
                }
                break;
              }
              case 16:
              {
                throw new OiifbCancelException(ae.getMessage(), true);
              }
              case 32:
              {
                throw new OiifbCancelException(ae.getMessage(), false);
              }
              default:
              {
               _logger.finest("NO VALUE FOR USER INPUT");
              }
            }
          }
      }

    }
    while (retry == true);

    // registerForMake does not count towards the progress
    if ( !actionName.equalsIgnoreCase( "registerForMake" ) &&  m_nCurrentPhaseFlowCount>0 )
    {
      m_oListener.addBytes( OiifwActionsPhaseWCDE.getActionSize() );
    }
    // This counter is incremented even for ignored or skipped actions. The post-phase methods then
    // add bytes only for flow-count slots that were never used, e.g. flow 10 and executed 7 gives
    // 3 times the action size.
    m_nActionsExecuted++;


    // Register created files and directories for deinstall
    if (OiixNextGenUtil.isNextGen()
        && (actionName.equalsIgnoreCase("createDir") || actionName.equalsIgnoreCase("createFile")))
    {
        // This step needs m_myCompInstall and its ORACLE_HOME variable to be set. Any failure
        // while registering for deinstall is rethrown unchecked and ends the action instead of
        // going to a dialog.
        String fileName = null;
        String componentName = m_myCompInstall.getCompInstallID().getName();
        String componentVersion = m_myCompInstall.getCompInstallID().getVersion().getVerString();
        String oraHome = m_myCompInstall.getContext().getVariable("ORACLE_HOME").getValueAsString();
        if (actionName.equalsIgnoreCase("createDir"))
        {
          fileName = (String)retItem(inputs, "destination");
        }
        else if (actionName.equalsIgnoreCase("createFile"))
        {
          fileName = (String)retItem(inputs, "source");
        }
        if (!StringUtil.isNullOrEmpty(fileName))
        {
          Collection<File> files = new ArrayList<File>();
          files.add(new File(fileName));

          try
          {
            DeInstallInfoHelper.getInstance().addExtraFilesToDeInstallInfo(
              new File(oraHome), componentName, componentVersion, files, false);
          }
          catch (Exception ex)
          {
            throw new RuntimeException(ex);
          }
        }
        else
        {
          _logger.warning("The File or Directory created by " + componentName + "_" + componentVersion + " was not registered for deinstall.");

        }
    }

    return ignore;
  }

  private boolean showErrorDlg(String msg)
          throws OiifbCancelException
  {

    // Only retry (2) is offered. Returns true for retry, throws a cancel for 16 (all) or 32 (only
    // this), and false otherwise.
    int button_ops = 2;

    OiifbIRetry actionDlg = OiicSessionInterfaceManager.getInterfaceManager()
                                                      .getRetryHandler(msg,
                                                                      button_ops,
                                                                      0);

    int userInput = actionDlg.doModal();
    actionDlg = null;
    Thread.yield();
    switch (userInput)
    {
      case 2:
      {
        return true;
      }
      case 16:
      {
        throw new OiifbCancelException(msg, true);
      }
    case 32:
    {
      throw new OiifbCancelException(msg, false);
    }

      default:
      {
      }
    }

    return false;
  }
  private int getCompDiskNumber( OiiiStageCompInvEntry sc )
  {

    return sc.getDiskNumber();
  }

//   Check if group has archive info
//   Archive override : if archive not available for the platform of the stage,
//   or group is not archived

  private boolean isGroupArchived(OiisFileGroup fg, OiiiStageCompInvEntry sc)
  {

    OiiiStageArchiveInfo sai = sc.getStageArchiveInfo();
    boolean stageArchive;
    if (sai != null)
    {
      stageArchive = sai.isArchiveForPlat(OiixPlatform.getCurrentPlatform());
    }
    else
    {
      // With no archive info, the stage counts as archived and the group's own flag decides.
      stageArchive = true;
    }

    boolean grpArchive;
    if (!stageArchive)
    {
      grpArchive = false;
    }
    else
    {
      grpArchive = fg.isGroupArchived();
    }
    _logger.finest("isGroupArchived : Archive info " + (sai != null ? "present" : "absent") +
                 "; Archive override : " + !stageArchive +
                 "; Grp archive flag : " + grpArchive);
    return grpArchive;
  }


  /** This method need to be called to ensure that the desired disk is in the drive
   *   If not then it will print out a message
  **/

  public void ensureValidDisk( int diskNumber ) throws OiifbCancelException
  {
    OiicInstallSession instSession = null;
    if (m_pullSession.isInstallMode())
    {
      instSession = (OiicInstallSession) m_pullSession;
    }
    else
    {
      // Only install sessions have disks
      return;
    }

    {
      // Install mode
      if( instSession.getCurrentDiskNumber() != diskNumber )
      {
         OiiiSourceAccess sAccess = instSession.getSourceAccess();

         String sRoot = sAccess.getAbsoluteSourceRoot();

         if( instSession.getDiskLabel() != null )
         {
           boolean bRetry = true;
           // The loop runs until the disk is found or the user stops retrying. Stop choices throw
           // a cancel from showErrorDlg.
           while( bRetry )
           {
             try
             {
               OiisDiskLocator oDiskLocator = new OiisDiskLocator( instSession.getSessionContext() );
               String sNewLoc =  oDiskLocator.getDiskLocation( sRoot, instSession.getDiskLabel(), diskNumber );
               sAccess.createFileLoader( sNewLoc, diskNumber );

               OiiiCdLabel labelFile = new OiiiCdLabel();
               labelFile.readLabelFile( sNewLoc );
               instSession.setCurrentDisk( labelFile );
               bRetry = false;
             }
             catch( OiiiDiskNotFoundException ie )
             {
               bRetry =  showErrorDlg( ie.getMessage() );
             }
             catch( IOException ie )
             {
               bRetry =  showErrorDlg( ie.getMessage() );
             }
          }
        }
      }
    }
  }

  
  /**
   * For copyGroupFromJar/copyExpandedGroup actions, the gpEntries element
   * is removed from a copy of the inputs so that it is not logged in the
   * Local Inventory. The inputs vector itself is left unchanged.
   */
  private Vector processInputsForGroupElements(OiiiLibraryID lid, String actionName, 
                                              Vector inputs)
  { 
    Vector retVect = inputs;
    
    if ((lid.getName().equalsIgnoreCase("fileActions")) && 
        (actionName.equals("copyGroupFromJar") || actionName.equals("copyExpandedGroup")))
    {
      int gpEntriesPos = OiixVectorOps.vectIndexOf(inputs, "gpEntries");

      if (-1 != gpEntriesPos)
      {
        retVect = (Vector)inputs.clone();
        retVect.removeElementAt(gpEntriesPos);
      }
    }

    return retVect;
  }

  private void handleException(String exStr)
          throws OiifbCancelException
  {

    int button_ops = 0;
    button_ops |= 1;
    button_ops |= 2;

    OiicInstallCancelHandler actionDlg = OiicSessionInterfaceManager.getInterfaceManager()
                                                      .getInstallCancelHandler(button_ops,
                                                                      OiixResourceBundle.getString("S_ERROR_OCCURRED"),
                                                                      1);

    int userInput = actionDlg.doCancelOperation();
    switch (userInput)
    {
      case 1:
      {
        // The cancel handler gets buttons 1|2. Any other answer returns normally, and the caller
        // goes on.
        throw new OiifbCancelException(exStr, true);
      }
      case 2:
      {
        throw new OiifbCancelException(exStr, false);
      }
    }
  }

  private void appendActionToFile(String stringToAppend, boolean installFlag, boolean deinstallFlag)
  {
    StringBuffer tempBuff = new StringBuffer();
    tempBuff.append(stringToAppend);
    if( installFlag && deinstallFlag   )
    {
      tempBuff.append( OiixResourceBundle.getString("S_INSTALL_DEINSTALL_ACTION") );
    }
    else if ( installFlag )
    {
      tempBuff.append( OiixResourceBundle.getString("S_INSTALL_ONLY_ACTION") );
    }
    else if ( deinstallFlag )
    {
      tempBuff.append(  OiixResourceBundle.getString("S_DEINSTALL_ONLY_ACTION") );
    }
    tempBuff.append(System.getProperty("line.separator"));
    new String(tempBuff);
      _logger.info(new String( tempBuff));
  }

  private void addToRACFilesList( Vector vDefEntries )
  {

    boolean bCluster = false;

    // Only needed for cluster installs, which have remote nodes.
    String[] remoteNodes =
                   (String[]) m_instTimeSession.getSessionContext().getVarValue("REMOTE_NODES");

    // Only installs with remote nodes are cluster installs; otherwise nothing is logged.
    if (null != remoteNodes && remoteNodes.length > 0)
    {
        bCluster = true;
    }
    if (!bCluster)
    {
       return;
    }

    if (vDefEntries != null)
    {
      Enumeration entries = vDefEntries.elements();

      while (entries.hasMoreElements())
      {
        OiisPathEntry oPathEntry = (OiisPathEntry)entries.nextElement();

        if (oPathEntry instanceof OiisFileEntry)
        {
          OiisFileEntry oFileEntry = (OiisFileEntry)oPathEntry;

          String sDestFile = oFileEntry.getDestination();

          // instantiate needs to be done since most of the names are in the %XXX%
          // format. If not instantiated, then the cfs lookup will fail.

          sDestFile = m_myCompInstall.instantiate( sDestFile );

          OiipgCFSDriveCheck cfsDriveCheck = OiipgCFSDriveCheck.getCFSDriveChecker();
          // Files that are already on a cluster file system are not logged, because all nodes
          // share them.
          if ( !cfsDriveCheck.isDriveOnCFS( sDestFile ))
          {
    		    if (oFileEntry.isDirectoryEntry())
    		    {
    		       OiipgClusterLogger.logDirCommands(sDestFile);
    		    }
    		    else
    		    {
    		       OiipgClusterLogger.logCopyFile(sDestFile);
    		    }
          }
        }
      }
    }
  }



  private boolean isParameterized(String value)
  {
    // A value counts as parameterized if it contains a % anywhere.
    return null != value && value.indexOf("%")>=0;
  }
  
  private Object retItem(Vector inputs, String param)
  {
    return OiilLibraryHelper.retItem(inputs,param);
  }
}
