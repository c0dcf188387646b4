package oracle.opatch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchverbs.ParserObject;

public class PatchObject
{
    /**
     * Most getters dereference this without a null check, so it must be set before they are
     * called.
     */
    private PatchInventory  patchInventory;
    private String          patchLocation;
    /**
     * Set only when the deprecated constructor runs with search disabled.
     */
    private String          tripletPatchID                  = null;
    private boolean         hasExternalJar                  = false;
    private ArrayList<ParserObject> parserObjects                 = new ArrayList<ParserObject>();
    private ArrayList       applicationDirs                 = new ArrayList();
    private String          applicationVersion              = "";

    //set a hash map with application version and application directories
    private HashMap<String,String> currentAppVerDirs        = new HashMap<String,String>();


   /**
    * Indicates whether prompt for shutdown
    */
    private boolean  promptForShutdown = true;

    /**
     * Indicates whether prompt for startup
     */
     private boolean promptForStartup = true;

     /**
      * Indicates whether the patch has sql actions
      */
     private boolean          isSqlRelatedActions    = false;

    /**
     * Two passes: the first sizes the array, the second fills it in the original order. If every
     * component is excluded, the result is an empty array, never null.
     */
    public PatchComponent[] getIncludedPatchComponents() {

    PatchComponent[] rawList = getPatchComponents();
    int count               = 0;

    for ( int i=0; i<rawList.length; i++ ) {
      PatchComponent pc = rawList[i];
      if ( ! pc.isExcluded() ) {
        count++;
      }
    }

    PatchComponent[] cookedList = new PatchComponent[count];
    int j                   = 0;
    for ( int i=0; i<rawList.length; i++ ) {
      PatchComponent pc = rawList[i];
      if ( ! pc.isExcluded() ) {
        cookedList[j++]=pc;
      }
    }

    return cookedList;
  }

  /**
   * Raw list; the component getters skip entries that are not PatchComponent, but toString casts
   * every entry.
   */
  LinkedList componentList = new LinkedList();


  /**
   * Keeps list order and returns an empty array when nothing is required. Optional components are
   * the exact complement.
   */
  public PatchComponent[] getRequiredPatchComponents() {
    PatchComponent[] list = new PatchComponent[0];

    ListIterator listIter = componentList.listIterator();

    int count       = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( c.isRequired() )  {
          count += 1;
        }
      }
    }
    list = new PatchComponent[count];

    listIter = componentList.listIterator();
    int index = 0;
    int i = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( c.isRequired() )
          list[index++] = c;
      }
      i ++;
    }
    return list;
  }

  public PatchComponent[] getOptionalPatchComponents() {
    PatchComponent[] list = new PatchComponent[0];

    ListIterator listIter = componentList.listIterator();

    int count       = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( ! c.isRequired() )  {
          count += 1;
        }
      }
    }

    list = new PatchComponent[count];

    listIter = componentList.listIterator();
    int index = 0;
    int i = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();

      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( !c.isRequired() )
          list[index++] = c;
      }
      i ++;
    }

    return list;
  }

  public PatchAction[] getPatchActionsForComponent(
                                  PatchComponent c ) {
   return getAllActions(c);
  }

  /**
   * @return the actions of the component that are executed immediately
   */
  public PatchAction[] getImmediatePatchActionsToExecuteForComponent(
                                        PatchComponent c ) {
    return getAllImmediateExecutableActions(c);
  }

  /**
   * @return ArrayList all actions whose execution is delayed
   */
  public ArrayList getDelayedExecutionActions(){
      // Each action is added once, in first-seen order, using equals through contains.
      PatchAction[] paArray = getAllActions();
      ArrayList delayedPatchActions = new ArrayList();
      for( int i = 0; i < paArray.length; i++ ){
          if ( paArray[i].isExecutionDelayed() &&
               ! delayedPatchActions.contains( paArray[i] ) ){
                delayedPatchActions.add( paArray[i] );
          }
      }
      return delayedPatchActions;
  }

  /**
   * Only make actions that report themselves applicable for this home and the patch location are
   * returned.
   */
  protected MakeAction[] getAplicableMakeActions(String oracleHomePath) {
    String patchLoc = getPatchLocation();
    ArrayList makes = new ArrayList();

    PatchAction[] pas = getAllActions();

    for ( int i=0; i<pas.length; i++ ) {
      PatchAction pa = pas[i];
      if ( pa instanceof MakeAction ) {
        MakeAction ma = (MakeAction) pa;
        if ( ma.applicable(oracleHomePath, patchLoc) ) {
          makes.add(ma);
        }
      }
    }

    int size = makes.size();
    MakeAction[] makeActions = new MakeAction[size];

    for ( int i=0; i<size; i++ ) {
      MakeAction ma = (MakeAction) makes.get(i);
      makeActions[i]=ma;
    }

    return makeActions;
  }

  public boolean isRolling() {
    return patchInventory.rollingPatch;
  }

  protected String getRollingString() {
    if ( patchInventory.rollingPatch ) {
      return "true";
    }
    return "false";
  }

  public boolean isSqlPatch()
  {
      return patchInventory.sqlPatch;
  }

  protected String getSqlPatchString()
  {
      if (patchInventory.sqlPatch){
          return "true";
      }
      return "false";
  }

  public String getSqlPatchDatabaseStartupMode(){
      return patchInventory.sqlPatchDatabaseStartupMode;
  }

  public boolean isFmwRolling() {
    return patchInventory.isFmwRolling;
  }

  public boolean isFmwFeatureBearing() {
      return patchInventory.isFmwFeatureBearing;
  }

  public boolean isSqlMigrate() {
     return patchInventory.isSqlMigrate();
   }

    /**
     * prompt for startup.
     */
    public void disablePromptForStartup() {
      this.promptForStartup = false;
    }
    /**
     * Starts true and is only ever cleared; no method shown sets it back.
     */
    protected boolean shouldPromptForStartup() {
      StringBuffer buff = new StringBuffer(100);
      buff.append("PatchObject::shouldPromptForStartup() = ");
      buff.append(this.promptForStartup);
      OLogger.debug(buff);

      return this.promptForStartup;
    }

    /**
     * prompt for shutdown.
     */
     public void disablePromptForShutdown() {
       this.promptForShutdown = false;
     }

     protected boolean shouldPromptForShutdown() {
       StringBuffer buff = new StringBuffer(100);
       buff.append("PatchObject::shouldPromptForShutdown() = ");
       buff.append(this.promptForShutdown);
       OLogger.debug(buff);

       return this.promptForShutdown;
     }

  public boolean isShutdown() {
    return patchInventory.instanceShutdown;
  }

  protected String getShutdownString() {
    if ( patchInventory.instanceShutdown ) {
      return "true";
    }
    return "false";
  }

  /**
   * Returns true as soon as any plugin action is named "hotpatchAction"; forceAllNodeMode uses the
   * same test, so the two results always agree.
   */
  public boolean isSkipActiveFilesCheck() {
    ListIterator pa = getAllPluginActions();

    while ( pa.hasNext() ) {
      PatchAction p = (PatchAction) pa.next();
      if ( p.getActionName().equals("hotpatchAction") ) {

        StringBuffer buff = new StringBuffer(100);
        buff.append("PatchObject::isSkipActiveFilesCheck() = ");
        buff.append("true");
        OLogger.debug(buff);

        return true;
      }
    }
    return false;
  }

  public boolean forceAllNodeMode() {
      ListIterator pa = getAllPluginActions();
      while ( pa.hasNext() ) {
         PatchAction p = (PatchAction) pa.next();
         if ( p.getActionName().equals("hotpatchAction") ) {
            StringBuffer buff = new StringBuffer(100);
            buff.append("PatchObject::isAllNodeMode() = ");
            buff.append("true");
            OLogger.debug(buff);
            return true;
         }
      }
      return false;
  }

  public String getShutdownMsg() {
    return patchInventory.instanceShutdownMessage;
  }

  public String getPatchType() {
    return patchInventory.patchType;
  }

  public String getPatchSubType() {
    return patchInventory.subType;
  }

  /**
   * patchType must be non-null here; the comparison ignores case, so "SNOWBALL" matches.
   */
  protected boolean isSnowballPatch() {
    if ( patchInventory.patchType.equalsIgnoreCase("snowball") )
      return true;
    return false;
  }

  public String getProductFamily() {
    return patchInventory.productFamily;
  }

  public boolean isSqlRelatedActions()
  {
      return this.isSqlRelatedActions;
  }

  public String getProductType() {
    return patchInventory.applicableProductType;
  }

  public ArrayList getSystemComponentList() {
       return patchInventory.systemComponentList;
  }

    public ArrayList getApplicationShutdownList() {
        return this.patchInventory.applicationShutdownList;
    }

    public ArrayList getProductsList() {
        return patchInventory.productsList;
    }

    /**
     * Replaces the whole inventory with a fresh one, so every inventory-backed getter afterwards
     * sees that object's values except the product list set here.
     */
    protected void setProductsList( ArrayList pList ) {
        this.patchInventory = new PatchInventory();
        this.patchInventory.setProductsList( pList );
    }

  protected PatchAction[] getPatchActions() {
    return getAllActions();
  }

    public ArrayList<ParserObject> getParserObject(){
        return parserObjects;
      }

  public void setParserObject( ArrayList<ParserObject> parserObjects ){
        this.parserObjects = parserObjects;
      }

  /**
   * Refreshes the cached list from the inventory when one exists; otherwise it returns the last
   * cached list, which starts empty.
   */
  public ArrayList getApplicationDirs(){
      if( patchInventory != null ){
              this.applicationDirs = patchInventory.getApplicationDirs();
      }
      return this.applicationDirs;
  }

  public HashMap<String,String> getCurrentAppVerDirs(){
      return this.currentAppVerDirs;
  }
  public String getApplicationVersion(){
      return this.applicationVersion;
  }
  public boolean isDeleteOldDirectory(){
      return this.getPatchInventory().deleteOldDirectory;
  }

  public String toString() {
    StringBuffer buff = new StringBuffer(100);
    buff.append("[PatchObject: loc.= ");
    buff.append(patchLocation);

    buff.append(", ");

    buff.append(", patch ID= ");
    buff.append(getPatchID());

        buff.append(", cooked patch ID= ");
        buff.append(getCookedPatchID());

    buff.append(",  ");

    // A null entry ends the component listing; the text built so far is still appended and an
    // error is logged.
    PatchComponent pc=null;
    LinkedList list = componentList;
    String returnString = "\n";
    try {
      for ( int i=0; i<list.size(); i++ ) {
          pc = (PatchComponent) list.get(i);
          returnString +=  pc.toString()+ "\n";
      }
    }
    catch( NullPointerException e ){
        OLogger.error("OUI-67022", new Object[]{"All of actions are empty !!!"});
    }
    buff.append(returnString);

        buff.append(" Plugin-actions=");

        buff.append(hasExternalJar);
        buff.append("\n");

    // patchInventory must be non-null here, unlike the component loop, which is guarded.
    buff.append(patchInventory.toString());

    buff.append(" ]");
    return buff.toString();
  }

  /**
   * Online parts use "etc_online" instead of "etc"; for "/p/123" on Unix, the offline path is
   * "/p/123/etc".
   */
  public static String getEtcPath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(File.separator);

    if ( OnlinePatchProcessor.isOnlinePart(patchLocation) ) {
      buff.append("etc_online");
    }
    else {
      buff.append("etc");
    }

    return buff.toString();
  }


  /**
   * The config files below all sit here; for "/p/123" on Unix this gives "/p/123/etc/config".
   */
  public static String getEtcConfigPath( String patchLocation ) {
    String etc = getEtcPath(patchLocation);
    StringBuffer buff = new StringBuffer(etc);
    buff.append(File.separator);
    buff.append("config");
    return buff.toString();
  }


  public static String getActionFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions.xml");
    return buff.toString();
  }

    //get the string of file-mapping.xml
    public static String getFileMappingPath(String patchLocation) {
        String etcConfig = getEtcConfigPath(patchLocation);
        StringBuffer buff = new StringBuffer(etcConfig);
        buff.append(File.separator);
        buff.append("file-mapping.xml");
        return buff.toString();
    }


    //To get the file path maintenance_alias.xml
    public static String getMaintenanceAliasFilePath(String patchLocation) {
        String etcConfig = getEtcConfigPath(patchLocation);
        StringBuffer buff = new StringBuffer(etcConfig);
        buff.append(File.separator);
        buff.append("maintenance_alias.xml");
        return buff.toString();
    }

  /**
   * Yields the same path as getActionWithOutXMLFilePath.
   */
  public static String getNonXMLActionFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions");
    return buff.toString();
  }


  public static String getCompositeFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("composite.xml");
    return buff.toString();
  }

    public static String getDeployFilePath( String patchLocation ) {
      String etcConfig = getEtcConfigPath(patchLocation);
      StringBuffer buff = new StringBuffer(etcConfig);
      buff.append(File.separator);
      buff.append("deploy.xml");
      return buff.toString();
    }


    public static String getInterviewFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("sequence.xml");
    return buff.toString();
  }

  public static String getEmXmlFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("em.xml");
    return buff.toString();
  }


  public static String getInventoryFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory.xml");
    return buff.toString();
  }

  /**
   * Yields the same path as getInventoryWithOutXMLFilePath.
   */
  public static String getNonXMLInventoryFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory");
    return buff.toString();
  }

  public static String getPADFilePath( String patchLocation )
  {
    String etcConfig = getEtcConfigPath( patchLocation );
    StringBuffer buff = new StringBuffer( etcConfig );
    buff.append( File.separator );
    buff.append( "patchdeploy.xml" );
    return buff.toString();
  }

  public static String getAutomationFilePath( String patchLocation )
  {
    String etcConfig = getEtcConfigPath( patchLocation );
    StringBuffer buff = new StringBuffer( etcConfig );
    buff.append( File.separator );
    buff.append( "automation.xml" );
    return buff.toString();
  }

   public static String getApplyAutomationFilePath(String patchLocation) {
     String etcConfig = getEtcConfigPath(patchLocation);
     StringBuffer buff = new StringBuffer(etcConfig);
     buff.append(File.separator);
     buff.append("apply_automation.xml");
     return buff.toString();
   }

   public static String getRollbackAutomationFilePath(String patchLocation) {
     String etcConfig = getEtcConfigPath(patchLocation);
     StringBuffer buff = new StringBuffer(etcConfig);
     buff.append(File.separator);
     buff.append("rollback_automation.xml");
     return buff.toString();
   }

   public static String getChecksumFilePath( String patchLocation )
   {
          String etcConfig = getEtcConfigPath( patchLocation );
          StringBuffer buff = new StringBuffer( etcConfig );
          buff.append( File.separator );
          buff.append( "checksum.xml" );
          return buff.toString();
   }

  public static String getActionWithOutXMLFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions");
    return buff.toString();
  }

  public static String getInventoryWithOutXMLFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory");
    return buff.toString();
  }

  /**
   * Next-gen environments keep jars under "modules", others under "jlib"; getExternalJarFilePath
   * follows that choice.
   */
  public static String getJlibPath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(File.separator);
    buff.append(OPatchEnv.isNextGen() ? "modules" : "jlib");
    return buff.toString();
  }

  public static String getExternalJarFilePath( String patchLocation ) {
    String jlib = getJlibPath( patchLocation );

    StringBuffer buff = new StringBuffer(jlib);
    buff.append(File.separator);
    buff.append("oext.jar");

    return buff.toString();
  }

  /**
   * No separator is inserted, so the constant is appended directly to the location.
   */
  public static String getInitReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_INIT);

    return buff.toString();
  }


  /**
   * The script variant is chosen by the host OS, not by the patch's platform.
   */
  public static String getInitScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_INIT);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_INIT);

    return buff.toString();
  }


  public static String getPreReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_PRE);
    return buff.toString();
  }


  public static String getPreScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_PRE);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_PRE);

    return buff.toString();
  }

  public static String getPostReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_POST);

    return buff.toString();
  }


  public static String getPostScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_POST);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_POST);

    return buff.toString();
  }

  /**
   * Same as the three-argument form with search enabled, so a legacy ID is looked up through the
   * read services.
   */
  @Deprecated
  public PatchObject( String oracleHomePath, String patchID)
                throws IllegalAccessException, Exception {
    this(oracleHomePath, patchID, true);
  }

  @Deprecated
  public PatchObject( String oracleHomePath, String patchID,boolean search)
                    throws IllegalAccessException, Exception {
    StringBuffer buff = new StringBuffer(100);
    buff.append("PatchObject(oracleHomePath,patchID)");
    OLogger.debug(buff);

    boolean insideOH = true;
    String patchLocation = "";
    String msg;

    // Chooses between reading the patch from the Oracle home inventory and building it from a
    // patch location; the two paths set patchLocation and insideOH differently before the single
    // createPatchObject call at the end.
    if(Rules.shouldReadPatchFromInv(patchID))
    {
       /*
          the patchID may be in triplet form like 5260651_ILmL,
          or in legacy form like 5260651
       */

       boolean isTripletID = false;

       // Any underscore marks the ID as triplet form, so "5260651_ILmL" is triplet and "5260651"
       // is legacy. A null ID counts as legacy.
       if ((patchID != null) && patchID.contains("_"))
       {
          isTripletID = true;
       }

       // Only a legacy ID with search enabled is looked up through the read services; every other
       // case derives the location from the filemap info for the ID.
       if (!isTripletID
             // search = false means the patch location is not looked up
             // through the read services
          && search == true)
       {
          String xmlInvLocation = null;
          // ask the read services for the patch's inventory location
          IIPMReadServices readServices = null;
          // Any Throwable, including errors and checked exceptions, is rethrown as an unchecked
          // RuntimeException that carries the original message and stack trace, so the
          // constructor's declared exceptions do not need to cover it.
          try
          {
              readServices = PrereqSession.getReadServices(oracleHomePath);
              xmlInvLocation = readServices.getXMLInvLocation(patchID);
          } catch (Throwable t)
          {
              RuntimeException  re = new RuntimeException( t.getMessage() );
              re.setStackTrace(t.getStackTrace());
              throw re;
          }

          // The location is built as <home>/inventory/<xmlInvLocation>; on Unix, home "/u01/oh"
          // and location "oneoffs/123" give "/u01/oh/inventory/oneoffs/123".
          StringBuffer buffLoc = new StringBuffer();
          buffLoc.append(oracleHomePath);
          buffLoc.append(File.separator);
          buffLoc.append("inventory");
          buffLoc.append(File.separator);
          buffLoc.append(xmlInvLocation);
          patchLocation = buffLoc.toString();
       }
       else
       {
          OLogger.debug("No need to search OUI to get the patch location, because the given patch Id " + patchID + " is already triplet or comes from OralceHomeInventory.load().");
          patchLocation = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID);
          // With search false the caller's ID is kept verbatim as the triplet ID, whether or not
          // it contains an underscore.
          if (search == false)
          {
              // the given patch ID is taken as the triplet ID
              tripletPatchID = patchID;
          }
       }
    }
    else
    {
        // A non-empty patch location from the environment takes priority: the object is built from
        // it as outside the home, and its parsed ID must equal the requested one.
        String envPatchLoc = OPatchEnv.getPatchloc();

        if( envPatchLoc != null && !envPatchLoc.equals("")){
           patchLocation = envPatchLoc;
           createPatchObject(patchLocation, false, oracleHomePath);
           String pID = getPatchID();

           // On mismatch the message is printed to the console before the exception is thrown, so
           // the user sees it even if the caller swallows the exception.
           if( ! pID.equals(patchID)){
              msg = OLogger.getString("OUI-67274");
              OLogger.println(msg);
              throw new Exception(msg);
           }


           // Returning here keeps the closing createPatchObject call from parsing the patch a
           // second time.
           return;
        }
        // Without an environment location, the object is built as outside the home from the
        // location initialized above.
        insideOH = false;
    }

    createPatchObject(patchLocation, insideOH, oracleHomePath);
  }

  /**
   * The location is recorded as the temporary patch location before parsing starts, and no Oracle
   * home is passed.
   */
  @Deprecated
  public PatchObject(String patchLocation)
                        throws IllegalAccessException, Exception {

      OLogger.debug("PatchObject::PatchObject() Patch location is "+patchLocation);

      StringBuffer buff = new StringBuffer(100);
      buff.append("PatchObject(patchLocation)");
      OLogger.debug(buff);

      OPatchEnv.setTempPatchLocation(patchLocation);

      createPatchObject(patchLocation, false, null);
  }

}
