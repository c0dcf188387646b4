/*
 * Runs prerequisite checks for a patching session against the installed home. Each check takes a
 * home path plus patch objects, IDs or one-off entries and returns a PrereqResult whose status is
 * PASSED, FAILED or NOT_EXECUTED, with detail text for the caller. Facts about the home, such as
 * its patching model code, platform id, active patch ids, fixed bug ids and file-version map, come
 * from IOC.INSTANCE. When OPatchEnv.isContinueOnPrereqFailure() is set, most checks also record
 * each failed patch through OUSession.addPrereqResultForPatchesToReport, so a run can continue and
 * report per patch. For homes of model code 2, checkNoOpPatchesIOC chains into checkFileVersions,
 * which first calls checkPatchingModelIOC and then replays the copy and delete actions of
 * "snowball" patches against a working file-version map, optionally read from a cached fv_oh.txt
 * in two-phase mode.
 */
package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.opatch.CopyAction;
import oracle.opatch.FVData;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.Platform;
import oracle.opatch.UpdateComponent;
import oracle.opatch.WLSPatch;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.ioc.IOC;
import oracle.opatch.ioc.IOCHelper;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * The only field is the singleton reference, so the checks keep no state between calls; every
 * input comes from arguments, OPatchEnv or IOC.INSTANCE, and results go back through PrereqResult,
 * caller-supplied vectors or the session report.
 */
public class IOCPrereqAPI
{

    /**
     * Created lazily by getInstance on first use and reused by every later call, including the
     * call checkFileVersions makes to reach checkPatchingModelIOC.
     */
    private static IOCPrereqAPI  instance;

    /**
     * Private so the only way to get an instance is through getInstance.
     */
    private IOCPrereqAPI()
    {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static IOCPrereqAPI getInstance()
    {
        if (instance == null)
        {
            instance = new IOCPrereqAPI();
        }
        return instance;
    }

    /**
     * Passes at once for any home whose patching model code is not 2. For model code 2 it passes
     * only when all four IPMUtil capability probes succeed, and otherwise fails with the OUI-67645
     * message.
     */
    public PrereqResult checkFusionAppsCompatibleIOC(
            String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkFusionAppsCompatibleIOC()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        int patchingModel = IOC.INSTANCE.getPatchingModel();
        if (patchingModel == 2)
        {
            // All four probes must return true; because && short-circuits, the probes after the
            // first false one are not called.
            if (IPMUtil.canGetLangsForInvEntry()
                    && IPMUtil.canGetDescForInvEntry()
                    && IPMUtil.canGetUniqueIDForInvEntry()
                    && IPMUtil.canSetSubsetPatchesForInvEntry())
            {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
            else
            {
                String msg = OLogger.getString("OUI-67645");
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(msg);

                // The failure concerns the home rather than any one patch, so in
                // continue-on-failure mode it is recorded against every patch in
                // PrereqAPI.getPatchesToApplyList().
                if (OPatchEnv.isContinueOnPrereqFailure())
                {
                    for (String patchId : PrereqAPI.getPatchesToApplyList())
                    {
                        OUSession.addPrereqResultForPatchesToReport(
                                patchId,
                                OPatchPatchPrereq.CHECK_FUSION_APPS_COMPATIBLE,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }
        }
        else
        {
            // Homes of any other model code have nothing to verify here, so the result is PASSED
            // without calling IPMUtil.
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return resObj;
    }

    /**
     * Each patch must list either one of the two generic platform ids or the home's own platform
     * id. The result starts as PASSED and turns FAILED for each mismatching patch, while a patch
     * with an empty platform list ends the whole check as NOT_EXECUTED.
     */
    public PrereqResult checkPatchApplicableOnCurrentPlatformIOC(
            String oracleHomePath,
            PatchObject[] patchObjects)
    {
        PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchApplicableOnCurrentPlatformIOC()");
        OLogger.debug(buff);

        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

        // Reset for each patch below, so a platform id read for one patch is never reused for the
        // next.
        int aru_id = 0;

        // Ids of mismatching patches, collected during the loop so they can be reported together
        // once every patch has been examined.
        List<String> failedPatches = new ArrayList<String>();

        for (int pIter = 0; pIter < patchObjects.length; pIter++)
        {
            buff = new StringBuffer("Reading the platforms for patch");
            buff.append(patchObjects[pIter].getPatchID());
            OLogger.debug(buff);

            Platform[] platforms = patchObjects[pIter].getPlatforms();

            boolean success = false;
            aru_id = 0;
            // An empty platform list makes the check NOT_EXECUTED and returns straight away, so
            // later patches are not examined and the final reporting loop does not run.
            if (platforms.length == 0)
            {
                resObj.setResult (PrereqResult.ExecuteStatus.NOT_EXECUTED);
                buff = new StringBuffer("List of platforms the patch ("
                        + patchObjects[pIter].getPatchID()
                        + " ) applicable is Empty");
                OLogger.printlnOnLog(buff.toString());
                resObj.addDetail(buff.toString());
                return resObj;
            }
            for (int i = 0; i < platforms.length; i++)
            {
                // Either generic id makes a patch valid on any platform, so the first match ends
                // the scan and the home's platform id is never read for this patch.
                if (platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[0])
                        || platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[1]))
                {
                    success = true;
                    buff = new StringBuffer("\nGenereic Platform ID "
                            + platforms[i].getID());
                    buff.append("is specified for patch : ");
                    buff.append(patchObjects[pIter].getPatchID());
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                    buff = new StringBuffer(
                            "Prereq checkPatchApplicableOnCurrentPlatform Passed on patch :");
                    buff.append(patchObjects[pIter].getPatchID());
                    OLogger.printlnOnLog(buff.toString());
                    break;
                }
            }

            if (!success)
            {
                // Test if current platform is in the list
                try
                {
                    // Any Throwable from the platform lookup is folded into id 0, which sends the
                    // patch down the failure branch below instead of letting the error escape the
                    // check.
                    aru_id = IOC.INSTANCE.getPlatformId();
                }
                catch(Throwable t)
                {
                    aru_id=0;
                }
                // A zero or negative id cannot match any listed platform, so the patch fails and
                // its id is queued for the report.
                if (aru_id <= 0)
                {
                    if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        failedPatches.add(patchObjects[pIter].getPatchID());
                    }
                    buff = new StringBuffer("ARU_ID got for patch ( ");
                    buff.append(patchObjects[pIter].getPatchID());
                    buff.append(" ) is negative");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                }
                else
                {
                    StringBuffer sbAru = new StringBuffer();
                    String sAru = "";
                    boolean noFurtherCheck = true;
                    // The body runs exactly once, because noFurtherCheck is cleared at its end.
                    while (noFurtherCheck)
                    {
                        sbAru = new StringBuffer();
                        // Platform ids are stored as strings, so the numeric id is turned into its
                        // decimal text before comparing; for example aru_id 123 becomes "123" and
                        // matches a platform whose getID() is "123".
                        sbAru.append(aru_id);
                        sAru = sbAru.toString();
                        // Scans every listed platform without stopping, so a repeated id only
                        // produces repeated log lines; any match sets success.
                        for (int i = 0; i < platforms.length; i++)
                        {
                            if (platforms[i].getID().equals(sAru))
                            {
                                success = true;
                                buff = new StringBuffer("\nPatch ");
                                buff.append(patchObjects[pIter]);
                                buff.append(" : Platform ID matched is ");
                                buff.append(sAru);
                                OLogger.verbose(OPatchSession.PREREQ, buff);
                                buff = new StringBuffer(
                                        "Prereq checkPatchApplicableOnCurrentPlatform Passed for patch : ");
                                buff.append(patchObjects[pIter].getPatchID());
                                OLogger.printlnOnLog(buff.toString());
                            }
                        }
                        noFurtherCheck = false;
                    }
                    // On a mismatch the detail names the needed id and all supported ids; for
                    // example, needed "123" with platforms "456" and "789" gives "Platform ID
                    // needed is : 123" and "456 789 ".
                    if (!success && aru_id > 0 &&
                            resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        failedPatches.add(patchObjects[pIter].getPatchID());
                        buff = new StringBuffer("Patch ( ");
                        buff.append(patchObjects[pIter].getPatchID());
                        buff.append(" ) is not applicable on current platform.\n");
                        buff.append("Platform ID needed is : ");
                        buff.append(sAru);
                        buff.append("\nPlatform IDs supported by patch are: ");
                        for (int i = 0; i < platforms.length; i++)
                        {
                            buff.append(platforms[i].getID() + " ");
                        }
                        OLogger.debug(buff);
                        resObj.addDetail(buff.toString());
                    }
                }
            }
        }

        // All collected failures are recorded with the same shared result object, whose details
        // cover every failing patch.
        if (OPatchEnv.isContinueOnPrereqFailure())
        {
            for (String patchId : failedPatches)
            {
                OUSession.addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
     * Each patch's inventory model must map to the same code as the home's model. In a home of
     * model code 2, a patch of type "singleton" is rejected even when its model matches. A null
     * array fails at once.
     */
    public PrereqResult checkPatchingModelIOC(String oracleHomePath,
            PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchingModelIOC()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        if (patchObjects == null)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Input list of PatchObjects are 'null'.");
            resObj.addDetail(buff.toString());
            return resObj;
        }

        // The home's model is read once and compared with every patch.
        int homePatchModel = IOC.INSTANCE.getPatchingModel();

        // Now, iterate over all the patch objects and check for their
        // appropriate
        // model type.
        StringBuffer failedPatches = new StringBuffer("");
        // Two parallel collections of the same ids: the space-prefixed buffer fills the OUI-67640
        // message, and the list drives per-patch reporting.
        List<String> failedPatchesList = new ArrayList<String>();
        for (int i = 0; i < patchObjects.length; i++)
        {
            String modelType = patchObjects[i].getPatchInventory()
                    .getPatchModel();
            // PatchingModel.getModelCodeRep turns the inventory's model string into the same
            // integer coding that IOC.INSTANCE.getPatchingModel() returns, so the two can be
            // compared directly.
            int modelCode = PatchingModel.getModelCodeRep(modelType);
            if (modelCode != homePatchModel)
            {
                failedPatches.append(" ");
                failedPatches.append(patchObjects[i].getPatchID());
                failedPatchesList.add(patchObjects[i].getPatchID());
            }
            else
            {
                // Calling equals on the literal keeps a null patch type from throwing; a null type
                // simply does not count as "singleton".
                if (homePatchModel == 2 &&
                        "singleton".equals(patchObjects[i].getPatchType()))
                {
                    failedPatches.append(" ");
                    failedPatches.append(patchObjects[i].getPatchID());
                    failedPatchesList.add(patchObjects[i].getPatchID());
                }
            }
        }

        // Any rejected patch leaves the buffer non-empty, for example " 111 222", and that text
        // goes into the message as-is.
        if (!failedPatches.toString().equals(""))
        {
            String msg = OLogger.getString("OUI-67640",
                    new Object[] { oracleHomePath,
                            PatchingModel.getModelType(homePatchModel),
                            failedPatches.toString() });
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(msg);

            if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (String patchId : failedPatchesList)
                {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        else
        {
            // With no rejected patch, the fresh result is set to PASSED.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
            {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
            else //Before resObj is changed to PASSED, check if it is already tagged with FAILED
            {
                if (OPatchEnv.isContinueOnPrereqFailure())
                {
                    for (PatchObject po : patchObjects)
                    {
                        OUSession.addPrereqResultForPatchesToReport(
                                po.getPatchID(),
                                OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }
        }
        return resObj;
    }

    /**
     * Runs PrereqAPI.checkPatchsetUpdateCompatible first. Only if that result is neither
     * NOT_EXECUTED nor FAILED does it go on to inspect the update components of mini patch set
     * patches, returning its own result in that case and the compatibility result otherwise.
     */
    public PrereqResult checkPatchsetUpdateComponentsIOC(
            String oracleHomePath,
            PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchsetUpdateComponentsIOC()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();

        if (patchObjects == null)
        {
            buff = new StringBuffer("PatchObject Array is null");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        PrereqResult isCompat = new PrereqResult();
        // The compatibility result decides both whether the component walk runs and which result
        // object the method returns.
        isCompat = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, patchObjects);

        if (isCompat.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED
                && isCompat.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            IOC.INSTANCE.getAllInstalledComponents();
            List<String> failedPatches = new ArrayList<String>();
            for (int i = 0; i < patchObjects.length; i++)
            {
                // Only patches whose inventory marks them as a mini patch set are inspected; other
                // patches cannot fail this part of the check.
                if (patchObjects[i].getPatchInventory().isMiniPatchSet())
                {
                    // Store the list of updatecomponents
                    ArrayList updateComp = patchObjects[i].getPatchInventory()
                            .getUpdateCompsList();
                    UpdateComponent[] uc = new UpdateComponent[updateComp.size()];
                    for (int j = 0; j < updateComp.size(); j++)
                    {
                        UpdateComponent upObj = (UpdateComponent) updateComp
                                .get(j);
                        uc[j] = upObj;
                    }

                    // Check whether any of the update components is
                    // included for the current home.
                    boolean isAnyUpdateComp = false;
                    boolean checkZeroComp = false;
                    // isAnyUpdateComp becomes true as soon as one update component reports
                    // isIncluded().
                    for (int j = 0; j < updateComp.size(); j++)
                    {
                        UpdateComponent upObj = (UpdateComponent) updateComp
                                .get(j);
                        if (upObj.isIncluded())
                        {
                            isAnyUpdateComp = true;
                        }
                    }
                    if (!isAnyUpdateComp && checkZeroComp)
                    {
                        buff = new StringBuffer(
                                "Patch Set Update "
                                        + "\""
                                        + patchObjects[i].getPatchID()
                                        + "\": There are zero components to be "
                                        + "upgraded in the Oracle Home.\n"
                                        + "Patchset Update requires component version upgrade.\n");
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        resObj.addDetail(buff.toString());
                        failedPatches.add(patchObjects[i].getPatchID());
                    }
                }
            }
            // Unless a patch was marked FAILED above, the component walk ends with PASSED.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer(
                        "\nAll the components to be upgraded can be done successfully.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                OLogger.debug(new StringBuffer(
                        "Prereq checkPatchsetUpdateComponents Passed"));
            }
            else if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (String patchId : failedPatches)
                {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }
        else
        {
            // When the compatibility check failed or did not run, every patch is recorded with
            // that compatibility result, since it applies to the whole batch.
            if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (PatchObject pObject : patchObjects)
                {
                    OUSession.addPrereqResultForPatchesToReport(
                            pObject.getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                            isCompat,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        // Reached only through the else branch, so the caller gets the compatibility result
        // unchanged.
        return isCompat;
    }

    /**
     * Splits the given ids into those active in the home and those not, appending them to the two
     * caller-supplied vectors. Any missing id makes the check FAILED, and a null or empty id array
     * makes it NOT_EXECUTED. Ids that contain an underscore are first rewritten in place in the
     * caller's array.
     */
    public PrereqResult checkInstalledOneOffs(String oracleHomePath,
            String[] patchIDs, Vector installedPatchIDs,
            Vector notInstalledPatchIDs)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkInstalledOneOffs()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        if (null != patchIDs && 0 != patchIDs.length)
        {
            for (int i = 0; i < patchIDs.length; i++)
            {
                boolean maybeLang = false;
                // An id with two or more underscore-separated tokens, such as "111_abc", is
                // treated as possibly language-specific. StringTokenizer drops empty tokens, so
                // "111_" counts as one token and is left alone.
                StringTokenizer tk2 = new StringTokenizer(patchIDs[i], "_");
                if (null != tk2)
                {
                    int noTokens = tk2.countTokens();
                    if (noTokens >= 2)
                    {
                        maybeLang = true;
                    }
                }

                if (maybeLang)
                {
                    // The second element returned by OPatchEnv.getPatchFilemapInfoLoc replaces the
                    // entry, so both the lookups below and the caller see the rewritten id.
                    String[] inputs = OPatchEnv.getPatchFilemapInfoLoc(
                            oracleHomePath, patchIDs[i], true);
                    patchIDs[i] = inputs[1];
                }
                maybeLang = false;
            }

            // Membership is an exact string match against the home's active patch ids, read once
            // for the whole loop.
            Set<String> activePatchesInOH = IOC.INSTANCE.getActivePatchIds();
            for (int pIter = 0; pIter < patchIDs.length; pIter++)
            {
                boolean thisPatchIsPresent = false;

                if(activePatchesInOH.contains(patchIDs[pIter])){
                    thisPatchIsPresent = true;
                    installedPatchIDs.add(patchIDs[pIter]);
                }
                if (!thisPatchIsPresent)
                {
                    buff = new StringBuffer("Skipping patch "
                            + patchIDs[pIter]);
                    buff.append(" as it is not present in the Oracle Home.\n");
                    OLogger.printlnOnLog(buff.toString());
                    notInstalledPatchIDs.add(patchIDs[pIter]);
                }
            }

            // A single missing id is enough to fail; the detail lists every missing id in the
            // Vector's toString form, for example "[111, 222]".
            if (notInstalledPatchIDs.size() > 0)
            {
                resObj.setResult (PrereqResult.ExecuteStatus.FAILED);
                buff = new StringBuffer("\nPatches not installed are:\n");
                buff.append(notInstalledPatchIDs.toString());
                OLogger.printlnOnLog(buff.toString());

                // The session type is compared ignoring case, and ZOPErrorMessage error 30 is
                // printed only in a "prereq" session.
                if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
                {
                    ZOPErrorMessage.printErrorMessage(30);
                }
                resObj.addDetail(buff.toString());
                if (OPatchEnv.isContinueOnPrereqFailure())
                {
                    for (int i = 0; i < installedPatchIDs.size(); i++)
                    {
                        String patchId = (String) installedPatchIDs.elementAt(i);
                        OUSession.addPrereqResultForPatchesToReport(
                                patchId,
                                OPatchPatchPrereq.CHECK_INSTALLED_ONE_OFFS,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }
            else
            {
                buff = new StringBuffer(
                        "\nAll the specified patches are present in the Oracle Home.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult (PrereqResult.ExecuteStatus.PASSED);
            }
        }
        else
        {
            // A null or empty id array runs no lookup, leaves both vectors untouched and yields
            // NOT_EXECUTED.
            resObj.setResult (PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Argument patchIDs is empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
        }
        return resObj;
    }

    /**
     * Checks three kinds of requirement for each one-off. Required WLSPatch prerequisites must
     * match an entry of OPatchEnv.getWlsPrereqOneOffsList(). Prerequisite patch ids must be active
     * in the home, not counting patches to be rolled back, or be one of the one-offs in this
     * batch. Prerequisite bug ids must be fixed in the home or by another one-off in the batch.
     * Every one-off is checked and details accumulate, so one FAILED result can describe several
     * patches.
     */
    public PrereqResult checkPatchApplyDependents(String oracleHomePath,
            OneOffEntry[] oneOffs)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchApplyDependents()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();

        String[] prereqOneOffs = null;
        String[] requiredBugList = new String[0];
        WLSPatch[] wlsPrereqOneOffs = null;
        String[] bugList = new String[0];
        Set<String> installedOneOffIds;
        // Ids of patches this session will roll back; they are taken out of the installed set
        // below, so a prerequisite that is about to be rolled back counts as missing.
        ArrayList simulateRBPatchIDs = OPatchEnv.getToBeRolledBackPatchIDs();

        try
        {
            // The active ids are read inside the try so that a lookup failure is turned into
            // NOT_EXECUTED instead of escaping.
            installedOneOffIds = IOC.INSTANCE.getActivePatchIds();
            if (null != simulateRBPatchIDs && simulateRBPatchIDs.size() !=0)
            {
                Iterator it = simulateRBPatchIDs.iterator();
                while(it.hasNext())
                {
                    String id = it.next().toString();
                    if (installedOneOffIds.contains(id))
                    {
                        installedOneOffIds.remove(id);
                    }
                }

            }
        }
        catch (Throwable t)
        {
            // Any Throwable here ends the check before any one-off is examined; the detail is a
            // RuntimeException carrying the original message and stack trace.
            buff = new StringBuffer("Throwable occured: " + t.getMessage());
            OLogger.printlnOnLog(buff.toString());
            OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            resObj.setResult (PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
            return resObj;
        }

        // A one-off can be added once for each kind of requirement it misses, so it can appear up
        // to three times and be reported that many times.
        List<String> failedPatches = new ArrayList<String>();

        for (int oIter = 0; oIter < oneOffs.length; oIter++)
        {
            prereqOneOffs = oneOffs[oIter].getPrereqPatchIDs();
            wlsPrereqOneOffs = oneOffs[oIter].getWlsPrereqPatchIDs();
            requiredBugList = oneOffs[oIter].getPrereqBugIDs();

            StringBuffer missingOneOffs = new StringBuffer();
            StringBuffer missingWlsOneOffs = new StringBuffer();
            StringBuffer missingBugs = new StringBuffer();
            boolean prereqNotPresent = false;
            boolean wlsPrereqNotPresent = false;
            boolean bugsNotPresent = false;
            // Only controls comma separation in the list of missing WLSPatch ids, giving for
            // example "A,B".
            boolean addedOne = false;

            // check all the WLS prerequisite one-offs
            for (int i = 0; i < wlsPrereqOneOffs.length; i++)
            {
                WLSPatch requiredWlsOneOff = wlsPrereqOneOffs[i];

                boolean found = false;
                // The list of installed entries is fetched again for each required entry and
                // matched with WLSPatch.equals.
                Object[] wlsList = OPatchEnv.getWlsPrereqOneOffsList();
                for (int wIndex = 0; wIndex < wlsList.length; wIndex++)
                {
                    WLSPatch installedWlsOneOff =
                            (WLSPatch) wlsList[wIndex];
                    if (requiredWlsOneOff.equals(installedWlsOneOff))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    // A missing optional entry is only printed to the console and does not fail
                    // the check; both optional and required missing entries are flagged with
                    // setMissing(true).
                    if (! requiredWlsOneOff.isRequired())
                    {
                        OLogger.println("Patch " + oneOffs[oIter].getID()
                                + ": "
                                + "Optional prerequisite WLS patch(es) \""
                                + requiredWlsOneOff.getPatchID()
                                + "\" is "
                                + "not present in the WLS Home.");
                    }
                    else
                    {
                        wlsPrereqNotPresent = true;
                        if (addedOne)
                            missingWlsOneOffs.append(",");
                        missingWlsOneOffs.append(
                                requiredWlsOneOff.getPatchID());
                        addedOne = true;
                    }
                    requiredWlsOneOff.setMissing(true);
                }
            }
            if (wlsPrereqNotPresent)
            {
                buff = new StringBuffer("\nThe Patch "
                        + oneOffs[oIter].getID()
                        + " requires that WLS patch(es)");
                buff.append(" \"" + missingWlsOneOffs + "\" ");
                buff.append("be installed.");
                OLogger.debug(buff);
                resObj.setResult (PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            // check all the prerequisite one-offs
            for (int i = 0; i < prereqOneOffs.length; i++)
            {
                boolean found = false;
                if(installedOneOffIds.contains(prereqOneOffs[i])){
                    found = true;
                }

                if (!found)
                {
                    // A prerequisite also counts as present when any one-off in this batch has
                    // that id, so prerequisites applied together with their dependents pass.
                    for (int k = 0; k < oneOffs.length; k++)
                    {
                        if (prereqOneOffs[i].equals(oneOffs[k].getID()))
                        {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                {
                    prereqNotPresent = true;
                    // Missing ids are joined with trailing spaces, for example "111 222 ", which
                    // the detail message wraps in brackets.
                    missingOneOffs.append(prereqOneOffs[i]);
                    missingOneOffs.append(" ");
                }
            }
            if (prereqNotPresent)
            {
                buff = new StringBuffer("Interim patch "
                        + oneOffs[oIter].getID());
                buff.append(" requires prerequisite patch(es) [ ");
                buff.append(missingOneOffs);
                buff.append("] which are not present in the Oracle Home.\n");
                buff.append("Apply prerequisite patch(es) [ ");
                buff.append(missingOneOffs);
                buff.append("] before applying interim patch "
                        + oneOffs[oIter].getID() + " .");
                OLogger.debug(buff);
                resObj.setResult (PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            // Now, check for bugs fixed by any of the current patches
            Set<String> allBugs = IOC.INSTANCE.getAllBugIds();
            for (int i = 0; i < requiredBugList.length; i++)
            {
                boolean found = allBugs.contains(requiredBugList[i]);
                if (!found)
                {
                    // check if any of the other current one-offs
                    // fixes the bug
                    for (int l = 0; l < oneOffs.length; l++)
                    {
                        // Only the other one-offs in the batch are searched, so a one-off cannot
                        // satisfy its own required bug.
                        if (l != oIter)
                        {
                            String[] bugsCur = oneOffs[l].getBugIDsFixed();

                            // look for the bugIDs
                            for (int k = 0; k < bugsCur.length; k++)
                            {
                                if (requiredBugList[i].equals(bugsCur[k]))
                                {
                                    found = true;
                                    break;
                                }
                            }

                        }
                    }
                }
                if (!found)
                {
                    bugsNotPresent = true;
                    missingBugs.append(requiredBugList[i]);
                    missingBugs.append(" ");
                }
            }

            if (bugsNotPresent)
            {
                buff = new StringBuffer(
                        "Required prerequisite bug fix(es) [ ");
                buff.append(missingBugs);
                buff.append("] for patch '");
                buff.append(oneOffs[oIter].getID());
                buff.append("' are not present in the Oracle Home.");
                OLogger.debug(buff);
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }
        }

        // PASSED only if no requirement of any one-off set FAILED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            // Only patches that missed at least one requirement are reported, not the whole batch.
            if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (String patchId : failedPatches)
                {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * Performs no check of its own: it logs that the home is registered and always returns PASSED.
     */
    public PrereqResult checkCentralInventoryForOH(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(
                "\nOracle Home is registered with the given Central Inventory.");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        PrereqResult resObj = new PrereqResult();
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }

    /**
     * Like checkCentralInventoryForOH, it only logs and always returns PASSED.
     */
    public PrereqResult checkCentralInventoryForRWSession(
            String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(
                "\nSession was created and got the "
                        + "information about the given Oracle Home.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        PrereqResult resObj = new PrereqResult();
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }

    /**
     * Checks if any of the specified patches are no-op. patches.
     * For Fusion Apps Home, all the snowball copy actions are
     * verified individually before failing the prereq.
     */
    public static PrereqResult checkNoOpPatchesIOC(String oracleHomePath,
            PatchObject[] patchObjects, Vector store)
    {

        // A patch is no-op here when component analysis finds nothing to process. In a home of
        // model code 2, the remaining patches also go through checkFileVersions, and any patch it
        // marks no-op is added too. No-op ids are appended to the caller's store vector.
        StringBuffer buff = new StringBuffer(
                "IOCPrereqAPI::checkNoOpPatchesIOC()");

        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        //Check each of the component if they get excluded Or not
        boolean noOpPatchFound = false;
        // Collects the patches that passed the component test; only these are handed to the
        // file-version check.
        Vector snowBallNoOpList = new Vector();
        // Defaults to an empty array so checkFileVersions receives an empty array rather than null
        // when every patch is no-op by components.
        PatchObject[] checkSnowBallNoOpList = new PatchObject[0];

        // A null array fails at once, before the home's model is read.
        if (patchObjects == null)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("Input array of PatchObjects is null.");
            return resObj;
        }

        int modelCode = IOC.INSTANCE.getPatchingModel();

        StringBuffer listOfNoOpPatches = new StringBuffer(
                "The following no-op. patches have no "
                        + "components compatible with that of the"
                        + " Oracle Home to patch.\n");
        for (int i = 0; i < patchObjects.length; i++)
        {
            String patchID = patchObjects[i].getPatchID();
            // isNoOpPatch returns false when analysis throws, so a patch that cannot be analysed
            // is never listed as no-op.
            boolean isNoOp = isNoOpPatch(oracleHomePath, patchObjects[i]);
            if (isNoOp)
            {
                noOpPatchFound = true;
                listOfNoOpPatches.append(" ");
                listOfNoOpPatches.append(patchID);
                store.add(patchID);
            }
            else
            {
                snowBallNoOpList.add(patchObjects[i]);
            }
        }

        if (snowBallNoOpList != null && snowBallNoOpList.size() != 0)
        {
            // The copy is a separate array, so the in-place sort inside checkFileVersions does not
            // reorder the caller's patchObjects.
            checkSnowBallNoOpList = new PatchObject[snowBallNoOpList.size()];
            snowBallNoOpList.toArray(checkSnowBallNoOpList);
        }

        // For homes of any other model code the result depends on component analysis alone.
        if (modelCode != 2)
        {
            if (noOpPatchFound)
            {
                resObj.addDetail(listOfNoOpPatches.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
            else
            {
                OLogger.printlnOnLogAndVerbose(
                        "None of the selected patches are no-op. patches..");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
            return resObj;
        }
        else
        {
            //Snowball Checks
            StringBuffer listOfNoOpSnowball = new StringBuffer();
            // For model code 2 the component-based no-op list comes first, and file-version
            // findings are appended after it.
            if (noOpPatchFound)
            {
                listOfNoOpSnowball.append(listOfNoOpPatches.toString());
                listOfNoOpSnowball.append("\n");
            }
            // Each patch reaches store from at most one of the two tests, because only patches
            // that passed the component test are passed in; checkFileVersions adds its own no-op
            // ids to the same store.
            PrereqResult sbFileVersions = checkFileVersions(oracleHomePath,
                    checkSnowBallNoOpList, store);

            // Any FAILED result, including one passed through from checkPatchingModelIOC, counts
            // as a finding, and its detail strings are appended; a NOT_EXECUTED or PASSED result
            // adds nothing.
            if (sbFileVersions.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                noOpPatchFound = true;
                Vector result = sbFileVersions.getResultDetails();
                for (int k = 0; k < result.size(); k++)
                {
                    // Details are cast to String, which holds for the text details added by
                    // checkFileVersions and checkPatchingModelIOC.
                    listOfNoOpSnowball.append((String) result.get(k));
                }

            }
            if (noOpPatchFound)
            {
                resObj.addDetail(listOfNoOpSnowball.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
            else
            {
                OLogger.printlnOnLogAndVerbose(
                        "None of the selected patch(es) are no-op. patch(es)");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
            return resObj;
        }
    }

    /**
     * This Prereq verifies if the input patches have file versions in copy
     * actions less than that of the file versions installed in Oracle Home.
     */
    public static PrereqResult checkFileVersions(String oracleHomePath,
            PatchObject[] patchObjects, Vector store)
    {
        // Replays the copy and delete actions of every "snowball" patch, in patch-location order,
        // against a working map from file name to version. A patch whose every action turns out to
        // have no effect is no-op: it fails the check and its id is added to store. In two-phase
        // mode the file and version data are then handed to ProcessFileVersions to be written out.
        StringBuffer buff = new StringBuffer(
                "IOCPrereqAPI::checkFileVersions()");

        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        // Used only in two-phase mode: for computeComps on the early return, or for computeFV,
        // computeNoOp and computeComps at the end.
        ProcessFileVersions processor = new ProcessFileVersions();

        int modelCode = IOC.INSTANCE.getPatchingModel();
        // XXX: Fusion Apps get handled in this check.
        if(modelCode != 2)
        {
            buff = new StringBuffer("The Oracle Home \""
                    + oracleHomePath
                    + "\" does not "
                    + "support \""
                    + PatchingModel.getModelType(2)
                    + "\"");
            buff.append("\nThis prereq is not applicable for this home.");
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            // Even when the check does not apply, two-phase mode still records the patches'
            // components through the processor.
            if(OPatchEnv.isFATwoPhase()) {
                processor.computeComps(patchObjects);
            }
            return resObj;
        }

        // The model check runs first; its FAILED or NOT_EXECUTED result is returned as-is, so
        // callers get its details instead of a file-version verdict.
        PrereqResult patchModelResObj = IOCPrereqAPI.getInstance()
                .checkPatchingModelIOC(
                        oracleHomePath,
                        patchObjects);

        if (patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED
                || patchModelResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
        {
            return patchModelResObj;
        }

        if (patchObjects == null)
        {
            resObj.addDetail("Could not create OPatch based "
                    + "Patch Objects based on the input.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }

        // Working map from file name to the version the home would hold, updated as each patch's
        // actions are replayed so that later patches are compared with earlier ones.
        Map<String, String> m = new HashMap<String, String>();
        boolean fv_exist = false;
        // The cached fv_oh.txt is consulted only in two-phase mode; otherwise the map always comes
        // from IOC.
        if (OPatchEnv.isFATwoPhase()) {
            fv_exist = ProcessFileVersions.existFvOh(oracleHomePath);
        }

        if (fv_exist)
        {
            OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Parse cached fv_oh to get "
                + "HashTable of all installed Snowball Copy "
                + "Actions Filenames with their versions...");

            // parse file contents and build map
            try{
                NApplyDataSerializer serializer = new NApplyDataSerializer();
                // The cache file is fv_oh.txt directly under the prereq result location for this
                // home.
                m = serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) +
                        File.separator + "fv_oh.txt");
            } catch (Exception e)
            {
                e.printStackTrace();
                OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
                fv_exist = false;
            }
        }

        if (!fv_exist) {
            OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Cached fv_oh does not exist or is invalid, re-generate it.");
            // Copied into a new HashMap so that the put and remove calls below do not write into
            // the map IOC returned.
            m = new HashMap<String, String>(IOC.INSTANCE.getFileVersionMap());
        }

        // sort all input patches
        Arrays.sort(patchObjects, new Comparator<PatchObject>() {
            @Override
            public int compare(PatchObject o1, PatchObject o2) {
				return o1.getPatchLocation().compareTo(o2.getPatchLocation());
            }
        });

        // deep copy of m
        Map<String, String> m_bk = new HashMap<String, String>(m);
        // get all copy acts into map for all filenames
        OneOffEntry[] pi = new OneOffEntry[patchObjects.length];
        // pi stays index-aligned with the sorted patchObjects, because it is built after the sort.
        for(int i=0;i<patchObjects.length;i++)
        {
            pi[i] = patchObjects[i].toOneOffEntry(oracleHomePath);
        }
        FVData fvData = OPatchSessionHelper.getCopyFileVerForPi(pi);
        // mpi maps each file name to a version from the batch's copy actions, and mpi_delete maps
        // each file name to the delete versions in the batch; both come from the FVData built over
        // pi.
        Map<String, String> mpi = fvData.getCopyMap();
        // get delete actions
        Map<String, List<String>> mpi_delete = fvData.getDeleteMap();
        // Always rebuilt from IOC, never from the cache. It records the highest copy version seen
        // per file, including from copies that were no-op against the home, and the delete branch
        // uses it to tell whether a file that is now absent from m was once copied.
        Map<String, String> m_all_cp = new HashMap<String, String>(IOC.INSTANCE.getFileVersionMap());
        // get all active delete list, just store the delete version
        // <filename, version>
        Map<String, String> activeDelete = new HashMap<String, String>();
        boolean errorFlag = false;
        StringBuffer errorBuff = new StringBuffer();

        OLogger.printlnOnLogAndVerbose("\nThis Prereq will check only for copy actions "
            + "(file version) of present components (mentioned by patches) in "
            + "Oracle Home.");
        OLogger.printlnOnLogAndVerbose("For component & file related checks, Please use " +
            "'opatch prereq checkApplicable'.\n");

        // Only "snowball" patches are replayed; other patch types can neither fail this check nor
        // be added to store.
        for (int i = 0; i < patchObjects.length; i++)
        {
            String patchType = patchObjects[i].getPatchType();
            if (patchType.equals("snowball"))
            {
                // aiCount counts every ordered action of the included components and noOpCount
                // those with no effect. Actions that are neither CopyAction nor DeleteAction raise
                // only aiCount, so one such action keeps the patch from being no-op.
                long aiCount = 0, noOpCount = 0;
                OLogger.printlnOnLogAndVerbose("Verifying if Patch \""
                        + patchObjects[i].getPatchID()
                        + "\" has some file versions greater than the one "
                        + "installed in Oracle Home and among patch(es)...");
                for (PatchComponent pc : patchObjects[i]
                        .getIncludedPatchComponents())
                {
                    for (OrderedPatchAction ai : pc
                            .getSnowballOrderedActions())
                    {
                        aiCount++;
                        if (ai instanceof CopyAction)
                        {
                            CopyAction act = (CopyAction) ai;

                            String file = act.getFilename();
                            String value = act.getFileVersion();
                            // Four views of the same file: the working home version, the batch
                            // copy version, the batch delete versions and the highest copy version
                            // seen so far.
                            String ohVer = m.get(file);
                            String intraVer = mpi.get(file);
                            List<String> intraDelete = mpi_delete.get(file);
                            String historyVer = m_all_cp.get(file);
                            OLogger.log(
                                    OLogger.FINE,
                                    "File for the copy action is : "
                                            + act.getParentFilePath(oracleHomePath));
                            OLogger.log(OLogger.FINE,
                                    "Source Version of the copy action is : "
                                            + value);
                            OLogger.log(
                                    OLogger.FINE,
                                    "Destination Version of the copy action is : "
                                            + (ohVer == null ? "No version available"
                                                    : ohVer));

                            // With no batch copy entry, intraVal below is also -1, so such a copy
                            // always falls into the no-op branch.
                            boolean deleteFlag = (null == intraVer);
                            // A result of 1 is taken as "patch version greater"; the log messages
                            // below treat any other result as lesser or equal.
                            int retVal = OPatchSessionHelper.isGreaterDecimal(value, ohVer);
                            int intraVal = (null == intraVer ? -1 : OPatchSessionHelper.isGreaterDecimal(
                                    value, intraVer));

                            // The batch's delete policy is consulted only for a copy that beats
                            // the home version, is not below the batch copy version, and whose
                            // file has deletes in the batch.
                            if (retVal == 1 && intraVal > -1
                                    && null != intraDelete)
                            {
                                // "lemax.version" is the value an unversioned delete carries, as
                                // the delete branch below shows, so it covers every version and
                                // marks the copy as deleted without comparing.
                                if (!intraDelete
                                        .contains("lemax.version"))
                                {
                                    for (String ver : intraDelete)
                                    {
                                        // An "le" entry is an upper bound: "le12.0.3" yields bound
                                        // "12.0.3". A copy of 12.0.2 is under that bound, and if
                                        // isBeingIntraDeleted confirms it, the copy is treated as
                                        // deleted. The scan stops at the first bound above the
                                        // copy version either way.
                                        if (ver.startsWith("le"))
                                        {
                                            // delete action policy
                                            String deleteVer = ver.substring(2);
                                            int val = OPatchSessionHelper.isGreaterDecimal(
                                                    deleteVer, value);
                                            if (val == 1)
                                            {
                                                if (OPatchSessionHelper.isBeingIntraDeleted(
                                                        patchObjects,
                                                        i,
                                                        file,
                                                        value))
                                                {
                                                    deleteFlag = true;
                                                }
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            // A plain version entry matters only when it compares
                                            // equal (0) to the copy version; the scan then stops
                                            // there too.
                                            int val = OPatchSessionHelper.isGreaterDecimal(
                                                    ver,
                                                    value);
                                            if (val == 0)
                                            {
                                                if (OPatchSessionHelper.isBeingIntraDeleted(
                                                        patchObjects,
                                                        i,
                                                        file,
                                                        value))
                                                {
                                                    deleteFlag = true;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    deleteFlag = true;
                                }
                            }

                            // An effective copy raises the working version. For example, with home
                            // 1.2, a patch copying 1.3 sets m to 1.3, and a later patch in sorted
                            // order copying 1.3 then gets retVal other than 1 and is counted as
                            // no-op.
                            if (retVal == 1 && intraVal != -1 && (!deleteFlag))
                            {
                                m.put(file, value);
                                OLogger.printlnOnLogAndVerbose("Copy action \""
                                        + act.getParentFilePath(oracleHomePath)
                                        + "\" from "
                                        + "patch \""
                                        + patchObjects[i].getPatchID()
                                        + "\" has "
                                        + "version \""
                                        + value
                                        + "\" set in map as it is now the higher version.");
                            }
                            else
                            {
                                // The log message states the first reason that applies: not above
                                // the home version, then not above the batch version, then marked
                                // for delete.
                                noOpCount++;
                                if (retVal != 1)
                                {
                                    OLogger.printlnOnLogAndVerbose("Copy action \""
                                            + act.getParentFilePath(oracleHomePath)
                                            + "\" has "
                                            + "version \""
                                            + value
                                            + "\" lesser or "
                                            + "equal to version \""
                                            + ohVer
                                            + "\" of the same file" +
                                            " in Oracle Home.");
                                }
                                else if (intraVal == -1)
                                {
                                    OLogger.printlnOnLogAndVerbose("Copy action \""
                                            + act.getParentFilePath(oracleHomePath)
                                            + "\" has "
                                            + "version \""
                                            + value
                                            + "\" lesser or "
                                            + "equal to version \""
                                            + intraVer
                                            + "\" of the same file "
                                            + "touched by patch in Oracle Home.");
                                }
                                else if (deleteFlag)
                                {
                                    OLogger.printlnOnLogAndVerbose("Copy action \""
                                            + act.getParentFilePath(oracleHomePath)
                                            + "\" is marked for delete.");
                                }
                            }

                            // copy map for all snowball files
                            int hisVal = OPatchSessionHelper.isGreaterDecimal(value, historyVer);
                            if (!deleteFlag && hisVal == 1)
                            {
                                m_all_cp.put(file, value);
                            }
                        }
                        else if (ai instanceof DeleteAction)
                        {
                            DeleteAction act = (DeleteAction) ai;
                            String file = act.getFileName();
                            String value = act.getFileVersion();
                            String ohVer = m.get(file);
                            String historyVer = m_all_cp.get(file);
                            // The on-disk target is resolved through the NIO wrapper so its
                            // presence can be tested with Files below.
                            Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(
                                    act.getParentFilePath(oracleHomePath));
                            List<String> intraDelete = mpi_delete.get(file);

                            // The working map holds a version for the file, so the delete is
                            // judged by its version policy against that version.
                            if (ohVer != null)
                            {
                                // check the policy, whether the ohVer falls
                                // into its specification, and then remove from
                                // copy map. Also set noOp flag.
                                if (act.isHasFileVersion())
                                {
                                    // "le" bound: for example, "le2.0" against a present version
                                    // of 1.5 compares as greater and removes the file from the
                                    // working map, while a present version of 2.5 makes the delete
                                    // no-op.
                                    if (value.startsWith("le"))
                                    {
                                        // delete action policy
                                        String deleteVer = value.substring(2);
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(
                                                deleteVer, ohVer);
                                        if (retVal == 1)
                                        {
                                            buff = new StringBuffer(
                                                    "Delete Action "
                                                            + act.getParentFilePath(oracleHomePath)
                                                            + " version is "
                                                            + "higher than --> "
                                                            + ohVer + ".");
                                            buff.append("\nWe will remove the version "
                                                        + ohVer
                                                        + " in the oh.");
                                            OLogger.debug(buff);
                                            m.remove(file);
                                        }
                                        else
                                        {
                                            noOpCount++;
                                            OLogger.printlnOnLogAndVerbose("Delete action \""
                                                    + act.getParentFilePath(oracleHomePath)
                                                    + "\" has "
                                                    + "version \""
                                                    + value
                                                    + "\" lesser than "
                                                    + "version \""
                                                    + ohVer
                                                    + "\" of the same "
                                                    + "file touched by patch"
                                                    + " in Oracle Home.");
                                        }
                                    }
                                    else if (null == intraDelete
                                            || intraDelete.contains(value))
                                    {
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(
                                                        value, ohVer);
                                        if (retVal == 0)
                                        {
                                            buff = new StringBuffer(
                                                    "Delete Action "
                                                            + act.getParentFilePath(oracleHomePath)
                                                            + " version is "
                                                            + "higher than --> "
                                                            + ohVer + ".");
                                            buff.append("\nWe will remove the version "
                                                            + ohVer
                                                            + " in the oh.");
                                            OLogger.debug(buff);
                                            m.remove(file);
                                        }
                                        else
                                        {
                                            noOpCount++;
                                        }
                                    }
                                    else
                                    {
                                        // An exact version that is missing from the batch's delete
                                        // list for the file has no effect.
                                        noOpCount++;
                                    }
                                }
                                else
                                {
                                    // no version specified: remove file
                                    m.remove(file);
                                    OLogger.printlnOnLogAndVerbose("Delete action \""
                                            + act.getParentFilePath(oracleHomePath)
                                            + "\" has "
                                            + "version \""
                                            + value
                                            + "\" match with "
                                            + "version \""
                                            + ohVer
                                            + "\" of the same "
                                            + "file touched by patch in Oracle Home.");
                                }
                            }
                            else
                            {
                                // The file is absent from the working map but still exists on disk
                                // and was copied at some point, so the delete counts as no-op;
                                // continue moves on to the next action of the component.
                                if (Files.isRegularFile(dstFile)
                                        && null != historyVer)
                                {
                                    // XXX: consider if historyver is le.
                                    noOpCount++;
                                    continue;
                                }
                                if (!act.isHasFileVersion())
                                {
                                    // Unversioned deletes are keyed as "lemax.version", matching
                                    // how such deletes appear in mpi_delete.
                                    value = "lemax.version";
                                }

                                boolean actDel = false;
                                // make sure delete is existed in the patch
                                List<String> key = mpi_delete.get(file);
                                // The delete is effective only if the batch's delete map lists
                                // exactly this version string for the file.
                                if (null != key)
                                {
                                    if (key.contains(value))
                                    {
                                        actDel = true;
                                    }
                                }

                                // skip deletes already active for this file
                                // and optional deletes of missing files
                                String activeKey = activeDelete.get(file);
                                // A repeat of a delete already counted for this file, or an
                                // optional delete of a file that does not exist, has no effect.
                                if ((null != activeKey && activeKey
                                        .equals(value))
                                        || (!Files.exists(dstFile) && !act.getIsReq()))
                                {
                                    actDel = false;
                                }

                                // Only unversioned or "le" deletes become active; an exact-version
                                // delete of a file missing from the working map is counted as
                                // no-op.
                                if (actDel
                                        && (!act.isHasFileVersion() || value
                                                .startsWith("le")))
                                {
                                    // no version specified OR
                                    // version is le specified
                                    activeDelete.put(file, value);
                                }
                                else
                                {
                                    noOpCount++;
                                }
                            }
                        }
                    }
                }
                // A patch is no-op only when it has at least one action and every action was
                // no-op; a patch with no actions passes.
                if (aiCount == noOpCount && aiCount != 0)
                {
                    OLogger.printlnOnLogAndVerbose("Patch \"" + patchObjects[i].getPatchID()
                            + "\" is a no-op."
                            + " patch. based on file versions.");
                    errorFlag = true;
                    errorBuff.append(patchObjects[i].getPatchID() + " ");
                    store.add(patchObjects[i].getPatchID());
                }
            }
        }

        // A single no-op patch fails the check; the detail lists every no-op id separated by
        // spaces.
        if (errorFlag)
        {
            buff = new StringBuffer(
                    "The following no-op. \"Fusion Applications\" patch(es)"
                            + " have"
                            + " all copy version(s) less or equal to version(s)"
                            + " installed in\nOracle Home (or) among selected"
                            + " patch(es).");
            buff.append("\n " + errorBuff.toString());
            buff.append("\nPlease refer log file for more details.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

        // In two-phase mode the results are persisted: computeFV gets the untouched snapshot and
        // whether the cache was used, and computeNoOp gets store, which may already hold ids added
        // by the caller before this method ran.
        if (OPatchEnv.isFATwoPhase()) {
            OLogger.printlnOnLog("\nCheckFileVersions: OPatch is called with two-phase patching for snowball. Serialize file/version information into disk.");
            // serialize cached patch comps and cp/del actions
            processor.computeFV(patchObjects, oracleHomePath, m_bk, fv_exist);
            processor.computeNoOp(store);
            processor.computeComps(patchObjects);
        }
        return resObj;
    }

    /**
     * This test is to check if the delete action is required,
     * whose file should exist in oh in Fusion Apps Home
     */

    public static PrereqResult checkIfRequiredDeleteActionExist(
            String oracleHomePath, PatchObject[] patchObjects)
    {
        // For each required "snowball" delete action of each patch, the target must exist under
        // the home and its version must satisfy the action: below an "le" bound, equal to an exact
        // version, or anything for an unversioned delete. Optional deletes never fail. Failures
        // are grouped per patch in the details.
        StringBuffer buff = new StringBuffer(
                "IOCPrereqAPI::checkIfRequiredDeleteActionExist()");
        OLogger.debug(buff);
        StringBuffer patchInfo = new StringBuffer("");
        boolean inputFault = false;
        PrereqResult resObj = new PrereqResult();
        buff = new StringBuffer("");

        // Same source rule as in checkFileVersions: the parsed cache in two-phase mode when it can
        // be read, otherwise IOC's map; the map is only read in this method.
        Map<String, String> copyFileVerMap = new HashMap<String, String>();

        // try to parse fv_oh.txt if prereq is running with 2 phase and fv_oh.txt exists
        if (OPatchEnv.isFATwoPhase())
        {
            // check if fv_oh.txt exists
            boolean fvExist = ProcessFileVersions.existFvOh(oracleHomePath);
            if (fvExist) {
                OLogger.printlnOnLogAndVerbose("\ncheckIfRequiredDeleteActionExist: Parse cached fv_oh to get " +
                        "HashTable of all installed Snowball Copy "
                        + "Actions Filenames with their versions...");

                // parse file contents and build map
                try{
                    NApplyDataSerializer serializer = new NApplyDataSerializer();
                    copyFileVerMap = serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) +
                            File.separator + "fv_oh.txt");
                } catch (Exception e)
                {
                    e.printStackTrace();
                    OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
                    fvExist = false;
                }
            }
            if (!fvExist) {
                OLogger.printlnOnLogAndVerbose("\ncheckIfRequiredDeleteActionExist: Cached fv_oh does not exist or is invalid, re-generate it.");
                copyFileVerMap = IOC.INSTANCE.getFileVersionMap();
            }
        }
        else {
            //Get the file/version list from IOC
            copyFileVerMap = IOC.INSTANCE.getFileVersionMap();
        }


        List<String> failedPatches = new ArrayList<String>();
        for (int i = 0; i < patchObjects.length; i++)
        {
            // Walks every included delete action of the patch, but only those flagged as snowball
            // deletes are examined.
            ListIterator dActions = patchObjects[i]
                    .getAllIncludedDeleteActions();
            patchInfo = new StringBuffer(" Patch "
                    + patchObjects[i].getPatchID() + " : \n");

            while (dActions.hasNext())
            {
                DeleteAction da = (DeleteAction) dActions.next();
                if (da.isSnowBallDeleteAction())
                {
                    String filename = da.getFileName();
                    // The target path is the home path, the platform separator and the action's
                    // file name joined as text.
                    Path deleteFileInOH = WrapperFactory.getNioServiceWrapper().getPath(
                            oracleHomePath + File.separator + filename);
                    // An unversioned delete is given "lemax.version" so it takes the "le" path
                    // below and passes once the file exists.
                    String fileVersion = da.isHasFileVersion() ? da.getFileVersion()
                            : "lemax.version";
                    if (da.getIsReq())
                    {
                        // A required delete whose file is absent from the home fails, whatever its
                        // version.
                        if (!Files.exists(deleteFileInOH))
                        {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            buff.append("  \tRequired Delete Action ");
                            buff.append(filename);
                            buff.append(" with version ");
                            buff.append(da.getFileVersion());
                            buff.append(" failed, the target file doesn't exist in oracle home");
                            inputFault = true;
                        }
                        else
                        {
                            if (fileVersion.startsWith("le"))
                            {
                                if ("lemax.version".equals(fileVersion))
                                {
                                    // no copy action whose file version > le.max exists in oh
                                    continue;
                                }
                                // compare with the version in oh
                                String updateVersion = fileVersion.substring(2);
                                String presentVersion = copyFileVerMap.get(filename);
                                int retVal = OPatchSessionHelper.isGreaterDecimal(presentVersion, updateVersion);
                                if (retVal != -1)
                                {
                                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                                    buff.append("  \tRequired Delete Action ");
                                    buff.append(filename);
                                    buff.append(" with version ");
                                    buff.append(da.getFileVersion());
                                    buff.append(" failed, it has no subset action in oracle home.");
                                    inputFault = true;
                                }

                            }
                            else
                            {
                                // An exact-version delete passes only when the present version
                                // compares equal (0) to it.
                                String presentVersion = copyFileVerMap.get(filename);
                                int retVal = OPatchSessionHelper.isGreaterDecimal(presentVersion, fileVersion);
                                if (retVal != 0)
                                {
                                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                                    buff.append("  \tRequired Delete Action ");
                                    buff.append(filename);
                                    buff.append(" with version ");
                                    buff.append(da.getFileVersion());
                                    buff.append(" failed, the target file doesn't exist in oracle home.");
                                    inputFault = true;
                                }
                            }
                        }
                    }
                }
            }
            // Each failing patch contributes one detail made of its header line followed by the
            // text of every failed action; resetting inputFault keeps the next patch from
            // inheriting the flag.
            if (inputFault)
            {
                buff.append("\n");
                patchInfo.append(buff);
                inputFault = false;
                resObj.addDetail(patchInfo.toString());
                failedPatches.add(patchObjects[i].getPatchID());
            }
            // Both buffers start empty for the next patch, so no patch's text leaks into another's
            // detail.
            patchInfo = new StringBuffer();
            buff = new StringBuffer();
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (String patchId : failedPatches)
                {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_IF_REQUIRED_DELETE_ACTION_EXIST,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * A patch is no-op when no analysed component is required and none would be processed; an
     * empty analysis therefore yields true, and any Throwable during analysis yields false.
     */
    public static boolean isNoOpPatch(String oracleHomePath,
            PatchObject patchObject)
    {
        try
        {
            // The analysis is told whether this is an n-rollback session through
            // OPatchEnv.isNRollback(), the same flag checkComponents passes.
            Map<PatchComponent, PatchComponentCheckResult> analyzed = IOCHelper.INSTANCE
                    .analyzePatchComponents(patchObject,
                            OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzed
                    .entrySet())
            {
                if (entry.getKey().isRequired()
                        || entry.getValue().getResult()
                                .isProcessComponent())
                {
                    return false;
                }
            }
        }
        catch (Throwable t)
        {
            return false;
        }

        return true;
    }

    /**
     * Sorts each component of the patch by its analysis result. Components to process are appended
     * to includedPC; components needing no processing are excluded; other non-required components
     * are excluded, and a required one fails the check. Analysis errors give NOT_EXECUTED.
     */
    public static PrereqResult checkComponents(String oracleHomePath,
            PatchObject patchObject, Vector includedPC)
            throws NoOpPatchException
    {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkComponents()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        // Check each of the component if they get excluded Or not
        boolean failedReqComponent = false;
        boolean ngVersionMismatchFailure = false;

        try
        {
            Map<PatchComponent, PatchComponentCheckResult> analyzed = IOCHelper.INSTANCE
                    .analyzePatchComponents(patchObject,
                            OPatchEnv.isNRollback());
            PatchComponentCheckResult pcCheck = null;
            for (PatchComponent pc : patchObject.getPatchComponents())
            {
                // Every component is looked up in the analysis map; a missing entry leaves pcCheck
                // null, the resulting exception is caught below, and the result becomes
                // NOT_EXECUTED.
                pcCheck = analyzed.get(pc);
                OLogger.debug(pcCheck.getDetails());
                if (pcCheck.getResult().isProcessComponent())
                {
                    includedPC.add(pc);
                }
                else if (pcCheck.getResult().isProcessingNotRequired())
                {
                    // A component whose processing is not required is excluded without failing,
                    // even if it is marked required.
                    pc.setExcluded();
                }
                else
                {
                    if (pc.isRequired())
                    {
                        failedReqComponent = true;
                    }
                    else
                    {
                        pc.setExcluded();
                    }

                    // A version mismatch counts only when next-gen upgrade patching is supported;
                    // the component is still excluded or failed as above.
                    if(OPatchEnv.isNextGenUpgradePatchingSupported())
                    {
                        if (pcCheck.getResult().isVersionMismatch())
                        {
                            ngVersionMismatchFailure = true;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // If the analysis throws partway through, includedPC keeps the components added before
            // the error.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occured: " + t.getMessage()));
            resObj.addDetail(t.getMessage());
            return resObj;
        }

        // Tested before the required-component failure, so its message wins; includedPC is emptied
        // so the caller gets no components to process.
        if(ngVersionMismatchFailure)
        {
            includedPC.removeAllElements();
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("Version Mismatch of Component occured. This Patch cannot be applied");
            return resObj;
        }

        if (failedReqComponent)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("One or many required "
                    + "components cannot be processed.");
            return resObj;
        }

        // Reached only when no required component failed and no counted version mismatch occurred.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        resObj.addDetail("CheckComponent prereq succeeded");
        return resObj;
    }

}
