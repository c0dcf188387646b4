/*
 * Answers read-only questions about one locked Oracle home: installed patches and components, home
 * properties, and whether each component of a patch can be applied to or rolled back from that
 * home. A lock must be taken with lock() before the first inventory read, because getRawInventory
 * refuses to load otherwise; the raw inventory is then loaded once and the cooked inventory is
 * built from it, both held in static fields shared by every instance. Component analysis takes one
 * of two routes: when CUP is supported and the home is not a snowball, CommonAPI check results
 * from a CUPAdapter are mapped back to patch components; otherwise installed OUI component entries
 * are compared directly by name, version, language and symbol. Results are cached per patch under
 * a key joining unique ID and patch ID, separately for apply and rollback, and reloadInventory,
 * loadInventory, destroy and destroyObject clear those caches.
 */
package oracle.opatch.ipm;

import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.Mapping;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.opatch.ArchiveAction;
import oracle.opatch.Bug;
import oracle.opatch.CopyAction;
import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.JarAction;
import oracle.opatch.JarActionEntity;
import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchComponentCheckResultImpl;
import oracle.opatch.PatchComponentMissing;
import oracle.opatch.PatchComponentMissingLang;
import oracle.opatch.PatchComponentMissingProductDirectories;
import oracle.opatch.PatchComponentMissingSymbol;
import oracle.opatch.PatchComponentVersionMismatch;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.Platform;
import oracle.opatch.UpdateComponent;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.CommonAPIUtil;
import oracle.opatch.patchlevel.PatchLevel;
import oracle.opatch.patchlevel.PatchLevelFactory;
import oracle.opatch.patchlevel.PatchLevelRelation;
import oracle.opatch.wrappers.PatchComponentInfoWrapper;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiFileMapFileEntry;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiii.OiiiReleaseLevels;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * Every field below is static, so any object of this class or of a subclass reads and writes the
 * same lock, inventories and caches; the singleton only controls how many wrapper objects exist,
 * not how many copies of the state exist.
 */
class IPMReadServices implements IIPMReadServices {
    /**
     * Created lazily by getInstance and set back to null by destroy and destroyObject, so the next
     * getInstance call builds a new object that sees whatever static state remains.
     */
    private static IPMReadServices instance = null;

    /**
     * Platform file separator used by populatePatchInventoryAndComps to split owner and child
     * paths into a name and a home-relative directory and to join them again.
     */
    private static String fileSeparator = File.separator;

    /**
     * Non-null exactly while a home is locked. Its Oracle home path and current OUI session are
     * what the raw inventory is loaded from, and lock() only assigns it when it is null, so a
     * second lock call for another path keeps the first lock.
     */
    protected static OHILock lock = null;

    /**
     * Loaded lazily by getRawInventory, replaced by reloadInventory, and set to null by
     * loadInventory on a change of home, by destroy and by destroyObject; isInventoryLoaded
     * reports only on this field.
     */
    protected static RawInventory rawInventory = null;

    /**
     * Built from rawInventory by getCookedInventory; every place that replaces or drops
     * rawInventory also resets or reloads this field so the two never describe different loads.
     */
    protected static CookedInventory cookedInventory = null;

    /**
     * Injected through setHomeOperations and read by getBatchMode and getPatchCheckResultsCUP;
     * both call methods on it directly, so it must be set before batch mode is queried in NextGen
     * mode or the CUP analysis route runs.
     */
    private static HomeOperationsExt homeOperations = null;

    /**
     * Tri-state cache: null until the first getBatchMode call, then fixed for the life of the
     * process, because neither destroy nor destroyObject resets it.
     */
    private static Boolean batchmode = null;

    /**
     * Cached short host name; the empty string means not computed yet, so if the host lookup
     * itself returns an empty name the lookup is repeated on every call.
     */
    private static String localnode = "";

    /**
     * CUP check results for apply, keyed by unique ID, an underscore and patch ID; for a patch
     * with unique ID 123 and patch ID 456 the key is "123_456".
     */
    protected static Map<String, PatchCheckResults> applyPatchCheckResultsMap =
        new HashMap<String, PatchCheckResults>();

    /**
     * Rollback counterpart of the apply cache; kept separate because the same patch yields
     * different component results when it is being removed rather than applied.
     */
    protected static Map<String,
                         PatchCheckResults> rollbackPatchCheckResultsMap =
        new HashMap<String, PatchCheckResults>();

    /**
     * Per-component results returned by analyzePatchComponents for apply, using the same
     * unique-ID-plus-patch-ID key as the check-result caches.
     */
    protected static Map<String,
                         Map<PatchComponent,
                             PatchComponentCheckResult>> applyAnalyzedPatches =
        new HashMap<String,
                    Map<PatchComponent, PatchComponentCheckResult>>();

    /**
     * Rollback counterpart of applyAnalyzedPatches, filled by analyzePatchComponents when its
     * rollback flag is true.
     */
    protected static Map<String,
                         Map<PatchComponent,
                             PatchComponentCheckResult>> rollbackAnalyzedPatches =
        new HashMap<String,
                    Map<PatchComponent, PatchComponentCheckResult>>();

    /**
     * Empty constructor; callers are expected to obtain the object through getInstance, and all
     * state lives in the static fields above.
     */
    protected IPMReadServices() {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still end up with
     * a single object stored in instance.
     */
    protected static synchronized IPMReadServices getInstance() {

        if (instance == null) {
            instance = new IPMReadServices();
        }

        return instance;

    }

    @Override
    public void lock(String oracleHomePath) throws RuntimeException {
        // When a lock is already held the call only logs and returns; the requested path is not
        // compared with the locked one, so locking a different home requires release() or
        // destroy() first.
        if (lock != null) {
            OLogger.debug(new StringBuffer("IPMReadServices::init() " +
                                           "IIPMReadServices has been already initialized"));

        } else {
            try {
                lock = OHILock.lock(oracleHomePath, true);
            } catch (Throwable e) {
                OLogger.debug(new StringBuffer("Unable to acquire OHI Read Lock: "));
                RuntimeException re =
                    new RuntimeException(e.getMessage());
                // The cause is not chained, so copying the stack trace is what keeps the place of
                // the original failure visible to whoever logs the exception.
                re.setStackTrace(e.getStackTrace());
                throw re;
            }

        }
    }

    @Override
    public void release() {
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    @Override
    public void destroy() {
        release();

        if (cookedInventory != null) {
            cookedInventory.clearInventory();
            cookedInventory = null;
        }
        if (rawInventory != null) {
            rawInventory.clearInventory();
            rawInventory = null;
        }
        if (applyPatchCheckResultsMap != null) {
            applyPatchCheckResultsMap.clear();
        }
        if (rollbackPatchCheckResultsMap != null) {
            rollbackPatchCheckResultsMap.clear();
        }
        if (applyAnalyzedPatches != null) {
            applyAnalyzedPatches.clear();
        }
        if (rollbackAnalyzedPatches != null) {
            rollbackAnalyzedPatches.clear();
        }

        // Dropping the singleton means the next getInstance returns a new object, which starts
        // from the cleared static state left here.
        instance = null;
        CUPAdapter.clear();
    }
    /**
     * Computed once: in NextGen mode it asks homeOperations whether "processPatches" is
     * implemented, in every other mode it is false. The value is logged on first computation and
     * then returned from the cache on every later call.
     */
    public boolean getBatchMode() {
        if(batchmode==null)
        {   // batch mode is only possible in NextGen mode
            if (OPatchEnv.isNextGen()) {
            batchmode =
                    homeOperations.isMethodImplemented("processPatches");
            } else {
                batchmode = new Boolean(false);
            }

            OLogger.justlog(OLogger.INFO, "Is batchMode enable? " +
                            batchmode.booleanValue());
        }
        return batchmode.booleanValue();
    }

    /**
     * True only when a lock is held and it is not a writer lock; with no lock at all it returns
     * false rather than throwing.
     */
    private boolean isLockedAsRO() {
        return (lock != null && lock.isWriterLock() == false);
    }

    @Override
    public boolean isLocked() {
        return (lock != null);
    }

    /**
     * Builds the cooked inventory on first use, loading the raw inventory first if needed, which
     * requires a held lock. Once built it is returned without checking the lock again. Failures
     * are logged and rethrown as a RuntimeException with the original message and stack trace.
     */
    protected CookedInventory getCookedInventory() throws RuntimeException {
        StringBuffer buff =
            new StringBuffer("IPMReadServices::getCookedInventory()");
        OLogger.debug(buff);

        if (cookedInventory == null) {
            try {
                if (rawInventory == null) {
                    // This precondition check is inside the try block, so its exception is caught
                    // below and rethrown with the same message rather than escaping directly.
                    if (!isLocked()) {
                        throw new RuntimeException("IPMReadServices or IPMRWServices has not been initialized");
                    }
                    // The raw inventory is read from the locked home path and the lock's OUI
                    // session, so the home that is locked determines which inventory is loaded.
                    rawInventory =
                            RawInventory.getInstance(lock.getOracleHomePath(),
                                                     lock.getCurrentOUISession(),
                                                     false);
                    // Get the model code again
                    PatchingModel.returnModelCode(lock.getOracleHomePath());
                }
                cookedInventory = CookedInventory.getInstance(rawInventory);
            } catch (Throwable t) {
                buff =
                        new StringBuffer("IPMReadServices::getCookedInventory() gets an error: ");
                buff.append(t.getMessage());
                OLogger.debug(buff);

                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }

        return cookedInventory;
    }

    /**
     * Loads the raw inventory once for the locked home and returns the cached object afterwards.
     * The not-locked check sits outside the try, so it throws its own message directly; only
     * failures from RawInventory.getInstance or the model-code read are wrapped.
     */
    protected RawInventory getRawInventory() {
        StringBuffer buff =
            new StringBuffer("IPMReadServices::getRawInventory()");
        OLogger.debug(buff);

        if (rawInventory == null) {
            if (!isLocked()) {
                throw new RuntimeException("IPMReadServices or IPMRWServices has not been initialized");
            }
            try {
                rawInventory =
                        RawInventory.getInstance(lock.getOracleHomePath(),
                                                 lock.getCurrentOUISession(),
                                                 false);
                // Get the model code again
                PatchingModel.returnModelCode(lock.getOracleHomePath());
            } catch (Throwable t) {
                buff =
                        new StringBuffer("IPMReadServices::getRawInventory() gets an error: ");
                buff.append(t.getMessage());
                OLogger.debug(buff);

                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }
        return rawInventory;
    }

    /**
     Reloads the Inventory from scratch and clears the cached check results.

     @throws RuntimeException if unable to reload the inventory.
     */
    @Override
    public void reloadInventory() throws RuntimeException {

        // Debug tag logged on entry; it is the only trace this method leaves in the log.
        StringBuffer buff = new StringBuffer("IPMReadServices::clear()");
        OLogger.debug(buff);

        // Order matters: the raw inventory is reloaded first because the cooked reload takes the
        // new raw inventory as input. If nothing was loaded yet, the getters load first and the
        // reload then runs on top of that fresh load.
        rawInventory = getRawInventory().reload();
        cookedInventory = getCookedInventory().reload(rawInventory);
        // Each cache is emptied and then replaced by a new map, so check results computed against
        // the previous inventory can no longer be returned by getPatchCheckResults or
        // analyzePatchComponents.
        applyPatchCheckResultsMap.clear();
        applyPatchCheckResultsMap =
                new HashMap<String, PatchCheckResults>();
        rollbackPatchCheckResultsMap.clear();
        rollbackPatchCheckResultsMap =
                new HashMap<String, PatchCheckResults>();
        applyAnalyzedPatches.clear();
        applyAnalyzedPatches =
                new HashMap<String,
                            Map<PatchComponent, PatchComponentCheckResult>>();
        rollbackAnalyzedPatches.clear();
        rollbackAnalyzedPatches =
                new HashMap<String,
                            Map<PatchComponent, PatchComponentCheckResult>>();
    }

    /** Always returns false.

     @param entry The OneOffEntry to look for.
     @return false
     */
    @Override
    public boolean isInInventory(OneOffEntry entry) {
        return false;
    }

    @Override
    @Deprecated
    public void haveComponents(UpdateComponent[] componentsToCheck) throws RuntimeException {
    }

    /**
    Checks each Patch Component against the Oracle Home inventory:
    <br>components not installed: a PatchComponentMissing is returned for it
    <br>components installed but version mismatch: a PatchComponentVersionMismatch is returned for it
    <br>components installed and language not compatible: a PatchComponentMissingLang is returned for it

    @param componentsToCheck  An array of PatchComponent for testing whether it can be supported in the OracleHome

    @return An array with one entry per component to check, describing whether it is present in the Oracle Home
    */
    @Override
    @Deprecated
    public PatchComponent[] haveComponents(PatchComponent[] componentsToCheck) throws RuntimeException {
        StringBuffer buff =
            new StringBuffer("IPMReadServices::haveComponents()");
        OLogger.debug(buff);
        // A null array is rejected with an exception, while an empty array is handed back as the
        // same object, so callers get a result array of equal length either way.
        if (componentsToCheck == null) {
            buff.append(" gets a null parameter componentsToCheck");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        if (componentsToCheck.length == 0) {
            buff.append(" gets an empty list.  Nothing to do, return empty list back.");
            OLogger.debug(buff);
            return componentsToCheck;
        }

        int size = componentsToCheck.length;
        // Parallel result array: slot i always describes componentsToCheck[i]. Every branch of the
        // loop below writes slot i, so the array has no null slots unless the method throws part
        // way through.
        PatchComponent[] presentComponents = new PatchComponent[size];
        buff = new StringBuffer("  there are ");
        buff.append(size);
        buff.append(" components to check.");
        OLogger.debug(buff);

        for (int i = 0; i < size; i++) {
            PatchComponent pc = componentsToCheck[i];
            // A single null element aborts the whole call; results already placed in earlier slots
            // are discarded with the exception.
            if (pc == null) {
                buff =
                        new StringBuffer("IPMReadServices::haveComponents() gets a null entry inside array componentsToCheck");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            }

            String compName = pc.getID();
            String searchVersion = pc.getVersion();
            boolean required = pc.isRequired();

            buff = new StringBuffer("  Patch Component (component to check) is \"");
            buff.append(compName);
            buff.append("\", \"");
            buff.append(searchVersion);
            buff.append("\", required = \"");
            buff.append(required);
            buff.append("\"");
            OLogger.debug(buff);

            // Reference install ID built from the requested name and version on the current
            // platform; each installed entry is measured against it with equals, laterThan and
            // canReplace.
            OiiiCompInstallID refCid =
                new OiiiCompInstallID(compName, new OiiiVersion(searchVersion),
                                      OUIReplacer.Platform.getCurrentPlatformVector(),
                                      new OiiiVersion("0.0.0.0.0"),
                                      1,
                                      2,
                                      OiiiReleaseLevels.DefaultReleaseLevel());

            // oVersion holds the best qualifying installed version found so far and stays null
            // when no entry qualifies; oLang receives the languages of each entry as the scan
            // proceeds.
            OiiiVersion oVersion = null;
            Vector oLang = new Vector();

            // getIndex forces the raw inventory to load before the home index is read, and that
            // index limits the entry lookup to the locked home.
            int oracleHomeIndex = getIndex().intValue();
            Vector compEntries =
                (Vector)getRawInventory().getCompInvEntries(compName,
                                                            Integer.valueOf(oracleHomeIndex));

            // A null vector means the home has no inventory and aborts the call; an empty vector
            // means the component simply is not installed and only this slot is marked missing.
            if (compEntries == null) {
                buff =
                        new StringBuffer("IPMReadServices::haveComponents() : ");
                buff.append("the home has no inventory");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            } else if (compEntries.size() == 0) {
                // An empty result means the component is not installed.
                PatchComponentMissing missingPC =
                    new PatchComponentMissing(compName, searchVersion,
                                              required);
                presentComponents[i] = missingPC;
            } else {

                buff =
                        new StringBuffer("IPMReadServices::haveComponents() : ");
                buff.append("getRawInventory().getCompInvEntries() on \"");
                buff.append(compName);
                buff.append("\", homeIndex = \"");
                buff.append(oracleHomeIndex);
                buff.append("\" returns ");
                buff.append(compEntries.size());
                buff.append(" components.");

                OLogger.debug(buff);
                // Scans every installed entry of this name and keeps the version of the best one
                // that equals or is newer than the requested version and can replace the reference
                // ID on the current platform.
                for (int j = 0; j < compEntries.size(); j++) {
                    OiiiVersion comVersion = null;
                    OiiiVersion orgVersion = null;
                    OiiiCompInstallID id = null;
                    OiiiInstallCompInvEntry cie =
                        (OiiiInstallCompInvEntry)compEntries.elementAt(j);
                    if (cie != null) {
                        id = cie.getCompInstallID();
                        // oLang is overwritten for every non-null entry, so the language
                        // comparison after the loop uses the languages of the last non-null entry
                        // scanned, which need not be the entry whose version was kept.
                        oLang = cie.getLanguages();
                        if (id != null) {
                            orgVersion = id.getVersion();
                            buff =
                                    new StringBuffer("    \nProcess installed component \"");
                            buff.append(id.getName());
                            buff.append("\", version \"");
                            // When mini-patchset support is detected and the entry has no patch
                            // inventory entry, the ID's version is temporarily set to the entry's
                            // highest component version so canReplace below compares against it;
                            // the original is restored at the end of each iteration.
                            if (checkIfMiniPatchsetFunctional()) {
                                if (cie.getPatchInvEntry() != null) {
                                    comVersion = id.getVersion();
                                    buff.append(comVersion);
                                } else {
                                    comVersion = cie.getHighestCompVersion();
                                    id.setVersion(comVersion);
                                    buff.append(comVersion);
                                }
                            } else {
                                comVersion = id.getVersion();
                                buff.append(comVersion.getVerString());
                            }
                            buff.append("\"");
                            OLogger.debug(buff);
                            // Only entries whose component type is 1 or 2 are compared with the
                            // reference; entries of any other type are logged and skipped without
                            // affecting oVersion.
                            if (id.getCompType() == 1 ||
                                id.getCompType() == 2) {

                                buff =
                                        new StringBuffer("    Check installed product: ");
                                buff.append("name=\"");
                                buff.append(id.getName());
                                buff.append("\", ver=\"");
                                buff.append(comVersion);
                                buff.append("\"");
                                OLogger.debug(buff);

                                buff =
                                        new StringBuffer("    Installed Comp >< Patch Comp: \n");
                                buff.append("      Installed Comp Version later than Patch Comp = ");
                                buff.append(comVersion.laterThan(refCid.getVersion()));
                                buff.append("\n");
                                buff.append("      Installed Comp can replace Patch Comp = ");
                                buff.append(id.canReplace(refCid,
                                                          OUIReplacer.Platform.getCurrentPlatform()));
                                OLogger.debug(buff);

                                // Equal-or-later is tested explicitly with equals plus laterThan,
                                // so an installed version identical to the requested one still
                                // qualifies.
                                boolean installedIDEqualOrLater =
                                    comVersion.equals(refCid.getVersion()) ||
                                    comVersion.laterThan(refCid.getVersion());
                                buff =
                                        new StringBuffer("      Install Comp Version equals ");
                                buff.append("or is later than Patch Comp: ");
                                buff.append(installedIDEqualOrLater);
                                OLogger.debug(buff);

                                if (installedIDEqualOrLater &&
                                    id.canReplace(refCid,
                                                  OUIReplacer.Platform.getCurrentPlatform())) {
                                    // The first qualifying entry is always kept; a later one
                                    // replaces it only when the entry's own version is later than
                                    // the saved value.
                                    if (oVersion == null ||
                                        cie.getVersion().laterThan(oVersion)) {
                                        buff =
                                                new StringBuffer("    Found a laterThan ");
                                        buff.append("(or the same) of \"");
                                        buff.append(searchVersion);
                                        buff.append("\" as \"");
                                        buff.append(cie.getVersion());
                                        buff.append("\".  Save this version \"");
                                        oVersion = comVersion;
                                        buff.append(oVersion);
                                        buff.append("\"");
                                        OLogger.debug(buff);
                                    }
                                }

                            } else {
                                buff =
                                        new StringBuffer("   It's not of type OiiiCompType.COMPONENT or OiiiCompType.COMPONENT, skip.");
                                OLogger.debug(buff);
                            }
                        } else {
                            buff =
                                    new StringBuffer("IPMReadServices::haveComponents() ");
                            buff.append("got a null OiiiCompInstallID from InstalledComponent entry.");
                            OLogger.debug(buff);
                        }

                    } else {
                        buff =
                                new StringBuffer("IPMReadServices::haveComponents() ");
                        buff.append("got a null OiiiCompInvEntry cie entry.");
                        OLogger.debug(buff);
                    }
                    // Restores the version the install ID had before this iteration changed it, so
                    // the inventory entry is left as it was found even after the highest-version
                    // substitution above.
                    if (id != null) {
                        id.setVersion(orgVersion);
                    }

                }
                if (oVersion != null) {
                    String foundVersion = oVersion.getVerString();
                    if (searchVersion.equals(foundVersion)) {
                        buff =
                                new StringBuffer("inventoryHasThisComponent(): component/version found");

                        buff.append("\nBut, let's check if it is language compatible");
                        OLogger.debug(buff);

                        // The patch's language string is parsed into a vector of locales so it can
                        // be compared with the languages recorded for the installed entry.
                        Vector patchLangs =
                            (Vector)OiixLanguage.strToVect(pc.getLanguage());

                        // Check if it is a snowball
                        boolean isSnowBall =
                            (PatchingModel.returnModelCode(getRawInventory().getOracleHomePath()) ==
                             2);

                        if ((patchLangs == null || patchLangs.size() == 0) ||
                            !isSnowBall) {
                            // found no languages to check or the OH is not supported for snowball
                            if (pc.hasSymbol()) {
                                // A component carrying a symbol must pass two tests: the symbol
                                // must map to at least one directory in some installed
                                // distribution, otherwise a PatchComponentMissingSymbol is
                                // recorded; and the component must report product directories for
                                // this home, otherwise a PatchComponentMissingProductDirectories
                                // is recorded. continue skips the default assignment.
                                boolean symbolExists = false;
                                Set<String> productDirectories =
                                    getProductDirectories(pc.getSymbolName());
                                if (productDirectories != null &&
                                    !productDirectories.isEmpty()) {
                                    symbolExists = true;
                                }
                                if (!symbolExists) {
                                    PatchComponentMissingSymbol missingSymbol =
                                        new PatchComponentMissingSymbol(compName,
                                                                        searchVersion,
                                                                        pc.getSymbolName(),
                                                                        required);
                                    presentComponents[i] = missingSymbol;
                                    continue;
                                } else if (pc.getProductDirectories(getRawInventory().getOracleHomePath()) ==
                                           null ||
                                           pc.getProductDirectories(getRawInventory().getOracleHomePath()).length ==
                                           0) {
                                    PatchComponentMissingProductDirectories missingPD =
                                        new PatchComponentMissingProductDirectories(compName,
                                                                                    searchVersion,
                                                                                    pc.getSymbolName(),
                                                                                    required);
                                    presentComponents[i] = missingPD;
                                    continue;
                                }
                            }
                            // Components without a symbol, or passing both symbol tests, are
                            // stored as the original object, which is how callers tell a present
                            // component from the Missing and Mismatch subclasses.
                            presentComponents[i] = pc;

                        } else {
                            // Every patch language must appear among the installed languages; if
                            // the patch lists two languages and the entry records only one of
                            // them, a PatchComponentMissingLang is stored with the installed
                            // languages.
                            if (oLang.containsAll(patchLangs)) {
                                presentComponents[i] = pc;
                            } else {
                                PatchComponentMissingLang missingLangPC =
                                    new PatchComponentMissingLang(compName,
                                                                  foundVersion,
                                                                  required,
                                                                  pc.getLanguage(),
                                                                  oLang);
                                presentComponents[i] = missingLangPC;
                            }
                        }

                    } else {
                        buff =
                                new StringBuffer("inventoryHasThisComponent() found the component with higher version: ");
                        buff.append("searchVersion = \"");
                        buff.append(searchVersion);
                        buff.append("\", foundVersion = \"");
                        buff.append(foundVersion);
                        buff.append("\" --> declare not found then.");
                        // The version found differs from the one requested, so both versions are
                        // recorded in a PatchComponentVersionMismatch rather than treating the
                        // component as present.
                        PatchComponentVersionMismatch higherPC =
                            new PatchComponentVersionMismatch(compName,
                                                              searchVersion,
                                                              foundVersion,
                                                              required);
                        presentComponents[i] = higherPC;
                    }
                } else {
                    // Entries with this name exist but none qualified, for example when every
                    // installed version is older than the requested one, so the component is
                    // reported as missing.
                    PatchComponentMissing missingPC =
                        new PatchComponentMissing(compName, searchVersion,
                                                  required);
                    presentComponents[i] = missingPC;
                }
            } // Not empty-handed
        } // For loop terminates
        return presentComponents;
    } // End haveComponents(PatchComponent[] )


    /**
     * Second-stage check for components whose name and version are already known to match: it
     * looks up entries of that exact version and applies the same language, symbol and
     * product-directory rules as haveComponents, expressed as Result values. It is called for the
     * version matches from getPatchComponentCheckResults and for the components CUP marks for
     * processing in analyzePatchComponents.
     */
    private Map<PatchComponent,
                PatchComponentCheckResult> getPatchComponentExtraCheckResults(List<PatchComponent> patchComponents) {
        Map<PatchComponent,
            PatchComponentCheckResult> result =
            new HashMap<PatchComponent, PatchComponentCheckResult>();

        // A null or empty list yields an empty map rather than an exception.
        if (patchComponents == null || patchComponents.size() == 0) {
            return result;
        }

        for (PatchComponent pc : patchComponents) {
            String compName = pc.getID();
            boolean required = pc.isRequired();
            PatchComponentCheckResult pcResult =
                new PatchComponentCheckResultImpl(pc);

            // The metadata component is always marked for processing without any inventory lookup.
            if (compName.equals("oracle.nextgen.metadata")) {
                pcResult.setResult(Result.PROCESS_COMPONENT);
                pcResult.setDetails(OLogger.getString("OUI-67405",
                                                      new Object[] { pc.getID(),
                                                                     pc.getVersion() }));
                result.put(pc, pcResult);
                continue;
            }

            Vector<Locale> oLang = new Vector<Locale>();

            int oracleHomeIndex = getIndex().intValue();
            OiiiVersion oVersion = new OiiiVersion(pc.getVersion());
            // Unlike getPatchComponentCheckResults, this lookup passes the version, so only
            // entries of exactly that version are returned.
            Vector<OiiiInstallCompInvEntry> compEntries =
                (Vector<OiiiInstallCompInvEntry>)getRawInventory().getCompInvEntries(compName,
                                                                                     oVersion,
                                                                                     Integer.valueOf(oracleHomeIndex));
            // Null means the home has no inventory and aborts the whole analysis; an empty result
            // is mapped by the required flag to ERR_NOT_FOUND or IGNORE_NOT_FOUND, each with its
            // own message key.
            if (compEntries == null) {
                throw new RuntimeException("home has no inventory");
            } else if (compEntries.size() == 0) {
                // An empty result means the component is not installed.
                if (pc.isRequired()) {
                    pcResult.setResult(Result.ERR_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67402",
                                                          new Object[] { pc.getID(),
                                                                         pc.getVersion() }));
                } else {
                    pcResult.setResult(Result.IGNORE_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67403",
                                                          new Object[] { pc.getID(),
                                                                         pc.getVersion() }));
                }
                result.put(pc, pcResult);
                continue;

            } else {
                // Only the first returned entry's languages are used for the language comparison
                // below.
                oLang =
                        (Vector<Locale>)compEntries.elementAt(0).getLanguages();

                Vector<Locale> patchLangs =
                    (Vector<Locale>)OiixLanguage.strToVect(pc.getLanguage());

                // Check if it is a snowball
                boolean isSnowBall =
                    (PatchingModel.returnModelCode(getRawInventory().getOracleHomePath()) ==
                     2);

                // Same rule as in haveComponents: languages matter only for snowball homes with
                // language-specific patches, and symbol checks apply otherwise.
                if ((patchLangs == null || patchLangs.size() == 0) ||
                    !isSnowBall) {
                    // found no languages to check or the home is not a snowball

                    if (pc.hasSymbol()) {
                        // A symbol with no mapped directory, or a component reporting no product
                        // directories for this home, is treated like a missing component, graded
                        // by the required flag.
                        boolean symbolExists = false;
                        Set<String> productDirectories =
                            getProductDirectories(pc.getSymbolName());
                        if (productDirectories != null &&
                            !productDirectories.isEmpty()) {
                            symbolExists = true;
                        }
                        if (!symbolExists) {
                            if (pc.isRequired()) {
                                pcResult.setResult(Result.ERR_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67402",
                                                                      new Object[] { pc.getID(),
                                                                                     pc.getVersion() }));
                            } else {
                                pcResult.setResult(Result.IGNORE_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67403",
                                                                      new Object[] { pc.getID(),
                                                                                     pc.getVersion() }));
                            }
                            pcResult.setDetails("");
                            result.put(pc, pcResult);
                            continue;
                        } else if (pc.getProductDirectories(getRawInventory().getOracleHomePath()) ==
                                   null ||
                                   pc.getProductDirectories(getRawInventory().getOracleHomePath()).length ==
                                   0) {
                            if (pc.isRequired()) {
                                pcResult.setResult(Result.ERR_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67402",
                                                                      new Object[] { pc.getID(),
                                                                                     pc.getVersion() }));
                            } else {
                                pcResult.setResult(Result.IGNORE_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67403",
                                                                      new Object[] { pc.getID(),
                                                                                     pc.getVersion() }));
                            }
                            pcResult.setDetails("");
                            result.put(pc, pcResult);
                            continue;
                        }
                    }
                    // All checks passed, so the component is marked PROCESS_COMPONENT with the
                    // same message key used for processed components everywhere in this class.
                    pcResult.setResult(Result.PROCESS_COMPONENT);
                    pcResult.setDetails(OLogger.getString("OUI-67405",
                                                          new Object[] { pc.getID(),
                                                                         pc.getVersion() }));
                    result.put(pc, pcResult);
                } else {
                    // Snowball case: every patch language must be installed; otherwise the
                    // required flag decides between ERR_NOT_FOUND and IGNORE_NOT_FOUND.
                    if (oLang.containsAll(patchLangs)) {
                        pcResult.setResult(Result.PROCESS_COMPONENT);
                        pcResult.setDetails(OLogger.getString("OUI-67405",
                                                              new Object[] { pc.getID(),
                                                                             pc.getVersion() }));
                        result.put(pc, pcResult);
                    } else {
                        if (required) {
                            pcResult.setResult(Result.ERR_NOT_FOUND);
                            pcResult.setDetails(OLogger.getString("OUI-67402",
                                                                  new Object[] { pc.getID(),
                                                                                 pc.getVersion() }));
                        } else {
                            pcResult.setResult(Result.IGNORE_NOT_FOUND);
                            pcResult.setDetails(OLogger.getString("OUI-67403",
                                                                  new Object[] { pc.getID(),
                                                                                 pc.getVersion() }));
                        }
                        pcResult.setDetails("");
                        result.put(pc, pcResult);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Legacy analysis used when CUP is not in play. For each component it finds the best installed
     * version in the same way as haveComponents; exact version matches are set aside for
     * getPatchComponentExtraCheckResults, and all other outcomes are decided here. The set-aside
     * components were never added to result, so the final putAll adds them without overwriting
     * anything.
     */
    private Map<PatchComponent,
                PatchComponentCheckResult> getPatchComponentCheckResults(List<PatchComponent> patchComponents) {
        Map<PatchComponent,
            PatchComponentCheckResult> result =
            new HashMap<PatchComponent, PatchComponentCheckResult>();
        List<PatchComponent> extraProcessComps =
            new ArrayList<PatchComponent>();

        if (patchComponents == null || patchComponents.size() == 0) {
            return result;
        }

        for (PatchComponent pc : patchComponents) {
            String compName = pc.getID();
            String searchVersion = pc.getVersion();
            boolean required = pc.isRequired();
            PatchComponentCheckResult pcResult =
                new PatchComponentCheckResultImpl(pc);

            // The metadata component bypasses the inventory and is always processed.
            if (compName.equals("oracle.nextgen.metadata")) {
                pcResult.setResult(Result.PROCESS_COMPONENT);
                pcResult.setDetails(OLogger.getString("OUI-67405",
                                                      new Object[] { pc.getID(),
                                                                     pc.getVersion() }));
                result.put(pc, pcResult);
                continue;
            }


            // Same reference install ID as in haveComponents, built from the requested name and
            // version on the current platform.
            OiiiCompInstallID refCid =
                new OiiiCompInstallID(compName, new OiiiVersion(searchVersion),
                                      OUIReplacer.Platform.getCurrentPlatformVector(),
                                      new OiiiVersion("0.0.0.0.0"),
                                      1,
                                      2,
                                      OiiiReleaseLevels.DefaultReleaseLevel());

            OiiiVersion oVersion = null;
            Vector<Locale> oLang = new Vector<Locale>();

            int oracleHomeIndex = getIndex().intValue();
            Vector<OiiiInstallCompInvEntry> compEntries =
                (Vector<OiiiInstallCompInvEntry>)getRawInventory().getCompInvEntries(compName,
                                                                                     Integer.valueOf(oracleHomeIndex));

            // Null entries mean no inventory and abort the analysis; an empty vector grades the
            // component by its required flag.
            if (compEntries == null) {
                throw new RuntimeException("Home has no inventory");
            } else if (compEntries.size() == 0) {
                if (pc.isRequired()) {
                    pcResult.setResult(Result.ERR_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67402",
                                                          new Object[] { pc.getID(),
                                                                         pc.getVersion() }));
                } else {
                    pcResult.setResult(Result.IGNORE_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67403",
                                                          new Object[] { pc.getID(),
                                                                         pc.getVersion() }));
                }
                result.put(pc, pcResult);
                continue;
            } else {
                // Same best-version scan as haveComponents, without the debug logging: the highest
                // qualifying version is kept and the temporary version substitution is undone
                // after each entry.
                for (int j = 0; j < compEntries.size(); j++) {
                    OiiiVersion comVersion = null;
                    OiiiVersion orgVersion = null;
                    OiiiCompInstallID id = null;
                    OiiiInstallCompInvEntry cie =
                        compEntries.elementAt(j);
                    if (cie != null) {
                        id = cie.getCompInstallID();
                        oLang = cie.getLanguages();
                        if (id != null) {
                            orgVersion = id.getVersion();
                            if (checkIfMiniPatchsetFunctional()) {
                                if (cie.getPatchInvEntry() != null) {
                                    comVersion = id.getVersion();
                                } else {
                                    comVersion =
                                            cie.getHighestCompVersion();
                                    id.setVersion(comVersion);
                                }
                            } else {
                                comVersion = id.getVersion();
                            }
                            if (id.getCompType() == 1 ||
                                id.getCompType() == 2) {
                                boolean installedIDEqualOrLater =
                                    comVersion.equals(refCid.getVersion()) ||
                                    comVersion.laterThan(refCid.getVersion());
                                if (installedIDEqualOrLater &&
                                    id.canReplace(refCid,
                                                  OUIReplacer.Platform.getCurrentPlatform())) {
                                    if (oVersion == null ||
                                        cie.getVersion().laterThan(oVersion)) {
                                        oVersion = comVersion;
                                    }
                                }
                            }
                        }
                    }
                    if (id != null) {
                        id.setVersion(orgVersion);
                    }

                }
                if (oVersion != null) {
                    String foundVersion = oVersion.getVerString();
                    // An exact version match is deferred to the extra checks; any other qualifying
                    // version yields VERSION_MISMATCH with the found and requested versions in the
                    // details.
                    if (searchVersion.equals(foundVersion)) {
                        extraProcessComps.add(pc);
                    } else {
                        pcResult.setResult(Result.VERSION_MISMATCH);
                        pcResult.setDetails(OLogger.getString("OUI-67404",
                                                              new Object[] { pc.getID(),
                                                                             foundVersion,
                                                                             searchVersion }));
                        result.put(pc, pcResult);
                    }
                } else {
                    // No installed entry qualified, so the required flag chooses ERR_NOT_FOUND or
                    // IGNORE_NOT_FOUND.
                    if (required) {
                        pcResult.setResult(Result.ERR_NOT_FOUND);
                        pcResult.setDetails(OLogger.getString("OUI-67402",
                                                              new Object[] { pc.getID(),
                                                                             pc.getVersion() }));
                    } else {
                        pcResult.setResult(Result.IGNORE_NOT_FOUND);
                        pcResult.setDetails(OLogger.getString("OUI-67403",
                                                              new Object[] { pc.getID(),
                                                                             pc.getVersion() }));
                    }
                    result.put(pc, pcResult);
                    continue;
                }
            } // Not empty-handed
        } // For loop terminates
        // Adds the language and symbol verdicts for the exactly matching components to the
        // verdicts decided above.
        result.putAll(getPatchComponentExtraCheckResults(extraProcessComps));
        return result;
    }

    /**
     * Returns the cached CUP check result for this patch and direction, or computes it with
     * getPatchCheckResultsCUP and stores it. A null result is stored too, but it reads back as a
     * miss, so it is recomputed on the next call.
     */
    protected PatchCheckResults getPatchCheckResults(PatchObject patchObject,
                                                     boolean rollback) throws RuntimeException {
        PatchCheckResults result = null;
        String cachekey =
            patchObject.getPatchUniqID() + "_" + patchObject.getPatchID();
        result =
                rollback ? rollbackPatchCheckResultsMap.get(cachekey) : applyPatchCheckResultsMap.get(cachekey);
        if (result != null) {
            return result;
        }

        result = getPatchCheckResultsCUP(patchObject, rollback);
        if (rollback) {
            rollbackPatchCheckResultsMap.put(cachekey, result);
        } else {
            applyPatchCheckResultsMap.put(cachekey, result);
        }
        return result;
    }

    /**
     * Converts the patch to its CommonAPI form, collects component info from the patch for apply,
     * opens home operations in READ mode, and lets a CUPAdapter supply the inventory components
     * that the apply or rollback evaluation compares against. HomeOperationsException is rethrown
     * as a RuntimeException carrying only its message.
     */
    private PatchCheckResults getPatchCheckResultsCUP(PatchObject patchObj,
                                                      boolean rollback) {
        PatchCheckResults result = null;
        OLogger.debug("IPMReadServices:getPatchCheckResults");
        Patch patchObject = null;
        try {
            patchObject =
                    CommonAPIUtil.getInstance().getCommonAPIPatch(patchObj);
        } catch (Exception e1) {
            // Conversion failure aborts the analysis; the original exception is kept as the cause.
            throw new RuntimeException(e1); // TODO   FATAL ERROR.
        }
        Set<PatchComponentInfoWrapper> compsInPatch = null;
        // Patch-side component info is needed only for apply; on rollback compsInPatch stays null
        // and the adapter reads inventory components on its own.
        if (!rollback) {
            compsInPatch = getCompsInfoInPatch(patchObject, patchObj);
            OLogger.debug("IPMReadServices:getPatchCheckResults, got " +
                          compsInPatch.size() + " ComponentInfo in patch " +
                          patchObject.getPatchId());
        }
        // homeOperations must have been set through setHomeOperations before this point, since it
        // is initialized directly.
        HomeOperationsExt homeOp = getHomeOperations();
        Set<ComponentInfo> compsInfoInInventoryApply = null;
        Map<String,
            List<ComponentInfo>> compsInInventoryRollback = new HashMap<String, List<ComponentInfo>>();

        try {
            homeOp.initialize(SessionMode.READ);
            CUPAdapter cupAdapter = new CUPAdapter(homeOp, patchObj);
            if (!rollback) { //apply
                compsInfoInInventoryApply =
                        cupAdapter.getApplyInventoryComponents(compsInPatch);
                OLogger.debug("IPMReadServices:getPatchCheckResults, got " +
                              compsInfoInInventoryApply.size() +
                              " ComponentInfo in inventory for apply");
                result =
                        getPatchCheckResultsForApply(patchObject, cupAdapter,
                                                     compsInfoInInventoryApply);
            } else {
                // Rollback components come back grouped by patch UPI; only the list for this
                // patch's UPI is passed on, and a missing key yields null, which makes every
                // component of the patch unmatched.
                compsInInventoryRollback =
                        cupAdapter.getRollbackInventoryComponents();
                OLogger.debug("IPMReadServices:getPatchCheckResults, got " +
                              compsInInventoryRollback.size() +
                              " ComponentInfo in inventory for rollback");
                result =
                        getPatchCheckResultsForRollback(patchObject, cupAdapter,
                                                        compsInInventoryRollback.get(patchObject.getPatchUpi()));
            }
            homeOp.close();
        } catch (HomeOperationsException e) {
            throw new RuntimeException("IMPReadService:getPatchCheckResultsCUPs, failed to get ComponentInfo from inventory " +
                                       e.getMessage());
        }
        return result;
    }

    /**
     * Starts from an empty result set from the factory and asks the adapter for the metadata
     * component's result first. Each other component is matched by name against the inventory;
     * with no match the required flag gives ERR_NOT_FOUND or IGNORE_NOT_FOUND, otherwise every
     * match is graded and the highest-level result is kept. The metadata result is decided last
     * from whether anything will be processed.
     */
    private PatchCheckResults getPatchCheckResultsForApply(Patch patch,
                                                           CUPAdapter adpter,
                                                           Set<ComponentInfo> compsInfoInInventoryApply) {

        PatchCheckResults results =
            BasePatchFactory.instance().getPatchCheckResults(patch);
        OLogger.debug("IPMReadServices:getPatchCheckResultsForApply begin");
        PatchSubType patchSubType = patch.getPatchSubType();

        List<PatchInventory.Component> patchComponents = patch.getComponents();
        // A patch without components returns the empty result set and never assigns a metadata
        // result.
        if (patchComponents == null || patchComponents.isEmpty()) { // patch with no components??
            return results;
        }

        PatchInventory.Component metaDataComponent = null;
        ComponentCheckResult metaDataComponentResult = null;
        boolean componentsWillBeProcessed = false;

        // The adapter check runs for every apply, unlike rollback, where it runs only when CUP2 is
        // supported.
        metaDataComponentResult =
                adpter.checkResultForApplyCUP2(patch, results);

        for (PatchInventory.Component patchComponent : patchComponents) {
            String details = "";

            // The metadata component is remembered and skipped here because its result depends on
            // the results of all other components.
            if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
                metaDataComponent = patchComponent;
                OLogger.debug("PMReadServices:getPatchCheckResultsForApply " +
                              details);
                continue;
            }
            List<ComponentInfo> matchedNameInstalledComponents =
                getMatchingComponentInInventory(patchComponent.getName(),
                                                compsInfoInInventoryApply);

            Result result;
            if (matchedNameInstalledComponents.isEmpty()) { // no match
                if (patchComponent.isRequired()) {
                    result = Result.ERR_NOT_FOUND;
                    details =
                            "Required component: " + patchComponent.getName() +
                            " is not installed in oracle home";
                } else {
                    result = Result.IGNORE_NOT_FOUND;
                    details =
                            "Optional component: " + patchComponent.getName() +
                            " is not installed in oracle home";
                }
            } else { // there are matches
                List<Result> componentResults = new ArrayList<Result>();
                for (ComponentInfo compInfoInv : matchedNameInstalledComponents) { // find the best result among the matches
                    componentResults.add(getResultBasedOnVersionAndPatchLevel(patchComponent,
                                                                              compInfoInv,
                                                                              patchSubType));
                }

                // getHighLevelResult picks one result from the list, and indexOf gives the first
                // match that produced it. With results [VERSION_MISMATCH, PROCESS_COMPONENT], if
                // the pick is PROCESS_COMPONENT, compRef is the second installed component and its
                // version appears in the details.
                Result componentCheckResult =
                    Result.getHighLevelResult(componentResults);
                ComponentInfo compRef =
                    matchedNameInstalledComponents.get(componentResults.indexOf(componentCheckResult));

                // A mismatch on a required component keeps the mismatch result; on an optional
                // component it becomes IGNORE_NOT_FOUND, the same result as an optional component
                // that is not installed.
                if (componentCheckResult.isVersionMismatch()) {
                    //version mismatched
                    if (patchComponent.isRequired()) {
                        result = componentCheckResult;
                        details =
                                "Required component: " + patchComponent.getName() +
                                " version:" + patchComponent.getVersion() +
                                " patch level: " +
                                patchComponent.getPatchLevel() +
                                " mismatched with OH version: " +
                                compRef.getVersion() +
                                " and patch level: " + compRef.getPatchLevel();
                    } else {
                        result = Result.IGNORE_NOT_FOUND;
                        details =
                                "Optional component: " + patchComponent.getName() +
                                " version:" + patchComponent.getVersion() +
                                " patch level: " +
                                patchComponent.getPatchLevel() +
                                " mismatched with OH version: " +
                                compRef.getVersion() +
                                " and patch level: " + compRef.getPatchLevel();
                    }
                } else {
                    if (componentCheckResult.isProcessingNotRequired()) {
                        result = componentCheckResult;
                        details =
                                "Component: " + patchComponent.getName() +
                                " version:" + patchComponent.getVersion() +
                                " patch level: " +
                                patchComponent.getPatchLevel() +
                                " is not required to process";
                    } else {
                        result = componentCheckResult;
                        details =
                                "Component: " + patchComponent.getName() +
                                " version:" + patchComponent.getVersion() +
                                " patch level: " +
                                patchComponent.getPatchLevel() +
                                " is required to process";
                    }
                }
            }
            // Latches true as soon as any component is to be processed; setMetaDataComponentResult
            // uses it to decide the metadata default.
            if (!componentsWillBeProcessed) {
                if (result.isProcessComponent()) {
                    componentsWillBeProcessed = true;
                }
            }
            results.setResult(patchComponent, result, details);
            OLogger.debug("PMReadServices:getPatchCheckResultsForApply " +
                          details);
        }
        setMetaDataComponentResult(results, metaDataComponent,
                                   metaDataComponentResult,
                                   componentsWillBeProcessed);
        return results;
    }

    /**
     * Mirrors the apply evaluation for removal. The adapter's metadata result is fetched only when
     * CUP2 is supported; each component is matched by name against the inventory list for this
     * patch's UPI, and a version and patch-level match decides whether it is rolled back. No name
     * match grades by the required flag, and a name match without a version match gives
     * VERSION_MISMATCH.
     */
    private PatchCheckResults getPatchCheckResultsForRollback(Patch patch,
                                                              CUPAdapter adpter,
                                                              List<ComponentInfo> compsInInventoryRollback) {
        PatchCheckResults results =
            BasePatchFactory.instance().getPatchCheckResults(patch);
        OLogger.debug("IPMReadServices:getPatchCheckResultsForRollback begin");
        PatchSubType patchSubType = patch.getPatchSubType();

        List<PatchInventory.Component> patchComponents = patch.getComponents();
        if (patchComponents == null || patchComponents.isEmpty()) { // patch with no components??
            return results;
        }

        PatchInventory.Component metaDataComponent = null;
        boolean componentsWillBeProcessed = false;
        ComponentCheckResult metaDataComponentResult = null;

        if (OPatchEnv.isCUP2Supported()) {
            metaDataComponentResult =
                    adpter.checkResultForRollbackCUP2(patch, results);
        }

        for (PatchInventory.Component patchComponent : patchComponents) {
            String details = "";

            if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
                metaDataComponent = patchComponent;
                OLogger.debug("PMReadServices:getPatchCheckResultsForRollback " +
                              details);
                continue;
            }
            // The list is copied into a new set for each component because
            // getMatchingComponentInInventory takes a Set; duplicates equal under ComponentInfo
            // equality collapse, and a null list stays null and matches nothing.
            Set compsInInventoryRollbackSet = null;
            if (compsInInventoryRollback != null) {
                compsInInventoryRollbackSet =
                        new HashSet<ComponentInfo>(compsInInventoryRollback);
            }
            List<ComponentInfo> matchedNameInstalledComponents =
                getMatchingComponentInInventory(patchComponent.getName(),
                                                compsInInventoryRollbackSet);

            Result result;
            if (matchedNameInstalledComponents.isEmpty()) { // no match
                if (patchComponent.isRequired()) {
                    result = Result.ERR_NOT_FOUND;
                    details =
                            "Required component: " + patchComponent.getName() +
                            " is not installed in oracle home";
                } else {
                    result = Result.IGNORE_NOT_FOUND;
                    details =
                            "Optional component: " + patchComponent.getName() +
                            " is not installed in oracle home";
                }
            } else { // there are matches
                ComponentInfo matched =
                    checkVersionAndPatchLevelForRollback(patchComponent,
                                                         patchSubType,
                                                         matchedNameInstalledComponents);
                if (matched != null) {
                    // For UPGRADE patches a reference count above 1 gives PROCESSING_NOT_REQUIRED
                    // and a count of 1 or less gives PROCESS_COMPONENT; every other subtype always
                    // rolls the matched component back.
                    if (patchSubType == PatchSubType.UPGRADE) {
                        if (matched.getRefCount() > 1) {
                            result = Result.PROCESSING_NOT_REQUIRED;
                            details =
                                    "The matched component " + patchComponent.getName() +
                                    " in CUP will not be rolled back, due do refcount > 1 ";
                        } else {
                            result = Result.PROCESS_COMPONENT;
                            details =
                                    "The matched component " + patchComponent.getName() +
                                    " in CUP will be rolled back, due do refcount = 1 ";
                        }
                    } else {
                        result = Result.PROCESS_COMPONENT;
                        details =
                                "The matched component " + patchComponent.getName() +
                                " in PLO/SDO will be rolled back ";
                    }
                } else {
                    result = Result.VERSION_MISMATCH;
                    details =
                            "No component in OH matched with component in patch for name,version, patch level";
                }
            }
            if (!componentsWillBeProcessed) {
                if (result.isProcessComponent()) {
                    componentsWillBeProcessed = true;
                }
            }
            results.setResult(patchComponent, result, details);
            OLogger.debug("PMReadServices:getPatchCheckResultsForRollback " +
                          details);
        }
        setMetaDataComponentResult(results, metaDataComponent,
                                   metaDataComponentResult,
                                   componentsWillBeProcessed);
        return results;
    }

    /**
     * Does nothing when the patch has no metadata component. Otherwise the default is
     * PROCESS_COMPONENT if any other component will be processed and PROCESSING_NOT_REQUIRED if
     * none will; the adapter's result replaces that default only when it has higher precedence,
     * bringing its details, and in that case a warning is logged. When the default stands, the
     * details stay null.
     */
    private void setMetaDataComponentResult(PatchCheckResults results,
                                            PatchInventory.Component metaDataComponent,
                                            ComponentCheckResult metaDataComponentResult,
                                            boolean componentsWillBeProcessed) {
        if (metaDataComponent != null) {
            // we try not to lose information from OUI
            Result metaDataResult = null;
            String details = null;
            if (componentsWillBeProcessed) {
                metaDataResult = Result.PROCESS_COMPONENT;
            } else {
                metaDataResult = Result.PROCESSING_NOT_REQUIRED;
            }
            if (metaDataComponentResult != null &&
                metaDataComponentResult.getResult() != null) {
                Result resultFromOui = metaDataComponentResult.getResult();
                if (resultFromOui.isHigherPrecedence(metaDataResult)) {
                    metaDataResult = resultFromOui;
                    details = metaDataComponentResult.getDetails();
                    OLogger.justlog(OLogger.WARNING,
                                    "MetaData Result: " + metaDataResult +
                                    "Details: " + details);
                }
            }
            results.setResult(metaDataComponent, metaDataResult, details);
        }
    }

    /**
     * Returns the first installed component whose version equals the patch's, ignoring case, and
     * whose patch level fits the subtype. A missing or unparsable level on either side accepts it,
     * UPGRADE needs the same level, and UPDATE needs the patch level to compare SAME or LOWER
     * against the installed one. Any other subtype with two parsable levels never matches, and
     * null means no match.
     */
    private ComponentInfo checkVersionAndPatchLevelForRollback(PatchInventory.Component patchComponent,
                                                               PatchSubType patchSubType,
                                                               List<ComponentInfo> matchedNameInstalledComponents) {
        for (ComponentInfo c : matchedNameInstalledComponents) {
            PatchLevel plInPatch =
                PatchLevelFactory.createPatchLevelInstance(patchComponent.getPatchLevel());
            PatchLevel plInInv =
                PatchLevelFactory.createPatchLevelInstance(c.getPatchLevel());

            if (patchComponent.getVersion().equalsIgnoreCase(c.getVersion())) { // in PLO, same versions
                if (plInPatch == null || plInInv == null) { // in PLO, same versions, no patch level
                    return c;
                }
                PatchLevelRelation plCompare = plInPatch.compare(plInInv);
                if ((patchSubType == PatchSubType.UPGRADE) &&
                    (plCompare == PatchLevelRelation.SAME)) { // in CUP, same versions, same patch level
                                return c;
                }
                if ((patchSubType == PatchSubType.UPDATE) &&
                    ((plCompare == PatchLevelRelation.SAME) ||
                     (plCompare == PatchLevelRelation.LOWER))) { // in PLO, in same versions, same/lower patch level
                                return c;
                }
            }
        }
        return null;
    }

    /**
     * Grades one installed component against a patch component. The versions must match exactly
     * and case-sensitively, otherwise VERSION_MISMATCH. For UPGRADE a patch level HIGHER or on a
     * DIFFERENT_BRANCH processes, SAME needs no processing and anything else is a mismatch; for
     * UPDATE SAME or LOWER processes and anything else is a mismatch. An UPGRADE component one
     * patch level above the installed one therefore yields PROCESS_COMPONENT.
     */
    private Result getResultBasedOnVersionAndPatchLevel(PatchInventory.Component patchComponent,
                                                        ComponentInfo compInfoInv,
                                                        PatchSubType patchSubType) {
        OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel begin");
        Result result = Result.VERSION_MISMATCH;

        String compVersionInPatch = patchComponent.getVersion();
        if (compVersionInPatch.equals(compInfoInv.getVersion())) {
            String patchComponentPL = patchComponent.getPatchLevel();
            String compInfoInvPL = compInfoInv.getPatchLevel();
            if (compInfoInvPL == null || compInfoInvPL.equalsIgnoreCase("")) {
                // PL is not available, (components without psu)
                if (patchSubType == PatchSubType.UPDATE) {
                    result = Result.VERSION_MISMATCH;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, PLO cannot be applied on top of component without patch level");
                } else { // allow CUP
                    return Result.PROCESS_COMPONENT;
                }
            }

            // A patch component without a patch level matches any installed level once the
            // versions agree.
            if (patchComponentPL == null ||
                patchComponentPL.equalsIgnoreCase("")) {
                // in PLO, same versions, no patch level
                return Result.PROCESS_COMPONENT;
            }

            PatchLevel plInPatch =
                PatchLevelFactory.createPatchLevelInstance(patchComponent.getPatchLevel());
            PatchLevel plInInv =
                PatchLevelFactory.createPatchLevelInstance(compInfoInv.getPatchLevel());
            // An unparsable patch-side level is treated like no level, so the component is
            // processed.
            if (plInPatch == null) { // same versions, unparsable patch level
                return Result.PROCESS_COMPONENT;
            }
            if (plInInv == null) { // unparsable installed patch level, taken as none
                // An unparsable installed level is treated as none: UPDATE then cannot apply and
                // gets VERSION_MISMATCH, while every other subtype processes.
                return (patchSubType == PatchSubType.UPDATE) ? Result.VERSION_MISMATCH : Result.PROCESS_COMPONENT;
            }
            PatchLevelRelation plCompare = plInPatch.compare(plInInv);
            if (patchSubType == PatchSubType.UPGRADE) {
                if (plCompare == PatchLevelRelation.HIGHER ||
                    plCompare == PatchLevelRelation.DIFFERENT_BRANCH) {
                    result = Result.PROCESS_COMPONENT;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component in CUP has higher or different branch patch level, go to process");
                } else if (plCompare == PatchLevelRelation.SAME) {
                    result = Result.PROCESSING_NOT_REQUIRED;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component in CUP has the same patch level, process not required");
                } else {
                    result = Result.VERSION_MISMATCH;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component in CUP has the lower patch level, error!");
                }
            } else if (patchSubType == PatchSubType.UPDATE) {
                if (plCompare == PatchLevelRelation.SAME ||
                    plCompare == PatchLevelRelation.LOWER) {
                    result = Result.PROCESS_COMPONENT;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component in PLO has the same or lower patch level, go to process");
                } else {
                    result = Result.VERSION_MISMATCH;
                    OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component in PLO has the higher or different patch level, error!");
                }
            }
        } else {
            result = Result.VERSION_MISMATCH;
            OLogger.debug("PMReadServices:getResultBasedOnVersionAndPatchLevel, component's version is not matched, error!");
        }

        return result;
    }

    /**
     * Collects the components whose name equals the given one exactly, skipping null entries; a
     * null name or set returns an empty list. The list follows the set's iteration order, which
     * decides which match becomes the reference in the apply evaluation when results tie.
     */
    private List<ComponentInfo> getMatchingComponentInInventory(String name,
                                                                Set<ComponentInfo> components) {
        List<ComponentInfo> matches = new ArrayList<ComponentInfo>();
        if (name == null || components == null) {
            return matches;
        }
        for (ComponentInfo comp : components) {
            if (comp != null) {
                if (name.equals(comp.getName())) {
                    matches.add(comp);
                }
            }

        }
        return matches;
    }


    /**
     * For each component of the CommonAPI patch, creates a ComponentInfo by name and version
     * through the factory, attaches the map of home files to patch source files, and wraps both
     * for the CUP adapter. A null patch gives an empty set.
     */
    private Set<PatchComponentInfoWrapper> getCompsInfoInPatch(Patch patchObjectInCommonAPI,
                                                               PatchObject patchObject) {
        Set<PatchComponentInfoWrapper> result =
            new HashSet<PatchComponentInfoWrapper>();
        if (patchObjectInCommonAPI == null) {
            return result;
        }
        List<PatchInventory.Component> compsInPatch = patchObjectInCommonAPI.getComponents();
        HomeOperationsFactory homeOpFactory =
            HomeOperationsFactory.getInstance();
        for (PatchInventory.Component c : compsInPatch) {
            ComponentInfo compInfoObj =
                homeOpFactory.getComponentInfo(c.getName(), c.getVersion());
            Map<Path, Path> patchFilesMap =
                getPatchFilesPath(patchObject, compInfoObj);
            result.add(WrapperFactory.getCommonApiWrapper().getPatchComponentInfoWrapper(compInfoObj,
                                                                                         patchFilesMap));
        }
        return result;
    }

    // Maps each Oracle home file touched by the matching patch component to its source file in the patch.
    private Map<Path, Path> getPatchFilesPath(PatchObject patchObject,
                                              ComponentInfo compInfoObj) {
        // Only PatchObject components whose name and version both equal the ComponentInfo's
        // contribute entries; each of their actions adds at most one entry.
        Map patchFilesMap = new HashMap<Path, Path>();
        String patchlocation = patchObject.getPatchLocation();
        String oracleHomePath = OPatchEnv.getOracleHome();
        for (PatchComponent pc : patchObject.getPatchComponents()) {
            boolean matchedName =
                pc.getName().equals(compInfoObj.getName()) ? true : false;
            boolean matchedVersion =
                pc.getVersion().equals(compInfoObj.getVersion()) ? true : false;
            if (matchedName && matchedVersion) {
                // A source path is derived only for copy and jar actions; any other action keeps
                // an empty source string.
                for (PatchAction action : pc.getAllActions()) {
                    List<String[]> targetFiles =
                        action.getFilesTouched(oracleHomePath);
                    String source = "";
                    if (action instanceof CopyAction) {
                        source = ((CopyAction)action).getSourceFile(patchlocation);
                    }
                    if (action instanceof JarAction) {
                        source = ((JarAction)action).getSourceFile(patchlocation);
                    }
                    Path ohFile = null;
                    // Jar entity actions are keyed by the jar file that contains them, while every
                    // other action is keyed by the second element of its first touched-file entry,
                    // and is skipped when that entry is missing or empty.
                    if (action instanceof JarActionEntity) {
                        String jarTouched =
                            action.getParentFilePath(oracleHomePath);
                        ohFile =
                                WrapperFactory.getNioServiceWrapper().getPath(jarTouched);
                    } else {
                        if (targetFiles == null || targetFiles.isEmpty()) {
                            continue;
                        }
                        // Only the first touched entry is used. An entry whose second element is
                        // "/oh/lib/a.so" keys the map with that path.
                        String[] touchfile = targetFiles.get(0);
                        if (touchfile != null && touchfile.length > 1 &&
                            !touchfile[1].equals("")) {
                            ohFile =
                                    WrapperFactory.getNioServiceWrapper().getPath(touchfile[1]);
                        } else {
                            continue;
                        }
                    }
                    // A later action touching the same home file replaces the earlier entry,
                    // because map keys are unique.
                    patchFilesMap.put(ohFile,
                                      WrapperFactory.getNioServiceWrapper().getPath(source));
                }
            }
        }
        // Check for msid files and add to patchFilesMap
        if (patchObject.isSparseCopy()) {
            // Custom action results are looked up by the patch's unique ID; each added or removed
            // file is keyed with a path built from an empty string instead of a patch source file.
            ICustomizedActionResults result =
                (ICustomizedActionResults)OPatchEnv.getMSIDCustomResults().get(patchObject.getPatchUniqID());
            if (result != null) {
                for (String file : result.getAddedFiles()) {
                    patchFilesMap.put(WrapperFactory.getNioServiceWrapper().getPath(file),
                                      WrapperFactory.getNioServiceWrapper().getPath(""));
                }
                for (String file : result.getRemoveFiles()) {
                    patchFilesMap.put(WrapperFactory.getNioServiceWrapper().getPath(file),
                                      WrapperFactory.getNioServiceWrapper().getPath(""));
                }
            }
        }

        return patchFilesMap;
    }

    /**
     * Cached per patch and direction. With CUP supported and a non-snowball home, the CUP check
     * results are mapped back to the patch's components by name and version: components CUP marks
     * for processing are re-checked against the inventory, the rest take CUP's result, and CUP
     * components with no counterpart are wrapped as CUPPatchComponent. Otherwise the legacy path
     * runs, and a patch without components caches an empty map.
     */
    @Override
    public Map<PatchComponent,
               PatchComponentCheckResult> analyzePatchComponents(PatchObject patchObject,
                                                                 boolean rollback) {
        String cachekey =
            patchObject.getPatchUniqID() + "_" + patchObject.getPatchID();
        Map<PatchComponent, PatchComponentCheckResult> result =
            rollback ? rollbackAnalyzedPatches.get(cachekey) : applyAnalyzedPatches.get(cachekey);
        if (result != null) {
            return result;
        }
        result =
                new HashMap<PatchComponent, PatchComponentCheckResult>();
        if (OPatchEnv.isCUPSupported() && !OPatchEnv.isSnowBall()) {
            PatchCheckResults pcr = getPatchCheckResults(patchObject, rollback);
            Map<PatchInventory.Component,
                ComponentCheckResult> ccr = pcr.getComponentCheckResults();
            List<PatchComponent> processComps =
                new ArrayList<PatchComponent>();
            Map<String,
                List<PatchComponent>> lookupMap =
                new HashMap<String, List<PatchComponent>>();
            // Groups the patch's components by name, underscore and version, so two components
            // named "a" at version "1.0" share the key "a_1.0" and both receive the CUP result
            // computed for that pair.
            for (PatchComponent pc : patchObject.getPatchComponents()) {
                List<PatchComponent> pcs =
                    lookupMap.get(pc.getName() + "_" + pc.getVersion());
                if (pcs == null) {
                    pcs = new ArrayList<PatchComponent>();
                    pcs.add(pc);
                    lookupMap.put(pc.getName() + "_" + pc.getVersion(), pcs);
                } else {
                    pcs.add(pc);
                }
            }
            for (Map.Entry<PatchInventory.Component,
                           ComponentCheckResult> entry : ccr.entrySet()) {
                PatchInventory.Component comp = entry.getKey();
                List<PatchComponent> pcs =
                    lookupMap.get(comp.getName() + "_" + comp.getVersion());
                ComponentCheckResult cResult = entry.getValue();
                if (pcs != null) {
                    // patch component is the reference
                    if (cResult.getResult().isProcessComponent()) {
                        processComps.addAll(pcs);
                        continue;
                    }
                    for (PatchComponent pc : pcs) {
                        result.put(pc,
                                   toPatchComponentCheckResult(cResult, pc));
                    }
                } else {
                    // component is the reference
                    CUPPatchComponent cupComponent =
                        new CUPPatchComponent(comp);
                    result.put(cupComponent,
                               toPatchComponentCheckResult(cResult,
                                                           cupComponent));
                }
            }
            Map<PatchComponent,
                PatchComponentCheckResult> furtherProcessedComps =
                getPatchComponentExtraCheckResults(processComps);
            result.putAll(furtherProcessedComps);
        } else { // we're not using CUP
            PatchComponent[] pcs = patchObject.getPatchComponents();
            if (pcs != null) {
                List<PatchComponent> pcsAsList = Arrays.asList(pcs);
                result = getPatchComponentCheckResults(pcsAsList);
            }
        }
        // The map is stored before it is returned, so later calls with the same key, including
        // those from the required and optional filters, get this same map object.
        if (rollback) {
            rollbackAnalyzedPatches.put(cachekey, result);
        } else {
            applyAnalyzedPatches.put(cachekey, result);
        }
        return result;
    }

    /**
     * Copies CUP's result and chooses the details by result kind, checked in a fixed order.
     * Metadata errors keep CUP's own details, and any result not named here gets the message key
     * that getPatchComponentCheckResults uses for version mismatches.
     */
    private PatchComponentCheckResult toPatchComponentCheckResult(ComponentCheckResult cResult,
                                                                  PatchComponent pc) {
        PatchComponentCheckResult pcResult =
            new PatchComponentCheckResultImpl(pc);
        pcResult.setResult(cResult.getResult());
        if (pcResult.getResult().isNotEvaluated()) {
            pcResult.setDetails(OLogger.getString("OUI-67401",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        } else if (pcResult.getResult().isErrNotFound()) {
            pcResult.setDetails(OLogger.getString("OUI-67402",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        } else if (pcResult.getResult().isIgnoreNotFound()) {
            pcResult.setDetails(OLogger.getString("OUI-67403",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        } else if (pcResult.getResult().isProcessComponent()) {
            pcResult.setDetails(OLogger.getString("OUI-67405",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        } else if (pcResult.getResult().isProcessingNotRequired()) {
            pcResult.setDetails(OLogger.getString("OUI-67406",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        } else if (pcResult.getResult().isMetaDataError()) {
            pcResult.setDetails(cResult.getDetails());
        } else {
            pcResult.setDetails(OLogger.getString("OUI-67404",
                                                  new Object[] { pc.getID(),
                                                                 pc.getVersion() }));
        }
        return pcResult;
    }

    @Override
    public Map<PatchComponent,
               PatchComponentCheckResult> analyzeRequiredPatchComponents(PatchObject patchObject,
                                                                         boolean rollback) {
        // Reuses the cached full analysis and copies only entries whose component is required into
        // a new map, so filtering never alters the cached map; the result objects themselves are
        // shared.
        Map<PatchComponent,
            PatchComponentCheckResult> analyzed =
            analyzePatchComponents(patchObject, rollback);
        Map<PatchComponent,
            PatchComponentCheckResult> result =
            new HashMap<PatchComponent, PatchComponentCheckResult>();
        for (Map.Entry<PatchComponent,
                       PatchComponentCheckResult> entry : analyzed.entrySet()) {
            if (entry.getKey().isRequired()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<PatchComponent,
               PatchComponentCheckResult> analyzeOptionalPatchComponents(PatchObject patchObject,
                                                                         boolean rollback) {
        // Counterpart of the required filter: entries whose component is not required are copied
        // into a fresh map, and the cached analysis stays untouched.
        Map<PatchComponent,
            PatchComponentCheckResult> analyzed =
            analyzePatchComponents(patchObject, rollback);
        Map<PatchComponent,
            PatchComponentCheckResult> result =
            new HashMap<PatchComponent, PatchComponentCheckResult>();
        for (Map.Entry<PatchComponent,
                       PatchComponentCheckResult> entry : analyzed.entrySet()) {
            if (!entry.getKey().isRequired()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }


    /**
     * Analyzes each patch in turn, each one using and filling the per-patch cache; a null or empty
     * list returns an empty map.
     */
    @Override
    public Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> analyzePatchComponents(List<PatchObject> patchObjs,
                                                                                                   boolean rollback) {
        Map<PatchObject,
            Map<PatchComponent,
                PatchComponentCheckResult>> result =
            new HashMap<PatchObject, Map<PatchComponent, PatchComponentCheckResult>>();
        if (patchObjs == null || patchObjs.size() == 0) {
            return result;
        }
        for (PatchObject patchObj : patchObjs) {
            result.put(patchObj, analyzePatchComponents(patchObj, rollback));
        }
        return result;
    }

    /**
     * Opens the installed-distribution inventory of the raw inventory's home and collects, across
     * all installed distributions, every directory the symbol maps to. An empty set means the
     * symbol is not mapped anywhere; each failing step throws a RuntimeException that keeps the
     * original exception as its cause.
     */
    private Set<String> getProductDirectories(String symbol) throws RuntimeException {
        StringBuffer buff =
            new StringBuffer("IPMReadServices::getProductDirectories()");

        Set<String> productDirectories = new HashSet<String>();
        OracleHomeInventory gdrInv = null;
        try {
            gdrInv =
                    NGOUIInventoryFactory.getOracleHomeInventory(getRawInventory().getOracleHomePath());

        } catch (Exception e) {
            buff =
                    new StringBuffer("IPMReadServices::getProductDirectories() can't get the GDR inventory.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        }
        Collection<Distribution> distributions;
        try {
            distributions = gdrInv.getInstalledDistributions();
        } catch (Exception e) {
            buff =
                    new StringBuffer("IPMReadServices::getProductDirectories() failed to get installed distributions.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        }

        for (Distribution distribution : distributions) {
            DirectoryMap directoryMap = distribution.getDirectoryMap();
            List<Mapping> mappings;
            try {
                mappings = directoryMap.getMappings(new String[] { symbol });
            } catch (Exception e) {
                buff =
                        new StringBuffer("IPMReadServices::getProductDirectories() failed to get symbol mappings.");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString(), e);
            }
            // A distribution without mappings for the symbol contributes nothing; the set removes
            // directories reported by more than one distribution.
            if (mappings != null && !mappings.isEmpty()) {
                for (Mapping mapping : mappings) {
                    productDirectories.add(mapping.getDirectory());
                }
            }
        }

        return productDirectories;
    }


    /**
     @return the installed one offs in the home.
     */
    @Override
    public OneOffEntry[] getInstalledPatches() throws RuntimeException {
        // The cooked-inventory getters in this group build the cooked inventory on first use, so
        // each needs either a locked home or an inventory already loaded.
        return getCookedInventory().getInstalledPatches();
    }

    @Override
    public OneOffEntry[] getAllInstalledPatches() throws RuntimeException {
        return getCookedInventory().getAllInstalledPatches();
    }

    @Override
    public OneOffEntry[] getInactivePatches() throws RuntimeException {
        return getCookedInventory().getInactivePatches();
    }

    @Override
    public InstalledComponent[] getInstalledComponents() throws RuntimeException {
        return getCookedInventory().getInstalledComponents();
    }

    @Override
    public InstalledComponent[] getTopLevelInstalledComponents() throws RuntimeException {
        return getCookedInventory().getTopLevelInstalledComponents();
    }

    @Override
    public boolean isDesiredHome() throws RuntimeException {
        return getCookedInventory().isDesiredHome();
    }

    @Override
    public InstalledComponent[] getNextGenInstalledDistributions() {
        return getCookedInventory().getNextGenInstalledDistributions();
    }

    @Override
    public InstalledComponent[] getNextGenInstalledComponents() {
        return getCookedInventory().getNextGenInstalledComponents();
    }

    // ==============
    // Wraping getters - raw
    // ================
    @Override
    public Vector getHomes() throws RuntimeException {
        // The raw-inventory getters in this group load the raw inventory on first use, which
        // throws when no home is locked.
        return getRawInventory().getHomes();
    }

    @Override
    public String getGUID(String oracleHomePath) throws RuntimeException {
        return getRawInventory().getGUID(oracleHomePath);
    }

    @Override
    public OPatchSDK.OracleHome[] getOracleHomes() throws RuntimeException {
        return getRawInventory().getOracleHomes();
    }

    @Override
    public boolean isOracleHomeInfoExist() throws RuntimeException {
        return getRawInventory().isOracleHomeInfoExist();
    }

    @Override
    public boolean isCRSHome() throws RuntimeException {
        return getRawInventory().isCRSHome();
    }

    @Override
    public String getOracleHomeName() throws RuntimeException {
        return getRawInventory().getOracleHomeName();
    }


    //==========
    // More get utils here
    //===========
    @Override
    public String getLocalNode() throws RuntimeException {

        // cache
        if (!localnode.equals("")) {
            // Returns the cached short name once one has been found.
            return localnode;
        }

        localnode = IPMUtil.getLocalHostName(false);
        if (!localnode.equals("")) { // found, parse it to get the short name
            // Keeps only the part before the first dot, so "node1.dom" becomes "node1"; a name
            // without a dot is kept whole.
            int dotPos = localnode.indexOf('.');
            if (dotPos != -1) { // strip off the domain
                localnode = localnode.substring(0, dotPos);
            }
        }

        return localnode;
    }

    @Override
    public Integer getARUID() throws RuntimeException {
        return getRawInventory().getARUID();
    }

    @Override
    public String getARUIDDescription() throws RuntimeException {
        return getRawInventory().getARUIDDescription();
    }

    @Override
    public String getLocation() throws RuntimeException {
        return getRawInventory().getLocation();
    }

    protected Integer getIndex() throws RuntimeException {
        // Called only to make sure the raw inventory is loaded, because the index is read from
        // RawInventory statically.
        getRawInventory();
        return RawInventory.getIndex();
    }

    @Override
    public String getAdditionalOracleHomeProperty(String propertyName) throws RuntimeException {
        return getRawInventory().getAdditionalOracleHomeProperty(propertyName);
    }

    @Override
    public boolean isCRSHomePresent() throws RuntimeException {
        // Present means at least one registered home carries the CRS flag; the result comes from
        // the same search as the two finders below.
        OiiiOracleHomeInfo home = getCRSHome();
        if (home != null) {
            return true;
        }
        return false;
    }
    @Override
    public String findCRSHomeLocation() throws RuntimeException {
        OiiiOracleHomeInfo home = getCRSHome();
        if (home != null) {
            return home.getLocation();
        }
        return null;
    }
    /**
     * Finds the CRS home name from the HomeInventory obtained from OUI API.
     * @throws RuntimeException
     * @return  The Oracle Home's name. But returns null if CRS home is not found.
     */
    @Override
    public String findCRSHomeName() throws RuntimeException {
        OiiiOracleHomeInfo home = getCRSHome();
        if (home != null) {
            return home.getName();
        }
        return null;
    }


    /**
     * Returns the first registered home flagged as CRS, or null when none is; the cast assumes
     * every element of the homes vector is an OiiiOracleHomeInfo.
     */
    private OiiiOracleHomeInfo getCRSHome() {

        Vector homes = getHomes();
        for (int i = 0; i < homes.size(); i++) {
            OiiiOracleHomeInfo home = (OiiiOracleHomeInfo)homes.get(i);
            if (home.isCRSHome()) {
                return home;
            }
        }
        return null;
    }

    @Override
    public String findGridHomeLocation() throws RuntimeException {
        // Returns the location of the first registered home that IPMUtil recognizes as a grid
        // home, or null when none is.
        Vector homes = getHomes();
        for (int i = 0; i < homes.size(); i++) {
            OiiiOracleHomeInfo home = (OiiiOracleHomeInfo)homes.get(i);
            if (IPMUtil.isGridHome(home.getLocation())) {
                return home.getLocation();
            }
        }
        return null;
    }


    @Override
    public boolean isGridHome(String oracleHomePath) throws RuntimeException {

        // The path must equal a registered home location exactly as a string, so a trailing
        // separator or different case does not match, and that home must also be recognized as a
        // grid home.
        Vector homes = getHomes();
        for (Object home : homes) {
            OiiiOracleHomeInfo oh = (OiiiOracleHomeInfo)home;
            if (oh.getLocation().equals(oracleHomePath)) {
                if (IPMUtil.isGridHome(oracleHomePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getOracleHomePath() throws RuntimeException {
        return getRawInventory().getOracleHomePath();
    }

    @Override
    public String getXMLInvLocation(String patchID) throws RuntimeException {
        return getRawInventory().getXMLInvLocation(patchID);
    }

    @Override
    public OneOffEntry getLatestTranslationPatch(String patchID,
                                                 String language) throws RuntimeException {

        // Returns the first installed patch that could be a translation and matches both language
        // and patch ID, or null; which entry counts as latest depends on the order
        // getInstalledPatches returns.
        OneOffEntry[] oneoffList = getInstalledPatches();
        for (int i = 0; i < oneoffList.length; i++) {
            String origPatchID = oneoffList[i].getPatchID();
            String oneOffLanguage = oneoffList[i].getPatchLanguage();
            if (oneoffList[i].couldBeTranslation() &&
                oneOffLanguage.equals(language) &&
                origPatchID.equals(patchID)) {
                return oneoffList[i];
            }
        }
        return (OneOffEntry)null;
    }

    /**
     * Probes by reflection, evaluated anew on every call. NextGen mode always gives false;
     * otherwise it returns true only if both inventory classes load and the inventory class has a
     * public method named isComponentInPatchSetUpdate, and a missing class gives false.
     */
    private static boolean checkIfMiniPatchsetFunctional() {
        if (OPatchEnv.isNextGen()) {
            return false;
        }
        Class chkClass = null;
        try {
            chkClass =
                    Class.forName("oracle.sysman.oii.oiii.OiiiInstallMiniPatchsetInvEntry");
            if (chkClass != null) {
                chkClass =
                        Class.forName("oracle.sysman.oii.oiii.OiiiInstallInventory");
                Method[] methods = chkClass.getMethods();
                boolean foundFlag = false;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("isComponentInPatchSetUpdate")) {
                        foundFlag = true;
                        return foundFlag;
                    }
                }
                return foundFlag;
            }
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public OneOffEntry getPatchFromInv(String patchID,
                                       String upi) throws RuntimeException {

        // Matches an installed patch by PSE number against the UPI and by ID against the patch ID;
        // returns null when none matches.
        OneOffEntry[] oneoffList = getInstalledPatches();
        for (int i = 0; i < oneoffList.length; i++) {

            if (oneoffList[i].getPSENumber().equals(upi) &&
                oneoffList[i].getID().equals(patchID)) {
                return oneoffList[i];
            }
        }
        return (OneOffEntry)null;
    }

    /**
     * Rebuilds a patch description from the home inventory's record of an installed patch: its
     * bugs with placeholder descriptions, blank creation dates, a generic platform, and a single
     * required component named "Unknown" holding one action per patched file. That component is
     * appended to compsList once every file entry has been converted.
     */
    @Override
    public void populatePatchInventoryAndComps(String oracleHome,
                                               String patchID,
                                               oracle.opatch.PatchInventory patchInventory,
                                               LinkedList compsList) throws RuntimeException {
        OiiiInstallOneoffInvEntry oEntry = null;
        try {
            // The entry is looked up in the raw inventory's home by name; the oracleHome argument
            // is used only to cut paths below the home further down.
            oEntry =
                    getRawInventory().getOneoffInvEntry(patchID, new Vector(), "", getRawInventory().getOracleHomeName());
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;

        }
        Vector bugsFixedVector = oEntry.getBugs();

        for (int bIter = 0; bIter < bugsFixedVector.size(); bIter++) {
            Bug bug =
                    new Bug((String)bugsFixedVector.get(bIter), "No description available.");
            patchInventory.bugsToFix.add(bug);
        }
        patchInventory.patchID = patchID;
        patchInventory.setCreationTime("", "", "", "", "");
        patchInventory.setRawCreationDate("");
        patchInventory.setFormatCreationDate("");
        Platform platform = new Platform("Generic", "0");
        patchInventory.supportedPlatforms.add(platform);

        Vector files = oEntry.getFilesPatched();
        PatchComponent patchComp = new PatchComponent("Unknown", "0.0", true);

        for (int j = 0; j < files.size(); j++) {

            OiiiFileMapFileEntry entry =
                (OiiiFileMapFileEntry)files.get(j);
            String child = entry.getFilePath();
            String parent = entry.getOwnerFilePath();
            String parentDirPath = entry.getParentDirPath();

            StringBuffer buff = null;
            // Owner entries describe a file inside a container. With oracleHome "/oh", parent
            // "/oh/lib/libx.a" and child "y.o", name is "libx.a", path is "/lib" and childName is
            // "/lib/libx.a/y.o".
            if (parent != null) { // FMEntry.OWNER
                buff = new StringBuffer("Processing entry - Parent :");
                buff.append(parent);
                buff.append("   child :\n");
                buff.append(child);
                OLogger.debug(buff);
                // A trailing separator is removed first so lastIndexOf finds the separator before
                // the container's name rather than the trailing one.
                if (parent.endsWith(fileSeparator)) {
                    parent = parent.substring(0, parent.length() - 1);
                }
                int index = parent.lastIndexOf(fileSeparator);
                String name = "";
                String path = "";
                if (index != -1) {
                    name = parent.substring(index + 1);
                    path =
                            parent.substring(oracleHome.length(), index); // below OH
                }

                if (!child.startsWith(fileSeparator)) {
                    child = fileSeparator + child;
                }
                String childName =
                    path + fileSeparator + name + child; // below OH
                // with complete file path as touch file
                try {
                    buff = new StringBuffer("Adding entry; ");
                    buff.append("name: \"");
                    buff.append(name);
                    buff.append("\" path: \"");
                    buff.append(path);
                    buff.append("\" child: \"");
                    buff.append(childName);
                    buff.append("\"\n");
                    OLogger.printlnOnLog(buff.toString());
                    // A child ending in "o" inside a container ending in "a" becomes an archive
                    // action; any other owned file, such as a class inside a jar, becomes a jar
                    // action.
                    if (childName.endsWith("o") && name.endsWith("a")) {
                        ArchiveAction aa =
                            new ArchiveAction(null, name, path, childName, j);
                        aa.setBuiltFrom101Home(true);
                        patchComp.archiveList.add(aa);
                    } else {
                        JarAction ja =
                            new JarAction(null, name, path, childName, j);
                        ja.setBuiltFrom101Home(true);
                        patchComp.jarList.add(ja);
                    }
                } catch (Exception e) {
                    RuntimeException re =
                        new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            } else if (parentDirPath != null) { // FMEntry.DIR
                buff =
                        new StringBuffer("Processing entry - ParentDirPath : ");
                buff.append(parentDirPath);
                buff.append("   child : ");
                buff.append(child);
                OLogger.debug(buff);
                String name = "";
                String path = parentDirPath; // below OH
                if (child.endsWith(fileSeparator)) {
                    child = child.substring(0, child.length() - 1);
                }
                int index = child.lastIndexOf(fileSeparator);
                if (index != -1) {
                    name = child.substring(index + 1);
                }
                String fileName = path + fileSeparator + name; // below OH
                try {
                    buff = new StringBuffer("Adding entry; ");
                    buff.append("name: \"");
                    buff.append(name);
                    buff.append("\" path: \"");
                    buff.append(path);
                    buff.append("\" fileName: \"");
                    buff.append(fileName);
                    buff.append("\"\n");
                    OLogger.printlnOnLog(buff.toString());
                    CopyAction ca =
                        new CopyAction(null, name, path, fileName, j);
                    ca.setBuiltFrom101Home(true);
                    patchComp.copyList.add(ca);
                } catch (Exception e) {
                    RuntimeException re =
                        new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            } else {
                // An entry with neither an owner nor a parent directory cannot be turned into an
                // action, so the whole rebuild fails.
                RuntimeException re =
                    new RuntimeException("Unable to get the files touched entry properly.");
                throw re;
            }
        }

        compsList.add(patchComp);
    }

    @Override
    public boolean isInventoryLoaded() {
        // Reports only the raw inventory; the cooked inventory may still be unbuilt when this
        // returns true.
        return rawInventory != null;
    }

    @Override
    public void loadInventory(String oracleHomePath) throws RuntimeException {
        // When an inventory for a different home is loaded, it and every cached result are
        // dropped; the load at the end then uses the locked home's path, not oracleHomePath, so
        // the argument only decides whether cached state is discarded.
        if(IPMReadServices.rawInventory !=null){
            // check if the same OH, 
            if (! getOracleHomePath().equals(oracleHomePath))
            {
                StringBuffer buff =
                    new StringBuffer("IPMReadServices::loadInventory() is called for different OH");
                OLogger.debug(buff);
                // drop the inventories and all cached check results of the previous home
                IPMReadServices.rawInventory=null;
                cookedInventory = null;
                if (applyPatchCheckResultsMap != null) {
                    applyPatchCheckResultsMap.clear();
                    applyPatchCheckResultsMap = new HashMap<String, PatchCheckResults>();
                }
                if (rollbackPatchCheckResultsMap != null) {
                    rollbackPatchCheckResultsMap.clear();
                    rollbackPatchCheckResultsMap = new HashMap<String, PatchCheckResults>();
                }
                if (applyAnalyzedPatches != null) {
                    applyAnalyzedPatches.clear();
                    applyAnalyzedPatches = new HashMap<String, Map<PatchComponent, PatchComponentCheckResult>>();
                }
                if (rollbackAnalyzedPatches != null) {
                    rollbackAnalyzedPatches.clear();
                    rollbackAnalyzedPatches = new HashMap<String, Map<PatchComponent, PatchComponentCheckResult>>();
                }
            }
        }
        getRawInventory(); // loads the raw inventory of the locked home if needed
    }

    @Override
    public OneOffEntry[] getInactivePSUTrain() throws RuntimeException {
        return getCookedInventory().getInactivePSUTrain();
    }

    @Override
    public OneOffEntry[] getInstalledPatchesIncludeInactive() throws RuntimeException {
        return getCookedInventory().getInstalledPatchesIncludeInactive();
    }

    /**
     * Static teardown that empties the four caches and drops both inventories and the singleton,
     * but unlike destroy it leaves the lock held, neither clears the inventories' contents nor
     * releases them, and keeps the existing map objects.
     */
    public static void destroyObject() {
        applyAnalyzedPatches.clear();
        applyPatchCheckResultsMap.clear();
        rollbackAnalyzedPatches.clear();
        rollbackPatchCheckResultsMap.clear();
        cookedInventory = null;
        rawInventory = null;
        instance = null;
        CUPAdapter.clear();
    }

    @Override
    public HomeOperationsExt getHomeOperations() {
        // Returns whatever was last injected, or null if setHomeOperations has not been called.
        return homeOperations;
    }

    @Override
    public void setHomeOperations(HomeOperationsExt homeOp) {
        // Stored statically, so the injected home operations serve every instance and survive
        // destroy and destroyObject.
        homeOperations = homeOp;
    }


    @Override
    public HashMap<IPatch, NPatchRelations> getRelationsMap() throws RuntimeException {
      // Builds the cooked inventory if needed and returns its patch relations map.
      CookedInventory cook=getCookedInventory(); 
      return cook.getRelationsMap();
    }
}
