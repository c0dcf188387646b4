package oracle.opatch.opatchprereq;
import java.util.ArrayList;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchingModel;
import oracle.opatch.Rules;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

/**
 * Static prereq entry points that build conflict matrices for given patches among themselves and
 * against the patches installed in an Oracle Home.
 */
public class PrereqAPI
{
    public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail(
                    String oracleHomePath, OneOffEntry[] piOneOffs)
    {
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        ConflictMatrixOutput resObj = null;
        // Model code 2 is handled as the snowball model: the adapter is not run and the result is
        // PASSED.
        if (modelCode == 2)
        {
            //for Snowball patching model
            resObj = new ConflictMatrixOutput();
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, skip checkConflictAmongPatchesWithDetail \n.";
            resObj.addDetail(msg);

            StringBuffer buff = new StringBuffer();
            OLogger.debug(buff.append(msg));

            return resObj;
        }

        CheckConflictAdapter adapter = new CheckConflictAdapter();
        resObj = adapter.checkConflictAmongPatchesWithDetail(oracleHomePath, piOneOffs);
        checkConflictZOPMessage(resObj, adapter);
        return resObj;
    }

    /**
     * Returns true only when the snowball comes no later than the singleton in the given list and
     * that singleton is not installed in the OH.
     */
    private static boolean shouldIgnoreConflictSBOneOff(OneOffEntry[] oneoffs,
            OneOffEntry first, OneOffEntry second, OneOffEntry[] ohOneOffs)
    {
        // This applies only to a snowball patch checked against a singleton patch. Every other
        // type pair is never ignored here.
        if (first.getPatchType().equalsIgnoreCase("snowball")
                && second.getPatchType().equalsIgnoreCase("singleton"))
        {
            int firstPosition = 0;
            int secondPosition = 0;
            // If an entry appears more than once, the last match decides its position. An entry
            // that is not found keeps position 0.
            for (int i = 0; i < oneoffs.length; i++)
            {
                if (oneoffs[i].equals(first))
                    firstPosition = i;
                if (oneoffs[i].equals(second))
                    secondPosition = i;
            }

            // A singleton listed before the snowball in the given list cannot be ignored.
            if (firstPosition > secondPosition)
                return false;

            // A singleton that is already installed in the OH cannot be ignored either.
            for (int i = 0; i < ohOneOffs.length; i++)
            {
                if (ohOneOffs[i].equals(second))
                    return false;
            }

            return true;
        }

        return false;
    }

    private static void setConflictCheckingSuccess(ConflictMatrixOutput resObj)
    {
        StringBuffer buff = new StringBuffer("\nThere are no conflicts/supersets.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        // This sets PASSED whatever result the object held before.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        OLogger.debug(new StringBuffer("Prereq"
                + " checkConflictAgainstOHWithDetailSkipMissingComps()"
                + " Passed"));
    }

    /**
     * Checks the given patches for conflicts against the patches installed in
     * the Oracle Home and records the outcome in the patch report.
     *
     * @param oracleHomePath
     * @param piOneOffs
     * @return ConflictMatrixOutput
     */
    public static ConflictMatrixOutput checkConflictAgainstOHWithDetail(
            String oracleHomePath, OneOffEntry[] piOneOffs)
    {
        ConflictMatrixOutput resObj = null;
        // For snowball, the OH patches are not read and the result is PASSED.
        if (OPatchEnv.isSnowBall())
        {
            // for Snowball patching model
            resObj = new ConflictMatrixOutput();
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, skip checkConflictAgainstOHWithDetail \n.";
            resObj.addDetail(msg);
            StringBuffer buff = new StringBuffer();
            OLogger.debug(buff.append(msg));
            return resObj;
        }

        CheckConflictAdapter adapter = new CheckConflictAdapter();
        // This n×n object is returned only when reading the OH patches fails. Otherwise the
        // adapter's result replaces it.
        resObj = new ConflictMatrixOutput(piOneOffs.length,
                piOneOffs.length);

        // Getting the OH one-offs
        OneOffEntry[] pohOneOffs = null;
        try
        {
            pohOneOffs = getInstalledOneOff(oracleHomePath);
            if (pohOneOffs.length != 0)
            {
                StringBuffer oBuf = new StringBuffer("\nList of patches in the OH :\n");
                int ohLen = pohOneOffs.length;
                for (int i = 0; i < ohLen; i++)
                {
                    oBuf.append(pohOneOffs[i].getID());
                    // The separator is left out after the last ID, giving for example "1, 2, 3".
                    if (i != (ohLen - 1))
                        oBuf.append(", ");
                }
                OLogger.debug(oBuf);
            }
        } catch (Throwable t)
        {

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            StringBuffer buff = new StringBuffer("Throwable Occured: "
                    + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            // The Throwable is stored as an Exception with the same message and stack trace, so
            // any Error is also reported through the result detail.
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);

            return resObj;
        }

        resObj = adapter.checkConflictAgainstOHWithDetail(oracleHomePath,
                piOneOffs, pohOneOffs);

        // With continue-on-failure, each patch's outcome goes into the report. Patches that are
        // not needed are SKIP with a PASSED detail. Patches to merge are FAILED unless conflicts
        // are ignored. The go-now and rollback lists are recorded for apply and rollback.
        if (OPatchEnv.isContinueOnPrereqFailure())
        {
            for (OneOffEntry ooe : resObj.getListOfPatchesNotNeeded())
            {
                PrereqResult pr = new PrereqResult();
                StringBuilder buff = new StringBuilder();
                buff.append("\nFollowing patches are not required, ");
                buff.append("as they are subset of the patches in Oracle Home or "
                        + "subset of the patches in the given list : \n");
                buff.append(ooe.getID()).append("\n");
                pr.addDetail(buff.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(
                        ooe.getID(),
                        OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,
                        pr, OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }

            for (OneOffEntry ooe : resObj.getListOfPatchesToBeMerged())
            {
                if (!OPatchEnv.isIgnoreConflict())
                {
                    // The whole matrix result is attached as the prereq result of each patch to
                    // merge.
                    OUSession
                            .addPrereqResultForPatchesToReport(
                                    ooe.getID(),
                                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,
                                    resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }

            for (OneOffEntry ooe : resObj.getListOfPatchesThatCanGoNow())
            {
                OUSession.addNApplyPatchesToReport(ooe.getID());
            }
            for (OneOffEntry ooe : resObj.getListOfPatchesThatNeedToBeRollback())
            {
                OUSession.addNRollbackPatchesToReport(ooe.getID(), true);
            }
        }

        checkConflictZOPMessage(resObj, adapter);
        return resObj;
    }

    /**
     * @param oracleHomePath
     * @param oneOffEntry
     * @return ConflictMatrixOutput
     * @see #checkConflictAgainstOHWithDetail(String, OneOffEntry[], boolean)
     */

    public static ConflictMatrixOutput checkConflictAgainstOHWithDetail_backup(String oracleHomePath, OneOffEntry[] oneOffEntry)
    {
       // This always asks for ZOP messages to be printed on failure.
       return PrereqAPI.checkConflictAgainstOHWithDetail(oracleHomePath, oneOffEntry, true);

    }

    /**
     * @param oracleHomePath
     * @param oneOffEntry
     * @param printZOP
     *            whether ZOP error messages are printed on failure
     * @return ConflictMatrixOutput
     */

    protected static ConflictMatrixOutput checkConflictAgainstOHWithDetail(
            String oracleHomePath, OneOffEntry[] oneOffEntry, boolean printZOP )
    {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkConflictAgainstOHWithDetail()");
        OLogger.debug(buff);

        // Getting the OH one-offs
        OneOffEntry[] OHOneOffs = null;
        // This 1×1 placeholder is what the early returns hand back: empty input, a failure reading
        // the OH, or an empty merged list.
        ConflictMatrixOutput resObj = new ConflictMatrixOutput(1, 1);

        // No given patches means nothing can conflict, so the check passes without reading the OH.
        if (oneOffEntry.length == 0)
        {
            setConflictCheckingSuccess(resObj);
            return resObj;
        }

        try
        {
            OHOneOffs = getInstalledOneOff(oracleHomePath);
        } catch (Throwable t)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Throwable Occured: " + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);
            return resObj;
        }

        buff = new StringBuffer("\nNumber of Oneoffs in the Oracle Home : ");
        buff.append(OHOneOffs.length);
        OLogger.verbose(OPatchSession.PREREQ, buff);

        OneOffEntry[] mergedOneOffList = null;
        int mIter = 0;
        if (Rules.shouldMergedOneOffsInHand(oracleHomePath))
        {
            // Columns are all given patches followed by all OH patches. Given patches therefore
            // also meet each other, and each meets itself.
            mergedOneOffList = new OneOffEntry[oneOffEntry.length
                    + OHOneOffs.length];

            for (int oIter = 0; oIter < oneOffEntry.length; oIter++)
            {
                mergedOneOffList[mIter++] = oneOffEntry[oIter];
            }
            for (int oIter = 0; oIter < OHOneOffs.length; oIter++)
            {
                mergedOneOffList[mIter++] = OHOneOffs[oIter];
            }
        } else
        {
            // Only singleton patches from the given list become columns, followed by the OH
            // patches. For example, 3 given patches with 1 singleton and 4 in the OH give 5
            // columns, while the rows stay at 3.
            int reqdOneOffs = 0;

            for (int oIter = 0; oIter < oneOffEntry.length; oIter++)
            {
                if (oneOffEntry[oIter].getPatchType().equalsIgnoreCase(
                        "singleton"))
                {
                    reqdOneOffs++;
                }
            }

            mergedOneOffList = new OneOffEntry[OHOneOffs.length + reqdOneOffs];
            for (int oIter = 0; oIter < oneOffEntry.length; oIter++)
            {
                if (oneOffEntry[oIter].getPatchType().equalsIgnoreCase(
                        "singleton"))
                {
                    mergedOneOffList[mIter++] = oneOffEntry[oIter];
                }
            }

            for (int oIter = 0; oIter < OHOneOffs.length; oIter++)
            {
                mergedOneOffList[mIter++] = OHOneOffs[oIter];
            }
        }

        // This can only happen in the singleton-only branch, with no given singletons and an empty
        // OH. The 1×1 placeholder is returned as PASSED and the prereq-session evaluation is
        // skipped.
        if (mergedOneOffList.length == 0)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }

        // Rows are every given patch and columns are the merged list. This replaces the 1×1
        // placeholder used by the early returns.
        resObj = new ConflictMatrixOutput(oneOffEntry.length, mergedOneOffList.length);

        // The merge, go-now, not-needed and rollback lists come from this separate check, not from
        // the matrix loop below. So the FAILED decided later for prereq sessions rests on this
        // list, while the loop only fills matrix cells and the superset/conflict flags.
        ConflictOutput simpleResult = checkConflictAgainstOH_backup(oracleHomePath, oneOffEntry);

        resObj.setListOfPatchesToBeMerged(simpleResult.getListOfPatchesToBeMerged());
        resObj.setListOfPatchesThatCanGoNow(simpleResult.getListOfPatchesThatCanGoNow());
        resObj.setListOfPatchesNotNeeded(simpleResult.getListOfPatchesNotNeeded());
        resObj.setListOfPatchesThatNeedToBeRollback(simpleResult.getListOfPatchesThatNeedToBeRollback());

        // Array of Strings for various types of conflicts.
        String[] filesThatConflict = null;
        String[] bugsThatSuperset = null;
        String[] bugsThatConflict = null;
        String[] bugsThatSubset = null;

        // single patch to check the target one-off against
        OneOffEntry[] ckList = null;

        // Represent the target one-off
        OneOffEntry newElement = null;

        // target patches of the Oracle Home
        PrereqSet patchesInOH = new PrereqSet(OHOneOffs);

        // Check for conflicts
        ConflictHandler conflictHandler = new ConflictHandler(true,
                true,
                true,
                true);

        boolean superset = false;
        boolean conflict = false;

        ArrayList subsetPatches = new ArrayList();

        for (int i = 0; i < oneOffEntry.length; i++)
        {
            newElement = oneOffEntry[i];

            buff = new StringBuffer("Checking conflicts for patch: ");
            buff.append(newElement.getID());
            OLogger.printlnOnLog(buff.toString());

            for (int j = 0; j < mergedOneOffList.length; j++)
            {
                // These one-element arrays are out-parameters: the handler writes its text into
                // element 0. Fresh arrays for every pair keep one pair's text from showing up in
                // the next pair's cell.
                ckList = new OneOffEntry[1];
                filesThatConflict = new String[1];
                bugsThatSuperset = new String[1];
                bugsThatConflict = new String[1];
                bugsThatSubset = new String[1];

                ckList[0] = mergedOneOffList[j];
                String[] bugsToFix = newElement.getBugIDsFixed();

                buff = new StringBuffer("Checking conflicts/supersets for patch: ");
                buff.append(newElement.getID());
                buff.append(" with patch:");
                buff.append(mergedOneOffList[j].getID());
                OLogger.printlnOnLog(buff.toString());

                resObj.setColumnPatchID(i, j, mergedOneOffList[j].getID());
                resObj.setRowPatchID(i, j, newElement.getID());

                // This compares references, so only the very same object counts as the patch
                // itself. An equal but separate entry goes through the full checks.
                if (newElement == mergedOneOffList[j])
                {
                    resObj.setConflictType(i, j, ConflictMatrixOutput.ConflictType.IDENTICAL_PATCH);
                    continue;
                }

                // skip overlays: for OH patches only the new patch overlaying
                // the OH patch counts, otherwise either direction
                if (patchesInOH.contains(mergedOneOffList[j]))
                {
                    if (isOverLayOneOffs(oracleHomePath, newElement, mergedOneOffList[j]))
                    {
                        continue;
                    }
                } else
                {
                    if (isOverLayOneOffs(oracleHomePath, newElement, mergedOneOffList[j]) || isOverLayOneOffs(oracleHomePath, mergedOneOffList[j], newElement))
                    {
                        continue;
                    }
                }

                try
                {
                    // The order is superset, then subset, then bug conflict, then generic
                    // conflict. The first match wins, so a pair gets at most one conflict type in
                    // the matrix.
                    if (conflictHandler.isBugSuperset(ckList,
                                                      bugsToFix,
                                                      bugsThatSuperset))
                    {
                        // Strip the trailing ", " and then split on ",". For example, "101, 102, "
                        // becomes "101, 102" and then ["101", " 102"], so every element after the
                        // first keeps its leading space.
                        if (bugsThatSuperset[0].endsWith(", "))
                            bugsThatSuperset[0] = bugsThatSuperset[0].substring(0, bugsThatSuperset[0].length() - 2);
                        String bugsThatSupersetList[] = bugsThatSuperset[0].split(",");

                        resObj.add(i, j, bugsThatSupersetList, ConflictMatrixOutput.ConflictType.BUG_SUPERSET);

                        buff = new StringBuffer("Patch ");
                        buff.append(newElement.getID());
                        buff.append(" is Superset of ");
                        buff.append(mergedOneOffList[j].getID());
                        OLogger.printlnOnLog(buff.toString());
                        superset = true;
                    } else if (conflictHandler.isBugSubset(ckList,
                                                           bugsToFix,
                                                           bugsThatSubset))
                    {
                        if (bugsThatSubset[0].endsWith(", "))
                            bugsThatSubset[0] = bugsThatSubset[0].substring(0, bugsThatSubset[0].length() - 2);
                        String bugsThatSubsetList[] = bugsThatSubset[0].split(",");

                        resObj.add(i, j, bugsThatSubsetList, ConflictMatrixOutput.ConflictType.BUG_SUBSET);
                        buff = new StringBuffer("Patch ");
                        buff.append(newElement.getID());
                        buff.append(" is Subset of ");
                        buff.append(mergedOneOffList[j].getID());
                        OLogger.printlnOnLog(buff.toString());
                        // Each given patch is counted once however many columns it is a subset of,
                        // so the list size can be compared with the number of given patches below.
                        if (!subsetPatches.contains(oneOffEntry[i])) // only
                                                                     // fail when
                                                                     // all
                                                                     // patches
                                                                     // are
                                                                     // subset
                        {
                            subsetPatches.add(oneOffEntry[i]);
                        }
                    } else if (conflictHandler.isBugConflict(ckList,
                                                             bugsToFix,
                                                             bugsThatConflict))
                    {
                        // When Rules says not to error on this pair, the conflict is neither
                        // recorded nor flagged, and the cell keeps no conflict type.
                        if (Rules.shouldErrorOnConflict(newElement, mergedOneOffList[j], oracleHomePath))
                        {
                            // An ignorable conflict skips the rest of this pair, so nothing is
                            // added to the matrix and the conflict flag is not set.
                            if (shouldIgnoreConflictSBOneOff(oneOffEntry,
                                    newElement, mergedOneOffList[j], OHOneOffs)
                                    || CompositePatchObject
                                            .canIgnoreConflictWithOneOff(
                                                    oracleHomePath, newElement,
                                                    oneOffEntry,
                                                    mergedOneOffList[j]))
                            {
                                continue;
                            }

                            if (bugsThatConflict[0].endsWith(", "))
                                bugsThatConflict[0] = bugsThatConflict[0].substring(0, bugsThatConflict[0].length() - 2);
                            String[] bugsThatConflictList = bugsThatConflict[0].split(",");

                            resObj.add(i, j, bugsThatConflictList, ConflictMatrixOutput.ConflictType.BUG_CONFLICT);

                            buff = new StringBuffer("Patch ");
                            buff.append(newElement.getID());
                            buff.append(" has Bug Conflict with ");
                            buff.append(mergedOneOffList[j].getID());
                            buff.append(". Conflicting bugs are :\n");

                            for (int k = 0; k < bugsThatConflictList.length; k++)
                            {
                                buff.append(bugsThatConflictList[k]);
                                buff.append(" ");
                            }
                            OLogger.printlnOnLog(buff.toString());
                            conflict = true;
                        }
                    } else if (conflictHandler.isGenericConflict(oracleHomePath,
                                                                 ckList,
                                                                 newElement.getPatchActions(),
                                                                 filesThatConflict))
                    {
                        if (Rules.shouldErrorOnConflict(newElement, mergedOneOffList[j], oracleHomePath))
                        {
                            if (shouldIgnoreConflictSBOneOff(oneOffEntry, newElement, mergedOneOffList[j], OHOneOffs)
                            || CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath, newElement, oneOffEntry, mergedOneOffList[j]))
                            {
                                continue;
                            }

                            // The file list is split as returned, with no trailing-separator trim,
                            // unlike the bug lists.
                            String[] filesThatConflictList = filesThatConflict[0].split(",");
                            resObj.add(i, j, filesThatConflictList, ConflictMatrixOutput.ConflictType.GENERIC_CONFLICT);
                            buff = new StringBuffer("Patch ");
                            buff.append(newElement.getID());
                            buff.append(" has Generic Conflict with ");
                            buff.append(mergedOneOffList[j].getID());
                            buff.append(". Conflicting files are :\n");

                            for (int k = 0; k < filesThatConflictList.length; k++)
                            {
                                buff.append(filesThatConflictList[k]);
                                buff.append("\n");
                            }
                            OLogger.printlnOnLog(buff.toString());
                            conflict = true;
                        }
                    }
                } catch (BugSupersetException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSupersetException occurred : "
                            + e.getMessage());
                    return resObj;
                } catch (BugSubsetException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSubsetException occurred : "
                            + e.getMessage());
                    return resObj;
                } catch (BugConflictException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugConflictException occurred : "
                            + e.getMessage());
                    return resObj;
                } catch (GenericConflictException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("GenericConflictException occurred : "
                            + e.getMessage());
                    return resObj;
                }
            }
        }

        // Only prereq sessions turn a non-empty merge list or an all-subset input into FAILED
        // here.
        if (OPatchEnv.getSessionType().equals("prereq"))
        {
            OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();
            if (conflictList != null && conflictList.length != 0)
            {
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
            // fail when all patches are subset
            else if (subsetPatches.size() == oneOffEntry.length)
            {
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
            else
            {
                if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                }
            }
        }

        // Every result other than FAILED leaves this method as PASSED, because the success helper
        // sets PASSED without looking at the earlier value.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            setConflictCheckingSuccess(resObj);

        } 
        else if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq") && printZOP)
        {
            // The superset and conflict flags are set in any session but only printed here. When
            // both are set, both messages print.
            if (superset)
            {
                ZOPErrorMessage.printErrorMessage(47);
            }

            if (conflict)
            {
                ZOPErrorMessage.printErrorMessage(40);
            }
        }

        return resObj;
    }


}
