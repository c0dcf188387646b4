package oracle.opatch.opatchsdk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import java.util.Vector;

import oracle.opatch.CompareInventorySession;
import oracle.opatch.CopyAction;
import oracle.opatch.LsInventoryToXML;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.ioc.IOC;
import oracle.opatch.ipm.CookedInventory;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.ipm.RawInventory;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.nio.RepoFileSystemEnv;
import oracle.opatch.opatchext.BitVector;
import oracle.opatch.opatchext.OHComponent;
import oracle.opatch.opatchext.Patch;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchutil.CasClasspathLoader;
import oracle.opatch.opatchutil.OPatchFmwPointer;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.OuiLoader;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 *
 * This is the base object for the entire OPatchSDK. Every other sub object
 * is initialized from an instance of this object.<br><br>
 * 
 * <p><b>Analyze the Oracle Home</b><br>
 *
 * <pre>
 *      OPatchContext oc = OPatchContext.getInstance(oracleHomePath, "");
 * </pre>
 *
 * You have to give the Oracle Home path and the absolute path to the inventory pointer
 * file (not the folder, but the file itself) to get the instance of OPatchContext.
 *
 * <p><b>Analyze other Oracle Homes</b><br>
 *
 * <pre>
 *      OPatchContext.destroyContextReference();
 *      OPatchContext oc = OPatchContext.getInstance("&lt;PATH TO ORACLE HOME&gt;","&lt;INVENTORY LOCATION ABSOLUTE PATH&gt;");
 * </pre>
 *
 * You can work with different Oracle Homes in succession by destroying the current
 * context with destroyContextReference() before requesting a new one.
 *
 **/
public class OPatchContext {

    /**
     * The list of patches that have been set to be in context, and hence not have
     * pre-requisites.
     */
    private OPatchPatch[] prereqPatches = new OPatchPatch[0];

    /**
     * The list of rollback patches that have been set to be in context, and hence not have
     * pre-requisites.
     */
    private String[] rollbackPatchIDs = new String[0];

    /**
     * The instance of CasClasspathLoader for this context.
     */
    private CasClasspathLoader opatchCASLoader;

    /**
     * Though this is guarenteed a signleton, in future
     * it could be extended to have multiple instances
     */
    private static OPatchContext oc = null;


    /**
     * This is a non-finest flag.
     */
    private boolean logFinest = false;

    /**
     * This is any pre code that the user registers.
     */
    private String preArguments = "";

    /**
     * This is any post code that the user registers.
     */
    private String postArguments = "";

    /**
     * This is any init code that the user registers.
     */
    private String initArguments = "";

    /**
     * any forceConflict argument.
     */

    protected boolean forceConflict = false;

    /**
     * any optimize argument.
     */

    protected boolean optimize = false;

    /**
     * any autorollback_subsets argument.
     */

    protected boolean autorollback_subsets = false;

    /**
     * any instance that is up argument.
     */

    protected boolean ohInstanceUp = false;

    /**
     * any continueOnPrereqFailure argument.
     */

    protected boolean continueOnPrereqFailure = false;

    /**
     * any local argument.
     */

    protected boolean local = false;

    /**
     * any skipConflict argument.
     */

    protected boolean skipConflict = false;

    /**
     * This is a boolean flag set to set and NO WAIT.
     */
    private boolean noDelay = false;

    /**
     * This is a boolean flag set to set and NO RETRY.
     */
    private boolean noRetry = false;

    /**
     * This is a boolean flag set to set and NO RELINK.
     */
    protected boolean noRelink = false;

    /**
     * This is the path to BEA_HOME.
     */
    private String beaHomePath = "";

    /**
     * This is the custom OUI location once it has been applied; empty when
     * the OUI of the Oracle Home is used.
     */
    private static String ouiLocation="";

    /**
     * This is the custom scratch directory set on an OPatchContext object.
     * For now it is used only for logging.
     */
    private String customScratchDir = null;

    private static String savedOuiLocation = null;

    private OPatchContext(){}

    /**
     * Recreates the OPatchContext object for the different Oracle Home
     *
     *@param oracleHomePath Oracle Home Path
     *@param invPtrLocation Location of inventory pointer file
     */
    public synchronized static OPatchContext getInstance(
            String oracleHomePath,
            String invPtrLocation
           )
        throws OPatchException
    {
        // Repeated calls for the same Oracle Home return the existing context. invPtrLocation is
        // not compared, so a different inventory pointer on a repeat call is ignored.
        if(oc != null)
        {
            String oh = oc.getOracleHome();

            if( !(oracleHomePath.equals(oh)))
            {
                throw new OPatchException("Already set Oracle Home" +
                        "do not match. If you want to have context\n" +
                        "object on different Oracle Home,\n" +
                        "Please call OPatchContext::destroyContextReference() to destroy the existing" +
                            "context and then use this method to get new context.");
            }

            OLogger.justlog(OLogger.INFO, "EXITING METHOD: getInstance(String oracleHomePath, String invPtrLocation)");

            return oc;
        }

        try
        {
            // The constructor itself throws if oc is already set. That cannot happen here, because
            // oc is null at this point.
            oc =  new OPatchContext(oracleHomePath, invPtrLocation);
        }catch(OPatchException e)
        {
            // Clears the field so that the next getInstance call tries to build a fresh context
            // instead of returning a half-built one.
            oc = null;

            //
            // In case the creation of the opatchcontext object fails, the static
            // references held by SDK are released so that a later attempt to
            // re-create an opatchcontext object can succeed.
            //
            OPatchSDK.unLoadStaticReferences(true);
            
            // The original exception is rethrown only after cleanup, so the caller still sees why
            // construction failed.
            throw e;
        }

        return oc;
    }

    /**
     * This method checks the patching model of the oracle home.
     *
     *@return OracleHomeModel returns ONEOFF, SNOWBALL or null if the model
     *              is not recognized.
     */
    public OracleHomeModel getPatchingModel()
        throws OPatchException
    {
      OracleHomeModel model = null;
      String oracleHomePath = getOracleHome();

      try
      {
        // Code 1 maps to ONEOFF and 2 to SNOWBALL. Any other code gives null instead of an
        // exception.
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        switch(modelCode)
        {
          case 1:
            model = OracleHomeModel.ONEOFF;
            break;

          case 2:
            model = OracleHomeModel.SNOWBALL;
            break;

          default:
            model = null;
            break;
        }
      }catch(Throwable e)
      {
          // Any Throwable, including Errors, is wrapped in an OPatchException that keeps the
          // original stack trace.
          OPatchException oe = new OPatchException(e.getMessage());
          oe.setStackTrace(e.getStackTrace());
          throw oe;
      }finally
      {
          // The home is unlocked on every path. A failed unlock throws from finally, and that
          // replaces any exception already thrown in the try block.
          try
          {
            OPatchUtils.unlockHome(oracleHomePath);
          }catch(Throwable e)
          {
              OPatchException oe = new OPatchException(e.getMessage());
              oe.setStackTrace(e.getStackTrace());
              throw oe;
          }
      }

      return model;
    }

  /**
   * This API is meant for returning the series of patches conditionally rolled back if the
   * user supplied list of patches that the user wants to apply gets prereq once again. This
   * is meant for the 'subset' patch scenario.
   *
   * Consider Oracle Home "OH_HOME" has 3 patches - P1, P2, P3. Now the user wants to apply P4 on
   * the home, where P4 is a 'subset' patch. The following logical steps need to be followed.
   * 1. Call conflictCheck API in OPatchSDK with P4 and P1, P2 and P3.
   * 2. Search for any presence of subset state. If there is no subset, and the check passes
   *    then so can be applied on the oracle home. 
   * 3. In case the subset state is observed, then rollback all the 'containee' patches with the
   *    following API. Consider that it returns P1 and P3, now these 2 patches can be rolled back
   *    from the Oracle Home. 
   * 4. Once rolled back auto apply P4 on the oracle home. 
   * 5. Next from the same API output, reapply the two patches P1 and P3 once again on the
   *    Oracle Home. 
   *
   * @param patchesToBeApplied The list of patches that will be applied
   *
   * @throws OPatchException This would be thrown a) In case the Oracle home targeted is a snowball
   *         b) In case any of the step required in applying an oracle home is failing.
   */
  public OPatchPatch[] getDeltaPatchesToRollBack(OPatchPatch[] patchesToBeApplied)
      throws OPatchException
  {
      return getDeltaPatchesToRollBack(patchesToBeApplied, false);
  }

  /**
   * This API is meant for returning the series of patches conditionally rolled back if the
   * user supplied list of patches that the user wants to apply have any conflict patches. 
   *
   * @param patchesToBeApplied The list of patches that will be applied
   *
   * @param  subsetOnly true or false. 
   *
   * @throws OPatchException This would be thrown a) In case the Oracle home targeted is a snowball
   *         b) In case any of the step required in applying an oracle home is failing.
   */
  public OPatchPatch[] getDeltaPatchesToRollBack(OPatchPatch[] patchesToBeApplied, boolean subsetOnly)
      throws OPatchException
  {

      OracleHomeModel model = this.getPatchingModel();
      if(model == OracleHomeModel.SNOWBALL)
      {
          throw new OPatchException(
              "This API is not supported for 'snowball' model Oracle Home \"" +
              getOracleHome() +
              "\"");
      }

      // Read before the empty-input check, so the snowball model check and the inventory load
      // still run, and can still fail, even when no patches are given.
      OPatchPatch[] patchesInOH = getInstalledActivePatches();

      //
      // No patches supplied. Return emptylist
      //

      if((patchesToBeApplied == null) || (patchesToBeApplied.length == 0))
      {
          return new OPatchPatch[0];
      }

      Patch[] pa = OPatchUtils.getExtPatch(patchesToBeApplied);

      OPatchInstalledComponent[] insComp = this.getInstalledProducts();

      OHComponent[] ohComp = new OHComponent[insComp.length]; 

      for(int i=0; i<ohComp.length; i++)
      {
          ohComp[i] = new OHComponent(insComp[i].getName(),  insComp[i].getVersion(), true);
      }

      Patch[] installed = OPatchUtils.getExtPatch(this.getInstalledActivePatches());

      // result[i][j] holds the relation between the i-th patch to apply and the j-th installed
      // patch, using bits 0 to 2 as read below.
      BitVector[][] result    = OPatchSDK.conflictCheck(pa, installed
          , ohComp);

      ArrayList patchList = new ArrayList();

      ArrayList blackList = new ArrayList();

      // Indices i and j match pa and installed, and patchesInOH is read by j as well. Both
      // installed lists come from getInstalledActivePatches, so their order is assumed to be the
      // same.
      for(int i=0; i<pa.length; i++)
      {

        for(int j=0; j<installed.length; j++)
            {
                // Once a patch has been blacklisted because it conflicts without being an overlay,
                // later patches in the apply list can no longer add it back.
                if(!blackList.contains(patchesInOH[j]))
                {
                    BitSet bs = result[i][j].getBitVector();

                    // bit 2: superset, bit 1: conflict, bit 0: overlay
                    boolean isSuperSet = bs.get(2);
                    boolean isConflict = bs.get(1);
                    boolean isOverLay  = bs.get(0);

                    // A superset result always adds the installed patch. A plain conflict that is
                    // not an overlay adds it only when subsetOnly is false.
                    boolean addPatch = isSuperSet ||  (isConflict && !isOverLay && (subsetOnly != true));
                    // When subsetOnly is true, a plain conflict that is not an overlay removes the
                    // installed patch from the result and blocks it for the rest of the scan.
                    boolean removePatch = isConflict && !isOverLay && (subsetOnly == true);


                    if(addPatch == true)
                    {
                        if(!patchList.contains(patchesInOH[j]))
                        {
                            patchList.add(patchesInOH[j]);
                        }
                    }else if(removePatch == true)
                    {
                        if(patchList.contains(patchesInOH[j]))
                        {
                            patchList.remove(patchesInOH[j]);
                        }
                        blackList.add(patchesInOH[j]);
                    }
                }
            }
        }

        OPatchPatch[] finalList = new OPatchPatch[patchList.size()];
        patchList.toArray(finalList);

        return finalList;
  }

  /**
   *  This process the user clean's up his inventory pointer/target file user called SDK
   *  methods. This is mandatory if the user is done with all operations in the current JVM
   *  to be able to work with other targets whose details are in a different inventory pointer/
   *  or even different target file.
   *  If user is sure that he wants to work with same target file, it is enough to just 
   *  destroyContextReference() if there is no need to re-initialize the opatch context object.
   *  Use this for working with a new target with another target file, or if a new inistantiaion
   *  is required.
   */
  public static synchronized void destroyContextReference()
      throws OPatchException
  {
    // The custom OUI location is reset even when no context exists. savedOuiLocation is kept, so
    // the next constructor applies it again.
    ouiLocation="";

    if(oc != null)
    {
      oc.preArguments = "";
      oc.postArguments = "";
      oc.initArguments = "";
      oc.logFinest = false;
      oc.noDelay = false;
      oc.noRetry = false;
      oc.noRelink = false;
      oc.beaHomePath = "";
      // The per-context settings are reset on the old object before the reference is dropped. This
      // matters only to code that still holds that object.
      destroyContextReference(true);
      OPatchUtils.closeLogFile();
    }
  }

  /**
   *  This process the user to allow OUI to close the log.
   */
  public static synchronized void destroyContextReference(boolean closeLog)
  {
      // Static references are unloaded only when the home's OUI could be loaded. If loading fails,
      // the context is still dropped but the static state is left as it was.
      boolean ouiLoaded = false;

      // Make sure the OUI of the current Oracle Home is loaded
      if((oc != null) && (oc.getOracleHome() != null) && !(oc.getOracleHome().isEmpty())) {
          try {
              OuiLoader.loadOUI(oc.getOracleHome());
              ouiLoaded = true;
          } catch (Exception e) {
              ouiLoaded = false;
              OLogger.printlnOnLog(OLogger.WARNING, "Unable to initialize OUI while destorying OPatchContext");
          }
      }

      if(ouiLoaded)
        OPatchSDK.unLoadStaticReferences(closeLog);

      // Clearing the target flag together with the context makes the next context initialise its
      // target again.
      oc = null;
      OPatchTarget.isTargetInitialized = false;
  }

  /**
   * Works similar to destroyContextReference(), just cleans up the OPatchContext
   * object to a much grater extent
   */

  public synchronized static void destroyContextReferenceAndCleanUp()
   throws OPatchException
  {
    // This must run before destroyObject. destroyContextReference sets oc to null, so the prereq
    // patch cleanup inside destroyObject is then skipped.
    destroyContextReference();
    destroyObject();
  }

  /**
   * Not synchronized, unlike the other destroy methods, so concurrent calls to getInstance are not
   * excluded while it runs.
   */
  public static void destroyObject()
  {
    try
    {
      // This is for destroying certain structures
      if(oc != null)
      {
        // Destroy the patch location, and po
        for(OPatchPatch op : oc.getPrereqPatches())
        {
          // Only the patch entries are cleared. Setting op to null changes just the loop variable,
          // not the array slot.
          op.patch = null;
          op.po = null;
          op = null;
        }
        oc.prereqPatches = null;
      }

      RawInventory.destroyObject();

      OPatchDeployAction.destroyObject();
      CookedInventory.destroyObject();
      ConflictMapBuilder.destroyObject();
      NApplyData.destroyObject();

      PatchObject.destroyObject();
      CopyAction.destroyObject();

      OPatchEnv.destroyObject();
      OPatchUtilHelper.destroyObject();

      // Each component is destroyed in turn. The first exception stops the rest, and it is logged
      // instead of thrown.
      IPM.destroyObject();

    }catch(Exception ex)
    {
        //
        // Do not throw an exception here, as continuing execution and destroying
        // as many components as possible is desired
        //
        OLogger.justlog(OLogger.INFO, "An error occurred while destroying OPatch java objects. There is no functionality loss at this point. Continuing execution. Message - " + ex.getMessage());
    }finally
    {
        // Runs in finally so that a collection is requested even when a destroy step fails.
        System.gc();
    }
  }

  /**
   * Constructor of the OPatchContext
   * @param oracleHomePath Absolute path to root of home.
   * @param invPtrLocation Location of inventory pointer file
   */
  protected OPatchContext(String oracleHomePath, String invPtrLocation)
      throws OPatchException
  {
    // Guards direct subclass construction, since getInstance checks oc itself and only calls this
    // when oc is null.
    if( oc != null) {
      throw new OPatchException("Already OPatchContext instance is initialized. Please invoke OPatchContext::removeContextReference() to destroy the earlier reference.");
    }

    if (oracleHomePath == null) {
      throw new OPatchException(
          "OPatchSDK was not able to instantiate OPatchContext object. Argument oracleHomePath is null. Please provide valid arguments.");
    }
    // An empty string is as good as a null string
    if (oracleHomePath.trim().length() == 0)
    {
       throw new OPatchException(
          "Cannot instantiate OPatchContext. Argument oracleHomePath is an empty string. Please Provide valid arguments.");
    }

    // Set the Oracle Home in case it hasn't been set already
    try {
      // A home already known to OPatchEnv takes priority. If looking it up throws, the given path
      // is used instead.
      if (OPatchEnv.getOracleHome() == null || OPatchEnv.getOracleHome().equals("")) {
        System.setProperty("OPatch.ORACLE_HOME", oracleHomePath);
      }
    }
    catch (Exception e) {
      System.setProperty("OPatch.ORACLE_HOME", oracleHomePath);
    }

    //update classpath only if this is a CAS enabled Oracle Home
    opatchCASLoader = new CasClasspathLoader();
    try
    {
        if(opatchCASLoader.isCASEnableHome())
          opatchCASLoader.loadCasJars();

    }catch(Exception e)
    {
        OPatchException ope = new OPatchException("\nERROR:CasClasspathLoader: Failed to load CAS jars dynamically " + e.getMessage());
        ope.setStackTrace(e.getStackTrace());
        throw ope;
    }

    //
    // The OUI jars are loaded thru this call
    //
    try
    {
      String oui_loc = OuiLoader.loadOUI(oracleHomePath);

      // Only the first loaded OUI location is remembered, unless setCustomOUILocation was called
      // before. A later context keeps that first location even for another home.
      if( savedOuiLocation == null )
        savedOuiLocation = oui_loc;
    }catch(Exception e)
    {
      throw new OPatchException("Loading oui jars failed.");
    }

    // If OUI properties should be set in case user has set custom location
    // for oui jars. This has to come after the loading of oui jars
    setCustomOUILocationHelper();

    try
    {
        // Setup the repository file system to a CAS mode if needed
        RepoFileSystemEnv.setupCasRepoFileSystem(oracleHomePath);
    }
    catch(Exception e1)
    {
        OPatchException e = new OPatchException(e1.getMessage());
        throw e;
    }

    Path f = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath + File.separator + "oui", new String[0]);
    // The JDK/OUI compatibility check runs only when the home has an oui directory. A failure is
    // reported with all result details, one per line.
    if (Files.exists(f) && Files.isDirectory(f)) {
      PrereqAPI.isNextGenOracleHome(oracleHomePath);

      //
      // Perform the jdk incompatibility check
      //
      PrereqResult resObj = PrereqAPI.checkJDKCompatibleOUI(oracleHomePath);
      if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
        StringBuilder buff = new StringBuilder("");

        Vector details = resObj.getResultDetails();
        for (int i = 0; i < details.size(); i++) {
          buff.append(details.get(i)).append("\n");
        }
        throw new OPatchException(buff.toString());
      }
    }

    // Now set the oracle home location
    try {
      OPatchACL.setOracleHome(this, oracleHomePath);
      OPatchACL.setSilent(this, true);
    }
    catch (IllegalAccessException e) {
      // Setting the home through OPatchACL with this context as caller is expected never to be
      // refused.
      throw new AssertionError();
    }

    // Set the OPatch system property
    System.setProperty("OPatch.ORACLE_HOME", this.getOracleHome());

    // Set the inventory pointer location, if they pass a
    // valid location and it is not windows
    if (invPtrLocation != null && invPtrLocation.trim().length() > 0 && !OPatchEnv.isWindows()) {
      OPatchSDK.setOraInstLoc(invPtrLocation);
    }

    OPatchEnv.checkAndSetCupFlag(oracleHomePath);

    // The inventory is loaded here only for unconverted inventories. Any failure turns into an
    // OPatchException.
    if(!(IOC.INSTANCE.isInventoryConverted())){
      IIPMReadServices readServices = null;
      try {
        readServices = loadInventory();
      }
      catch (Throwable e) {
        OPatchException oe = new OPatchException(e.getMessage());
        oe.setStackTrace(e.getStackTrace());
        throw oe;
      }        
    }

    // The == test compares string identity, so only the same empty string object counts as "no
    // custom log dir". CUSTOM_LOG_DIR must be an existing writable directory, or construction
    // fails.
    if(OPatchEnv.getCustomLogDir() == "" && System.getenv("CUSTOM_LOG_DIR") != null )
    {
        Path custDir = WrapperFactory.getNioServiceWrapper().getPath(System.getenv("CUSTOM_LOG_DIR") , new String[0]);

        if(!Files.exists(custDir) || !Files.isDirectory(custDir) || !Files.isWritable(custDir))
          throw new OPatchException("The custom log dir specified by env variable doesn't exist or isn't a writable dirctory.");

        OPatchEnv.setCustomLogDir(custDir.toAbsolutePath().toString());
        OPatchEnv.setNextgenLogFile();
    }else {
       OPatchEnv.setNextgenLogFile();
    }
  }

  protected IIPMReadServices loadInventory() {
    IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
    try {
      // Use the OUI of the Oracle Home unless a custom OUI location is in effect
      if(ouiLocation == null || ouiLocation.equals(""))
        OPatchSDK.setOUIProperties(getOracleHome() + File.separator + "oui");
      // The inventory is reloaded only when nothing is loaded or a different home is loaded, so
      // repeated calls for this home cost little.
      if (!readServices.isInventoryLoaded() ||
          !getOracleHome().equals(readServices.getOracleHomePath())) {
        // A lock that someone else already holds is left alone. Only a lock taken here is
        // released, and it is released even if loading fails.
        boolean isLocked = readServices.isLocked();
        try {
          if (!isLocked) {
            readServices.lock(this.getOracleHome());
          }
          readServices.loadInventory(this.getOracleHome());
        }
        finally {
          if (!isLocked) {
            readServices.release();
          }
        }
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      // Every failure, including the stack trace printed above, reaches the caller as an unchecked
      // RuntimeException.
      throw new RuntimeException("Cannot access inventory of the Oracle Home..", t);
    }
    return readServices;
  }
  /**
   * A method which sets a custom working directory, which shall be used by
   * the patch related internal API's, as the location which would be read/written
   * to for various file system operation during execution.
   *
   * @param customDir The custom directory to set as working directory
   * @throws OPatchException
   */
  public void setCustomScratchWorkingdirectory(String customDir)
      throws OPatchException
  {
      if(customDir == null || customDir.equals(""))
        throw new OPatchException("The input custom scratch directory for operation can't be empty or <null>");

      Path f = WrapperFactory.getNioServiceWrapper().getPath(customDir , new String[0]);
      // The path must exist and be a directory. Any other kind of file is rejected.
      if (!Files.exists(f) || (Files.exists(f) && !Files.isDirectory(f))) {
        throw new OPatchException("The given input directory \"" + customDir + "\" does not exist (or) is not a directory. Please check input");
      }

      customScratchDir = customDir;
      //Once the context has been instantiated drive all logging operations to this location, replacing the standard logs
      OPatchEnv.setCustomLogDir(customScratchDir);
      OPatchEnv.setNextgenLogFile();
  }

  /**
   * A temporary method which explicitly restores the scratch directory to a default location
   * (within the oracle home)
   */
  public void restCustomScratchWorkingDirectory()
  {
    // Clears the custom log directory, but setNextgenLogFile is not called, so logging keeps going
    // to the current file until it is reset somewhere else.
    customScratchDir = "";
    OPatchEnv.setCustomLogDir("");
  }
  /**
   * Gets the scratch working directory handle used for various operations in the OPatchSDK
   *
   * @return The handle to the directory where various operations shall be performed and
   *         needed during the context operation
   *
   * @deprecated
   *
   */
  @Deprecated
  public File getCustomScratchWorkingDirectoryHandle()
  {
    if(customScratchDir == null || customScratchDir.equals(""))
      return null;

    Path f = WrapperFactory.getNioServiceWrapper().getPath(customScratchDir , new String[0]);

    return f.toFile();
  }

    /**
   * Gets the scratch working directory path handle used for various operations in the OPatchSDK
   *
   * @return The path handle to the directory where various operations shall be performed and
   *         needed during the context operation
   *
   */
  public Path getCustomScratchWorkingDirectoryPathHandle()
  {
    if(customScratchDir == null || customScratchDir.equals(""))
      return null;

    Path path = WrapperFactory.getNioServiceWrapper().getPath(customScratchDir , new String[0]);

    return path;
  }

  /**
   * call it if user wants to use a external OUI jars
   * @param ouiLocation
   * @throws OPatchException
   */
  public static void setCustomOUILocation(String ouiLocation) throws OPatchException
  {
    // Only stored here. It takes effect when the next context is constructed, through
    // setCustomOUILocationHelper.
    savedOuiLocation = ouiLocation;
  }

  private static void setCustomOUILocationHelper() throws OPatchException
  {
      if (savedOuiLocation == null)
        return;

      System.setProperty("OPatch.OUI_LOCATION", savedOuiLocation);
      // Passing null makes the compatibility check use the OUI_LOCATION property set just above,
      // not a home.
      PrereqResult resObj = PrereqAPI.checkJDKCompatibleOUI(null);
      if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
        StringBuilder buff = new StringBuilder("");

        Vector details = resObj.getResultDetails();
        for (int i = 0; i < details.size(); i++) {
          buff.append(details.get(i)).append("\n");
        }
        throw new OPatchException(buff.toString());
      }

      OPatchSDK.setOUIProperties(savedOuiLocation);
      // ouiLocation is set only after the check passes. From then on, loadInventory no longer
      // overrides the OUI properties with the home's oui folder.
      ouiLocation = savedOuiLocation;
  }


  /**
   * This function returns the list of oracle homes which are registered in the central inventory.
   *
   * @return All the list of Oracle Homes in central inventory. In case there are no
   * other homes or 1 the set will have only 1 element.
   *
   *@throws OPatchException In cases where the call to retrieve the other home locations
   *        fails.
   */
  public String[] getAllHomesFromCentralInventory()
      throws OPatchException
  {
      String[] oracleHomes = new String[0];

      IIPMReadServices readServices = null;
      try {
          // The result is not used. The call makes sure the inventory is loaded, and fails early
          // if it cannot be.
          readServices = loadInventory();

          oracleHomes = OPatchFmwPointer.getValidOracleHomesFromMwHome(getOracleHome(), true, "");

          return oracleHomes;
      }catch(Exception e )
      {
          // Any failure is replaced by a generic message, and the cause is not attached.
          throw new OPatchException("OPatch was not able to retrieve list of registered Oracle Homes from Central Inventory.");
      }
  }

  /**
   * This method will return tthe oracle homes from the central inventory
   * which are compatible with the patch being provided.
   *
   * @param patch A patch object for which compatibility must be checked
   * against all the available oracle home registered by default in the
   * same central inventory.
   *
   * @return The set of oracle homes which are valid for the input patch.
   * In case there are no compatible oracle home, an empty array will be
   * returned
   *
   *@throws OPatchException In cases where the call to retrieve the other home locations
   *        fails. And also in case invalid patch object is given or a patch is provided which
   *        is installed in a reference oracle home.
   */
  public String[] getListOfCompatibleHomesForPatch(OPatchPatch patch)
      throws OPatchException
  {
      if(patch == null)
         throw new OPatchException("Please provide valid <OPatchPatch> object. The object given is <null>.");

      ArrayList passedHomes = new ArrayList();

      IIPMReadServices readServices = null;
      try {
          readServices = loadInventory();

          String patchOH = patch.getOracleHome();

          // Only patches not yet tied to a home are accepted, that is, ones whose Oracle Home is
          // null or empty.
          if((patchOH != null) && !(patchOH.equals("")))
          {
            throw new OPatchException("Please provide a patch that is not installed in any reference Oracle Home.");
          }

          String[] oracleHomes = getAllHomesFromCentralInventory();

          for(int i=0; i<oracleHomes.length; i++)
          {
              Path f = WrapperFactory.getNioServiceWrapper().getPath(oracleHomes[i] , new String[0]);
              // In effect, this checks that the path exists and is a directory. Homes that are
              // missing on disk are skipped instead of failing.
              if (Files.exists(f) && (!Files.exists(f) || Files.isDirectory(f))) {
                PrereqResult applicableRes = PrereqAPI.checkComponents(oracleHomes[i], new PatchObject[]{patch.po});

                if(applicableRes.getResult() == PrereqResult.ExecuteStatus.PASSED)
                {
                  passedHomes.add(oracleHomes[i]);
                }
              }
          }
      }catch(OPatchException e)
      {
          throw e;
      }

      String[] finalList = new String[passedHomes.size()];
      passedHomes.toArray(finalList);

      return finalList;
  }

  /**
   * Returna the collection of patches installed in the oracle home.
   *
   * @return The collection of patches installed in this oracle home.
   *
   * @throws OPatchException In cases where retrieveing of oracle home details fail.
   */
  public OPatchPatch[] getInstalledActivePatches()
    throws OPatchException{

    IIPMReadServices readServices = null;
    try {
      readServices = loadInventory();

      OneOffEntry[] oneOffs = readServices.getInstalledPatches();
      OPatchPatch[] installedPatches = new OPatchPatch[oneOffs.length];
      String oracleHomePath = getOracleHome();
      for (int i = 0; i < oneOffs.length; i++) {
        installedPatches[i] = new OPatchPatch(oneOffs[i]);
        installedPatches[i].setOracleHome(oracleHomePath);
      }
      return installedPatches;
    }catch(Exception e)
    {
      OPatchException oe = new OPatchException(e.getMessage());
      oe.setStackTrace(e.getStackTrace());
      throw oe;
    }
  }

  /**
   * Get's the patchobject from the list of patches installed in the Oracle Home or its analog
   * in this context.
   *
   * @param patchID The unique patchID of the patch that must be returned.
   *
   * @return The OPatchPatch that was searched, else null to indicate it has not been found.
   *
   * @throws OPatchException This is coming from the underlying method call resulting in patch
   * parsing. Or if the input to the method is invalid.
   */
  public OPatchPatch getInstalledActivePatch(String patchID)
      throws OPatchException
  {
      //
      // In case null or invalid string is passed.
      //
      if(patchID == null)
        throw new OPatchException("Please provide a valid patchID.");

      OPatchPatch[] patches = getInstalledActivePatches();

      String inputPatchID = patchID;

      for(int i=0; i<patches.length; i++)
      {
          // Only the non-translation patch with this ID matches. Translation patches with the same
          // ID are skipped, and the first match wins.
          if(inputPatchID.equals(patches[i].getPatchId()))
          {
            Locale langLocale = patches[i].getPatchLanguage();
            if(langLocale == null)
            {
                return patches[i];
            }
          }
      }

      return null;
  }

  /**
   * Get's the patchobject from the list of patches installed in the Oracle Home or its analog
   * in this context, with support for translation patches.
   *
   * @param patchID The unique patchID of the patch that must be returned.
   * @param  language The 2 value optional language code to be associated.
   *
   * @return The OPatchPatch that was searched, else null to indicate it has not been found.
   *
   * <p>If no language (or 'en') is given, the non-translation patch is searched for.
   *
   * @throws OPatchException This is coming from the underlying method call resulting in patch
   * parsing. Or if the input to the method is invalid.
   */
  public OPatchPatch getInstalledActivePatch(String patchID, String language)
      throws OPatchException
  {
    //
    // In case null or invalid string is passed.
    //
    if (patchID == null) {
      throw new OPatchException("Please provide a valid patchID.");
    }

    // A null, empty or "en" language asks for the non-translation patch.
    if((language == null) || language.equals("") || language.equals("en"))
    {
        return getInstalledActivePatch(patchID);
    }

     OPatchPatch[] trPatches = getInstalledActivePatches(patchID, language);

     if( trPatches.length == 0 )
       return null;

     // Sorts the matching translation patches by their natural order and returns the first, so the
     // result stays the same when several patches share the same ID and language.
     Arrays.sort(trPatches);

     return trPatches[0];    
  }

  /**
   * This is an updated method to handle translation patches. This does not replace
   * the existing method.
   *
   * Get's a list of patch object from the list of patches installed in the Oracle Home or its analog
   * in this context.
   *
   * @param patchID The unique patchID of the patch that must be returned.
   *
   * @param language The 2 value language code to be associated.
   *
   * @return The translation patches matching the patchID and language, or an empty array
   * if none has been found.
   *
   * @throws OPatchException This is coming from the underlying method call resulting in patch
   * parsing. Or if the input to the method is invalid.
   */
  public OPatchPatch[] getInstalledActivePatches(String patchID, String language)
      throws OPatchException
  {
    //
    // In case null or invalid string is passed.
    //
    if(patchID == null)
    {
      throw new OPatchException("Please provide a valid patchID.");
    }

    if( (language == null) || language.equals("") )
      throw new OPatchException("Please provide a valid language code for the patch.");

    if(language.equals("en"))
      throw new OPatchException("A language patch does not support 'en' language code.");

    OPatchPatch[] patches = getInstalledActivePatches();

    ArrayList langPatches = new ArrayList();

    String inputPatchID = patchID;

    for(int i=0; i<patches.length; i++)
    {
        Locale langLocale = patches[i].getPatchLanguage();

        if(langLocale != null)
        {
          String langStr = OPatchPatchLanguage.getLanguageCode(langLocale);

          //
          // 1. If the String language is empty then the language check is skipped.
          //
          // 2. Else the language must match since it has been provided
          //
          if(!(language.equals("")))
          {
              if(inputPatchID.equals(patches[i].getPatchId()) && (language.equals(langStr)))
              {
                  langPatches.add(patches[i]);
              }
          }else
          {
              if(inputPatchID.equals(patches[i].getPatchId()))
              {
                langPatches.add(patches[i]);
              }
          }
        }
    }

    if(langPatches.size() == 0)
    {
      return new OPatchPatch[0];
    }else
    {
      OPatchPatch[] langPatchArr = new OPatchPatch[langPatches.size()];
      langPatches.toArray(langPatchArr);

      return langPatchArr;
    }
  }

  /**
   * Gets the complete list of installed patches whether its a translation patch
   * or a non-translatable patch.
   *
   * @return Get the list of all installed patches in the Oracle Home.
   *
   * @throws OPatchException
   */
  public OPatchPatch[] getAllInstalledPatches()
    throws OPatchException
  {
    OPatchPatch[] allPatches = new OPatchPatch[0];

    try
    {
        OPatchPatch[] patchActive = getInstalledActivePatches();
        OPatchPatch[] patchInactive = getInstalledInactivePatches();

        if(patchActive == null)
          patchActive = new OPatchPatch[0];
        if(patchInactive == null)
          patchInactive = new OPatchPatch[0];

        // Active patches come first, then inactive ones, each in inventory order.
        allPatches = new OPatchPatch[patchActive.length + patchInactive.length];
        int count = 0;

        for(int i=0; i<patchActive.length; i++)
        {
          allPatches[count++] = patchActive[i];
        }

        for(int i=0; i<patchInactive.length; i++)
        {
          allPatches[count++] = patchInactive[i];
        }

    }catch(OPatchException e)
    {
        throw e;
    }

    return allPatches;
  }

  /**
   * Returns a collection of patches which are present inactive state in the oracle home.
   *
   * @return A collection of patches which are present inactive state in the oracle home.
   *
   * @throws OPatchException
   */
  public OPatchPatch[] getInstalledInactivePatches()
    throws OPatchException
  {
    IIPMReadServices readServices = null;
    try {
      readServices = loadInventory();
      OneOffEntry[] oneOffs = readServices.getInactivePatches();
      OPatchPatch[] installedPatches = new OPatchPatch[oneOffs.length];
      String oracleHomePath = getOracleHome();
      for (int i = 0; i < oneOffs.length; i++) {
        installedPatches[i] = new OPatchPatch(oneOffs[i]);
        installedPatches[i].setOracleHome(oracleHomePath);
      }
      return installedPatches;
    }
    catch (Exception e) {
      OPatchException oe = new OPatchException(e.getMessage());
      oe.setStackTrace(e.getStackTrace());
      throw oe;
    }
  }

  public String getInventoryAsString() {
    StringBuffer buff = new StringBuffer();
    buff.append(getTopLevelInstalledProductsAsString());
    buff.append(getInstalledProductsAsString());
    buff.append(getInstalledActivePatchesAsString());
    buff.append(getInstalledInactivePatchesAsString());
    return buff.toString();
  }

  public OPatchInstalledComponent[] getInstalledProducts()
      throws OPatchException
  {
    IIPMReadServices readServices = null;
    try {
      readServices = loadInventory();
      InstalledComponent[] ic = readServices.getInstalledComponents();

      OPatchInstalledComponent[] oic = new OPatchInstalledComponent[ic.length];
      for(int i = 0; i < ic.length; i++){
        oic[i] = new OPatchInstalledComponent(ic[i]);
      }
      return oic;
    }
    catch (Exception e) {
      OPatchException oe = new OPatchException(e.getMessage());
      oe.setStackTrace(e.getStackTrace());
      throw oe;
    }
  }

  public OPatchInstalledComponent[] getTopLevelInstalledProducts() throws OPatchException {
    IIPMReadServices readServices = null;
    try {
      readServices = loadInventory();
      InstalledComponent[] ic = readServices.getTopLevelInstalledComponents();

      OPatchInstalledComponent[] oic = new OPatchInstalledComponent[ic.length];
      for (int i = 0; i < ic.length; i++) {
        oic[i] = new OPatchInstalledComponent(ic[i]);
      }
      return oic;
    }
    catch (Exception e) {
      OPatchException oe = new OPatchException(e.getMessage());
      oe.setStackTrace(e.getStackTrace());
      throw oe;
    }
  }

  public String getTopLevelInstalledProductsAsString() {
    StringBuffer buff = new StringBuffer();
    OPatchInstalledComponent[] comps = new OPatchInstalledComponent[0];
    try {
      // Inventory errors are printed and an empty string is returned, so getInventoryAsString
      // never throws for this section.
      comps = getTopLevelInstalledProducts();
    }
    catch (OPatchException oe) {
      oe.printStackTrace();
      return "";
    }
    int placeholderStart;
    int placeholderEnd;
    int count = comps.length;
    if(count != 0) {
      buff.append("\n");
      buff.append(OLogger.getString("OUI-67097"));
      // The {0} placeholder in the resource string is replaced by the count. For example, with 3
      // components the header reads 3 where {0} stood.
      placeholderStart = buff.indexOf("{0}");
      placeholderEnd = placeholderStart + "{0}".length();
      buff.replace(placeholderStart, placeholderEnd, count + "");
      for(int i = 0; i < count; i++) {
        StringBuffer compString = new StringBuffer(comps[i].toString());
        // The component's toString label is replaced with a friendlier label for display. This
        // assumes the text contains "InstalledComponent".
        int nameStart = compString.indexOf("InstalledComponent");
        int nameEnd = nameStart + "InstalledComponent".length();
        compString.replace(nameStart, nameEnd, "Top-level Product");
        buff.append(compString);
        buff.append("\n");
      }
    }
    return buff.toString();
  }

  public String getInstalledProductsAsString() {
    StringBuffer buff = new StringBuffer();
    OPatchInstalledComponent[] comps = new OPatchInstalledComponent[0];
    try {
      comps = getInstalledProducts();
    }
    catch (OPatchException oe) {
      oe.printStackTrace();
      return "";
    }
    int placeholderStart;
    int placeholderEnd;
    int count = comps.length;
    if(count != 0) {
      buff.append("\n");
      buff.append(OLogger.getString("OUI-67130"));
      placeholderStart = buff.indexOf("{0}");
      placeholderEnd = placeholderStart + "{0}".length();
      buff.replace(placeholderStart, placeholderEnd, count + "");
      for(int i = 0; i < count; i++) {
        StringBuffer compString = new StringBuffer(comps[i].toString());
        int nameStart = compString.indexOf("InstalledComponent");
        int nameEnd = nameStart + "InstalledComponent".length();
        compString.replace(nameStart, nameEnd, "Product");
        buff.append(compString);
        buff.append("\n");
      }
    }
    return buff.toString();
  }

  public String getInstalledActivePatchesAsString() {
	  OPatchPatch[] patches = new OPatchPatch[0];
		try {
			// On failure this section returns an empty string rather than a "0 patches" listing.
			patches = getInstalledActivePatches();
		}
		catch (OPatchException oe) {
			oe.printStackTrace();
			return "";
		}
		StringBuffer buff = new StringBuffer();
		buff.append("\n\nInstalled Patches(");
		if (patches == null || patches.length == 0) {
			buff.append("0):\n");
			buff.append("No patches found.");
		}
		else {

			buff.append(patches.length + "):");

			for (int i = 0; i < patches.length; i++) {

				buff.append("\nPatch: ");
				buff.append(patches[i].toString());
				buff.append("\n ");
			}
		}
		return buff.toString();
  }

  public OiiiVersion getOPatchVersion() throws OPatchException {
    try {
      String version = OPatchACL.getOPatchVersion(this);
      OiiiVersion ov = new OiiiVersion(version);

      OLogger.justlog(OLogger.INFO, "EXITING METHOD: getOPatchVersion()");

      return ov;
    }catch(Exception e)
    {
      OPatchException oe = new OPatchException(e.getMessage());
      oe.setStackTrace(e.getStackTrace());
      throw oe;
    }
  }
  
  /* This routine returns the release date of OPatch Version always as string*/
  public String getOPatchReleaseDate()
  {
      try {
    	  return OPatchACL.getOPatchReleaseDate(this);
      } catch(Exception e) {
    	  // Any failure returns null, so callers must handle a null date.
    	  return null;
      }
  }

	public String getInstalledInactivePatchesAsString() {
		OPatchPatch[] patches = new OPatchPatch[0];
		try {
			patches = getInstalledInactivePatches();
		}
		catch (OPatchException oe) {
			oe.printStackTrace();
			return "";
		}
		StringBuffer buff = new StringBuffer();
		buff.append("\n\nInactive Patches(");
		if (patches == null || patches.length == 0) {
			buff.append("0):\n");
			buff.append("No patches found.");
		}
		else {

			buff.append(patches.length + "):");

			for (int i = 0; i < patches.length; i++) {

				buff.append("\nPatch: ");
				buff.append(patches[i].toString());
				buff.append("\n ");
			}
		}
		return buff.toString();
	}

  public String getInvPtrLocation(){
    return OPatchEnv.getInvPtrLoc();
  }

  public String getOracleHome() {
    return OPatchEnv.getOracleHome();
  }

  public CasClasspathLoader getCasClasspathLoader() {
      // Created lazily, because a subclass constructor path may not have set it.
      if(opatchCASLoader == null)
        opatchCASLoader = new CasClasspathLoader();

      return opatchCASLoader;
  }

  public void setFMWDomainName(String domain){
    OPatchEnv.setFMWDomainName(domain);
  }

  public void setMiddlewareHome(String middlewareHome) {
    System.setProperty("OPatch.MW_HOME", middlewareHome);
  }

  public String getMiddlewareHome() {
    return System.getProperty("OPatch.MW_HOME");
  }

  public void setCommonComponentsHome(String commonHome) {
    System.setProperty("OPatch.COMMON_COMPONENTS_HOME", commonHome);
  }

  public String getCommonComponentsHome() {
    return System.getProperty("OPatch.COMMON_COMPONENTS_HOME");  
  }

  public void setWebLogicHome(String webLogicHome) {
    System.setProperty("OPatch.WL_HOME", webLogicHome);
  }

  public String getWebLogicHome() {
    return System.getProperty("OPatch.WL_HOME");  
  }

  public void setBeaHomePath(String beaHomePath1){
    beaHomePath = beaHomePath1;
  }

  public String getBeaHomePath(){
    return beaHomePath;
  }

  /**
   * Gets the periquisite patches.
   */
  public OPatchPatch[] getPrereqPatches()
  {
    return this.prereqPatches;
  }

  /*
   * Allows the user to set patches that shall be internally inside the conflictcheck
   * API acceoted as patchIDs which need to be applied on an oracle home.
   *
   * @param patches Set of patches that will be applied
   */
  protected void setPrereqPatches(OPatchPatch[] patches, String filePath)
  {
      this.prereqPatches = patches;

      setPatchHomePointerLocation(filePath);
  }

  /**
   * Allows the user to set patches that shall be internally inside the conflictCheck()
   * API accepted as patch IDs, which will be applied on an oracle home. In case
   * the user is applying custom patches, then these must be referred to by their
   * location paths on disk. The prereq tests of the SDK internally use a filehandle called
   * a 'worksheet file' where the set of patches that the user wants to apply to the oracle
   * home are specified for prerequisites testing purposes.
   *
   * @param patches Set of patches that will be applied
   *
   * @param isApply True or false
   */
  public void setPrereqPatchesToTest(OPatchPatch[] patches, boolean isApply)
    throws OPatchException {

    setPrereqPatchesToTest(patches, isApply, false);
  }

  /**
   * Allows the user to set patches that shall be internally inside the conflictCheck()
   * API accepted as patch IDs, which will be applied on an oracle home. In case
   * the user is applying custom patches, then these must be referred to by their
   * location paths on disk. The prereq tests of the SDK internally use a filehandle called
   * a 'worksheet file' where the set of patches that the user wants to apply to the oracle
   * home are specified for prerequisites testing purposes.
   *
   * @param patches Set of patches that will be applied
   *
   * @param isApply True or false
   *
   * @param reset True or false. Resets internal structure before execution. Set to
   * true always if in between apply operations are to be run, or if any previous
   * operations have been perfomed, and prereq tests are desired. Else it is
   * recomended to keep it to its default value.
   *
   * <p>DO NOT USE THIS METHOD unless it is defintely required to use it.
   */
  public void setPrereqPatchesToTest(OPatchPatch[] patches, boolean isApply, boolean reset)
    throws OPatchException  {
    try {
      // The worksheet file under the home is overwritten on every call. For apply it lists one
      // patch location per line, and for rollback it is left empty.
      String filePath = OPatchTarget.getWorkSheet(this.getOracleHome());

      Path wsObj = WrapperFactory.getNioServiceWrapper().getPath(filePath, new String[0]);

      BufferedWriter bw = Files.newBufferedWriter(wsObj, Charset.forName("UTF-8"));

      PrintWriter pw = new PrintWriter(bw);

      ArrayList patchIDList = new ArrayList();

      for (int i = 0; i < patches.length; i++) {
        if (isApply) {
          String patchLocation = patches[i].getPatchLocation();
          pw.println(patchLocation);
        }
        else {
          // For rollback the language-qualified ID is collected, so translation patches stay
          // distinct from their base patch.
          String patchID = patches[i].getPatchLanguageId();
          patchIDList.add(patchID);
        }
      }

      //Since the unsetPatchHome saves the non-populated structure,
      //if a combination of apply and deinstall is to be used in the
      //same JVM, then it must be ensured that the pointer is destroyed
      //before moving to the next operation, else it may hamper the test,
      //supressing outputs.
      if (reset) {
        // Runs before the new patches are registered, so the next prereq test does not reuse the
        // structure saved by an earlier operation.
        PQSession.unsetPatchHome(this);
      }

      if (isApply) {
        pw.flush();
        pw.close();
        bw.close();
        // The prereq checks report their failures for each of these patches.
        ArrayList<String> toApply = new ArrayList<String>();
        for (OPatchPatch patch : patches) {
          toApply.add(patch.getPatchId());
        }
        PrereqAPI.setPatchesToApplyList(toApply);

        // Passes the written worksheet as the patch home pointer. That path must be absolute, a
        // regular file and readable, or an IllegalArgumentException is thrown and reported as an
        // OPatchException.
        setPrereqPatches(patches, filePath);
      } else {
        pw.close();

        String[] patchIDs = new String[patchIDList.size()];
        patchIDList.toArray(patchIDs);
        // A rollback stores the IDs and the patch objects. The worksheet pointer is not changed.
        this.setPrereqPatches(patchIDs);
        setPrereqPatches(patches);
      }
    } catch (Exception e) {
        // The original message is dropped. Only the stack trace of the cause is kept.
        String msg = "Not able to set prereq OPatchPatch patches for prereq tests.";
        OPatchException oe = new OPatchException(msg);
        oe.setStackTrace(e.getStackTrace());
        throw oe;
    }
  }

  /*
   * Allows the user to set patches that shall be internally inside the conflictcheck
   * API acceoted as patchIDs which need to be applied on an oracle home.
   *
   * @param patchIDs Set of patchIDs that will be applied
   */
  protected void setPrereqPatches(String[] patchIDs)
  {
      this.rollbackPatchIDs = patchIDs;

      try {
      // The single rollback ID is cleared, and the full list is supplied instead.
      OPatchACL.setRollbackPatchid(this, "");
      OPatchACL.setUserSuppliedPatchIDs(this, this.rollbackPatchIDs);
      } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * This is called to set the input patch objects that the user wants to test.
   *
   * @param patches Set of patches to test.
   */
  protected void setPrereqPatches(OPatchPatch[] patches)
  {
      this.prereqPatches = patches;
  }

  private void setPatchHomePointerLocation(String filePath) {
    Path f = null;
    try {
      f = WrapperFactory.getNioServiceWrapper().getPath(filePath, new String[0]);
    } catch (NullPointerException e) {
      throw (new IllegalArgumentException("Argument filePath is null. "));
    }
    if (!f.isAbsolute() || !Files.isRegularFile(f) || !Files.isReadable(f)) {
      throw (new IllegalArgumentException("Invalid argument filePath. Possible causes are: filePath is not an absolute path, filePath is not a path to a file, filePath is not readable. "));
    }
    // Both sessions read the same base file, so they see the same set of patches.
    PQSession.phbasefile(filePath);
    OUSession.phbasefile(filePath);
  }

  public void setNoDelay(boolean in){
    noDelay = in;
    try{
      // Turning off no-delay restores a delay of 120. Turning off no-retry below restores a retry
      // count of 30.
      if(in)
        OPatchACL.setDelay(this, 0);
      else
        OPatchACL.setDelay(this, 120);
    }catch(IllegalAccessException e){
      e.printStackTrace();
    }
  }

  public void setNoRetry(boolean in){
    try{
      noRetry = in;
      if(in)
        OPatchACL.setRetry(this, 0);
      else
        OPatchACL.setRetry(this, 30);
    }catch(IllegalAccessException e){
      e.printStackTrace();
    }
  }

  public void setPreArguments(String[] args) {
    preArguments = "";
    for (int i = 0; i < args.length; i++) {
      // Each argument ends with a single space. For example, {"a","b"} gives "a b ".
      preArguments += args[i];
      preArguments += " ";
    }
  }

  public void setInitArguments(String[] args) {
    initArguments = "";
    for (int i = 0; i < args.length; i++) {
      initArguments += args[i];
      initArguments += " ";
    }
  }


  public void setPostArguments(String[] args) {
    postArguments = "";
    for (int i = 0; i < args.length; i++) {
      postArguments += args[i];
      postArguments += " ";
    }
  }

  /**
   * Builds the extra command-line options. The pre, init and post lists are each wrapped between
   * their own start flag and end marker, so they can be split apart again.
   */
  protected String getOtherArgs(){
    StringBuffer buff = new StringBuffer("");

    if (noDelay) {
      buff.append(" ");
      buff.append("-");
      buff.append("delay");
      buff.append(" 0");
    }
    if (noRetry) {
      buff.append(" ");
      buff.append("-");
      buff.append("retry");
      buff.append(" 0");
    }
    if(noRelink){
      buff.append(" ");
      buff.append("-");
      buff.append("no_relink");
    }
    if (!preArguments.equals("")) {
      buff.append(" ");
      buff.append("-");
      buff.append("pre");
      buff.append(" ");
      buff.append(preArguments);
      buff.append(" ");
      buff.append("-");
      buff.append("opatch_pre_end");
    }
    if (!initArguments.equals("")) {
      buff.append(" ");
      buff.append("-");
      buff.append("init");
      buff.append(" ");
      buff.append(initArguments);
      buff.append(" ");
      buff.append("-");
      buff.append("opatch_init_end");
    }
    if (!postArguments.equals("")) {
      buff.append(" ");
      buff.append("-");
      buff.append("post");
      buff.append(" ");
      buff.append(postArguments);
      buff.append(" ");
      buff.append("-");
      buff.append("opatch_post_end");
    }
    if (skipConflict) {
      buff.append(" ");
      buff.append("-");
      buff.append("emsc");
    }
    if (forceConflict) {
      buff.append(" ");
      buff.append("-");
      buff.append("force_conflict");
    }
    if (optimize) {
      buff.append(" ");
      buff.append("-");
      buff.append("optimize");
    }
    if (autorollback_subsets) {
      buff.append(" ");
      buff.append("-");
      buff.append("autorollback_subsets");
    }
    if (local) {
      buff.append(" ");
      buff.append("-");
      buff.append("local");
    }

    return buff.toString();
  }
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("\nOracle Home            = " + getOracleHome());
    sb.append("\nInventory ptr location = " + getInvPtrLocation());
    sb.append("\n" + getInventoryAsString());
    return sb.toString();
  }
  
  public void setSDKLogLevel(OPatchSDKLogLevel osll)
  {
	  try {
		  if (osll != null) {
			  OPatchACL.setLogFileLevel(this, osll.toString());
		  }
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }

  public void createXML(String fileName)
  {
      try
      {
          Path filePath = WrapperFactory.getNioServiceWrapper().getPath(fileName, new String[0]);
          OutputStream outputStream = Files.newOutputStream(filePath);
          // Uses the singleton's home, not this object's. If writing throws, the stream is not
          // closed and the error is only logged at debug level.
          LsInventoryToXML.createXML(oc.getOracleHome(), outputStream);
          outputStream.close();
      }
      catch(IOException e)
      {
          OLogger.debug(e.getMessage());
      }
  }

  public OPatchCompareInventoryOutput compareXML(String fileName1, String fileName2)
  {
      CompareInventorySession compareSession = new CompareInventorySession("Compare", true);
      CompareInventorySession.CompareOutput output = compareSession.process(fileName1, fileName2);
      // The files are compared through a new session on each call. The result is wrapped for SDK
      // callers.
      return new OPatchCompareInventoryOutput(output);
  }

  public void setFileBusyPatchingMode(boolean fileBusyPatching) throws OPatchException {
      OPS.INSTANCE.getSupportServices().setFileBusyPatching(fileBusyPatching);
  }
}
