/*
 * Turns the outcome of an inter-patch conflict check, read from the ConflictMatrixOutput and
 * CheckConflictAdapter held by NApplyData, into console and log messages, and on failure into
 * exceptions after setting an error code on the state manager. processFailMessage handles a failed
 * check. processSucceedUI prints the conflict details and then calls processNotNeedUI before
 * processAutoRollbackUI. processDuplicateUI and processFailUI report duplicates and patches to be
 * merged separately. The only shared state is the static comparator, which orders every ID list
 * before it is printed.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.CheckConflictAdapter;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqSet;

public final class ConflictReporter
{
    /**
     * <p>
     * The comparator for sorting patch entries. The OneOffEntry will sort by
     * the length of its ID ASC, then by the ID itself.
     * </p>
     */
    private static Comparator<OneOffEntry> sortComparator = new Comparator<OneOffEntry>() {
        @Override
        public int compare(OneOffEntry o1, OneOffEntry o2) {
            int len1 = o1.getID().length();
            int len2 = o2.getID().length();
            
            if (len1 < len2) {
                return -1;
            } else if (len1 > len2){
                return 1;
            }

            // Only reached for equal lengths, so here the lexicographic order matches the numeric
            // order for digit IDs, e.g. "123" before "124".
            return o1.getID().compareTo(o2.getID());
        }
    };

    /**
     * <p>
     * This is the main switch method for a failed conflict check. It always
     * ends by throwing an exception.
     * </p>
     *
     * @param data
     *            The NApplyData.
     * @throws PrereqFailedException 
     */
    public static void processFailMessage(NApplyData data)
    {
        ConflictMatrixOutput output = data.getInterOutput();
        // Read up front but used only in the ignore-conflict branch below.
        OneOffEntry[] patchesCanGo = output.getListOfPatchesThatCanGoNow();
        CheckConflictAdapter adapter = data.getCheckConflictAdapter();

        // A status other than conflict means the check failed for another reason, so the adapter's
        // own error message is thrown and no error code is set here.
        if (!adapter.isConflictStatusCode())
        {
            OLogger.println("");
            throw new RuntimeException(adapter.getPrereqErrorMessage());
        }

        // A hot patch among the patches to be merged ends processing with error code 66 and a
        // PrereqFailedException instead of a RuntimeException; the same PrereqSet is rebuilt to
        // get the IDs for the warning.
        if (OPatchSessionHelper.hasHotPatch(new PrereqSet(data.getInterOutput()
                .getListOfPatchesToBeMerged())))
        {
            OLogger.warn("OUI-67281", new Object[] { OPatchSessionHelper
                    .getHotPatchIDs(new PrereqSet(data.getInterOutput()
                            .getListOfPatchesToBeMerged())) });
            OPatchStateManagerFactory.getInstance().setErrorCode(66);
            PrereqFailedException re  = new PrereqFailedException(
            "Some Online Patch(es) has conflicts.");
            throw re;
        }

        if (OPatchEnv.isIgnoreConflict())
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(66);
            if (patchesCanGo.length == 0)
            {
                String msg = "After skipping conflicting patches, there is no patch to apply.";
                throw new RuntimeException(msg);
            }
        }

        String msg = "Inter-conflict checking failed in apply incoming patches";
        OPatchStateManagerFactory.getInstance().setErrorCode(218);
        throw new RuntimeException(msg);
    }


    /**
     * Splits the not-needed patches into categories and prints one block per category; it prints
     * nothing at all unless the not-needed list is non-empty, even when the adapter lists have
     * entries, and it throws when subset PSU train entries exist.
     */
    private static void processNotNeedUI(NApplyData data, CheckConflictAdapter adapter)
    {
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] notNeeds = output.getListOfPatchesNotNeeded();
        ArrayList<OneOffEntry> skipConflicts = adapter.getSkipConflicts();
        ArrayList<OneOffEntry> skipConflictsToComposite = adapter.getSkipConflictToComposite();
        ArrayList<OneOffEntry> duplicates = adapter.getDuplicates();
        ArrayList<OneOffEntry> subsetOfBigPoh = adapter.getSubsetOfBigPoh();
        ArrayList<OneOffEntry> others = new ArrayList<OneOffEntry>();
        ArrayList<OneOffEntry> composites = new ArrayList<OneOffEntry>();
        ArrayList<OneOffEntry> subsetPSUTrain = adapter.getSubsetPSUTrain();
        OneOffEntry[] conflicts = output.getListOfPatchesToBeMerged();

        // if the patch is not required
        if (notNeeds.length > 0)
        {
            StringBuffer notNeedBuff = new StringBuffer(4096);

            // Patches already held in the skip, duplicate, big-POH subset or composite-skip lists
            // are left out here, so each patch is printed in at most one of the "others" or
            // composite blocks; duplicates are reported by processDuplicateUI.
            for (OneOffEntry notNeed : notNeeds)
            {
                if (skipConflicts.contains(notNeed))
                {
                    continue;
                }
                if (duplicates.contains(notNeed))
                {
                    continue;
                }
                if (subsetOfBigPoh.contains(notNeed))
                {
                    continue;
                }
                if (skipConflictsToComposite.contains(notNeed))
                {
                    continue;
                }

                if (notNeed.getIsComposite())
                {
                    composites.add(notNeed);
                }
                else
                {
                    others.add(notNeed);
                }
            }
            // Both lists must be non-empty; the conflicting IDs are joined with a three-space
            // prefix each, e.g. 101 and 202 give "   101   202", and passed to the OUI-67301
            // warning.
            if (skipConflicts.size() > 0 && conflicts.length > 0)
            {
                // Collections.sort reorders the list object returned by the adapter itself.
                Collections.sort(skipConflicts, sortComparator);
                for (OneOffEntry oneOff : conflicts)
                {
                    notNeedBuff.append("   ");
                    notNeedBuff.append(oneOff.getID());
                }
                OLogger.warn("OUI-67301", new Object[]
                { notNeedBuff.toString() });

                // The one buffer is reused for every message, so each block must reset its length
                // before appending.
                notNeedBuff.setLength(0);
                notNeedBuff.append("OPatch found that the following patch(es) are not required.\n");
                notNeedBuff.append("Conflict detected and skipped:\n");
                notNeedBuff.append(" [ ");
                for (OneOffEntry skip : skipConflicts)
                {
                    notNeedBuff.append(skip.getID()).append(" ");
                }
                notNeedBuff.append("]\n");
                OLogger.println(notNeedBuff.toString());
            }
            
            // Unlike the block above, this one does not require conflicts to be non-empty; with no
            // conflicts the OUI-67301 warning gets an empty string.
            if (skipConflictsToComposite.size() > 0)
            {                
                Collections.sort(skipConflictsToComposite, sortComparator);
                notNeedBuff.setLength(0);
                for (OneOffEntry oneOff : conflicts)
                {
                    notNeedBuff.append("   ");
                    notNeedBuff.append(oneOff.getID());
                }
                OLogger.warn("OUI-67301", new Object[]
                { notNeedBuff.toString() });

                notNeedBuff.setLength(0);
                notNeedBuff.append("OPatch found that the following patch(es) are skipped because conflict with existing composite patch in oracle home.\n");
                notNeedBuff.append("Conflict detected and skipped:\n");
                notNeedBuff.append(" [ ");
                for (OneOffEntry skip : skipConflictsToComposite)
                {
                    notNeedBuff.append(skip.getID()).append(" ");
                }
                notNeedBuff.append("]\n");
                OLogger.println(notNeedBuff.toString());
            }
            
            // Patches left after the filters that are not composite are reported as subsets of the
            // home or of the given list.
            if (others.size() > 0)
            {

                Collections.sort(others, sortComparator);

                notNeedBuff.setLength(0);
                notNeedBuff.append("OPatch found that the following patch(es) are not required.\n");
                notNeedBuff.append("They are either subset of the patches in Oracle Home (or) subset of the patches in the given list:\n");
                notNeedBuff.append(" [ ");
                for (OneOffEntry oneOff : others)
                {
                    notNeedBuff.append(oneOff.getID()).append(" ");
                }
                notNeedBuff.append("]\n");
                OLogger.println(notNeedBuff.toString());
            }

            if (subsetOfBigPoh.size() > 0)
            {
                Collections.sort(subsetOfBigPoh, sortComparator);

                notNeedBuff.setLength(0);
                notNeedBuff.append("OPatch found that the following patch(es) are not required.\n");
                notNeedBuff.append("Conflict detected and the total bug fixes of the them are subset of patches in Oracle Home:\n");

                notNeedBuff.append(" [ ");
                for (OneOffEntry oneOff : subsetOfBigPoh)
                {
                    notNeedBuff.append(oneOff.getID()).append(" ");
                }
                notNeedBuff.append("]\n");
                OLogger.println(notNeedBuff.toString());
            }

            // The composite message is held back when subset PSU train entries exist, because that
            // case throws below instead.
            if (composites.size() > 0 && subsetPSUTrain.size() == 0)
            {
                notNeedBuff.setLength(0);
                notNeedBuff.append("OPatch found that the following patches are not required.\n");
                notNeedBuff.append("All of the constituents of the composite patch [ ");
                for (OneOffEntry comp : composites)
                {
                    notNeedBuff.append(comp.getID()).append(" ");
                }
                notNeedBuff.append("] are already installed in the Oracle Home.\n");
                OLogger.println(notNeedBuff.toString());
            }
            if (subsetPSUTrain.size() > 0 )
            {
                notNeedBuff.setLength(0);
                notNeedBuff.append("\nOPatch found that the following patches [ ");
                for (OneOffEntry comp : subsetPSUTrain)
                {
                    notNeedBuff.append(comp.getID()).append(" ");
                }
                notNeedBuff.append("] cannot be installed because there is already an Overriding Cumulative Patch Bundle installed in Oracle Home.\n");
                // The exception is thrown only after all the earlier blocks have printed, and it
                // prevents processSucceedUI from reaching processAutoRollbackUI.
                throw new RuntimeException(notNeedBuff.toString());
            }
        }
    }

    /**
     * Returns silently when nothing needs rolling back; otherwise it prints the superset block if
     * any, and always ends with the OUI-67303 warning listing every patch to be rolled back.
     */
    private static void processAutoRollbackUI(NApplyData data, CheckConflictAdapter adapter)
    {
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] patchesToBeRollback = output.getListOfPatchesThatNeedToBeRollback();
        ArrayList<OneOffEntry> subsetOfBigPi = adapter.getSubsetOfBigPi();

        //check patchesToBeRollback
        if (patchesToBeRollback.length == 0)
        {
            return;
        }

        StringBuffer autoROllbackbuff = new StringBuffer(4096);

        // Lists the patches that are rolled back because the incoming patches' bug fixes are a
        // superset of theirs; the list is sorted in place first.
        if (subsetOfBigPi.size() > 0)
        {
            // sort format according to the length ASC
            java.util.Collections.sort(subsetOfBigPi, sortComparator);

            autoROllbackbuff.append("OPatch found that the following patches will be rolled back.\n");
            autoROllbackbuff.append("Conflict detected and the total bug fixes of incoming patches are superset of patches in Oracle Home:\n");
            autoROllbackbuff.append(" [ ");
            for (OneOffEntry oneoff : subsetOfBigPi)
            {
                autoROllbackbuff.append(oneoff.getID()).append(" ");
            }
            autoROllbackbuff.append("]\n");
            OLogger.println(autoROllbackbuff.toString());
        }

        // Clears the superset message so the buffer can be rebuilt as the three-space-prefixed
        // rollback ID list used by the final warning.
        autoROllbackbuff.setLength(0);
        for (int i = 0; i < patchesToBeRollback.length; i++)
        {
            autoROllbackbuff.append("   ");
            autoROllbackbuff.append(patchesToBeRollback[i].getID());
        }

        // Only when the rules say auto-rollback should not be switched on for this Oracle home are
        // the rollback patches that cannot go now reported with OUI-67328.
        if (!Rules.shouldSwitchONAutoRollback(OPatchEnv.getOracleHome()))
        {
            OneOffEntry[] patchesCanGo = output.getListOfPatchesThatCanGoNow();
            PrereqSet patchesCanGoSet = new PrereqSet(patchesCanGo);
            PrereqSet patchesRollSet = new PrereqSet(patchesToBeRollback);
            // keep only the rollback patches that can also go now
            patchesCanGoSet.retain(patchesRollSet);
            PrereqSet tmpSet = patchesRollSet.delete(patchesCanGoSet);
            // tmpSet holds the rollback patches that cannot go now
            StringBuffer sBuff = new StringBuffer();
            if (tmpSet.size() > 0)
            {
                for (int i = 0; i < tmpSet.size(); i++)
                {
                    sBuff.append("   ");
                    String id = tmpSet.getElement(i).getID();
                    sBuff.append(id);
                }

                // The debug line is logged on its own and does not include the IDs collected in
                // sBuff.
                StringBuffer dBuff = new StringBuffer(" has auto-rollback due to superset-subset but we are not doing it.");
                dBuff.append("\nfor non-identical patches.");
                OLogger.debug(dBuff);
                OLogger.warn("OUI-67328", new Object[]
                        { sBuff.toString() });
            }
        }
        // Issued whether or not the rule branch above ran.
        OLogger.warn("OUI-67303", new Object[]
        { autoROllbackbuff.toString() });
    }

    /**
     * <p>
     * This is the switch method to handle the success path for conflict check
     * and decide to proceed or not.
     * </p>
     *
     * @param data
     *            The NApplyData.
     */
    public static void processSucceedUI(NApplyData data, boolean checkAgain)
    {
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] patchesNotNeed = output.getListOfPatchesNotNeeded();
        OneOffEntry[] patchesToBeRollback = output.getListOfPatchesThatNeedToBeRollback();
        OneOffEntry[] patchesCanGo = output.getListOfPatchesThatCanGoNow();

        if ((patchesToBeRollback.length > 0) || (patchesNotNeed.length > 0))
        {
            // The details are printed only when checkAgain is false and something is to be rolled
            // back or is not needed, so a repeated check does not print them twice.
            if (!checkAgain)
            {
                String msg = output.getConflictDetailsString();
                OLogger.println(msg);
                OLogger.println("");
            }
        }

        // The order matters: processNotNeedUI can throw on a subset PSU train, and then the
        // rollback messages and the final check are skipped.
        processNotNeedUI(data, data.getCheckConflictAdapter());
        processAutoRollbackUI(data, data.getCheckConflictAdapter());

        // Without ignore-conflict, an empty can-go list returns normally from this method.
        if (patchesCanGo.length == 0 && OPatchEnv.isIgnoreConflict())
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(66);

            if (patchesCanGo.length == 0)
            {
                String msg = "After skipping conflicting patches, there is no patch to apply.";
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Prints the duplicates that are not also in the can-go list; e.g. duplicates {A, B} and
     * can-go {B, C} print only A.
     */
    public static void processDuplicateUI(NApplyData data)
    {
        CheckConflictAdapter adapter = data.getCheckConflictAdapter();
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] patchesCanGo = output.getListOfPatchesThatCanGoNow();
        ArrayList<OneOffEntry> duplicates = adapter.getDuplicates();
        // A HashSet removes repeated entries using OneOffEntry equality and hashing, and it fixes
        // no order, so this list is not sorted by the comparator.
        HashSet<OneOffEntry> filterDuplicates = new HashSet<OneOffEntry>(duplicates);
        
        for (OneOffEntry cango : patchesCanGo)
        {
            if (filterDuplicates.contains(cango))
            {
                filterDuplicates.remove(cango);
            }
        }
        
        if (filterDuplicates.size() > 0)
        {
            OLogger.println("\nThe following patches are duplicate and are skipped:");
            OneOffEntry[] finalDuplicates = 
                filterDuplicates.toArray(new OneOffEntry[filterDuplicates.size()]);
            // Wrapped in a PrereqSet so that its toString formats the printed list.
            PrereqSet pset = new PrereqSet(finalDuplicates);
            OLogger.println(pset.toString());        
        }
    }

    /**
     * Always prints the conflict details; the OUI-67301 merge warning follows only when more than
     * one patch is to be merged, so a single patch produces no warning.
     */
    public static void processFailUI(NApplyData data)
    {
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] patchesToBeMerged = output.getListOfPatchesToBeMerged();
        String msg = output.getConflictDetailsString();
        OLogger.println(msg);
        OLogger.println("");
        if (patchesToBeMerged.length > 1)
        {
            StringBuffer mergeBuff = new StringBuffer(4096);

            for (int i = 0; i < patchesToBeMerged.length; i++)
            {
                mergeBuff.append("   ");
                String id = patchesToBeMerged[i].getID();
                // Only when the model code is 2 is each patch type announced: "snowball" is
                // printed as Fusion Applications, "singleton" as itself, and any other type prints
                // nothing.
                if (data.getModelCode() == 2)
                {
                	if (patchesToBeMerged[i].getPatchType().equals("snowball"))
                	{
                		OLogger.println("Patch \"" +id+ "\" is a \"" + "Fusion Applications"
                                + "\" patch.");
                	}
                	else if (patchesToBeMerged[i].getPatchType().equals("singleton"))
                	{
                		OLogger.println("Patch \"" +id+ "\" is a \"" + "singleton"
                                + "\" patch.");
                	}
                	
                }
                // Every ID is added to the warning text whatever its type, each preceded by three
                // spaces.
                mergeBuff.append(id);
            }

            OLogger.warn("OUI-67301", new Object[]
            { mergeBuff.toString() });
        }
    }

}
