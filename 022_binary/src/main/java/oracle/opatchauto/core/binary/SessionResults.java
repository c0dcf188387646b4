package oracle.opatchauto.core.binary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.PatchObject;
import oracle.opatch.Platform;
import oracle.opatch.opatchsdk.OPatchPatch;

/**
 * The results of the patches of a session, in the order they were added.
 */
public class SessionResults {

    /**
     * Kept in insertion order with duplicates, and the summary prints in this order.
     */
    private ArrayList<PatchResult> results = new ArrayList<PatchResult>();
    /** Ids of the installed patches that were rolled back automatically (their fixes come with the new ones). */
    private ArrayList<String> autoRollbackPatches = new ArrayList<String>();

    public void addPatchResult(PatchResult result) {
        results.add(result);
    }

    public void addPatchResults(List<PatchResult> patchResults) {
        results.addAll(patchResults);
    }

    /**
     * Returns the live list, so a caller's changes alter these results.
     */
    public ArrayList<PatchResult> getAllResults() {
        return results;
    }

    /**
     * The results whose result is SUCCESS.
     */
    public ArrayList<PatchResult> getSuccessfulPatches() {
        // Builds a new list on each call. A result still null is never counted as a success.
        ArrayList<PatchResult> successful = new ArrayList<PatchResult>();
        for (PatchResult result : results) {
            if (PatchResult.SUCCESS.equals(result.getResult())) {
                successful.add(result);
            }
        }
        return successful;
    }

    /** The results of one status. */
    private ArrayList<PatchResult> getPatches(String status) {
        ArrayList<PatchResult> list = new ArrayList<PatchResult>();
        for (PatchResult result : results) {
            // The status is on the left, so a null result is skipped; the status itself must not
            // be null.
            if (status.equals(result.getResult())) {
                list.add(result);
            }
        }
        return list;
    }

    public void addAutoRollbackPatch(String patchId) {
        autoRollbackPatches.add(patchId);
    }

    /**
     * Returns the live list, as getAllResults does.
     */
    public ArrayList<String> getAutoRollbackPaches() {
        return autoRollbackPatches;
    }

    /** The patches applied (or rolled back) successfully, by id and location. */
    public ArrayList<OPatchPatchInfo> collectSuccessfulPatchList() {
        ArrayList<OPatchPatchInfo> list = new ArrayList<OPatchPatchInfo>();
        for (PatchResult result : getSuccessfulPatches()) {
            OPatchPatchInfo info = new OPatchPatchInfo();
            info.setPatchID(result.getPatchID());
            info.setPatchLocation(result.getPatchLocn());
            // The metadata may overwrite the ID taken from the result. When the location cannot be
            // read, that ID stays.
            readPatchMetadata(info, info.getPatchLocation());
            list.add(info);
        }
        return list;
    }

    /** Fills in what the patch at the location says of itself: id, unique id, rolling, SQL, platforms. */
    public static void readPatchMetadata(OPatchPatchInfo info, String location) {
        try {
            // For a location holding several patches, each pass overwrites the info, so the last
            // patch's values win.
            for (OPatchPatch patch : OPatchPatch.getPatchesNoSymbolResolve(location)) {
                PatchObject po = patch.getPo();
                info.setPatchID(patch.getPatchId());
                info.setUniquePatchID(patch.getOneOffEntry().getPSENumber());
                info.setRollingPatch(po.isRolling());
                info.setSQLPatch(po.isSqlPatch());
                List<String> platforms = new ArrayList<String>();
                for (Platform platform : po.getPlatforms()) {
                    platforms.add(platform.getID());
                }
                info.setSupportedPlatForms(platforms);
            }
        } catch (OPatchException e) {
            // a location that is no patch (an id-based rollback) keeps the id alone; its caller reads
            // the installed copy in the home's inventory
        }
    }

    /** The patches the analysis found applicable. */
    public List<OPatchPatchInfo> getAnalyzedOpatchPatchList() {
        // The same list as collectSuccessfulPatchList, with the metadata read from disk again on
        // each call.
        return collectSuccessfulPatchList();
    }

    /** One block per result: the patch, its status, the reason and the log. */
    public String collectSessionSummary() {
        return summary(results);
    }

    /** The blocks of the failed patches only. */
    public String collectFailSummary() {
        return summary(getPatches(PatchResult.FAILED));
    }

    private static String summary(List<PatchResult> list) {
        StringBuilder sb = new StringBuilder();
        for (PatchResult result : list) {
            // An ID-based result is shown by its ID, any other by its location.
            sb.append("Patch: ").append(result.isPatchIDbased() ? result.getPatchID() : result.getPatchLocn()).append("\n");
            sb.append("Status: ").append(result.getResult()).append("\n");
            if (result.getReason() != null && result.getReason().length() > 0) {
                sb.append("Reason: ").append(result.getReason()).append("\n");
            }
            if (result.getLogLocn() != null && result.getLogLocn().length() > 0) {
                sb.append("Log: ").append(result.getLogLocn()).append("\n");
            }
        }
        return sb.toString();
    }

    /** Writes the results, as readExternal reads them back. */
    public void writeExternal(ObjectOutputStream out) throws IOException {
        // readExternal reads in this order, so results must be written before the auto-rollback
        // IDs. PatchResult is Serializable, so the list can be written whole.
        out.writeObject(results);
        out.writeObject(autoRollbackPatches);
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Replaces the current contents instead of merging them. The casts are unchecked, so a
        // stream of other types fails only when the elements are used.
        results = (ArrayList<PatchResult>) in.readObject();
        autoRollbackPatches = (ArrayList<String>) in.readObject();
    }
}
