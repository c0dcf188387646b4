package oracle.opatch;
import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccException;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccResult;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchfafmw.OPatchFmwDS;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Holds one patch's metadata and builds the inventory entry for it. In the snowball model,
 * instances are shared through the static patchMaps cache.
 */
public class PatchObject
{
    // path of the checksum file
    private Path checksumFile;

    private PatchInventory patchInventory;
    private String patchLocation;

    // checksum entities
    private ChecksumEntity [] cke = new ChecksumEntity[0];

    private boolean isComposite = false;

    private ArrayList applicationDirs = new ArrayList();
    private HashMap<String, String> currentAppVerDirs = new HashMap<String, String>();

    boolean deleteOldDirectory = false;

    private String compositeFileLocation = "";

	/**
	 * Set once when the class loads, so every PatchObject in the run shares the same init
	 * timestamp.
	 */
	private static Date initDate = new Date();

    // Flag used for checking whether rollbackable files must be created
    private boolean createRestoreFile = true;

    // Flag used to decide if the make action should be invoked
    private boolean invokeMakeAction = true;

    // Flag used to decide if the library should be regenerated
    private boolean invokeRegenerateLibrary = true;

    // Flag to indicate online patch mode
    private boolean isOnlinePatch = false;

    // Flag to indicate patch is a portal extension
    private boolean isPortalPatch = false;

    // Cbcc result. Used to record what is resolved by CBCC.
    private CbccResult cbccResult = null;

    // complete component list
    LinkedList componentList=new LinkedList();


    /**
     * Builds the entry once and caches it. Later calls only reset the Oracle home on the cached
     * entry, so inventory changes made after the first call are not reflected. Throws if the patch
     * inventory or its bug list is null.
     */
    public OneOffEntry toOneOffEntry(String oracleHomePath)
    {
        if (patchInventory != null && patchInventory.bugsToFix != null) {
	        if (this.oneOffEntry != null)
	        {
	            OLogger.debug("Returning and existing OneOffEnrty for patch id " +
                        this.getPatchID());

	            // Even if we are returning an existing OneOffEntry, we need
	            // to change the oracleHome.
	            this.oneOffEntry.setOracleHome(oracleHomePath);
	            return this.oneOffEntry;
	        }

	        OneOffEntry dummyOneOff = new OneOffEntry();
	        String id             = getPatchID();
	        String patchID        = getOriginalPatchID();
	        String tripletID      = getTripletPatchID();
	        String pse            = patchInventory.getPSENumber();
	        String tpse            = patchInventory.getTmpPSENumber();

	        boolean auto          = patchInventory.isAuto();
	        boolean translatable = patchInventory.isTranslatable();
	        boolean mayBeTranslation = patchInventory.mayBeTranslation();
	        boolean exitIfPreScriptError = patchInventory.isExitIfPreScriptError();
	        String patchDesc      = patchInventory.getPatchDescription();
	        String bundleDesc     = patchInventory.getBundleDescription();
	        String patchModel        = patchInventory.getPatchModel();
	        String minOPatchVersion = patchInventory.getMinOPatchVersion();
            boolean isRu = patchInventory.getRu();
            String ruVersion = patchInventory.getRUVersion();

	        // This is the shared class-load time, not the time of this call.
	        String initDateStr = getInitDateStr();
	        ChecksumEntity [] cke = this.cke;

	        /* set default value if not set */
	        if (patchModel == null || patchModel.equals(""))
	        {
	        	patchModel = "one-off";
	        }
	        String patchLanguage = patchInventory.getPatchLanguage();
	        UpdateComponent [] updateCompsList = new UpdateComponent[patchInventory.updateComps.size()];
	        // A null PSE number is stored as "". The temporary PSE number is passed on unchanged.
	        if(pse==null)
				pse="";

	        String cookedID = getCookedPatchID();
	        // The applied date is taken when the entry is first built, not when it is reused.
	        Date appliedDate=new Date();

	        PatchAction [] patchActions        = this.getPatchActions();
	        PatchComponent [] reqdComponents   = this.getRequiredPatchComponents();
	        PatchComponent []optComponents     =this.getOptionalPatchComponents();
	        String creationZone=patchInventory.creationZone;
	        String creationDate=patchInventory.getRawCreationDate();
	        boolean rollbackable = patchInventory.rollbackable;
	        Bug [] bugsFixed = new Bug[patchInventory.bugsToFix.size()];
	        String []prereqOneOffs = patchInventory.getPrereqOneOffs();
	        WLSPatch []wlsPrereqOneOffs = patchInventory.getWlsPrereqOneOffs();
	        String esysPatchID = patchInventory.getESysPatchID();
	        TargetEntity [] targetEntities = patchInventory.getTargetEntities();
	        String regressedOneOff= patchInventory.getRegressedPatchId();
	        String []coreqOneOffs = patchInventory.getCoreqOneOffs();
	        String []overLayOneOffs = patchInventory.getOverLayOneOffs();
	        String []prereqBugs = patchInventory.getPrereqBugList();
	        String []executables = new String[patchInventory.executablesList.size()];
	        Platform [] suppPlatforms = new Platform[patchInventory.supportedPlatforms.size()];
	        boolean instanceShutdown = patchInventory.instanceShutdown;
	        String instanceShutdownMsg = patchInventory.instanceShutdownMessage;
	        boolean rolling = patchInventory.rollingPatch;
	        boolean isSqlPatch = patchInventory.sqlPatch;
	        String sqlPatchDatabaseStartupMode = patchInventory.sqlPatchDatabaseStartupMode;
	        boolean isFmwRolling = patchInventory.isFmwRolling;
	        boolean isFmwFeatureBearing = patchInventory.isFmwFeatureBearing;
	        boolean isMiniPatchSet = patchInventory.isMiniPatchSet();
	        String patchType = patchInventory.patchType;
	        boolean cannotAutoRollback = patchInventory.cannotAutoRollback;

	        String []applicationDirs = new String[patchInventory.applicationDirs.size()];

	        /* set default value if not set */
	        if (patchType == null || patchType.equals(""))
	        {
	        	patchType = "singleton";
	        }

	        String subType = patchInventory.subType;
	        String productFamily = patchInventory.productFamily;

	        String productType = patchInventory.applicableProductType;

	        String patchLocation = getPatchLocation();

	        OPatchFmwDS.DeployDS[] deployList = this.getDeployList();

	        InterviewContextVar [] interviewList = this.getInterviewList();


	        OneOffEntry.NameVersionPair[] systemComponentList = new OneOffEntry.NameVersionPair[patchInventory.systemComponentList.size()];
	        OneOffEntry.NameVersionPair[] applicationList = new OneOffEntry.NameVersionPair[patchInventory.applicationShutdownList.size()];
	        OneOffEntry.NameVersionPair[] productsList = new OneOffEntry.NameVersionPair[patchInventory.productsList.size()];

	        patchInventory.bugsToFix.toArray(bugsFixed);
	        patchInventory.supportedPlatforms.toArray(suppPlatforms);
	        patchInventory.updateComps.toArray(updateCompsList);

	        // Executables are stored relative to the literal token "ORACLE_HOME", not the real
	        // path. For example, "bin/x" becomes "ORACLE_HOME/bin/x" on Unix.
	        for (int i=0; i<executables.length; i++) {
	            String exec = (String)patchInventory.executablesList.get(i);
	            exec = "ORACLE_HOME" + File.separator + exec;
	            executables[i] = exec;
	        }

	        for (int j=0; j<applicationList.length; j++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.applicationShutdownList.get(j);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions(),obj.isShutdown());
	            applicationList[j] = oObj;
	        }

	        for (int k=0; k<systemComponentList.length; k++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.systemComponentList.get(k);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions(),obj.isShutdown());
	            systemComponentList[k] = oObj;
	        }

	        // Products carry no shutdown flag, unlike the application and system component lists.
	        for (int l=0; l<productsList.length; l++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.productsList.get(l);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions());
	            productsList[l] = oObj;
	        }

	        for (int i=0; i<applicationDirs.length; i++) {
	            String appDir = (String)patchInventory.applicationDirs.get(i);
	            applicationDirs[i] = appDir;
	        }

	        String constituentActiveField = patchInventory.constituentActiveField;
	        boolean isComposite = this.isComposite;
	        String compositeFileLocation = this.compositeFileLocation;

	        boolean deleteOldDirectory = patchInventory.deleteOldDirectory;

	        LinkedList componentList = this.componentList;

	        HashMap currentAppVerDirs = this.currentAppVerDirs;

	        OneOffEntry oneOffEntry = new OneOffEntry(constituentActiveField, isComposite,
	                patchID, id, pse, cookedID, appliedDate, bugsFixed,
	                (String[][]) null, patchActions,
	                creationZone, creationDate,rollbackable,
	                prereqOneOffs, wlsPrereqOneOffs, coreqOneOffs, overLayOneOffs, executables, suppPlatforms,
	                instanceShutdown, instanceShutdownMsg,rolling, isSqlPatch, sqlPatchDatabaseStartupMode,
	                isFmwRolling, isFmwFeatureBearing, patchType, productFamily, reqdComponents, optComponents,
	                systemComponentList, applicationList,
	                productType, productsList, patchLocation,
	                this.isOnlinePatch(), this.isPortalPatch(), isMiniPatchSet,
	                updateCompsList,
	                deployList,
	                interviewList,
	                auto, translatable, patchDesc, bundleDesc,
	                patchModel, patchLanguage, prereqBugs,
	                mayBeTranslation, null, minOPatchVersion,
	                this.getChecksumFile(),
	                cannotAutoRollback,exitIfPreScriptError,
	                initDateStr,compositeFileLocation,targetEntities,
	                esysPatchID, tpse,tripletID,applicationDirs,deleteOldDirectory,componentList,currentAppVerDirs,
                    isRu,ruVersion,regressedOneOff);

	        // This back-link is cut again by destroyObject().
	        oneOffEntry.setPatchObject(this);
	        oneOffEntry.setOracleHome(oracleHomePath);

	        // A null or empty subtype is not set on the entry.
	        if (subType != null && !subType.equals("")){
	        	oneOffEntry.setSubType(subType);
	        }

	        this.oneOffEntry = oneOffEntry;
	        return oneOffEntry;
		}
		else
			{
	        	RuntimeException e =  new RuntimeException("Null member " + "PatchInventory");
	        	throw e;
			}
    }

	/**
	 * Tests for equality between PatchObject objects.
	 *
	 * @param obj
	 *            PatchObject
	 * @return boolean
	 */
    public boolean equals(Object obj)
    {
        // Two patches are equal when they have the same patch id and creation day. Throws
        // NullPointerException if this object's id or day is null.
        if (obj instanceof PatchObject)
        {
            String myPatchID = this.getPatchID();
            String myCreationDate = this.getCreationDay();
            PatchObject it = (PatchObject) obj;
            String itPatchID = it.getPatchID();
            String itCreationDate = it.getCreationDay();
            // Both patch id and creation day have to match
            if (myPatchID.equals(itPatchID) &&
                myCreationDate.equals(itCreationDate))
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns hashcode for this PatchObject object.
	 *
	 * @return int
	 */
    public int hashCode()
    {
        // Combines the counts of bugs, actions and components. For 2 bugs, 3 actions and 1
        // component: ((17*37+2)*37+3)*37+1 = 863951.
        int result = 17;
        result = 37 * result + this.getBugsToFix().length;
        result = 37 * result + this.getAllActions().length;
        result = 37 * result + this.getPatchComponents().length;
        return result;
    }

	/**
	 * Disables the creation rollbackable files
	 */
    public void disableRestoreFileCreation()
    {
        this .createRestoreFile = false;
    }

	/**
	 * Method which checks wheather to create rollbackable files or not.
	 *
	 * @return boolean
	 */
    protected boolean shouldCreateRestoreFile()
    {
        StringBuffer buff = new StringBuffer(
            "PatchObject::shouldCreateRestoreFile() = ");
        buff.append(this.createRestoreFile);
        OLogger.debug(buff);
        return this.createRestoreFile;
    }

	/**
	 * Disables the make action execution
	 */
    public void disableMakeAction()
    {
        this .invokeMakeAction = false;
    }

    /**
     * Do not invoke Regenerate makefile Action.
     */
    public void disableRegenerateLibrary()
    {
        this .invokeRegenerateLibrary = false;
    }
	/**
	 * Loads the patch inventory and the component list of the given patch
	 * from the inventory of the current Oracle home.
	 *
	 * @param patchID
	 *            String
	 * @throws RuntimeException
	 */
    protected void loadOneOffFromInv(String patchID) throws
        RuntimeException
    {
        // Always reads from the current environment Oracle home, not from a caller-supplied one.
        String oracleHome = OPatchEnv.getOracleHome();

        IIPMReadServices readServices = null;
        try
        {
            readServices = PrereqSession.getReadServices(oracleHome);

            PatchInventory patchInventory = new PatchInventory();
            LinkedList compsList = new LinkedList();

            readServices.populatePatchInventoryAndComps(
                oracleHome, patchID, patchInventory, compsList);

            // Fields are replaced only after the read succeeds, so a failed read leaves the
            // previous inventory in place.
            this.componentList      = compsList;
            this.patchInventory         = patchInventory;
        }
        catch (Throwable t)
        {
            // Any Throwable becomes a RuntimeException with the same message and stack trace. The
            // original is not attached as the cause.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
    }
	/**
	 * Returns true if the patch is active composite, else false
	 *
	 * @return boolean
	 */
	public boolean isActiveCompositeSubPatch()
	{
		// Needs patchInventory to be loaded. The active field is compared against this patch's id.
		if(getPatchID()!=null && getPatchID().equals(patchInventory.constituentActiveField))
			return true;
		 else return false;
	}

	/**
	 * Returns true if should invoke Make Action, else false
	 *
	 * @return boolean
	 */
    protected boolean shouldInvokeMakeAction()
    {
        return this . invokeMakeAction;
    }

    /**
     * Return invokeRegenerateLibrary.
     *
     * @return boolean
     */
    protected boolean shouldInvokeRegenerateLibrary()
    {
        return this . invokeRegenerateLibrary;
    }


    protected static String getInitDateStr()
    {
         // Locale.ENGLISH keeps the month abbreviation the same whatever the default locale is.
         DateFormat dateFormat =
             new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
         return dateFormat.format(initDate);
    }

    /**
     * Reformats the invocation time stamp into 14 digits (yyyyMMddHHmmss). Returns "" if the stamp
     * is missing or does not match the log-file pattern.
     */
    protected static String getInitDateTimestamp()
    {
        try
        {
            SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);


            SimpleDateFormat dateFormatterLogFile =
                new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa", Locale.ENGLISH);

            String invokedTS = OPatchEnv.getInvokeTimeStamp();
            Date dateForLogFile = dateFormatterLogFile.parse(invokedTS);
            return dateFormatter.format(dateForLogFile);
        }
        catch(Throwable t)
        {

        }
        return "";
    }

    private boolean scriptsForCAS = false;

    public void setScriptsFlagForOPatchOverCAS(boolean b)
    {
        scriptsForCAS = b;
    }

    public boolean getScriptsFlagForOPatchOverCAS()
    {
        return scriptsForCAS;
    }

	public Path getChecksumFile()
	{
		return checksumFile;
	}

	public void setChecksumFile(Path checksumFile)
	{
		this.checksumFile = checksumFile;
	}

	private OneOffEntry oneOffEntry = null;

    // add for snowball
    // key is patch location, or Oracle home path + "_" + patchID
    static Map<String, PatchObject> patchMaps = new HashMap<String, PatchObject>();
    // key is oracle home path, value is patchingModel
    static Map<String, Integer> ohToModelMap = new HashMap<String, Integer>();
    // keys of patchMaps that are kept by destroyObject()
    static List<String> starredPatchObjects = new ArrayList<String>();


    public void setOneOffEntryObj(OneOffEntry obj)
    {
        this.oneOffEntry = obj;
    }

    public OneOffEntry getOneOffEntryObj()
    {
        return oneOffEntry;
    }

    /**
     * True only when the current Oracle home uses model code 2. A missing home or any exception
     * gives false.
     */
    private static boolean isSnowBall()
    {
        try
        {
            if (OPatchEnv.getOracleHome() == null)
            {
                // no Oracle home is set
                return false;
            }
            String oh = OPatchEnv.getOracleHome();
            int modelCode = -1;
            // The model code is cached per Oracle home for the life of the process and is never
            // refreshed.
            if (ohToModelMap.containsKey(oh))
            {
                modelCode = ohToModelMap.get(oh);
            }
            else
            {
                modelCode = PatchingModel.returnModelCode(OPatchEnv.getOracleHome());
                ohToModelMap.put(oh, modelCode);
            }
            // model code 2 is the snowball model
            if (modelCode != 2)
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Cached instances are reused only in the snowball model. Otherwise a new object is built
     * every time and overwrites the map entry for that location.
     */
    public static PatchObject getInstance(String patchLocation) throws IllegalAccessException, Exception
    {
        if (isSnowBall())
        {
            if (patchMaps.containsKey(patchLocation))
            {
                PatchObject potmp = patchMaps.get(patchLocation);
                return potmp;
            }
        }
        PatchObject object = new PatchObject(patchLocation);
        patchMaps.put(patchLocation, object);
        return object;
    }

    public static PatchObject getInstance(String oracleHomePath, String patchID, boolean needSearchTripletID) throws IllegalAccessException, Exception
    {
        // For example, home "oh" with patch "123" gives the key "oh_123".
        String key = oracleHomePath + "_" + patchID;
        if (isSnowBall())
        {
            // A cached object is returned whatever needSearchTripletID is.
            if (patchMaps.containsKey(key))
            {
                return patchMaps.get(key);
            }
        }

        PatchObject object = new PatchObject(oracleHomePath, patchID, needSearchTripletID);
        patchMaps.put(key, object);
        return object;
    }

    public static PatchObject getInstance(String oracleHomePath, String patchID) throws IllegalAccessException, Exception
    {
        return getInstance(oracleHomePath, patchID, true);
    }

    /**
     * The key must match a patchMaps key exactly, either the location or home_id. A key can be
     * added more than once.
     */
    public static void markPatchObjectAsStarred(String patchLocation)
    {
        starredPatchObjects.add(patchLocation);
    }

    /**
     * Clears and drops every cached object except starred ones, which keep their full state.
     */
    public static void destroyObject()
    {
        if (patchMaps.size() > 0)
        {
            // Keys are collected first and removed after the loop, because removing during
            // iteration over keySet() would throw ConcurrentModificationException.
            List<String> keyToBeRemoved = new ArrayList<String>();
            for (String key : patchMaps.keySet())
            {
                if (starredPatchObjects.contains(key))
                {
                    continue;
                }
                PatchObject pa = patchMaps.get(key);
                // Null values are left in the map.
                if (pa != null)
                {
                    pa.componentList.clear();

                    // The inventory is released only when an entry was built. This also breaks the
                    // entry-to-object cycle.
                    if (pa.oneOffEntry != null)
                    {
                        pa.oneOffEntry.setPatchObject(null);
                        pa.oneOffEntry = null;
                        pa.patchInventory = null;
                    }
                    keyToBeRemoved.add(key);
                }
            }
            for (String key : keyToBeRemoved)
            {
                patchMaps.remove(key);
            }
        }
    }

    Set<InventoryComponentInfo> compsInfoInInventoryApply = null;
    public void setApplyInventoryComponents(Set<InventoryComponentInfo> comps)
    {
        compsInfoInInventoryApply = comps;
    }
    public Set<InventoryComponentInfo> getApplyInventoryComponents()
    {
        return compsInfoInInventoryApply;
    }

    // method to check if filename has been resolved by cbcc.
    public boolean hasCbccResolved(String filename)
    {
        // With no CBCC result, or if the check throws, the file counts as not resolved.
        if (cbccResult == null)
            return false;

        try
        {
            return cbccResult.hasResolvedSameFile(filename);
        }
        catch (CbccException e)
        {
            return false;
        }
    }

    public CbccResult getCbccResult()
    {
        return cbccResult;
    }

    public void setCbccResult(CbccResult result)
    {
        cbccResult = result;
    }

    /**
     * Uses the environment Oracle home, which may differ from the one last passed to
     * toOneOffEntry.
     */
    public String getRollbackFilesDirectoryPath()
    {
        return OPatchEnv.getRollbackDirectoryPath(OPatchEnv.getOracleHome(),  getCookedPatchID());
    }

}
