/*
 * Performs write operations on an Oracle Home's patch inventory through one lazily created
 * instance that extends the read services. Those operations are taking the home's writer lock,
 * registering or unregistering a patch, saving the inventory and updating a component's version.
 * Each patch operation takes one of two paths. When OPatchEnv reports CUP support and not snowball
 * mode, it builds a PatchInfo (check results plus added, deleted and modified files) and hands it
 * to HomeOperationsExt; otherwise it edits the raw OUI inventory entry directly. On the raw path,
 * add or remove must run first, because they store the inventory entry in a field that savePatch
 * and deletePatch then require. On homes that are not NextGen, the CUP path releases the writer
 * lock before opening a write session, and the later save or delete step closes that session and
 * locks the home again.
 */
package oracle.opatch.ipm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.JarActionEntity;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchException;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.Rules;
import oracle.opatch.cup.CUPFileHandler;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiCompIdOhPair;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry;
import oracle.sysman.oii.oiii.OiiiOneoffException;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * Write-side inventory services shared as one instance; the inherited lock, rawInventory,
 * cookedInventory and apply or rollback check-result caches are all changed from here.
 */
class IPMRWServices extends IPMReadServices implements
		IIPMRWServices

{
	// Singleton
	private static IPMRWServices instance = null;
	/**
	 * Inventory entry created by add or looked up by remove on the raw-inventory path. On that
	 * path savePatch and deletePatch refuse to run while it is null, and destroyObject clears it.
	 */
	OiiiInstallOneoffInvEntry entry = null;

	/**
	 * Set when addPatchCUP or removePatchCUP had to release a held writer lock before opening a
	 * HomeOperations write session on a non-NextGen home. savePatch, deletePatch and
	 * closeHomeOpResetLock then lock the home again. Nothing in this class sets it back to false,
	 * so it stays set until destroyObject drops the instance.
	 */
	boolean needsLockBack = false;
	/**
	 * Home path captured together with needsLockBack and passed to lock when the lock is taken
	 * back.
	 */
	String saveOHForLockBack = null;

	// Do not allow explicit instantiating
	private IPMRWServices()
	{
	}

	/**
	 * Lazily creates the single instance; being synchronized, two first callers cannot build two
	 * instances. After destroyObject the next call builds a new one with cleared fields.
	 */
	protected static synchronized IPMRWServices getInstance()
	{
		if (instance == null)
		{
			instance = new IPMRWServices();
		}
		return instance;
	}


    /**
     * This method locks the input Oracle Home in exclusive mode. This method throws
     * a RunTimeException if the lock cannot be acquired. The caller has to explicitly
     * release the lock by calling un-lock method.
     *
     * @param oracleHomePath The oracle home which has to be locked.
     *
     * @throws RunTimeException if the lock cannot be acquired.
     */
    public void lock(String oracleHomePath) throws RuntimeException
    {

		// A writer lock is already held, so nothing is reacquired and the storage directory is not
		// checked again.
		if (lock != null && lock.isWriterLock())
		{
			OLogger
					.debug(new StringBuffer(
							"IPMReadServices::init() IIPMRWServices has been already initialized"));
			return;

		}
		else
		{
			// A lock held from the read services is released before the home is locked again
			// below.
			if(lock != null)
			{
				OLogger.debug(new StringBuffer(
							  "IPMReadServices::init() releasing RO lock to create RW lock "));
				lock.release();
			}
			try
			{
                //verifyPatchStorageDirectory could cause java.security.AccessControlException
                try {
                    // Must pass before any lock is taken: it makes sure the patch storage
                    // directory exists and is readable and writable. A failure prints message
                    // OUI-68060 for the home and is rethrown, so the outer catch turns it into a
                    // RuntimeException.
                    verifyPatchStorageDirectory(oracleHomePath);
                } catch (Throwable t) {
                    String msg = OLogger.getString("OUI-68060", new Object[]{oracleHomePath});
                    OLogger.println(msg);
                    throw t;
                }

			    // Replaces the lock field inherited from the read services; isLockedAsRW and the
			    // early return above read this same object.
			    this.lock = OHILock.lock(oracleHomePath, false);

				// This singley invokes with dry run to intiate the inventory
				if (RawInventory.isInstallInventoryExist())
				{
					   // The raw inventory is rebuilt for the locked home and its current OUI
					   // session. A cooked inventory that already exists is reloaded from it, so
					   // both views follow the relock. With no install inventory both are left as
					   // they were.
					   rawInventory = RawInventory.getInstance(this.lock.getOracleHomePath(),
								    this.lock.getCurrentOUISession(),
								    true);
					    if (cookedInventory != null)
					    {
						    cookedInventory.reload(rawInventory);
					    }
				}
			}
			catch (Throwable e)
			{
				OLogger.debug(
					new StringBuffer("Unable to acquire OHI RW Lock: "));
				// Every failure, the storage check included, reaches the caller as a
				// RuntimeException that keeps the cause and its original stack trace, which
				// matches the declared throws clause.
				RuntimeException re = new RuntimeException(e.getMessage(), e);
				re.setStackTrace(e.getStackTrace());
				throw re;
		   }
		}
    }



    /**
     * Verification is not done by this class; this method does nothing.
     */
    public void verify(List<OneOffEntry> list) throws OPatchException
    {
    }



	private void addPatchCUP(PatchObject patchObject)
		throws HomeOperationsException
	{
		// Adds the patch to the inventory through HomeOperations. The PatchInfo is built for apply
		// (rollback false), so it carries the apply-side cached check results and the current
		// file-state map.
		StringBuffer buff = new StringBuffer(
			"IPMRWServices::addPatchCUP(PatchObject patchObject)");
		PatchInfo patchInfoObj = createPatchInfoObj(patchObject, false);
		HomeOperationsExt homeOp = getHomeOperations();
		OLogger.debug(buff.toString() +
					  " : adding installed patch " + patchObject.getPatchID()
					  + " to inventory...");
		/*
		 * The code for the "if" condition would execute if we are executing
		 * opatch with the release that doesnt support NG.
		 */

		if (!homeOp.getVersionInfo().isNextGen()) {
			// On a non-NextGen home a writer lock held by the RW services is released before the
			// WRITE session is opened. The flag and home path are kept so savePatch, deletePatch
			// or closeHomeOpResetLock can close that session and lock again. A NextGen home keeps
			// its lock and no new session is opened.
			IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
			if (rwServices.isLocked()) {
				needsLockBack = true;
				saveOHForLockBack = rwServices.getOracleHomePath();
				rwServices.release();

			}
			// Now we reopen.
			homeOp.initialize(SessionMode.WRITE);
		}

		// Runs for NextGen and older homes alike; a failure propagates as HomeOperationsException.
		homeOp.addPatchToInventory(patchInfoObj);
		OLogger.debug(buff.toString() +
					  " : Done adding installed patch " + patchObject.getPatchID()
					  + " to inventory...");

	}



	/**
	 * If one wants to register an applied patch in to the OUI inventory, this
	 * method is to be used. The registered patch will appear when executing
	 * "opatch lsinventory -detail"
	 * @param patch the intended patch to be added to inventory
	 * @throws  HomeOperationsException
    *            gets thrown in case of CUP call fails for both non-NG/NG
	 * @throws  RunTimeException
    *            gets thrown in case of RawInventory Raw call fails for non-NG
	 * @throws  NullPointerException
	 *			gets thrown if parameter or local variables are null
	 * @throws  Exception
    *            gets thrown by Raw.addOneoffInvEntry(entry, oracleHomeName) in case of fails for non-NG
	 */
  	public void add(PatchObject patchObject)
		throws HomeOperationsException, RuntimeException,
	    NullPointerException, Exception
	{
        // The CUP path is taken only when CUP is supported and snowball mode is off; every other
        // combination edits the raw OUI inventory below.
        if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {
            addPatchCUP(patchObject);
        }
        else {

            StringBuffer buff = new StringBuffer("IPMRWServices::add()");
            if (patchObject == null)
            {
                buff = new StringBuffer("IPMRWServices::add() gets ");
                buff.append(" null PatchObject");
                OLogger.debug(buff);
                throw new NullPointerException(buff.toString());
            }

            // The raw path cannot work without an install inventory, and this is reported as a
            // NullPointerException rather than a checked error.
            if (!RawInventory.isInstallInventoryExist())
            {
                buff = new StringBuffer("IPMRWServices::add()");
                buff.append(" gets null installInventory");
                OLogger.debug(buff);
                throw new NullPointerException(buff.toString());
            }

            // Installed components are needed later to match each patch component to an install
            // ID.
            InstalledComponent[] installedComponents = getInstalledComponents();
    		if (installedComponents == null)
            {
                buff = new StringBuffer("IPMRWServices::add()");
                buff.append(" gets null InstallComponent[]");
                OLogger.debug(buff);
    			throw new NullPointerException(buff.toString());
            }

    		String oracleHomeName = null;
    		int oracleHomeIndex = -1;

    		// Lookup failures are swallowed here and leave the name null or the index at -1. The
    		// combined check further down turns that into a NullPointerException whose message
    		// shows both values.
    		try
            {
    			oracleHomeName = getOracleHomeName();
    			oracleHomeIndex = getIndex();
    		}
            catch (Throwable t)
            {
            }

            // Patch ID including its version, plus PSE number and description, become the identity
            // and text of the new inventory entry.
            String patchID = patchObject.getOriginalPatchID(); // it includes version
    		Vector bugsToFix = patchObject.getBugsToFixVector();
    		boolean isRollBackable = patchObject.isRollBackable();
    		String uniquePatchID = patchObject.getPatchInventory().getPSENumber();
    		String patchDescription = patchObject.getPatchInventory().getPatchDescription();
    		Vector langs = new Vector();
    		Vector subsetPatches = new Vector();
    		String language = patchObject.getPatchInventory().getPatchLanguage();

            // Languages are parsed from the patch's language string only for snowball-type
            // patches; other patches register with an empty language vector.
            if (patchObject.getPatchType().equals("snowball"))
            {
                langs = OiixLanguage.strToVect(language);
            }

            // check if there is other subset patches which are the subset of the current patch
            getRawInventory();
            // Installed entries that are not OiiiInstallOneoffInvEntry objects are skipped.
            java.util.Vector installedOneOffList = RawInventory.getAllOneoffInvEntries();

            Iterator itr = installedOneOffList.iterator();
            while (itr.hasNext())
            {
                Object obj = itr.next();
                if (obj instanceof OiiiInstallOneoffInvEntry)
                {
                    OiiiInstallOneoffInvEntry invEntry = (OiiiInstallOneoffInvEntry) obj;
                    java.util.Vector bugsFixed = invEntry.getBugs();
                    // An installed entry counts as a subset when every bug it fixes is also fixed
                    // by this patch, both lists are non-empty and the sizes differ. For example, a
                    // patch fixing bugs 1, 2 and 3 marks an entry fixing 1 and 2, but not one
                    // fixing 1, 2 and 3 or one fixing 1 and 4. The subset entries are passed to
                    // createOneoffInvEntry.
                    if (bugsToFix.containsAll(bugsFixed) &&
                        (bugsToFix.size() != 0) &&
                        (bugsFixed.size() != 0) &&
                        (bugsToFix.size() != bugsFixed.size()))
                    {
                        subsetPatches.add(invEntry);
                    }
                }
            }

    		buff = new StringBuffer("IPMRWServices::add() with patch ID ");
    		buff.append(patchID);
    		OLogger.debug(buff);

    		// The home name and index can only be null or -1 here when the lookups above threw.
    		if ((null == oracleHomeName) ||(-1 == oracleHomeIndex) ||
    			(null == patchID) ||(null == bugsToFix))
            {
                buff = new StringBuffer("IPMRWServices::add() gets ");
                buff.append("a null object: oracleHomeName = ");
                buff.append(oracleHomeName);
                buff.append(", index = ");
                buff.append(oracleHomeIndex);
                buff.append(", bugsToFix = ");
                buff.append(bugsToFix);
                OLogger.debug(buff);
                throw new NullPointerException(buff.toString());
            }

    		try
            {
                buff = new StringBuffer("IPMRWServices::add() calling OUI createOneoffInvEntry()");
                OLogger.debug(buff);
    			// The new entry goes into the shared field that savePatch later checks. An OUI
    			// failure is logged with its stack trace and rethrown as a RuntimeException that
    			// keeps the original trace.
    			entry = getRawInventory()
                            .createOneoffInvEntry(patchID, bugsToFix,
    											  isRollBackable, oracleHomeName,
    											  uniquePatchID, patchDescription,
    											  langs, oracleHomeIndex, subsetPatches);
            }
    		catch(OiiiOneoffException ex)
            {
    		   // set stacktrace
    		   OLogger.printStackTrace(ex);
    			buff = new StringBuffer("IPMRWServices::add() fails to ");
    			buff.append("createOneoffEnvEntry (or) createMiniPatchsetInvEntry: \"");
    			buff.append(ex.getMessage());
    			buff.append("\"");
    			OLogger.debug(buff);
    			RuntimeException re = new RuntimeException(buff.toString(), ex);
    			re.setStackTrace(ex.getStackTrace());
    			throw re;
    		}

    		if (entry == null)
            {
                buff = new StringBuffer("IPMRWServices::add(), createOneOff returns null");
                OLogger.debug(buff);
                throw new NullPointerException(buff.toString());
            }

    		// add bug to the entry
    		PatchComponent[] patchComponents = patchObject.getIncludedPatchComponents();
    		// Links the entry to each installed component the patch touches. Null components, the
    		// oracle.nextgen.metadata component and components ConflictHandler cannot match to an
    		// installed one are skipped, so a patch whose components all miss yields an entry with
    		// no base components.
    		for (int i = 0; (i < patchComponents.length) && (entry != null); i++)
            {
                PatchComponent eachPatchComp = patchComponents[i];
                if ((eachPatchComp == null) || (eachPatchComp.getName().equals("oracle.nextgen.metadata")))
                {
                    continue;
                }
                ConflictHandler conflictHandler = new ConflictHandler();
                OiiiCompInstallID compInstallID = conflictHandler.getComponentInstallID(installedComponents, eachPatchComp);

                if (compInstallID == null)
                {
                    continue;
                }

                // addBaseComp as componont on base line: points to an specific compoent's name.
                OiiiCompIdOhPair oPair = new OiiiCompIdOhPair(compInstallID, oracleHomeIndex);
                if (entry != null)
                {
                    entry.addBaseComp(oPair);
                }

                patchObject.getPatchActionsForComponent(eachPatchComp);
            }

            // add entry at OUI inventory
    		try {
        		buff = new StringBuffer("IPMRWServices::add() calling OUI addOneoffInvEntry");
        		OLogger.debug(buff);
                // Writes the entry under this home's name. Either kind of failure sets state error
                // code 103. An OiiiOneoffException is wrapped in a RuntimeException; any other
                // exception is rethrown unchanged.
                getRawInventory().addOneoffInvEntry(entry, oracleHomeName);
    		} catch (OiiiOneoffException e) {
     		   OPatchStateManagerFactory.getInstance().setErrorCode(103);
     		   //set Stacktrace
     		   OLogger.printStackTrace(e);
     			buff = new StringBuffer("IPMRWServices::add(), addOneoff.. throws OiiiOneoffExp");
    			buff.append(e.getMessage());
     			OLogger.debug(buff);
    			RuntimeException re = new RuntimeException(e.getMessage(), e);
     			re.setStackTrace(e.getStackTrace());
     			throw re;
    		} catch (Exception e) {

     		   OPatchStateManagerFactory.getInstance().setErrorCode(103);
     		   //set Stacktrace
     		   OLogger.printStackTrace(e);
     			buff = new StringBuffer("IPMRWServices::add(), addOneoff.. throws Exception");
     			OLogger.debug(buff);
     			throw e;
    		}

        	OLogger.debug(new StringBuffer("IPMRWServices::add() returns"));
        }
	}



	/**
	 * Sends one patch to HomeOperations for processing on the CUP non-snowball path and does
	 * nothing elsewhere. In batch mode it returns right after obtaining HomeOperations and leaves
	 * the work to processPatches. Any failure is logged as severe with its full stack trace and
	 * rethrown as a RuntimeException.
	 */
	private void processPatch( PatchObject  patchObject, boolean rollback)
	{

		if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {

			try {
				PatchInfo pInfoObj = null;

				try {
					HomeOperationsExt homeOp = getHomeOperations();

					if (getBatchMode())
						return;

					pInfoObj = createPatchInfoObj(patchObject,rollback);
					OLogger.justlog(OLogger.INFO, "Before homeOp.processPatch()");
					homeOp.processPatch(pInfoObj);
					OLogger.justlog(OLogger.INFO, "After homeOp.processPatch()");
				} catch (Throwable e) {
					OLogger.justlog(OLogger.SEVERE, "Nextget could not process patch "
									+ patchObject.getPatchID());
					java.io.StringWriter errors = new java.io.StringWriter();
					e.printStackTrace(new java.io.PrintWriter(errors));
					OLogger.justlog(OLogger.SEVERE, errors.toString());
					RuntimeException rt = new RuntimeException(e);
					rt.setStackTrace(e.getStackTrace());
					throw rt;
				}
			} finally {
                // when batchmode is off, remove the patch's cached patchcheckresult from concurrenthashmap
				if (!getBatchMode())
                {
                    // Outside batch mode, the cached check results and the analyzed mark for this
                    // patch are dropped from the rollback or apply caches, keyed by the
                    // PatchObject itself. This happens whether processing succeeded or failed. In
                    // batch mode they are kept.
                    if (rollback)
                    {
						rollbackPatchCheckResultsMap.remove(patchObject);
						rollbackAnalyzedPatches.remove(patchObject);
                    }
                    else
                    {
						applyPatchCheckResultsMap.remove(patchObject);
						applyAnalyzedPatches.remove(patchObject);
                    }
				}
            }
        }
    }

    /**
     * This save the changes to the inventory e.g., saveInstallInventory()
     */
    public void savePatch(PatchObject patchObject) throws Throwable{
        // Stays true unless the OUI write rule says not to continue.
        boolean cont = true;
        StringBuffer buff = new StringBuffer("IPMRWServices::savePatch()");
        OLogger.debug(buff);

		// Outside a CUP env, the entry must have been registered before saving
		if (((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) || (entry != null))
        {
			patchObject.getPatchLocation();
			// The triplet ID locates the patch's filemap info under the home.
			String patchID = patchObject.getTripletPatchID();

			try
            {
		        String oh = null;

		        // The home directory comes from HomeOperations whenever CUP is supported, even in
		        // snowball mode. Otherwise it comes from the path of the lock taken by lock or
		        // lockWithoutCreatingPS, which must have run first.
		        if (OPatchEnv.isCUPSupported())
		        {
				   oh = IPM.INSTANCE.getReadServices().getHomeOperations().getHomeDir();
		        }
		        else
		        {
				   oh = this.lock.getOracleHomePath();
		        }

				// Used here only for the log message; the metadata file below is saved against the
				// home itself.
				String ohPatchLocToSave = OPatchEnv.getPatchFilemapInfoLoc(oh, patchID);

				buff = new StringBuffer("IPMRWServices::savePatch() will save patch ");
				buff.append("actions & inventory to ").append(ohPatchLocToSave);
				OLogger.debug(buff);
				// save the patch metadata file to the home's inventory for identification
				HomeInventoryHelper.savePatchMetaFileToInventory(oh, patchObject);

        		OLogger.debug(new StringBuffer("IPMRWServices::savePatch() calling OUI saveInstallInventory()"));

                // When the OK2Write rule is disabled, we should not modify the
                // inventory.xml.
                cont = Rules.OUIWrite_continue();
                // When the rule stops the write, nothing below runs: no patch processing, no
                // inventory save and no relock. Only a FINEST report is logged.
                if (cont)
                {
                    // Order matters: processPatch hands the patch to HomeOperations before
                    // saveInstallInventory writes. On a non-NextGen home, the session opened by
                    // addPatchCUP is closed only after both, and then the released writer lock is
                    // taken back.
                    processPatch(patchObject, false);
					saveInstallInventory();

					// CUP2 file saving depends only on CUP2 support, not on snowball mode.
					if (OPatchEnv.isCUP2Supported()) {
						CUPFileHandler cupFileHandler = new CUPFileHandler();
						cupFileHandler.save(oh, patchObject);
					}
					if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {
						HomeOperationsExt homeOp = IPM.INSTANCE
								.getRWServices().getHomeOperations();

						/*
						 * The code for the "if" condition
						 * would execute if we are executing opatch with the
						 * release that doesnt support NG.
						 */
						if (!homeOp.getVersionInfo().isNextGen()) {
							homeOp.close();
							// The lock was released before writing the
							// inventory; acquire it back here.
							if (needsLockBack) {
								// Goes through the RW services registered with IPM using the path
								// saved when the lock was released; if a writer lock is already
								// held, lock returns at once.
								IPM.INSTANCE.getRWServices().lock(saveOHForLockBack);
							}
						}
					}
                }
                else
                {
                    buff = new StringBuffer("REPORT: IPMRWServices::savePatch(): skip calling");
                    buff.append(" OUI saveInstallInventory()");
                    OLogger.log(OLogger.FINEST, buff.toString());
                }
            }
            catch(RuntimeException e)
			{
                throw e;
            }
            OLogger.debug(new StringBuffer("IPMRWServices::savePatch() returns"));
        }
        else
        {
     		OPatchStateManagerFactory.getInstance().setErrorCode(116);
            OLogger.debug(new StringBuffer("IPMRWServices::savePatch() gets a ")
                        .append("null OiiiInstallOneoffInvEntry (or) entry object"));
            throw new NullPointerException("IPMRWServices::savePatch() " +
                            "gets a null OiiiInstallOneoffInvEntry entry, probably " +
                            "because caller has not called to register the patch yet");
        }
    }



	private void removePatchCUP(PatchObject patchObject)
		throws HomeOperationsException {

		// Mirror of addPatchCUP for rollback: the PatchInfo is built with rollback true, so the
		// rollback-side check results are used. The same lock release and WRITE session happen on
		// non-NextGen homes before removePatchFromInventory.
		StringBuffer buff = new StringBuffer("IPMRWServices::removePatchCUP(PatchObject patchObject)");

//		Prepare PatchInfo
		PatchInfo patchInfoObj = createPatchInfoObj(patchObject, true);

		//Get HomeOperations
        HomeOperationsExt homeOp = getHomeOperations();

		OLogger.debug(buff.toString() + " : removing installed patch " + patchObject.getPatchID()
						  + " from inventory...");
		/*
		 * The code for the "if" condition would execute if we are executing
		 * opatch with the release that doesnt support NG.
		 */
		if (!homeOp.getVersionInfo().isNextGen())
		{
			IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
			if (rwServices.isLocked())
            {
				needsLockBack = true;
				saveOHForLockBack = rwServices.getOracleHomePath();
                //release the lock
				rwServices.release();
            }
            //reopen the R/W lock
            homeOp.initialize(SessionMode.WRITE);

		}
        homeOp.removePatchFromInventory(patchInfoObj);

        OLogger.debug(buff.toString() + " : Done removing installed patch "
					  + patchObject.getPatchID() + " from inventory...");

	}

	/**
	 * If one wants to remove a patch from the OUI inventory, this method is to
	 * be used. The removed patch won't be seen when executing "opatch lsinventory -detail"
	 * @param patch the intended patch to be removed from inventory
	 * @throws  NullPointerException
	 *			gets thrown if parameter or local variables are null
	 * @throws  IllegalAccessException
	 *			declared for the inventory's removeOneoffInvEntry(entry) for non-NG
	 * @throws  RunTimeException
   *            gets thrown in case of RawInventory Raw call fails for non-NG
	 * @throws  Exception
	 *          gets thrown if the inventory's removeOneoffInvEntry(entry) fails
   *            for non-NG opatch+OUI combo
	 */
	public void remove(PatchObject patchObject)
	    throws NullPointerException, IllegalAccessException, Exception {
        // Same path choice as add; the raw branch below finds and drops the existing inventory
        // entry instead of creating one.
        if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {
            removePatchCUP(patchObject);
        }
        else {

            OLogger.debug(new StringBuffer("IPMRWServices::remove()"));
    		if (patchObject == null)
            {
    			throw new NullPointerException("IPMRWServices::remove() gets null patchObject");
            }

    		if (!RawInventory.isInstallInventoryExist())
            {
                throw new NullPointerException("IPMRWServices::remove() gets null installInventory");
            }

            InstalledComponent[] installedComponents = getInstalledComponents();

    		if (installedComponents == null)
            {
    			throw new NullPointerException("IPMRWServices::remove() gets null InstallComponents[]");
            }

    		String oracleHomeName = null;
    		int oracleHomeIndex = -1;
    		// Stays empty if the lookups below throw; only the name and index are checked
    		// afterwards.
    		String oracleHomePath = "";

    		try
            {
    			oracleHomeName = getOracleHomeName();
    			oracleHomeIndex = getIndex();
    			oracleHomePath = getOracleHomePath();
    		}
            catch(Throwable t)
            {
            }

    		// The inputs that identify the entry in add are reused here to find it: patch ID with
    		// version, PSE number, and languages for snowball patches.
    		String patchID = patchObject.getOriginalPatchID(); // it includes version
    		String uid = patchObject.getPatchInventory().getPSENumber();
    		Vector bugsToFix = patchObject.getBugsToFixVector();
    		patchObject.isRollBackable();
    		Vector langs = new Vector();
    		String language = patchObject.getPatchInventory().getPatchLanguage();

            if (patchObject.getPatchType().equals("snowball"))
            {
                langs = OiixLanguage.strToVect(language);
            }

            StringBuffer buff = new StringBuffer("IPMRWServices::remove() with patch ID ");
            buff.append(patchID);
            OLogger.debug(buff);
            if ( (null == oracleHomeName) ||(-1 == oracleHomeIndex) ||
                (null == patchID) ||(null == bugsToFix) )
            {

                buff = new StringBuffer("IPMRWServices::remove() gets ");
                buff.append("a null object: oracleHomeName = ");
                buff.append(oracleHomeName);
                buff.append(", index = ");
                buff.append(oracleHomeIndex);
                buff.append(", bugsToFix = ");
                buff.append(bugsToFix);
                OLogger.debug(buff);
                throw new NullPointerException("IPMRWServices::remove() gets " +
        				"null Oracle Home path, null patchID, or null bugsToFix vector");
            }

            try
            {
                buff = new StringBuffer("IPMRWServices::remove() calling OUI createOneoffInvEntry()");
                OLogger.debug(buff);
    	        // Looks up the existing entry for this patch, home index and path, and stores it
    	        // in the shared field that deletePatch requires on the raw path. An OUI failure
    	        // becomes a RuntimeException that keeps its stack trace.
    	        entry = getRawInventory()
                            .getOneoffInvEntry(patchID, langs,
    											uid, oracleHomeIndex,
    											oracleHomePath);
            }
            catch(OiiiOneoffException ex)
            {
                buff = new StringBuffer("IPMRWServices::remove() fails to ");
                buff.append("getOneoffEnvEntry: \"");
                buff.append(ex.getMessage());
                buff.append("\"");
                OLogger.debug(buff);
                RuntimeException re = new RuntimeException(buff.toString(), ex);
                re.setStackTrace(ex.getStackTrace());
                throw re;
            }

            if (entry == null)
            {
                buff = new StringBuffer("IPMRWServices::remove(), getOneOff returns null");
                OLogger.debug(buff);
                throw new NullPointerException("IPMRWServices::remove(): new entry was created as null by OUI");
            }

    		try {
                buff = new StringBuffer("IPMRWServices::remove() calling OUI removeOneoffInvEntry");
        		OLogger.debug(buff);
    			// Unlike add, no state error code is set when removal fails. An
    			// OiiiOneoffException is wrapped in a RuntimeException; any other exception is
    			// rethrown unchanged.
    			getRawInventory().removeOneoffInvEntry(entry);
    		} catch (OiiiOneoffException e) {
        		buff = new StringBuffer("IPMRWServices::remove(), removeOneoff.. throws OiiiOneoffExp");
        		buff.append(e.getMessage());
        		OLogger.debug(buff);
        		RuntimeException re = new RuntimeException(e.getMessage(), e);
    			re.setStackTrace(e.getStackTrace());
    			throw re;
    		} catch (Exception e) {
        		buff = new StringBuffer("IPMRWServices::remove(), removeOneoff.. throws Exception");
        		OLogger.debug(buff);
    			throw e;
    		}

    		OLogger.debug(new StringBuffer("IPMRWServices::remove() returns"));
    	}
    }


    /**
     * This save the changes to the inventory e.g., soft remove its base component and uninstall patch actions
     */
    public void deletePatch(String node, PatchObject patchObject) throws Throwable{
        StringBuffer buff = new StringBuffer("IPMRWServices::deletePatch()");
        OLogger.debug(buff);
        buff.append(" is called with node ");
        buff.append(node);
        OLogger.debug(buff);
		// Outside a CUP env, the entry must have been removed before deleting
		if ((OPatchEnv.isCUPSupported()) || (entry != null))
		{
			patchObject.getPatchLocation();
			String patchID = patchObject.getTripletPatchID();
			try
            {
				String oh = null;
                if (OPatchEnv.isCUPSupported())
                {
                   // Same home-directory choice as in savePatch; without CUP the lock must already
                   // be held.
                   oh = IPM.INSTANCE.getReadServices().getHomeOperations().getHomeDir();
                }
                else
                {
                   oh = this.lock.getOracleHomePath();
                }
				String ohPatchLocToSave = OPatchEnv.getPatchFilemapInfoLoc(oh, patchID);
				buff = new StringBuffer("IPMRWServices::deletePatch() ");
				buff.append("will delete patch actions & inventory under ");
				buff.append(ohPatchLocToSave);
				OLogger.debug(buff);

				// to remove the patch's directory structure
				try {
					// A failure to remove the patch's directory structure is only logged, so the
					// patch is still processed and the inventory still saved.
					HomeInventoryHelper
							.removePatchDirectoryStructure(ohPatchLocToSave);
				} catch (Exception e) {
					buff = new StringBuffer(
							"IPMRWServices::deletePatch() failed to delete"
							+ " files from " + ohPatchLocToSave);
					OLogger.debug(buff);
				}

        		OLogger.debug(new StringBuffer("IPMRWServices::deletePatch() calling OUI saveInstallInventory()"));
                // Processes the patch as a rollback, then saves. On a CUP home that is not
                // NextGen, the session opened by removePatchCUP is then closed and the lock taken
                // back, as in savePatch.
                processPatch(patchObject, true);
				saveInstallInventory();

				if (OPatchEnv.isCUPSupported()) {
					HomeOperationsExt homeOp = IPM.INSTANCE.getRWServices()
							.getHomeOperations();
					if (!homeOp.getVersionInfo().isNextGen()) {
						homeOp.close();
						// The lock was released before writing the
						// inventory; acquire it back here.
						if (needsLockBack) {
							IPM.INSTANCE.getRWServices().lock(saveOHForLockBack);
						}
					}
				}
            }
            catch(Throwable t)
			{
				throw t;
            }
            OLogger.debug(new StringBuffer("IPMRWServices::deletePatch() returns"));
        }
		else
        {
            OLogger.debug(new StringBuffer("IPMRWServices::deletePatch() gets a "
                        + "null OiiiInstallOneoffInvEntry object"));
            throw new NullPointerException("IPMRWServices::deletePatch() " +
                            "gets a null OiiiInstallOneoffInvEntry entry (or) OiiiInstallMiniPatchsetInvEntry, probably " +
                            "because caller has not called to remove the patch yet");
        }
    }



	public void closeHomeOpResetLock() throws Throwable {

		// Runs the close-and-relock step that ends savePatch and deletePatch. On a CUP-supported
		// home that is not NextGen it closes the HomeOperations session and, if a write session
		// released the writer lock, locks the recorded home again. NextGen homes and homes without
		// CUP are left untouched.
		if (OPatchEnv.isCUPSupported()) {
			HomeOperationsExt homeOp = IPM.INSTANCE.getRWServices()
					.getHomeOperations();
			if (!homeOp.getVersionInfo().isNextGen()) {
				homeOp.close();
				if (needsLockBack) {
					IPM.INSTANCE.getRWServices().lock(saveOHForLockBack);
				}

			}
		}

	}



	/**
	 * Is the lock writer lock
	 * @return boolean
	 */
	public boolean isLockedAsRW()
	{
    			// False before any lock has been taken.
    			return (lock !=null && lock.isWriterLock());
    	}



	public void upgradeVersion(String intComponent, String version){
		// Sets the recorded version of an installed component in the raw OUI inventory and saves
		// it. It returns quietly when the OUI write rule says not to continue, when the component
		// is not installed, or when the OUI inventory class offers no updateCompVersion method. A
		// blank version or an update that reports failure throws a RuntimeException.
		StringBuffer buff = new StringBuffer("IPMRWServices::upgradeVersion() called");
		OLogger.debug(buff);
        if (!Rules.OUIWrite_continue())
        {
            return;
        }
		OiiiVersion oVer = new OiiiVersion(version);
		if (oVer == null) {
			throw new RuntimeException("\nIllegal version given for update. Please provide a valid version.");
		}
		// A null or empty parsed version string is rejected before anything is printed or written.
		String chkVersion = oVer.getVerString();
		if (chkVersion == null || chkVersion.equals("")) {
			throw new RuntimeException("\nIllegal version given for update. Please provide a valid version.");
		}

		// The home index tells the inventory which home's component to update.
		int homeIndex = getIndex();
        OLogger.log(OLogger.FINE, "Home Index is : "+ homeIndex);
        OLogger.log(OLogger.FINE, "Version is : "+ version);
        OLogger.log(OLogger.FINE, "Component is : "+ intComponent);

		// A component that is not installed only prints message OUI-67666 naming the component; no
		// exception is thrown.
		boolean isUpdateCompPresent = checkIfUpdateComponentPresent(intComponent);
		if (!isUpdateCompPresent) {
            OLogger.println(OLogger.getString("OUI-67666",
                    new Object[] {intComponent, "updateopatchversion"}));
            return;
		}

		boolean success = true;
		OLogger.println(OLogger.getString("OUI-67607", new Object[]{version, intComponent,
                  getRawInventory().getOracleHomePath()}));
		try {
			// Public methods are searched by name, ignoring case, so the update is only attempted
			// when the loaded OUI inventory class exposes updateCompVersion. Otherwise a warning
			// is logged and nothing changes.
			Class chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiInstallInventory");
			Method[] methods = chkClass.getMethods();
			boolean foundFlag = false;

			for (int i=0; i< methods.length; i++) {
				if (methods[i].getName().equalsIgnoreCase("updateCompVersion")) {
					foundFlag = true;
					break;
				}
			}

			if (!foundFlag) {
				OLogger.warn("OUI-67124", new Object[]{"OPatch cannot execute this utility because of no OUI support."});
				return;
			}

			// The inventory is saved even when the update reports false; that failure is raised
			// only after the save.
			success = getRawInventory().updateCompVersion(intComponent, oVer, homeIndex);
			getRawInventory().saveInstallInventory();

		} catch (Exception e) {
			// Only Exceptions are wrapped here; Errors pass through unchanged.
			RuntimeException re = new RuntimeException
						(e.getMessage(), e);
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
		if (!success) {
			throw new RuntimeException("\nUpgrade of OPatch version was not successful.");
		}
	}

	private boolean checkIfUpdateComponentPresent(String intComponent) {
        InstalledComponent[] comps;
		// On NextGen homes the NextGen component list is used, falling back to the classic list
		// when it is null. Matching compares each component's ID exactly and case-sensitively, and
		// the whole list is scanned even after a match.
		if (OPatchEnv.isNextGen()) {
            comps = getNextGenInstalledComponents();
            if (comps == null) {
                comps = getInstalledComponents();
            }
        } else {
			comps = getInstalledComponents();
		}

		boolean isUpdateCompPresent = false;

		for (InstalledComponent comp: comps) {
			if (intComponent.equals(comp.getID())) {
				isUpdateCompPresent = true;
			}
		}
		return isUpdateCompPresent;
	}

    /**
     * This will only check batch mode to see if saving to inventory later. If the batch mode is true, applying each of the given patches won't change inventory.xml until save it.
     * or execute all at once after all patches applied when using process patches in batch mode.
     */
    public void savePatchesToInventory() throws Exception {
        // Writes once at the end of a batch. Outside CUP non-snowball batch mode it does nothing,
        // because saveInstallInventory already saved after each patch.
        if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall()) && (getBatchMode()))
        {
            OLogger.printlnOnLog("Saving inventory only once after applying all patches");
			OLogger.justlog(OLogger.INFO, "Before homeop.saveInventory()");
			HomeOperationsExt homeOp = getHomeOperations();
			homeOp.saveInventory();
			OLogger.justlog(OLogger.INFO, "After homeop.saveInventory()");
        }
    }

	/**
	 * If the changes to the inventory need to be saved at a later point in time, with this method one can
	 * do that.
	 * It is the caller's responsibility to make sure that the inventory.xml is in a good state
	 * @throws   RuntimeException
	 * 			gets thrown if the raw inventory's saveInstallInventory fails for non-NG opatch+OUI
	 */
	public void saveInstallInventory() throws Exception {

        // On the CUP path, batch mode skips this save, so savePatchesToInventory must run after
        // the batch for anything to be written. The raw path always saves and wraps any Throwable,
        // Errors included, in a RuntimeException.
        if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {
			HomeOperationsExt homeOp = getHomeOperations();
            if (!getBatchMode()) {
                OLogger.printlnOnLog("Saving inventory after applying each patch");
                homeOp.saveInventory();
            }
            else
            {
                OLogger.justlog(OLogger.INFO, "No save inventory for each patch, wait till the end for all patches.");
            }
        }
        else {
			try {
				getRawInventory().saveInstallInventory();
			} catch (Throwable e) {
				RuntimeException re = new RuntimeException
							(e.getMessage(), e);
				re.setStackTrace(e.getStackTrace());
				throw re;
			}
        }
	}

    /**
     * This method verifies the existence of the patch storage directory. If it does exist,
     * it verifies read and write permission of this directory. If the directory is not
     * present it creates the storage directory.
     *
     * @throws Throwable if any error happen
     */

    private void verifyPatchStorageDirectory(String oracleHomePath)
                                                            throws Throwable
    {
        StringBuffer buff = new StringBuffer("IPMRWServices::verifyPatchStorageDirectory()");
        OLogger.debug(buff);

        String patchStorageDirPath = "";
        String customLogDir = OPatchEnv.getCustomLogDir();

        // A non-empty custom log directory takes precedence over the home as the base of the
        // storage path.
        if ( (customLogDir != null) && (!customLogDir.equals("")) )
        {
            patchStorageDirPath = OPatchEnv.getPatchStorageDirectoryPath(customLogDir);
        }
        else
        {
            patchStorageDirPath = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
        }

        Path patchStorage = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDirPath);

        boolean dirExist = Files.exists(patchStorage);

        // The directory and any missing parents are created only when the path does not exist yet.
        if (!dirExist)
        {
            buff = new StringBuffer("IPMRWServices::verifyPatchStorageDirectory() mkdir ");
            buff.append(patchStorageDirPath);
            OLogger.debug(buff);
            // A failed create is only logged. The check below then fails because the directory is
            // still missing, so the error reaches the caller as a SecurityException.
            try
                 {
                     Files.createDirectories(patchStorage);
                } catch (IOException e) {
                         OLogger.debug(e.getMessage());
                  }
        }

        // Checked again after any create attempt: the directory must exist and be readable and
        // writable by this process, otherwise a SecurityException names the path.
        if ( (!Files.exists(patchStorage)) ||
             (!Files.isReadable(patchStorage)) ||
             (!Files.isWritable(patchStorage)) )
        {
            throw new SecurityException("IPMRWServices::verifyPatchStorageDirectory()" +
                                        " cannot read or write to " + patchStorageDirPath);
        }
    }


	/**
	 * Follows the same locking sequence as lock, minus the storage check, so the patch storage
	 * directory is neither verified nor created. After locking it also differs: the cooked
	 * inventory is not reloaded, and PatchingModel.returnModelCode runs for the locked home. A
	 * held writer lock makes it a no-op, and failures become a RuntimeException with the original
	 * stack trace.
	 */
	public void lockWithoutCreatingPS(String oracleHomePath) throws RuntimeException
	{
		if ((lock != null) && lock.isWriterLock())
		{
			OLogger.debug(new
			    StringBuffer("IPMReadServices::init() IIPMRWServices has been already initialized"));
		}
		else
		{
			if (lock!= null)
			{
				OLogger.debug(new StringBuffer(
						  "IPMReadServices::init() releasing RO lock to create RW lock "));
				lock.release();
			}

	        try {
	        	this.lock = OHILock.lock(oracleHomePath, false);

				// This singley invokes with dry run to intiate the inventory
				if (RawInventory.isInstallInventoryExist() )
				{
	                rawInventory = RawInventory.getInstance(this.lock.getOracleHomePath(),
						        	    	    this.lock.getCurrentOUISession(),
						        	    	    true);
	          // Have PatchingModel obtain the patch model for the locked home.
	                PatchingModel.returnModelCode(this.lock.getOracleHomePath());
			    }
		  	}
		  	catch (Throwable e)
			{
			    OLogger.debug(new StringBuffer("Unable to acquire OHI RW Lock: "));
			    RuntimeException re = new RuntimeException(e.getMessage(), e);
			    re.setStackTrace(e.getStackTrace());
			    throw re;
			}
		}
	}

	/**
	 * We need to process multiple patches under CUP's batch mode.
	 * code is placed into this interface's concrete class so the caller can just access with general interface.
	 */

	public void processPatches(PatchObject[] patchObjects, boolean rollback)
	{
		// Does nothing outside batch mode, or off the CUP non-snowball path. In batch mode it
		// builds one PatchInfo per patch, in array order, and sends the whole list to
		// HomeOperations in a single call. Any failure is logged with its stack trace and rethrown
		// as a RuntimeException.
		if ((OPatchEnv.isCUPSupported()) && (!OPatchEnv.isSnowBall())) {

			try {
				if (getBatchMode())
				{
					OLogger.printlnOnLog("Process patches in batch mode, only once after applying all patches");

					List<PatchInfo> patchInfoList = new ArrayList<PatchInfo>();
					// prepare the patch info list
					for (PatchObject pObj : patchObjects)
					{
						patchInfoList.add(createPatchInfoObj(pObj, rollback));
					}
					OLogger.justlog(OLogger.INFO, "Before homeOp.processPatches()");
					HomeOperationsExt homeOp = getHomeOperations();
					homeOp.processPatches(patchInfoList);
					OLogger.justlog(OLogger.INFO, "After homeOp.processPatches()");
				}
			} catch (Throwable e) {
				OLogger.justlog(OLogger.SEVERE, "Nextgen could not process patches");
				java.io.StringWriter errors = new java.io.StringWriter();
				e.printStackTrace(new java.io.PrintWriter(errors));
				OLogger.justlog(OLogger.SEVERE, errors.toString());
				RuntimeException rt = new RuntimeException(e);
				rt.setStackTrace(e.getStackTrace());
				throw rt;
			} finally {
                if (getBatchMode())
                {
                    // In batch mode, the cached check results and analyzed marks are dropped for
                    // every patch, success or failure. The key is the unique ID and patch ID
                    // joined by an underscore, for example unique ID 77 and patch ID 88 give
                    // 77_88.
                    if (rollback)
                    {
                        for (PatchObject patchObject: patchObjects)
                        {
                            String cachekey = patchObject.getPatchUniqID() + "_" + patchObject.getPatchID();
                            rollbackPatchCheckResultsMap.remove(cachekey);
                            rollbackAnalyzedPatches.remove(cachekey);
                        }
                    }
                    else
                    {
                        for (PatchObject patchObject: patchObjects)
                        {
                            String cachekey = patchObject.getPatchUniqID() + "_" + patchObject.getPatchID();
                            applyPatchCheckResultsMap.remove(cachekey);
                            applyAnalyzedPatches.remove(cachekey);
                        }
                    }
                }
			}
		}
	}

	private PatchInfo createPatchInfoObj(PatchObject patchObject, boolean rollback)
	{
		// Combines the cached apply or rollback check results with a file-state map built afresh
		// on each call into the PatchInfo that HomeOperations takes.
		PatchCheckResults pcr = getPatchCheckResults(patchObject,rollback);
		return WrapperFactory.getCommonApiWrapper().getPatchInfo(
				patchObject, rollback, pcr,
				getAffectedFilesWithState(patchObject));
	}

	private Map<FileState, List<Path>> getAffectedFilesWithState(
			PatchObject patch)
	{
		// Sorts the files touched by each immediate action of every included component into added,
		// deleted and modified, judged by whether the file exists when this runs. For most actions
		// only the first touched entry is read, and its second element is the path; a null entry,
		// one shorter than two, or an empty path is skipped.
		List<Path> modifiedFiles = new ArrayList<Path>();
		List<Path> addedFiles = new ArrayList<Path>();
		List<Path> deletedFiles = new ArrayList<Path>();
		String oraclehome = getOracleHomePath();
		for (PatchComponent pc : patch.getIncludedPatchComponents())
		{
			for (PatchAction pa : patch
					.getImmediatePatchActionsToExecuteForComponent(pc))
			{
				// Delete actions always land in the deleted list, without any existence check.
				if (pa instanceof DeleteAction)
				{
					List<String[]> deletefiles = pa.getFilesTouched(oraclehome);
					if (deletefiles != null && !deletefiles.isEmpty())
					{
						String[] deletefile = deletefiles.get(0);
						if (deletefile != null && deletefile.length > 1
								&& !deletefile[1].equals(""))
						{
							Path file = WrapperFactory.getNioServiceWrapper()
									.getPath(deletefile[1]);
							deletedFiles.add(file);
						}
					}
				}
				// Jar file appears several times because there are several classactions for each jar file.
				// isExist(file) check applied for those.
				else if (pa instanceof JarActionEntity)
				{
					// The jar holding the class is recorded, so one jar can be added to the
					// modified list once for each class action that touches it.
					String jarTouched = pa.getParentFilePath(oraclehome);
					Path file = WrapperFactory.getNioServiceWrapper().getPath(jarTouched);
					// Only jar actions take this branch; delete actions are handled above and do
					// not reach the else branch, so a deleted file is listed only as deleted.
					if (Files.exists(file))
					{
						modifiedFiles.add(file);
						OLogger.debug("JarAction file touched:" + jarTouched);
					}
					else
					{
						//Hit error only when OPatchEnv.isDeleteInactivePatches() is false.
						if (!OPatchEnv.isDeleteInactivePatches())
						{
							OLogger.justlog(OLogger.SEVERE, "File container " + jarTouched + " does not exist");
							throw new RuntimeException("ERROR: File container :" + jarTouched + " does not exist");
						}
						else
						{
							OLogger.justlog(OLogger.INFO, "Ignoreing error File container " + jarTouched + " does not exist for delete inactive patches case");
						}
					}
				}
				else
				{
					// For any other action, an existing file counts as modified and a missing one
					// as added; for example, an action whose target file is absent at call time
					// lands in the added list.
					List<String[]> filesTouched = pa.getFilesTouched(oraclehome);
					if (filesTouched != null && !filesTouched.isEmpty())
					{
						String[] touched = filesTouched.get(0);
						if (touched != null && touched.length > 1
								&& !touched[1].equals(""))
						{
							Path file = WrapperFactory.getNioServiceWrapper()
									.getPath(touched[1]);
							if (Files.exists(file))
							{
								modifiedFiles.add(file);
							}
							else
							{
								addedFiles.add(file);
							}
						}
					}
				}
			}
		}
		// For sparse-copy patches, files reported by the custom action results stored under the
		// patch's unique ID are appended as added or deleted. With no stored result, nothing is
		// appended.
		if (patch.isSparseCopy())
		{
			ICustomizedActionResults result = (ICustomizedActionResults) OPatchEnv.getMSIDCustomResults()
					.get(patch.getPatchUniqID());
			if (result != null)
			{
				for (String file : result.getAddedFiles())
				{
					addedFiles.add(WrapperFactory.getNioServiceWrapper().getPath(file));
				}
				for (String file : result.getRemoveFiles())
				{
					deletedFiles.add(WrapperFactory.getNioServiceWrapper().getPath(file));
				}
			}
		}

		// The LinkedHashMap keeps the order ADDED, DELETED, MODIFIED. Each key is always present,
		// holding an empty list when no file matched.
		Map<FileState, List<Path>> result = new LinkedHashMap<FileState, List<Path>>();
		result.put(FileState.ADDED, addedFiles);
		result.put(FileState.DELETED, deletedFiles);
		result.put(FileState.MODIFIED, modifiedFiles);
		return result;
	}

	public static void destroyObject()
	{
		// Drops the singleton and its pending inventory entry. Callers that still hold the old
		// instance keep using it, while the next getInstance builds a fresh one whose lock-back
		// flag is false.
		if (instance != null)
		{
			instance.entry = null;
			instance = null;
		}
	}
}
