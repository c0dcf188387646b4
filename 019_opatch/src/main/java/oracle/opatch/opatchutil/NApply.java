/*
 * Applies several patches to one home in a single session. process chooses between a two-phase
 * flow through OPatchOverCAS and legacy_process, which validates the list, checks missing
 * components, duplicates and conflicts, merges the patches into one MergedPatchObject, applies
 * them one by one and then runs makes, SQL, property updates and processRemote.
 * legacy_process_binary repeats only the apply and post-apply part for a subset, reusing the
 * NApplyData that process stored in OPatchEnv. State travels in NApplyData, which the helper
 * classes read and fill, and in OPatchEnv flags that these methods set and later reset. The
 * inventory lock taken first is released before each normal return.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.opatch.ApplySession;
import oracle.opatch.Bug;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyAction;
import oracle.opatch.CopyInventory;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OCMException;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchOverCASUtil;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.OnlinePatchException;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchValidationException;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PatchingModel;
import oracle.opatch.PatchmdXml;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacFileCreator;
import oracle.opatch.RacProcessor;
import oracle.opatch.Rules;
import oracle.opatch.SymbolFailureException;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.napplyhelper.BuildComposite;
import oracle.opatch.napplyhelper.CheckDuplicate;
import oracle.opatch.napplyhelper.CheckInterConflict;
import oracle.opatch.napplyhelper.CheckIntraConflict;
import oracle.opatch.napplyhelper.CheckMissingComps;
import oracle.opatch.napplyhelper.ConflictReporter;
import oracle.opatch.napplyhelper.CreateMergedPatch;
import oracle.opatch.napplyhelper.EnvValidation;
import oracle.opatch.napplyhelper.GetFinalList;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.napplyhelper.PatchValidation;
import oracle.opatch.napplyhelper.PrintApplyReport;
import oracle.opatch.napplyhelper.ProcessLists;
import oracle.opatch.napplyhelper.RunConsolidatedScripts;
import oracle.opatch.napplyhelper.RunInit;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.CheckNoOpPatchesOption;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqFilterDuplicatePatch;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchprereq.ProcessFileVersions;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.twophase.ExitTwoPhaseException;
import oracle.opatch.twophase.TwoPhaseOperations;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

public class NApply extends NSession {
    /**
     * Session label from OPatchEnv, used when reading the saved patch list, when naming session
     * storage, the patch list file and session properties, and in restore warnings and log lines.
     */
    private static final String sessionName = OPatchEnv.getNApplySessionName();

    /**
     * Private, so the only instances are the throwaway ones this class hands to OPatchACL as the
     * caller identity for setLocal, processApply and verifyApply.
     */
    private NApply(){}

    /**
     * A null or zero-length list is rejected by logging and then throwing a RuntimeException that
     * carries the OUI-67306 text filled with the class name and the verb apply; any non-empty
     * array passes untouched.
     */
    private static void checkEmptyPatchList(OneOffEntry[] patchesToApply)
    {
        if(patchesToApply == null || patchesToApply.length == 0){
            StringBuffer buff = new StringBuffer(
                OLogger.getString(
                "OUI-67306",
                new Object[] { "NApply", "apply" }));
             OLogger.debug(buff);
             throw new RuntimeException(buff.toString());
        }
    }

    /**
     * Builds the message asking the user to rerun with only the given ids. The command names the
     * patch base directory and joins the ids with commas, then every token of the original command
     * from the third on is appended, except -id and the token after it. Example: ids {101,102},
     * base /stage, original 'opatch napply /p -id 5,6 -silent' gives the fixed prefix followed by
     * '/stage -id 101,102 /p -silent'.
     */
    private static String getNApplyCmdToRunAgain(String[] list)
    {
        String patchLoc = OUSession.getPatchBaseDir();

        StringBuffer tryAgainCmd = new StringBuffer("<ORACLE_HOME>/OPatch/opatch napply ");
        tryAgainCmd.append(patchLoc);
        tryAgainCmd.append(" -id ");
        for(int i = 0; i < list.length; i ++) {
            String id = list[i];
            if(i!=0) tryAgainCmd.append(",");
            tryAgainCmd.append(id);
        }

        String orgCmd = OPatchEnv.getOriginalCommand();
        StringTokenizer tk = new StringTokenizer(orgCmd);
        // i counts tokens from 1, so the first two tokens of the original command are never
        // copied; the -id branch consumes its value token without advancing i.
        int i=1;
        while(tk.hasMoreTokens()) {
           String token = tk.nextToken();
           if(i > 2) {
               if(token.equals("-id")) {
                   // -id <All IDs in list>  ==> Skip this token
                   tk.nextToken();
               }
               else {
                   tryAgainCmd.append(" ").append(token);
               }
           }
          i++;
        }
        
        StringBuffer buff = new StringBuffer();
        buff.append("Conflict with patches in OracleHome detected. Please run OPatch again as\n");
        buff.append(tryAgainCmd.toString());

        buff.append("\n\nIf the command is too long, please paste the patch id list in a file and");
        buff.append("\ninvoke with 'idfile' option. Please refer 'opatch napply -help' for ");
        buff.append("\n'idfile' option.");

        return buff.toString();
    }


    /**
     * Chooses the patching path. Under PatchingFlow.TWO_PHASE outside report mode the CAS flag is
     * set and phase one, phase two or both run through OPatchOverCAS, depending on the phase flags
     * in OPatchEnv; phase two also clears the cache for this home. Otherwise the legacy flow runs
     * with the CAS flag off and its NApplyData is stored in OPatchEnv, where legacy_process_binary
     * can later pick it up.
     */
    protected static void process(String oracleHomePath)
        throws RuntimeException, Error, FailedPrereqException
    {
        if (PatchingFlow.TWO_PHASE.equals(OPatchEnv.getPatchingFlow()) && !OPatchEnv.isReport()) {
            OPatchEnv.setCASFlow(true);
            OLogger.printlnOnLog("NApply::CAS enabled, OPatch runs with two-phase patching.");

            try {
                if (OPatchEnv.isCASPhase1()) {
                    OLogger.printlnOnLog("NApply:: OPatch runs phase one.");
                    OPatchOverCAS.INSTANCE.prepareTwoPhasePatching(TwoPhaseOperations.NAPPLY);
                }
                if (OPatchEnv.isCASPhase2()) {
                    OLogger.printlnOnLog("NApply:: OPatch runs phase two.");
                    OPatchOverCAS.INSTANCE.commitTwoPhasePatching();
                    OPatchOverCASUtil.cleanupCache(oracleHomePath);
                }
            } catch (Exception e) {
                // An ExitTwoPhaseException means the two-phase path gave up: the legacy flow runs
                // instead, except in SDK mode, and the method returns normally. This fallback runs
                // before the finally block, so legacy_process still sees the CAS flag set and
                // skips the steps guarded by isCASFlow.
                if (e instanceof ExitTwoPhaseException) {
                    OLogger.printlnOnLog(e.getMessage());

                    // fall back to legacy flow
                    if (!OPatchEnv.isOPatchSDKMode()) {
                        legacy_process(oracleHomePath);
                    }

                    return;
                }
                // Any other failure reaches the caller as a RuntimeException with the original
                // message, cause and stack trace.
                RuntimeException re = new RuntimeException(e.getMessage(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            } finally {
                // Runs on every exit, the fallback included: both phase flags and the CAS flag are
                // cleared so the next session starts from the legacy state, and CAS resources are
                // released when cleanup was requested or an init is still counted, lowering that
                // counter by one.
                OPatchEnv.unsetCASPhase1();
                OPatchEnv.unsetCASPhase2();
                OPatchEnv.setCASFlow(false);

                if (OPatchEnv.isCASCleanupNeeded() || OPatchEnv.getCASInitCounter() > 0) {
                    OPatchOverCAS.INSTANCE.cleanupCAS();
                    OPatchEnv.decrementCASInitCounter();
                }
            }
        } else {
            OPatchEnv.setCASFlow(false);

            if (OPatchEnv.isReport()) {
                OLogger.printlnOnLog("NApply::Report mode, OPatch runs with legacy process.");
            } else {
                OLogger.printlnOnLog("NApply::no CAS enabled, OPatch runs with legacy process.");
            }

            OPatchEnv.setNapplyData(legacy_process(oracleHomePath));
        }
    }

    /**
     * In SDK mode the patch objects come from NApplyData.getPrereqPatchObject, or null when none
     * are registered; otherwise null is passed so the two-argument form reads the list saved for
     * this session. Report mode brackets the run with [OPSR-TIME] timing entries in the log.
     */
    public static NApplyData legacy_process(String oracleHomePath)
        throws RuntimeException, Error, FailedPrereqException
    {
        if (OPatchEnv.isReport())
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Napply session in report mode - Start");

        NApplyData data = null;
        if (OPatchEnv.isOPatchSDKMode()) {
            List<PatchObject> pos = NApplyData.getPrereqPatchObject();
            PatchObject[] patchObjs = pos == null ? null : pos.toArray(new PatchObject[pos.size()]);
            data = legacy_process(oracleHomePath, patchObjs);
        } else {
            data = legacy_process(oracleHomePath, null);
        }

        if (OPatchEnv.isReport())
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Napply session in report mode - End");

        return data;
    }

    /**
     * Runs a full multi-patch apply: gather and validate the list, check missing components,
     * duplicates and conflicts, let ProcessLists and GetFinalList decide what is applied and what
     * is rolled back, run prereqs, merge, back up, apply each patch, then run consolidated makes,
     * library regeneration, SQL and property updates, the startup prompt and remote propagation. A
     * non-null piList replaces the saved session list. The returned NApplyData carries every list
     * and flag the helpers computed; early returns hand it back after the lock is released.
     */
    public static NApplyData legacy_process(String oracleHomePath, PatchObject[] piList)
        throws RuntimeException, Error, FailedPrereqException {
        StringBuffer buff = new StringBuffer("NApply::process() on \"");
        buff.append(oracleHomePath);
        buff.append("\"");
        OLogger.debug(buff);

        // Run prereqs before commencing NApply operation
        if(OPatchEnv.isReport() && OPatchEnv.isCASFlow() && OPatchEnv.isOPatchSDKMode() && OUSession.isPhaseOneReport()) {
            runPreSKDApplyPrereqs(oracleHomePath, piList);
        }

        NApplyData data = new NApplyData();
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        ProcessFileVersions proc = new ProcessFileVersions();
        // Global napply flag, set before any helper runs; this method never clears it.
        OPatchEnv.setNApply(true);

        // set the the initial list to empty.
        OneOffEntry[] patchesToApply = new OneOffEntry[0];
        OneOffEntry[] OHOneOffs = new OneOffEntry[0];
        PatchObject[] apPatchObjects = new PatchObject[0];

        IIPMRWServices rwServices = null;
        RacProcessor.MinDowntimeNodeSelection selects = null;
        PrereqSet tmpM = new PrereqSet();
        PrereqSet canGo =  new PrereqSet();
        PrereqSet mUp = new PrereqSet();
        PrereqSet notNeeded = new PrereqSet();
        // Captured now because local mode is forced on during the per-patch apply, and this value
        // is put back after the startup prompt.
        boolean isLocal = OPatchEnv.isLocal();

        OLogger.println(
            OLogger.getString(
                "OUI-67910"));

        // Holds the read-write inventory lock for the rest of the session; each normal return
        // below calls releaseInventory first, while thrown exceptions leave the lock to the
        // caller.
        rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
        // The model code decides later whether composite input is refused (code 2); it is also
        // copied into the separate data used for the duplicate check.
        data.setModelCode(PatchingModel.returnModelCode(oracleHomePath));

        int modelCode = data.getModelCode();
        // Force-conflict is read once here because OPatchEnv's flag is cleared before the first
        // inter-conflict pass and set back to this saved value only if a second pass runs.
        boolean fc = OPatchEnv.isForceConflict();

        // Get the installed patches from OH
        if(fc) {
            try {
                // Under force-conflict the installed one-offs are taken as the 'before' snapshot
                // that the bug report compares with the 'after' snapshot taken at the end.
                OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
                data.setBeforePohs(OHOneOffs);
             } catch (Throwable e) {
                OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
             }
        }

        // Times the prerequisite phase; end() is called only after the autorollback prereqs, so
        // the span also covers conflict checks, the merge and the pre-patch scripts.
        MethodTrackerObj preReqTrackerObj = MethodTracker.getTracker(TrackerTags.PREREQ);
        preReqTrackerObj.start();
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Running prerequisite checks");

        // Skipping duplicates or subsets only draws a warning here; the checks below still run.
        if (OPatchEnv.isSkipDuplicate() || OPatchEnv.isSkipSubset()) {
            OLogger.warn("OUI-67738");
        }
        EnvValidation.validate(oracleHomePath);

        // STEP 1 & 2
        // Wrapped around exceptions & error for conciseness
        // of the above messages & other operational needs.
        // 1. Get the saved list of patches to be applied.
        // 2. Compositing capability check
        // 3. other misc validations.
        try
        {
            StringBuffer dBuff = new StringBuffer(
                "N-Apply: get a list of patches.");
            OLogger.debug(dBuff);

            // Without an explicit list the patch list saved under sessionName is read; otherwise
            // each given PatchObject becomes a OneOffEntry for this home, keeping the input order.
            if(piList == null) {
                patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, sessionName);
            } else {

                OneOffEntry[] inPatch = new OneOffEntry[piList.length];
                for (int i = 0; i < piList.length; i++) {
                      inPatch[i] = piList[i].toOneOffEntry(oracleHomePath);
                }

                patchesToApply = inPatch;
            }

            // When the CUP feature is off, any incoming patch whose sub-type equals 'upgrade' in
            // any case stops the session before validation; getSubType is expected to be non-null
            // for each entry.
            if(!OPatchEnv.isCUPSupported()) {
                for(OneOffEntry p : patchesToApply) {
                    String subType = p.getSubType();
                    if(subType.equalsIgnoreCase("upgrade") || subType.equalsIgnoreCase("upgrade")) {
                         throw new RuntimeException("CUP feature not available, but incoming patches has CUP patches");
                    }
                }
            }

            ArrayList<OneOffEntry> onlinePatchList = new ArrayList<OneOffEntry>();
            ArrayList<OneOffEntry> offlinePatchList = new ArrayList<OneOffEntry>();

            // In online mode offline patches are dropped and listed to the user. The list may
            // become empty: a message says so and the session carries on with zero patches.
            // Example: A online and B offline leave only A, and 'B ' is printed as skipped.
            if(OPatchEnv.isOnline()) {
                for(OneOffEntry pEntry : patchesToApply) {
                    if(pEntry.isOnlinePatch())
                        onlinePatchList.add(pEntry);
                    else
                        offlinePatchList.add(pEntry);
                }

                if(offlinePatchList.size() > 0) {
                    OLogger.println("OPatch Apply Session is Online. Following offline patch(es) will be skipped: ");

                    for(OneOffEntry offlineP : offlinePatchList) {
                        OLogger.print(offlineP.getPatchID()+ " ");
                    }
                    OLogger.println("\n");

                    if(onlinePatchList.size() == 0) {
                        OLogger.println("There are no online patch(es) present in current session \n");
                    }
                }

                patchesToApply = new OneOffEntry[onlinePatchList.size()];
                onlinePatchList.toArray(patchesToApply);
            }
            data.setPatchesToApply(patchesToApply);

            // skip read mem hash map for FA snowball two-phase patching
            if (OPS.INSTANCE.getSupportServices().isSupport(Feature.FA_TWO_PHASE)) {
                OPatchEnv.setFATwoPhase();
                if (proc.validateResult(oracleHomePath, OHOneOffs, patchesToApply)) {
                    OPatchEnv.setHashMatch();
                    OLogger.printlnOnLogAndVerbose("NApply SDK:Hash matches for FA snowball two-phase patching. Use pre-computed FVs.\n");
                }
            }

            /// all other validations
            PatchValidation pv = new PatchValidation(data);
            // PatchValidation and BuildComposite both read and write the same NApplyData, so
            // validation results are visible to the composite check.
            pv.validatePatch(data);

            // Compositing capability
            BuildComposite bc = new BuildComposite(data);
            bc.checkComposite(data);

            // For composite input the composite sub-array is built and the patches in the home
            // identical to it are recorded; updateActiveXMLField uses that list after the apply.
            if (data.isComposite()) {
                bc.buildCompositeArray(data);
                data.setCompositeIdenticalPatches(CompositePatchObject.GetIdenticalPatch(data.getCompositeSubArray(), oracleHomePath));
            }
        }
        catch (Exception e) {
            // Online, symbol and validation failures keep their own types so callers can tell them
            // apart; anything else becomes a RuntimeException, and error code 215 is recorded in
            // the state manager first.
            if(e instanceof OnlinePatchException) {
                throw (OnlinePatchException)e;
            }

            if(e instanceof SymbolFailureException) {
                throw (SymbolFailureException)e;
            }

            if(e instanceof PatchValidationException) {
                throw (PatchValidationException)e;
            }

            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            OPatchStateManagerFactory.getInstance().setErrorCode(215);
            throw re;
        }


        // Composite input is refused with the OUI-67927 text when the home's model code is 2.
        if(data.isComposite() && modelCode == 2)
        {
            String errorBuff = OLogger.getString("OUI-67927");
            throw new RuntimeException(errorBuff);
        }

        // One empty action set per patch, indexed like patchesToApply, stored in data for later
        // filtering.
        HashSet[] filteredPatchActions = null;
        filteredPatchActions = new HashSet[patchesToApply.length];
        for (int i = 0; i < patchesToApply.length; i ++) {
          filteredPatchActions[i] = new HashSet();
        }

        // get the minimum from [patchesToApply and user input]
        data.setPatchActions(filteredPatchActions);

        try
        {
            // PatchObjects are loaded for the current list only to check SID additions and the
            // patch profile; afterwards duplicate entries are removed from the entry list and the
            // shorter list is written back to data.
            PatchObject[] initialApplyPatchObjects = OPatchUtilHelper.getPatchesToApply(
                                                         oracleHomePath, patchesToApply, sessionName);

            OPatchSessionHelper.checkIfSidAddition(oracleHomePath, initialApplyPatchObjects);

            try {
                OPatchSessionHelper.getWlsPatchProfile(initialApplyPatchObjects);
            } catch (RuntimeException e) {
                throw e;
            }

            // filter the duplicates.
            patchesToApply = PrereqFilterDuplicatePatch.filterDupPi(patchesToApply);
            data.setPatchesToApply(patchesToApply);
        }
        catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // STEP: 3.  Check missing components.
        CheckMissingComps checkMc = new CheckMissingComps(data);
        // A true result from the missing-components check ends the session here: the lock is
        // released and data is returned without any patch applied.
        boolean b2 = checkMc.doMcCheck(oracleHomePath, data);
        if (b2)
        {
            OPatchSessionHelper.releaseInventory(rwServices);
            return data;
        }

        // Re-read from data so the following checks use the list the missing-components step left
        // there.
        patchesToApply = data.getPatchesToApply();

        // STEP 4: CHECK INTRA
        if(!OPatchEnv.isSnowBall()) {
            CheckIntraConflict intra = new CheckIntraConflict(data);
            intra.doIntraCheck(oracleHomePath, data);
        }

        // STEP 6: CHECK INTER
        CheckInterConflict inter = new CheckInterConflict(data);

        boolean ignoreConflict = OPatchEnv.isIgnoreConflict();

        boolean hasPatchToApply = true;
        boolean checkAgain = true;
        boolean showCanGo = false;
        boolean passed = true;
        // Cleared so getAllRes builds the plain conflict matrix; fc keeps the caller's value for
        // the second pass.
        OPatchEnv.setForceConflict(false); // We rely on just ConflictMatrix Output for GetFinalList

        inter.getAllRes(oracleHomePath, data);
        ConflictMatrixOutput interOutput = data.getInterOutput();

        ArrayList<OneOffEntry> patchesCanGoForDup = null;
        ArrayList<String> worsePatchesForDup = null;
        tmpM = new PrereqSet(interOutput.getListOfPatchesToBeMerged());
        patchesCanGoForDup = new ArrayList<OneOffEntry>(Arrays.asList(interOutput.getListOfPatchesThatCanGoNow()));
        worsePatchesForDup = new ArrayList(interOutput.getListOfWorsePatches());

        // A patch is left out of the duplicate check only when it is not composite, the matrix
        // lets it go now and its id is among the worse patches; all others are checked. Example:
        // non-composite P1 in both lists is left out, while composite C in both lists is still
        // checked.
        ArrayList<OneOffEntry> patchesToApplyForDup = new ArrayList<OneOffEntry>();
        for(OneOffEntry patchToApply: patchesToApply) {
            if(patchToApply.getIsComposite() || !patchesCanGoForDup.contains(patchToApply) || !worsePatchesForDup.contains(patchToApply.getID())) {
                patchesToApplyForDup.add(patchToApply);
            }
        }

        OneOffEntry[] patchesToApplyForDupArr = new OneOffEntry[patchesToApplyForDup.size()];
        patchesToApplyForDup.toArray(patchesToApplyForDupArr);

        // A separate NApplyData holds only that subset, so the composite analysis and
        // CheckDuplicate do not touch the main data; composite failures here also record error
        // code 215.
        NApplyData dataToCheckDup = new NApplyData();
        dataToCheckDup.setModelCode(data.getModelCode());
        // set the subset patches to be checked in NApplyData
        dataToCheckDup.setPatchesToApply(patchesToApplyForDupArr);
        // Compositing capability
        try {
            BuildComposite bcDup = new BuildComposite(dataToCheckDup);
            bcDup.checkComposite(dataToCheckDup);

            if (dataToCheckDup.isComposite()) {
                bcDup.buildCompositeArray(dataToCheckDup);
                dataToCheckDup.setCompositeIdenticalPatches(CompositePatchObject.GetIdenticalPatch(dataToCheckDup.getCompositeSubArray(), oracleHomePath));
            }
        }
        catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            OPatchStateManagerFactory.getInstance().setErrorCode(215);
            throw re;
        }
        CheckDuplicate dup = new CheckDuplicate(dataToCheckDup);
        passed = dup.check(oracleHomePath, dataToCheckDup);

        // When the duplicate check passes and no patch was left out of it, the session ends here
        // with the lock released.
        if(passed && patchesToApplyForDupArr.length == patchesToApply.length) {
            OPatchSessionHelper.releaseInventory(rwServices);
            return data;
        }

        // FAILED without force-conflict: failures are reported and a second pass follows. PASSED:
        // no second pass. Any other status, or a failure under force-conflict, also leads to the
        // second pass without this report.
        if (interOutput.getResult().equals(PrereqResult.ExecuteStatus.FAILED) && !fc) {
            ConflictReporter.processFailUI(data);
            ConflictReporter.processFailMessage(data);
        }

        else if (interOutput.getResult().equals(PrereqResult.ExecuteStatus.PASSED)) {
            checkAgain = false;
        }

        // The second pass asks the user first, defaulting to yes; declining throws
        // PrereqFailedException. The inter check then reruns with the caller's force-conflict
        // value, and a failure is reported but does not stop the session here.
        if (checkAgain) {
            ConflictReporter.processFailUI(data);
            if(!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer()))
            {
                buff = new StringBuffer("NApply stops on user's request.");
                throw new PrereqFailedException(buff.toString());
            }

            // STEP 6: check inter conflict with forceconflict true.
            OPatchEnv.setForceConflict(fc);
            passed = inter.doInterCheck(oracleHomePath, data);
            if (!passed) {
                ConflictReporter.processFailMessage(data);
            }
        }

        if (!checkAgain) {
            // Only reached with checkAgain false, so the success UI is always told no second pass
            // ran.
            ConflictReporter.processSucceedUI(data, checkAgain);
        }



        // STEP 5: Process Check data from previous Steps.

        // Nothing left to apply
        if(!data.getCanGoFlag()) {
            // Nothing can be applied: the lock is released and data returned before any backup or
            // change.
            OPatchSessionHelper.releaseInventory(rwServices);
            return data;
        }

        // Flags are read after the conflict passes; hasPatchToApply is true at this point because
        // a false can-go flag returned above.
        boolean hasMergedPatch = data.getMergedFlag();
        boolean hasNoNeedPatch = data.getNotNeedFlag();
        hasPatchToApply = data.getCanGoFlag();
        boolean hasAutoRollback = data.getRollbackFlag();

        // In FA two-phase mode cached file-version maps are loaded from the prereq result
        // directory into CopyAction and DeleteAction statics: fv_delta and fv_delta_delete for the
        // environment, fv_oh as both the copy map and DeleteAction's copy versions, fv_pi_merge
        // and fv_pi_delete for the incoming side. Any read failure drops the two-phase mode and
        // the session goes on without cached versions.
        if (OPatchEnv.isFATwoPhase()) {
            try {
                OLogger.printlnOnLog("NApply: Parsed cached FVs for copying files in ApplySession...\n");
                CopyAction.setHashMapEnv(new HashMap<>(serializer.deserializeFileVersion(
                        OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_delta.txt")));
                DeleteAction.setEnvDeleteActVer(new HashMap<>(serializer.deserializeFileVersionList(
                        OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_delta_delete.txt")));
                HashMap fvOhMap = new HashMap<>(serializer.deserializeFileVersion(
                        OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_oh.txt"));
                CopyAction.setHashMap(fvOhMap);
                CopyAction.setIHashMap(new HashMap<>(serializer.deserializeFileVersion(
                        OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_pi_merge.txt")));
                DeleteAction.setiDeleteActVer(new HashMap<>(serializer.deserializeFileVersionList(
                        OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_pi_delete.txt")));
                DeleteAction.setCopyFileVer(fvOhMap);
            } catch (Exception e) {
                OLogger.printlnOnLog("NApply: Unable to read file/versions data from cached files, unset two-phase patching mode");
                OPatchEnv.unsetFATwoPhase();
            }
        }

        try
        {
            /* Already locked the RW service now.. just validation
             * afterwards.
             */
            OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
        }catch (OCMException e) {
            throw e;
        }

        // STEP 7
        // Invoke init()
        if (!OPatchEnv.isCASFlow()) {
            // The init step, like the pre-patch scripts and the restore backup below, is left out
            // when the CAS flow is active.
            RunInit init = new RunInit(data);
            init.runInit(oracleHomePath, data);
        }

        // STEP 8
        // Get list of patches and filter
        ProcessLists pl = new ProcessLists(data);
        // Rollback candidates are worked out before the can-go list; GetFinalList then fixes the
        // PatchObjects to apply and to auto-roll back, read back through data's getters.
        pl.processRollback(oracleHomePath, data);
        pl.processCanGo(data);

        StringBuffer dBuff;
        if (hasPatchToApply)
        {
            dBuff = new StringBuffer("These patches can be applied:");
            dBuff.append(data.getProceedList());
            OLogger.debug(dBuff);
        }

        if (hasAutoRollback)
        {
            dBuff = new StringBuffer("If OPatch proceeds, these patches ");
            dBuff.append("will be rolled back:").append(data.getHasAutoRollbackMsg());
            OLogger.debug(dBuff);
        }

        // show list of patches for applications
        dBuff = new StringBuffer(
            "N-Apply: get the PatchObjects");
        OLogger.debug(dBuff);

        GetFinalList gf = new GetFinalList(data);
        gf.getFinal(oracleHomePath, data);

        // Important: all the prereqs must be run before
        // the patching starts.
        try
        {
            // Apply prereqs run against the final lists; a FailedPrereqException passes through
            // unchanged and any other exception becomes a RuntimeException with the same message
            // and trace.
            PatchObject[] filteredPatchObjects = data.getApPatchObjects();
            String[] filteredPatchLocs = OPatchUtilHelper.getPatchLocs(filteredPatchObjects);
            patchesToApply = data.getPatchesToApply();

            buff = new StringBuffer("Run all the prereqs related to apply.");
            OLogger.debug(buff);

            OPatchSessionHelper.runApplyPrereqs(oracleHomePath, patchesToApply, filteredPatchObjects, filteredPatchLocs);
        }
        catch (FailedPrereqException fpe) {
            throw fpe;
        }
        catch (Exception e)
        {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // Show patch list + prompt if applying
        if (hasPatchToApply)
        {
            // The chosen patches are added to the session report and listed before the final
            // prompt.
            OUSession.addNApplyPatchesToReport(data.getApPatchObjects());
            OLogger.println("OPatch continues with these patches: "+data.getFinalList());
        }
        // Only a note in the output, printed when offline patches are applied while online patches
        // are rolled back and subsets are auto-rolled back.
        if (OPatchSessionHelper.hasNonHotPatch(data.getCanGoPatches())
              && OPatchSessionHelper.hasHotPatch(data.getRollbackPatches())
              && OPatchEnv.isAutoRollbackSubsets()) {
            OLogger.print("It's ok to rollback online patch while applying off line patch");
        }

        // Declining here throws ExitOPatchException before the merge, any backup or any file copy.
        if(!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer()))
        {
            buff = new StringBuffer("NApply stops on user's request.");
            throw new ExitOPatchException(buff.toString());
        }


        // After merging, data holds the MergedPatchObject that drives the shared steps below
        // (shutdown and startup prompts, backups, restore, consolidated make and library
        // regeneration), plus the auto-rollback PatchObjects and the merged list.
        CreateMergedPatch cmp = new CreateMergedPatch(data);
        cmp.merge(oracleHomePath, data);

        MergedPatchObject mPo      = data.getMpo();
        PatchObject[] arbPatchObjects = data.getArbPatchObjects();
        ArrayList patchesMerged = data.getPatchesMerged();


        buff = new StringBuffer("\n");
        buff.append(sessionName);
        buff.append(": backed-up files are under \"");
        String loc =
            OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                                   data.getMpo().getCookedPatchID());
        buff.append(loc);
        buff.append("\"\n");
        OLogger.log(OLogger.FINE, buff.toString());


        // Pre-patch scripts run once for the whole merged set, and only outside the CAS flow.
        if (!OPatchEnv.isCASFlow()) {
            // STEP: run pre-patch scripts.
            RunConsolidatedScripts rcs = new RunConsolidatedScripts(data);
            rcs.runScripts(oracleHomePath, data);
        }

        dBuff = new StringBuffer(
            "N-Apply: step 7, do remaining Prereqs except ");
        dBuff.append("component checking.");
        OLogger.debug(dBuff);

        OneOffEntry[] autorbOneOffs = OPatchUtilHelper.getAutoRollbackOneOffs();
        // Autorollback prereqs run only when there are patches to roll back, checked against the
        // one-offs being applied.
        if (autorbOneOffs != null && autorbOneOffs.length > 0) {
            buff = new StringBuffer("Run all the prereqs related to autorollback");
            OLogger.debug(buff);
            OPatchSessionHelper.runAutoRollbackPrereqs(
                     oracleHomePath,
                     OPatchUtilHelper.getAutoRollbackOneOffs(),
                     OPatchUtilHelper.getAutoRollbackPatchObjects(oracleHomePath),
                     data.getApOneOffs());
        }

        OLogger.printlnOnConsole(
            OLogger.getString(
                "OUI-67911"));

        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] "+OLogger.getString("OUI-67911"));

        preReqTrackerObj.end();

        //Process OCM
        try{
                // Only an OCMException stops the session here; any other exception from processOCM
                // is dropped and the session continues.
                OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
        } catch(OCMException excep){
            throw excep;
        } catch (Exception e) {
        }



        dBuff = new StringBuffer("N-Apply: step 8, prompt for "
                                 + "shutdown ");
        OLogger.debug(dBuff);
        try {
            // The shutdown prompt returns the node selection later handed to processRemote;
            // declining prints a message and rethrows ExitOPatchException.
            selects = mPo.promptForShutdown(oracleHomePath, rwServices);
        }
        catch (ExitOPatchException e) {
            buff = new StringBuffer("UtilSession: NApply exits on user's request.");
            OLogger.println(buff.toString());
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }

        String cookedPatchID = mPo.getCookedPatchID();
        // back up the inventory folder separately

        String invBackupLoc = OPatchUtilHelper.getBackupLoc(oracleHomePath,cookedPatchID);
        OLogger.justlog(OLogger.INFO,"Backing up complete OH/inventory directory to :" + invBackupLoc);

        try {
            Files.createDirectories(Paths.get(invBackupLoc));
            CopyInventory cpInv = new CopyInventory();
            Path srcInv = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, "inventory");
            Path destInv = WrapperFactory.getNioServiceWrapper().getPath(invBackupLoc, "inventory");
            cpInv.copyDir(srcInv.toFile(), destInv.toFile());
            OLogger.justlog(OLogger.INFO, "Copied \n from -> "+srcInv+"\n to -> "+destInv);
        } catch (IOException e) {
            e.printStackTrace();
        }

        OLogger.println(
            OLogger.getString(
                "OUI-67912"));


        // Create session info and
        // set up rPatch_<patchid> directory
        //make a list of patches
        try {
          // Triplet ids of the can-go and rollback patches go to backupForRestore so a later
          // restoreOH knows what to undo; that backup is skipped in the CAS flow, while the
          // storage location is always created.
          OPatchUtilHelper.createUtilSessionPatchStorageLocation(oracleHomePath,
              cookedPatchID);
          ArrayList<String> patchListToApply = new ArrayList<String>();
          ArrayList<String> patchListToRollback = new ArrayList<String>();
          for (OneOffEntry patchToApply : data.getCanGoPatches().getAllElements()) {
            patchListToApply.add(patchToApply.getTripletID());
          }
          for (OneOffEntry patchToRollback : data.getRollbackPatches().getAllElements()) {
            patchListToRollback.add(patchToRollback.getTripletID());
          }

          if (!OPatchEnv.isCASFlow()) {
              mPo.backupForRestore(oracleHomePath, rwServices, patchListToApply.toArray(new String[]{}), patchListToRollback.toArray(new String[]{}));
          }
        } catch (RuntimeException e) {
            throw e;
        }

        // CUP: backup  CUPPatchComponent
        // NOTE: this must be done before any patching occurs
        if (!OPatchEnv.isCASFlow()) {
            // CUP components are backed up per PatchObject before the loop below changes any file;
            // skipped in the CAS flow.
            for(PatchObject po : data.getApPatchObjects()) {
                CUPAdapter cupAdapter = new CUPAdapter(po);
                for(CUPPatchComponent cupComponent : cupAdapter.getCUPPatchComponentList()){
                    cupComponent.backupForRestore();
                }
            }
        }

        // set up the R lib backup directory
        OPatchUtilHelper.setupRLibBackupDir(oracleHomePath, cookedPatchID);

        apPatchObjects = data.getApPatchObjects();

        // Update properties file
        if(Rules.SystemWrite_continue() || Rules.OUIWrite_continue()) {
            // When system or inventory writes are allowed, the session properties record the apply
            // ids and the auto-rollback ids under the merged id, in array order.
            String[] patchIDs = new String[apPatchObjects.length];
            for(int i = 0; i < apPatchObjects.length; i++)
                patchIDs[i] = apPatchObjects[i].getPatchID();

            String[] triggeredPatchIDs = new String[arbPatchObjects.length];
            for(int j = 0; j < arbPatchObjects.length; j++)
                triggeredPatchIDs[j] = arbPatchObjects[j].getPatchID();

            OPatchSessionHelper.createSessionProperties(oracleHomePath, sessionName,
                                                        mPo.getCookedPatchID(), patchIDs,
                                                        triggeredPatchIDs);
        }

        try {
                // Forces local mode while patches are applied here; the saved isLocal value is put
                // back after the startup prompt, before processRemote.
                OPatchACL.setLocal(new NApply(), true);
        } catch (IllegalAccessException ignored) { }

        String psLoc = OPatchUtilHelper.getUtilSessionPatchStorageLocation(oracleHomePath,
                                                 mPo.getCookedPatchID());

        buff = new StringBuffer("\nNApply: begins applying each patch...");
        OLogger.debug(buff);
        boolean doRestore = false;

        // Create a interim_inventory.txt, put information
        dBuff = new StringBuffer(
            "N-Apply: Step 10) Create interim_inventory.txt ");
        OLogger.debug(dBuff);

        // Both interim files are deleted first so each starts fresh; delete failures are only
        // logged.
        String sInterim = OPatchEnv.getInterimInventoryFileLoc(oracleHomePath);
        String rInterim = OPatchEnv.getRecordInventoryFileLoc(oracleHomePath);

        Path fInterim = null;
        fInterim = WrapperFactory.getNioServiceWrapper().getPath(sInterim);
        if (Files.exists(fInterim)) {
            try {
                Files.delete(fInterim);
            } catch (Exception e) {
                OLogger.debug(e.getMessage());
            }
        }

        Path frInterim = null;
        frInterim = WrapperFactory.getNioServiceWrapper().getPath(rInterim);
        if (Files.exists(frInterim)) {
            try {
                Files.delete(frInterim);
            } catch (Exception e) {
                OLogger.debug(e.getMessage());
            }
        }

        BufferedWriter interimWrite = null;
        try {
            // Recorded entries go to both files; then the interim file gets one line per patch,
            // '<id>:apply:<bugs>' and, after the second comment, '<id>:rollback:<bugs>', with bug
            // ids joined by commas. Example: patch 300 fixing bugs 11 and 12 gives
            // '300:apply:11,12'. Any failure in this block is dropped.
            OPatchSessionHelper.writeRecordedEntries(fInterim, "napply", rwServices);
            OPatchSessionHelper.writeRecordedEntries(frInterim, "napply", rwServices);
            interimWrite = Files.newBufferedWriter(fInterim, Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String comment = "# napply: list of patches to be applied.\n";
            interimWrite.write(comment);
            for(int i = 0; i < apPatchObjects.length; i ++){
                StringBuffer line = new StringBuffer();
                PatchObject po  = apPatchObjects[i];
                String id = po.getPatchID();
                line.append(id).append(":apply:");
                Bug[] bugs = po.getBugsToFix();
                for(int j = 0; j < bugs.length; j ++) {
                    String bID = bugs[j].getBugID();
                    line. append(bID);
                    if( j < bugs.length - 1)
                        line.append(",");
                }
                line.append("\n");
                interimWrite.write(line.toString());
                interimWrite.flush();
            }
            // List the auto-rollback patches
            comment = "# napply: list of patches to be auto-rolled back.\n";
            interimWrite.write(comment);
            for(int i = 0; i < arbPatchObjects.length; i ++){
                StringBuffer line = new StringBuffer();
                PatchObject po  = arbPatchObjects[i];
                String id = po.getPatchID();
                line.append(id).append(":rollback:");
                Bug[] bugs = po.getBugsToFix();
                for(int j = 0; j < bugs.length; j ++) {
                    String bID = bugs[j].getBugID();
                    line. append(bID);
                    if( j < bugs.length - 1)
                        line.append(",");
                }
                line.append("\n");
                interimWrite.write(line.toString());
                interimWrite.flush();
            }
            interimWrite.close();
        }catch (Exception e) {
        }

        dBuff = new StringBuffer(
            "N-Apply: Step 11, apply each patch ");
        OLogger.debug(dBuff);

        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            // Under CAS_REPO the memento name comes from a key built on the first PatchObject, so
            // apPatchObjects must not be empty here.
            OPatchPatchKey opKey = new OPatchPatchKey(apPatchObjects[0], "napply");
            OPatchEnv.PATCH_MEMENTO_WRAPPER.setPatchMementoName(opKey.toString());
        }

        // Patches are applied one at a time. doRestore turns true from the second patch on,
        // because by then at least one earlier patch has changed the home.
        for (int i = 0; i < apPatchObjects.length; i++) // each patch has to be restored after USER interrupt
        {
            if(i > 0)
                doRestore = true;

            PatchObject po = apPatchObjects[i];
            String patchID = po.getPatchID();
            String patchLoc = po.getPatchLocation();

            // Shutdown and startup prompts are disabled per patch because the merged object
            // prompts once for the session. Without APPLY_MAKE, makes and library regeneration are
            // also deferred to the consolidated steps after the loop.
            po.disableFuserCheck();
            po.disablePromptForShutdown();
            po.disablePromptForStartup();
            po.disableRestoreFileCreation();
            po.disableSystemCommandCheck();

            buff = new StringBuffer("\nUser specify system property APPLY_MAKE, ");
            buff.append("OPatch won't disableMakeAction or disableRenerateLibrary ");
            buff.append("for NApply.\n");
            OLogger.debug(buff);
            if (!OPatchEnv.isApplyMake()) {
              po.disableMakeAction();
              po.disableRegenerateLibrary();
            }

            //disable pre,post and init scripts.
            if (OPatchEnv.isCASFlow()) {
                // Under CAS each patch's pre, post and init scripts are disabled too.
                po.disablePrePostInit();
                buff = new StringBuffer("N-Apply: Disable all pre/post/init of patch if CAS is enabled. ");
                OLogger.debug(buff);
            }

            //--------- Real Work is done here. -----------------
            buff = new StringBuffer("\nApplying patch ");
            buff.append(patchID);
            buff.append("...\n");
            OLogger.justlog(OLogger.INFO, buff.toString());

            Bug[] bugsToFix = po.getBugsToFix();

            // A patch without bugs to fix stops the session with OUI-67132; this throw sits
            // outside the restore handling below, so no restore is attempted on this path.
            if (bugsToFix.length == 0)
            {
                dBuff = new StringBuffer("N-Apply: patch ").append(
                    patchID);
                dBuff.append(" has no basebug info.");
                OLogger.debug(dBuff);
                String msg = OLogger.getString("OUI-67132");
                RuntimeException re = new RuntimeException(msg);
                throw re;
            }

            StringBuffer tBuf = new StringBuffer();

            // Each bug is listed as '   <id>: <description>' on its own line for the verbose
            // OUI-67216 message.
            for (int nBugs = 0; nBugs < bugsToFix.length; nBugs++)
            {
                Bug b = bugsToFix[nBugs];
                tBuf.append("   ");
                tBuf.append(b.getBugID());
                tBuf.append(": ");
                tBuf.append(b.getDesc());
                tBuf.append("\n");
            }

            String msg = OLogger.getString(
                "OUI-67216",
                new Object[]
                {
                   po.getPatchID(), tBuf.toString()
                });
            OLogger.verbose(OPatchSession.UTIL, new StringBuffer(msg));

            // create a patch directory on disk,
            // and add the information to pList file.
            buff = new StringBuffer(
                "calling ApplySession::process() ");
            buff.append(" with a PatchObject.");
            OLogger.debug(buff);

            try{
                // Creates the patch directory and adds this patch to the list file; failures here
                // are ignored.
                OPatchUtilHelper.createAndUpdatePatchList(oracleHomePath, mPo.getCookedPatchID(), po, sessionName);
            }catch(Exception e){
            }

            ApplySession applySession = OPatchSession.APPLY;

            try {
               // ApplySession.process runs through OPatchACL with this class as caller; a denied
               // call becomes a RuntimeException.
               OPatchACL.processApply(new NApply(), applySession, patchLoc, oracleHomePath, po,
                                      new HashSet());
            } //try block
            catch (IllegalAccessException e) { //access denied ...
                buff = new StringBuffer("NApply doesn't have permission to invoke ApplySession::process(). ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            } // catch block
            catch (RuntimeException e){
                // some patch has been applied, not all.
                // it is treated as ERROR.
                OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
                // A RuntimeException on the first patch is rethrown as is. On a later patch the
                // can-go patches are restored first; if that restore fails the exception is raised
                // as an Error instead, otherwise the original is rethrown.
                if(doRestore) {
                    buff = new StringBuffer("Some patches have been processed --> treat as Error.");
                    OLogger.debug(buff);
                    boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
                    OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                    // restore not succeed in a serious case.
                    if (!ok) {
                        Error err = new Error(e.getMessage(), e);
                        err.setStackTrace(e.getStackTrace());
                        throw err;
                    }
                    // Otherwise just exception.
                    throw e;
                }
                throw e;
            }
            catch (Error e) {
                // If there is any Error occurred then restore is what we
                // are required to do.
                OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});
                // Any Error triggers a restore, even on the first patch. A failed restore rethrows
                // the Error; a successful one turns it into a RuntimeException.
                boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());

                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

                // restore not succeed in a serious case.
                if (!ok) {
                    throw e;
                }
                // Otherwise just RuntimeException.
                RuntimeException re = new RuntimeException(e.getMessage(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
            finally
            {
                // pause between two patches
                try {
                    // One-second pause after each patch, also after a failure.
                    Thread.sleep(1000);
                } catch(InterruptedException ignored) { }
            }
        } // for loop - loop through all patches

        // OUI write locked the inventory at the beginning. so it should be able to write the inventory.
        // Use OUI to write inventory again for pulishing inventory
        boolean cont = Rules.OUIWrite_continue();
        // When inventory writes are allowed the applied patches are written and saved; a failure
        // is logged as SEVERE and thrown as a RuntimeException, without a restore.
        if(cont) {
            try {
                rwServices.processPatches(apPatchObjects, false);
                // OUI is inventory owner, need to sync inventory, otherwise RAC propagation
                // complain about missing patches, not sync.
                rwServices.savePatchesToInventory();
            } catch (Exception e) {
                OLogger.justlog(OLogger.SEVERE, e.getMessage());
                throw new RuntimeException(e.getMessage(),e);
            }
        }


        OLogger.log(OLogger.FINE, "\nDone applying all patches.\n");

        // verify apply is skipped when CAS is supported
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            // Apply verification runs only when the CAS feature is unsupported. A RuntimeException
            // is rethrown without restore; an Error restores the can-go patches as in the loop.
            ApplySession applySession = OPatchSession.APPLY;
            try {
                OPatchACL.verifyApply(new NApply(), applySession,
                                      rwServices, oracleHomePath, apPatchObjects);
            } //try block
            catch (IllegalAccessException e) {
                buff = new StringBuffer("NApply doesn't have permission to invoke ApplySession::process(). ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            } // catch block
            catch (RuntimeException e) {
                OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});
                throw e;
            }
            catch (Error e) {

                OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});

                boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());

                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

                // restore not succeed in a serious case.
                if (!ok) {
                    throw e;
                }
                // Otherwise just RuntimeException.
                RuntimeException re = new RuntimeException(e.getMessage(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }


        // The consolidated make runs once after all patches unless APPLY_MAKE ran makes per patch
        // or the CAS flow is on. Any Throwable restores the whole home through restoreOH without a
        // patch list; a failed restore becomes an Error, otherwise a RuntimeException.
        if(!OPatchEnv.isApplyMake() && !OPatchEnv.isCASFlow()) {
              dBuff = new StringBuffer("N-Apply: Step 12, ");
              dBuff.append(" run all consolidated makes.");
              dBuff.append(" OPatch run this step only when "
                         + "user doesn't specify 'APPLY_MAKE' ");
              OLogger.debug(dBuff);
              try{
                      PatchObject[] patchesTouched = new PatchObject[patchesMerged.size()];
                      patchesMerged.toArray(patchesTouched);
                      mPo.invokeConsolidatedMake(oracleHomePath, apPatchObjects);

              }catch (Throwable  e) {
                // a failed make restores the home; an unsuccessful restore ends with an Error
                boolean ok = mPo.restoreOH(oracleHomePath);
                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                // restore not succeed in a serious case.
                if (!ok) {
                    Error err = new Error(e.getMessage(), e);
                    err.setStackTrace(e.getStackTrace());
                    throw err;
                }
                // Otherwise just RuntimeException.
                RuntimeException re = new RuntimeException(e.getMessage(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
              }
        }

        dBuff = new StringBuffer("N-Apply: Step 12.5, ");
        dBuff.append(" run all consolidated library regenerations.");
        dBuff.append(" OPatch run this step only when "
                   + "user doesn't specify 'APPLY_MAKE' ");
        OLogger.debug(dBuff);
        // Library regeneration is called on every path, APPLY_MAKE and CAS included.
        mPo.invokeConsolidatedRLib(oracleHomePath, apPatchObjects);

        // With SQL enabled, each auto-rolled-back patch's rollback SQL is taken from its backup
        // directory, then each applied patch's apply SQL from its location. Null or empty paths
        // are skipped; a failing script is logged and warned about but does not stop the session.
        for( int i=0; i<arbPatchObjects.length && OPatchEnv.isRunSql() ; i++ ) {
          String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, arbPatchObjects[i].getCookedPatchID());
          PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath, originalPatchLoc, false, arbPatchObjects[i].getAllIncludedCopyActions(), arbPatchObjects[i].getPatchID());
          String rollbackSqlPath  =  rollbackSql.getSqlPath();

          if( rollbackSqlPath != null && !rollbackSqlPath.equals("") ) {
            try{
                OLogger.println(OLogger.getString("OUI-67272",
                                              new Object[]{"auto-rollback", rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
                OPatchSessionHelper.runSqlScript( rollbackSqlPath,
                                                  arbPatchObjects[i].getPatchInventory().isSqlMigrate());
            }catch(RuntimeException e){
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                OLogger.warn(OLogger.getString("OUI-67273",
                                               new Object[]{"auto-rollback",
                                                           rollbackSqlPath,
                                                           arbPatchObjects[i].getPatchID()}));
            }
          }
        }

        for( int i=0; i<apPatchObjects.length && OPatchEnv.isRunSql(); i++) {
          String pLoc = apPatchObjects[i].getPatchLocation();
          PatchmdXml applySql = new PatchmdXml(oracleHomePath, pLoc, true, apPatchObjects[i].getAllIncludedCopyActions(), apPatchObjects[i].getPatchID());
          String applySqlPath  =  applySql.getSqlPath();
          if( applySqlPath != null && !applySqlPath.equals("") ) {
            try{
               OLogger.println(OLogger.getString("OUI-67272",
                                             new Object[]{"apply", applySqlPath, apPatchObjects[i].getPatchID()}));
               OPatchSessionHelper.runSqlScript(applySqlPath, apPatchObjects[i].getPatchInventory().isSqlMigrate());
            }catch(RuntimeException e){
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                OLogger.warn(OLogger.getString("OUI-67273",
                                               new Object[]{"apply", applySqlPath, apPatchObjects[i].getPatchID()}));
            }
          }

        }

        //running SQL scripts, from '-custom_sql' option
        try {
            // A failing custom SQL script only produces a warning naming the script file path.
            OPatchSession.runCustomScript();
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
            OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
            OLogger.warn("OUI-67266", new Object[] {OPatchEnv.getSqlScriptFilePath()});
        }

        //remove sid if NSession already fire up the sid
        //NApply always ask SID every time
        if(OPatchEnv.isRunSql()) {
            // SID entries of auto-rolled-back patches with SQL actions are removed from their
            // property files.
            for( int i=0; i < arbPatchObjects.length; i++ ) {
                if(arbPatchObjects[i].isSqlRelatedActions()) {
                    OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath,
                                                                     arbPatchObjects[i].getCookedPatchID());
                }
            }
        }

        String sidValue = null;
        String[] sidArray = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String lNode = OPatchEnv.getLocalNode();
        StringBuffer sidResult = new StringBuffer("");
        // dbNodes must be parallel to sidArray. A SID is kept when its node is the local node or
        // empty. Example: SIDs {a,b,c}, nodes {n1,n2,''}, local n1 gives 'a,c'; with nodes
        // {n1,n2,n3} and local n2 the loop builds 'b,' and the trim below leaves 'b'.
        for(int sidCount = 0; (sidArray != null) && (sidCount < sidArray.length); sidCount++) {
            if(dbNodes[sidCount].equals(lNode) || dbNodes[sidCount].equals("")) {
                sidResult.append(sidArray[sidCount]);
                if(sidCount != (sidArray.length -1)) {
                    sidResult.append(",");
                }
            }
        }
        sidValue = sidResult.toString();
        // Drops the trailing comma left when the last kept SID is not the last in the array.
        if(sidValue.endsWith(",")) {
            String temp = sidValue.substring(0, sidValue.length()-1);
            sidValue = temp;
        }
        // Each applied patch gets a property file under its cooked id: RUNSQL=true plus the SID
        // list when SQL was run and the patch has SQL actions, RUNSQL=unknown otherwise.
        for(int i=0; i < apPatchObjects.length; i++) {
            Properties prop = new Properties();
            if (OPatchEnv.isRunSql() &&
                apPatchObjects[i].isSqlRelatedActions()) {
                prop.setProperty("RUNSQL", "true");
                prop.setProperty("SID", sidValue);
            }else {
                prop.setProperty("RUNSQL", "unknown");
            }
            OPatchSessionHelper.setSqlPropertyToFile(prop,oracleHomePath,
                                                     apPatchObjects[i].getCookedPatchID());
        }

        // Retrieve onlinerollback property from file
        Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        // Online rollback SIDs of the auto-rolled-back patches are removed for the local node,
        // then each applied online patch is recorded for that node.
        OPatchSessionHelper.removeOnlineRollbackSids(onlineProp, arbPatchObjects,
                                                             OPatchEnv.getLocalNode(), oracleHomePath);

        // update online status
        for(int i=0; i < apPatchObjects.length; i++) {
            if (apPatchObjects[i].isOnlinePatch()) {
                OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath,
                                                            OPatchEnv.getLocalNode(), apPatchObjects[i].getPatchID());
            }
        }

        // For composite input with system writes allowed, the active field of the identical
        // patches is updated; a failure restores the can-go patches and becomes an Error if that
        // restore fails.
        if(Rules.SystemWrite_continue() && data.isComposite()) {
           try {
               CompositePatchObject.updateActiveXMLField(data.getCompositeIdenticalPatches(), oracleHomePath, data.getActivePatch());
           } catch (RuntimeException e) {
               buff = new StringBuffer("Some patches have been processed --> treat as Error.");
               OLogger.debug(buff);
               boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
               OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
               // restore not succeed in a serious case.
               if (!ok) {
                   Error err = new Error(e.getMessage(), e);
                   err.setStackTrace(e.getStackTrace());
                   throw err;
               }
               // Otherwise just exception.
               throw e;
           }
        }

        dBuff = new StringBuffer(
            "N-Apply: Step 14, prompt for start-up");
        OLogger.debug(dBuff);

        // One startup prompt for the whole session, after all local work is done.
        mPo.promptForStartup(oracleHomePath, rwServices);

        //reset the remote monitor flag for log
        try {
           OPatchACL.setLocal(new NApply(), isLocal);
        } catch (IllegalAccessException iae) {
             // should not be here
        }

        dBuff = new StringBuffer(
           "N-Apply: calling processRemote()");
        OLogger.debug(dBuff);
        // Runs after local mode is restored, so processRemote sees the caller's local setting; the
        // shutdown selection from the earlier prompt is passed through.
        processRemote(oracleHomePath, selects, apPatchObjects, arbPatchObjects, mPo);

        // Session cleanup and releasing the lock come only after remote nodes are handled.
        OPatchSessionHelper.cleanup(oracleHomePath);

        OPatchSessionHelper.releaseInventory(rwServices);

        dBuff = new StringBuffer(
            "N-Apply: process() done.");
        OLogger.debug(dBuff);

        // After OnewOffs application we try to get the current list of one of in OH
        if(fc) {
            try {
                // Under force-conflict the installed list is taken again as the 'after' snapshot
                // for the bug report.
                OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
                data.setAfterPohs(OHOneOffs);
             } catch (Throwable e) {
                OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
             }
        }

        PrintApplyReport pa = new PrintApplyReport(data);
        pa.printAppliedPatches(data);

        // Print the bug report for forceConflict case
        // Should not be printed for report
        if(fc && !OPatchEnv.isReport())
        {
            // Should call the API in PrintApplyReport to print Bug report.
            pa.printBugsReport(data);
        }

        // Patches the conflict map marked to become inactive are announced; outside report mode
        // and outside CAS phase one, patchgen runs for each of them.
        OracleHomeConflictMap.printToInActivePatchMessage();
        if (!OPatchEnv.isReport()
            && (!OPatchEnv.isCASFlow() ||!OPatchEnv.isCASPhase1())) {
            Map<String, String> autoInActivePatches = OracleHomeConflictMap.getInstance() == null ? null : OracleHomeConflictMap.getInstance().getToInActivePatchMap();

            if (autoInActivePatches != null) {
                for (String patchId : autoInActivePatches.keySet())
                    OPatchSession.runPatchgen(oracleHomePath, patchId, false, false);
            }
        }

        // Clean up cached files and unset FA two-phase flags
        if (OPatchEnv.isFATwoPhase()) {
            // update cached files only when not in report mode
            if (!OPatchEnv.isReport()) {
                // In FA two-phase mode the caches are refreshed and cleaned only outside report
                // mode; both flags are cleared in every case.
                proc.updateCachedFiles(oracleHomePath);
                proc.cleanCachedFiles(oracleHomePath);
            }
            OPatchEnv.unsetHashMatch();
            OPatchEnv.unsetFATwoPhase();
        }

        // The snapshots are cleared after the report so the returned data does not carry them.
        data.setBeforePohs(new OneOffEntry[0]);
        data.setAfterPohs(new OneOffEntry[0]);

        return data;
    } // process

    /**
     * Applies a subset piList of a session already analysed: the NApplyData stored by process is
     * reused, or prepared from piList when none is stored, and its merged object, auto-rollback
     * objects and apply list are taken as given. No conflict checks, prereqs, backups, scripts or
     * consolidated make run here; only patches in both piList and the data's apply list are
     * applied, followed by the same post-apply steps as legacy_process. piList must not be null.
     */
    public static NApplyData legacy_process_binary(String oracleHomePath, PatchObject[] piList)
        throws RuntimeException, Error
    {
        StringBuffer buff = new StringBuffer("NApply::processBinary() on \"");
        buff.append(oracleHomePath);
        buff.append("\"");
        OLogger.debug(buff);

        ProcessFileVersions proc = new ProcessFileVersions();
        OPatchEnv.setNApply(true);
        // The session is marked as napply and not as nrollback before the inventory is locked.
        OPatchEnv.setNRollback(false);
        boolean isLocal = OPatchEnv.isLocal();

        // get the RWService from the held RWservices.
        IIPMRWServices rwServices
                    =  OPatchSessionHelper.lockInventory(oracleHomePath);


        try
        {
            /* Already locked the RW service now.. just validation
             * afterwards.
             */
            OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
        }catch (OCMException e) {
            throw e;
        }

        //Process OCM
        try{
                OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
        } catch(OCMException excep){
            throw excep;
        } catch (Exception e) {
        }

        // The stored data must already hold a merged object and apply list for the subset filter
        // and restore below to work.
        NApplyData data = OPatchEnv.getNapplyData();
        if (data == null) {
            data = OPatchUtilHelper.prepareNApplyData(piList);
        }

        // set the the initial list to empty.
        OneOffEntry[] patchesToApply = new OneOffEntry[0];

        // show list of patches for applications
        StringBuffer dBuff = new StringBuffer(
            "N-Apply: get a list of patches.");
        OLogger.debug(dBuff);

        // piList is converted to entries and set as the data's patch list, replacing what the
        // stored data held.
        OneOffEntry[] inPatch = new OneOffEntry[piList.length];
        for (int i = 0; i < piList.length; i++) {
              inPatch[i] = piList[i].toOneOffEntry(oracleHomePath);
        }

        patchesToApply = inPatch;
        data.setPatchesToApply(patchesToApply);

        OneOffEntry[] OHOneOffs = new OneOffEntry[0];
        boolean fc = OPatchEnv.isForceConflict();

        // Get the installed patches from OH
        if(fc) {
            try {
                OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
                data.setBeforePohs(OHOneOffs);
             } catch (Throwable e) {
                OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
             }
        }

        RacProcessor.MinDowntimeNodeSelection selects = null;

        // The merged object drives the shutdown prompt, restore and library regeneration here,
        // exactly as in legacy_process.
        MergedPatchObject mPo      = data.getMpo();

        dBuff = new StringBuffer("N-Apply: step 8, prompt for "
                                 + "shutdown ");
        OLogger.debug(dBuff);

        try {
            selects = mPo.promptForShutdown(oracleHomePath, rwServices);
        }
        catch (ExitOPatchException e) {
            buff = new StringBuffer("UtilSession: NApply exits on user's request.");
            OLogger.println(buff.toString());
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }

        OLogger.println(
            OLogger.getString(
                "OUI-67912"));


        try {
                OPatchACL.setLocal(new NApply(), true);
        } catch (IllegalAccessException ignored) { }

        String psLoc = OPatchUtilHelper.getUtilSessionPatchStorageLocation(oracleHomePath,
                                                 data.getMpo().getCookedPatchID());

        buff = new StringBuffer("\nNApply: begins applying each patch...");
        OLogger.debug(buff);
        boolean doRestore = false;

        PatchObject[] apPatchObjects_total = data.getApPatchObjects();
        List<PatchObject> applyPatchList_total = new ArrayList(Arrays.asList(apPatchObjects_total));

        // Only patches present in both piList and the data's apply list are applied, in piList's
        // order; retainAll relies on PatchObject equality. Example: data applies {A,B,C}, piList
        // {B,D} applies only B. With no overlap the lock is released and data returned.
        List<PatchObject> applyPatchList = new ArrayList(Arrays.asList(piList));
        applyPatchList.retainAll(applyPatchList_total) ;

        PatchObject[] apPatchObjects = applyPatchList.toArray(
                                              new PatchObject[applyPatchList.size()]);

        if( apPatchObjects.length == 0 ) {
           OPatchSessionHelper.releaseInventory(rwServices);
           return data;
        }

        String msg = "";

        dBuff = new StringBuffer(
            "N-Apply: Step 11, apply each patch ");
        OLogger.debug(dBuff);

        // Same per-patch handling as legacy_process: restore on RuntimeException from the second
        // patch on, always on Error, and a one-second pause after each patch.
        for (int i = 0; i < apPatchObjects.length; i++) // each patch has to be restored after USER interrupt
        {
            if(i > 0)
                doRestore = true;

            PatchObject po = apPatchObjects[i];
            String patchID = po.getPatchID();
            String patchLoc = po.getPatchLocation();

            po.disableFuserCheck();
            po.disablePromptForShutdown();
            po.disablePromptForStartup();
            po.disableRestoreFileCreation();
            po.disableSystemCommandCheck();

            buff = new StringBuffer("\nUser specify system property APPLY_MAKE, ");
            buff.append("OPatch won't disableMakeAction or disableRenerateLibrary ");
            buff.append("for NApply.\n");
            OLogger.debug(buff);
            if (!OPatchEnv.isApplyMake()) {
              po.disableMakeAction();
              po.disableRegenerateLibrary();
            }

            //disable pre,post and init scripts.
            if (OPatchEnv.isCASFlow()) {
                po.disablePrePostInit();
                buff = new StringBuffer("N-Apply: Disable all pre/post/init of patch if CAS is enabled. ");
                OLogger.debug(buff);
            }

            //--------- Real Work is done here. -----------------
            buff = new StringBuffer("\nApplying patch ");
            buff.append(patchID);
            buff.append("...\n");
            OLogger.justlog(OLogger.INFO, buff.toString());

            Bug[] bugsToFix = po.getBugsToFix();

            if (bugsToFix.length == 0)
            {
                dBuff = new StringBuffer("N-Apply: patch ").append(
                    patchID);
                dBuff.append(" has no basebug info.");
                OLogger.debug(dBuff);
                msg = OLogger.getString("OUI-67132");
                RuntimeException re = new RuntimeException(msg);
                throw re;
            }

            StringBuffer tBuf = new StringBuffer();

            for (int nBugs = 0; nBugs < bugsToFix.length; nBugs++)
            {
                Bug b = bugsToFix[nBugs];
                tBuf.append("   ");
                tBuf.append(b.getBugID());
                tBuf.append(": ");
                tBuf.append(b.getDesc());
                tBuf.append("\n");
            }

            msg = OLogger.getString(
                "OUI-67216",
                new Object[]
                {
                   po.getPatchID(), tBuf.toString()
                });
            OLogger.verbose(OPatchSession.UTIL, new StringBuffer(msg));

            // create a patch directory on disk,
            // and add the information to pList file.
            buff = new StringBuffer(
                "calling ApplySession::process() ");
            buff.append(" with a PatchObject.");
            OLogger.debug(buff);

            try{
                OPatchUtilHelper.createAndUpdatePatchList(oracleHomePath, mPo.getCookedPatchID(), po, sessionName);
            }catch(Exception e){
            }

            ApplySession applySession = OPatchSession.APPLY;

            try {
               OPatchACL.processApply(new NApply(), applySession, patchLoc, oracleHomePath, po,
                                      new HashSet());
            } //try block
            catch (IllegalAccessException e) { //access denied ...
                buff = new StringBuffer("NApply doesn't have permission to invoke ApplySession::process(). ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            } // catch block
            catch (RuntimeException e){
                // some patch has been applied, not all.
                // it is treated as ERROR.
                OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
                if(doRestore) {
                    buff = new StringBuffer("Some patches have been processed --> treat as Error.");
                    OLogger.debug(buff);
                    boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
                    OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
                    // restore not succeed in a serious case.
                    if (!ok) {
                        Error err = new Error(e.getMessage(), e);
                        err.setStackTrace(e.getStackTrace());
                        throw err;
                    }
                    // Otherwise just exception.
                    throw e;
                }
                throw e;
            }
            catch (Error e) {
                // If there is any Error occurred then restore is what we
                // are required to do.
                OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});
                boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());

                OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

                // restore not succeed in a serious case.
                if (!ok) {
                    throw e;
                }
                // Otherwise just RuntimeException.
                RuntimeException re = new RuntimeException(e.getMessage(), e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
            finally
            {
                // pause between two patches
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException ignored) { }
            }
        } // for loop - loop through all patches

        boolean cont = Rules.OUIWrite_continue();
        if(cont) {
            try {
                // When inventory writes are allowed the applied subset is written and saved;
                // failure is thrown as a RuntimeException without restore.
                rwServices.processPatches(apPatchObjects, false);
                // OUI is inventory owner, need to sync inventory, otherwise RAC propagation
                // complain about missing patches, not sync.
                rwServices.savePatchesToInventory();
            } catch (Exception e) {
                OLogger.justlog(OLogger.SEVERE, e.getMessage());
                throw new RuntimeException(e.getMessage(),e);
            }
        }

        OLogger.log(OLogger.FINE,"\nDone applying all patches.\n");

        ApplySession applySession = OPatchSession.APPLY;
        try {
            // Unlike legacy_process, verification here runs regardless of CAS feature support.
            OPatchACL.verifyApply(new NApply(), applySession,
                                  rwServices, oracleHomePath, apPatchObjects);
        } //try block
        catch (IllegalAccessException e) {
            buff = new StringBuffer("NApply doesn't have permission to invoke ApplySession::process(). ");
            buff.append(e.getMessage());
            RuntimeException re = new RuntimeException(buff.toString(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } // catch block
        catch (RuntimeException e) {
            OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});
            throw e;
        }
        catch (Error e) {

            OLogger.warn("OUI-67124",  new Object[] {e.getMessage()});

            boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());

            OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

            // restore not succeed in a serious case.
            if (!ok) {
                throw e;
            }
            // Otherwise just RuntimeException.
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }



        dBuff = new StringBuffer("N-Apply: Step 12.5, ");
        dBuff.append(" run all consolidated library regenerations.");
        dBuff.append(" OPatch run this step only when "
                   + "user doesn't specify 'APPLY_MAKE' ");
        OLogger.debug(dBuff);
        // Library regeneration covers only the patches applied in this call.
        mPo.invokeConsolidatedRLib(oracleHomePath, apPatchObjects);

        // Auto-rollback SQL runs for every auto-rollback object in the stored data, not only those
        // related to piList.
        PatchObject[] arbPatchObjects = data.getArbPatchObjects();

        for( int i=0; i<arbPatchObjects.length && OPatchEnv.isRunSql() ; i++ ) {
          String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, arbPatchObjects[i].getCookedPatchID());
          PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath, originalPatchLoc, false, arbPatchObjects[i].getAllIncludedCopyActions(), arbPatchObjects[i].getPatchID());
          String rollbackSqlPath  =  rollbackSql.getSqlPath();

          if( rollbackSqlPath != null && !rollbackSqlPath.equals("") ) {
            try{
                OLogger.println(OLogger.getString("OUI-67272",
                                              new Object[]{"auto-rollback", rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
                OPatchSessionHelper.runSqlScript( rollbackSqlPath,
                                                  arbPatchObjects[i].getPatchInventory().isSqlMigrate());
            }catch(RuntimeException e){
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                OLogger.warn(OLogger.getString("OUI-67273",
                                               new Object[]{"auto-rollback",
                                                           rollbackSqlPath,
                                                           arbPatchObjects[i].getPatchID()}));
            }
          }
        }

        // Apply SQL runs only for the patches applied in this call; failures only warn.
        for( int i=0; i<apPatchObjects.length && OPatchEnv.isRunSql(); i++) {
          String pLoc = apPatchObjects[i].getPatchLocation();
          PatchmdXml applySql = new PatchmdXml(oracleHomePath, pLoc, true, apPatchObjects[i].getAllIncludedCopyActions(), apPatchObjects[i].getPatchID());
          String applySqlPath  =  applySql.getSqlPath();
          if( applySqlPath != null && !applySqlPath.equals("") ) {
            try{
               OLogger.println(OLogger.getString("OUI-67272",
                                             new Object[]{"apply", applySqlPath, apPatchObjects[i].getPatchID()}));
               OPatchSessionHelper.runSqlScript(applySqlPath, apPatchObjects[i].getPatchInventory().isSqlMigrate());
            }catch(RuntimeException e){
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                OLogger.warn(OLogger.getString("OUI-67273",
                                               new Object[]{"apply", applySqlPath, apPatchObjects[i].getPatchID()}));
            }
          }

        }

        //running SQL scripts, from '-custom_sql' option
        try {
            OPatchSession.runCustomScript();
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
            OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
            OLogger.warn("OUI-67266", new Object[] {OPatchEnv.getSqlScriptFilePath()});
        }

        //remove sid if NSession already fire up the sid
        //NApply always ask SID every time
        if(OPatchEnv.isRunSql()) {
            for( int i=0; i < arbPatchObjects.length; i++ ) {
                if(arbPatchObjects[i].isSqlRelatedActions()) {
                    OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath,
                                                                     arbPatchObjects[i].getCookedPatchID());
                }
            }
        }

        String sidValue = null;
        String[] sidArray = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String lNode = OPatchEnv.getLocalNode();
        StringBuffer sidResult = new StringBuffer("");
        // Same SID selection as in legacy_process: SIDs on the local node or with an empty node
        // entry, comma-joined, trailing comma trimmed.
        for(int sidCount = 0; (sidArray != null) && (sidCount < sidArray.length); sidCount++) {
            if(dbNodes[sidCount].equals(lNode) || dbNodes[sidCount].equals("")) {
                sidResult.append(sidArray[sidCount]);
                if(sidCount != (sidArray.length -1)) {
                    sidResult.append(",");
                }
            }
        }
        sidValue = sidResult.toString();
        if(sidValue.endsWith(",")) {
            String temp = sidValue.substring(0, sidValue.length()-1);
            sidValue = temp;
        }
        // Property files are written only for the patches applied in this call.
        for(int i=0; i < apPatchObjects.length; i++) {
            Properties prop = new Properties();
            if (OPatchEnv.isRunSql() &&
                apPatchObjects[i].isSqlRelatedActions()) {
                prop.setProperty("RUNSQL", "true");
                prop.setProperty("SID", sidValue);
            }else {
                prop.setProperty("RUNSQL", "unknown");
            }
            OPatchSessionHelper.setSqlPropertyToFile(prop,oracleHomePath,
                                                     apPatchObjects[i].getCookedPatchID());
        }

        // Retrieve onlinerollback property from file
        Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        OPatchSessionHelper.removeOnlineRollbackSids(onlineProp, arbPatchObjects,
                                                             OPatchEnv.getLocalNode(), oracleHomePath);

        // update online status
        for(int i=0; i < apPatchObjects.length; i++) {
            if (apPatchObjects[i].isOnlinePatch()) {
                OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath,
                                                            OPatchEnv.getLocalNode(), apPatchObjects[i].getPatchID());
            }
        }

        if(Rules.SystemWrite_continue() && data.isComposite()) {
           try {
               CompositePatchObject.updateActiveXMLField(data.getCompositeIdenticalPatches(), oracleHomePath, data.getActivePatch());
           } catch (RuntimeException e) {
               buff = new StringBuffer("Some patches have been processed --> treat as Error.");
               OLogger.debug(buff);
               boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
               OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
               // restore not succeed in a serious case.
               if (!ok) {
                   Error err = new Error(e.getMessage(), e);
                   err.setStackTrace(e.getStackTrace());
                   throw err;
               }
               // Otherwise just exception.
               throw e;
           }
        }

        dBuff = new StringBuffer(
            "N-Apply: Step 14, prompt for start-up");
        OLogger.debug(dBuff);

        mPo.promptForStartup(oracleHomePath, rwServices);
        //reset the remote monitor flag for log
        try {
           OPatchACL.setLocal(new NApply(), isLocal);
        } catch (IllegalAccessException iae) {
             // should not be here
        }

        dBuff = new StringBuffer(
           "N-Apply: calling processRemote()");
        OLogger.debug(dBuff);
        processRemote(oracleHomePath, selects, apPatchObjects, arbPatchObjects, mPo);

        OPatchSessionHelper.cleanup(oracleHomePath);

        OPatchSessionHelper.releaseInventory(rwServices);

        dBuff = new StringBuffer(
            "N-Apply: process() done.");
        OLogger.debug(dBuff);

        // After OnewOffs application we try to get the current list of one of in OH
        if(fc) {
            try {
                OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
                data.setAfterPohs(OHOneOffs);
             } catch (Throwable e) {
                OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
             }
        }

        // For the report, apOneOffs is narrowed to the piList entries it contains, then restored
        // after the report so the stored data keeps the full list for later subsets. Example: full
        // {A,B,C}, piList {B} reports only B.
        OneOffEntry[] apOneOffsTotal = data.getApOneOffs();
        List<OneOffEntry> apOneOffsTotalList = new ArrayList(Arrays.asList(apOneOffsTotal));

        List<OneOffEntry> incomingOneOffList = new ArrayList(piList.length);
        for (int piIndex = 0; piIndex < piList.length; piIndex++) {
              incomingOneOffList.add(piList[piIndex].toOneOffEntry(oracleHomePath));
        }

        incomingOneOffList.retainAll(apOneOffsTotalList) ;
        data.setApOneOffs(incomingOneOffList.toArray(
                                              new OneOffEntry[incomingOneOffList.size()]));

        PrintApplyReport pa = new PrintApplyReport(data);
        pa.printAppliedPatches(data);

        // Print the bug report for forceConflict case
        // Should not be printed for report
        if(fc && !OPatchEnv.isReport())
        {
            // Should call the API in PrintApplyReport to print Bug report.
            pa.printBugsReport(data);
        }

        OracleHomeConflictMap.printToInActivePatchMessage();
        if (!OPatchEnv.isReport() && (!OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {
            Map<String, String> autoInActivePatches = OracleHomeConflictMap.getInstance() == null ? null : OracleHomeConflictMap.getInstance().getToInActivePatchMap();

            if (autoInActivePatches != null) {
                for (String patchId : autoInActivePatches.keySet())
                    OPatchSession.runPatchgen(oracleHomePath, patchId, false, false);
            }
        }

        // Full list put back before returning.
        data.setApOneOffs(apOneOffsTotal);
        // Clean up cached files and unset FA two-phase flags
        if (OPatchEnv.isFATwoPhase()) {
            // update cached files only when not in report mode
            if (!OPatchEnv.isReport()) {
                proc.updateCachedFiles(oracleHomePath);
                proc.cleanCachedFiles(oracleHomePath);
            }
            OPatchEnv.unsetHashMatch();
            OPatchEnv.unsetFATwoPhase();
        }

        return data;
    } // process_binary

  /**
   * Propagates the applied patches to other nodes when the Rac module asks for propagation or
   * remote runs. It needs a loaded inventory, generates the rac files for the apply set, works out
   * the patch order from Rules, checks the rac storage directory and hands the file names and
   * flags to RacProcessor.patchRemoteNodes. Every failure, RuntimeException and Error included,
   * reaches the caller as a RuntimeException wrapping the original; the no-op and
   * missing-directory cases return quietly.
   */
  protected static void processRemote(String oracleHomePath,
                                      RacProcessor.MinDowntimeNodeSelection selects,
                                      PatchObject[] applyPatchObjects,
                                      PatchObject[] autoRolledBackPatchObjects,
                                      MergedPatchObject mPo)
       throws RuntimeException {
    StringBuffer buff = new StringBuffer("NApply::processRemote()");
    OLogger.debug(buff);

    // load RAC related lib files
    OPatchSessionHelper.loadRACRelatedLibFile();

    // check if propagation is needed?
    Rac.RacType racType  = null;

    // check if autorollback present.
    boolean autoRollBack = OPatchUtilHelper.isAutoRollbackNeeded();

    // The merged object's cooked id names both the rac files and their storage directory.
    String cookedPatchID = mPo.getCookedPatchID();

    IIPMReadServices readServices;
    try {
        readServices = PrereqSession.getReadServices(oracleHomePath);

        // call the Rac module
        Rac rac =  OPatchExternalFactory.getRac(oracleHomePath);

        // check if OUI inventory is available
        if (!readServices.isInventoryLoaded()) {
            // Without a loaded inventory the method fails with a RuntimeException.
            buff.append(" needs a non-null Inventory and patchObject");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        // The Rac type is asked for with read services only when inventory reads are allowed;
        // otherwise with null.
        if(Rules.OUIRead_continue()) {
             racType = rac.getInstance(readServices, true);
        } else {
            // there are no IIPMReadServices
            racType = rac.getInstance(null);
        }

        // Neither propagation nor remote run means there is nothing to do on remote nodes, so the
        // method returns.
        if (!rac.shouldPropagate(racType) &&
            !rac.shouldRemoteRun(racType)) {
            buff = new StringBuffer(" not a RAC system, no-op for NApply::processRemote()");
            OLogger.debug(buff);
            return;
        }

        buff = new StringBuffer(
            "NApply::processRemote() will apply the patch on the following nodes: ");

        String localNode = racType.getLocalNode();
        String[] remoteNodes = racType.getRemoteNodes();

        try {
            // Rac files are generated before the directory check below; an IOException becomes a
            // RuntimeException.
            OPatchUtilHelper.generateRacFiles(oracleHomePath,
                                              applyPatchObjects,
                                              cookedPatchID,
                                              sessionName);
        }
        catch (IOException e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        if (remoteNodes != null) {
           for (int i=0; i<remoteNodes.length;i++) {
              String node = remoteNodes[i];
              buff.append(" (node ");
              buff.append(node);
              buff.append(")");
           }
        }

        buff.append(".  RAC mode is: ");
        buff.append(racType.getDetail());
        boolean local    = OPatchEnv.isLocal();
        boolean minDT    = OPatchEnv.isMinDowntime();
        // "-all_node" switch for explicit all-nodes patching
        boolean allNode  = OPatchEnv.isAllNode();

        boolean rolling  = mPo.isRolling();
        boolean shutdown = mPo.isShutdown();
        boolean silent   = OPatchEnv.isSilent();

        // The order depends on the Rac type, local mode, whether the merged patch is rolling,
        // min-downtime, all-node and silent flags.
        Rules.RacPatchOrder order = Rules.getRacPatchOrder(
            racType,
            local,
            rolling,
            minDT,
            allNode,
            silent);

        buff.append(".  Applying order is: ");
        buff.append(order.toString());
        OLogger.debug(buff);

        try {
          String FP = null;
          String DP = null;
          String FR = null;
          String DR = null;
          String MP = null;
          String RC = null;

          String patchStorageRac = "";
          try {
            patchStorageRac =
                OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath,
                                                          cookedPatchID);

            boolean createRacFile = OPatchEnv.isCreateRacFile();
            Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorageRac);

            // if creation of rac file is not set and there
            // is no P_rac directory, it can't be propagated to remote node
            if ( !createRacFile && !Files.exists(f) ) {
                buff = new StringBuffer(
                        "NApply::processRemote() was not able to locate the "
                        + "directory containing listed files/dirs to be "
                        + "propagated/removed on remote nodes.  Moreover, since "
                        + "users request that no RAC listed files be generated, "
                        + "OPatch cannot go on patching remote nodes.  ");
                OLogger.println(buff.toString());
                return;
            }

            RacFileCreator.checkPsRac(patchStorageRac);

            FP = RacFileCreator.getFPFinalName(patchStorageRac);
            DP = RacFileCreator.getDPFinalName(patchStorageRac);
            RC = RacFileCreator.getRCFinalName(patchStorageRac);

            // Rollback file names are filled only when auto-rollback is needed; otherwise FR and
            // DR stay null and are left out of the report.
            if(autoRollBack){
              FR = RacFileCreator.getFRFinalName(patchStorageRac);
              DR = RacFileCreator.getDRFinalName(patchStorageRac);
            }

            MP = RacFileCreator.getMPFinalName(patchStorageRac);
          }
          catch (IOException e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
          }

          StringBuffer report = new StringBuffer(
              "OPatch will use the following files to patch remote nodes:\n");
          if (FP != null) {
            report.append("   \"");
            report.append(FP);
            report.append("\"\n");
          }

          if (RC != null)
          {
             report.append("   \"");
             report.append(RC);
             report.append("\"\n");
          }

          if (DP != null) {
            report.append("   \"");
            report.append(DP);
            report.append("\"\n");
          }

          if (FR != null) {
            report.append("   \"");
            report.append(FR);
            report.append("\"\n");
          }

          if (DR != null) {
            report.append("   \"");
            report.append(DR);
            report.append("\"\n");
          }

          if (MP != null) {
            report.append("   \"");
            report.append(MP);
            report.append("\"\n");
          }

          OLogger.log(OLogger.FINE, report.toString());

          // run remotely.
          boolean apply = true;
          // Fixed as an apply session: apply true, rollback false.
          boolean rollback = false;

          RacProcessor.patchRemoteNodes(oracleHomePath,
                                        remoteNodes,
                                        order,
                                        FP,
                                        DP,
                                        FR,
                                        DR,
                                        MP,
                                        RC,
                                        shutdown,
                                        sessionName,
                                        selects,
                                        apply,
                                        rollback,
                                        autoRollBack,
                                        patchStorageRac,
                                        mPo.getShutdownMsg(),
                                        applyPatchObjects,
                                        autoRolledBackPatchObjects,
                                        localNode,
                                        rac.shouldPropagate(racType),
                                        rac.shouldRemoteRun(racType));
        }
        catch (RuntimeException e) {
          throw e;
        }
        catch (Error e) {
          throw e;
        }

      }
      catch(Throwable t) {
        // Catches everything from the block above, including the rethrown RuntimeException and
        // Error, prints the trace and wraps it.
        t.printStackTrace();
        RuntimeException e = new RuntimeException(t.getMessage(), t);
        e.setStackTrace(t.getStackTrace());
        throw e;
      }

    } // processRemote


    /**
     * Runs five checks in order and stops at the first whose result is NOT_EXECUTED or FAILED,
     * printing the result and throwing PrereqFailedException. Space, system command and active
     * file checks run when system writes are allowed or in report mode; the platform check when
     * inventory reads are allowed or in report mode; the applicability check when both are allowed
     * or in report mode, since && binds tighter than ||.
     */
    private static void runPrereqs(String oracleHomePath, OneOffEntry[] apOneOffs,
                                   PatchObject[] apPatchObjects, String[] apPatchLocs)
        throws PrereqFailedException
    {
        StringBuffer buff = new StringBuffer();
        boolean runPrereq = true;

        runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();

        if (runPrereq) {
            PrereqResult sysSpaceRes = PrereqAPI.checkSystemSpace(oracleHomePath, apOneOffs,
                                                                  apPatchLocs);
            if (sysSpaceRes.getResult()
                == PrereqResult.ExecuteStatus.NOT_EXECUTED
                || sysSpaceRes.getResult()
                   == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("\nPre-requiste \"CheckSystemSpace\" failed.");
                buff.append(sysSpaceRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                    "Prereq checkSystemSpace failed.");
                throw pe;
            }

            OLogger.log(OLogger.FINE, "Enough system space is available.");
        }

        runPrereq = Rules.OUIRead_continue() || OPatchEnv.isReport();
        if (runPrereq) {
            PrereqResult platRes = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath,
                apPatchObjects);
            if (platRes.getResult()
                == PrereqResult.ExecuteStatus.NOT_EXECUTED
                || platRes.getResult()
                   == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("\nPre-requiste \"CheckPatchApplicableOnCurrentPlatform\" failed.");
                buff.append(platRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                    "Prereq checkPatchApplicableOnCurrentPlatform failed.");
                throw pe;
            }

            OLogger.log(OLogger.FINE,
                "All the given patches are applicable on the current platform.");
        }

        runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
        if (runPrereq) {
            // apPatchObjects is indexed by the loop over apOneOffs, so both arrays must be paired
            // by index and apPatchObjects must be at least as long.
            for (int i = 0; i < apOneOffs.length; i++) {
                PatchObject po = apPatchObjects[i];
                String patchID = po.getPatchID();
                buff = new StringBuffer("checkSystemCommandAvailable for patch ");
                buff.append(patchID);
                OLogger.debug(buff);
                String[] executables = po.getExecutables(oracleHomePath);
                PrereqResult sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, apOneOffs[i],
                    executables);
                if (sysCmdRes.getResult()
                    == PrereqResult.ExecuteStatus.NOT_EXECUTED
                    || sysCmdRes.getResult()
                       == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("\nPre-requiste \"CheckSystemCommandAvailable\" failed ");
                    buff.append(" on patch ").append(patchID);
                    buff.append(sysCmdRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException(
                        "Prereq checkSystemCommandAvailable failed.");
                    throw pe;
                }

                OLogger.log(OLogger.FINE,
                    "All the required system commands are present.");
            }
        }

        runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
        if (runPrereq) {
            for (int i = 0; i < apPatchObjects.length; i++) {
                PatchObject po = apPatchObjects[i];
                String patchID = po.getPatchID();
                buff = new StringBuffer("checkActiveFilesAndExecutables for patch ");
                buff.append(patchID);
                OLogger.debug(buff);
                PrereqResult activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath,
                    po);
                if (activeFilesRes.getResult()
                    == PrereqResult.ExecuteStatus.NOT_EXECUTED
                    || activeFilesRes.getResult()
                       == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("\nPre-requiste \"CheckActiveFilesAndExecutables\" failed ");
                    buff.append("on patch ").append(patchID).append(", ");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException(
                        "Prereq checkActiveFilesAndExecutables failed.");
                    throw pe;
                }

                OLogger.log(OLogger.FINE, "None of the executables are active.");
           }
        }

        runPrereq = Rules.OUIRead_continue() &&
                    Rules.SystemWrite_continue() || OPatchEnv.isReport();
        if (runPrereq) {
            PrereqResult applicableRes = PrereqAPI.checkApplicableIgnoreMisingOptionalComp(oracleHomePath,
                apPatchObjects);
            if (applicableRes.getResult()
                == PrereqResult.ExecuteStatus.NOT_EXECUTED
                || applicableRes.getResult()
                   == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("\nPre-requiste \"CheckApplicable\" failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                    "Prereq checkApplicable failed.");
                throw pe;
            }

            OLogger.log(OLogger.FINE,
                "All the actions of the given patches are applicable.");
        }

    } // runPrereq

    /**
     * True as soon as one auto-rollback id also appears in the not-needed list, comparing getID
     * strings; false for an empty auto-rollback list. Example: rollback {X,Y}, not needed {Y}
     * gives true. Neither array may be null.
     */
    protected static boolean shouldConsiderNoBugSuperSet(
        OneOffEntry[] notNeededOneOffs,
        OneOffEntry[] autoRollbackOneOffs)
    {
        for(int i=0; i < autoRollbackOneOffs.length; i++) {
           String autoRollbackID = autoRollbackOneOffs[i].getID();
           for(int j=0; j < notNeededOneOffs.length; j++) {
               if(autoRollbackID.equals(notNeededOneOffs[j].getID()))
                 return true;
           }
        }
        return false;
    }

    /**
     * Keeps in current only elements also in tmp, changing current itself, and returns it; tmp is
     * untouched.
     */
    private static ArrayList intersect(ArrayList tmp, ArrayList current)
    {
        current.retainAll(tmp);
        return current;
    }

    /**
     * Builds one OUI-67078 line per matrix row whose patch is not in both the auto-rollback and
     * not-needed lists, naming its BUG_SUPERSET columns that are in both lists, then one line per
     * samePatchSuperset entry with its id as both superset and subset. Example: id 7 in both lists
     * and row patch 9 with column 7 as BUG_SUPERSET gives a line for 9 listing '7 '. Null lists
     * count as empty.
     */
    protected static String getMsgForNoBugSuperSet(String oracleHomePath,
                                                   ConflictMatrixOutput cOutput,
                                                   OneOffEntry[] samePatchSuperset)
    {
        OneOffEntry[] notNeededOneOffs = cOutput.getListOfPatchesNotNeeded();
        OneOffEntry[] autoRollbackOneOffs = cOutput.getListOfPatchesThatNeedToBeRollback();

        ArrayList ohOneOffs = new ArrayList();
        for(int i=0; autoRollbackOneOffs!= null && i < autoRollbackOneOffs.length; i++) {
           String autoRollbackID = autoRollbackOneOffs[i].getID();
           for(int j=0; notNeededOneOffs!=null && j < notNeededOneOffs.length; j++) {
               if(autoRollbackID.equals(notNeededOneOffs[j].getID()))
                 ohOneOffs.add(autoRollbackID);
           }
        }

        int rowLength = cOutput.getRowLength();
        int colLength = cOutput.getColumnLength();
        StringBuffer tmpS = new StringBuffer();
        for(int i=0; i<rowLength;i++) {
          // The row's own patch id is read at column 0; rows without a qualifying column add
          // nothing.
          String superSetID = cOutput.getRowPatchID(i, 0);
          boolean success = false;
          if(!ohOneOffs.contains(superSetID)) {
            StringBuffer buff = new StringBuffer();
            for(int j=0; j<colLength;j++) {
              String subSetID = cOutput.getColumnPatchID(i, j);
              if((cOutput.getConflictType(i, j) == ConflictMatrixOutput.ConflictType.BUG_SUPERSET) &&
                 ohOneOffs.contains(subSetID)) {
                 success = true;
                 buff.append(subSetID);
                 buff.append(" ");
              }
            }
            if(success) {
               tmpS.append(OLogger.getString("OUI-67078",new Object[]{superSetID, buff.toString(), oracleHomePath}));
               tmpS.append("\n");
            }
          }
        }
        for(int i=0; samePatchSuperset!=null && i <samePatchSuperset.length; i++) {
            String patchID = samePatchSuperset[i].getID();
            tmpS.append(OLogger.getString("OUI-67078",new Object[]{patchID,patchID, oracleHomePath}));
            tmpS.append("\n");
        }
        return tmpS.toString();
    }

    /**
     * Runs the full apply prereq set and stores each result in OUSession under its
     * OPatchPatchPrereq key instead of stopping at a failed check. A FailedPrereqException
     * propagates at once. For wrapped checks other exceptions become a StatusCheck with code 2 and
     * the message; an exception from an unwrapped check ends the run and is rethrown as a
     * RuntimeException after its trace is printed. A null or empty pos becomes a null list.
     */
    private static void runPreSKDApplyPrereqs(String oracleHomePath, PatchObject[] pos)
                                                                        throws FailedPrereqException,
                                                                               RuntimeException
    {


        RuntimeException rex = null;
        List patchObjects = (pos == null || pos.length == 0 ? null : Arrays.asList(pos));

        try {

            //OPPR
            //ACTIVE_FILES_EXE
            try {
                List pResArray = PQSession.checkActiveFilesAndExecutablesAndPrint(oracleHomePath, patchObjects);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES,pResArray);
            } catch(FailedPrereqException fpe) {
                throw fpe;
            } catch(Exception e) {
                OPatchTarget.StatusCheck checkResult =
                    new OPatchTarget.StatusCheck(2, e.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, checkResult);
            }

            //OPPR
            //ACTIVE_SERVICES
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME,
                PrereqAPI.checkActiveServices(oracleHomePath));

            //OPPR
            //APPLICABLE
            try {
                List pResArray = PQSession.checkApplicableAndPrint(oracleHomePath, patchObjects);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,pResArray);
            } catch(FailedPrereqException fpe) {
                throw fpe;
            } catch(Exception e) {
                OPatchTarget.StatusCheck checkResult =
                    new OPatchTarget.StatusCheck(2, e.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,checkResult);
            }

            //OPPR
            //INVENTORY_FOR_OH_EXIST
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME,
                PrereqAPI.checkCentralInventoryForOH(oracleHomePath));

            //OPPR
            //INVENTORY_RW
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION,
                PrereqAPI.checkCentralInventoryForRWSession(oracleHomePath));

            //OPPR
            //INVENTORY_LOCATION
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_LOCATION,
                PQSession.checkCentralInventoryLocationAndPrint());

            int modelCode = PatchingModel.returnModelCode(oracleHomePath);
            // Both conflict checks are skipped when the home's model code is 2; each sets the
            // session type to prereq first.
            if (modelCode != 2) {
                //OPPR
                //CONFLICT_AMONG_PATCHES_AND_AGAINST_OH
                try {
                    OPatchEnv.setSessionType("prereq");
                    PrereqResult pRes = PQSession.checkConflictAgainstOHWithDetailAndPrint(oracleHomePath, patchObjects);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,pRes);
                } catch(FailedPrereqException fpe) {
                    throw fpe;
                } catch(Exception e) {
                    OLogger.printStackTrace(e);
                    OPatchTarget.StatusCheck checkResult =
                        new OPatchTarget.StatusCheck(2, e.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,checkResult);
                }

                //OPPR
                //CONFLICT_AMONG_PATCHES
                try {
                    OPatchEnv.setSessionType("prereq");
                    PrereqResult pRes = PQSession.checkConflictAmongPatchesAndPrint(oracleHomePath, patchObjects);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,pRes);
                } catch(FailedPrereqException fpe) {
                    throw fpe;
                } catch(Exception e) {
                    OPatchTarget.StatusCheck checkResult =
                        new OPatchTarget.StatusCheck(2, e.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,checkResult);
                }
            }

            //OPPR
            //LOCKED_FOR_PATCHING
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING,
                PrereqAPI.checkIfOHLockedForPatching(oracleHomePath));

            //OPPR
            //ORACLE_HOME
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY,
                PrereqAPI.checkOracleHome(oracleHomePath));

            //OPPR
            //INVENTORY_POINTER
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                PrereqAPI.checkOraInstLocation(OPatchEnv.getInvPtrLoc()));

            //OPPR
            //OUI_LOCATION
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_OUI_LOCATION,
                PrereqAPI.checkOUILocation(oracleHomePath));

            //OPPR
            //OUI_VERSION
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_OUI_VERSION_COMPATIBLE,
                PrereqAPI.checkOUIVersionCompatible(oracleHomePath));

            //OPPR
            //PATCH_SHIPHOME
            try {
                List pResArray = PQSession.checkPatchShipHomeAndPrint(patchObjects);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_SHIPHOME,pResArray);
            } catch(FailedPrereqException fpe) {
                throw fpe;
            } catch(Throwable t) {
                OPatchTarget.StatusCheck checkResult =
                    new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_PATCH_SHIPHOME,checkResult);
            }

            //OPPR
            //CHECK_REQUIRED_LIBRARIES
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES,
                PQSession.checkRequiredLibsAndPrint(oracleHomePath));

            //OPPR
            //NOOPERATION_PATCHES
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_ALL_NO_OPERATION_PATCHES,
                PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_ALL_NO_OPS,patchObjects));

            // The no-operation check runs three times, once per CheckNoOpPatchesOption, each
            // stored under its own key.
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_SOME_NO_OPERATION_PATCHES,
                PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_SOME_NO_OPS,patchObjects));

            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES,
                PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_NONE_NO_OPS,patchObjects));

            //OPPR
            //CHECK_IF_REQUIRED_DELETE_ACTION_EXIST
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_REQUIRED_DELETE_ACTION_EXIST,
                PQSession.checkIfRequiredDeleteActionExistAndPrint(oracleHomePath,patchObjects));

            //OPPR
            //SAME_PATCHES
            try {
                OPatchEnv.setSessionType("prereq");
                PrereqResult pRes = PQSession.checkForIdenticalPatchInOracleHomeAndPrint(oracleHomePath, patchObjects);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,pRes);
            } catch(FailedPrereqException fpe) {
                throw fpe;
            } catch(Throwable t) {
                OPatchTarget.StatusCheck checkResult =
                    new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,checkResult);
            }

            //OPPR
            //CHECK_FOR_INPUT_VALUES
            try {
                PrereqResult pRes = PQSession.checkForInputValuesAndPrint(oracleHomePath, patchObjects);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,pRes);
            } catch(FailedPrereqException fpe) {
                throw fpe;
            } catch(Throwable t) {
                OPatchTarget.StatusCheck checkResult =
                    new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,checkResult);
            }

            //OPPR
            //USER_ADMIN_PRIVILEGE
            OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_USER_ADMIN_PRIVILEGE,
                PrereqAPI.checkUserAdminPrivilege(oracleHomePath));
        } catch(FailedPrereqException fpe) {
            throw fpe;
        }catch(Exception e) {
            rex = new RuntimeException(e);
            rex.setStackTrace(e.getStackTrace());
        } finally {
            // rex is set only by the generic catch, so this throws only after a failure other than
            // FailedPrereqException.
            if(rex!=null) {
                OLogger.printStackTrace(rex);
                throw rex;
            }
        }
    }

    /**
     * Overload that runs the same checks with no patch objects.
     */
    private static void runPreSKDApplyPrereqs(String oracleHomePath) throws
        FailedPrereqException, RuntimeException {
        runPreSKDApplyPrereqs(oracleHomePath, null);
    }

} // NApply
