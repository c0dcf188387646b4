/*
 * Caches, in static fields, the inventory objects for one installation home and the component and
 * one-off lists read from it. It also wraps the inventory API calls that read and change that
 * home's patch entries. getInstance builds this state through init, and later calls reuse it until
 * the path changes, a rebuild is forced, or clearInventory or destroyObject drop it. Every
 * instance method reads the same static fields, so the home loaded last is the one all callers
 * see. One-off lookups and creation use reflection to check which setters the entry class offers,
 * and pick the plain or the language/unique-ID API call from that.
 */
package oracle.opatch.ipm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.opatch.HeapMemory;
import oracle.opatch.OPatchSDK;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchingModel;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry;
import oracle.sysman.oii.oiii.OiiiOneoffException;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * This class provides the information on an Oracle Home from the Local Inventory.
 *
 */
public class RawInventory
{
  /**
   * The single shared object; it is replaced only through getInstance and set to null by
   * clearInventory and destroyObject.
   */
  private static RawInventory instance = null;

  // For a given OracleHome path/loc. This class will only load the correct corresponded
  // OiiiInstallInventory, OiiiOracleHomeInfo, OiiiInstallAreaControl, and list of raw InstalledProducts.
  private static String fileSeparator = File.separator;
  /**
   * Path the cached state was built for; getInstance compares the incoming path to it with
   * String.equals, so a different spelling of the same directory forces a rebuild.
   */
  private static String instanceOHPath = null;
  private static OiiiInstallInventory installInventory = null;
  private static OiiiInstallAreaControl installAreaControl = null;

  private static OiiiOracleHomeInfo oracleHomeInfo = null;

  /**
   * Component and one-off lists for the loaded home, replaced wholesale by loadRawInventory; the
   * getters hand out these same Vector objects.
   */
  private static Vector rawInstalledProducts = null;
  private static Vector rawOneOffList = null;

  /**
   * Return codes of chooseOUIEntryMethodToInvoke, telling which lookup and create variant the
   * loaded inventory API supports.
   */
  private static final int LANG_DEFINED = 1;
  private static final int UID_DEFINED = 2;
  private static final int LANG_UID_DEFINED = 3;
  private static final int NO_LANG_UID_DEFINED = 4;

  // Constructor ensures that single instance of class created
  private RawInventory(String oracleHomePath,
                       OiiiInstallAreaControl iAreaControl,
                       OiiiInstallInventory inventory,
                       OiiiOracleHomeInfo homeInfo)
  {
    // The constructor writes static fields, so building a new object overwrites the state that
    // every existing reference reads.
    this.instanceOHPath = oracleHomePath;
    this.installInventory = inventory;
    this.oracleHomeInfo = homeInfo;
    this.installAreaControl = iAreaControl;
  }


  protected static synchronized RawInventory getInstance(String oracleHomePath,
                                                         OUIInventorySession ouiSession,
                                                         boolean alwaysInit)
    throws NullPointerException, Throwable
  {
    // An empty path is rejected with the same NullPointerException as a null one.
    if ( (oracleHomePath == null) || oracleHomePath.equals("") )
    {
      throw new NullPointerException(
        "RawInventory::getInstance() got a null oracleHomePath");
    }

    // Rebuild when nothing is cached, when the path differs by exact string match, or when the
    // caller forces it; otherwise the cached object is returned without touching the inventory.
    if ( (instance == null) ||
         !(oracleHomePath.equals(instanceOHPath)) ||
         alwaysInit )
    {
      Path testHome = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
      // The path must exist on disk before any inventory work; a missing directory ends in
      // IllegalArgumentException and leaves the previous instance in place.
      if(!Files.exists(testHome))
    	  throw new java.lang.IllegalArgumentException ("The given Oracle Home path \""+oracleHomePath+"\" does not exist.");
      instance = RawInventory.init(oracleHomePath, ouiSession);
    }

    return instance;
  }

  /**
   * Resolves session, area control, inventory and home record in that order, failing at the first
   * null link with NullPointerException, or with a RuntimeException when the inventory has no
   * homes, then loads the lists.
   */
  private static RawInventory init(String oracleHomePath, OUIInventorySession ouiSession)
    throws Throwable
  {
    RawInventory newInstance = null;
    StringBuffer buff = new StringBuffer("RawInventory::init()");
    OLogger.debug(buff);

    OiiiInstallAreaControl installAreaControl = null;
    OiiiInstallInventory inventory = null;
    try
    {
      if (ouiSession == null)
      {
        StringBuffer msg = new StringBuffer("CentralInventory::init() gets a null OUIInventorySession object");
        OLogger.debug(msg);
        NullPointerException e = new NullPointerException(msg.toString());
        throw e;
      }
      else
      {
        OLogger.debug(new StringBuffer("CentralInventory::init() gets OiiiInstallAreaControl object"));
        installAreaControl = ouiSession.getInstallAreaControl();
      }

      if (installAreaControl == null)
      {
        StringBuffer msg = new StringBuffer("CentralInventory::init() gets a null OiiiInstallAreaControl object");
        OLogger.debug(msg);
        NullPointerException e = new NullPointerException(msg.toString());
        throw e;
      }

      OLogger.debug(new StringBuffer("CentralInventory::init() gets OiiiInstallInventory object"));
      inventory = installAreaControl.getInstallInventory();

      if (inventory == null)
      {
        StringBuffer msg = new StringBuffer("CentralInventory::init() gets a null OiiiInstallInventory object");
        NullPointerException e = new NullPointerException(msg.toString());
        OLogger.debug(msg);
        throw e;
      }
      // No Oracle Home registered in the inventory
      if (inventory.getHomes().isEmpty())
      {
        String message = OLogger.getString("OUI-67131");
        RuntimeException re = new RuntimeException(message);
        OLogger.debug(message);
        throw re;
      }

      OLogger.debug(new StringBuffer("RawInventory::init() gets OiiiOracleHomeInfo object"));

      // The home is looked up by its location string, so a path not registered in the inventory
      // yields null.
      OiiiOracleHomeInfo OHInfo = inventory.getHomeWithLocation(oracleHomePath);
      // Construction must come before the loading steps, because the constructor stores the
      // inventory and home info in the static fields that printListOfHomes and loadRawInventory
      // read.
      newInstance = new RawInventory(oracleHomePath, installAreaControl, inventory, OHInfo);

      // A missing home is not rejected here: the registered homes are printed, then
      // loadRawInventory throws NullPointerException because the stored home info is null.
      if (OHInfo == null)
      {
        StringBuffer msg = new StringBuffer("RawInventory::init() unable " +
          "to load OiiiOracleHomeInfo, and there is no retry supported.");
        OLogger.debug(msg);
        printListOfHomes(oracleHomePath);
      }

      buff.append(" gets RawInventory object");
      OLogger.debug(buff);

      loadRawInventory(inventory);

      OLogger.debug(new StringBuffer("RawInventory::init() construction done"));
      return newInstance;
    }
    catch (Throwable t)
    {
      // Any failure is logged and rethrown unchanged; static fields already written by the
      // constructor keep their new values while instance still points to the previous object.
      buff = new StringBuffer("RawInventory::createInventoryObj() gets an error: ");
      buff.append(t.getMessage());

      OLogger.debug(buff);

      throw t;
    }
  }

  /**
   * Reloads the raw product and one-off lists from the current install inventory.
   */
  public RawInventory reload()
        throws NullPointerException
  {
    // Re-reads both lists through the stored inventory and home info without re-fetching those
    // objects; a null in either raises NullPointerException.
    loadRawInventory(getInstallInvObject());

    return instance;
  }

  /**
   * Requires a non-null inventory and loaded home info; the home's index selects whose components
   * are read, and getAllOneoffInvEntries reads one-offs for that same index.
   */
  private static void loadRawInventory(OiiiInstallInventory inventory)
      throws NullPointerException
  {
    StringBuffer buff = new StringBuffer("RawInventory::loadRawInventory()");
    OLogger.debug(buff);
    OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Loading raw inventory");

    if (inventory == null)
    {
      throw new NullPointerException(
        "RawInventory gets null InstallInventory");
    }
    else if (getOracleHomeInfo() == null)
    {
      throw new NullPointerException(
        "RawInventory gets null OracleHomeInfo");
    }
    else
    {
      buff.append(" gets a Vector of all product entries");
      OLogger.debug(buff);

      int homeIndex = getOracleHomeInfo().getIndex().intValue();

      // The two lists are assigned one after the other, so if the one-off read fails the component
      // list has already been replaced.
      rawInstalledProducts = inventory.getAllCompsVect(homeIndex);

      OLogger.printlnOnLog("[OPSR-MEMORY] Loaded all components from inventory. Heap memory in use: " + HeapMemory.getHeapUsedMB() + " (MB)");
      if (rawInstalledProducts == null)
      {
        NullPointerException e = new NullPointerException(
          "RawInventory gets a null Vector of installed products");
        throw e;
      }

      OLogger.debug(new StringBuffer("RawInventory::load() gets a Vector of all one-off entries"));
      rawOneOffList = getAllOneoffInvEntries();

      if (rawOneOffList == null)
      {
        NullPointerException e = new NullPointerException("RawInventory gets a null Vector of one-off entries");
        throw e;
      }
      OLogger.printlnOnLog("[OPSR-MEMORY] Loaded all one offs from inventory. Heap memory in use: " + HeapMemory.getHeapUsedMB() + " (MB)");

      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Raw inventory loaded successfully");
    }
  }

  /**
   * Returns the shared static vector itself, so destroyObject clearing it empties the list a
   * caller still holds.
   */
  public Vector getRawInstalledProducts()
  {
    return instance.rawInstalledProducts;
  }

  public Vector getRawOneOffList()
  {
    return instance.rawOneOffList;
  }

  /**
   * Returns Oracle Home path
   */
  public String getOracleHomePath()
  {
    return instance.instanceOHPath;
  }

  /**
   * Returns an OiiiOracleHomeInfo object from the OUI API
   *
   * @return the OiiiOracleHomeInfo OUI API object
   */
  private static OiiiOracleHomeInfo getOracleHomeInfo()
  {
    return oracleHomeInfo;
  }

  private static OiiiInstallInventory getInstallInvObject()
  {
    return installInventory;
  }

  /**
   * Linear scan of the registered homes that returns the first whose name equals the argument
   * exactly, or null when none does; elements of other types are skipped.
   */
  private static OiiiOracleHomeInfo getHomeWithName(String oracleHomeName)
  {
    for (Object obj : getInstallInvObject().getHomes())
    {
      if (obj instanceof OiiiOracleHomeInfo &&
          oracleHomeName.equals(((OiiiOracleHomeInfo) obj).getName()))
      {
        return (OiiiOracleHomeInfo) obj;
      }
    }
    return null;
  }

  private OiiiInstallAreaControl getInstallAreaControl()
  {
    return installAreaControl;
  }

  protected void saveInstallInventory()
            throws IOException, OiifbCancelException
  {
    // Delegates to the stored area control, so a successful init is a precondition.
    getInstallAreaControl().saveInstallInventory();
  }

  protected boolean updateCompVersion(String intComponent, OiiiVersion oVer, Integer homeIndex)
  {
    // Returns the inventory API's boolean result unchanged.
    return getInstallInvObject().updateCompVersion(intComponent, oVer, homeIndex);
  }

  protected void removeOneoffInvEntry(
    OiiiInstallOneoffInvEntry entry)
    throws OiiiOneoffException
  {
    getInstallInvObject().removeOneoffInvEntry(entry);
  }

  /**
   * Prints the list of installed Oracle Homes on the system.
   */
  protected static void printListOfHomes(String oracleHomePath)
    throws Throwable
  {
    StringBuffer buff = new StringBuffer("printListOfHomes()");
    StringBuffer tmp = new StringBuffer("RawInventory::init() gets a null OiiiOracleHomeInfo object");
    OLogger.debug(tmp);

    try
    {
      OLogger.debug(new StringBuffer("RawInventory::printListOfHomes() tries to print a list of Oracle Homes on this system"));
      // Builds one line per home in the form Home name= X, Location= "Y" and prints the whole list
      // only after the loop; an exception is logged and rethrown before anything is printed.
      Vector homes = getInstallInvObject().getHomes();

      if (homes != null)
      {
        Iterator iter = homes.iterator();

        buff = new StringBuffer("RawInventory::printListOfHomes() Your Oracle Home path: \"");
        buff.append(oracleHomePath);
        buff.append("\"");
        OLogger.debug(buff);

        buff = new StringBuffer("List of Homes on this system:\n");

        StringBuffer eachHome = null;
        while (iter.hasNext())
        {
          Object obj = iter.next();
          if (obj instanceof OiiiOracleHomeInfo)
          {
            OiiiOracleHomeInfo home = (OiiiOracleHomeInfo) obj;
            if (home != null)
            {
              String homeName = home.getName();
              String homeLoc = home.getLocation();
              eachHome = new StringBuffer("\n  Home name= ");
              eachHome.append(homeName);
              eachHome.append(", Location= \"");
              eachHome.append(homeLoc);
              eachHome.append("\"");
              buff.append(eachHome);
            }
            else
            {
              OLogger.debug(new StringBuffer("RawInventory::printListOfHomes() gets a null OiiiOracleHomeInfo object from list of homes"));
            }
          }
          else
          {
            OLogger.debug(new StringBuffer("RawInventory::printListOfHomes() gets an object NOT of type OiiiOracleHomeInfo"));
          }
        }
      }
      else
      {
        OLogger.debug(new StringBuffer("RawInventory::printListOfHomes() gets a null Vector of Oracle Homes on this system"));
      }
    }
    catch (Throwable t)
    {
      OLogger.debug(new StringBuffer("RawInventory::printListOfHomes() cannot print the list of Oracle Homes on this system"));
      throw t;
    }

    // When the homes vector is null, buff still holds its initial text, and that is what gets
    // printed.
    OLogger.println(buff.toString());
  }

  /**
   * Returns the GUID for the Given Oracle Home.
   */
  public String getGUID(String oracleHomePath)
    throws RuntimeException
  {
    // Scans the registered homes for one whose location equals the given path exactly and whose
    // GUID is non-null, and returns that GUID; no match, or a null homes vector, gives an empty
    // string.
    StringBuffer buff = new StringBuffer("RawInventory::getGUID()");
    OLogger.debug(buff);
    String errMsg = null;

    try
    {
      OLogger.printlnOnLogAndVerbose("Given Oracle Home is : "+oracleHomePath);

      if (getInstallInvObject() == null)
      {
        errMsg = "The Oracle Home Inventory object to get Oracle Home details is null.";
        // This RuntimeException is caught below and wrapped again, so callers see it as the cause
        // of another RuntimeException.
        throw new RuntimeException(errMsg);
      }

      Vector homes = getHomes();

      if (homes != null)
      {
        Iterator iter = homes.iterator();
        // Loops through and returns each OiiiOracleHomeInfo.

        while (iter.hasNext())
        {
          Object obj = iter.next();
          if (obj instanceof OiiiOracleHomeInfo)
          {
            OiiiOracleHomeInfo home = (OiiiOracleHomeInfo) obj;

            // Homes without a GUID are skipped before their location is compared, so a matching
            // home that lacks a GUID also ends in an empty string.
            if (home != null && home.getGUID() != null)
            {
              String homeLoc = home.getLocation();
              if(homeLoc.equals(oracleHomePath))
              {	
            	OLogger.printlnOnLogAndVerbose("Home matched... GUID found");
            	return home.getGUID();
              }
            }
          }
        }
        return "";
      }
      else
      {
    	  return "";
      }
    }
    catch(Throwable t)
    {
    	OLogger.printlnOnLogAndVerbose("Exception occurred : "+t.getMessage());
    	throw new RuntimeException(t);
    }
  }
  
  /**
   * Returns all Oracle Homes registered in the inventory.
   *
   * @return the Oracle Homes, or an empty array if they cannot be read
   */
  public OPatchSDK.OracleHome [] getOracleHomes()
  {
    // Converts each registered home into an OracleHome value by position: element i of the
    // inventory list becomes element i of the array.
    StringBuffer buff = new StringBuffer("RawInventory::getOracleHomes()");
    OLogger.debug(buff);
    Vector homeList = new Vector();
    OPatchSDK.OracleHome[] oracleHomes = new OPatchSDK.OracleHome[0];

    try
    {
      homeList = (Vector) getInstallInvObject().getHomes();

      if (homeList != null)
      {
        String name = null;
        String loc = null;
        int index = 0;
        OPatchSDK.OracleHome oh = null;
        int size = homeList.size();
        oracleHomes = new OPatchSDK.OracleHome[size];
        Object obj = null;
        OiiiOracleHomeInfo homeInfo = null;

        for (int i=0; i < size; i++)
        {
          obj = homeList.get(i);
          if (obj instanceof OiiiOracleHomeInfo)
          {
            homeInfo = (OiiiOracleHomeInfo) obj;
            name = homeInfo.getName();
            loc = homeInfo.getLocation();
            index = homeInfo.getIndex().intValue();
            oh = new OPatchSDK.OracleHome(name, loc, index);
            oracleHomes[i] = oh;
          }
          else
          {
            // A single element of another type discards everything built so far and yields an
            // empty array.
            buff = new StringBuffer("  error, object not of type OiiiOracleHomeInfo");
            OLogger.debug(buff);

            return new OPatchSDK.OracleHome[0];
          }
        }
      }
    }
    catch (Throwable t)
    {
      // After an exception the method still returns oracleHomes: empty if the failure came before
      // sizing, otherwise sized to the list with null slots from the failing index onward.
      buff.append(", got exception while calling installInventory.getHomes()");
      OLogger.debug(buff);
    }

    return oracleHomes;
  }

  public Vector getHomes()
  {
    return getInstallInvObject().getHomes();
  }

  public Vector getCompInvEntries(String compName, Integer ohIndex)
  {
    // ohIndex is unboxed here, so a null index throws NullPointerException.
    return getInstallInvObject().getCompInvEntries(compName,ohIndex.intValue());
  }

  public Vector getCompInvEntries(String compName, OiiiVersion version, Integer ohIndex)
  {
    return getInstallInvObject().getCompInvEntries(compName,version,ohIndex.intValue());
  }

  public PatchComponent AddBugsToFixAndFilesToPatchComponent(PatchComponent patchComp)
    throws RuntimeException
  {
    
    return patchComp;
  }

  public Vector< OiiiCompInstallID >  getTopLevelComps()
  {
	  // Uses the loaded home's index, so only that home's top-level components are reported.
	  return getInstallInvObject().getTopLevelComps(getIndex().intValue());
  }

  /**
   * invoke correct modified OUI SDK API to get corresponding OUIEntry object
   */
  OiiiInstallOneoffInvEntry getOneoffInvEntry(
    String patchID,
    Vector langs,
    String uniquePatchID,
    String oracleHomeName)
    throws OiiiOneoffException
  {
    // Langs count only when non-empty, and the unique ID only when non-empty; with neither, the
    // chooser returns NO_LANG_UID_DEFINED without reflection.
    boolean uid = false;
    boolean lang = false;

    if ( langs != null && langs.size() != 0 )
    {
      lang = true;
    }

    if ( uniquePatchID != null && !uniquePatchID.equals("") )
    {
      uid = true;
    }

    int methodToInvoke = chooseOUIEntryMethodToInvoke(lang, uid);

    // For example, an empty langs vector with unique ID A1, on an API exposing both setters, gives
    // LANG_UID_DEFINED and takes this branch. The name must match a registered home, because the
    // index is read from getHomeWithName's result.
    if ( methodToInvoke == LANG_DEFINED || methodToInvoke == LANG_UID_DEFINED ) //lang exists
    {
      return getInstallInvObject().getOneoffInvEntry(
        patchID, langs, uniquePatchID,
        getHomeWithName(oracleHomeName).getIndex().intValue());
    }
    else //lang not exists
    {
      // UID_DEFINED falls here too, so on an API with only setUniqID the unique ID is ignored and
      // the lookup uses patch ID and home name.
      return getInstallInvObject().getOneoffInvEntry(patchID, oracleHomeName);
    }
  }

  /**
   * Looks up the one-off entry for the given Oracle Home index, using the
   * language/unique-ID aware lookup when supported and falling back to the
   * plain lookup unless the Oracle Home uses the snowball patching model.
   */
  public OiiiInstallOneoffInvEntry getOneoffInvEntry(
    String patchID,
    Vector langs,
    String uniquePatchID,
    int oracleHomeIndex,
    String oracleHomePath)
    throws OiiiOneoffException
  {
    boolean uid = false;
    boolean lang = false;

    if ( langs != null && langs.size() != 0 )
    {
      lang = true;
    }

    if ( uniquePatchID != null && !uniquePatchID.equals("") )
    {
      uid = true;
    }

    int methodToInvoke = chooseOUIEntryMethodToInvoke(lang, uid);

    OiiiInstallOneoffInvEntry entry = null;

    // Unlike the name-based variant, UID_DEFINED also uses the index-based lookup with langs and
    // unique ID.
    if ( methodToInvoke == LANG_DEFINED || methodToInvoke == LANG_UID_DEFINED || methodToInvoke == UID_DEFINED ) //lang exists
    {
      entry = getInstallInvObject().getOneoffInvEntry(
        patchID, langs, uniquePatchID, oracleHomeIndex);

      // Previously installed patches may have been stored without lang or uid
      // properties, so also check against the old lookup method.

      boolean isSnowBall =
        (PatchingModel.returnModelCode(oracleHomePath) == 2);

      // When the home's model code is 2 (isSnowBall), the plain lookup is skipped, so an entry
      // stored without language or unique ID is not found and null is returned.
      if ( entry == null && !isSnowBall )
      {
        entry = getInstallInvObject().getOneoffInvEntry(
           patchID, oracleHomeIndex) ;
      }
    }
    else //lang not exists
    {
      entry = getInstallInvObject().getOneoffInvEntry(
        patchID, oracleHomeIndex) ;
    }
    return entry;
  }


  /**
   * Creates a one-off inventory entry, using the language/unique-ID aware
   * API when supported, and sets its description and superseded patches
   * when the OUI API allows it.
   */
  protected OiiiInstallOneoffInvEntry createOneoffInvEntry(
    String patchID,
    Vector bugsToFix,
    boolean isRollBackable,
    String oracleHomeName,
    String uniquePatchID,
    String patchDescription,
    Vector langs,
    int oracleHomeIndex,
    Vector subsetPatches)
    throws OiiiOneoffException
  {
    OiiiInstallOneoffInvEntry retEntry = null;
    boolean lang = false;
    boolean uid = false;

    if ( langs != null && langs.size() != 0 )
    {
      lang = true;
    }

    if ( uniquePatchID != null && !uniquePatchID.equals("") )
    {
      uid = true;
    }

    // Same detection as the lookups: any supported variant goes to the private six-argument
    // overload, while no langs and no unique ID, or no API support, use the plain create call
    // keyed by home name.
    int methodToInvoke = chooseOUIEntryMethodToInvoke(lang, uid);

    if ( methodToInvoke == LANG_DEFINED ||
      methodToInvoke == UID_DEFINED ||
      methodToInvoke == LANG_UID_DEFINED )
    {
      retEntry = createOneoffInvEntry(
        patchID,
        bugsToFix,
        isRollBackable,
        langs,
        uniquePatchID,
        oracleHomeIndex) ;

    }
    else
    {
      retEntry = getInstallInvObject().createOneoffInvEntry(
        patchID,
        bugsToFix,
        isRollBackable,
        oracleHomeName) ;
    }

    // Description and superseded list are applied to the entry after creation, only when IPMUtil
    // reports API support and only when the values are non-empty.
    if (IPMUtil.canGetDescForInvEntry() &&
        patchDescription != null &&
        !patchDescription.equals(""))
    {
      retEntry.setDescription(patchDescription);
    }

    if ( IPMUtil.canSetSubsetPatchesForInvEntry() &&
         subsetPatches != null &&
         subsetPatches.size() != 0 )
    {
      retEntry.setSupersededOneOffsList(subsetPatches);
    }

    return retEntry;
  }

  private static OiiiInstallOneoffInvEntry createOneoffInvEntry(
      String patchID,
      Vector bugsToFix,
      boolean isRollBackable,
      Vector langs,
      String uniquePatchID,
      int oracleHomeIndex)
      throws OiiiOneoffException
    {
      // Passes a fresh empty Vector as the third argument and addresses the home by index rather
      // than by name.
      return getInstallInvObject().createOneoffInvEntry(
          patchID,
          bugsToFix,
          new Vector(),
          isRollBackable,
          langs,
          uniquePatchID,
          oracleHomeIndex);
    }

  /**
   * Adds the OneOff inventory representation to the inventory.
   *
   * @param entry The OneOff inventory entry
   * @param oracleHomeName The Oracle Home under which the one-off is in
   *
   */
  protected void addOneoffInvEntry(OiiiInstallOneoffInvEntry entry, String oracleHomeName)
    throws OiiiOneoffException
  {
    // The XML location is set only when the API exposes languages and the entry has at least one;
    // otherwise the entry is added without a location being set here.
    if ( IPMUtil.canGetLangsForInvEntry() )
    {
      Vector langs = entry.getLangs();

      if ( langs != null && langs.size() != 0 )
      {
        // setting the xml location here
        // the location format will be as follows depending
        // on if we've uniquepatchid support
        // oneoffs/[PATCHID]_[LANG1]_[LANG2]_[LANGN]_[uniquepatchid]/
        // OR
        // oneoffs/[PATCHID]_[LANG1]_[LANG2]_[LANGN]/

        String relPath = "oneoffs" + fileSeparator
          + entry.getID() + "_"
          + OiixLanguage.vectToStr(entry.getLangs());

        if ( IPMUtil.canGetUniqueIDForInvEntry() )
        {
          String uniqID = entry.getUniqID();
          if ( uniqID != null && !uniqID.equals("") )
          {
            relPath += "_" + uniqID + fileSeparator;
          }
          else
          {
            relPath += fileSeparator;
          }
        }
        else
        {
          relPath += fileSeparator;
        }

        entry.setXmlInventoryLocation(relPath);
      }
    }

    // The add is keyed by home name, even when the entry was created against a home index.
    getInstallInvObject().addOneoffInvEntry(entry, oracleHomeName);
  }

  /**
   * Based on the different methods supported by the current
   * OUI API, this method chooses the correct method to
   * invoke.
   *
   * 1. with multi language support
   * 2. with unique patch ID support
   * 3. with both multi language and unique patch ID supports
   * 4. without multi language and unique patch ID support
   *
   */
  private int chooseOUIEntryMethodToInvoke(
                 boolean langDefined,
                 boolean uidDefined)
  {
    try
    {
      // Reflection runs only when the caller has langs or a unique ID; the result then depends on
      // which setters the entry class exposes, not on which of the two the caller supplied.
      if ( !langDefined && !uidDefined )
      {
        return NO_LANG_UID_DEFINED;
      }

      boolean lang = false;
      boolean uid = false;

      Class chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
      if ( chkClass == null )
      {
        return NO_LANG_UID_DEFINED;
      }

      // getMethods lists public methods including inherited ones, so a setter declared on a
      // superclass also counts.
      Method methods[] = chkClass.getMethods();
      for ( int i = 0; i < methods.length; i++ )
      {
        if ( methods[i].getName().equals("setLangs") )
        {
          lang = true;
        }
        if ( methods[i].getName().equals("setUniqID") )
        {
          uid = true;
        }
      }

      // Both setters present gives LANG_UID_DEFINED (3), only setLangs gives LANG_DEFINED (1), and
      // only setUniqID gives UID_DEFINED (2).
      if ( lang && uid )
      {
        return LANG_UID_DEFINED;
      }
      else if ( lang )
      {
        return LANG_DEFINED;
      }
      else if ( uid )
      {
        return UID_DEFINED;
      }
    }
    catch(ClassNotFoundException ce)
    {
    }

    // A missing entry class also lands here and is treated as no support.
    return NO_LANG_UID_DEFINED;
  }

  public static boolean isInstallInventoryExist()
  {
    // Static check usable before any instance exists; it turns true when init constructs the
    // object and false after clearInventory or destroyObject.
    return (getInstallInvObject() != null);
  }

  public boolean isOracleHomeInfoExist()
  {
    return (getOracleHomeInfo() != null);
  }

  protected boolean isCRSHome()
  {
    // This accessor and the ones below dereference the stored home info, so they throw
    // NullPointerException when none is loaded.
    return getOracleHomeInfo().isCRSHome();
  }

  protected String getOracleHomeName()
  {
    return getOracleHomeInfo().getName();
  }

  protected String getLocalNode()
  {
    return getOracleHomeInfo().getLocalNode();
  }

  protected Integer getARUID()
  {
    return getOracleHomeInfo().getARUID();
  }

  protected String getARUIDDescription()
  {
    return getOracleHomeInfo().getARUIDDescription();
  }

  protected String getLocation()
  {
    return getOracleHomeInfo().getLocation();
  }

  /**
   * Static because getTopLevelComps and getAllOneoffInvEntries use it as the home index.
   */
  protected static Integer getIndex() {
    return getOracleHomeInfo().getIndex();
  }

  protected String getAdditionalOracleHomeProperty(String propertyName)
  {
   return getOracleHomeInfo().getAdditionalOracleHomeProperty(propertyName);
  }

  /**
   * Collects the one-off entries with the given patch ID and returns the XML location of the one
   * with the latest timestamp, or null when none match.
   */
  protected String getXMLInvLocation(String patchID) {
    ArrayList<OiiiInstallOneoffInvEntry> entryList = new ArrayList<OiiiInstallOneoffInvEntry>();

    try {
      OLogger.debug("Call getOneoffInvEntry() to get patches with specified patchid.");
      // Prefers a three-argument lookup, found by reflection, that fills entryList with matches
      // for this home's name; when that method is absent, NoSuchMethodException selects the scan
      // below.
      Method method = getInstallInvObject().getClass().getMethod("getOneoffInvEntry", String.class, String.class, List.class);
      method.invoke(getInstallInvObject(), patchID, getOracleHomeName(), entryList);
     } catch (NoSuchMethodException ex) {
      OLogger.debug("Use old oui API getAllOneoffInvEntries().");
      // The fallback keeps entries whose ID string equals patchID and that either have no
      // languages or whose joined language string contains en as a substring; when languages can't
      // be read, every ID match is kept.
      Vector<OiiiInstallOneoffInvEntry> allEntryList = getAllOneoffInvEntries();
      for (OiiiInstallOneoffInvEntry rawEntry : allEntryList) {
        OiiiInstallOneoffInvEntry entry = (OiiiInstallOneoffInvEntry)rawEntry;
        if (entry.getID().toString().equals(patchID)) {
          if (IPMUtil.canGetLangsForInvEntry()) {
            if ((entry.getLangs() == null) ||
                (entry.getLangs().size() == 0)) {
              entryList.add(entry);
            } else {
              String lang = OiixLanguage.vectToStr(entry.getLangs());
              if (lang.contains("en"))
                  entryList.add(entry);
            }
          } else {
            entryList.add(entry);
          }
        }
      }
    } catch (Exception e) {
      // Only exceptions from the reflective path land here and are wrapped with the same message;
      // an exception inside the fallback scan propagates as it is.
      throw new RuntimeException(e.getMessage(), e);
    }

    if(entryList.isEmpty()) {
      return null;
    } else {
      // sort the entry list according to the timestamp. the most recent one will be at the end of the list.
      Collections.sort(entryList, new Comparator<OiiiInstallOneoffInvEntry>() {
          public int compare(OiiiInstallOneoffInvEntry entry1, OiiiInstallOneoffInvEntry entry2) {
              return entry1.getTimestamp().compareTo(entry2.getTimestamp());
          }
      });
      // After the ascending sort the newest entry is last; timestamps t1 < t2 < t3 put t3's entry
      // at the end, and its location is returned.
      OiiiInstallOneoffInvEntry oEntry = entryList.get(entryList.size() - 1);
      if (oEntry == null)
        throw new RuntimeException("Patch ID \"" + patchID + "\" does not exist in comps.xml");
      return oEntry.getXMLInvLocation();
    }
  }

  protected static Vector getAllOneoffInvEntries()
  {
    // The two-argument call with false is tried first; any Throwable from it, including a linkage
    // error when the method is absent, falls back to the one-argument call for the same home
    // index.
    try {
      // To get native XML patches as well.
      return getInstallInvObject().getAllOneoffInvEntries(getIndex().intValue(), false);
    }
    catch (Throwable t) {
      // For compatibility with old OUI APIs
      return getInstallInvObject().getAllOneoffInvEntries(getIndex().intValue());
    }
  }

  protected void clearInventory()
  {
    // Drops the instance and inventory references but keeps both lists and the stored path; the
    // next getInstance rebuilds because instance is null.
    instance = null;
    installInventory = null;
    installAreaControl = null;
    oracleHomeInfo = null;
  }

  public static void destroyObject()
  {
    // Like clearInventory but static, and it also empties both lists in place, which affects any
    // caller still holding the vectors the getters returned.
    installInventory = null;
    installAreaControl = null;
    oracleHomeInfo = null;

    if (rawInstalledProducts != null)
      rawInstalledProducts.clear();
    if (rawOneOffList != null)
      rawOneOffList.clear();

    if (instance != null)
    {
      instance = null;
    }
  }

} // end of class
