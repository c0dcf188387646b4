package oracle.opatch.opatchprereq;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.glcm.opatch.common.api.Result;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static prerequisite checks that compare patch and OPatch/OUI versions,
 * patching models, translation patches, supersets, and component availability.
 */
public class PrereqAPI
{

    /**
     * This method checks to see if we should allow the input OPatch
     * to proceed to use in the given Oracle Home.
     *
     * The check passes when the major version of OPatch equals the
     * major version of OUI.
     *
     * @param opatchVersion : Version of the OPatch to be invoked.
     * @param oracleHomePath : The Oracle Home to which it is being applied
     * @return PrereqResult Object; never null.
     */
    public static PrereqResult isOUIVersionApplicableForOPatch
                                    (String opatchVersion, String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::isOUIVersionApplicableForOPatch()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        String ouiVersion = OPatchSDK.getOUIVersion();
        String[] ouiVerParts = ouiVersion.split("\\.");
        String[] opatchVerParts = opatchVersion.split("\\.");
        // At least two dot-separated parts are required on both sides because the OUI minor part
        // is read below. A bare "12" ends the check as NOT_EXECUTED rather than FAILED.
        if(ouiVerParts.length < 2 || opatchVerParts.length < 2)
        {
            buff = new StringBuffer("\nThe version format of OUI/OPatch is not right. Please check OUI and OPatch versions.");
            OLogger.debug(buff);
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            return resObj;
        }
        boolean majorNumberMatched = ouiVerParts[0].compareTo(opatchVerParts[0]) ==0;
        //Check if OPatch's major number is same as OUI's major number.
        if(majorNumberMatched)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq isOUIVersionApplicableForOPatch passed."));
        }
        else
        {
            String tempOuiVer = ouiVerParts[0] + "." +ouiVerParts[1];
            buff = new StringBuffer("\n");
            buff.append("OPatch Version : " + opatchVersion);
            buff.append("\n  OUI  Version : " + ouiVersion);
            buff.append("\nThe OPatch version is not applicable for current OUI version.");
            OLogger.debug(buff);
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            // Errors while reading the hint file are only logged, so the result stays FAILED with
            // the mismatch detail already added.
            try
            {
                InputStream istream = new PrereqAPI().getClass()
                                                     .getResourceAsStream("opatch_oui_applicable_version.xml");
                if (istream == null)
                {
                    StringBuffer sb1 = new StringBuffer("Cannot load file\"");
                    sb1.append("opatch_oui_applicable_version.xml");
                    sb1.append("\".");
                    throw new RuntimeException(sb1.toString());
                }

                javax.xml.parsers.DocumentBuilderFactory dbf =
                javax.xml.parsers.DocumentBuilderFactory.newInstance();
                javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();

                org.w3c.dom.Document doc = db.parse(istream);
                Node root        = doc.getDocumentElement();
                NodeList versionList = root.getChildNodes();
                for (int i = 0; i < versionList.getLength(); i++)
                {
                    Node versionNode = versionList.item(i);
                    String name = versionNode.getNodeName();

                    //skip the blank ones
                    if( name.equals("#text"))
                        continue;

                    NamedNodeMap attrs  = versionNode.getAttributes();
                    if( attrs == null)
                        throw new RuntimeException("Unable to parse opatch/oui compatible version file");

                    // Each element needs "oui", "opatch" and "rel_ver" attributes. A missing one
                    // gives a null node, and the resulting exception ends the scan through the
                    // catch below.
                    Node ouiVerNode = attrs.getNamedItem("oui");
                    String ouiVersion1 = ouiVerNode.getNodeValue();
                    Node opatchVerNode = attrs.getNamedItem("opatch");
                    String opatchVersion1 = opatchVerNode.getNodeValue();
                    Node releaseVerNode = attrs.getNamedItem("rel_ver");
                    String release_version = releaseVerNode.getNodeValue();
                    // Every entry matching the prefix adds its own hint, so repeated entries for
                    // one major.minor produce several details.
                    if (tempOuiVer.equals(ouiVersion1))
                    {
                        StringBuffer buff1 = new StringBuffer("\nSince OUI Version starts with ");
                        buff1.append(ouiVersion1);
                        buff1.append(", Please go to 'My Oracle Support' and get right OPatch ");
                        buff1.append(opatchVersion1);
                        buff1.append(" based on patch 6880880, release version ");
                        buff1.append(release_version);
                        buff1.append(" and appropriate platform.");
                        OLogger.debug(buff1.toString());
                        resObj.addDetail(buff1.toString());
                    }
                }
            }
            catch(Exception e)
            {
                OLogger.debug("Exception occurred: " +e.getMessage());
            }
         }
         return resObj;
    }

    /**
     * Return a PrereqResult indicating whether the given patches contain
     * more than one translation molecule for the same patch.
     *
     * Only one translation molecule per patch is allowed in a session.
     *
     * @param oracleHomePath : The Oracle Home to which it is being applied
     * @param patchObjects: Array of patches to apply against OH.
     * @return PrereqResult Object; this cannot be null.
     */
    public static PrereqResult checkMultipleTranslationPatches(String oracleHomePath, PatchObject [] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkMultipleTranslationPatches()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();

        if (patchObjects == null)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Input list of PatchObjects are 'null'.");
            resObj.addDetail(buff.toString());
            return resObj;
        }

        //initialization
        ArrayList translationIDs = new ArrayList();
        ArrayList duplicates = new ArrayList();
        boolean duplicateFound = false;

        for(int i=0; i<patchObjects.length; i++)
        {
            // Only patches whose inventory may be a translation are counted. They are keyed by
            // original patch ID, so two molecules of the same base patch collide.
            if(patchObjects[i].getPatchInventory().mayBeTranslation() )
            {
                String patchID = patchObjects[i].getOriginalPatchID();
                // Each repeated ID is recorded once, however often it appears. For example, IDs A,
                // A, A give duplicates [A].
                if(translationIDs.contains(patchID) && !duplicates.contains(patchID))
                {
                    duplicateFound = true;
                    duplicates.add(patchID);
                }
                translationIDs.add(patchID);
            }
        }

        if(!duplicateFound)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("The following patch(es) have multiple language translation molecules.\n");
            resObj.addDetail(duplicates.toString());
            resObj.addDetail("\nPlease make sure that there is only one translation molecule given to OPatch for the specified patch(es) in a session.");
        }

        return resObj;
    }

    /**
     * Return a PrereqResult indicating whether the patches can be applied to
     * the given Oracle Home with respect to its patching model.
     *
     * A patch fails when its patching model differs from the home's model,
     * or when it is a singleton patch and the home's model code is 2.
     *
     * @param oracleHomePath : The Oracle Home to which it is being applied
     * @param patchObjects : Patch to be validated
     * @return PrereqResult Object; this cannot be null.
     */
    public static PrereqResult checkPatchingModel(String oracleHomePath, PatchObject [] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchingModel()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();

        if (patchObjects == null)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Input list of PatchObjects are 'null'.");
            resObj.addDetail(buff.toString());
            return resObj;
        }

        int homePatchModel = PatchingModel.returnModelCode(oracleHomePath);

        StringBuffer failedPatches = new StringBuffer("");
        List<String> failedPatchesList = new ArrayList<String>();
        for (int i=0;i<patchObjects.length;i++)
        {
            String modelType = patchObjects[i].getPatchInventory().getPatchModel();
            int modelCode = PatchingModel.getModelCodeRep(modelType);

            // A patch fails if its model code differs from the home's, or if the home's code is 2
            // and the patch type is exactly "singleton".
            if ((modelCode != homePatchModel) ||
                (homePatchModel == 2 && "singleton".equals(patchObjects[i].getPatchType())))
            {
                failedPatches.append(" ");
                failedPatches.append(patchObjects[i].getPatchID());
                failedPatchesList.add(patchObjects[i].getPatchID());
            }
        }

        //Some patches don't match the patching model of the home
        if (! failedPatches.toString().equals(""))
        {
            // The message lists each failing ID preceded by a space, e.g. " 111 222", after the
            // home path and the home's model type.
            String msg = OLogger.getString("OUI-67640",
                            new Object[]{oracleHomePath, PatchingModel.getModelType(homePatchModel),
                                failedPatches.toString()});
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(msg);
            // With continue-on-failure set, each failing patch is recorded in the report
            // individually, all sharing this result object.
            if (OPatchEnv.isContinueOnPrereqFailure())
            {
                for (String patchId : failedPatchesList)
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                                    resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
            return resObj;
        }

        // This is reached only when every patch matched the home's model.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        else if (OPatchEnv.isContinueOnPrereqFailure())
        {
            for (PatchObject po : patchObjects)
                OUSession.addPrereqResultForPatchesToReport(po.getPatchID(), OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                                resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
        }

        return resObj;
    }

    /**
     * Find the intersection of two sets
     *
     * @param x: set of patch components
     * @param y: set of patch components
     * @return ArrayList: ArrayList of patch components
     */
    private static ArrayList findIntersectionComps(PatchComponent[] x,
                                                   PatchComponent[] y)
    {
        // If either array is null, an empty list is returned.
        ArrayList intersect = new ArrayList();
        if (x == null && y == null)
        {
            return intersect;
        }
        if (x == null || y == null)
        {
            return intersect;
        }
        for (int i = 0; i < x.length; i++)
        {
            for (int j = 0; j < y.length; j++)
            {
                // Components match on both name and version. A component in x is added once for
                // each equal entry in y, so duplicates in y repeat it in the result.
                if (x[i].getName().equals(y[j].getName())
                    && x[i].getVersion().equals(y[j].getVersion()))
                {
                    intersect.add(x[i]);
                }
            }
        }
        return intersect;
    }

    /**
     * This method verifies if the application process of patch on Oracle_Home path
     * is a NoOp.
     * A NoOp implies that no component of the patch is required or needs to
     * be processed on the passed in OH home path. A Maintenance Alias patch
     * without components is never a NoOp.
     *
     * @param oracleHomePath   path of the Oracle_Home
     * @param patchObject  patch that is being applied.
     * @return boolean true if patch applied to OH is NoOp, otherwise false.
     *
     */
    public static boolean isNoOpPatch(String oracleHomePath,
                                      PatchObject patchObject)
    {
        try
        {
            Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
            IIPMReadServices readServices = PrereqSession.getReadServices(
                    oracleHomePath);
            analyzed = readServices.analyzePatchComponents(patchObject, OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry :
                 analyzed.entrySet())
            {
                // One component that is required, or that needs processing, is enough to make the
                // patch not a NoOp.
                if (entry.getKey().isRequired() || entry.getValue().getResult().isProcessComponent())
                {
                    return false;
                }
            }
            StringBuffer dBuff = new StringBuffer("N-Apply: check if the patch is a Maintenance alias patch: ");
            dBuff.append(patchObject.getPatchID());
            OLogger.debug(dBuff.toString());
            boolean isMAPatch = isMAPatch(patchObject);
            dBuff = new StringBuffer("Patch ").append(patchObject.getPatchID());
            dBuff.append(isMAPatch? " is ":" isn't ").append("a Maintenance Alias patch");
            OLogger.debug(dBuff.toString());
            // A Maintenance Alias patch with zero components is reported as not a NoOp, even
            // though no component needed processing.
            if(patchObject.getPatchComponents().length == 0
                    && isMAPatch )
            {
                return false;
            }
            // An empty analysis also ends up here, so a patch with nothing analyzed is a NoOp
            // unless the rule above applies.
            return true;
        }
        catch (Throwable t)
        {
            // Any error while reading or analyzing the home yields false.
            return false;
        }
    }

    /**
     * This method is used for checking if all components in the patch from directory
     * and the ones in oracle home are not required to process.
     *
     * @param oracleHomePath   path of the Oracle_Home
     * @param patchObject patch to inspect
     * @return true if patch doesn't need to be processed.
     *
     */
    public static boolean isAllComponentsNotRequiredToProcess(
        String oracleHomePath,
        PatchObject patchObject)
    {
        // Starting at false means an empty analysis map returns false, not true.
        boolean isAllComponentNotProcess = false;

        try
        {
            Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
            IIPMReadServices readServices = PrereqSession.getReadServices(
                    oracleHomePath);
            analyzed = readServices.analyzePatchComponents(patchObject,
                    OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry :
                 analyzed.entrySet())
            {
                if (entry.getValue().getResult().isProcessingNotRequired())
                {
                    isAllComponentNotProcess = true;
                }
                else
                {
                    isAllComponentNotProcess = false;
                    // The first component that needs processing decides the result, and the rest
                    // are skipped.
                    break;
                }
            }

        }
        catch (Throwable t)
        {
            // Any error yields false.
            return false;
        }

        return isAllComponentNotProcess;
    }

    /**
     * Checks if a required component of the patch is not found in the home
     * or has a mismatching version; such components are added to
     * missingRequiredComps.
     */
    public static boolean isRequiredComponentMissing(String oracleHomePath,
            PatchObject patchObject, Vector missingRequiredComps)
    {
        String patchID = patchObject.getPatchID();
        StringBuffer buff = new StringBuffer ("Check if patch ");
        buff.append(patchID).append(" required a component that is not in OH.");
        OLogger.debug(buff);
        boolean compMissing = false;
        try
        {
            Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
            IIPMReadServices readServices = PrereqSession.getReadServices(
                    oracleHomePath);
            analyzed = readServices.analyzeRequiredPatchComponents(patchObject,
                    OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry :
                 analyzed.entrySet()) {
                Result checkResult = entry.getValue().getResult();
                // A component that is absent and one present at another version are both counted
                // as missing.
                if (checkResult.isErrNotFound()
                    || checkResult.isVersionMismatch())
                {
                    compMissing = true;
                    OLogger.debug("Required Component is " +
                                  checkResult.toString() +
                                  entry.getValue().getDetails());
                    // The caller's vector is appended to and never cleared, so entries from
                    // earlier calls remain.
                    missingRequiredComps.add(entry.getKey());
                }
            }

        }
        catch(Throwable t)
        {
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(e.getStackTrace());
        }
        // After an error, the result reflects only the components examined before it, and those
        // components stay in the vector.
        return compMissing;
    }
    /**
     * Checks if an atleast one component or set of components
     * in a set of components within atleast_one_components tag is
     * missing from the home.
     */
    public static boolean
    isAtleastOneComponentMissing(String oracleHomePath, PatchObject patchObject,
                                 List<PatchComponent> atleastOneComponentsMissing)
    {
        String patchID = patchObject.getPatchID();
        StringBuffer buff = new StringBuffer ("Check if patch ");
        buff.append(patchID).append(" has missing at least one component in <atleast_one_components> in OH.");
        OLogger.debug(buff);
        boolean atleastCompMissing = false;

        try
        {
            Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
            IIPMReadServices readServices = PrereqSession.getReadServices(
                    oracleHomePath);
            analyzed = readServices.analyzeOptionalPatchComponents(patchObject,
                    OPatchEnv.isNRollback());

            List<ArrayList<PatchComponent>> atleastOneComponentsList =
                    patchObject.getPatchInventory().getAtLeastOneComponents();
            for(List<PatchComponent> pcList : atleastOneComponentsList)
            {
                // An empty group ends the whole scan, and later groups are never examined. The
                // result is false here because every earlier group returned early if it was
                // missing.
                if(pcList.size() == 0)
                {
                    // empty set of components: stop checking
                    return atleastCompMissing;
                }

                int i;
                for (i = 0; i < pcList.size(); i++)
                {
                    // A group member absent from the analysis map yields null here, and the
                    // resulting error is rethrown below as a RuntimeException.
                    PatchComponentCheckResult pccr = analyzed.get(pcList.get(i));
                    if(pccr.getResult().isProcessComponent())
                    {
                        break;
                    }
                }
                // The index reaches the group size only when no member will be processed, so the
                // whole group counts as missing and all its members are recorded.
                if(i == pcList.size())
                {
                    atleastCompMissing = true;
                    atleastOneComponentsMissing.addAll(pcList);
                }
                // Scanning stops at the first group with nothing to process, so at most one group
                // is ever added to the caller's list.
                if(atleastCompMissing)
                {
                    return atleastCompMissing;
                }
            }

        }
        catch(Throwable t)
        {
            // Unlike the other component checks, errors here reach the caller, keeping the
            // original stack trace.
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }

        return atleastCompMissing;
    }

    private static boolean checkOUI(String oh)
    {
        return true;
    }

    /**
     * Given a list of OneOffEntries, checks if a OneOffEntry is a superset of
     * some other OneOffEntry in the list.
     * If found, returns a FAILED check result, PASSED otherwise.
     *
     * @param oracleHomePath not used
     * @param oneoffs list of OneOffEntries
     * @return PrereqResult with the result set
     */
    public static PrereqResult checkSupersetRollbacks(String oracleHomePath,
                                                      OneOffEntry[] oneoffs)
    {
        StringBuffer buff =
            new StringBuffer("PrereqAPI::checkSupersetRollbacks()");
        OLogger.debug(buff);

        buff =
            new StringBuffer("OPatch does not allow rollback of superset-subset patches together.\n");
        PrereqResult resObj = new PrereqResult();

        // A single entry has nothing to be a superset of and passes at once.
        if (oneoffs != null && oneoffs.length == 1)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        for (int i = 0; i < oneoffs.length; i++)
        {
            OneOffEntry curOneOff = oneoffs[i];
            // Every ordered pair is checked in both directions, so n entries cost n*(n-1) superset
            // checks; for example, 3 entries give 6.
            for (int j = 0; j < oneoffs.length; j++)
            {
                /*
                 * Need to consider only OneOffs not that patch
                 */
                if (j != i)
                {
                    OneOffEntry consideredOneOff = oneoffs[j];
                    String [] bugsFirstOneOff = curOneOff.getBugIDsFixed();
                    String [] bugsThatSuperset = new String[1];
                    OneOffEntry [] toPatch = {consideredOneOff};
                    ConflictHandler conflictHandler = new ConflictHandler(true, true,
                                                                          true, true);
                    try
                    {
                        if (conflictHandler.isBugSuperset(toPatch,
                                                      bugsFirstOneOff, bugsThatSuperset))
                        {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            buff.append("Patch \"" +
                                        curOneOff.getID() +
                                        "\" is a superset of Patch \"" +
                                        consideredOneOff.getID() + "\"." );
                            buff.append("\n");
                        }
                    }
                    catch (Exception e)
                    {
                        // The first exception ends the check as NOT_EXECUTED, and superset
                        // findings already collected in the buffer are not reported.
                        OLogger.printStackTrace(e);
                        resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                        resObj.addDetail(e.getMessage());
                        return resObj;
                    }
                }
            }
        }
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            // All superset pairs found are reported together in one detail, after the lead
            // sentence.
            resObj.addDetail(buff.toString());
        }
        return resObj;
    }

    /**
     * Records the distinct IDs of the patches to be rolled back and then
     * runs the dependents check on the given oneoff(s).
     *
     * @param oracleHomePath
     * @param oneOffs The list of oneoff(s) to check
     * @param rollbackPatchIDList The IDs of the patches to be rolled back.
     * @return PrereqResult Object; this cannot be null.
     */
    public static PrereqResult checkPatchApplyDependents(String oracleHomePath,
                                                         OneOffEntry [] oneOffs, String [] rollbackPatchIDList)
    {
        ArrayList patchIds = new ArrayList();
        for(int i = 0; i< rollbackPatchIDList.length; i++)
        {
            // IDs are trimmed, and empty or repeated IDs are dropped in first-seen order. For
            // example, [" 1", "1", "", "2"] gives [1, 2].
            String id = rollbackPatchIDList[i].trim();
            if (id == null || id.equals("") || patchIds.contains(id))
            {
                continue;
            }
            patchIds.add(id);
        }
        // The list is stored in OPatchEnv before the dependents check runs.
        OPatchEnv.setToBeRolledBackPatchIDs(patchIds);
        PrereqResult resObj =  checkPatchApplyDependents(oracleHomePath, oneOffs);
        return resObj;
    }

}
