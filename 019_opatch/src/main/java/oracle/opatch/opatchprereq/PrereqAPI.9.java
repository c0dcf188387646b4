package oracle.opatch.opatchprereq;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchSession;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchObject;
import oracle.opatch.Rules;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public class PrereqAPI
{

    /**
     *  This method checks whether the user runs with root access.
     *
     * @param oracleHomePath
     *
     * @return  FAILED if the user has root access, PASSED if not,
     *          NOT_EXECUTED if the check could not be made
     */
    public static PrereqResult checkUserAdminPrivilege(String oracleHomePath)
    {
        // Root access counts as a failure. A check that cannot be made gives NOT_EXECUTED, not
        // FAILED.
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkUserAdminPrivilege()");
        OLogger.debug(buff);

        boolean isRoot = false;
        try
        {
            isRoot = OUIReplacer.isRootAccess(oracleHomePath);
        }
        catch(Exception e1)
        {
            OLogger.println("Could not check if user is root. " + e1.getMessage());
            OLogger.printStackTrace(e1);
            
            // This early return adds nothing to the per-patch report, even when the run continues
            // on prereq failure.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail("Could not check if user is root user.");
            return resObj;
        }
        
        if(isRoot)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("User has root access. OPatch cannot be executed with root access.");
            // When the run continues past prereq failures, the same failed result is attached to
            // every patch about to be applied, so the report shows it per patch.
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : getPatchesToApplyList()) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_USER_ADMIN_PRIVILEGE, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
           
        }
        else
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
            
        return resObj;        
    }
    

    /*
     * This method calls checkForCRSHomeIfRAC function from RacPrereqAPI
     */
    public static PrereqResult checkForCRSHomeIfRAC(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkForCRSHomeIfRAC()");
        OLogger.debug(buff);

        // The factory picks the RacPrereqAPI for this Oracle Home. This class only forwards the
        // call and logs entry.
        RacPrereqAPI racPrereqAPI = OPatchExternalFactory.getRacPrereqAPI(oracleHomePath);

        return racPrereqAPI.checkForCRSHomeIfRAC(oracleHomePath);
    }

    /*
     * This method calls checkRACNodeList function from RacPrereqAPI
     */
    public static PrereqResult checkRACNodeList(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRACNodeList()");
        OLogger.debug(buff);

        RacPrereqAPI racPrereqAPI = OPatchExternalFactory.getRacPrereqAPI(oracleHomePath);

        return racPrereqAPI.checkRACNodeList(oracleHomePath);
    }

    /**
     * This method calls checkRemoteCommandInvocable function from RacPrereqAPI
     */
    public static PrereqResult checkRemoteCommandInvocable(
                                          String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRemoteCommandInvocable()");
        OLogger.debug(buff);

        RacPrereqAPI racPrereqAPI = OPatchExternalFactory.getRacPrereqAPI(oracleHomePath);

        return racPrereqAPI.checkRemoteCommandInvocable(oracleHomePath);
    }

    /**
     * This method calls checkRemoteCopyAndRemove function from RacPrereqAPI
     */
    public static PrereqResult checkRemoteCopyAndRemove(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRemoteCopyAndRemove()");
        OLogger.debug(buff);

        RacPrereqAPI racPrereqAPI = OPatchExternalFactory.getRacPrereqAPI(oracleHomePath);

        return racPrereqAPI.checkRemoteCopyAndRemove(oracleHomePath);
    }

    /**
     * Checks each incoming patch that is not itself a mini patch set against only those installed
     * patches that are mini patch sets. The first exception from a comparison stops the whole
     * check and returns NOT_EXECUTED.
     */
    public static PrereqResult checkConflictWithPatchsetUpdate(String oracleHomePath, PatchObject[] patchObjs, String sessionName) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkConflictWithPatchsetUpdate()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        // A null array counts as FAILED rather than NOT_EXECUTED.
        if (patchObjs == null) {
            resObj.addDetail("Got a null entry of one off object array");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }
        String bugsThatSuperset[] = null;
        String bugsThatConflict[] = null;
        String filesThatConflict[] = null;
        String bugsThatSubset[] = null;
        OneOffEntry ckList[] = null;
        OneOffEntry[] OHOneOffs = null;
        try
        {
            OHOneOffs = getInstalledOneOff(oracleHomePath);
        }
        catch (Throwable t)
        {
            // The Throwable is wrapped in an Exception with the same message and stack trace
            // because the result stores Exceptions as details.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Throwable Occured: " + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);
            return resObj;
        }
        ConflictHandler conflictHandler = new ConflictHandler(true, true, true, true);
        boolean isError = false;
        StringBuffer errBuff = new StringBuffer("\n");
        for (PatchObject po: patchObjs) {
           OneOffEntry incomingPatch = po.toOneOffEntry(oracleHomePath);
           // Incoming mini patch sets are never compared here.
           if (incomingPatch.isMiniPatchSet()) {
              continue;
           }
           String[] bugsToFix = incomingPatch.getBugIDsFixed();
           // The actions are computed once per incoming patch. Only the generic (file) conflict
           // test uses them.
           PatchAction[] patchActions = getAllValidPatchActions(oracleHomePath, po);
           // loop over all installed oneoffs
           for (int j = 0; j < OHOneOffs.length; j++)
           {
               OneOffEntry installedPatch = OHOneOffs[j];
               // Only installed mini patch sets are compared. Every other installed patch is
               // skipped.
               if (!installedPatch.isMiniPatchSet()) {
                   continue;
               }
               // The single-element arrays are out-parameters filled by the ConflictHandler tests.
               // They are recreated for each pair so no text carries over from the previous
               // installed patch.
               bugsThatSuperset = new String[1];
               bugsThatConflict = new String[1];
               filesThatConflict = new String[1];
               bugsThatSubset = new String[1];
               ckList = new OneOffEntry[1];
               ckList[0] = installedPatch;
               
               // If the incoming patch overlays the installed one, the pair is never reported.
               if (isOverLayOneOffs(oracleHomePath, incomingPatch, installedPatch))
               {
                   continue;
               }
               try {
                   // The tests form an else-if chain in a fixed order. A superset is accepted
                   // silently, and because it matches first, subset and conflict are never checked
                   // for that pair.
                   if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                                     bugsThatSuperset)) {
                   } else if (conflictHandler.isBugSubset(ckList, bugsToFix, bugsThatSubset)) {
                       isError = true;
                       // Subset, bug conflict and generic conflict all add the same message, so
                       // the text does not say which of the three was found.
                       errBuff.append(OLogger.getString("OUI-67614",new Object[] {incomingPatch.getID(), installedPatch.getID()}));
                       errBuff.append("\n");
                   } else if (conflictHandler.isBugConflict(ckList, bugsToFix, bugsThatConflict)) {
                       isError = true;
                       errBuff.append(OLogger.getString("OUI-67614",new Object[] {incomingPatch.getID(), installedPatch.getID()}));
                       errBuff.append("\n");
                   } else if (conflictHandler.isGenericConflict(oracleHomePath, ckList, patchActions, 
                           filesThatConflict)) {
                       isError = true;
                       errBuff.append(OLogger.getString("OUI-67614",new Object[] {incomingPatch.getID(), installedPatch.getID()}));
                       errBuff.append("\n");
                   } 
               } catch (Exception e) {
               
                   resObj.addDetail(e);
                   resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                   OLogger.printStackTrace(e);
                   OLogger.printlnOnLog("Exception occurred : " 
                                  + e.getMessage());
                   return resObj;
               }
           }
        }
        // Every conflicting pair is collected before the result is set, so one FAILED result lists
        // all of them.
        if (isError) {
          resObj.addDetail(errBuff.toString());
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        } else {
          resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return resObj;
    }


    /**
     *  This method checks if the OneOffs to be applied
     *  conflict with the ones in the Oracle Home, skipping
     *  components missing from it, and returns the detailed
     *  conflict matrix.
     */
    public static ConflictMatrixOutput checkConflictAgainstOHWithDetailSkipMissingComps(
        String oracleHomePath, String sessionName,
        OneOffEntry[] piOneOffs)
    {
        CheckConflictAdapter adapter = new CheckConflictAdapter(); 
        // This matrix is returned only when reading the installed patches fails. Otherwise the
        // adapter's result replaces it.
        ConflictMatrixOutput resObj = new ConflictMatrixOutput(piOneOffs.length, piOneOffs.length);

        OneOffEntry[] pohOneOffs = null;
        try
        {
            pohOneOffs = getInstalledOneOff(oracleHomePath);

            if(pohOneOffs.length != 0)
            {
                // Builds a comma-separated ID list with no trailing separator. For example,
                // installed IDs 11 and 22 log as "11, 22". Nothing is logged for an empty home.
                StringBuffer oBuf = new StringBuffer("\nList of patches in the OH :\n");
                int ohLen = pohOneOffs.length;
                for(int i=0; i<ohLen; i++)
                {
                    oBuf.append(pohOneOffs[i].getID());
                    if(i != ohLen-1)
                        oBuf.append(", ");
                }
                OLogger.debug(oBuf);
            }
        }
        catch (Throwable t)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            StringBuffer buff = new StringBuffer("Throwable Occured: " + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);
            return resObj;
        }
        resObj = adapter.checkConflictAgainstOHWithDetailSkipMissingComps(oracleHomePath, piOneOffs, pohOneOffs);
        // The ZOP message step runs on the adapter's result, after the matrix is complete.
        checkConflictZOPMessage(resObj, adapter);
        return resObj;
    }


    /**
     *  This method checks if the OneOffs to be applied
     *  conflict with the ones in the Oracle Home and with each
     *  other, only on components present in the Oracle Home,
     *  and returns the detailed conflict matrix.
     */
    public static ConflictMatrixOutput checkConflictAgainstOHWithDetailSkipMissingComps_backup(String oracleHomePath, String sessionName,
        OneOffEntry[] oneOffEntry)
    {
        StringBuffer buff = new StringBuffer(
                        "PrereqAPI::checkConflictAgainstOHWithDetailSkipMissingComps()");
        OLogger.debug(buff);

        OneOffEntry[] mergedOneOffList = null;
        String bugsThatSuperset[] = null;
        String bugsThatConflict[] = null;
        String filesThatConflict[] = null;
        String bugsThatSubset[] = null;
        OneOffEntry ckList[] = null, newElement = null;
        OneOffEntry[] OHOneOffs = null;
        ConflictMatrixOutput resObj = new ConflictMatrixOutput(1, 1);

        // With nothing to check, a 1x1 matrix marked successful is returned without reading the
        // Oracle Home.
        if (oneOffEntry.length == 0)
        {
            setConflictCheckingSuccess(resObj);
            return resObj;
        }
        // mIter is shared by both copy loops, so installed patches always follow the incoming ones
        // in the merged list.
        int mIter = 0;
        try
        {
            OHOneOffs = getInstalledOneOff(oracleHomePath);
        }
        catch (Throwable t)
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

        /*
         * A list which contains both the oneoffs to be applied
         * and the oneoffs in Oracle Home.
         */
        if (Rules.shouldMergedOneOffsInHand(oracleHomePath))
        {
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

        }
        else
            /*
             * Put only the incoming singleton patches next to the installed ones
             */
        {
            // The counting loop and the filling loop must use the same singleton test. If they
            // disagree, the array is either too short or left with null slots. For example, 3
            // incoming patches (2 of them singleton) and 4 installed ones give 6 columns.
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


        // The matrix is re-created at full size here; the 1x1 one only served the early returns.
        // The four patch lists are copied from the simpler check, not derived from this matrix,
        // and the final FAILED decision reads only the merge list.
        resObj = new ConflictMatrixOutput(oneOffEntry.length,
                        mergedOneOffList.length);
        ConflictOutput simpleResult = checkConflictAgainstOHSkipMissingComps_backup(oracleHomePath,
                                                                            sessionName, oneOffEntry);
        resObj.setListOfPatchesToBeMerged(simpleResult
                        .getListOfPatchesToBeMerged());
        resObj.setListOfPatchesThatCanGoNow(simpleResult
                        .getListOfPatchesThatCanGoNow());
        resObj.setListOfPatchesNotNeeded(simpleResult
                        .getListOfPatchesNotNeeded());
        resObj.setListOfPatchesThatNeedToBeRollback(simpleResult
                        .getListOfPatchesThatNeedToBeRollback());

        PrereqSet patchesInOH = new PrereqSet(OHOneOffs);

        ConflictHandler conflictHandler = new ConflictHandler(true, true, true,
                        true);
        boolean superset = false;
        boolean conflict = false;

        for (int i = 0; i < oneOffEntry.length; i++)
        {
            newElement = oneOffEntry[i];
            buff = new StringBuffer(
                            "Checking conflicts for patch: ");
            buff.append(newElement.getID());
            OLogger.printlnOnLog(buff.toString());
            PatchAction[] patchActions = getPatchActionsForPresentComponents(oracleHomePath, sessionName, newElement);

            for (int j = 0; j < mergedOneOffList.length; j++)
            {
                ckList = new OneOffEntry[1];
                filesThatConflict = new String[1];
                bugsThatSuperset = new String[1];
                bugsThatConflict = new String[1];
                bugsThatSubset = new String[1];
                ckList[0] = mergedOneOffList[j];
            
                String bugsToFix[] = newElement.getBugIDsFixed();
                
                buff = new StringBuffer("Checking conflicts/supersets for patch: ");
                buff.append(newElement.getID());
                buff.append(" with patch:");
                buff.append(mergedOneOffList[j].getID());
                OLogger.printlnOnLog(buff.toString());
                
                // Row and column IDs are set before any skip, so skipped and identical cells still
                // carry both IDs.
                resObj.setColumnPatchID(i, j, mergedOneOffList[j].getID());
                resObj.setRowPatchID(i, j, newElement.getID());


                /*
                 * A patch is not compared with itself
                 */
                if (newElement == mergedOneOffList[j] )
                {
                    resObj.setConflictType(i, j, ConflictMatrixOutput.ConflictType.IDENTICAL_PATCH);
                    continue;
                }
                else if (patchesInOH.contains(mergedOneOffList[j]))
                {
                    if (isOverLayOneOffs(oracleHomePath, newElement, mergedOneOffList[j]))
                    {
                        //Skip the rest of the steps
                        continue;
                    }                           
                }
                else
                {
                    if (isOverLayOneOffs(oracleHomePath, newElement, mergedOneOffList[j])
                                    || isOverLayOneOffs(oracleHomePath, mergedOneOffList[j], newElement))
                    {
                        //Skip the rest of the steps
                        continue;
                    }
                }

                try
                {                            
                    // As with the other tests, the order matters: a superset match hides subset
                    // and conflict results for the same pair.
                    if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                    bugsThatSuperset))
                    {
                        // A superset is recorded only when the rules ask for an error on this
                        // pair. Otherwise it is only logged.
                        if( Rules.shouldErrorOnConflict(newElement, mergedOneOffList[j], oracleHomePath))
                        {
                            // The bug list uses ", " as separator and may end with one. The
                            // trailing one is cut before splitting on ",". For example, "101, 102,
                            // " becomes "101, 102" and splits into "101" and " 102", which keeps
                            // the leading space.
                            if (bugsThatSuperset[0].endsWith(", "))
                                bugsThatSuperset[0] = bugsThatSuperset[0]
                                                .substring(0, bugsThatSuperset[0]
                                                                .length() - 2);
                            String[] bugsThatSupersetList = bugsThatSuperset[0]
                                            .split(",");
                            resObj.add(i, j, bugsThatSupersetList,
                                            ConflictMatrixOutput.ConflictType.BUG_SUPERSET);
                            buff = new StringBuffer("Patch ");
                            buff.append(newElement.getID());
                            buff.append(" is Superset of ");
                            buff.append(mergedOneOffList[j].getID());
                            OLogger.printlnOnLog(buff.toString());
                            superset = true;
                        }
                        else {
                            OLogger.printlnOnLogAndVerbose(
                                    "Ignore the relation that " +
                                    "patch " + newElement.getID() + " is Superset of " +
                                    mergedOneOffList[j].getID() + "" +
                                    " because" +
                                    " patching model is " + "snowball");
                        }
                    }
                    else if (conflictHandler.isBugSubset(ckList, bugsToFix,
                                                         bugsThatSubset))
                    {
                        // A subset is always recorded. Unlike superset and conflict, it passes
                        // through no rule or ignore check.
                        if (bugsThatSubset[0].endsWith(", "))
                            bugsThatSubset[0] = bugsThatSubset[0].substring(0,
                                                                            bugsThatSubset[0]
                                                                                     .length() -
                                                                            2);
                        String[] bugsThatSubsetList = bugsThatSubset[0].split(",");
                        resObj.add(i, j, bugsThatSubsetList,
                                   ConflictMatrixOutput.ConflictType.BUG_SUBSET);
                        buff = new StringBuffer("Patch ");
                        buff.append(newElement.getID());
                        buff.append(" is Subset of ");
                        buff.append(mergedOneOffList[j].getID());
                        OLogger.printlnOnLog(buff.toString());
                    }
                    else if (conflictHandler.isBugConflict(ckList, bugsToFix,
                                                           bugsThatConflict))
                    {
                        // A bug conflict is recorded only if the rules ask for an error and
                        // neither the SB one-off check nor the composite check allows it to be
                        // ignored.
                        if (Rules.shouldErrorOnConflict(newElement, mergedOneOffList[j],
                                                        oracleHomePath) &&
                            !shouldIgnoreConflictSBOneOff(oneOffEntry, newElement, 
                                                          mergedOneOffList[j], OHOneOffs) &&
                            !CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath, 
                                                                              newElement,
                                                                              oneOffEntry,
                                                                              mergedOneOffList[j])
                           )
                        {
                            if (bugsThatConflict[0].endsWith(", "))
                                bugsThatConflict[0] = bugsThatConflict[0]
                                                .substring(0, 
                                                           bugsThatConflict[0].length() -
                                                           2);
                            String[] bugsThatConflictList = bugsThatConflict[0].split(",");
                            resObj.add(i, j, bugsThatConflictList,
                                       ConflictMatrixOutput.ConflictType.BUG_CONFLICT);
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
                        else {
                            OLogger.printlnOnLogAndVerbose(
                                    "Bug Conflict ignored between " +
                                    newElement.getID() + " and " +
                                    mergedOneOffList[j].getID() + "" +
                                    " because" +
                                    " patching model is " + "snowball");
                        }
                    }
                    else if (conflictHandler.isGenericConflict(oracleHomePath, ckList, 
                                patchActions, filesThatConflict))
                    {
                        // Same three conditions as for bug conflicts. The file list is split on
                        // "," without trimming a trailing separator.
                        if (Rules.shouldErrorOnConflict(newElement, mergedOneOffList[j],
                                                        oracleHomePath) &&
                            !shouldIgnoreConflictSBOneOff(oneOffEntry, newElement, 
                                                          mergedOneOffList[j], OHOneOffs) &&
                            !CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath, 
                                                                              newElement,
                                                                              oneOffEntry,
                                                                              mergedOneOffList[j])
                           )
                        {

                            String[] filesThatConflictList = filesThatConflict[0].split(",");
                            resObj.add(i, j, filesThatConflictList,
                                       ConflictMatrixOutput.ConflictType.GENERIC_CONFLICT);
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
                        else {
                            OLogger.printlnOnLogAndVerbose(
                                    "Generic Conflict ignored between " +
                                    newElement.getID() + " and " +
                                    mergedOneOffList[j].getID() + "" +
                                    " because" +
                                    " patching model is " + "snowball");
                        }
                    }
                }
                catch (BugSupersetException e)
                {
                    // Each conflict exception stops the scan for all remaining patches and keeps
                    // the cells filled so far.
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSupersetException occurred : "
                                    + e.getMessage());
                    return resObj;
                }
                catch (BugSubsetException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSubsetException occurred : "
                                    + e.getMessage());
                    return resObj;
                }
                catch (BugConflictException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugConflictException occurred : "
                                    + e.getMessage());
                    return resObj;
                }
                catch (GenericConflictException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("GenericConflictException occurred : "
                                    + e.getMessage());
                    return resObj;
                }
                catch (RuntimeException e)
                {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("FileConflictException occurred : "
                                    + e.getMessage());
                    return resObj;
                }
            }
        }

        // In a prereq session, a non-empty merge list from the simpler check makes the result
        // FAILED. With no entries, the result becomes PASSED unless it is already NOT_EXECUTED.
        if (OPatchEnv.getSessionType().equals("prereq"))
        {
            OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();
            if (conflictList != null && conflictList.length != 0)
            {
                // Conflicts detected
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
            else
            {
                // No conflicts detected
                if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
        }
        // Any result other than FAILED, including one never set outside a prereq session, is
        // marked as successful conflict checking.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
            setConflictCheckingSuccess(resObj);
        else
        {
            // The error messages are printed only in a prereq session. They depend on whether a
            // superset or a conflict was recorded into the matrix, not on the merge list that
            // caused the failure.
            if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
            {
                if (superset)
                    ZOPErrorMessage.printErrorMessage(47);
                if (conflict)
                    ZOPErrorMessage.printErrorMessage(40);
            }
        }
        return resObj;
    }
}
