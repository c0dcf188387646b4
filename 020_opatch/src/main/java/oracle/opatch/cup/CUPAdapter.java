/*
 * Bridges OPatch patch objects to the HomeOperationsExt inventory API, taking one of two routes
 * depending on whether CUP2 is supported. With CUP2, apply and rollback component lookups are
 * cached in static maps keyed by "UPI_patchID" and shared by every instance. Those results are
 * also copied into plain ComponentInfo collections for callers that expect that type. The instance
 * fields filled by the two inventory getters are what the later check methods and
 * createPatchInfoObj read, so the getters must run first. clear() empties all three caches along
 * with UninstallValidation and CUPFileHandler state.
 */
package oracle.opatch.cup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.PatchComponentInfoWrapper;

public class CUPAdapter {

    // This map caches inventory components info across patches, this map is
    // shared by instantitation of different CUPAdapter objects

    protected static Map<String, Set<InventoryComponentInfo>>
    inventoryComponents
        = new HashMap<String, Set<InventoryComponentInfo>>();

    /**
     * Component lists parsed by CUPFileHandler, keyed by the PatchObject itself, so lookups depend
     * on PatchObject's equals and hashCode; createPatchInfoObj reads this map to attach backup and
     * affected files.
     */
    protected static Map<PatchObject, List<CUPPatchComponent>>
    cupComponentMap
        = new HashMap<PatchObject, List<CUPPatchComponent>>();

    /**
     * Rollback cache: "UPI_patchID" maps to the map the home returns, whose inner keys are patch
     * UPIs, as checkResultForRollbackCUP2 looks them up.
     */
    protected static Map<String, Map<String, List<InventoryComponentInfo>>>
    rollbackInventoryComponents
        = new HashMap<String, Map<String, List<InventoryComponentInfo>>>();

    /**
     * Stays null when the one-argument constructor is used; every path that queries the home
     * instead of a cache needs it set.
     */
    HomeOperationsExt homeOp = null;
    PatchObject patchObj = null;

    /**
     * Fields ending in 2 hold the CUP2 InventoryComponentInfo results; the unsuffixed ones hold
     * those same objects typed as ComponentInfo, or the non-CUP2 results, and are what the getters
     * return.
     */
    Set<ComponentInfo> compsInfoInInventoryApply = null;
    Set<InventoryComponentInfo> compsInfoInInventoryApply2 = null;
    Map<String, List<ComponentInfo>> compsInfoInInventoryRollback = null;
    Map<String, List<InventoryComponentInfo>> compsInfoInInventoryRollback2 = null;


    public CUPAdapter(PatchObject patchObj) {
        this.patchObj = patchObj;
    }

    public CUPAdapter(HomeOperationsExt homeOp, PatchObject patchObj) {
        this.homeOp = homeOp;
        this.patchObj = patchObj;
    }

    public List<CUPPatchComponent> getCUPPatchComponentList() {
        // Without CUP2 a fresh empty list is returned and nothing is cached; with it, the file
        // handler is consulted once per PatchObject and later calls reuse that list.
        if (OPatchEnv.isCUP2Supported()) {
            if (CUPAdapter.cupComponentMap.containsKey(this.patchObj)) {
                return CUPAdapter.cupComponentMap.get(this.patchObj);
            }
            CUPFileHandler cupFileHandler = new CUPFileHandler();
            List<CUPPatchComponent> cupCompList = cupFileHandler.getCUPPatchComponentList(this.patchObj);
            CUPAdapter.cupComponentMap.put(this.patchObj, cupCompList);
            return cupCompList;
        }
        return new ArrayList<CUPPatchComponent>();
    }

    // Uses a cache keyed by patch UPI and patch ID

    public Set<ComponentInfo> getApplyInventoryComponents(Set<PatchComponentInfoWrapper> patchComponents)
      throws HomeOperationsException {
        if (OPatchEnv.isCUP2Supported()) {
            Set<PatchComponentInfo> patchCompInfos = new HashSet<PatchComponentInfo>(patchComponents.size());
            for (PatchComponentInfoWrapper patchCompInfo : patchComponents) {
                patchCompInfos.add(patchCompInfo.getPatchComponentInfo());
            }

            String patchUPI = this.patchObj.getPatchUniqID();
            // The key joins UPI and patch ID with an underscore, e.g. UPI 900 and ID 4512 give
            // "900_4512"; on a cache hit the components passed in are never sent to the home.
            String cacheKey = patchUPI + "_" + this.patchObj.getPatchID();
            if (CUPAdapter.inventoryComponents.containsKey(cacheKey)) {
                this.compsInfoInInventoryApply2 = CUPAdapter.inventoryComponents.get(cacheKey);
                OLogger.justlog(OLogger.INFO, "Just got inventory component info from cache for apply.");
            } else {
                OLogger.justlog(OLogger.INFO, "Before calling NG api HomeOperations.getApplyInventoryComponents()");
                this.compsInfoInInventoryApply2 = this.homeOp.getApplyInventoryComponents(patchUPI, patchCompInfos);
                CUPAdapter.inventoryComponents.put(cacheKey, this.compsInfoInInventoryApply2);
                OLogger.justlog(OLogger.INFO, "After Calling NG api HomeOperations.getApplyInventoryComponents()");
            }

            // translate compsInfoInInventoryApply2 to compsInfoInInventoryApply
            // for non CUP2 support
            this.compsInfoInInventoryApply = new HashSet<ComponentInfo>();
            for (InventoryComponentInfo compInfo : this.compsInfoInInventoryApply2) {
                ((Set) this.compsInfoInInventoryApply).add(compInfo);
                OLogger.justlog(OLogger.INFO, "getApplyInventoryComponents():comp name:" + compInfo.getName());
            }

        } else {
            Set<ComponentInfo> compInfos = new HashSet<ComponentInfo>(patchComponents.size());
            for (PatchComponentInfoWrapper patchCompInfo : patchComponents) {
                ((Set) compInfos).add(patchCompInfo.getPatchComponentInfo());
            }

            // The non-CUP2 path sends the wrapped PatchComponentInfo objects, again through a raw
            // cast, and neither reads nor fills the cache.
            this.compsInfoInInventoryApply = this.homeOp.getPatchComponentsInOHForApply(compInfos);
        }
        return this.compsInfoInInventoryApply;
    }


    public Map<String, List<ComponentInfo>> getRollbackInventoryComponents()
      throws HomeOperationsException {
        String patchUPI = this.patchObj.getPatchUniqID();
        String cacheKey = patchUPI + "_" + this.patchObj.getPatchID();

        if (OPatchEnv.isCUP2Supported()) {
            if (CUPAdapter.rollbackInventoryComponents.containsKey(cacheKey)) {
                this.compsInfoInInventoryRollback2 = CUPAdapter.rollbackInventoryComponents.get(cacheKey);
                OLogger.justlog(OLogger.INFO, "Just got rollback inventory component info from cache for rollback.");
            } else {
                OLogger.justlog(OLogger.INFO, "Before calling NG api homeOp.getRollbackInventoryComponents()");
                // On failure the stack trace is logged at SEVERE and the exception rethrown, so
                // nothing is cached and the next call for this key asks the home again.
                try {
                    this.compsInfoInInventoryRollback2 = homeOp.getRollbackInventoryComponents(Arrays.asList(patchUPI));
                } catch (HomeOperationsException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    OLogger.justlog(OLogger.SEVERE, errors.toString());
                    throw e;
                }
                CUPAdapter.rollbackInventoryComponents.put(cacheKey, this.compsInfoInInventoryRollback2);
                OLogger.justlog(OLogger.INFO, "After calling NG api homeOp.getRollbackInventoryComponents()");
            }

            // Translate compsInfoInInventoryRollback2 to compsInfoInInventoryRollback
            // for non CUP2 support
            this.compsInfoInInventoryRollback = new HashMap<String, List<ComponentInfo>>();
            // Each entry's key is kept and its list copied into a new ComponentInfo list holding
            // the same objects, so the returned map mirrors the cached one.
            for (Map.Entry<String, List<InventoryComponentInfo>> entry : this.compsInfoInInventoryRollback2.entrySet()) {
                String akey = entry.getKey();
                List<InventoryComponentInfo> iCIList = entry.getValue();
                List<ComponentInfo> compInfoList = new ArrayList<ComponentInfo>();
                for (InventoryComponentInfo iCI : iCIList) {
                    ((List) compInfoList).add(iCI);
                    OLogger.justlog(OLogger.INFO, "getRollbackInventoryComponents(), comp name: " + iCI.getName());
                }
                this.compsInfoInInventoryRollback.put(akey, compInfoList);
            }
        } else {
            // The rollback query takes a list of UPIs, here just this patch's.
            this.compsInfoInInventoryRollback = this.homeOp.getPatchComponentsInOHForRollback(Arrays.asList(patchUPI));
        }
        return this.compsInfoInInventoryRollback;
    }

    public PatchInfo createPatchInfoObj(PatchInfo.Builder builder,
                                        Map<String, ComponentCheckResult> tempMapResults) {
        PatchInfo patchInfoObj = null;
        // Returns null when CUP2 is not supported; otherwise the applied date of the patch's entry
        // becomes the Calendar given to the builder.
        if (OPatchEnv.isCUP2Supported()) {
            Date date = this.patchObj.getOneOffEntryObj().getAppliedDate();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            List<InventoryComponentInfo> invComponents = null;

            String cacheKey = patchObj.getPatchUniqID() + "_" + patchObj.getPatchID();
            // Only the apply cache is read, so without an earlier getApplyInventoryComponents for
            // this key the builder receives a null component list.
            if (CUPAdapter.inventoryComponents.containsKey(cacheKey)) {
                // The new list holds the cached objects themselves, so setting a check result
                // below also changes the entries stored in the shared cache.
                invComponents = new ArrayList(CUPAdapter.inventoryComponents.get(cacheKey));
                OLogger.justlog(OLogger.INFO, "PatchInfoObj: inventotyComponentInfo list: " + invComponents);
                for (InventoryComponentInfo invComp : invComponents) {
                    // Results are matched by name and version run together, e.g. name "db" and
                    // version "19.3" give "db19.3", so tempMapResults must use the same form.
                    String key = invComp.getName() + invComp.getVersion();
                    if (tempMapResults.containsKey(key)) {
                        invComp.setComponentCheckResult(tempMapResults.get(key));
                        // Backup and affected files come from cupComponentMap for this patch,
                        // which getCUPPatchComponentList fills.
                        CUPPatchComponent.addBackupFiles(CUPAdapter.cupComponentMap.get(this.patchObj), invComp);
                        CUPPatchComponent.addAffectedFiles(CUPAdapter.cupComponentMap.get(this.patchObj), invComp);
                    }
                }
            }
            patchInfoObj = builder.appliedDate(cal).inventoryComponents(invComponents).build();

        }
        return patchInfoObj;
    }

    private ComponentCheckResult checkResultForCUP2(Patch patch,
                                                    PatchCheckResults results,
                                                    Set<InventoryComponentInfo> compsInfoInInventory,
                                                    boolean isApply) {
        ComponentCheckResult metaDataCheckResult = null;
        // Only UPGRADE patches under CUP2 are checked; in any other case null is returned and
        // results is left unchanged.
        if (OPatchEnv.isCUP2Supported() &&
            patch.getPatchSubType().equals(PatchSubType.UPGRADE)) {

            // The first pass gathers every component this operation would uninstall, and the
            // validation is created from that whole list before any single component is checked.
            List<PatchInventory.Component> uninstallComponentList = new ArrayList<PatchInventory.Component>();
            for (InventoryComponentInfo newInvComponentInfo : compsInfoInInventory) {
                InventoryComponentInfo.Action type = newInvComponentInfo.getAction();
                if (isUninstallComponent(type, isApply)) {
                    uninstallComponentList.add(newInvComponentInfo.getComponentCheckResult().getComponent());
                }
            }

            UninstallValidation validation = UninstallValidation.createInstance(uninstallComponentList);

            for (InventoryComponentInfo newInvComponentInfo : compsInfoInInventory) {
                InventoryComponentInfo.Action type = newInvComponentInfo.getAction();
                ComponentCheckResult resultFromOUI = newInvComponentInfo.getComponentCheckResult();
                ComponentCheckResult result = null;
                boolean isInstall = false;
                // The metadata component is not recorded in results; its OUI result is handed back
                // to the caller instead.
                if ("oracle.nextgen.metadata".equals(newInvComponentInfo.getName())) {
                    metaDataCheckResult = resultFromOUI;
                } else if (type.isAdd() || type.isRemove()) {
                    if (isUninstallComponent(type, isApply)) {
                        ComponentCheckResult resultFromOPatch =
                            validation.checkUninstall(newInvComponentInfo.getComponentCheckResult().getComponent());
                        // For a component being uninstalled, OPatch's own uninstall check is used
                        // unless OUI's result is reported as having higher precedence.
                        if ( resultFromOUI.getResult().isHigherPrecedence(resultFromOPatch.getResult())) {
                            result = resultFromOUI;
                        } else {
                            result = resultFromOPatch;
                        }
                    } else {
                        result = resultFromOUI;
                    }
                    isInstall = true;
                }

                // Components whose action is neither add nor remove, and the metadata component,
                // leave no entry in results.
                if (isInstall) {
                    OLogger.justlog(OLogger.INFO, "CUP: InventoryComponentInfo:" + result.getComponent() +
                                    " type: " + type +
                                    " resultFromOUI :" + result.getResult() +
                                    "details:" +result.getDetails());
                    results.setResult(result.getComponent(), result.getResult(), result.getDetails());
                }
            }
            return metaDataCheckResult;
        }
        return metaDataCheckResult;
    }

    /**
     * Removing a component during apply, or undoing an added one during rollback, both uninstall
     * it; remove on rollback and add on apply do not.
     */
    private boolean isUninstallComponent(InventoryComponentInfo.Action type, boolean isApply) {
        if (type.isRemove() && isApply) {
            return true;
        } else if (type.isAdd() && !isApply) {
            return true;
        }
        return false;
    }

    public ComponentCheckResult checkResultForApplyCUP2(Patch patch, PatchCheckResults results) {
        ComponentCheckResult metaDataCheckResult = null;
        // compsInfoInInventoryApply2 is only set by getApplyInventoryComponents under CUP2, so
        // that call must come first for the checks to see any components.
        metaDataCheckResult = checkResultForCUP2(patch, results, this.compsInfoInInventoryApply2, true);
        if (OPatchEnv.isCUP2Supported()) {
            CUPFileHandler cupFileHandler = new CUPFileHandler();
            cupFileHandler.addConflictCheckFiles(patch, this.compsInfoInInventoryApply2);
        }
        return metaDataCheckResult;
    }

    public ComponentCheckResult checkResultForRollbackCUP2(Patch patch, PatchCheckResults results) {
        ComponentCheckResult metaDataCheckResult = null;
        Set<InventoryComponentInfo> rollbackInvenotyCompsSet;
        // If rollback components were never loaded, an empty set is checked and nothing is
        // recorded; when loaded, the map must hold a list for this patch's UPI, because copying a
        // null list throws NullPointerException.
        if (this.compsInfoInInventoryRollback2 != null) {
            List<InventoryComponentInfo> rollbackInvenotyCompsList =
                this.compsInfoInInventoryRollback2.get(patch.getPatchUpi());
            rollbackInvenotyCompsSet = new HashSet(rollbackInvenotyCompsList);
        } else {
            rollbackInvenotyCompsSet = new HashSet();
        }
        metaDataCheckResult = checkResultForCUP2(patch, results, rollbackInvenotyCompsSet, false);
        return metaDataCheckResult;
    }

    /**
     * The static caches otherwise keep their entries for the life of the JVM across all instances,
     * so earlier results are reused until this runs.
     */
    public static void clear() {
        if (CUPAdapter.inventoryComponents != null) {
            CUPAdapter.inventoryComponents.clear();
        }
        if (CUPAdapter.cupComponentMap != null) {
            CUPAdapter.cupComponentMap.clear();
        }
        if (CUPAdapter.rollbackInventoryComponents != null) {
            CUPAdapter.rollbackInventoryComponents.clear();
        }
        UninstallValidation.clear();
        CUPFileHandler.clear();
    }

}
