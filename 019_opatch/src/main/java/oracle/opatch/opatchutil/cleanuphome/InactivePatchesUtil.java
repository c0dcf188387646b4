/*
 * Finds the inactive RU/BP patches in a home, groups them into chains that end with their active
 * RU, and deletes the oldest inactive ones with their overlays while keeping a configured number
 * per chain. findOrderedInactivePatches sorts relation data from the read services into overlays
 * and chain members, and updateOverlays then attaches each overlay to the chained patches it sits
 * on. deletePatches drives a run in this order: preValidation picks chains, the plan is printed,
 * the user confirms, the inventory is backed up, patches are removed, and the result is checked
 * against a fresh inactive list. A failure after the backup restores the saved inventory files.
 * ruChains is built once per instance and reset only by verifyAfter.
 */
package oracle.opatch.opatchutil.cleanuphome;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIVersion;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PrereqSession;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;

/**
 * IDEA: <br>
 * Find all the inactive RU patches in the oracle home <br>
 * and build: <br>
 * 1. a map of overlay patches (keys) and the ids of the patches they overlay (values) <br>
 * 2. a list of RU chains. <br>
 * Each RU chain is ordered so that the oldest RU comes first and <br>
 * the last RU in the chain is the active RU. <br>
 * Delete the desired number of overlays and <br>
 * the accompanying inactive RUs starting with the oldest RU in each RU chain. <br>
 * e.g. <br>
 * KeepIP=2 <br>
 * Chain size=4, so delete 1 inactive RU after validation (4-1-2=1) <br>
 * Therefore, delete the 1st inactive RU and its overlays (if any) <br>
 * and keep the 2nd and 3rd inactive RUs.
 */
public class InactivePatchesUtil {
    // key is a patch, value holds its subset and superset relations
    private HashMap<IPatch, NPatchRelations> relationsMap = null;

    // holds inactive RUs only
    // ruChains is a list of sets w/each inner set containing the
    // inactive RUs of a RU series in sorted ascending order
    // with the last item in the inner set being the active RU of the series
    // e.g.
    // ruChains -> rc1 -> (a, b, c, d, e, f)
    // -       -> rc2 -> (a1, b1, c1, d1, e1)
    // in this case the RU f of rc1 is the active RU of its series,
    // whereas a1, b1, c1, d1 are the inactive RUs
    // in ascending order (ie a1 is the earliest applied and d1 the latest applied)
    // of the RU series of the active RU e1
    private List<TreeSet<IPatch>> ruChains = null;
    // allInactiveRus is a map of all inactive RUs
    // key is patchID, value is a RU object
    private HashMap<String, IPatch> allInactiveRus = null;

    // Oracle Home path
    private String OH = null;
    // backup path, used for restore in case delete inactive patch not good, within Oracle Home
    // <ORACLE_HOME>/.patch_storage/backup_delete_inactive/YYYY-mm-dd-hh-mm-ss/inventory
    private Path backupPath = null;


    // IPM services
    private IIPMReadServices readServices = null;
    /**
     * Taken when the object is built and used for every inventory change: removing patches,
     * re-adding kept RUs, saving the inventory and resetting the home operation lock.
     */
    private IIPMRWServices rwServices = null;

    /**
     * Ids removed in this run. deletePatch checks it, so an overlay shared by several deleted RUs
     * is removed only once, and deletePatches skips such overlays before calling deletePatch.
     */
    private Set<String> deletedPatches = null;
    /**
     * Filled by preValidation with the chains that have at least one inactive RU to delete. These
     * are the same TreeSet objects held in ruChains, reused by printToDeleteChains, the delete
     * loop and verification.
     */
    private List<TreeSet<IPatch>> toDeleteList = null;

    /**
     * Number of inactive RUs to keep per chain. It stays -1 until preValidation reads it from
     * config, and every count of the form size - 1 - keepIP depends on that read having happened
     * first.
     */
    private int keepIP = -1;

    /**
     * Overlay patches found in the relations map, each mapped to the ids of the patches it is
     * applied on. Filled during classification and read by updateOverlays afterwards.
     */
    private HashMap<IPatch, Collection<String>> allOverlays = null;

    /**
     * Only rwServices is fetched here. readServices is fetched lazily in getOrderedInactivePatches
     * and fetched again in verifyCupDb.
     */
    public InactivePatchesUtil() {
        OH = OPatchEnv.getOracleHome();
        ruChains = new ArrayList<>();
        allInactiveRus = new HashMap<>();
        deletedPatches = new HashSet<>();
        toDeleteList = new ArrayList<>();
        rwServices = IPM.INSTANCE.getRWServices();

        allOverlays = new HashMap<>();

    }

    /**
     * Builds ruChains at most once per instance. A non-empty ruChains returns at once, so print
     * and preValidation can both call this. Failure to get the read services for the current home
     * is logged and rethrown as a RuntimeException that carries only the message.
     */
    private void getOrderedInactivePatches() throws RuntimeException {
        OLogger.debug(
                "Entered InactivePatchesUtil:getOrderedInactivePatches() method...");

        if (ruChains.size() != 0) {
            return;
        }

        if (relationsMap == null) {
            if (readServices == null) {
                try {
                    readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
                } catch (Throwable e) {
                    OLogger.log(OLogger.SEVERE, e.getMessage());
                    OLogger.printStackTrace(e);
                    throw new RuntimeException(e.getMessage());
                }
            }

            // Cached in the field. verifyAfter sets it back to null so that a later build reads
            // the relations again.
            relationsMap = readServices.getRelationsMap();
        }
        // getRelationsMap can itself yield null. That is treated as fatal rather than as a home
        // with no patches.
        if (relationsMap == null) {
            throw new RuntimeException("Error: relation map is null.");
        }

        findOrderedInactivePatches(relationsMap);

        OLogger.debug(
                "Finished InactivePatchesUtil:getOrderedInactivePatches() method");
    }

    /**
     * Makes a single pass over every patch with relations and classifies it. The overlay test runs
     * first, so a patch with both overlay ids and relations never goes into a chain. Overlays are
     * only stored during the loop and are attached in updateOverlays afterwards, because the RUs
     * they point at may come later in the map's iteration order. Any error becomes a
     * RuntimeException carrying only the message.
     */
    private void findOrderedInactivePatches(
            HashMap<IPatch, NPatchRelations> relationsMap) throws RuntimeException {

        OLogger.debug(
            "Entered InactivePatchesUtil:findOrderedInactivePatches() method...");
        try {

            for (Map.Entry<IPatch, NPatchRelations> entry : relationsMap.entrySet()) {
                IPatch key = entry.getKey();

                NPatchRelations value = entry.getValue();
                Collection<String> overlays = key.getOverlaysID();

                Collection<NPatchRelation> subsets = value.getSubsets();

                // a patch with overlay ids and relations is an overlay patch
                if ((overlays != null) && (overlays.size() > 0) && (subsets != null)
                    && (subsets.size() > 0)) {
                    allOverlays.put(key, overlays);
                    continue;
                }

                // a patch with relations only is an inactive RU
                if ((subsets != null) && (subsets.size() > 0)) {
                    // The patch's subsets are passed on as the relations whose targets join the
                    // same chain.
                    processInactiveRU(key, subsets);
                    continue;
                }
                // A patch with no relations is only logged here. It reaches a chain solely as the
                // target of some inactive RU's relation, which is how the active RU ends up as a
                // chain member.
                OLogger.justlog(OLogger.INFO, "Found active RU/BP " + key.getPatchId());
            }

            updateOverlays();

        } catch (Throwable e) {
            OLogger.justlog(OLogger.SEVERE, "Failed in findOrderedInactivePatches method");
            throw new RuntimeException(e.getMessage());
        }
        OLogger.debug(
                "Finished InactivePatchesUtil:findOrderedInactivePatches() method...");

        OLogger.justlog(OLogger.INFO, "Built sorted map of inactive patches in oracle home");
    }

    /**
     * Linear search by patch id rather than by object identity, so two IPatch instances with the
     * same id count as the same member. Returns the chain that contains the patch, or null. The
     * cost grows with the total size of all chains on every call.
     */
    private TreeSet<IPatch> inChain(final IPatch ru) {
        for (TreeSet<IPatch> ts : ruChains) {
            for (IPatch p : ts) {
                if (p.getPatchId().equals(ru.getPatchId()))
                    return ts;
            }
        }
        return null;
    }

    /**
     * Collects the target (to()) of each relation in iteration order. Duplicates stay in the list,
     * but the TreeSet they are later added to drops them according to IPatch's ordering.
     */
    private List<IPatch> getSupersets(final Collection<NPatchRelation> supersets) {
        List<IPatch> result = new ArrayList<IPatch>();
        for (NPatchRelation rel : supersets) {
            IPatch superset = rel.to();
            result.add(superset);
        }
        return result;
    }

    /**
     * Puts an inactive RU and the targets of its relations into one chain. If the RU is already
     * chained, only the log runs. Otherwise each target is looked up: when a target is already
     * chained, the RU and all targets merge into that chain; when none is chained, a new chain is
     * built from the RU plus all targets. For example, RU a with targets b and f, where f is
     * already in chain (c, f), makes that chain hold a, b, c and f, and puts the ids a, b and f
     * into allInactiveRus. The active RU reached as a target is therefore stored there as well,
     * which lets updateOverlays attach overlays to it.
     */
    private void processInactiveRU(final IPatch ru,
                                   Collection<NPatchRelation> supersets) {
        // check against ruChains only
        if (inChain(ru) == null) {
            List<IPatch> pendinglist = new ArrayList<IPatch>();
            pendinglist.add(ru);
            TreeSet<IPatch> foundChain = null;

            List<IPatch> supersetsList = getSupersets(supersets);
            for (IPatch p : supersetsList) {
                TreeSet<IPatch> chain = inChain(p);

                if (chain == null) {
                    pendinglist.add(p);
                    continue;
                }
                foundChain = chain;

                // If targets match different chains, the RU and all targets are added to each
                // matched chain in turn, and foundChain ends up as the last one matched.
                foundChain.addAll(supersetsList);
                foundChain.add(ru);
                for (IPatch pp : supersetsList) {
                    allInactiveRus.put(pp.getPatchId(), pp);
                }
                allInactiveRus.put(ru.getPatchId(), ru);

            }
            // foundChain holds the chain of the last superset that matched. If any superset
            // matched, no new chain is made here.
            if (foundChain == null) { // not in any chain

                // The order inside the set comes from IPatch's ordering. The rest of the class
                // treats last() as the active RU and the other members as inactive, oldest first.
                TreeSet<IPatch> newchain = new TreeSet<IPatch>();
                newchain.addAll(pendinglist);
                ruChains.add(newchain);
                for (IPatch pp : pendinglist) {
                    allInactiveRus.put(pp.getPatchId(), pp);
                }
            }
        }
        // Logged even when the RU was already in a chain and nothing changed.
        OLogger.justlog(OLogger.INFO, "Found inactive RU/BP " + ru.getPatchId());
    }

    /**
     * Must run after the whole relations map is processed, because it looks up overlay targets in
     * allInactiveRus. Each overlay is added to the overlay list of every stored patch it is
     * applied on. Ids with no stored patch are skipped silently.
     */
    private void updateOverlays() {

        for (Map.Entry<IPatch, Collection<String>> entry : allOverlays.entrySet()) {
            IPatch key = entry.getKey();

            // ids of the patches the overlay key is applied on
            Collection<String> overlays = entry.getValue();

            for (String ov : overlays) {

                IPatch overlaying = allInactiveRus.get(ov);

                if (overlaying != null) {
                    overlaying.addOverlay(key);
                }
            }
        }
    }

    /**
     * Public listing entry point. It builds the chains if needed, then prints each chain's
     * inactive RUs followed by its active RU, each with its overlays.
     */
    public void print() {
        getOrderedInactivePatches();
        OLogger.println(
                "\nThe oracle home has the following inactive patch(es) and" +
                        " their respective overlay patches:");

        printChains(ruChains);
    }

    /**
     * For each chain, the first size - 1 members are printed as inactive and last() is printed
     * separately as active. A chain of 4 prints three inactive lines, the loop breaks before the
     * fourth member, and the active line follows. A null or empty list prints a single notice.
     */
    private void printChains(List<TreeSet<IPatch>> result) {
        if (result == null || result.size() == 0) {
            OLogger.println("\nNo Inactive RU/BP patches found in OH");
            return;
        }

        OLogger.println("\nThe number of RU chains is  " + result.size());

        int i = 1;
        for (TreeSet<IPatch> treeset : result) {

            int inactiveSize = treeset.size() - 1;
            OLogger.println("\n***** There are " + inactiveSize +
                    " inactive RU patches in chain " + i);
            for (IPatch p : treeset) {
                if (inactiveSize < 1)
                    break;
                List<IPatch> overlays = p.getOverlayList();
                OLogger.println(
                        "-Inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() +
                                ", installed on: " + p.getAppliedDate().toString() +

                                ((overlays.size() > 0 ? (", with overlays: " + listToString(overlays)) :
                                        ", with no overlays")));

                inactiveSize--;

            }
            ++i;
            // The active RU is always the last member of the set, so it is printed on its own
            // after the countdown loop.
            IPatch active = treeset.last();
            List<IPatch> ovs = active.getOverlayList();
            OLogger.println("-Active RU/BP " + active.getPatchId() + ":" + active.getDescription() +
                    ", installed on: " + active.getAppliedDate().toString() +

                    ((ovs.size() > 0 ? (", with overlays: " + listToString(ovs)) : ", with no overlays")));
        }

    }

    /**
     * Same layout as printChains, but the inactive members are split. The first inactive - keepIP
     * are labelled to be deleted and the next keepIP are labelled retained. A chain of 6 with
     * keepIP 2 has 5 inactive members: 3 to delete, 2 retained, then the active line. This relies
     * on preValidation having set keepIP and kept only chains whose delete count is at least 1.
     */
    private void printToDeleteChains(List<TreeSet<IPatch>> result) {
        if (result == null || result.size() == 0) {
            OLogger.println("\nNo Inactive RU/BP patches eligible for delete.");
            return;
        }

        int i = 1;
        for (TreeSet<IPatch> treeset : result) {

            int inactiveSize = treeset.size() - 1;
            int deletesize = inactiveSize - keepIP;
            int keepsize = keepIP;

            OLogger.println("\n***** There are " + inactiveSize +
                    " inactive RU patches in chain " + i);

            OLogger.println("\n***** " + deletesize + " inactive patches will be deleted");

            // deletesize + keepsize equals the inactive count, so both counters reach zero exactly
            // at last(). The loop prints nothing for that member, and the active line after the
            // loop covers it.
            for (IPatch p : treeset) {

                if (deletesize > 0) {

                    List<IPatch> overlays = p.getOverlayList();
                    OLogger.println(
                            "-To be deleted inactive RU/BP " + p.getPatchId() + ":" +
                                    p.getDescription() +
                                    ", installed on: " + p.getAppliedDate().toString() +

                                    ((overlays.size() > 0 ? (", with " +
                                            "overlays: " + listToString(overlays)) :
                                            ", with no overlays")));
                    deletesize--;
                }

                else if (keepsize > 0) {

                    List<IPatch> overlays = p.getOverlayList();
                    OLogger.println(
                            "-To be retained inactive RU/BP " + p.getPatchId() + ":" +
                                    p.getDescription() +
                                    ", installed on: " + p.getAppliedDate().toString() +

                                    ((overlays.size() > 0 ? (", with overlays: " +
                                            listToString(overlays)) : ", with no overlays")));
                    keepsize--;
                }
            }
            ++i;
            IPatch active = treeset.last();
            List<IPatch> ovs = active.getOverlayList();
            OLogger.println("-Active RU/BP " + active.getPatchId() + ":" + active.getDescription() +
                    ", installed on: " + active.getAppliedDate().toString() +

                    ((ovs.size() > 0 ? (", with overlays: " + listToString(ovs)) : ", with no " +
                            "overlays")));
        }

    }


    /**
     * Joins the ids with ", " and then drops the last comma, which leaves a trailing space. Ids 1
     * and 2 give "1, 2 ", and an empty list gives "".
     */
    private String listToString(final List<IPatch> list) {
        StringBuffer result = new StringBuffer();
        for (IPatch p : list) {
            result.append(p.getPatchId() + ", ");
        }

        if (result.length() > 0) {

            // delete right most comma
            int i = result.lastIndexOf(",");
            if (i != -1) {
                result.deleteCharAt(i);
            }
        }
        return result.toString();
    }

    /**
     * Entry point for deletion; with report true it stops after printing the plan. Steps run in
     * this order: validate and select chains, print, report-mode exit, user confirmation,
     * inventory backup, delete loop, verification. Nothing is changed before the backup succeeds.
     * Any failure in the delete loop or in verification triggers a restore from that backup, and
     * the method returns without rethrowing.
     */
    public void deletePatches(final boolean report) {
        OLogger.debug(
                "Entered InactivePatchesUtil:deletePatches() method...");

        // The value is the number of chains with something to delete, not a count of patches.
        int numberOfPatchesToDelete = preValidation();

        if (numberOfPatchesToDelete == 0) {
            return; //nothing to delete
        }

        printToDeleteChains(toDeleteList);

        if (report) {

            OLogger.println("\nOPatch is in report mode. " +
                    "No actual deletion happened. Reporting is done.");
            return;
        }

        // A declined confirmation returns before any backup or deletion, so the home is left
        // untouched.
        if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer())) {
            OLogger.println("\nOPatch does not delete any inactive patches on user's request.");
            return;
        }

        try {
            // If the backup fails, the run stops here with nothing deleted and no restore
            // attempted.
            saveInventoryBeforeDeleteInactivePatches();
        } catch (Exception e) {
            OLogger.justlog(OLogger.SEVERE,
                "Failed to save inventory before deleting inactive patches. Error: " +
                            e.getMessage());
            OLogger.printStackTrace(e);
            return;
        }

        try {
            for (TreeSet<IPatch> ts : toDeleteList) {
                int tsSize = ts.size();
                // A chain of 5 with keepIP 2 gives 2: the two oldest members are deleted, members
                // 3 and 4 stay inactive, and member 5 is the active RU.
                int numberToDelete = tsSize - 1 - keepIP; //Active patch + inactive to keep
                List<IPatch> keepRUs = new ArrayList<IPatch>();
    
                // Overlays that also sit on a kept RU or on the active RU must survive, so they
                // are collected before any deletion in this chain.
                Set<String> overlaysOfRetainingPatches = getOverlaysOfRetainingPatches(ts);
                // Accumulates across the chain's deleted RUs. Each deleted RU's overlay list is
                // then cleared of these entries, so verifyCupDb does not expect the retained
                // overlays to be gone.
                List<IPatch> overlayToKeep = new ArrayList<IPatch>();
                for (IPatch patch : ts) {
                    // Once the delete count is used up, the remaining members, including the
                    // active RU, are kept. This list feeds only the log line and the OUI reference
                    // cleanup.
                    if (numberToDelete < 1) {
                        keepRUs.add(patch);
                        continue;
                    }
    
                    List<IPatch> overlays = patch.getOverlayList();
                    for (IPatch overlay : overlays) {
    
                        String patchid = overlay.getPatchId();
    
                        if (deletedPatches.contains(patchid)) {
                            OLogger.justlog(OLogger.INFO, "Overlay patch: " + patchid +
                                    " was already deleted. ");
                            continue;
                        }
                        
                        if (overlaysOfRetainingPatches.contains(patchid)) {
                            OLogger.justlog(OLogger.INFO, "Overlay patch: " + patchid +
                                    " will not be deleted because it overlays a retaining patch");
                            overlayToKeep.add(overlay);
                            continue;
                        }
    
                        // Overlays are removed before the RU they sit on.
                        deletePatch(patchid);
                        OLogger.println("Deleted overlay patch: " + patchid);
    
                    } //end of overlays
    
                    // The RU itself is deleted even when some of its overlays were kept.
                    deletePatch(patch.getPatchId());
                    patch.getOverlayList().removeAll(overlayToKeep);
                    OLogger.println("Deleted RU/BP patch: " + patch.getPatchId());
    
                    numberToDelete--;
                } //end of RUs
                OLogger.justlog(OLogger.INFO, "Number of kept RUS, including active " +
                        ts.last().getPatchId() + " is " + keepRUs.size());
                // Kept RUs, including the active one, are rewritten in the inventory only in homes
                // that are neither CUP nor nextgen.
                if (!(OPatchEnv.isCUPSupported()) && !(OPatchEnv.isNextGenHome())) {

                    for (IPatch p : keepRUs) { //inactive + active
                        deleteSubsetOUIRefs(p);
                    }
                }
    
            } // end of RU chains

            //verify for deleted after
            verifyAfter(toDeleteList);
        } catch (Throwable e) {
            // Catching Throwable means any error from deletePatch, the reference cleanup or
            // verification leads to the restore. A failed restore is only logged.
            OLogger.justlog(OLogger.SEVERE, "Failed deleting inactive patches. Error: " +
                    e.getMessage());
            OLogger.printStackTrace(e);

            OLogger.println("Restoring inventory to the state before deleting...");
            try {
                restoreInventoryAfterDeleteInactivePatchesFailed();
                OLogger.println("Inventory got restored to the state before deleting.");
            } catch (Exception e1) {
                OLogger.justlog(OLogger.SEVERE, "Failed to restore inventory to the state before" +
                        " deleting inactive patches. Error: " + e1.getMessage());
                OLogger.printStackTrace(e1);
            }
            return;
        }

        OLogger.debug(
                "Finished InactivePatchesUtil:deletePatches() method...");
    }
    /**
     * Gathers the overlay ids of the members kept in a chain. It skips the first size - 1 - keepIP
     * members and collects overlays from the rest, the active RU included. With size 5 and keepIP
     * 2, members 1 and 2 are skipped and the overlays of members 3, 4 and 5 are collected.
     */
    private Set<String> getOverlaysOfRetainingPatches(TreeSet<IPatch> chain) {
        Set<String> result = new HashSet<>();
        int deletePatches = chain.size() - 1 - keepIP; //Remove active
        int count = 1;
        for (IPatch patch : chain) {
            if (count <= deletePatches) {
                count++;
                continue;
            }
            
            List<IPatch> overlays = patch.getOverlayList();
            for (IPatch p : overlays) {
                result.add(p.getPatchId());
            }
        }
        return  result;
    }
    // for non CUP, non nextgen homes
    private void deleteSubsetOUIRefs(IPatch patch) throws Exception {
        try {
            // Reloads the kept patch from the home after the deletions, then removes it, re-adds
            // it and saves, which rewrites its inventory entry. Errors are logged and rethrown so
            // that deletePatches restores the backup.
            PatchObject po = PatchObjectUtil.loadPatch(OH, patch.getPatchId());
            po.setOneOffEntryObj(po.toOneOffEntry(OH));
            rwServices.remove(po);
            rwServices.add(po);
            rwServices.saveInstallInventory();
            OLogger.justlog(OLogger.INFO, "Cleaningup OUI references is completed from Inventory");

        } catch (Exception e) {
            OLogger.justlog(OLogger.SEVERE, "Error while deleting the refs from active" +
                    " list ");
            throw e;
        }

    }

    /**
     *
     * @param toDeleteList RU chains whose oldest inactive patches were deleted
     */

    private void verifyAfter(List<TreeSet<IPatch>> toDeleteList) throws Exception {
        OLogger.justlog(OLogger.INFO,
                        "Start verifying if inactive patches got deleted successfully..");

        // Clearing these makes getOrderedInactivePatches rebuild from fresh data if it is called
        // again on this instance.
        relationsMap = null;
        ruChains = new ArrayList<>();

        try {
            // CUP homes ask the home's version info whether it is nextgen. Non-CUP homes take
            // verifyOldLegacy, which runs the same check as the DB CUP path.
            if (OPatchEnv.isCUPSupported()) {
                HomeOperationsExt homeOp = IPM.INSTANCE.getRWServices().getHomeOperations();
                boolean isNextGen = homeOp.getVersionInfo().isNextGen();
                if (isNextGen) {
                    verifyCupNextgen(toDeleteList);
                } else {
                    verifyCupDb(toDeleteList);
                }

            } else
                verifyOldLegacy(toDeleteList);
        } catch (Exception e) {
            // The message is printed and the exception rethrown, so the catch in deletePatches
            // performs the restore.
            OLogger.println("The action to delete inactive patches was failed.");
            throw e;
        }

        OLogger.justlog(OLogger.INFO,
                        "Finished verifying. The inactive patches got deleted successfully..");

    }

    /**
     * Performs no check and only logs, so verification always passes for nextgen CUP homes.
     */
    private void verifyCupNextgen(List<TreeSet<IPatch>> toDeleteList) throws Exception {
        
        OLogger.justlog(OLogger.INFO, "No verifying for nextgen FMW env for now.");
    }

    /**
     * Destroys the current read services and fetches new ones, so the inactive list reflects the
     * inventory after the deletes. For each chain, the first size - 1 - keepIP members and their
     * remaining overlays must be absent from that list. Any id still listed throws, which leads to
     * the restore. Members beyond the delete count are not checked.
     */
    private void verifyCupDb(List<TreeSet<IPatch>> toDeleteList) throws Exception {
        try {
            readServices = IPM.INSTANCE.getReadServices();
            readServices.destroy();
            readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
        } catch (Throwable e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
            OLogger.printStackTrace(e);
            throw new RuntimeException(e.getMessage());

        }
        // The ids are copied into a set for lookups and into a comma-joined string for the log.
        OneOffEntry[] inactivePatches = readServices.getInactivePatches();

        Set<String> inactiveSet = new HashSet<String>();
        StringBuffer b = new StringBuffer();

        for (OneOffEntry e : inactivePatches) {
            inactiveSet.add(e.getPatchID());
            b.append(e.getPatchID() + ",");
        }
        OLogger.justlog(OLogger.INFO, "list of inactive patches after delete:" + b.toString());


        for (TreeSet<IPatch> ts : toDeleteList) {
            int tsSize = ts.size();
            int numberToDelete = tsSize - 1 - keepIP; //Active patch + inactive to keep
            for (IPatch p : ts) {
                if (numberToDelete < 1) {
                    break;
                }
                if (inactiveSet.contains(p.getPatchId()))
                    throw new Exception("Failed to verify that patch " +
                                        p.getPatchId() + " really got deleted.");

                // This list no longer holds overlays that were retained, because deletePatches
                // removed them after deleting the RU.
                List<IPatch> overlays = p.getOverlayList();
                for (IPatch ov : overlays) {
                    if (inactiveSet.contains(ov.getPatchId()))
                        throw new Exception("Failed to verify that patch " +
                                            ov.getPatchId() + " really got deleted.");
                }

                numberToDelete--;
            }
        }

        OLogger.justlog(OLogger.INFO, "Verifying of delete inactive patches in" +
                " DB CUP env was completed.");
    }

    /**
     * Legacy non-CUP homes reuse the DB CUP check unchanged.
     */
    private void verifyOldLegacy(List<TreeSet<IPatch>> toDeleteList) throws Exception {
        verifyCupDb(toDeleteList);
    }

    // validate that the proposed delete operation is allowed,
    // that OPatch has all the info it needs to proceed with the delete operation
    // then collect the RU chains containing
    // inactive patches to be deleted (if any)
    // and return the number of such chains
    // return 0 means there is nothing to delete
    private int preValidation() {
        // Chains must exist before selection. A failure while building them propagates as a
        // RuntimeException out of deletePatches, before any backup is made.
        getOrderedInactivePatches();
        // not supported for 11.2 and 12.1 OUI based homes
        String ouiversion = OUIVersion.getOUIVersion();
        OLogger.justlog(OLogger.INFO, "OUI Version:" + ouiversion);
        // Substring match on the version text, so any version string containing 11.2 or 12.1 is
        // refused. A null version passes this check.
        if (null != ouiversion && (ouiversion.contains("11.2") || ouiversion.contains("12.1"))) {
            OLogger.println(
                    "This Delete Inactive patches feature is not supported for " +
                            ouiversion + " OUI based homes");
            return 0;
        }

        // Only non-CUP nextgen homes are refused here. Non-CUP homes that are not nextgen go on
        // and later get the OUI reference cleanup.
        if ( !(OPatchEnv.isCUPSupported()) && OPatchEnv.isNextGenHome()) {
            OLogger.println(
                    "Delete inactive patches operation is not supported for old, non-cup nextgen home.");

            return 0;
        }

        // Make sure retain_inactive_patches in opatch.properties is >= 1
        try {
            // A parse failure and a value below 1 both return 0, so deletion never runs with
            // keepIP unset or zero.
            keepIP = OPatchEnv.getInactivePatchesKeep();
        } catch (Exception e) {
            OLogger.println(
                "Error: failed to get the value of RETAIN_INACTIVE_PATCHES in " +
                    "config file. " + e.toString());
            OLogger.println(
                    "The value of RETAIN_INACTIVE_PATCHES in config must be an integer greater than 0.");
            OLogger.printStackTrace(e);
            return 0;
        }

        if (keepIP < 1) {
            OLogger.println("Warning: The value of parameter RETAIN_INACTIVE_PATCHES set to " +
                    keepIP + " is not supported");
            OLogger.println(
                    "Please update the value of RETAIN_INACTIVE_PATCHES in OPatch config file " +
                            "OPatch/config/opatch.properties");
            OLogger.println("OPatch does not delete any inactive patches.");
            return 0;
        }

        for (TreeSet<IPatch> ts : ruChains) {
            int tsSize = ts.size();
            IPatch activePatch = ts.last();
            String actId = activePatch.getPatchId();
            String desc = activePatch.getDescription();

            // Only logs. The skip decision is the next check, which, with keepIP at least 1, also
            // excludes every chain smaller than 3.
            if (tsSize < 3) {
                OLogger.justlog(OLogger.INFO, "The chain of active patch " + actId + ":" + desc +
                        " has only " + (tsSize - 1) +
                        " inactive patches. No inactive RU is eligible for delete.");
            }

            // Equivalent to a delete count of size - 1 - keepIP below 1. Size 3 with keepIP 2
            // gives 1 < 2 and is skipped; size 4 with keepIP 2 gives 2 and is kept with 1 RU to
            // delete.
            if (tsSize - keepIP < 2) {
                OLogger.justlog(OLogger.INFO, "The chain of active patch " + actId + ":" + desc +
                        " has only " + (tsSize - 1) + " " +
                        "inactive patches, and number of RUs to keep is " + keepIP +
                        ", therefore no inactive RU is eligible for delete.");
                continue;
            }

            int numberToDelete = tsSize - 1 - keepIP; //Active patch + inactive to keep

            OLogger.justlog(OLogger.INFO, "The chain of active patch " + actId + ":" + desc +
                    " will have " + numberToDelete + " RUs to be deleted");
            toDeleteList.add(ts);
        }

        // An empty selection prints the warning, and the returned 0 makes deletePatches stop.
        if (toDeleteList.size() < 1) {
            OLogger.println(
                    "Warning: No inactive RU is eligible for delete. See log file for more details");
        }

        return toDeleteList.size();
    }
    
    /**
     * Copies the inventory files that the delete changes into
     * .patch_storage/backup_delete_inactive/<timestamp>/inventory under the home, and records that
     * path in backupPath for the restore. comps.xml and oneoffs must exist, or the copy throws and
     * deletion is not attempted. oui-patch.xml, registry.xml and patches are copied only when
     * present.
     */
    private void saveInventoryBeforeDeleteInactivePatches() throws Exception {

        // The timestamp, to the second, names the session directory for this run.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String deleteSessionID = sdf.format(Calendar.getInstance().getTime());

        String backup = OH + File.separator + ".patch_storage" + File.separator + "backup_delete_inactive" + File.separator + deleteSessionID + File.separator + "inventory";
        backupPath = Paths.get(backup);

        //create the backup dir
        Path p1 = Paths.get(OH, ".patch_storage", "backup_delete_inactive");
        if (!Files.exists(p1)) {
            // Only the backup_delete_inactive level is created when missing. createDirectory needs
            // .patch_storage to exist already.
            Files.createDirectory(p1);
        }
        Path p2 = Paths.get(p1.toString(), deleteSessionID);
        // createDirectory throws if the session directory already exists, which aborts the backup.
        Files.createDirectory(p2);


        Files.createDirectory(backupPath);


        //ContentsXML
        Path contentsXMLPath = Paths.get(backup, "ContentsXML");
        Files.createDirectory(contentsXMLPath);

        String source = OH + File.separator + "inventory";
        String compsxml = "ContentsXML" + File.separator + "comps.xml";
        Path s = Paths.get(source, compsxml);
        Path d = Paths.get(backup, compsxml);
        // No copy options are given, so the copy throws if comps.xml is absent or the target
        // already exists.
        Files.copy(s, d);
        OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up.");

        String ouipatchxml = "ContentsXML" + File.separator + "oui-patch.xml";
        // Handle case where oui-patch file does not exist
        s = Paths.get(source, ouipatchxml);
        if (Files.exists(s)) { // copy it
            d = Paths.get(backup, ouipatchxml);
            Files.copy(s, d);
            OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up.");
        }

        String registryxml = "registry.xml";
        // Handle case where registry.xml does not exist
        s = Paths.get(source, registryxml);

        if (Files.exists(s)) { // back it up

            d = Paths.get(backup, registryxml);
            Files.copy(s, d);
            OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up.");
        }
        
        String patches = "patches";
        s = Paths.get(source, patches);
        if (Files.exists(s)) {
            // back it up

            d = Paths.get(backup, patches);
            copyDirResursive(s, d);
            OLogger.justlog(OLogger.INFO, "Directory " + s.toString() + " has been backed up.");

        }
        
        String oneoffs = "oneoffs";
        s = Paths.get(source, oneoffs);
        // back it up

        d = Paths.get(backup, oneoffs);
        // oneoffs is copied without an existence check, and copyDirResursive throws if it is
        // missing.
        copyDirResursive(s, d);
        OLogger.justlog(OLogger.INFO, "Directory " + s.toString() + " has been backed up.");
    }
    
    /**
     * Copies a tree. dest is created when absent (its parent must exist), subdirectories are
     * copied by recursion, and files overwrite targets of the same name. A missing source throws
     * with an inventory message, and copy errors are logged and rethrown.
     */
    private void copyDirResursive (Path source, Path dest) throws Exception {
        if (!Files.exists(source)) {
            throw new Exception("Oracle home is invalid. The inventory does not exist.");
        }
       
        if (!Files.exists(dest)) {
            // create it

            Files.createDirectory(dest);
        }
        try {
            DirectoryStream<Path> stream = Files.newDirectoryStream(source);
            for (Path lfiles : stream) {
                if (Files.isDirectory(lfiles)) {

                    Path newPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    copyDirResursive(lfiles, newPath);
                } else {
            
                    Path destPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    Files.copy(lfiles, destPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }

        } catch (Exception e) {
            OLogger.justlog(OLogger.SEVERE, "Failed to copy from path " + source.toString() + " to path " + dest.toString());
            throw e;
        }
    }

    /**
     * Copies the backup back over the inventory: comps.xml is required, oui-patch.xml,
     * registry.xml and patches are copied back when present, and oneoffs always is. Directory
     * copies overwrite files of the same name and add missing ones; they delete nothing. A null or
     * missing backupPath throws.
     */
    private void restoreInventoryAfterDeleteInactivePatchesFailed() throws Exception {
        if (backupPath != null && Files.exists(backupPath)) {
            Path contentsXml = Paths.get(backupPath.toString(), "ContentsXML");
            if (!Files.exists(contentsXml)) {
                throw new Exception("Failed to restore. Backup directory ContentsXML for " +
                                    "restore does not exist.");
            }        
             //comps.xml
            Path compsxml = Paths.get(contentsXml.toString(), "comps.xml");
            
            Path destCompsxml = Paths.get(OH,  "inventory", "ContentsXML", "comps.xml");
            Files.copy (compsxml, destCompsxml, StandardCopyOption.REPLACE_EXISTING);
            OLogger.justlog(OLogger.INFO, "File " + destCompsxml.toString() +
                            " has been restored.");
            
            //oui-patch.xml
            Path ouipatchxml = Paths.get(contentsXml.toString(), "oui-patch.xml");
            
            if (Files.exists(ouipatchxml)) {
                Path destOuipatchxml = Paths.get(OH,  "inventory", "ContentsXML", "oui-patch.xml");
                Files.copy (ouipatchxml, destOuipatchxml, StandardCopyOption.REPLACE_EXISTING);
                OLogger.justlog(OLogger.INFO, "File " + destOuipatchxml.toString() +
                                " has been restored.");

            }
            
        } else {
            throw new Exception(
                    "Failed to restore. Backup for restore does not exist.");
        }
        
        //registry.xml
        Path registryxml = Paths.get(backupPath.toString(), "registry.xml");
        if (Files.exists(registryxml)) {
            Path destRegistryxml = Paths.get(OH,  "inventory", "registry.xml");
            Files.copy (registryxml, destRegistryxml, StandardCopyOption.REPLACE_EXISTING);
            OLogger.justlog(OLogger.INFO, "File " + destRegistryxml.toString() +
                            " has been restored.");

        } 
        
        //patches folder
        Path patchesDir = Paths.get(backupPath.toString(), "patches");
        if (Files.exists(patchesDir) || Files.isDirectory(patchesDir)) {
            Path destPatches = Paths.get(OH,  "inventory", "patches");
            copyDirResursive(patchesDir, destPatches);
            OLogger.justlog(OLogger.INFO, "Directory " + destPatches.toString() +
                            " has been restored.");

        }
        
        // oneoffs folder
        Path oneoffs = Paths.get(backupPath.toString(), "oneoffs");
        Path destOneoffs = Paths.get(OH,  "inventory", "oneoffs");
        copyDirResursive(oneoffs, destOneoffs);
        OLogger.justlog(OLogger.INFO, "Directory " + destOneoffs.toString() + " has been restored.");

    }
    /**
     * Removes one patch in three steps: its inventory entry, its oneoffs location, then its patch
     * storage directory. The patch object is loaded first and also supplies the cooked id used for
     * the storage path. The id is recorded in deletedPatches only after all steps succeed, and a
     * repeat call for a recorded id returns early.
     */
    private void deletePatch(String patchid) throws Throwable{
        OLogger.debug("Entered InactivePatchesUtil:deletePatch() method...");
        
        if (deletedPatches.contains(patchid)) {
            OLogger.justlog(OLogger.INFO, "Patch: " + patchid + " was already deleted. ");
            return;
        }
        PatchObject patchObject = PatchObjectUtil.loadPatch(OPatchEnv.getOracleHome(), patchid);
        patchObject.setOneOffEntryObj(patchObject.toOneOffEntry(OPatchEnv.getOracleHome()));   
        
        try {
            deleteInactivePatchFromInventory(patchObject);
            String patch_in_oneoffs = OPatchEnv.getPatchFilemapInfoLoc(OPatchEnv.getOracleHome(), 
                    patchid);
            try {
                OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs + 
                        " in inventory/oneoffs.");
                deleteDirResursive(patch_in_oneoffs);
                OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs + 
                        " in inventory/oneoffs is done.");
            } catch (Exception e) {
                // On Windows a failed oneoffs removal is logged and the remaining steps still run.
                // On other platforms it aborts this delete and the error propagates.
                if (OPatchEnv.isWindows()) {
                    // failing to delete these files is tolerated on Windows
                    OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs + 
                            " in inventory/oneoffs failed in windows. This behavior is acceptable " +
                            "for now and it wont affect Opatch functionality.");
                } else {
                    throw e;
                }
                
            }
            String cookedPatchId = patchObject.getCookedPatchID();
            String patch_loc = OPatchEnv.getPatchStorageDirectoryPath(OPatchEnv.getOracleHome(),
                    cookedPatchId); // patch storage
            OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_loc + " in patch storage.");
            // The storage path comes from the cooked id, not the plain patch id.
            OPatchSessionHelper.deleteRecurse(patch_loc);
            OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_loc + " in patch storage done.");
            deletedPatches.add(patchid);

        } catch (Throwable e) {
            OLogger.println("Failed to delete inactive patch " + patchid);
           throw e;
        }
        OLogger.debug(
            "Finished InactivePatchesUtil:deletePatch() method...");
    }

    /**
     * Removes the patch from the inventory and saves at once, per patch rather than per run, then
     * resets the home operation lock. The environment flag is set before the removal call.
     */
    private void deleteInactivePatchFromInventory(PatchObject patchObject) throws Throwable{
        String patchid = patchObject.getPatchID();
        OLogger.justlog(OLogger.INFO, "Deleting patch " + patchid + " from inventory.");
        OPatchEnv.setDeleteInactivePatches(true);
        rwServices.remove(patchObject);
        rwServices.saveInstallInventory();
        rwServices.closeHomeOpResetLock();
        OLogger.justlog(OLogger.INFO, "Deleting patch " + patchid + " from inventory is done.");
    }

    /**
     * Deletes a file, or a directory tree depth first. Null, empty or missing paths are logged and
     * ignored, so a patch with no oneoffs location is not an error. Any failure is logged and
     * rethrown up through each recursion level.
     */
    private void deleteDirResursive(String dir) throws Exception {
        OLogger.debug("Entering deleteDirResursive method");
        if (dir == null || dir.length() == 0 || dir.equals("")) {
            OLogger.justlog(OLogger.INFO, "Directory " + dir + " is not valid. Ignored deleting");
            return;
        }
        
        Path dirPath = Paths.get(dir);
        if (!Files.exists(dirPath)) {
            OLogger.justlog(OLogger.INFO, "Directory " + dir + " does not exist. Ignored deleting");
            return;
        }
        
        StringBuffer tmpSb = new StringBuffer();
        if (!Files.isDirectory(dirPath)) {
            // dir is a file, just delete
            try {
                Files.deleteIfExists(dirPath);
                OLogger.justlog(OLogger.INFO, "File " + dir + " has been deleted");
            } catch (Exception e) {
                OLogger.justlog(OLogger.SEVERE, "Failed to delete file " + dir +
                                " , error " + e.getMessage());
                throw e;
            }
        } else {
            // dir is a folder, delete recursively
            try {
                // try-with-resources closes the stream before the directory itself is deleted.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath)) {
                for (Path lfiles : stream) {

                    tmpSb = new StringBuffer(dir);
                    tmpSb.append(File.separator);
                    tmpSb.append(lfiles.getFileName().toString());
                    deleteDirResursive(tmpSb.toString());
                }
                }

                // The directory is removed only after its contents are gone; a failed child
                // removal propagates the error.
                Files.deleteIfExists(dirPath);
                OLogger.justlog(OLogger.INFO, "Directory " + dir + " has been deleted");
            } catch (Exception e) {
                OLogger.justlog(OLogger.SEVERE, "Failed to delete file " + dir +
                        " , error " + e.getMessage());
                throw e;
            }
        }
        OLogger.debug("Exited deleteDirResursive method");
    }
}
