/*
 * Holds what the inventory records for one one-off patch, filled in one go by the long
 * constructor, which swaps null for an empty array or collection in most array and collection
 * fields so their getters hand back something iterable. Other results are derived on request from
 * those fields: bug ids from the bugs, included components and their ordered actions from the
 * component list, and touched files, sql scripts and procedures from the patch actions.
 * combineConstituent folds constituent entries into this one, and getTotalOverLayPatchIDs follows
 * overlay chains through other entries and the installed patches. The Oracle home given to
 * setOracleHome is shared by getFilesTouched() and getRelativePatchLocation, so it should be set
 * before they are called. Sorting puts the latest applied date first, while equality and hashing
 * go by tripletID (and pseNumber).
 */
package oracle.opatch;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchfafmw.OPatchFmwDS;

/**
 * An installed (or about to be installed) one-off patch as the inventory records it: ids, dates,
 * bugs, components, actions and flags. The natural order puts the most recently applied patch
 * first.
 */
public class OneOffEntry implements Comparable
{
    private String constituentActiveField;
    private boolean isComposite;
    private String patchID;
    private String id;
    private String pseNumber;
    private String cookedPatchID;
    private Date appliedDate;
    private Bug[] bugsFixed;
    private String[][] filesTouched;
    private PatchAction[] patchActions;
    private String creationZone;
    private String creationDate;
    private boolean rollbackable;
    private String[] prereqPatchIDs;
    private WLSPatch[] wlsPrereqPatchIDs;
    private String[] coreqPatchIDs;
    private String[] overLayPatchIDs;
    private String[] executables;
    private Platform[] supportedPlatforms;
    private boolean instanceShutdown;
    private String instanceShutdownMessage;
    private boolean rolling;
    private boolean sqlPatch;
    private String sqlPatchDatabaseStartupMode;
    private boolean fmwRolling;
    private boolean fmwFeatureBearing;
    private String patchType;
    private String productFamily;
    private PatchComponent[] requiredComponents;
    private PatchComponent[] optionalComponents;
    private NameVersionPair[] systemComponents;
    private NameVersionPair[] applications;
    private String productType;
    private NameVersionPair[] products;
    private String patchLocation;
    private boolean onlinePatch;
    private boolean portalPatch;
    private boolean miniPatchSet;
    private UpdateComponent[] updateComps;
    private OPatchFmwDS.DeployDS[] deployList;
    private InterviewContextVar[] interviewList;
    private boolean auto;
    private boolean translatable;
    private String patchDesc;
    private String bundleDesc;
    private String patchModel;
    private String patchLanguage;
    private String[] prereqBugIDs;
    private boolean mayBeTranslation;
    private Set<String> overridingUPIs;
    private String minOPatchVersion;
    private Path checksumFile;
    private boolean cannotAutoRollback;
    private boolean exitIfPreScriptError;
    private String initDateStr;
    private String compositeFileLocation;
    private TargetEntity[] targetEntities;
    private String eSysPatchID;
    private String tmpPSENumber;
    private String tripletID;
    private String[] applicationDirs;
    private boolean deleteOldDirectory;
    /**
     * Raw list; getIncludedPatchComponents picks out only its PatchComponent elements, so items of
     * other types are ignored.
     */
    private LinkedList componentList;
    private HashMap currentAppVerDirs;
    private boolean ru;
    private String ruVersion;
    private String regressedPatchID;

    /**
     * Not set by the constructor; it stays null until setOracleHome is called.
     */
    private String oracleHome;
    private PatchObject patchObject;
    /**
     * Stays "unknown" until setSubType is called.
     */
    private String subType = "unknown";
    /**
     * Both lists start empty and their getters return these very lists, so callers fill them
     * through the getters.
     */
    private List<String> subsetPatchIDs = new ArrayList<String>();
    private List<String> supersetPatchIDs = new ArrayList<String>();

    /** Only for getNameVersionPairObject. */
    public OneOffEntry()
    {
    }

    /**
     * Every field is passed by position in declaration order, and many neighbouring arguments
     * share a type (String, boolean, String[]), so a swapped pair still compiles and silently
     * fills the wrong field.
     */
    public OneOffEntry(String constituentActiveField, boolean isComposite,
                       String patchID, String id, String pseNumber, String cookedPatchID,
                       Date appliedDate, Bug[] bugsFixed, String[][] filesTouched,
                       PatchAction[] patchActions, String creationZone, String creationDate,
                       boolean rollbackable, String[] prereqPatchIDs, WLSPatch[] wlsPrereqPatchIDs,
                       String[] coreqPatchIDs, String[] overLayPatchIDs, String[] executables,
                       Platform[] supportedPlatforms, boolean instanceShutdown,
                       String instanceShutdownMessage, boolean rolling, boolean sqlPatch,
                       String sqlPatchDatabaseStartupMode, boolean fmwRolling,
                       boolean fmwFeatureBearing, String patchType, String productFamily,
                       PatchComponent[] requiredComponents, PatchComponent[] optionalComponents,
                       NameVersionPair[] systemComponents, NameVersionPair[] applications,
                       String productType, NameVersionPair[] products, String patchLocation,
                       boolean onlinePatch, boolean portalPatch, boolean miniPatchSet,
                       UpdateComponent[] updateComps, OPatchFmwDS.DeployDS[] deployList,
                       InterviewContextVar[] interviewList, boolean auto, boolean translatable,
                       String patchDesc, String bundleDesc, String patchModel,
                       String patchLanguage, String[] prereqBugIDs, boolean mayBeTranslation,
                       Set<String> overridingUPIs, String minOPatchVersion, Path checksumFile,
                       boolean cannotAutoRollback, boolean exitIfPreScriptError,
                       String initDateStr, String compositeFileLocation,
                       TargetEntity[] targetEntities, String eSysPatchID, String tmpPSENumber,
                       String tripletID, String[] applicationDirs, boolean deleteOldDirectory,
                       LinkedList componentList, HashMap currentAppVerDirs, boolean ru,
                       String ruVersion, String regressedPatchID)
    {
        this.constituentActiveField = constituentActiveField;
        this.isComposite = isComposite;
        this.patchID = patchID;
        this.id = id;
        // A null PSE number becomes "", so an entry built with null and one built with "" count as
        // equal in equals.
        this.pseNumber = (pseNumber == null) ? "" : pseNumber;
        this.cookedPatchID = cookedPatchID;
        this.appliedDate = appliedDate;
        this.bugsFixed = (bugsFixed == null) ? new Bug[0] : bugsFixed;
        // Kept as given and may be null; null makes getFilesTouched build the list from the patch
        // actions.
        this.filesTouched = filesTouched;
        this.patchActions = (patchActions == null) ? new PatchAction[0] : patchActions;
        this.creationZone = creationZone;
        this.creationDate = creationDate;
        this.rollbackable = rollbackable;
        this.prereqPatchIDs = orEmpty(prereqPatchIDs);
        this.wlsPrereqPatchIDs = (wlsPrereqPatchIDs == null) ? new WLSPatch[0] : wlsPrereqPatchIDs;
        this.coreqPatchIDs = orEmpty(coreqPatchIDs);
        this.overLayPatchIDs = orEmpty(overLayPatchIDs);
        this.executables = orEmpty(executables);
        this.supportedPlatforms = (supportedPlatforms == null) ? new Platform[0] : supportedPlatforms;
        this.instanceShutdown = instanceShutdown;
        this.instanceShutdownMessage = instanceShutdownMessage;
        this.rolling = rolling;
        this.sqlPatch = sqlPatch;
        this.sqlPatchDatabaseStartupMode = sqlPatchDatabaseStartupMode;
        this.fmwRolling = fmwRolling;
        this.fmwFeatureBearing = fmwFeatureBearing;
        this.patchType = patchType;
        this.productFamily = productFamily;
        this.requiredComponents = (requiredComponents == null) ? new PatchComponent[0] : requiredComponents;
        this.optionalComponents = (optionalComponents == null) ? new PatchComponent[0] : optionalComponents;
        // These, along with products, deployList and interviewList, get no empty default and may
        // stay null.
        this.systemComponents = systemComponents;
        this.applications = applications;
        this.productType = productType;
        this.products = products;
        this.patchLocation = patchLocation;
        this.onlinePatch = onlinePatch;
        this.portalPatch = portalPatch;
        this.miniPatchSet = miniPatchSet;
        this.updateComps = (updateComps == null) ? new UpdateComponent[0] : updateComps;
        this.deployList = deployList;
        this.interviewList = interviewList;
        this.auto = auto;
        this.translatable = translatable;
        this.patchDesc = patchDesc;
        this.bundleDesc = bundleDesc;
        this.patchModel = patchModel;
        this.patchLanguage = patchLanguage;
        this.prereqBugIDs = orEmpty(prereqBugIDs);
        this.mayBeTranslation = mayBeTranslation;
        // A given set is kept by reference; only null is replaced by a new empty set.
        this.overridingUPIs = (overridingUPIs == null) ? new HashSet<String>() : overridingUPIs;
        this.minOPatchVersion = minOPatchVersion;
        this.checksumFile = checksumFile;
        this.cannotAutoRollback = cannotAutoRollback;
        this.exitIfPreScriptError = exitIfPreScriptError;
        this.initDateStr = initDateStr;
        this.compositeFileLocation = compositeFileLocation;
        this.targetEntities = (targetEntities == null) ? new TargetEntity[0] : targetEntities;
        this.eSysPatchID = eSysPatchID;
        this.tmpPSENumber = tmpPSENumber;
        // Falls back to the registered id, so tripletID "" with id "12345" gives "12345"; equals
        // and hashCode rely on this value being set.
        this.tripletID = (tripletID == null || tripletID.equals("")) ? id : tripletID;
        this.applicationDirs = orEmpty(applicationDirs);
        this.deleteOldDirectory = deleteOldDirectory;
        this.componentList = (componentList == null) ? new LinkedList() : componentList;
        this.currentAppVerDirs = (currentAppVerDirs == null) ? new HashMap() : currentAppVerDirs;
        this.ru = ru;
        this.ruVersion = ruVersion;
        this.regressedPatchID = regressedPatchID;
    }

    /**
     * Shared null-to-empty step for the String[] arguments.
     */
    private static String[] orEmpty(String[] in)
    {
        return (in == null) ? new String[0] : in;
    }

    /** The patch id as shipped, without language or unique-id suffixes. */
    public String getPatchID()
    {
        return patchID;
    }

    /** The id the patch is registered under (translations carry language and unique id). */
    public String getID()
    {
        return id;
    }

    public String getTripletID()
    {
        return tripletID;
    }

    public String getPSENumber()
    {
        return pseNumber;
    }

    public String getTmpPSENumber()
    {
        return tmpPSENumber;
    }

    public String getCookedPatchID()
    {
        return cookedPatchID;
    }

    public String getConstituentActiveField()
    {
        return constituentActiveField;
    }

    public boolean getIsComposite()
    {
        return isComposite;
    }

    /** The constituent currently active in the composite this entry belongs to. */
    public String getActiveConstituent()
    {
        return constituentActiveField;
    }

    public String getCompositeFileLocation()
    {
        return compositeFileLocation;
    }

    /**
     * Makes this entry stand for the whole composite: bugs, overlays, prereqs and actions of all
     * constituents are added to its own.
     */
    public void combineConstituent(OneOffEntry[] constituents)
    {
        // Seeding the id set with this entry's own bug ids means a constituent bug whose id is
        // already present is skipped and the first one seen is kept: own bugs {1,2} plus a
        // constituent's {2,3} give 1, 2, 3.
        List<Bug> bugs = new ArrayList<Bug>(Arrays.asList(bugsFixed));
        Set<String> bugIDs = new HashSet<String>(Arrays.asList(getBugIDsFixed()));
        List<PatchAction> actions = new ArrayList<PatchAction>(Arrays.asList(patchActions));
        // Insertion-ordered sets keep the first-seen order of overlay and prereq ids and drop
        // repeats, while actions are appended without any de-duplication.
        Set<String> overlays = new LinkedHashSet<String>(Arrays.asList(overLayPatchIDs));
        Set<String> prereqs = new LinkedHashSet<String>(Arrays.asList(prereqPatchIDs));
        for (int i = 0; constituents != null && i < constituents.length; i++)
        {
            OneOffEntry c = constituents[i];
            // Skipping null entries and this entry lets callers pass a constituent array that
            // includes the composite itself without doubling its own data.
            if (c == null || c == this)
                continue;
            for (Bug b : c.getBugsFixed())
            {
                if (bugIDs.add(b.getBugID()))
                    bugs.add(b);
            }
            actions.addAll(Arrays.asList(c.getPatchActions()));
            overlays.addAll(Arrays.asList(c.getOverLayPatchIDs()));
            prereqs.addAll(Arrays.asList(c.getPrereqPatchIDs()));
        }
        bugsFixed = bugs.toArray(new Bug[bugs.size()]);
        patchActions = actions.toArray(new PatchAction[actions.size()]);
        overLayPatchIDs = overlays.toArray(new String[overlays.size()]);
        prereqPatchIDs = prereqs.toArray(new String[prereqs.size()]);
        // Dropping the cached file list makes the next getFilesTouched rebuild it from the merged
        // actions.
        filesTouched = null;
    }

    public Date getAppliedDate()
    {
        return appliedDate;
    }

    public void setAppliedDate(Date appliedDate)
    {
        this.appliedDate = appliedDate;
    }

    public Bug[] getBugsFixed()
    {
        return bugsFixed;
    }

    public String[] getBugIDsFixed()
    {
        // One id per bug, in the same order as getBugsFixed.
        String[] ids = new String[bugsFixed.length];
        for (int i = 0; i < bugsFixed.length; i++)
            ids[i] = bugsFixed[i].getBugID();
        return ids;
    }

    public String[] getPrereqBugIDs()
    {
        return prereqBugIDs;
    }

    public String getPatchDesc()
    {
        return patchDesc;
    }

    public String getBundleDesc()
    {
        return bundleDesc;
    }

    public String getPatchLanguage()
    {
        return patchLanguage;
    }

    public String getPatchModel()
    {
        return patchModel;
    }

    public String getCreationDate()
    {
        return creationDate;
    }

    public String getCreationZone()
    {
        return creationZone;
    }

    public String getMinOPatchVersion()
    {
        return minOPatchVersion;
    }

    public String getPatchType()
    {
        return patchType;
    }

    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public String getProductFamily()
    {
        return productFamily;
    }

    public String getSqlPatchDatabaseStartupMode()
    {
        return sqlPatchDatabaseStartupMode;
    }

    public String getInstanceShutdownMessage()
    {
        return instanceShutdownMessage;
    }

    public String getRegressedPatchID()
    {
        return regressedPatchID;
    }

    public boolean getRu()
    {
        return ru;
    }

    public String getRuVersion()
    {
        return ruVersion;
    }

    public String[] getPrereqPatchIDs()
    {
        return prereqPatchIDs;
    }

    public WLSPatch[] getWlsPrereqPatchIDs()
    {
        return wlsPrereqPatchIDs;
    }

    public String[] getCoreqPatchIDs()
    {
        return coreqPatchIDs;
    }

    public String[] getOverLayPatchIDs()
    {
        return overLayPatchIDs;
    }

    public boolean isOverlay(String otherPatchID)
    {
        // Exact string match against this entry's own overlay ids only; chains through other
        // patches are followed by getTotalOverLayPatchIDs.
        for (int i = 0; i < overLayPatchIDs.length; i++)
        {
            if (overLayPatchIDs[i].equals(otherPatchID))
                return true;
        }
        return false;
    }

    /**
     * The overlay ids of this patch together with those of every patch it overlays, followed
     * through the given entries and the patches installed in the home.
     */
    public String[] getTotalOverLayPatchIDs(String oracleHomePath, OneOffEntry[] others)
    {
        // The pool holds the given entries followed by the patches installed in the home, and a
        // patch found in both simply appears twice.
        List<OneOffEntry> pool = new ArrayList<OneOffEntry>();
        for (int i = 0; others != null && i < others.length; i++)
            pool.add(others[i]);
        // If reading the installed patches throws a RuntimeException, the walk uses only the given
        // entries.
        try
        {
            OneOffEntry[] installed =
                PrereqSession.getReadServices(oracleHomePath).getInstalledPatches();
            for (int i = 0; installed != null && i < installed.length; i++)
                pool.add(installed[i]);
        }
        catch (RuntimeException e)
        {
            // no inventory to follow: own overlays and the given entries only
        }
        Set<String> total = new LinkedHashSet<String>(Arrays.asList(overLayPatchIDs));
        // Repeats whole passes until one adds nothing, so chains are followed whatever the pool
        // order: with this overlaying A, A overlaying B and B overlaying C, the passes add B and
        // then C. The set only grows and each pass must add an id to go on, so cycles still end.
        boolean grown = true;
        while (grown)
        {
            grown = false;
            for (OneOffEntry e : pool)
            {
                // A pool entry counts once its registered id (getID) is already in the result, so
                // matching is on id and not on tripletID.
                if (e != null && e != this && total.contains(e.getID()))
                {
                    for (String o : e.getOverLayPatchIDs())
                        grown |= total.add(o);
                }
            }
        }
        return total.toArray(new String[total.size()]);
    }

    public List<String> getSubsetPatchIDs()
    {
        return subsetPatchIDs;
    }

    public List<String> getSupersetPatchIDs()
    {
        return supersetPatchIDs;
    }

    public Set<String> getOverridingUPIs()
    {
        return overridingUPIs;
    }

    public String[] getExecutables()
    {
        return executables;
    }

    public Platform[] getSupportedPlatforms()
    {
        return supportedPlatforms;
    }

    public UpdateComponent[] getUpdateComps()
    {
        return updateComps;
    }

    public PatchComponent[] getRequiredComponents()
    {
        return requiredComponents;
    }

    public PatchComponent[] getOptionalComponents()
    {
        return optionalComponents;
    }

    public PatchComponent[] getAllComponents()
    {
        // Required components come first, then optional ones, each in its own order.
        PatchComponent[] all = new PatchComponent[requiredComponents.length + optionalComponents.length];
        System.arraycopy(requiredComponents, 0, all, 0, requiredComponents.length);
        System.arraycopy(optionalComponents, 0, all, requiredComponents.length, optionalComponents.length);
        return all;
    }

    /** Components of the patch that were not excluded, in patch order. */
    public List<PatchComponent> getIncludedPatchComponents()
    {
        List<PatchComponent> list = new ArrayList<PatchComponent>();
        for (Object o : componentList)
        {
            if (o instanceof PatchComponent && !((PatchComponent)o).isExcluded())
                list.add((PatchComponent)o);
        }
        // Falls back to all components only when the component list is empty; if it has entries
        // but every one is excluded, the result is an empty list.
        if (list.isEmpty() && componentList.isEmpty())
        {
            list.addAll(Arrays.asList(getAllComponents()));
        }
        return list;
    }

    public PatchAction[] getPatchActions()
    {
        return patchActions;
    }

    /** Ordered actions of every included component. */
    public List<OrderedPatchAction> getOrderedActions()
    {
        List<OrderedPatchAction> list = new ArrayList<OrderedPatchAction>();
        // Actions stay grouped by component, in included-component order.
        for (PatchComponent pc : getIncludedPatchComponents())
            list.addAll(pc.getOrderedActions());
        return list;
    }

    /** Files touched, as {child path, parent file path} pairs, for the recorded Oracle home. */
    public String[][] getFilesTouched()
    {
        // The first result is stored in the field, so later calls return it even if setOracleHome
        // is called afterwards; only combineConstituent clears it.
        if (filesTouched == null)
            filesTouched = getFilesTouched(oracleHome);
        return filesTouched;
    }

    /** Files touched by the actions, as {child path, parent file path} pairs under the home. */
    public String[][] getFilesTouched(String oracleHomePath)
    {
        // The stored list is reused when no home is given or the home matches the recorded one;
        // for any other home the list is built from the actions and not stored.
        if (filesTouched != null && (oracleHomePath == null || oracleHomePath.equals(oracleHome)))
            return filesTouched;
        List<String[]> files = new ArrayList<String[]>();
        for (int i = 0; i < patchActions.length; i++)
            files.addAll(patchActions[i].getFilesTouched(oracleHomePath));
        return files.toArray(new String[files.size()][]);
    }

    /** Paths of the sql scripts the patch runs, under the home. */
    public String[] getExecutedSql(String oracleHomePath)
    {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < patchActions.length; i++)
        {
            // Only sqlAction instances count; each contributes its parent file path resolved
            // against the given home.
            if (patchActions[i] instanceof sqlAction)
                list.add(((sqlAction)patchActions[i]).getParentFilePath(oracleHomePath));
        }
        return list.toArray(new String[list.size()]);
    }

    /** Comma separated list of the sql procedures the patch touches, "" when none. */
    public String getProceduresTouched(String oracleHomePath)
    {
        // The separator goes in only before names after the first: actions listing [p1] and [p2,
        // p3] give "p1, p2, p3". A null procedure list adds nothing.
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < patchActions.length; i++)
        {
            if (!(patchActions[i] instanceof sqlprocAction))
                continue;
            List procs = ((sqlprocAction)patchActions[i]).getProcedureList();
            for (int j = 0; procs != null && j < procs.size(); j++)
            {
                if (buff.length() > 0)
                    buff.append(", ");
                buff.append(procs.get(j));
            }
        }
        return buff.toString();
    }

    public ChecksumEntity[] getChecksumList()
    {
        // Without a checksum file the result is an empty array and nothing is loaded.
        if (checksumFile == null)
            return new ChecksumEntity[0];
        return PatchObjectUtil.loadChecksumFile(checksumFile);
    }

    public HashMap getCurrentAppVerDirs()
    {
        return currentAppVerDirs;
    }

    /** The patch location relative to the Oracle home when it lies below it. */
    public String getRelativePatchLocation()
    {
        // With home "/u01/oh" and location "/u01/oh/.patch_storage/123" on Unix, the result is
        // ".patch_storage/123". The separator in the prefix keeps "/u01/oh2/x" from being cut, and
        // a null location gives "".
        String loc = (patchLocation == null) ? "" : patchLocation;
        if (oracleHome != null && loc.startsWith(oracleHome + File.separator))
            return loc.substring(oracleHome.length() + 1);
        return loc;
    }

    public boolean couldBeTranslation()
    {
        return mayBeTranslation;
    }

    public boolean isTranslatable()
    {
        return translatable;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public boolean isRollbackable()
    {
        return rollbackable;
    }

    /** Whether OPatch may roll the patch back by itself (when a later patch replaces it). */
    public boolean getAutoRollback()
    {
        // Inverse of the stored cannotAutoRollback flag.
        return !cannotAutoRollback;
    }

    public boolean isRolling()
    {
        return rolling;
    }

    public boolean isInstanceShutdown()
    {
        return instanceShutdown;
    }

    public boolean isSqlPatch()
    {
        return sqlPatch;
    }

    public boolean isOnlinePatch()
    {
        return onlinePatch;
    }

    public boolean isMiniPatchSet()
    {
        return miniPatchSet;
    }

    public void setOracleHome(String oracleHome)
    {
        this.oracleHome = oracleHome;
    }

    public PatchObject getPatchObject()
    {
        return patchObject;
    }

    public void setPatchObject(PatchObject patchObject)
    {
        this.patchObject = patchObject;
    }

    public NameVersionPair getNameVersionPairObject(String name, ArrayList versions)
    {
        // Defaults shutdown to false.
        return new NameVersionPair(name, versions, false);
    }

    public NameVersionPair getNameVersionPairObject(String name, ArrayList versions, boolean shutdown)
    {
        return new NameVersionPair(name, versions, shutdown);
    }

    /** Most recently applied first; entries without a date go last, ties by id. */
    public int compareTo(Object obj)
    {
        // Throws ClassCastException when given anything other than a OneOffEntry.
        OneOffEntry other = (OneOffEntry)obj;
        Date mine = this.appliedDate;
        Date its = other.appliedDate;
        // Comparing the other date to this one reverses the order, so an entry applied on the 5th
        // sorts before one applied on the 3rd.
        if (mine != null && its != null && !mine.equals(its))
            return its.compareTo(mine);
        if (mine == null && its != null)
            return 1;
        if (mine != null && its == null)
            return -1;
        // Equal dates, or two missing dates, fall back to id order; a null id compares as the text
        // "null".
        return String.valueOf(this.id).compareTo(String.valueOf(other.id));
    }

    /** Same registered id and same unique patch id. */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OneOffEntry))
            return false;
        OneOffEntry other = (OneOffEntry)obj;
        // Both tripletID and pseNumber must match, and hashCode uses only tripletID, so equal
        // entries always share a hash.
        return String.valueOf(tripletID).equals(String.valueOf(other.tripletID))
            && String.valueOf(pseNumber).equals(String.valueOf(other.pseNumber));
    }

    public int hashCode()
    {
        return String.valueOf(tripletID).hashCode();
    }

    public String toString()
    {
        return id;
    }

    /** A named item (component, application) with the versions it applies to. */
    public class NameVersionPair
    {
        /**
         * An inner (non-static) class, so each instance needs an enclosing OneOffEntry; that is
         * why it is created through getNameVersionPairObject.
         */
        private String name;
        private ArrayList versions;
        private boolean shutdown;

        public NameVersionPair(String name, ArrayList versions, boolean shutdown)
        {
            this.name = name;
            this.versions = versions;
            this.shutdown = shutdown;
        }

        public String getName()
        {
            return name;
        }

        public ArrayList getVersions()
        {
            return versions;
        }

        public boolean isShutdown()
        {
            return shutdown;
        }
    }
}
