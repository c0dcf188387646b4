package oracle.opatch.opatchprereq;

import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchProperty;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchingModel;
import oracle.opatch.Rules;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;
import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import oracle.opatch.Crs;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OUIVersion;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacSrvm;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.sysman.oii.oiii.OiiiVersion;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.FileStore;
import java.util.Arrays;
import java.util.HashMap;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchSession;
import oracle.opatch.OUIReplacer;
import oracle.opatch.PatchAction;
import oracle.opatch.SystemCall;
import oracle.sysman.oii.oiip.oiipg.OiipgFileSystem;
import oracle.sysman.oii.oiix.OiixPathOps;
import java.io.InputStream;
import java.util.ResourceBundle;
import oracle.opatch.JarClassLoader;
import oracle.opatch.OPatchSDK;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.Platform;
import oracle.opatch.ipm.IIPMRWServices;
import java.nio.file.DirectoryStream;
import java.util.Iterator;
import oracle.opatch.Applicable;
import oracle.opatch.ArchiveAction;
import oracle.opatch.MakeAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;
import oracle.opatch.CopyAction;
import oracle.opatch.FVData;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import java.util.Set;
import oracle.opatch.PatchingFlow;
import java.util.ListIterator;
import oracle.opatch.BusyFileProcessor;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.Rollbackable;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.opatchutil.archive.PatchArchiver;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import oracle.sysman.oii.oiip.osd.win32.OiipwWin32NativeCalls;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.ipm.HomeInventoryHelper;
import oracle.glcm.opatch.common.api.Result;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import oracle.opatch.WLSPatch;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.patchlevel.CheckPatchLevel;
import java.io.BufferedWriter;
import oracle.opatch.SQLUtilities;
import oracle.opatch.UpdateComponent;
import oracle.opatch.ConflictDetectable;
import oracle.opatch.JarActionEntity;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.RegenerateLib;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.OPatch;
import oracle.opatch.OPatchOOPHelper;
import oracle.sysman.oii.oiil.OiilNativeException;

/**
 * Class PrereqAPI provides APIs to check prerequisites on one-offs and patches
 * 
 * Static prerequisite checks, each returning a PrereqResult. NOT_EXECUTED means the input could
 * not be used, and FAILED results of several checks are also recorded for every patch in
 * patchesToApplyList when continue-on-prereq-failure is set.
 *
 * Prerequisite checks for the OUI version, OUI location, the oraInst and
 * central inventory locations, and platform applicability of patches.
 *
 * Static prerequisite checks. Each check gathers every problem it finds as a detail on its result
 * and marks it FAILED. It sets PASSED only at the end, and only if no step marked it FAILED.
 *
 * Static prereq checks that compare file versions in snowball patches with those recorded for an
 * Oracle Home. Version comparisons only run for homes whose patching model code is 2.
 *
 * Static prereq entry points that build conflict matrices for given patches among themselves and
 * against the patches installed in an Oracle Home.
 *
 * Static entry points that check patches for conflicts among themselves and with the patches
 * installed in an Oracle home.
 *
 * Static prerequisite checks that compare patch and OPatch/OUI versions,
 * patching models, translation patches, supersets, and component availability.
 *
 * Main core module for OPatch Prereqs
 *
 * Prereq checks run before patching; each returns a PrereqResult of PASSED, FAILED or
 * NOT_EXECUTED. With continue-on-prereq-failure, failed patches are also recorded in the session
 * report.
 *
 * Builds the set of file paths reported as the oop dependency list for an Oracle Home. A jar
 * found at one of the fixed locations is listed only when it exists, is in use and, on non-Windows
 * hosts, is held open by the same process as the opatch script.
 */
public class PrereqAPI {
    /**
     * These fields are static, so their values are shared by every caller in the process and
     * persist between calls.
     *
     * Paths are remembered for the life of the JVM. A path seen by an earlier call is skipped, so
     * it is never reported as active again even if it has since become busy.
     */
    static ArrayList executablesChecked = new ArrayList();
    static boolean isApplicableForGIPatching = false;
    /**
     * Holds the last fuser location found. getFuserLocation returns this earlier value when the
     * property is absent, and getActiveExecutables reads it only through a local of the same name.
     */
    static String fuserLoc = "";
    // Patches to apply list.
    /**
     * These patch IDs receive the failed result of a check when continue-on-prereq-failure is set.
     * The list must be non-null before any check fails under that option.
     *
     * Must be filled before checkIfOHLockedForPatching runs with continueOnPrereqFailure on, because
     * that method loops over it and a null list throws NullPointerException.
     *
     * This list has no initial value and stays null until setPatchesToApplyList is called.
     */
    static List<String> patchesToApplyList;
    private static List<String> failedPatches = new ArrayList<String>();
    /**
     * The environment is read once, when the class is initialised; later changes to
     * OPATCH_NO_FUSER are not seen.
     *
     * Read once when the class loads and used here only in log text. The skip itself is decided by
     * OPatchEnv.isOPATCH_NO_FUSER().
     */
    private static String opatchNoFuser = System.getenv("OPATCH_NO_FUSER");

    /**
     * All members are static, so no instances are created.
     */
    private PrereqAPI() {
    }

    public static void setIsApplicableForGIPatching(boolean applicable) {
        isApplicableForGIPatching = applicable;
    }

    /**
     * A process-wide flag, set and cleared only through the accessors below.
     */
    private static boolean twoPhase = false;
    
    protected static boolean isTwoPhase() {
    	return twoPhase;
    }
    
    protected static void setTwoPhase() {
    	twoPhase = true;
    }
    
    protected static void unsetTwoPhase() {
    	twoPhase = false;
    }
    
    /**
     * True only when the NIO wrapper class can be loaded by this class's loader.
     */
    public static boolean isLegacyNIOCapable(String oracleHomePath){
    	try {
    		Class.forName("oracle.sysman.oui.nioutil.NioFileWrapper");
    	} catch(ClassNotFoundException e) {
    		OLogger.printlnOnLog("oracle.sysman.oui.nioutil.NioFileWrapper not found.");
    		return false;
    	}
    	return true;
    }

    /**
     * The outcome goes only into the "isNextGen" system property. It is "true" only when the
     * inventory class loads and the home reports at least one installed distribution; any
     * Throwable gives "false".
     */
    public static void isNextGenOracleHome(String oracleHomePath) {
        try {
            Class.forName("com.oracle.cie.gdr.external.OracleHomeInventory");
        } catch (ClassNotFoundException e) {
            System.setProperty("isNextGen", "false");
            return;
        }

        try {
            Path homeDir = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
            OracleHomeInventory ohInventory = WrapperFactory.getNextGenApiWrapper().getOracleHomeInventory(homeDir);
            Collection<Distribution> installedDistributions = ohInventory.getInstalledDistributions();
            if (null == installedDistributions || installedDistributions.isEmpty()) {
                System.setProperty("isNextGen", "false");
                return;
            }
        } catch (Throwable e) {
            System.setProperty("isNextGen", "false");
            return;
        }
        System.setProperty("isNextGen", "true");
    }
    
    /**
     * Returns the prerequisite IDs that are neither installed in the home nor among the incoming
     * patches; the list is empty when all are met.
     */
    public static ArrayList checkCompositePrereq(OneOffEntry[] oneOffEntry, String oracleHomePath) {
        int i, j, k;
        boolean patchFound;
        ArrayList output = new ArrayList();

        OneOffEntry[] OHOneOffs = null;
        try {
            OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable e) {
            // Any Throwable, including an Error, is rethrown as an unchecked RuntimeException that
            // keeps the message and stack trace but not the original cause.
            OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // Installed IDs come first, then the incoming ones, so a prerequisite met by another patch
        // in the same batch counts as found. With 2 installed and 3 incoming, the array has length
        // 5 and the incoming IDs sit at indices 2 to 4.
        String[] availableOneOffs = new String[OHOneOffs.length + oneOffEntry.length];

        for (i = 0; i < OHOneOffs.length; i++) {
            availableOneOffs[i] = OHOneOffs[i].getID();
        }
        for (i = OHOneOffs.length; i < oneOffEntry.length + OHOneOffs.length; i++) {
            availableOneOffs[i] = oneOffEntry[i - OHOneOffs.length].getID();
        }

        for (i = 0; i < oneOffEntry.length; i++) {
            String[] patchPrereqs = oneOffEntry[i].getPrereqPatchIDs();

            if (patchPrereqs == null || patchPrereqs.length == 0)
                continue;
            for (j = 0; j < patchPrereqs.length; j++) {
                patchFound = false;
                for (k = 0; k < availableOneOffs.length; k++) {
                    if (patchPrereqs[j].equals(availableOneOffs[k])) {
                        patchFound = true;
                        break;
                    }
                }
                if (!patchFound) {
                    // Missing IDs are added without a duplicate check, so a prerequisite missing
                    // for two incoming patches appears twice in the result.
                    output.add(patchPrereqs[j]);
                }
            }
        }

        return output;
    }

    /**
     * Works out which installed patches would be rolled back to apply the given ones. It returns
     * NOT_EXECUTED for bad input or a failed step, FAILED when rollbacks are needed, and PASSED
     * otherwise.
     */
    public static PrereqResult checkAutoRollbackPatches(String oracleHomePath, OneOffEntry[] patchesToApply) {
        PrereqResult resObj = new PrereqResult();

        PrereqSet patchesToBeMerged = new PrereqSet();
        PrereqSet patchesNotNeeded = new PrereqSet();
        PrereqSet patchesThatCanGoNow = new PrereqSet();

        ConflictMatrixOutput intraOutput = null;
        ConflictMatrixOutput interOutput = null;

        StringBuffer dBuff = new StringBuffer("N-Apply: check if patchesToApply is empty.");
        OLogger.debug(dBuff);

        if (patchesToApply == null || patchesToApply.length == 0) {
            dBuff = new StringBuffer(OLogger.getString("OUI-67306",
                                                       new Object[]{"UtilSession", "check"
                                                       }));
            OLogger.debug(dBuff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(dBuff);
            return resObj;
        }

        /*Check if patcheToApply contains only composite 1off or contains
        * both singleton 1off and composite 1off. */
        boolean isComposite = false;
        int compositeCounter = 0;
        for (int i = 0; i < patchesToApply.length; i++) {
            if (patchesToApply[i].getIsComposite()) {
                compositeCounter++;
            }
        }

        // If every entry is composite, composite mode is used; a mix is refused; none means the
        // singleton path. The empty case returned earlier, so 0 == 0 cannot select composite mode.
        if (compositeCounter == patchesToApply.length) {
            isComposite = true;
        } else if (compositeCounter > 0) {
            String error_msg = OLogger.getString("OUI-67906");
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(error_msg);
            return resObj;
        }

        if (isComposite) {
            // The given entries are replaced by the constituents read in order from the N-Apply
            // base directory.
            patchesToApply =
                    CompositePatchObject.getConstituentsInOrder(OPatchEnv.getNApplyBaseDir(), oracleHomePath, "util");
        }

        // check if both hot 1off and non-hot 1off exist, if so, then NOT_EXECUTED
        PrereqSet patchesToApplySet = new PrereqSet(patchesToApply);
        // Hot and non-hot patches cannot be checked together in one run; the same rule holds below
        // for mini and normal patches.
        if (OPatchSessionHelper.hasHotPatch(patchesToApplySet) && OPatchSessionHelper.hasNonHotPatch(patchesToApplySet)) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(OLogger.getString("OUI-67320", new Object[]{
                                               OPatchSessionHelper.getHotPatchIDs(patchesToApplySet),
                                               OPatchSessionHelper.getNonHotPatchIDs(patchesToApplySet),
                                               "util getautorollback"}));
            return resObj;
        }

        // check if both  mini and non-mini patch exist, if so, then NOT_EXECUTED
        if (OPatchSessionHelper.hasMiniPatchset(patchesToApplySet) && OPatchSessionHelper.hasNormalOneoffs(patchesToApplySet)) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(OLogger.getString("OUI-67326",
                                               new Object[] {OPatchSessionHelper.getNonMiniPatchSetIDs(patchesToApplySet),
                                               OPatchSessionHelper.getMiniPatchSetIDs(patchesToApplySet), "util getautorollback"}));
            return resObj;
        }

        // get the actual patches to apply and throw out identical patches.
        try {
            OPatchUtilHelper.getPatchesToApply(oracleHomePath, patchesToApply, "util");

            ArrayList identicalPatches = new ArrayList();

            if (!isComposite) {

                try {
                    // check for identical patches in OH
                    PrereqResult idPatch = checkIdenticalPatch(oracleHomePath, identicalPatches, patchesToApply);
                    if (idPatch.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        dBuff =
                                new StringBuffer("Prerequisite check \"CheckForIdenticalPatchInOracleHome\" failed.");
                        dBuff.append(idPatch.toString());
                        throw new ExitOPatchException(dBuff.toString());
                    }
                } catch (ExitOPatchException e) {
                    // identicalPatches is passed to checkIdenticalPatch and read back here. If
                    // every patch is identical, nothing is left to apply. Otherwise the identical
                    // ones are removed and the rest carry on.
                    if (identicalPatches.size() == patchesToApply.length) {
                        OLogger.println(e.getMessage());
                        resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                        resObj.addDetail(e.getMessage());
                        return resObj;
                    } else {
                        PrereqSet p1 = new PrereqSet(patchesToApply);
                        PrereqSet p2 = new PrereqSet((OneOffEntry[]) identicalPatches.toArray(new OneOffEntry[identicalPatches.size()]));

                        OLogger.printlnOnLog(OLogger.INFO, "Patches to apply -> " + p1.toString());
                        OLogger.printlnOnLog(OLogger.INFO, "Identical patches to filter -> " + p2.toString());

                        OLogger.println("\nThe following patches are identical and are skipped:");
                        OLogger.println(p2.toString());

                        p1 = p1.delete(p2);
                        patchesToApply = p1.getAllElements();
                    }
                }
            } else {

                try {
                    // Any failure while filtering identical constituents ends the check with error
                    // code 130. An empty result below ends it with error code 56.
                    patchesToApply = CompositePatchObject.GetNonIdenticalPatch(patchesToApply, oracleHomePath);
                } catch (Exception e1) {
                    String errorMsg = OLogger.getString("OUI-67904");
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    resObj.addDetail(errorMsg);
                    OPatchStateManagerFactory.getInstance().setErrorCode(130);
                    return resObj;
                }

                // If all patches in the given composite patch are already applied to the oracle home, return NOT_EXECUTED.
                if (patchesToApply.length == 0) {
                    String errorMsg = OLogger.getString("OUI-67905");
                    OPatchStateManagerFactory.getInstance().setErrorCode(56);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    resObj.addDetail(errorMsg);
                    return resObj;
                }

            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(e);
            return resObj;
        }

        OPatchEnv.setSessionType("util");
        // check 1: check intra-conflict for a list of one-offs
        intraOutput = checkConflictAmongPatchesWithDetail(oracleHomePath, patchesToApply);
        PrereqResult.ExecuteStatus intraStatus = intraOutput.getResult();

        // A NOT_EXECUTED result here is only logged. Flow goes on to the check against the Oracle
        // home with patchesToApply unchanged.
        if (intraStatus == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            dBuff =
                    new StringBuffer("CompositeApply: PrereqAPI.checkConflictAmongPatchesWithDetail() returns NOT_EXECUTED.");
            OLogger.debug(dBuff);
            try {
                dBuff =
                        new StringBuffer("CompositeApply: calling OPatchUtilHelper.processPrereqNotExecuted");
                OLogger.debug(dBuff);
            } catch (RuntimeException e) {
                throw e;
            }
        } else if (intraStatus == PrereqResult.ExecuteStatus.FAILED) {
            // For a composite, an intra-conflict failure is only logged and the constituents go on
            // unchanged to check 2.
            if (isComposite) {
                dBuff =
                        new StringBuffer("CompositeApply: PrereqAPI.checkConflictAmongPatchesWithDetail() returns FAILED.Check composite patch for intra-conflict amongst singletons.");
                OLogger.debug(dBuff);
                try {
                    dBuff =
                            new StringBuffer("CompositeApply: calling OPatchUtilHelper.processPrereqNotExecuted for Composite Patch");
                    OLogger.debug(dBuff);
                } catch (RuntimeException e) {
                    throw e;
                }
            } else {
                int i;
                String id, msg = "";
                int modelCode = PatchingModel.returnModelCode(oracleHomePath);

                patchesToBeMerged = new PrereqSet(intraOutput.getListOfPatchesToBeMerged());

                patchesNotNeeded = new PrereqSet(intraOutput.getListOfPatchesNotNeeded());

                patchesThatCanGoNow = new PrereqSet(intraOutput.getListOfPatchesThatCanGoNow());
                // From here on only the patches that can go now are checked against the Oracle
                // home.
                patchesToApply = patchesThatCanGoNow.getAllElements();

                // nothing can be applied
                if (patchesThatCanGoNow.size() == 0) {

                    dBuff =
                            new StringBuffer("N-Apply: patchesThatCanGoNow's size = 0 ");
                    OLogger.debug(dBuff);

                    if (patchesToBeMerged.size() != 0) {
                        dBuff = new StringBuffer("N-Apply: patchesToBeMerged's size = 0 ");
                        OLogger.debug(dBuff);
                        dBuff = new StringBuffer("");
                        OLogger.println("");

                        for (i = 0; i < patchesToBeMerged.size(); i++) {
                            dBuff.append("   ");
                            id = patchesToBeMerged.getElement(i).getID();
                            dBuff.append(id);
                            if (modelCode == 2) {
                                if (patchesToBeMerged.getElement(i).getPatchType().equals("snowball")) {
                                    OLogger.println("Patch \"" + id + "\" is a \"" + "Fusion Applications" + "\" patch.");
                                } else if (patchesToBeMerged.getElement(i).getPatchType().equals("singleton")) {
                                    OLogger.println("Patch \"" + id + "\" is a \"" + "singleton" + "\" patch.");
                                }
                            }
                        }

                        OLogger.warn("OUI-67301", new Object[]{dBuff.toString()});
                    }

                    if (patchesNotNeeded.size() != 0) {
                        dBuff = new StringBuffer("N-Apply: patchesToBeMerged's size != 0 ");
                        OLogger.debug(dBuff);

                        dBuff = new StringBuffer("");
                        for (i = 0; i < patchesNotNeeded.size(); i++) {
                            dBuff.append("   ");
                            dBuff.append(patchesNotNeeded.getElement(i).getID());
                        }

                        OLogger.warn("OUI-67302", new Object[]{dBuff.toString()});

                    }

                    msg = OLogger.getString("OUI-67305");

                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    resObj.addDetail(msg);
                    return resObj;
                } else // something can be applied
                {
                    dBuff = new StringBuffer("N-Apply: patchesThatCanGoNow's size > 0 ");
                    OLogger.debug(dBuff);

                    if (patchesToBeMerged.size() > 0) {
                        dBuff = new StringBuffer("N-Apply: patchesToBeMerged's size > 0 ");
                        OLogger.debug(dBuff);

                        dBuff = new StringBuffer("");
                        OLogger.println("");

                        for (i = 0; i < patchesToBeMerged.size(); i++) {
                            dBuff.append("   ");
                            id = patchesToBeMerged.getElement(i).getID();
                            dBuff.append(id);
                            if (modelCode == 2) {
                                if (patchesToBeMerged.getElement(i).getPatchType().equals("snowball")) {
                                    OLogger.println("Patch \"" + id + "\" is a \"" + "Fusion Applications" + "\" patch.");
                                } else if (patchesToBeMerged.getElement(i).getPatchType().equals("singleton")) {
                                    OLogger.println("Patch \"" + id + "\" is a \"" + "singleton" + "\" patch.");
                                }
                            }
                        }

                        msg = OLogger.getString("OUI-67308", new Object[]{dBuff.toString()});
                        OLogger.println(msg);
                    }

                    if (patchesNotNeeded.size() > 0) {
                        dBuff = new StringBuffer("N-Apply: patchesNotNeeded's size > 0 ");
                        OLogger.debug(dBuff);

                        dBuff = new StringBuffer("");
                        for (i = 0; i < patchesNotNeeded.size(); i++) {
                            dBuff.append("   ");
                            dBuff.append(patchesNotNeeded.getElement(i).getID());
                        }

                        msg = "Skip these patches because they are subset of other patches in the list:" + dBuff.toString();
                        OLogger.println(msg);
                    }

                    dBuff = new StringBuffer("");
                    for (i = 0; i < patchesThatCanGoNow.size(); i++) {
                        dBuff.append("   ");
                        dBuff.append(patchesThatCanGoNow.getElement(i).getID());
                    }

                    msg = "Proceed with these patches:" + dBuff.toString();
                    OLogger.println(msg);
                }
            }
        }

        // check 2: check inter-conlict between list of one-offs and OracleHome
        OneOffEntry[] compositePatch = null;
        // A composite is checked as one entry: the last constituent in order stands for the whole
        // patch, and combineConstituent is called on that same array element with the full list.
        // This needs patchesToApply to be non-empty, which the zero-length return above ensures on
        // the composite path.
        if (isComposite) {
            compositePatch = new OneOffEntry[1];
            compositePatch[0] = patchesToApply[patchesToApply.length - 1];
            compositePatch[0].combineConstituent(patchesToApply);

            interOutput = checkConflictAgainstOHWithDetail(oracleHomePath, compositePatch);
        } else {
            interOutput = checkConflictAgainstOHWithDetailSkipMissingComps(oracleHomePath, "util", patchesToApply);
        }

        PrereqResult.ExecuteStatus interStatus = interOutput.getResult();
        PrereqSet patchesToBeRolledBack = new PrereqSet();

        if (interStatus == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            int i;
            String s;
            Exception e;
            Object obj;

            // This assumes getResultDetails() returns a Vector; any other type throws
            // ClassCastException.
            Vector detail = (Vector) interOutput.getResultDetails();

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);

            StringBuffer buff = new StringBuffer();

            if (detail == null || detail.size() == 0) {
                buff =
                        new StringBuffer("Prerequisite API is not executed but no detail is available.");
                OLogger.log(OLogger.SEVERE, buff.toString());
                resObj.addDetail(buff.toString());
                return resObj;
            }

            // at least one exception, which will make Prereq API not execute,
            // therefore, report that exception
            ArrayList list = new ArrayList();
            // The first Exception found in the details is reported alone and ends the method.
            // Strings are collected, and other object types are ignored.
            for (i = 0; i < detail.size(); i++) {
                obj = detail.get(i);
                if (obj instanceof Exception) {
                    e = (Exception) obj;
                    buff =
                            new StringBuffer("An exception occurred when calling Pre-req. API. Detail: ");
                    buff.append(e.getMessage());
                    OLogger.log(OLogger.SEVERE, buff.toString());
                    resObj.addDetail(buff.toString());
                    return resObj;
                } else if (obj instanceof String) {
                    s = (String) obj;
                    list.add(s);
                }
            }

            // Add all the logged strings to buff.
            // Use list to make log output look nice.
            buff = new StringBuffer("Pre-req. API didn't execute.");
            buff.append("  Detail: ");
            // Every entry gets a trailing separator. For ["a","b"] the text ends "Detail: a, b, ".
            for (i = 0; i < list.size(); i++) {
                s = (String) list.get(i);
                buff.append(s);
                buff.append(", ");
            }
            OLogger.log(OLogger.SEVERE, buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        } else if (interStatus == PrereqResult.ExecuteStatus.FAILED) {
            PrereqSet interPatchesToBeMerged = new PrereqSet(interOutput.getListOfPatchesToBeMerged());

            PrereqSet interPatchesNotNeeded = new PrereqSet(interOutput.getListOfPatchesNotNeeded());

            PrereqSet interPatchesThatCanGoNow = new PrereqSet(interOutput.getListOfPatchesThatCanGoNow());

            PrereqSet interPatchesToBeRollback = new PrereqSet(interOutput.getListOfPatchesThatNeedToBeRollback());

            // Check 2 failed: merge its results into the collected sets
            patchesThatCanGoNow = interPatchesThatCanGoNow;

            patchesToBeMerged = patchesToBeMerged.add(interPatchesToBeMerged);
            patchesNotNeeded = patchesNotNeeded.add(interPatchesNotNeeded);
            patchesToBeRolledBack = interPatchesToBeRollback;

            // The inter-check's can-go-now list replaces the earlier one, while merge and
            // not-needed results add up across both checks. Patches to be merged that are not
            // slated for rollback count as applicable now.
            patchesThatCanGoNow = patchesThatCanGoNow.add(interPatchesToBeMerged.delete(interPatchesToBeRollback));
        } else {
            patchesThatCanGoNow = new PrereqSet(patchesToApply);
        }


        // When rollbacks are needed but the auto-rollback rule is off, the rollback set is
        // rebuilt. Entries of patchesThatCanGoNow that retain() keeps against the rollback set are
        // gathered first. Not-needed patches are deleted before those entries are added, so an
        // entry in both sets still ends up listed for rollback.
        if (patchesToBeRolledBack.size() > 0 && !Rules.shouldSwitchONAutoRollback(oracleHomePath)) {
            OneOffEntry[] toApplyOneOffs = patchesThatCanGoNow.getAllElements();

            PrereqSet toApply = new PrereqSet(toApplyOneOffs);
            toApply.retain(patchesToBeRolledBack);

            patchesToBeRolledBack = patchesToBeRolledBack.delete(patchesNotNeeded);
            patchesToBeRolledBack = patchesToBeRolledBack.add(toApply);
        }

        PrereqSet interPatchesToBeRollback = patchesToBeRolledBack;

        // FAILED here means some installed patches would be rolled back. The detail holds the
        // conflict text followed by their IDs.
        if (interPatchesToBeRollback.size() > 0) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);

            StringBuffer msg = new StringBuffer(interOutput.getConflictDetailsString() + "\n\n");
            OneOffEntry[] elements = interPatchesToBeRollback.getAllElements();

            msg.append("Following patch(es) will be rolled back: ");
            for (int i = 0; i < elements.length; i++) {
                msg.append(elements[i].getID());
                // The separator is left out after the last ID, so IDs 11, 22 and 33 give
                // "11,22,33".
                msg.append((i == elements.length - 1) ? "" : ",");
            }

            resObj.addDetail(msg.toString());
        } else {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return resObj;
    }

    /**
     * Passes only when the home suits patchgen and the configured command exists and is
     * executable.
     */
    public static PrereqResult checkPatchgenCommand(String oracleHomePath) {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchgenCommand called");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // The lock is taken and released only when the caller did not already hold it, so a
        // caller's lock survives this method. The finally also runs on the early returns.
        boolean alreadyLocked = readServices.isLocked();
        try {
            if (!alreadyLocked) {
                readServices.lock(oracleHomePath);
            }
            if (!readServices.isDesiredHome()) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                buff = new StringBuffer("Command 'patchgen' comes firstly for DB oracle home with version \"12.1.0.0.0\", while current oracle home type is not applicable or version is too low.");
                resObj.addDetail(buff.toString());
                return resObj;

            }
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: " + t.getMessage()));
            resObj.addDetail(t);
            return resObj;
        } finally {
            if (!alreadyLocked) {
                readServices.release();
            }
        }

        OPatchProperty prop = new OPatchProperty();
        String cmdPath = "";
        try {
            cmdPath = prop.getPatchgenCommand();
        } catch (NoSuchMethodException  e) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Command 'patchgen' does not exist in Oracle Home");
            resObj.addDetail(buff.toString());
            return resObj;
        }

        Path cmdFile = WrapperFactory.getNioServiceWrapper().getPath(cmdPath);
        if (!Files.isExecutable(cmdFile)) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Command \"" + cmdPath + "\" is not executable.");
            resObj.addDetail(buff.toString());
        }

        // Only the executable check above can set FAILED at this point, so anything else becomes
        // PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return resObj;
    }

    public static PrereqResult checkApplicableProduct(String oracleHomePath, final PatchObject patchObject)
    {
        PrereqResult resObj = new PrereqResult();
        resObj = new PrereqResult();
        String msg = "";

        if(patchObject == null) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            msg = OLogger.getString("OUI-67075");
            resObj.addDetail(msg);
            return resObj;
        }

        String patchApplicableType = patchObject.getProductType();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkApplicableProduct");
        OLogger.debug(buff);

        // An empty product type passes the same way as "oui" and "saoui". Any other type fails.
        if(patchApplicableType.equals("oui") || patchApplicableType.equals("saoui") || patchApplicableType.equals("")) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
            buff = new StringBuffer("Prereq checkApplicableProduct passed");
            OLogger.debug(buff);
        } else {
            msg = OLogger.getString("OUI-67232");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(msg);
        }

        return resObj;
    }

    public static PrereqResult checkApplicableForGIPatching(String oracleHomePath)
    {
        // The flag is reset on every call so that a value left by an earlier call cannot satisfy
        // the check after the library loads. Something between the reset and the check must set it
        // to true, or the check ends NOT_EXECUTED.
        isApplicableForGIPatching = false;
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::isAppliableForGIPatching() called");
        OLogger.debug(buff);
        
        PrereqResult resObj = new PrereqResult();
        OiiiVersion desiredVer = new OiiiVersion("12.1.0.0.0");
        OiiiVersion curOUIVer = new OiiiVersion(OUIVersion.getOUIVersion()); 
        // laterThan compares version components, so an OUI version earlier than 12.1.0.0.0 fails
        // before any RAC or CRS libraries are loaded.
        if (desiredVer.laterThan(curOUIVer))
        {
            buff = new StringBuffer("opatchauto can't be run from current Oracle Home \"" + oracleHomePath + 
                "\" whose OUI version is prior to " + "12.1.0.0.0");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        // Every Throwable here gives NOT_EXECUTED rather than FAILED, including the
        // RuntimeException raised just below for an inapplicable home.
        try{
            OPatchSessionHelper.loadRACRelatedLibFile(oracleHomePath);
            OPatchSessionHelper.loadCRSRelatedLibFiles(oracleHomePath);

            if(isApplicableForGIPatching == false) {
                throw new RuntimeException("The following Oracle Home is invalid and not applicable for GI Patching:\n" + oracleHomePath);
            }
        }
        catch(Throwable t)
        {
            buff = new StringBuffer("Failed to load srvm jar files from Oracle Home: " + oracleHomePath);
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            return resObj;
        }

        Crs ins = null;
        Crs.CrsType type = null;
        try {
            ins = OPatchExternalFactory.getCrs(oracleHomePath).getInstance(oracleHomePath);
            type = ins.getCrsType();
        } catch (Throwable t) {
            OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            return resObj;
        }

        // A home without grid infrastructure fails, while errors reading the CRS version give
        // NOT_EXECUTED.
        if(ins.isGridEnv()) {
            try {
               String crsVer = ins.getCrsVersion();
               OiiiVersion crsCompVer = new OiiiVersion(crsVer);
               if(desiredVer.laterThan(crsCompVer))
               {
                   buff = new StringBuffer("opatchauto support starts from version \"" + "12.1.0.0.0" + "\", while current version of detected Grid Home is \"" + crsVer + "\".");
                   OLogger.debug(buff);
                   resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                   resObj.addDetail(buff.toString());
                   return resObj;
               }
            } catch(Throwable t) {
                OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(t);
                return resObj;
            }
        } else {
            buff = new StringBuffer("There is no any grid infrastructure detected on current system.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }

    public static PrereqResult checkFusionAppsCompatible(String oracleHomePath)
    {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkFusionAppsCompatible()");
        OLogger.debug(buff);
        
        PrereqResult resObj = new PrereqResult();
        int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
        // IPM capabilities are checked only for model code 2. Every other code passes.
        if(patchingModel == 2)
		{
            if ((IPMUtil.canGetLangsForInvEntry()) && (IPMUtil.canGetDescForInvEntry()) && (IPMUtil.canGetUniqueIDForInvEntry()) && (IPMUtil.canSetSubsetPatchesForInvEntry())) {
					resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
			}
            else {
                String msg = OLogger.getString("OUI-67645");
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(msg);
                // When failures are allowed to continue, each patch in the apply list gets its own
                // FAILED entry in the analysis report.
                if(OPatchEnv.isContinueOnPrereqFailure()) {
					for(String patchId : getPatchesToApplyList()) {
						OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_FUSION_APPS_COMPATIBLE, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
					}
                }
            }
        }
		else
		{
			resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
		}

        return resObj;
    }

    public static PrereqResult checkPatchsetUpdateCompatible(String oracleHomePath, final PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchsetUpdateCompatible()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        if(patchObjects == null) {
            buff = new StringBuffer("PatchObject Array is null");
            resObj.setResult(ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        boolean isMiniPatchset = false;
        StringBuffer patches = new StringBuffer();
        // This local list is separate from the static field of the same name and holds only the
        // IDs of mini patch sets.
        List<String> failedPatches = new ArrayList<String>();
        for (int i = 0; i < patchObjects.length; i++) 
        {
            if(patchObjects[i].getPatchInventory().isMiniPatchSet()) {
                isMiniPatchset = true;
                patches.append(" ");
                patches.append(patchObjects[i].getPatchID());
                failedPatches.add(patchObjects[i].getPatchID());
            }
        }
        // When none of the patches is a mini patch set, the check passes. If even one is, it fails
        // and all of them are listed.
        if(!isMiniPatchset) {
            buff= new StringBuffer("There are no Patch Set Update(s). This prereq is not applicable");
            buff.append(" for the given patches.");
            resObj.setResult(ExecuteStatus.PASSED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        buff= new StringBuffer("\nGiven Oracle Home and the following Patch Set Update(s) are not compatible.");
        buff.append(" OPatch needs OUI support for \nPatch Set Update(s).");
        buff.append("\nThe Patch Set Update(s) are \"" + patches.toString() +"  \"."); 
        
        resObj.addDetail(buff.toString());
        resObj.setResult(ExecuteStatus.FAILED);
        if(OPatchEnv.isContinueOnPrereqFailure()) {
			for(String patchId : failedPatches) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
        * This function is used to check if the SID names on which the patch is rolled back is same or not.
    */
    public static PrereqResult checkRollbackSid(String oracleHomePath, PatchObject patchObject,HashSet inputSet, boolean overrideDefault)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::CheckRollbackSid()");
        OLogger.debug(buff);
        String msg;
        // Skip this for Snowball patching model
        if(OPatchEnv.isSnowBall()) {
            resObj.setResult(ExecuteStatus.PASSED);
            msg = "For snowball patching model, skip checkRollbackSid \n.";
            resObj.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return resObj;
        }
        boolean proceedFurther = true;
        if (patchObject == null)
        {
            buff= new StringBuffer("Given patch object is null");
            resObj.setResult(ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        boolean containSQL = (patchObject != null && patchObject.isSqlRelatedActions());

        // The SID check matters only for patches with SQL actions or for online patches. Every
        // other patch passes at once.
        proceedFurther = containSQL || patchObject.isOnlinePatch();
        
        if(!proceedFurther)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
            buff = new StringBuffer("Prereq CheckRollbackSid passed");
            OLogger.debug(buff);
            return resObj;
        }else{
        
            PrereqResult prereqCheckOHResult = checkOracleHome(oracleHomePath);
            // NOT_EXECUTED and FAILED results from the Oracle home check are returned as they are.
            // Otherwise that result object is reused, so its details carry into this check's
            // result.
            if(prereqCheckOHResult.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
               prereqCheckOHResult.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                return prereqCheckOHResult;
            }
            resObj = prereqCheckOHResult;
            // An empty SID input fails only for offline SQL patches. Online patches take the path
            // below, which decides for itself whether empty input is allowed.
            if((inputSet == null || inputSet.size() == 0) && 
                !(patchObject.isOnlinePatch())){
                
                buff = new StringBuffer("No SIDs found. Please provide valid SIDs to connect to database.");
                resObj.setResult(ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                return resObj;
            }

            if(patchObject.isOnlinePatch()) {
                // remote is true here, so the local file is compared first and then every remote
                // node listed in the environment is checked too.
                Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath); 
                String onlineFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
                boolean remote = true;
                OPatchSessionHelper.loadRACRelatedLibFile();
                resObj = checkOnlinePatchRollbackSid(patchObject, inputSet, onlineProp, onlineFilePath, oracleHomePath, remote, OPatchEnv.getLocalNode());
                return resObj;
            }else{

                String cookedPatchID = patchObject.getCookedPatchID();
                String patchID = patchObject.getPatchID(); 
                String sqlPropertyFile = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
                Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile); 
                // With no sqlproperties file, the check passes unless overrideDefault is set, and
                // then it fails.
                if(Files.exists(f)) {
                    if(!Files.isReadable(f)) { 
                        buff = new StringBuffer("The sqlproperties file \"" + sqlPropertyFile + "\" is not readable");
                        resObj.setResult(ExecuteStatus.FAILED);
                        resObj.addDetail(buff.toString());
                        return resObj;
                    }
                    Properties p = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
                    // Boolean.valueOf returns false for null or any text other than "true" in any
                    // case, so a missing RUNSQL key counts as false.
                    boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL")).booleanValue();
                    // The apply ran no SQL, so with no override the given SIDs cannot conflict and
                    // the check passes.
                    if(!sqlpropValue && (!sqlpropValue&&overrideDefault==false)) { 
                        buff = new StringBuffer("Since the apply of patch \"" + patchID + "\" has not used any SIDs,");
                        buff.append("\nthe rollback of \"" + patchID + "\" doesn't have any effect in using these SIDs.");
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        resObj.addDetail(buff.toString());
                        OLogger.debug(buff);
                        return resObj;
                    }
                    String appliedSid = p.getProperty("SID");
        
                    if(appliedSid == null || appliedSid.equals("")) {
                        resObj.setResult(ExecuteStatus.FAILED);
                        buff = new StringBuffer("There are no SIDs defined to check with the input SIDs.");
                        resObj.addDetail(buff.toString());
                        OLogger.debug(buff);
                        return resObj;
                    }
                    HashSet applySet = new HashSet();
                    // StringTokenizer drops empty tokens, so "a,,b" yields {a, b}. Tokens are not
                    // trimmed, so "a, b" yields "a" and " b", and " b" does not match an input of
                    // "b".
                    StringTokenizer strTok = new StringTokenizer(appliedSid,",");
                    while(strTok.hasMoreTokens()) {
                        String temp = strTok.nextToken();
                        applySet.add(temp);
                    }

                    boolean leaveOut = false;

                    // Input that is a proper subset of the applied SIDs passes. For example,
                    // applied "orcl1,orcl2" and input {orcl1} pass. The applied list is stored as
                    // the subset value only if none was stored before, so the first patch to
                    // record it keeps it.
                    if(applySet.containsAll(inputSet) && !applySet.equals(inputSet) ){
                        if(OPatchEnv.getSIDSubsetValue().equals("")) {
                            OPatchEnv.setSIDSubsetValue(appliedSid);
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        leaveOut = true;
                    }
                    // Reached when the input differs from the applied set and is not a proper
                    // subset of it, for example when it names a SID the apply never used. This
                    // rejects the rollback.
                    if(!inputSet.equals(applySet) && !leaveOut) {
                        buff = new StringBuffer(OLogger.getString("OUI-67263",new Object[]{appliedSid}));
                        OLogger.debug(buff);
                        resObj.setResult(ExecuteStatus.FAILED);
                        resObj.addDetail(buff.toString());
                        return resObj;
                    }
                } else if (overrideDefault)  {
                    buff = new StringBuffer("There is not 'sqlproperties' file at the location ");
                    buff.append("\"" + sqlPropertyFile + "\"");
                    resObj.setResult(ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
            }
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq CheckRollbackSid passed");
            OLogger.debug(buff);
            return resObj;
        }
    }

    /**
     * Compares the input SIDs with the SIDs recorded for this patch in one online properties file.
     * When remote is true, it then copies each remote node's file and calls itself once per node
     * with remote false. The nested calls never recurse further.
     */
    public static PrereqResult checkOnlinePatchRollbackSid(PatchObject po, HashSet inputSet,Properties onlineProp, String filePath, String oracleHomePath, boolean remote,String nodeName)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer();
        if(onlineProp == null) {
            buff = new StringBuffer("\nUnable to get property values from properties file of the Online patch.\n");        
            if(!nodeName.equals("")) {
                buff.append("The node name is \"" + nodeName + "\".\n");
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        
        String patchID = po.getPatchID(); 
        // The key is the patch ID plus a suffix. For example, patch 12345 reads
        // "12345_ONLINE_SID".
        StringBuffer sidKey = new StringBuffer(patchID);
        sidKey.append("_ONLINE_SID");
        String appliedSid = onlineProp.getProperty(sidKey.toString()); 
        // A missing applied-SID entry fails only when SIDs were given. With empty input the
        // outcome is decided further down.
        if(inputSet.size() != 0) {
            if(appliedSid == null || appliedSid.equals("")) {
                resObj.setResult(ExecuteStatus.FAILED);
                buff = new StringBuffer("\nThere are no SIDs defined to check with the input SIDs.\n");
                if(!nodeName.equals("")) {
                    buff.append("The node name, where failure occurred, is \"" + nodeName + "\".\n");
                }
                resObj.addDetail(buff.toString());
                OLogger.debug(buff);
                return resObj;
            }
        }

        HashSet applySet = new HashSet();
        if(appliedSid != null) {
            StringTokenizer strTok = new StringTokenizer(appliedSid,",");
            while(strTok.hasMoreTokens()) {
                String temp = strTok.nextToken();
                applySet.add(temp);
            }
        }
        boolean leaveOut = false;

        // The subset value is overwritten unconditionally here, and the node name is added when
        // known. For example, applied "s1,s2" on node "n2" is stored as "s1,s2(n2) ".
        if(applySet.containsAll(inputSet) && !applySet.equals(inputSet) && inputSet.size() != 0 ) {
            buff = new StringBuffer(appliedSid);
            if(!nodeName.equals("")) {
                buff.append("(");
                buff.append(nodeName);
                buff.append(") ");
                appliedSid = buff.toString();
            }
            OPatchEnv.setSIDSubsetValue(appliedSid);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            leaveOut = true;
        }
        if(!inputSet.equals(applySet)) {
            // Empty input never equals a non-empty applied set. It fails when running online and
            // otherwise passes without any remote checks.
            if(inputSet.size() == 0) {
                if(OPatchEnv.isOnline()) {
                    buff = new StringBuffer("\nNo input SIDs found. Please provide valid SIDs to check for rollback condition.\n");
                    if(!nodeName.equals("")) {
                        buff.append("The node name, where failure occurred, is \"" + nodeName + "\".\n");
                    }
                    resObj.setResult(ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
                else {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    return resObj;
                }
            }
            if(!leaveOut)
            {
                // appliedSid may be null here, so it is replaced by "" before it goes into the
                // message text.
                if(applySet.size() == 0)
                {
                    appliedSid = "";
                }
                buff = new StringBuffer(OLogger.getString("OUI-67286", new Object[]{appliedSid}));

                if(!nodeName.equals("")) { 
                    buff.append("\nThe node name, where failure occurred, is \"" + nodeName + "\".\n");
                }
                OLogger.debug(buff);
                resObj.setResult(ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                return resObj;
            }
        }

        // Nested per-node calls stop here, which keeps the remote fetch from running again for
        // each node.
        if(remote == false) { 
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        
        Rac.RacType racType = null;
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        try{
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            racType = rac.getInstance(readServices);
        }
        catch(Throwable e) {
            OLogger.printStackTrace(e);
            resObj.setResult(ExecuteStatus.FAILED);
            resObj.addDetail(e.getMessage());
            resObj.addDetail("\nNot able to check prereq \"CheckRollbackSid\" for online patch in RAC.\n");
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        String[] filePaths = new String[dbNodes.length];
        
        // For a multi-node RAC, each remote node's online properties file is copied into patch
        // storage as "<node>_OnlinePatch.properties" and then checked locally.
        if((racType != Rac.RacType.NO_RAC) && (racType != Rac.RacType.SINGLE_NODE)) {
            String srcOnlineFile;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                // Local and blank node entries get "" in filePaths, so the array stays aligned
                // with dbNodes when it is handed to cleanUpFiles.
                if(!dbNodes[i].equals(localNode) && !dbNodes[i].equals("")){ //Collect the properties file from the remote nodes
                        srcOnlineFile = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
                        buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
                        buff.append(File.separator);
                        buff.append(dbNodes[i]);
                        buff.append("_");
                        buff.append("OnlinePatch.properties");
                        String destOnlineFile = buff.toString();
                        filePaths[i] = destOnlineFile;
                        RacSrvm racSrvm = OPatchExternalFactory.getRacSrvm(oracleHomePath);
                        try{
                            boolean isFileExists = racSrvm.isFileExistsOnNode(dbNodes[i], srcOnlineFile);
                            // A remote node without the online properties file fails the whole
                            // check, because its applied SIDs cannot be known.
                            if(isFileExists) {
                                racSrvm.transferFileFromNode(dbNodes[i], srcOnlineFile, destOnlineFile);
                            }else {
                                resObj.setResult(ExecuteStatus.FAILED);
                                buff = new StringBuffer("\nThe file \"" + srcOnlineFile + "\" is not present in the node \"" + dbNodes[i] + "\".");
                                buff.append("\nNot able to get applied SIDs for this node.\n"); 
                                resObj.addDetail(buff.toString());
                                return resObj;
                            }
                             
                        }catch(Exception e) {
                            OLogger.printStackTrace(e);
                            buff = new StringBuffer("Failed to execute prereq \"CheckRollbackSid\" on remote node \"" + dbNodes[i] + "\"");
                            buff.append("\nPlease refer log file for details.\n");
                            resObj.setResult(ExecuteStatus.FAILED);
                            resObj.addDetail(buff.toString());
                            return resObj;
                        }
                }else{
                    filePaths[i] = ""; 
                }
            }// end dbnodes loop
            
            HashSet sidInfo = null;
            Properties prop = null;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                sidInfo = new HashSet();
                String nName = dbNodes[i]; 
                if(!nName.equals(localNode) && !nName.equals("")) {
                    // dbSids and dbNodes are read as parallel lists, where entry j names the node
                    // of SID j. Only the SIDs placed on this node are compared with that node's
                    // file, and a node listed for several SIDs is checked once per entry.
                    for(int j=0; j < dbSids.length; j++) {
                        if(dbNodes[j].equals(nName)) {
                            sidInfo.add(dbSids[j]);
                        }
                    }
                    Path f = null;
                    try {
                        f = WrapperFactory.getNioServiceWrapper().getPath(filePaths[i]);
                    } catch (NullPointerException e) {
                        OLogger.printStackTrace(e);
                        buff = new StringBuffer("Not able to get file \"" + filePaths[i] + "\" in RAC mode");
                        OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                        continue;
                    }
                    prop = OPatchSessionHelper.getOnlinePropertyFromSpecifiedFileObj(f,filePaths[i]);
						// remote is false, so the nested call only compares SIDs. Its result
						// replaces resObj.
						resObj = checkOnlinePatchRollbackSid(po,sidInfo,prop,filePaths[i],oracleHomePath,false,dbNodes[i]);
									
						// The first node that fails ends the loop, and the copied files are
						// removed before returning.
						if(resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
							cleanUpFiles(filePaths);
							return resObj;
						}

                }
            }
            cleanUpFiles(filePaths);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }else {
            // With no RAC or a single-node RAC, the check passes only if every listed node is the
            // local one or blank. Any remote node in the input fails it.
            boolean remoteNodeCount = false;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                if(!dbNodes[i].equals(localNode) && !dbNodes[i].equals("")) {
                    remoteNodeCount = true;
                }            
            }
            if(!remoteNodeCount) {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                return resObj;
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("\nOPatch detects single node RAC (or) no RAC system.");
            buff.append("\nUser cannot give remote node list(s) as input.\n"); 
            resObj.addDetail(buff.toString());
            return resObj;
        }
    }

    /**
     * Deletes each path if present. A null array does nothing and empty entries are skipped. A
     * file that cannot be deleted or did not exist is only logged, never reported as an error.
     */
    private static void cleanUpFiles(String[] filePaths)
    {
        StringBuffer buff = new StringBuffer();
        Path f = null;

        for (int i = 0; (filePaths != null) && (i < filePaths.length); i++)
        {
            if (filePaths[i].equals(""))
                continue;

            try {
                f = WrapperFactory.getNioServiceWrapper().getPath(filePaths[i]);
            } catch (Exception ex) {
                OLogger.printStackTrace(ex);
                continue;
            }

            boolean ret = false;
            try {
                ret = Files.deleteIfExists(f);
            } catch (IOException ex) {
                // Do Nothing
            }

            // deleteIfExists also returns false for a file that was never there, so that case is
            // logged the same way.
            if (!ret)
            {
                buff = new StringBuffer("Unable to delete the file " + "\"" + filePaths[i] + "\"");
                OLogger.printlnOnLog(OLogger.INFO,buff.toString());
            }
        }
    }

    /**
     * Requires an existing, readable and writable Oracle Home directory whose inventory comps.xml
     * exists and is both readable and writable.
     */
    public static PrereqResult checkOracleHome(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkOracleHome()");
        OLogger.debug(buff);

        /* Check the oracleHomePath */
        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer(
                    "Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home path( " + oracleHomePath
                + " ) is valid.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check if oracle home is a directory */
        Path ohDir = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
        if (!Files.isDirectory(ohDir))
        {
            buff = new StringBuffer("Oracle Home is not a directory.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        /* Check for Oracle Home read-write permissions */
        if (!Files.isReadable(ohDir) || !Files.isWritable(ohDir))
        {
            buff = new StringBuffer("Oracle Home is not readable/write-able.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home is readable and write-able.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check for inventory related files */
        buff = new StringBuffer(
                "\nChecking for inventory files...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append(PrereqResource.getInventoryContentsXML());
        buff.append(File.separator);
        buff.append("comps.xml");
        Path compsFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if(Files.exists(compsFile))
        {
            // The readable and writable checks both run so that every problem with comps.xml is
            // added as a detail, not just the first.
            if(!Files.isReadable(compsFile))
            {
                buff = new StringBuffer("File comps.xml is not readable");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }

            if(!Files.isWritable(compsFile))
            {
                buff = new StringBuffer("File comps.xml is not write-able");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }
        }
        else
        {
            buff = new StringBuffer("File comps.xml does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        // The result is still unset unless a comps.xml check failed, so reaching here without
        // FAILED means everything passed.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            buff = new StringBuffer("\nVerified inventory files.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOracleHome Passed");
            OLogger.debug(buff);
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
     * Looks for a jdk directory and its bin subdirectory. The JDK root comes from OPatch.JDK_HOME
     * when it is non-empty, otherwise from <oracleHome>/jdk. Failures here are not added to the
     * per-patch report.
     */
    public static PrereqResult checkJDK(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkJDK()");
        OLogger.debug(buff);

        /* Check the oracleHomePath */
        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer(
                    "Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home Path is valid.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check for jdk bin location */
        buff = new StringBuffer("\nChecking for JDK in the Oracle Home...");
        OLogger.verbose(OPatchSession.PREREQ, buff);


        String customJDKPath = System.getProperty("OPatch.JDK_HOME");  
        if(customJDKPath != null && !customJDKPath.equals(""))
          buff = new StringBuffer(customJDKPath);
        else {
          buff = new StringBuffer(oracleHomePath);
          buff.append(File.separator);
          buff.append("jdk");
        }

        Path file = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if ((!Files.exists(file)) || (!Files.isDirectory(file)))
        {
            buff = new StringBuffer("JDK directory \"" + buff.toString() + "\" is not present in the Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        Path jdkBinDir;
        // The same condition as above is tested again, so bin is looked for under the same root
        // that was just found.
        if(customJDKPath != null && !customJDKPath.equals("")) {
          buff = new StringBuffer(customJDKPath);
          buff.append(File.separator);
          buff.append("bin");
        } else {
          buff = new StringBuffer(oracleHomePath);
          buff.append(File.separator);
          buff.append(PrereqResource.JDK_BIN_PATH);
        }
        jdkBinDir = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(jdkBinDir) || !Files.isDirectory(jdkBinDir))
        {
            buff = new StringBuffer("jdk's bin directory " +
                            "\"" + buff.toString() + "\"" + " does not exist in the Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        buff = new StringBuffer("\nJDK exists in the Oracle Home.");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        buff = new StringBuffer("Prereq checkJDK Passed");
        OLogger.debug(buff);

        return resObj;
    }

    /**
     * Passes when the OUI native library directory for the current platform exists. On NextGen the
     * listed platform IDs skip the check.
     */
    public static PrereqResult checkJDKCompatibleOUI(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkJDKCompareOUI()");
        OLogger.debug(buff);
        StringBuffer ouiLocation = null;
        int aruId = 0;
        String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");

        try {
            if (OPatchEnv.isNextGen()) {
                aruId = OUIReplacer.Platform.getCurrentPlatform();
                // MAC platform will use inbuilt binary.
                // checkJDKCompatibleOUI should be skipped.
                if (aruId == 421
                        || aruId == 293
                        || aruId == 522) {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    buff = new StringBuffer(
                            "Prereq checkJDKCompareOUI Skipped as platform id is "
                                    + aruId
                                    + "(MAC OSX) and not native lib is needed for NextGen environment.");
                    OLogger.debug(buff);
                    return resObj;
                }
            }
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
            resObj.addDetail(t.getMessage());
            return resObj;
        }

        // A blank or whitespace-only OPatch.OUI_LOCATION falls back to <oracleHome>/oui.
        if(cmdOuiLocation == null || cmdOuiLocation.trim().length() == 0)	{
            ouiLocation = new StringBuffer(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        } else {
            ouiLocation = new StringBuffer(cmdOuiLocation);
        }

        Path ouiLoc = WrapperFactory.getNioServiceWrapper().getPath(ouiLocation.toString());
        // Without an OUI location the check is NOT_EXECUTED rather than FAILED.
        if (!Files.exists(ouiLoc))
        {
            // If OUI separate home is not available simply not executed
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Prereq checkJDKCompareOUI not executed.");
            OLogger.debug(buff);
            return resObj;
        }

        // Builds <ouiLocation>/lib/<platform directory> and converts it to the native separator
        // form before testing whether it exists.
        String sLibraryLoc = OiixPathOps.concatPath(ouiLocation.toString(), "lib");
        String dirName = OUIReplacer.Platform.getCurrentPlatformDirectoryName();
        sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
        sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
        Path libraryLocation = WrapperFactory.getNioServiceWrapper().getPath(sLibraryLoc);

        if (!Files.exists(libraryLocation)) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            StringBuffer failBuff = new StringBuffer(OLogger.getString("OUI-68027", new Object[] { sLibraryLoc }));
            resObj.addDetail(failBuff.toString());
        } else {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkJDKCompareOUI passed");
            OLogger.debug(buff);
        }
        return resObj;
    }

    /**
     * Estimates the space for the patches that are not yet installed, doubles it, and checks it
     * against the volume of the Oracle Home. Only a confirmed shortage gives FAILED.
     */
    public static PrereqResult checkSystemSpace(String oracleHomePath, OneOffEntry[] oneOff, String[] patchLocation)
    {
        PrereqResult resObj = new PrereqResult();
        boolean isSpaceAvailable = true;
        OiipgFileSystem pgFS = null;
        String sVolume = null;

        long spaceNeeded = 0;
        StringBuffer buff = new StringBuffer("PrereqAPI::checkSystemSpace() ");
        OLogger.debug(buff);

        /* Check the space needed on the disk for oracle home and approximately
* for the patches that has to be applied
*/
        buff = new StringBuffer("\nFinding the total space needed...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        // check the number of oneOffs and patch locations
        if (oneOff.length != patchLocation.length)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Number of oneOffs and patch locations does not match.\n");
            buff.append("Possible reasons: Duplicate patches are passed to OPatch Apply session. ");
            buff.append("Please remove the duplicate patch and retry patching");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        }

        HashMap<String, String> patchIdLocMap = new HashMap<String, String>();
        for (int i = 0; i < oneOff.length; i++)
        {
            // Patches and locations are paired by index. If an ID repeats, the later location
            // replaces the earlier one, and the lookup below uses that last location.
            patchIdLocMap.put(oneOff[i].getID(), patchLocation[i]);
        }

        // Patches already installed in the Oracle Home are left out of the estimate
        List<OneOffEntry> oneOffList = new ArrayList<OneOffEntry>(Arrays.asList(oneOff)); 
        OneOffEntry[] installedOneOffs = null;
        try {
            installedOneOffs = oracle.opatch.opatchprereq.PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable e){ installedOneOffs = new OneOffEntry[]{};}
        List<OneOffEntry> installedOneOffsList= Arrays.asList(installedOneOffs);
        // removeAll matches by equals, so a requested patch is left out of the estimate only when
        // its entry compares equal to an installed one.
        oneOffList.removeAll(installedOneOffsList);
        
        for (OneOffEntry one : oneOffList)
        {
        	
            PatchAction[] patchActions = one.getPatchActions();

            // Get the space needed for each patch
            for (int i = 0; i < patchActions.length; i++)
            {
                PatchAction pa = patchActions[i];
                spaceNeeded += pa.getSpaceNeeded(patchIdLocMap.get(one.getID()));
            }
        }

        // Doubled as a margin
        spaceNeeded = spaceNeeded * 2; 
        // Bytes are shown in MB as whole megabytes (bits above 20) plus the low 20 bits as a
        // fraction. For example, 3670016 >> 20 = 3 and 3670016 & 0xfffff = 524288, and 524288 *
        // 2^-20 = 0.5, so the log shows 3.5MB.
        long decimal = (spaceNeeded&0xfffff);
        double mg = (spaceNeeded>>20) + decimal * Math.pow(2,-20);
        BigDecimal bd = new BigDecimal(mg);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        OLogger.printlnOnLog("Space Needed : " + bd.doubleValue() + "MB");
        buff = new StringBuffer("\nTotal space needed for the patches are: ");
        buff.append(spaceNeeded);
        OLogger.verbose(OPatchSession.PREREQ, buff);

        // On Windows with OPatch 12 the volume of the Oracle Home is checked first
        String opatchVersion = "";
        try {
            opatchVersion = OPatchACL.getOPatchVersion(new PrereqAPI());
        } catch (Exception e) {}
        // If the version cannot be read it stays "", which never starts with "12", so the generic
        // OiipgFileSystem check is used.
        if (OPatchEnv.isWindows() && opatchVersion.startsWith("12"))
        {
            pgFS = new OiipgFileSystem();

            sVolume = pgFS.getVolumeName(oracleHomePath);
            // When the volume name is unknown or the path does not exist, isSpaceAvailable stays
            // true and the check passes. An IOException below leaves it true as well.
            if (sVolume==null)
                ;
            else
            {
                /* OUI gives the name of the volume, NIO reads its free space. */
                Path f = WrapperFactory.getNioServiceWrapper().getPath(sVolume);
                if (Files.exists(f))
                {
                    try
                    {
                        FileStore store = Files.getFileStore(f);
                        // A free-space value of zero or less is treated as unknown rather than as
                        // a full disk.
                        if (store.getUnallocatedSpace()<=0) {
                            // Free space unknown: ask the opatch isspaceavailable utility instead
                            String curWorkDir = System.getProperty("OPatch.RUNNING_DIR");
                            if (curWorkDir==null || curWorkDir.equals(""))
                                curWorkDir = oracleHomePath+File.separator+"OPatch";

                            // Runs the opatch isspaceavailable utility through cmd with the
                            // doubled byte count as OPatch.SPACE_NEEDED. The utility is taken from
                            // OPatch.RUNNING_DIR, or from <oracleHome>/OPatch when that property
                            // is unset or empty.
                            String availableCmd = "cmd /C \"" +
                            curWorkDir + File.separator + "opatch isspaceavailable" +
                            " -oh " + 
                            oracleHomePath + " " +
                            "OPatch.SPACE_NEEDED" + "=" + spaceNeeded + "\"";
                            buff = new StringBuffer(" Call opatch command \"");
                            buff.append(availableCmd);
                            buff.append("\" to check system space.");
                            OLogger.printlnOnLog(buff.toString());

                            SystemCall.ExecReturn rt = SystemCall.runtimeExec(availableCmd);
                            // If the command fails, isSpaceAvailable stays true.
                            if(rt.isOK())
                            {
                                String[] lines = rt.getNormalMessage().split("\n");
                                String ava = "true";

                                // The answer is on the line after "Invoking utility"
                                for(int i=0;i<lines.length;i++) 
                                {
                                    // If no line starts with "Invoking utility", ava stays "true".
                                    // Boolean.valueOf gives true only for the text "true" in any
                                    // case, so any other reply counts as not enough space.
                                    if(lines[i].startsWith("Invoking utility"))
                                    {
                                        ava = lines[i+1];
                                        break;
                                    }
                                }

                                isSpaceAvailable = Boolean.valueOf(ava);

                            }
                        } else
                            isSpaceAvailable = OiipgFileSystem.isSpaceAvailable(spaceNeeded, oracleHomePath);
                    } catch (IOException x) {
                        OLogger.debug(x.getMessage());
                    }
                }
            }
        }
        else
        {
            isSpaceAvailable = OiipgFileSystem.isSpaceAvailable(spaceNeeded, oracleHomePath);
        }

        if (!isSpaceAvailable)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        
            pgFS = new OiipgFileSystem();

            // The volume and its free space are looked up again only to log the usable amount.
            sVolume = pgFS.getVolumeName(oracleHomePath);
            long available = pgFS.getVolumeFreeSpace(sVolume);
            
            // A negative free-space value is not logged.
            if(available >=0)
            {
                /* convert that long data type into MB */
                decimal = (available&0xfffff);
                mg = (available>>20) + decimal * Math.pow(2,-20);
                BigDecimal bda = new BigDecimal(mg);
                bda = bda.setScale(3, BigDecimal.ROUND_HALF_UP);
                OLogger.printlnOnLog("Space Usable : " + bda.doubleValue() + "MB");
            }

            buff = new StringBuffer("Required amount of space(");
            // The reported requirement is the doubled estimate, rounded to three decimals.
            buff.append(bd.doubleValue());
            buff.append("MB) is not available.");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_SYSTEM_SPACE,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        buff = new StringBuffer(
                "\nRequired amount of space is availale on the disk");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        buff = new StringBuffer("Prereq checkSystemSpace Passed");
        OLogger.debug(buff);

        return resObj;
    }

    /**
     * Checks that each named library is a readable regular file under <ouiLocation>/jlib. On
     * NextGen it always returns PASSED before any path is examined.
     */
    public static PrereqResult checkRequiredLibs(String oracleHomePath, String[] requiredLibs)
    {
        if (OPatchEnv.isNextGen()) {
            PrereqResult resObj = new PrereqResult();
            StringBuffer buff = new StringBuffer("PrereqAPI::checkRequiredLibs()");
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            // For next gen opatch the check passes without checking.
            buff = new StringBuffer("WARNING: [deprecation] Prereq checkRequiredLibs Passed: current behavior is to show \"Passed\" without checking");
            OLogger.debug(buff);
            return resObj;
        }

        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRequiredLibs()");
        OLogger.debug(buff);

        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer("Oracle Home Path is not correct/valid");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        /* Nothing to check without a list of libs */
        if ((requiredLibs == null) || (requiredLibs.length == 0))
        {
            buff = new StringBuffer("Required Libs list is empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        /* Check if oui/jlib exists or not. */
        buff = new StringBuffer("\nChecking if ORACLE_HOME/oui/jlib exists...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        String cmdOuiLocation =
                System.getProperty("OPatch.OUI_LOCATION");
        StringBuffer ouiLocation = new StringBuffer();
        // Only an empty OPatch.OUI_LOCATION falls back to <oracleHome>/oui here. A whitespace-only
        // value is used as given.
        if ((cmdOuiLocation != null) && (!cmdOuiLocation.equals("")))
        {   // OUI location is passed through command line
            ouiLocation.append(cmdOuiLocation);
        }else{
            ouiLocation.append(oracleHomePath)  ;
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }

        StringBuffer ouiJlib = new StringBuffer(ouiLocation);
        ouiJlib.append(File.separator);
        ouiJlib.append("jlib");

        Path testOuiJlib = WrapperFactory.getNioServiceWrapper().getPath(ouiJlib.toString());
        if(!Files.exists(testOuiJlib))
        {
            buff = new StringBuffer(ouiJlib.toString());
            buff.append(" directory does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        /* Check if all the required Libs are present or not */
        for (int i = 0; i < requiredLibs.length; i++)
        {
            String testLib = ouiJlib.toString() + File.separator + requiredLibs[i];
            buff = new StringBuffer("\nChecking for ");
            buff.append(requiredLibs[i] + "...");
            OLogger.verbose(OPatchSession.PREREQ, buff);

            Path fp = WrapperFactory.getNioServiceWrapper().getPath(testLib);
            // Each missing, unreadable or directory entry adds its own detail, and the loop goes
            // on so that all of them are listed.
            if (!Files.exists(fp) || Files.isDirectory(fp) || !Files.isReadable(fp))
            {
                buff = new StringBuffer(testLib + " is not present/readable or is a directory.");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }
        }

        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            buff = new StringBuffer("\nAll the required libs are present");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

            buff = new StringBuffer("Prereq checkRequiredLibs Passed");
            OLogger.debug(buff);
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Prereq check 1 -
    /**
     * Method checks if the required version of OUI is available in the given Oracle Home.
     *
     * @param oracleHomePath    OracleHome path to check for location
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOUIVersionCompatible(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOUIVersionCompatible()");
        OLogger.debug(buff);
        boolean result = false;
        // The flag is true only when the system property is set to "true" (any case); otherwise
        // the version comes from the OUIVersion bundle on the class path.
        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
        OiiiVersion reqVer = null;
        OiiiVersion curVer = null;
        String curVerString = "";

        try
        {
            // Its return value is ignored. It runs before the jar path below is built, and that
            // path branches on OPatchEnv.isNextGen().
            PrereqAPI.isNextGenOracleHome(oracleHomePath);
            reqVer = new OiiiVersion(OPatchSDK.getOUIVersionRequired());
            if( calledFromOUI )
            {
                buff = new StringBuffer(oracleHomePath);
                buff.append(File.separator);
                // Handle for NGT
                if(OPatchEnv.isNextGen())
                {
                    buff.append(PrereqResource.OUI_JLIB_PATH);
                }
                else
                {
                    buff.append("oui").append(File.separator);
                    buff.append("jlib");
                }
                buff.append(File.separator);
                buff.append(PrereqResource.reqdLibs[0]);

                // The resulting path is <home>/oui/jlib/<first required lib>, for example
                // "/oh/oui/jlib/" plus PrereqResource.reqdLibs[0] with "/" as the separator,
                // unless the next-gen layout is in use.
                JarClassLoader jarLoader = new JarClassLoader(buff.toString());
                String propertiesFileName = jarLoader.formatPropertiesName("OUIVersion");
                InputStream in = jarLoader.getResourceAsStream(propertiesFileName);
                Properties ouiProperties = new Properties();
                // When the resource is absent, the properties stay empty and INSTALLER_VERSION
                // reads as null.
                if (in != null)
                    ouiProperties.load(in);
                curVerString = ouiProperties.getProperty("INSTALLER_VERSION");
            }
            else
            {
                // A missing bundle or key throws here and is reported through the catch below as
                // NOT_EXECUTED, not FAILED.
                ResourceBundle oResBundle = ResourceBundle.getBundle("OUIVersion");
                curVerString = oResBundle.getString("INSTALLER_VERSION");
            }

            curVer = new OiiiVersion(curVerString);
            if (curVer != null)
            {
                // The check passes when the current version is equal to or later than the required
                // one.
                result = curVer.laterThan(reqVer) || curVer.equals(reqVer);
            }
        }
        catch(Throwable t)
        {
            // Any Throwable, including Errors, gives NOT_EXECUTED; no analysis report entry is
            // added on this path.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            buff = new StringBuffer("Exception occurred : "+t.getMessage());
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }

        if(result)
        {
            buff = new StringBuffer("\nThe required version of OUI is present in the Oracle Home.");
            OLogger.verbose(OPatchSession.PREREQ,buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOUIVersionCompatible Passed");
            OLogger.debug(buff);
        }
        else
        {
            buff = new StringBuffer("Required version of OUI is not present.");
            buff.append("The available version is "+curVer.getVerString());

            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                // patchesToApplyList must be assigned before any check fails with the
                // continue-on-failure flag set, because a null list makes this for-each throw
                // NullPointerException. Every listed patch gets the same FAILED entry; the same
                // rule holds for the other checks that loop over this list.
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_OUI_VERSION_COMPATIBLE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        return resObj;
    }

    // Prereq check 1 -
    /**
     * Method checks If OUI is present in the given Oracle Home.
     *
     * @param oracleHomePath    OracleHome path to check for location
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOUILocation(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOUILocation()");
        OLogger.debug(buff);
        if(!PrereqAPI.checkPath(oracleHomePath))
        {
            buff = new StringBuffer("Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        // A non-empty OPatch.OUI_LOCATION system property replaces <home>/oui; an empty value
        // counts as unset.
        String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");
        StringBuffer ouiLocation = new StringBuffer();
        if(cmdOuiLocation == null || cmdOuiLocation.equals(""))
        {
            ouiLocation.append(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }
        else
        {
            ouiLocation.append(cmdOuiLocation);
        }
        Path ouiPath = WrapperFactory.getNioServiceWrapper().getPath(ouiLocation.toString());
        // A regular file at the OUI path fails this check just as a missing path does.
        if(!Files.exists(ouiPath) || ! Files.isDirectory(ouiPath))
        {
            buff = new StringBuffer("OUI is not present in the given Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_OUI_LOCATION,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        else
        {
            buff = new StringBuffer("\nORACLE_HOME/oui exists.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOUILocation Passed");
            OLogger.debug(buff);
        }

        return resObj;
    }

    //Prereq check 2-
    /**
     * Method checks if oraInst.loc file is accessibale and readable.
     *
     * @param oraInstLocation   oraInst.loc path
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOraInstLocation(String oraInstLocation)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOraInstLocation()");
        OLogger.debug(buff);

        // If the calling platform is Windows, then skip the prereq as there is no oraInst.loc file for windows
        if(OPatchEnv.isWindows())
        {
            buff = new StringBuffer("There is no oraInst.loc file for Windows. So skipping this prereq check.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }

        if(!PrereqAPI.checkPath(oraInstLocation))
        {
            buff = new StringBuffer(oraInstLocation + " is not valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }

            return resObj;
        }
        Path oraInstFile = WrapperFactory.getNioServiceWrapper().getPath(oraInstLocation);
        // A directory fails as not readable, and so does a path that does not exist, since
        // isReadable is false for it.
        if(Files.isDirectory(oraInstFile) || ! Files.isReadable(oraInstFile))
        {
            buff = new StringBuffer(oraInstLocation + " is not readable.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        else
        {
            buff = new StringBuffer("\nThe file \"");
            buff.append(oraInstLocation);
            buff.append("\" exists and is readable.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOraInstLocation Passed");
            OLogger.debug(buff);
        }
        return resObj;
    }

    //Prereq check 2-
    /**
     * Method checks if the central inventory location is valid.
     * @param centralInventoryLoc Location of the inventory
     * @return PrereqResult Result of the execution.
     */
    public static PrereqResult checkCentralInventoryLocation(String centralInventoryLoc)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryLocation()");
        OLogger.debug(buff);
        buff = new StringBuffer("\nChecking if the central inventory location exists...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        Path fp = WrapperFactory.getNioServiceWrapper().getPath(centralInventoryLoc);

        // The location only has to exist here. If it is a file rather than a directory, the
        // inventory.xml lookup below fails instead.
        if(Files.exists(fp))
        {
            buff = new StringBuffer(centralInventoryLoc);
            buff.append(File.separator);
            buff.append("ContentsXML");
            buff.append(File.separator);
            buff.append("inventory.xml");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
            buff = new StringBuffer("\nChecking for ");
            buff.append(f.toAbsolutePath().toString());
            buff.append("...");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            // An inventory.xml that exists and is readable sets nothing here; the final branch
            // below then marks the check PASSED.
            if (Files.exists(f))
            {
                if (!Files.isReadable(f))
                {
                    buff = new StringBuffer(f.toAbsolutePath().toString());
                    buff.append(" is not readable.");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                }
            }
            else
            {
                buff = new StringBuffer(f.toAbsolutePath().toString());
                buff.append(" does not exists.");
                OLogger.debug(buff);
                resObj.addDetail(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
        }
        else
        {
            buff = new StringBuffer("Directory does not exist : ");
            buff.append(centralInventoryLoc);
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        // Only the branches above set FAILED. Any other state, including the one a new
        // PrereqResult starts with, becomes PASSED.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            OLogger.debug(new StringBuffer("Prereq checkCentralInventoryLocation Passed"));
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_LOCATION,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * Checks if the given Oracle Home is registered with the given central inventory or not.
     * @param oracleHomePath OH Path
     * @return PrereqResult Result of the execution.
     */
    public static PrereqResult checkCentralInventoryForOH(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryForOH()");
        OLogger.debug(buff);

        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // If another instance holds the lock, the method returns before the try block. Nothing is
        // released, no detail is added, and no report entry is made.
        if(readServices.isLocked())
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Unable to create a RO session with the given Central Inventory.");
            buff.append("\nIt is already locked by some other instance");
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }
        else
        {
            try
            {
                // The lock sits inside the try so that release() in the finally block also runs
                // after the early FAILED return and the PASSED return.
                readServices.lock(oracleHomePath);
                if(!readServices.isInventoryLoaded())
                    readServices.loadInventory(oracleHomePath);
                if(!readServices.isOracleHomeInfoExist()) {
                    buff = new StringBuffer(oracleHomePath);
                    buff.append(" is not registered with the given Central Inventory");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    //Add the error message to be shown in the analysis report, if the flag is set.
                    if(OPatchEnv.isContinueOnPrereqFailure()) {
                        for( String patchId : patchesToApplyList) {
                            OUSession.addPrereqResultForPatchesToReport(
                                    patchId,
                                    OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME,
                                    resObj,
                                    OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                        }
                    }
                    return resObj;
                }
                buff = new StringBuffer("\nOracle Home is registered with the given Central Inventory.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                buff = new StringBuffer("Prereq checkCentralInventoryForOH Passed");
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
            catch(RuntimeException e)
            {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred");
                buff.append(e.getMessage());
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(buff.toString());
            }
            finally
            {
                readServices.release();
            }
        }
        return resObj;
    }

    /**
     * Method will verify if the RW lock on the central inventory is obtained or not.
     * @param oracleHomePath Oracle Home for the patch to be applied.
     * @return Result of the execution.
     */
    public static PrereqResult checkCentralInventoryForRWSession(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryForRWSession()");
        OLogger.debug(buff);
        buff = new StringBuffer("\nCreating a Read-Write session ...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        try {
            // The retry value is set to 0 before the RW lock is tried. If an
            // IllegalAccessException is thrown, it is ignored and the check goes on with whatever
            // retry value was already in effect.
            OPatchACL.setRetry(new PrereqAPI(), 0);
        } catch(IllegalAccessException iae) {
            // ignored
        }

        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        // Unlike the read-only check, an existing lock here is a FAILED result with a detail and a
        // report entry, not NOT_EXECUTED.
        if(rwServices.isLocked())
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
            buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
        }
        else
        {
            try
            {
                // The lock is taken inside the try, so the finally block releases it on every
                // path, including when the inventory load throws.
                rwServices.lockWithoutCreatingPS(oracleHomePath);
                if(!rwServices.isInventoryLoaded())
                    rwServices.loadInventory(oracleHomePath);
                if(!rwServices.isOracleHomeInfoExist()) {
                    buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
                    buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
                    buff.append("\nAlso, verify if the given Central Inventory is correct.");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                } else {
                    buff = new StringBuffer("\nSession was created and got the information about the given Oracle Home.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    buff = new StringBuffer("Prereq checkCentralInventoryForRWSession Passed");
                    OLogger.debug(buff);
                }
            }
            catch(RuntimeException e)
            {
                // A runtime error while locking or loading counts as FAILED here, while the
                // read-only check treats the same case as NOT_EXECUTED.
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
                buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
                OLogger.printlnOnLog(buff.toString());
                resObj.addDetail(buff.toString());
            }
            finally
            {
                rwServices.release();
            }
        }
        //Add the error message to be shown in the analysis report, if the flag is set.
        if(OPatchEnv.isContinueOnPrereqFailure() && resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            for( String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
     * Method checks whether the patch to be applied on the currently running platform.
     * @param oracleHomePath    Oracle Home
     * @param patchObjects      PatchObjects for the unzipped patches
     * @return Result of the execution.
     */
    public static PrereqResult checkPatchApplicableOnCurrentPlatform(String oracleHomePath,
                                                                     PatchObject[] patchObjects)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchApplicableOnCurrentPlatform()");
        OLogger.debug(buff);
        IIPMReadServices readServices = null;

        Platform[] platforms;
        boolean success = false;
        int aru_id = 0;
        try{
            // If the read session cannot be obtained, the check ends with NOT_EXECUTED before any
            // patch is looked at.
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch(Throwable t)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("Throwable occurred: "+t.getMessage());
            resObj.addDetail(t);
            return resObj;
        }
        // The result starts as PASSED and only moves to FAILED or NOT_EXECUTED in the loop, so an
        // empty patchObjects array passes with nothing checked.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        // Only patches that fail the platform match are collected here, so the report step at the
        // end flags those patches rather than every entry of patchesToApplyList. The list is local
        // and starts empty on each call.
        List<String> failedPatches = new ArrayList();
        for (int pIter = 0; pIter < patchObjects.length; pIter++) {
        buff = new StringBuffer("Reading the platforms for patch");
        buff.append(patchObjects[pIter].getPatchID());
        OLogger.debug(buff);
        platforms = patchObjects[pIter].getPlatforms();
        // Reset success to false for every patch
        success = false;
        aru_id = 0;
        // An empty platform list ends the whole check at once with NOT_EXECUTED. Later patches are
        // not examined, and patches already in failedPatches get no report entry.
        if(platforms.length == 0){
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("List of platforms the patch (");
            buff.append(patchObjects[pIter].getPatchID());
            buff.append(" ) applicable is Empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        }
        //READ the platform .
        for(int i =0;i<platforms.length;i++) {
            // Either of the two generic IDs makes the patch valid on any platform, so the ARU
            // lookup below is skipped for it.
            if(platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[0]) ||platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[1]) ) {
                success=true;
                buff = new StringBuffer("\nGenereic Platform ID "+platforms[i].getID());
                buff.append("is specified for patch : ");
                buff.append(patchObjects[pIter].getPatchID());
                OLogger.verbose(OPatchSession.PREREQ,buff);
                buff = new StringBuffer("Prereq checkPatchApplicableOnCurrentPlatform Passed on patch :");
                buff.append(patchObjects[pIter].getPatchID());
                OLogger.printlnOnLog(buff.toString());
                break;
            }
        }
        if(success == false) {
            try{
                // The value depends only on oracleHomePath and readServices, so it is the same for
                // every patch. Any Throwable is turned into 0, which the next branch counts as a
                // failure.
                aru_id =  PatchObjectUtil.getARU_ID(oracleHomePath ,readServices);
            }catch(Throwable t)
            {
                aru_id = 0;
            }
            // Zero counts as a failure as well as negative values, even though the message says
            // "negative". The shared resObj becomes FAILED for the whole call once any patch
            // fails.
            if(aru_id <= 0) {
                if(resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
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
                // Compare the ARU platform ID with the platforms of the patch
                StringBuffer sbAru = new StringBuffer();
                sbAru.append(aru_id);
                String sAru = new String(sbAru);
                // The loop does not stop at the first match, so an ID listed twice is logged
                // twice.
                for(int i =0;i<platforms.length;i++) {
                    if(platforms[i].getID().equals(sAru)) {
                        success = true;
                        buff = new StringBuffer("\nPatch ");
                        buff.append(patchObjects[pIter].getPatchID());
                        buff.append(" : Platform ID matched is ");
                        buff.append(sAru);
                        OLogger.verbose(OPatchSession.PREREQ,buff);
                        buff = new StringBuffer("Prereq checkPatchApplicableOnCurrentPlatform Passed for patch : ");
                        buff.append(patchObjects[pIter].getPatchID());
                        OLogger.printlnOnLog(buff.toString());
                    }
                }
                if(success == false && aru_id > 0) {
                    if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        failedPatches.add(patchObjects[pIter].getPatchID());
                        buff = new StringBuffer("Patch ( ");
                        buff.append(patchObjects[pIter].getPatchID());
                        buff.append(" ) is not applicable on current platform.\n");
                        buff.append("Platform ID needed is : ");
                        buff.append(sAru);
                        buff.append("\nPlatform IDs supported by patch are: ");
                        for (int i = 0; i < platforms.length; i++)
                            buff.append(platforms[i].getID() + " ");

                        OLogger.debug(buff);
                        resObj.addDetail(buff.toString());
                    }
                }
                }
            }
        }
        //Add the error message to be shown in the analysis report, if the flag is set.
        if(OPatchEnv.isContinueOnPrereqFailure()) {
            for( String patchId : failedPatches) {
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
    * check the patch shiphome
    *
    * @param patchLocation
    *        the patch shiphome location
    * @return a prereq result object whose resultvalue indicates results of
    *  check the patch shiphome location,
    *  ie. location exist, readable, etc.
    */
  public static PrereqResult checkPatchShipHome( String[] patchLocation )
  {

    PrereqResult resObj = new PrereqResult();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkPatchShipHome()"
    );

    OLogger.debug( buff );

    // A location that does not exist ends the whole check at once with NOT_EXECUTED, and any later
    // locations are not examined. Every other problem marks FAILED and the loop goes on, so all
    // details are collected.
    for(int i = 0; i < patchLocation.length; i++)
    {

      // check the patchShiphome path existance
      if( !checkPath(patchLocation[i]))
      {
        buff = new StringBuffer( "Patch Location does not exists." )
          .append(patchLocation[i]);
        OLogger.printlnOnLog(buff.toString());
        resObj.setResult( PrereqResult.ExecuteStatus.NOT_EXECUTED );
        resObj.addDetail(buff.toString());
        return resObj;
      }

      Path pLoc =
        WrapperFactory.getNioServiceWrapper().getPath(
          patchLocation[i]
        );

      // A path that exists but is not a directory falls to the else branch below and is marked
      // FAILED.
      if (Files.isDirectory(pLoc))
      {
        String actionsPath =
          PatchObject.getNonXMLActionFilePath(patchLocation[i]);
        String xmlActionsPath =
          PatchObject.getActionFilePath(patchLocation[i]);
        Path actionsFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            actionsPath
          );
        Path xmlActionsFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            xmlActionsPath
          );

        // check if the actions file exist
        if (!Files.exists(actionsFile) &&
            !Files.exists(xmlActionsFile))
        {
          if( !Files.exists(xmlActionsFile))
          {
            actionsPath = xmlActionsPath;
          }

          // Both files are absent here, and the message names the XML path.
          buff = new StringBuffer(actionsPath  + " does not exists.");
          OLogger.printlnOnLog(buff.toString());
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail(buff.toString());
        }
        else
        {
          // When both files exist, the XML file wins and is the one tested for readability.
          if (Files.exists(xmlActionsFile))
          {
            actionsPath = xmlActionsPath;
            actionsFile = xmlActionsFile;
          }
          // check if actions file is readable
          if( !Files.isReadable(actionsFile) )
          {
            buff = new StringBuffer(actionsPath + " is not readable");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            resObj.addDetail(buff.toString());
          }
          else
          {
            buff = new StringBuffer( "\nFile \"" )
              .append( actionsPath )
              .append( "\" is readable.");
            OLogger.verbose( OPatchSession.PREREQ, buff );
          }
        }

        // check the inventory file
        String inventoryPath =
          PatchObject.getNonXMLInventoryFilePath(patchLocation[i]);
        String xmlInventoryPath =
          PatchObject.getInventoryFilePath(patchLocation[i]);
        Path inventoryFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            inventoryPath
          );
        Path xmlInventoryFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            xmlInventoryPath
          );

        // check if the inventory file exist
        if( !Files.exists(inventoryFile) &&
            !Files.exists(xmlInventoryFile))
        {
          if( !Files.exists(xmlInventoryFile))
          {
            inventoryPath = xmlInventoryPath;
          }

          buff = new StringBuffer(inventoryPath + " does not exists.");
          OLogger.printlnOnLog(buff.toString());
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail(buff.toString());
        }
        else
        {
          // XML inventory wins when both exist, so its readability is the one tested.
          if(Files.exists(xmlInventoryFile)) {
            inventoryPath = xmlInventoryPath;
            inventoryFile = xmlInventoryFile;
          }
          // check if inventory file is readable
          if( !Files.isReadable(inventoryFile) )
          {
            buff = new StringBuffer(inventoryPath + " does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
          }
          else
          {

            buff = new StringBuffer( "\nFile \"" )
              .append( inventoryPath )
              .append( "\" is readable.");
            OLogger.verbose( OPatchSession.PREREQ, buff );

          }

        }

        // every file under the patch location must be readable
        if( !allFilesAreReadable(patchLocation[i], resObj) )
        {
          // allFilesAreReadable has already marked the result FAILED and added the exception
          // message as a detail, so this only logs.
          OLogger.printlnOnLog(
            "Patch has files that can not be accessed"
          );
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
        }

        // check the optional custom pre and post scripts


          buff = new StringBuffer( patchLocation[i] );
          buff.append( File.separator )
              .append( PrereqResource.CUSTOM_SCRIPTS_PATH );

          Path pLocCustomScripts =
            WrapperFactory.getNioServiceWrapper().getPath(
              buff.toString()
            );

          if(
            Files.exists(pLocCustomScripts) &&
            Files.isDirectory(pLocCustomScripts)
          )
          {
            // Both script paths must be built here, while buff still holds the custom scripts
            // directory. buff is reused for messages below.
            String prePath =
              buff.toString() +
              File.separator +
              PrereqResource.getPreScriptFileName();
            String postPath =
              buff.toString() +
              File.separator +
              PrereqResource.getPostScriptFileName();

            Path preFile =
              WrapperFactory.getNioServiceWrapper().getPath(
                prePath
              );
            // A missing pre script is only logged and is not a failure. An existing but unreadable
            // one is a failure.
            if(Files.exists(preFile))
            {
              if( !Files.isReadable(preFile) )
              {
                buff = new StringBuffer( prePath )
                  .append( " is not readable" );
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
                resObj.addDetail(buff);
              }
              else
              {
                // everything exists and is readable
                buff = new StringBuffer( "\nScript \"" )
                  .append( prePath )
                  .append( "\" exists and is readable." );
                OLogger.verbose( OPatchSession.PREREQ, buff );
              }
            }
            else
            {
              buff = new StringBuffer(
                "\nThere is no pre script."
              );
              buff.append(
                " Patch doesnot perform any pre actions."
              );
              OLogger.verbose( OPatchSession.PREREQ, buff );
              OLogger.printlnOnLog("Script does not exists : " + prePath);
            }

            Path postFile =
              WrapperFactory.getNioServiceWrapper().getPath(
                postPath
              );
            // Same rule as the pre script: absent is fine, unreadable fails.
            if(Files.exists(postFile))
            {
              if (!Files.isReadable(postFile))
              {
                buff = new StringBuffer( postPath )
                  .append( " is not readable" );
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
                resObj.addDetail(buff);
              }
              else
              {
                // everything exists and is readable
                buff = new StringBuffer( "\nScript \"" )
                  .append( postPath )
                  .append( "\" exists and is readable." );
                OLogger.verbose(OPatchSession.PREREQ, buff );
              }

            }
            else
            {
              buff = new StringBuffer(
                "\nThere is no post script."
              );
              buff.append(
                " Patch doesnot perform any post actions."
              );
              OLogger.verbose( OPatchSession.PREREQ, buff );
              OLogger.printlnOnLog("Script does not exists : " + postPath);
            }

          }
          else
          if(
            Files.exists(pLocCustomScripts) &&
            !Files.isDirectory(pLocCustomScripts)
          )
          {
            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            buff = new StringBuffer(
              pLocCustomScripts.toAbsolutePath().toString()
            );
            buff.append(" path is not a directory");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
          }

      }
      else
      {
        resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
        buff = new StringBuffer( patchLocation[i] ).
          append(" is not a valid directory");
        OLogger.printlnOnLog(buff.toString());
        resObj.addDetail(buff.toString());
      }



    }  // end for

    // PASSED is set only when no location marked the result FAILED. An empty location array
    // therefore passes.
    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff = new StringBuffer( "\nSpecified Patch Shiphome is valid." );
      OLogger.verbose( OPatchSession.PREREQ, buff );
      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkPatchShipHome Passed")
      );
    }
    else
    {
      // Error 43 is printed only for a prereq session. Other sessions get the FAILED result alone.
      if(
        OPatchEnv.getSessionType().
        equalsIgnoreCase(
          "prereq"
        )
      )
      {
        ZOPErrorMessage.printErrorMessage( 43 );
      }
    }

    return resObj;

  } // checkPatchShipHome

  /**
    * check all files
    *
    * @param patchLocation
    *        the patch shiphome location
    * @param resObj
    *        the prereq result that is marked failed on an unreadable file
    * @return true if all files under the patch shiphome location
    *  are readable, false otherwise
    */
  private static boolean allFilesAreReadable( String patchLocation, PrereqResult resObj )
  {

    // Any exception from the walk counts as failure, not just permission problems. Its message
    // becomes the detail.
    try
    {
      getAllFiles(patchLocation);
    }
    catch(Exception e)
    {
      StringBuffer buff = new StringBuffer(
        e.getMessage()
      );
      OLogger.printlnOnLog(buff.toString());
      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
      return false;
    }

    return true;

  } // allFilesAreReadable

  /**
   * Walks the tree depth first and throws at the first entry that exists but cannot be read.
   * Files.isDirectory follows symbolic links by default, so linked directories are walked as well.
   */
  private static void getAllFiles(String dirPath) throws Exception
  {

    Path directory =
      WrapperFactory.getNioServiceWrapper().getPath(
        dirPath
      );
    DirectoryStream<Path> fList = null;
    try {
      fList = Files.newDirectoryStream(directory);
    } catch (IOException e) {
      OLogger.debug(e.getMessage());
    }
    for( Path file: fList)
    {

      // Files.exists follows links by default, so a dangling link counts as absent and is skipped
      // rather than reported.
      if( Files.exists(file) && !Files.isReadable(file) ){
           throw( new Exception( "Please check patch for file permissions." ) );
      }

      if( Files.isDirectory(file) )
      {
        getAllFiles( file.toAbsolutePath().toString() );
      }

    }

  } // getAllFiles

  /**
    * check the system command available
    *
    * @param oracleHomePath
    *        the Oracle Home path
    * @param oneOff
    *        the patch whose actions decide the needed commands
    * @param executables
    *        the executables used to decide whether fuser is needed
    * @return a prereq result object whose resultvalue indicates results of
    *  check the system command avaiable of the patches
    */
  public static PrereqResult
    checkSystemCommandAvailable(
      String oracleHomePath,
      OneOffEntry oneOff,
      String[] executables
    )
  {
    PrereqResult resObj = new PrereqResult();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkSystemCommandAvailable()"
    );

    OLogger.debug( buff );

    PatchAction[] actions = oneOff.getPatchActions();

    boolean needArchive = false;
    boolean needSqlplus = false;
    boolean needPtlPatch = false;
    boolean needMake = false;
    boolean needFuser = false;
    boolean needMkPatch = false;

    // need* flags start false and has* flags start true. A command that is not needed is never
    // probed and so can never fail the check.
    boolean hasSqlplus = true;
    boolean hasArchive = true;
    boolean hasPtlPatch = true;
    boolean hasMake = true;
    boolean hasFuser = true;
    boolean hasMkPatch = true;

    // whether a fuser command is needed depends on the executables
    needFuser = Rules.shouldSearchOrInvokeFuser(executables);

    for (int i = 0; i < actions.length; i++)
    {
      PatchAction pa = actions[i];

      // Archive and make are never required on Windows.
      if (pa instanceof ArchiveAction && !OPatchEnv.isWindows())
      {
        // not on Windows
        needArchive = true;
      }
      else if (pa instanceof MakeAction && !OPatchEnv.isWindows())
      {
        // not on Windows
        needMake = true;
      }
      else if(pa instanceof hotpatchAction)
      {
        // mkpatch and sqlplus are both needed
        needMkPatch = Rules.isMkPatchRequired();
        needSqlplus = true;
      }
      else if( (pa instanceof sqlAction) | (pa instanceof sqlprocAction))
      {
        needSqlplus = true;
      }
      else if (pa instanceof portalAction)
      {
        needPtlPatch = true;
      }
    }

    OPatchProperty opp = new OPatchProperty();

    String cmd = "";
    boolean cmdNotFound = false;

    // only check the fuser command if we really need it
    if(needFuser)
    {
      hasFuser = opp.hasFuserCommand();
      buff = new StringBuffer( "\nFuser command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if (needArchive)
    {
      hasArchive = opp.hasArchiveCommand();
      buff = new StringBuffer( "\nArchive command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needMake)
    {
      hasMake = opp.hasMakeCommand();
      buff = new StringBuffer( "\nMake commands is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if (needMkPatch)
    {
      hasMkPatch = opp.hasMkPatchCommand();
      buff = new StringBuffer( "\nMkpatch command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needSqlplus)
    {
      hasSqlplus = opp.hasSqlplusCommand();
      buff = new StringBuffer( "\nSqlplus command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needPtlPatch)
    {
      hasPtlPatch = opp.hasPtlpatchCommand();
      buff = new StringBuffer( "\nPtlpatch command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    // Debug-only table of needed versus available commands, in the order fuser, archive, make,
    // mkpatch, sqlplus, ptlpatch.
    buff = new StringBuffer();
    buff.append( "\nPatchObject:  Patch will need to following commands:\n" );
    buff.append( "--------------------------------------------------------------------\n");
    buff.append( "  Need    fuser   archive   make   mkpatch   sqlplus    ptlpatch\n" );
    buff.append( "          " );
    buff.append( needFuser ); buff.append( "    " );
    buff.append( needArchive ); buff.append( "    " );
    buff.append( needMake ); buff.append( "    " );
    buff.append( needMkPatch ); buff.append( "    " );
    buff.append( needSqlplus ); buff.append( "    " );
    buff.append( needPtlPatch ); buff.append( "\n" );
    buff.append( "--------------------------------------------------------------------\n");
    buff.append( "  Have    fuser   archive   make   mkpatch   sqlplus    ptlpatch\n" );
    buff.append( "          " );
    buff.append( hasFuser ); buff.append( "    " );
    buff.append( hasArchive ); buff.append( "    " );
    buff.append( hasMake ); buff.append( "    " );
    buff.append( hasMkPatch ); buff.append( "    " );
    buff.append( hasSqlplus ); buff.append( "    " );
    buff.append( hasPtlPatch ); buff.append( "\n" );

    OLogger.debug(buff);

    // Each missing command adds its own detail, so all missing commands are reported together
    // rather than only the first.
    if(!hasFuser)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralFuserCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }
    if (!hasArchive)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralArchiveCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if (!hasMake)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralMakeCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(!hasMkPatch)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralMkPatchCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(!hasSqlplus)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralSqlplusCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if (!hasPtlPatch)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralPtlpatchCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff =
        new StringBuffer(
          "\nAll the required commands are available."
        );
      OLogger.verbose( OPatchSession.PREREQ, buff );

      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkSystemCommandAvailable Passed")
      );

    }

    // With continue-on-prereq-failure, a failure is also recorded in the analysis report under
    // this patch's ID. The result is still returned to the caller.
    if(
      OPatchEnv.isContinueOnPrereqFailure() &&
      resObj.getResult() == PrereqResult.ExecuteStatus.FAILED
    )
    {
      OUSession.addPrereqResultForPatchesToReport(
        oneOff.getID(),
        OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
        resObj,
        OPatchAnalysisReport.PrereqStatusForPatch.FAILED
      );
    }

    return resObj;

  }

  /**
   * Checks only the Applicable actions of components that checkOptionalComponents places in
   * presentComponents. Actions of components missing from the home are thus never tested. The
   * result starts PASSED; any patch with a non-applicable action sets FAILED, and every patch is
   * still processed.
   */
  public static PrereqResult checkApplicableIgnoreMisingOptionalComp(
    String oracleHomePath,
    PatchObject[] patchObjects
  )
  {
    PrereqResult resObj = new PrereqResult();
    resObj.resultValue = PrereqResult.ExecuteStatus.PASSED;

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkApplicableIgnoreMisingOptionalComp() checking if "
    );
    buff.append("each Action is applicable or not. Ignore missing optional comps.");
    OLogger.debug( buff );

    buff = new StringBuffer("");
    boolean ok = true;

    Vector presentComponents = new Vector();
    ArrayList nonApplicableActions = new ArrayList();

    for(int i=0; i<patchObjects.length;i++)
    {
      PatchObject patchObject = patchObjects[i];
      String patchLocation = patchObject.getPatchLocation();
      String patchID = patchObject.getPatchID();

      // report only the actions of this patch
      nonApplicableActions.clear();

      buff = new StringBuffer( "checkApplicableIgnoreMisingOptionalComp() " );
      buff.append("on patch ").append(patchID);
      OLogger.debug( buff );

      // A fresh vector per patch keeps one patch's components from leaking into the next.
      presentComponents = new Vector();
      checkOptionalComponents(
        oracleHomePath,
        patchObject,
        presentComponents
      );


      Iterator iter = presentComponents.iterator();
      while(iter.hasNext())
      {
        Object obj = iter.next();
        // Entries that are not PatchComponent are ignored.
        if(obj instanceof PatchComponent)
        {
          PatchComponent pc = (PatchComponent) obj;
          PatchAction[] presentPatchActions =
            patchObject.getPatchActionsForComponent(pc);

          // check each of the present patch action
          // and if it is applicable
          for(int j=0; j<presentPatchActions.length; j++)
          {
            PatchAction pa = presentPatchActions[j];
            // Actions that do not implement Applicable are treated as applicable.
            if(pa instanceof Applicable)
            {

              Applicable ap = (Applicable) pa;
              boolean actionApplicable = ap.applicable(
                oracleHomePath,
                patchLocation
              );
              if(!actionApplicable)
              {
                // this action is not applicable.
                nonApplicableActions.add(ap);
              }
            }
          }
        }
      }

      if(nonApplicableActions.size() > 0)
      {
        buff = new StringBuffer( "\nPatch " + patchID + ":\n");
        for(int j=0; j<nonApplicableActions.size(); j++)
        {
          Object obj = nonApplicableActions.get(j);
          if(obj instanceof Applicable)
          {
            Applicable ap = (Applicable) obj;
            // Stays empty when the entry is not a PatchAction.
            String owningComp="";
            if(obj instanceof PatchAction)
            {
              PatchAction pa = (PatchAction) obj;
              owningComp = pa.getOwningComponentDesc();
            }
            String desc = ap.getApplicableDesc(
              oracleHomePath,
              owningComp
            );
            buff.append(desc).append("\n");
          }
        }

        // One detail block per failing patch, headed by its patch ID.
        resObj.setResult( PrereqResult.ExecuteStatus.FAILED );

        resObj.addDetail(buff.toString());
        if(OPatchEnv.getSessionType().
          equalsIgnoreCase("prereq"))
        {
          // Error 46 is printed once per failing patch, and only in a prereq session.
          ZOPErrorMessage.printErrorMessage(46);
        }

        OLogger.printlnOnLog(buff.toString());

      }
    }

    return resObj;
  }

  /**
   * Runs the per-patch overload for each patch with a fresh component vector. A NOT_EXECUTED
   * result from any patch returns at once. A no-op patch is marked FAILED with its own detail.
   * Other failures are collected and the loop continues.
   */
  public static
    PrereqResult checkComponents(
      String oracleHomePath,
      PatchObject patchObjects[]
    )
  {


    PrereqResult resObj = new PrereqResult();
    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkComponents() checking if each Component is valid or not."
    );

    for(int pIter =0; pIter <patchObjects.length; pIter++){
      Vector includedPatchComponents = new Vector();
      try {
        PrereqResult compResObj = checkComponents(
           oracleHomePath, patchObjects[pIter], includedPatchComponents);

         if( compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED )
         {
            buff =
              new StringBuffer(
              "Prereq checkComponents returned without execution. ");

            OLogger.printlnOnLog(buff.toString());
            // This returns the per-patch result, not resObj, so details gathered for earlier
            // patches are not part of what the caller sees.
            return compResObj;
         }
         if(compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
           if( OPatchEnv.getSessionType().
              equalsIgnoreCase(
              "prereq")
            )
            {
              // Error 45 is printed once per failing patch, and only in a prereq session.
              ZOPErrorMessage.printErrorMessage(45);
            }

            buff =
              new StringBuffer(
                "Prereq checkComponents finds no component match for patch "
                + "\"" + patchObjects[pIter].getPatchID() + "\"" +
                " and Oracle Home " + "\"" + oracleHomePath + "\"");

            OLogger.debug(buff.toString());

            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            // Copies the per-patch details into the combined result.
            resObj.addDetail(compResObj.getResultDetails());
         }
      } catch (NoOpPatchException e) {
          // no log message here; the failure is returned in the result
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail("Patch \"" + patchObjects[pIter].getPatchID() + "\" is a no-op patch.");
      }
    }

    // PASSED only when no patch failed. An empty patch array passes.
    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff =
        new StringBuffer(
          "\nAll the patches components are installed"
        );
      OLogger.verbose( OPatchSession.PREREQ, buff );

      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkComponent Passed")
      );
    }

    return resObj;


  } //checkComponents

	/**
	 * Checks that every copy action of each snowball patch has a version of the form
	 * <digits>.<digits>.
	 */
	public static PrereqResult checkFileVersionFormat(String oracleHomePath, PatchObject[] patchObjects) {
		        
        // Function will check if all the copy action of patches are having proper format
        // of file version
        // Format is <Major version>.<Minor version>
        // Example: 12.1
        
        // Step 0: Print debug information.
        StringBuffer buff = new StringBuffer("PrereqAPI::checkFileVersionFormat()");
        OLogger.debug(buff);
        
        // Step 1: Create result object
        PrereqResult checkFormatResObj = new PrereqResult();
        // A null array gives FAILED. An empty array gives PASSED.
        if(patchObjects == null) {
          checkFormatResObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
          checkFormatResObj.setResult(PrereqResult.ExecuteStatus.FAILED);
          return checkFormatResObj;
        }
        
        // Step 2: Process all the patch object by looking at the copy version
        boolean errorFlag = false;
        StringBuffer errorVerFormat = new StringBuffer("[ ");
        for(int i=0; i<patchObjects.length; i++) {
            // Get patch type
            String patchType = patchObjects[i].getPatchType();
            // Patches of other types are skipped and do not affect the result.
            if(patchType.equals("snowball")) {
                OLogger.printlnOnLogAndVerbose("Verifying if Patch \""+ patchObjects[i].getPatchID()+
                                               "\" has proper file versions format.");
                PatchAction[] pa = getPatchActionsForPresentComponents(oracleHomePath,
                                                                       OPatchEnv.getSessionType(),
                                                                       patchObjects[i].toOneOffEntry(oracleHomePath));
                //obtain the copy actions
                for(int j=0; pa!=null && j<pa.length; j++) {
                    if(pa[j] instanceof CopyAction) {
                        CopyAction ca = (CopyAction)pa[j];
                        String fileVer = ca.getFileVersion();
                        OLogger.printlnOnLogAndVerbose("File Version of the copy action \""+ 
                                                        ca.getParentFilePath(oracleHomePath) + "\" is:" + fileVer);
                        // The whole string must match. "12.1" passes, while "12", "12.1.0" and
                        // "v12.1" fail.
                        if(!Pattern.matches("\\d+\\.\\d+",fileVer)){
                            // The ID is appended once per bad copy action, so a patch can appear
                            // more than once.
                            errorVerFormat.append(patchObjects[i].getPatchID() + " ");
                            OLogger.printlnOnLogAndVerbose("Copy action \"" + ca.getParentFilePath(oracleHomePath) + "\" has error version format.");
                            errorFlag = true;
                        }
                    }
                }
            }
        }
        errorVerFormat.append("] ");
        if(errorFlag) {
            buff = new StringBuffer("The file version format of copy actions ");
            buff.append("is not right for the following patch(es) ");
            buff.append(errorVerFormat.toString());
            buff.append(".\nPlease contact Oracle Support for further details.");
            checkFormatResObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            checkFormatResObj.addDetail(buff.toString());
        } else {
            checkFormatResObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return checkFormatResObj;
    }

    /**
     * Returns the version recorded for each copy action in the home. For homes whose model code is
     * not 2, the map is empty. Throws if the inventory is not loaded.
     */
    public static Map<CopyAction, String> getCopyActionMap(String oracleHomePath) throws Throwable {
        Map<CopyAction, String> m = new HashMap<CopyAction, String>();

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Collect the file ver compare details
            // (CopyAction, file version) in hash map <m>.
            IIPMReadServices readServices = null;
            // Failures from getting read services reach the caller unchanged.
            try{
                readServices = PrereqSession.getReadServices(oracleHomePath);
            }catch(Throwable t){
                // Throw throwable info
                throw t;
            }
            if(!readServices.isInventoryLoaded()){
                throw new RuntimeException("Unable to get a Inventory Session object");
            }
            m = OPatchSessionHelper.getCopyActionVer(readServices);
        } else {
            m = new HashMap<CopyAction, String>();
        }

        return m;
    }

    /**
     * True means the copy is worth applying. Homes whose model code is not 2 always give true, so
     * this check never filters them. Only a comparison result of 1 gives true.
     */
    public static boolean checkFileVersion(String oracleHomePath, CopyAction copy, Map<CopyAction, String> m)
        throws Throwable {
        boolean ret = true;

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Get the file version of src file
            String srcVer = copy.getFileVersion();
            // Step 2: Get the file version of dest file
            String destVer = m.get(copy);
            // Step 3: Compare source version with dest version
            int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
            if (retVal == 1) {
                // Higher file version in patch than OH.
                ret = true;
            } else {
                // Same or lower version present. So it is not useful.
                ret = false;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    // Same as above, with the versions keyed by file name.
    public static boolean checkFileVersion(String oracleHomePath, CopyAction copy, HashMap<String,String> m)
        throws Throwable {
        boolean ret = true;

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Get the file version of src file
            String srcVer = copy.getFileVersion();
            // Step 2: Get the file version of dest file
            String destVer = m.get(copy.getFilename());
            // Step 3: Compare source version with dest version
            int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
            if (retVal == 1) {
                // Higher file version in patch than OH.
                ret = true;
            } else {
                // Same or lower version present. So it is not useful.
                ret = false;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Flags snowball patches whose copy and delete actions are all no-ops against the OH versions
     * and the other selected patches. No-op patch IDs are added to store.
     */
    public static PrereqResult checkFileVersions(String oracleHomePath, PatchObject[] patchObjects, Vector store) {
    	        
        // Function will check if all the copy action of patches are having greater
        // version than what is available in the Oracle Home

        // Note: Function will work only for Snowball based patches and Oracle Homes with model code 2.
        // For other Oracle homes, the test will be NOT_EXECUTED. 
        
        // Step 0: Print debug information.
        StringBuffer buff = new StringBuffer("PrereqAPI::checkFileVersions()");
        OLogger.debug(buff);
        
        // Step 1: Create result object
        PrereqResult resObj = new PrereqResult();
        // PI processor
        ProcessFileVersions processor = new ProcessFileVersions();

        // Step 2: Check if Oracle Home supports the model.
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        // The check is not applicable here, but in two-phase mode the components are still
        // computed.
        if(modelCode != 2){
            buff = new StringBuffer("The Oracle Home \"" + oracleHomePath + "\" does not ");
            buff.append("support \"" + PatchingModel.getModelType(2) + "\"");
            buff.append("\nThis prereq is not applicable for this home.");
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            if(OPatchEnv.isFATwoPhase()) {
              processor.computeComps(patchObjects);
            }
            return resObj;
        }
        

        // Step 3: Check if the Oracle Home has proper patching model.
        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,patchObjects);
        if(patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED || 
           patchModelResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED){
            return patchModelResObj;
        }

        if(patchObjects == null) {
          resObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
          return resObj;
        }
        
        // Step 4: Create a hashmap to store file names with version. <(String, String) = (File Name, version)>
        Map<String,String> m = new HashMap<String,String>();
        // Step 5: Check for fv_oh serialized file
        boolean fv_exist = false;
    	// The cached fv_oh file is only read in FA two-phase mode.
    	if(OPatchEnv.isFATwoPhase()){
    		fv_exist = ProcessFileVersions.existFvOh(oracleHomePath);
    	}
    	if(fv_exist){
             OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Parse cached fv_oh to get HashTable of all installed Snowball Copy Actions Filenames with their versions...");
    		 try{
    			NApplyDataSerializer serializer = new NApplyDataSerializer();
    			// Get File version from fv_oh file
    			m = serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)+File.separator+"fv_oh.txt");
    		 }catch(Exception e){
    			 // Fall back to regenerate fv_oh
    			 e.printStackTrace();
    			 OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
    			 // Clearing the flag makes the versions be regenerated from the inventory below.
    			 // It also tells computeFV that the cache was not used.
    			 fv_exist = false;
    		 }
    	}
        // Step 6: Get the Copy File version details.
        IIPMReadServices readServices = null;
        // Read services are fetched even when the cache was read. A failure gives NOT_EXECUTED
        // rather than FAILED.
        try{
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }catch(Throwable t){
          // If we are not been able to retrieve read services for inventory
          // We will return this the whole prereq as not be executed.
          resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
          OLogger.debug(new StringBuffer("Throwable occurred: "+t.getMessage()));
          resObj.addDetail(t);
          return resObj;
        }

        if(!fv_exist){
            OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Cached fv_oh does not exist or is invalid, re-generate it.");
            if(!readServices.isInventoryLoaded()){
              buff = new StringBuffer("Unable to get Inventory Session object");
          	  resObj.addDetail(buff.toString());	
              resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
              return resObj;
            }
        	m = OPatchSessionHelper.getCopyFileVer(readServices);
        }

        // Step 6.1: Sort patchObjects by its patch location
        Arrays.sort(patchObjects, new Comparator<PatchObject>() {
              @Override
              public int compare(PatchObject o1, PatchObject o2) {
                  return o1.getPatchLocation().compareTo(o2.getPatchLocation());
              }
            });

        // Copy of the Oracle Home file versions before they are updated below.
        Map<String,String> m_bk = new HashMap<String,String>(m);

        // Get intra-patch file and its version.
        OneOffEntry[] pi = new OneOffEntry[patchObjects.length];
        for(int i=0; i< patchObjects.length; i++) {
          pi[i]= patchObjects[i].toOneOffEntry(oracleHomePath); 
        }
        // mpi holds the version each file gets from the selected patches. mpi_delete lists the
        // delete values per file; "le"-prefixed values are read as ranges.
        FVData fvData = OPatchSessionHelper.getCopyFileVerForPi(pi);
        Map<String,String> mpi = fvData.getCopyMap();
        Map<String,List<String>> mpi_delete = fvData.getDeleteMap();
        // Maps a file name to the delete value made active by an earlier patch for a file absent
        // from m. An identical delete in a later patch then counts as a no-op.
        Map<String,String> activeDelete = new HashMap<String,String>();
        boolean errorFlag = false;
        StringBuffer errorBuff = new StringBuffer();
        
        // Step 7: Process all the patch object by looking at the copy version
        // This Prereq will check only for copy actions (file version) of present components (mentioned by patches) in Oracle Home.
        // A patch whose actions are all no-op. (based on file version checks) is reported as prereq failure.
        OLogger.printlnOnLogAndVerbose("\nThis Prereq will check only for copy actions (file version) of present components (mentioned by patches) in Oracle Home.");
        OLogger.printlnOnLogAndVerbose("For component & file related checks, Please use 'opatch prereq checkApplicable'.\n");
        for(int i=0; i<patchObjects.length; i++) {
            // Get patch type
            String patchType = patchObjects[i].getPatchType();

            if(patchType.equals("snowball")) {
                // aiCount counts every ordered action, but only copy and delete actions can add to
                // noOpCount. Any other kind of action therefore keeps the patch from being
                // reported as a no-op.
                long aiCount = 0;
                long noOpCount = 0;
                OLogger.printlnOnLogAndVerbose("Verifying if Patch \"" + patchObjects[i].getPatchID()+
                        "\" has some file versions greater than the one " +
                        "installed in Oracle Home and among patch(es)...");
                for(PatchComponent pc : patchObjects[i].getIncludedPatchComponents()){
                    for(OrderedPatchAction ai: pc.getSnowballOrderedActions()) {
                        aiCount++;
                        if(ai instanceof CopyAction) {
                            CopyAction act = (CopyAction)ai;
                            String file = act.getFilename();
                            String value = act.getFileVersion();
                            String ohVer = m.get(file);
                            String intraVer = mpi.get(file);
                            List<String> intraDelete = mpi_delete.get(file);
                            
                            OLogger.log(OLogger.FINE,"File for the copy action is : "
                                    + act.getParentFilePath(oracleHomePath));
                            OLogger.log(OLogger.FINE,"Source Version of the copy action is : " + value);
                            OLogger.log(OLogger.FINE,"Destination Version of the copy action is : " +
                                    (ohVer == null ? "No version available" : ohVer ));
                            // Reset deleteFlag at comparison
                            boolean deleteFlag = (null == intraVer);
                            int retVal = OPatchSessionHelper.isGreaterDecimal(value, ohVer);
                            int intraVal = (null == intraVer? -1 : OPatchSessionHelper.isGreaterDecimal(value, intraVer));

                            // Files deleted in one phase and touched in another phase
                            // are marked for delete.
                            if(retVal == 1 && intraVal > -1 && null != intraDelete){
                                // A delete without version deletes any version
                                if(!intraDelete.contains("lemax.version")){
                                    for(String ver : intraDelete){
                                        // An "le" entry matches when its version ranks above the
                                        // copy version, e.g. "le12.5" against a copy of "12.3".
                                        // The first matching entry ends the loop, whether or not
                                        // isBeingIntraDeleted confirms it.
                                        if(ver.startsWith("le")){
                                            String deleteVer = ver.substring(2);
                                            int val = OPatchSessionHelper.isGreaterDecimal(deleteVer, value);
                                            if(val == 1){
                                                // Phase one delete filename ought to be the same as add filename
                                                if(OPatchSessionHelper.isBeingIntraDeleted(patchObjects, i, file, value)){
                                                	deleteFlag = true;
                                                }
                                                break;
                                            }
                                        }
                                        else{
                                            // An entry without the "le" prefix matches only an
                                            // equal version.
                                            int val = OPatchSessionHelper.isGreaterDecimal(ver, value);
                                            if(val == 0){
                                            	if(OPatchSessionHelper.isBeingIntraDeleted(patchObjects, i, file, value)){
                                            		deleteFlag = true;
                                            	}
                                            	break;
                                            }
                                        }
                                    }
                                }
                                else{
                                    deleteFlag = true;
                                }
                            }
                            
                            // A copy counts only when all three conditions hold. Its version is
                            // then written into m, so later patches compare against it. Example:
                            // OH has 12.1 and patch A copies 12.3, so m becomes 12.3. Patch B then
                            // copies 12.2 and is counted as a no-op.
                            if(retVal == 1 && intraVal != -1 && !deleteFlag) {
                                // Higher file version in patch than OH.
                                // Set new version to OH hash map. To compare with other future patches
                                // processed in the same inventory call to this function.
                                m.put(file, value);
                                OLogger.printlnOnLogAndVerbose(
                                        "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                        "\" from patch \"" + patchObjects[i].getPatchID()+
                                        "\" has version \"" + value + "\" set in map as it is now the higher version.");
                            } else {
                                // Same file or lesser file present. As this file version is not higher,
                                // this set of files in this patch are no-op.
                                noOpCount++;
                                // The reasons are tested in this order, and only the first one
                                // that applies is logged.
                                if(retVal != 1) {
                                    OLogger.printlnOnLogAndVerbose(
                                            "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                            "\" has version \"" + value + "\" lesser or equal to version \"" + ohVer +
                                            "\" of the same file in Oracle Home.");
                                } else if(intraVal == -1) {
                                  OLogger.printlnOnLogAndVerbose(
                                      "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                      "\" has version \"" + value + "\" lesser or equal to version \"" + intraVer +
                                      "\" of the same file touched by patch in Oracle Home.");
                                } else if (deleteFlag) {
                                  OLogger.printlnOnLogAndVerbose(
                                      "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                      "\" is marked for delete.");
                                }
                            }
                        } else if (ai instanceof DeleteAction) {
                            DeleteAction act = (DeleteAction)ai;
                            String file = act.getFileName();
                            String value = act.getFileVersion();
                            String ohVer = m.get(file);
                            // Actual destination of the delete target
                            Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(act.getParentFilePath(oracleHomePath));
                            List<String>intraDelete = mpi_delete.get(file);
                            if(ohVer != null) {
                                // Delete
                                if(act.isHasFileVersion()){//Check for Delete version against the version in OH
                                    // The "le" version must rank above the OH version. Example:
                                    // "le12.5" with OH 12.3 removes the entry. Later copies of the
                                    // same file are then compared against no OH version.
                                    if (value.startsWith("le")) {
                                        String deleteVer = value.substring(2);
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(deleteVer, ohVer);
                                        if(retVal == 1) {
                                            //Remove the entry from HashMap to make this patch as an candidate for patching.
                                            buff = new StringBuffer("Delete Action "+ act.getParentFilePath(oracleHomePath)+" version is higher than --> " + ohVer + ".");
                                            buff.append("\nWe will remove the version " + ohVer + " in the oh.");
                                            OLogger.debug(buff);

                                            m.remove(file);
                                        } else {
                                            // Same file or lesser file present. As this file version is not higher,
                                            // this set of files in this patch are no-op.
                                            noOpCount++;
                                            OLogger.printlnOnLogAndVerbose(
                                                    "Delete action \"" + act.getParentFilePath(oracleHomePath) +
                                                    "\" has version \"" + value + "\" lesser than version \"" + ohVer +
                                                    "\" of the same file touched by patch in Oracle Home.");
                                        }
                                    }
                                    else {
                                      // Check if the intra phase delete has same value
                                      // Consider intra no-op when the file version is deleted in this phase
                                      if(null == intraDelete || intraDelete.contains(value)){
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(value, ohVer);
                                        if(retVal == 0) {
                                          //Remove the entry from HashMap to make this patch as an candidate for patching.
                                          buff = new StringBuffer("Delete Action "+ act.getParentFilePath(oracleHomePath)+" version is higher than --> " + ohVer + ".");
                                          buff.append("\nWe will remove the version " + ohVer + " in the oh.");
                                          OLogger.debug(buff);

                                          m.remove(file);
                                        } else {
                                          noOpCount++;
                                          // Delete action version is not the same as $ORACLE_HOME version for this file, leave it as an existing version
                                        }
                                      }
                                      else{
                                        noOpCount++;
                                      }
                                    }
                                }
                                else {
                                    // Delete action without version always deletes the file
                                    // from Oracle Home, so remove the file from map
                                    m.remove(file);
                                    OLogger.printlnOnLogAndVerbose(
                                            "Delete action \"" + act.getParentFilePath(oracleHomePath) +
                                            "\" has version \"" + value + "\" match with version \"" + ohVer +
                                            "\" of the same file touched by patch in Oracle Home.");
                                }
                            } else {
                                // The file is not in m, either because it was never recorded or
                                // because an earlier delete removed it.
                                if(!act.isHasFileVersion()) {
                                    // If file version is not available, use highest possible version "lemax.version"
                                    value = "lemax.version";
                                }
                                boolean actDel = false;
                                List<String> key = mpi_delete.get(file);
                                // The delete is active only when the intra-patch delete map lists
                                // the same value.
                                if(null != key && key.contains(value)){
                                  actDel = true;
                                }
                                String activeKey = activeDelete.get(file);
                                // The delete is cancelled when an earlier patch already made the
                                // same delete active. It is also cancelled when the target is
                                // missing on disk and the action is not required.
                                if((null != activeKey && activeKey.equals(value)) ||
                                   ( !Files.exists(dstFile) && !act.getIsReq())){
                                       // Test on delete file, if file is not delete, be noOp.
                                       actDel = false;
                                }
                                // Only an active delete of a "le" version or without version is not a no-op.
                                if (!actDel || (act.isHasFileVersion() && !value.startsWith("le"))){
                                  noOpCount++;
                                }
                                else{
                                    // Add active delete to trace if other patch match delete action.
                                    // Latter patches with different action need be checked.
                                    activeDelete.put(file, value);
                                }
                            }
                        }
                    } // for OrderedPatchAction's
                } // for patch component's
                // A patch is flagged only when every action is a no-op. A patch with no actions is
                // never flagged. Flagged IDs go to both errorBuff and the caller's store.
                if(aiCount == noOpCount && aiCount != 0) {
                    // Set error flag as the file version is less than one in OH for all copy actions.
                    OLogger.printlnOnLogAndVerbose("Patch \"" + patchObjects[i].getPatchID() + "\" is a no-op. patch." +
                            " based on file versions.");
                    errorFlag = true;
                    errorBuff.append(patchObjects[i].getPatchID() + " ");
                    store.add(patchObjects[i].getPatchID());
                }
            }
        }
        if(errorFlag) {
            buff = new StringBuffer("The following no-op. \"Fusion Applications\" patch(es) have all copy version(s) less or equal to version(s) installed in\nOracle Home (or) among selected patch(es).");
            buff.append("\n " + errorBuff.toString());
            buff.append("\nPlease refer log file for more details.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            
        }
        // resObj has no result set before this point, so every run that did not fail ends as
        // PASSED.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

        // Serialization runs whether the check passed or failed. computeFV receives m_bk, the OH
        // versions before this call's updates. computeNoOp sees every ID in store, including any
        // the caller added before the call.
        if(OPatchEnv.isFATwoPhase()) {
          OLogger.printlnOnLog("\nCheckFileVersions: OPatch is called with two-phase patching for snowball. Serialize file/version information into disk.");
          // Serialize file versions
          processor.computeFV(patchObjects, oracleHomePath, m_bk, fv_exist);
          // Process no-op patches
          processor.computeNoOp(store);
          // Present Components
          processor.computeComps(patchObjects);
        }

        // Return the prereq object 
        return resObj;
    }

    /* ########## Static Patch prerequisites ########## */

    /**
     * API is used to check for one-off superset.
     * 
     * @return PrereqResult - Indicates result of prerequisite check
     */
    public static PrereqResult checkOneOffSuperset(String oracleHomePath, PatchObject[] patchObjects)
    {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOneOffSuperset()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        // Check if patching model is composite
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode != 2) {
            // One-off superset is not applicable
            buff = new StringBuffer("The Oracle Home " + "\"" + oracleHomePath
                    + "\"" + " does not " + "support " + "\""
                    + PatchingModel.getModelType(2) + "\"");
            buff.append("\nThis prereq is not applicable for this home.");
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            return resObj;
        }

        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,
                patchObjects);
        // Both FAILED and NOT_EXECUTED from the model check are returned unchanged to the caller.
        if (patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED
                || patchModelResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            return patchModelResObj;
        }

        if (patchObjects != null) {

            OneOffEntry[] inOneOffs = new OneOffEntry[patchObjects.length];

            for (int i = 0; i < patchObjects.length; i++) {

                try {
                    // The first patch that cannot be converted ends the whole check as FAILED,
                    // with the exception message as the detail.
                    inOneOffs[i] = patchObjects[i].toOneOffEntry(oracleHomePath);
                } catch (RuntimeException e) {
                    OLogger.printStackTrace(e);
                    resObj.addDetail(e.getMessage());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    return resObj;
                }
            }

            OneOffEntry[] installedOneOffs = new OneOffEntry[0];
            try {
                installedOneOffs = getInstalledOneOff(oracleHomePath);
            } catch (Throwable t) {
                buff = new StringBuffer("Throwable occurred: " + t.getMessage());
                OLogger.printlnOnLog(buff.toString());
                OLogger.debug(new StringBuffer(
                        "Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());

                // Failing to read the installed patches makes the prereq NOT_EXECUTED, not FAILED.
                // The Throwable is wrapped in a RuntimeException that keeps its stack trace, so
                // the detail is recorded as a RuntimeException.
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(re);
                return resObj;
            }

            boolean errorFlag = false;
            StringBuffer errorBuff = new StringBuffer();
            for (int oneOffIdx = 0; oneOffIdx < inOneOffs.length; oneOffIdx++) {
                // Check to see if the 1-off superceds and single
                boolean isSuperset = false;
                boolean isConflict = false;
                String patchType = inOneOffs[oneOffIdx].getPatchType();

                OLogger.println("Verifying if "
                        + "\""
                        + inOneOffs[oneOffIdx].getID()
                        + "\""
                        + " is a one-off superset...");

                // If the patch type is not Fusion, it is not a one-off
                // superset!
                if (!patchType.equals("snowball")) {
                    // Any patch type other than "snowball" fails this check. The inner comparison
                    // is not run for it.
                    errorFlag = true;
                    OLogger.printlnOnLogAndVerbose("Patch" + " \""
                            + inOneOffs[oneOffIdx].getID() + "\"" + " is not "
                            + "a " + "\"" + "Fusion Applications patch" + "\""
                            + ". This patch is not a one-off buster (superset).");
                    errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                } else {
                    // Get current one-off
                    OneOffEntry curOneOff = inOneOffs[oneOffIdx];

                    // Single loop over all the installed 1-offs
                    for (int j = 0; j < installedOneOffs.length; j++) {
                        String installedPatchType = installedOneOffs[j].getPatchType();
                        // Only installed patches of type "singleton" are compared. Other installed
                        // types never affect the outcome.
                        if (installedPatchType.equals("singleton")) {
                            // Get installed 1-offs that have patch types
                            // "singleton"

                            OneOffEntry consideredOneOff = installedOneOffs[j];

                            // Check if a Fusion Patch supercedes single patches
                            // or
                            // conflicts with single patches
                            String[] bugsFirstOneOff = curOneOff.getBugIDsFixed();
                            String[] bugsThatSuperset = new String[1];
                            String[] bugsThatConflict = new String[1];
                            String[] filesThatConflict = new String[1];
                            // Each installed singleton is compared on its own, as a one-element
                            // array.
                            OneOffEntry toPatch[] = new OneOffEntry[] { consideredOneOff };

                            // Initialize conflict handler
                            ConflictHandler conflictHandler = new ConflictHandler(
                                    true, true, true, true);

                            // Order matters: bug superset is tested first, then bug conflict, then
                            // generic file conflict. For a given installed patch only the first
                            // match is recorded, so a conflict is looked for only when that patch
                            // is not superseded.
                            try {
                                if (conflictHandler.isBugSuperset(toPatch,
                                        bugsFirstOneOff, bugsThatSuperset)) {
                                    isSuperset = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " supercedes "
                                            + "the "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                } else if (conflictHandler.isBugConflict(
                                        toPatch, bugsFirstOneOff,
                                        bugsThatConflict)) {
                                    isConflict = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " conflicts "
                                            + "with "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                } else if (conflictHandler.isGenericConflict(oracleHomePath,
                                        toPatch, curOneOff.getPatchActions(), filesThatConflict)) {
                                    isConflict = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " conflicts "
                                            + "with "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                }
                            } catch (Exception e) {
                                // An exception from any conflict test aborts the whole check as
                                // NOT_EXECUTED rather than FAILED, discarding results gathered so
                                // far.
                                OLogger.printStackTrace(e);
                                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                                resObj.addDetail(e.getMessage());
                                return resObj;
                            }
                        }// end if - patchType==singleton
                    }// end for - installedOneOffs

                    // Detect if it met both conditions
                    if (isSuperset && !isConflict) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is a "
                                + "one-off superset.");
                    }

                    // Conflict wins over superset. A patch that supersedes one singleton but
                    // conflicts with another is still reported as not a superset.
                    if (isConflict) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is " + "not a "
                                + "one-off superset as it has conflict(s) with "
                                + "singleton" + " patch(es).");
                        // Haven't tagged it as a superset as it
                        // conflicts, so mark it as an error as well as
                        // printing it out
                        errorFlag = true;
                        errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                    } else if (!isSuperset) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is not " + "a "
                                + "one-off superset as it does not supercede "
                                + "any " + "singleton" + " patch(es).");
                        errorFlag = true;
                        errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                    }
                }
            }

            // The failing IDs are space separated, for example "111 222 ".
            if (errorFlag) {
                buff = new StringBuffer(
                        "\nThe following patch(es) are not one-off superset(s).\n");
                buff.append(errorBuff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                resObj.addDetail("\nPlease refer log file for more details.");
            }

            // resObj is fresh, so this means no patch failed. An empty patchObjects array also
            // reaches here and passes.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                OLogger.println("All the given patch(es) are one-off superset(s).");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }

        } else {
            // A null patchObjects array fails the check. It is still passed to checkPatchingModel
            // first.
            resObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }
        return resObj;
    }

    public static PrereqResult checkSuppliedNodesApplicable(
            String oracleHomePath)
    {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkSuppliedNodesApplicable() -> checking the internal option -supplied_nodes...");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OPatchEnv.getUserSuppliedNodes();

        // An absent '-supplied_nodes' option is not an error. The check is just not run.
        if (!OPatchEnv.isUserSuppliedNodes()) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail("The option '-supplied_nodes' is not specified.");
            return resObj;
        }

        String sessionName = OPatchEnv.getSessionName();
        buff = new StringBuffer(" Current session name is ");
        buff.append(sessionName);
        OLogger.debug(buff);

        // we strictly only allow for apply session
        if (!("apply".equalsIgnoreCase(sessionName)) &&
                !("napply".equalsIgnoreCase(sessionName)) &&
                !("napply".equalsIgnoreCase(OPatchEnv.getUtilOption()))) {
            // The check passes when the session name is "apply" or "napply", or the util option is
            // "napply", all compared case-insensitively.
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("The option '-supplied_nodes' is only for apply session.");
            return resObj;
        }

        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

        return resObj;
    }

    /**
     * API is used to check if the patch can be applied on the specified Oracle
     * Home
     * 
     * @return PrereqResult - Indicates result of prerequisite check
     */
    public static PrereqResult checkApplicable(String oracleHomePath,
            PatchObject[] patchObjects)
    {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkApplicable() -> checking patching model...");
        OLogger.debug(buff);

        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,
                patchObjects);
        // Only FAILED stops here. A NOT_EXECUTED model result falls through, unlike in
        // checkOneOffSuperset, which returns on both.
        if (patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            return patchModelResObj;
        }

        PrereqResult resObj = new PrereqResult();

        buff = new StringBuffer(
                "PrereqAPI::checkApplicable() checking if each Component/Action is applicable or not");
        OLogger.debug(buff);

        boolean isStartOOP = false;
        String realOH = OPatchEnv.getOracleHome();
        // This local list shadows the class field of the same name, so the IDs gathered below stay
        // within this call.
        List<String> failedPatches = new ArrayList<String>();
        Set<String> allJars = getAllClasspathsAndDependencies(realOH);
        try {
            // The || operators bind tighter than ?:, so isRegenerationNeeded runs only when the
            // flow is not CAS_REPO, the run is next-gen and the session is not restarted. In every
            // other case isStartOOP starts as false.
            isStartOOP = PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) || !OPatchEnv.isNextGen() || OPatchEnv.isRestarted() ? false :
                    isRegenerationNeeded(realOH, patchObjects);
            if (isStartOOP)
            {
                OLogger.printlnOnLog(OLogger.INFO, "regeneration is needed, startOOP set to be true");
            }
        } catch (Exception e1)
        {
            OLogger.printlnOnLog(OLogger.WARNING, "Check if library regeneration is needed with error message:" + e1.getMessage());
            OLogger.printlnOnLog(OLogger.WARNING, "Start OOP to apply the patch.");
            // If the regeneration check throws, the patch is applied out of place anyway, so an
            // error here never skips the out-of-place start.
            isStartOOP = true;
        }
        // Loop over the all the patches
        for (int pIter = 0; pIter < patchObjects.length; pIter++) {

            // including the component for the patch
            Vector includedPatchComponents = new Vector();

            // Check if components are applicable
            try {
                // checkComponents fills includedPatchComponents, which the action loop below
                // relies on. A NOT_EXECUTED or FAILED result from it returns at once and skips the
                // remaining patches, unlike action failures, which are collected across all
                // patches.
                PrereqResult compResObj = checkComponents(oracleHomePath,
                        patchObjects[pIter], includedPatchComponents);
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    buff = new StringBuffer(
                            "Prereq checkComponents returned without execution. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());
                    return compResObj;
                }
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // The numbered error message is printed only when the session type is
                    // "prereq".
                    if (OPatchEnv.getSessionType().equalsIgnoreCase(
                            "prereq")) {
                        ZOPErrorMessage.printErrorMessage(45);
                    }
                    buff = new StringBuffer("Prereq checkComponents failed. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());
                    // continue on prereq failure
                    OUSession.addPrereqResultForPatchesToReport(
                            patchObjects[pIter].getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                            compResObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    return compResObj;
                }

                // if all of the components are applicable, we need to check
                // whether patch level checks for symbol components are OK too
                // checkPatchActionsForSymbolComponent supports checking
                // for individual patches which you want to overlay
                compResObj = PrereqAPI
                        .checkPatchActionsForSymbolComponent(oracleHomePath,
                                new PatchObject[] { patchObjects[pIter] });

                if (compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    buff = new StringBuffer(
                            "Prereq checkPatchActionsForSymbolComponent returned without execution. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());

                    return compResObj;
                }
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // continue on prereq failure
                    OUSession.addPrereqResultForPatchesToReport(
                            patchObjects[pIter].getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                            compResObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);

                    return compResObj;
                }

            } catch (NoOpPatchException e) {
                // no-op patch
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail("Patch " + "\""
                        + patchObjects[pIter].getPatchID() + "\""
                        + " is a no-op patch.");
                // continue on prereq failure
                OUSession.addPrereqResultForPatchesToReport(
                        patchObjects[pIter].getPatchID(),
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);

                return resObj;
            }

            buff = new StringBuffer("\nThe patch components are applicable.");
            buff.append("\nProceeding for the patch actions checks.");
            OLogger.verbose(OPatchSession.PREREQ, buff);

            String patchLocation = patchObjects[pIter].getPatchLocation();
            PatchAction[] includedPatchActions = new PatchAction[0];
            // Non-applicable actions from all components of this patch are gathered and reported
            // together.
            ArrayList nonApplicableActions = new ArrayList();

            // Get patch actions and check if they are applicable
            for (int i = 0; i < includedPatchComponents.size(); i++) {
                PatchComponent pc = (PatchComponent) includedPatchComponents.elementAt(i);
                includedPatchActions = patchObjects[pIter].getPatchActionsForComponent(pc);

                for (int j = 0; j < includedPatchActions.length; j++) {
                    PatchAction pa = includedPatchActions[j];

                    // Only actions implementing Applicable are tested. Any other action counts as
                    // applicable.
                    if (pa instanceof Applicable) {
                        Applicable ap = (Applicable) pa;
                        boolean actionApplicable = ap.applicable(
                                oracleHomePath, patchLocation);
                        if (!actionApplicable) {
                            nonApplicableActions.add(ap);
                        }
                    }
                    // merge the OOPStatus with what we have for isStartOOP.
                    isStartOOP = isStartOOP ? true: checkWhetherStartOOP(pa, realOH, allJars);
                    // The OOP status is recorded in the environment at most once per run, and
                    // never for a restarted session.
                    if (isStartOOP && !OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted())
                    {
                       if (OPatchEnv.getOOPStartMode() == "")
                       {
                         OPatchEnv.setOOPStartMode("OOP_prereq");
                       }
                       OPatchEnv.setOOPStatus(true);
                    }

                }// end all the included actions for the component

            }// end included components

            // A non-applicable action does not stop the loop. Details accumulate in the shared
            // resObj, and the next patch is still checked.
            if (nonApplicableActions.size() > 0) {
                buff = new StringBuffer("\nPatch " + patchObjects[pIter].getPatchID() + ":\n");
                for (int i = 0; i < nonApplicableActions.size(); i++) {
                    Object obj = nonApplicableActions.get(i);

                    if (obj instanceof Applicable) {
                        Applicable ap = (Applicable) obj;
                        String owningComp = "";
                        // The owning component description stays empty for an entry that is not a
                        // PatchAction.
                        if (obj instanceof PatchAction) {
                            PatchAction pa = (PatchAction) obj;
                            owningComp = pa.getOwningComponentDesc();
                        }
                        String desc = ap.getApplicableDesc(oracleHomePath,
                                owningComp);
                        buff.append(desc);
                        buff.append("\n");
                    }// end if
                }// end for
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(patchObjects[pIter].getPatchID());

                if (OPatchEnv.getSessionType().equalsIgnoreCase(
                        "prereq")) {
                    ZOPErrorMessage.printErrorMessage(46);
                }
                OLogger.printlnOnLog(buff.toString());

            }// end if

            if (patchObjects[pIter].isOnlinePatch()) {
                for (int i = 0; i < includedPatchComponents.size(); i++) {
                    PatchComponent pc = (PatchComponent) includedPatchComponents.elementAt(i);
                    String pCompVersion = pc.getVersion();
                    if (pCompVersion.startsWith("11")) {
                        // 11g component version
                        if (pCompVersion.startsWith("11.1") && OPatchEnv.isWindows()) {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            resObj.addDetail("Online Patches for Windows cannot support"
                                    + " the component version specified in patch metadata.\n");
                            failedPatches.add(patchObjects[pIter].getPatchID());
                            continue;
                        }
                        continue;
                    } else if (pCompVersion.startsWith("10")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        resObj.addDetail("Online Patches cannot support"
                                + " the component version specified in patch metadata.\n");
                        failedPatches.add(patchObjects[pIter].getPatchID());
                    }
                }// end for - included components
            }// end if - online patch

        }// end - # of patches

        // PASSED only if no patch set FAILED. An empty patchObjects array also ends here as
        // PASSED, but a null one throws at the loop.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the patches components, actions are applicable.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkApplicable Passed"));
        } else {
            // continue on prereq failure
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : failedPatches) {
                    OUSession.addPrereqResultForPatchesToReport(patchId,
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * This method checks whether an patch is auto rollbackable or not. In some
     * cases, patch may not be rollbackable.
     * 
     * @return PrereqResult - Indicating the result of prereq check.
     */
    public static PrereqResult checkAutoRollbackablePatch(
            String oracleHomePath, PatchObject[] patchObjects)
    {

        PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkAutoRollbackablePatch()");
        OLogger.debug(buff);

        boolean notRollbackable = false;
        // Loop over the all the specified patches and check
        // whether patch is autoRollbackable
        List arrCannotAutoRollbackOneOffs = new ArrayList();
        for (int rbIter = 0; rbIter < patchObjects.length; rbIter++) {

            // A patch is listed if it either cannot be auto rolled back or is not rollbackable at
            // all.
            if (patchObjects[rbIter].isCannotAutoRollback()
                    || patchObjects[rbIter].isNotRollBackable()) {
                arrCannotAutoRollbackOneOffs.add(patchObjects[rbIter].getPatchID());
                if (patchObjects[rbIter].isNotRollBackable()) {
                    notRollbackable = true;
                }
            }
        }// end for - no. of patchObjects in input.
        if (arrCannotAutoRollbackOneOffs.size() > 0) {
            // The IDs are comma-joined with no trailing comma, for example "111,222".
            String r_patchIDs = "";
            for (int cannotRbIter = 0; cannotRbIter < arrCannotAutoRollbackOneOffs.size(); cannotRbIter++) {
                r_patchIDs += arrCannotAutoRollbackOneOffs.get(cannotRbIter);
                if (cannotRbIter != (arrCannotAutoRollbackOneOffs.size() - 1)) {
                    // i.e. not the last patch id
                    r_patchIDs += ",";
                }
            }
            // A single patch that is not rollbackable at all switches the message for the whole
            // list, even if the others are only not auto-rollbackable.
            if (notRollbackable) {
                resObj.addDetail(OLogger.getString("OUI-67741",
                        new Object[] { r_patchIDs }));
            } else {
                resObj.addDetail(OLogger.getString("OUI-67716",
                        new Object[] { r_patchIDs }));
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }

        // With no listed patches, including an empty input array, the result is PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the specified patches can be auto rolled back.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer(
                    "Prereq checkAutoRollbackablePatch Passed"));
        }

        return resObj;
    }

    /**
     * This method checks whether an patch is rollbackable or not. In some
     * cases, patch may not be rollbackable.
     * 
     * @return PrereqResult - Indicating the result of prereq check.
     */
    public static PrereqResult checkNotRollbackable(String oracleHomePath,
            PatchObject[] patchObjects)
    {

        PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkNotRollbackablePatch()");
        OLogger.debug(buff);

        // Loop over the all the specified patches and check
        // whether patch is rollbackable
        List<String> arrCannotRollbackOneOffs = new ArrayList<String>();
        for (int rbIter = 0; rbIter < patchObjects.length; rbIter++) {

            // Only isNotRollBackable counts here. Patches that merely cannot be auto rolled back
            // pass this check.
            if (patchObjects[rbIter].isNotRollBackable()) {
                arrCannotRollbackOneOffs.add(patchObjects[rbIter].getPatchID());
            }
        }// end for - no. of patchObjects in input.

        if (arrCannotRollbackOneOffs.size() > 0) {
            String r_patchIDs = "";
            for (int cannotRbIter = 0; cannotRbIter < arrCannotRollbackOneOffs.size(); cannotRbIter++) {
                r_patchIDs += arrCannotRollbackOneOffs.get(cannotRbIter);
                if (cannotRbIter != (arrCannotRollbackOneOffs.size() - 1)) {
                    // i.e. not the last patch id
                    r_patchIDs += ",";
                }
            }
            resObj.addDetail(OLogger.getString("OUI-67741",
                    new Object[] { r_patchIDs }));
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the specified patches can be rolled back.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkNotRollbackable Passed"));
        } else {
            // continue on prereq failure
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                // Each patch that is not rollbackable gets its own report entry, and all of them
                // share this resObj.
                for (String patchId : arrCannotRollbackOneOffs) {
                    OUSession.addPrereqResultForPatchesToReport(patchId,
                            OPatchPatchPrereq.CHECK_ROLLBACKABLE, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * Decides whether the given patches can be rolled back from the home. Returns NOT_EXECUTED
     * with unarchive steps if any patch is archived, the Fusion Apps or not-rollbackable result
     * when those fail, FAILED when a patch has a non-rollbackable action or a CUP metadata error,
     * and PASSED otherwise. May switch on out-of-process patching as a side effect.
     */
    public static PrereqResult checkRollbackable(String oracleHomePath, PatchObject[] patchObjects) {
        // Archived patches must be unarchived before they can be rolled back
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS) && isPatchArchiveFilePresent(oracleHomePath)) {
            PatchArchiver patchArchiver = new PatchArchiver();
            ArrayList<String> archivedPatches = patchArchiver.isPatchArchived(oracleHomePath, patchObjects);
            // Any non-null list is treated as archived patches being present.
            if (archivedPatches != null) {
                StringBuilder patchList = new StringBuilder();
                // Joins IDs with commas and no trailing comma, e.g. 111 and 222 give "111,222".
                ListIterator<String> listItr = archivedPatches.listIterator();
                while (listItr.hasNext()) {
                    patchList.append(listItr.next());
                    if (listItr.hasNext()) {
                        patchList.append(",");
                    }
                }
                PrereqResult resObj = new PrereqResult();
                // NOT_EXECUTED skips every rollbackable check below; the details carry the
                // unarchive steps.
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                StringBuilder opatch_loc = new StringBuilder();
                opatch_loc.append(oracleHomePath).append(File.separator).append("OPatch").append(File.separator)
                        .append("opatch");
                String step2Command;
                // The rerun command is shown only when the original command line is known and
                // non-empty.
                if (OPatchEnv.getOriginalCommand() != null && OPatchEnv.getOriginalCommand().length() > 0) {
                    step2Command = "Step 2 : Resume/Rerun current Opatch operation: " + opatch_loc + " "
                            + OPatchEnv.getOriginalCommand();
                } else {
                    step2Command = "Step 2 : Resume/Rerun current Opatch operation";
                }
                Vector<String> details = new Vector<>();
                details.add("***************************************************\n");
                details.add("Following patches are archived:\n");
                details.add(patchList.toString() + "\n");
                details.add("Please follow the instructions below to unarchive the patches before proceeding with current Opatch operation (as "
                        + oracleHomePath + " owner).\n");
                details.add("Step 1: " + opatch_loc + " util unarchive -patches " + patchList.toString() + "\n");
                details.add(step2Command + "\n");
                details.add("***************************************************\n");
                resObj.setResultDetails(details);
                return resObj;
            }
            OLogger.printlnOnLog(OLogger.INFO, "Patches are not archived.");
        }
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRollbackable()");
        OLogger.debug(buff);
        PrereqResult fAppsResObj = checkRollbackableForFusionApps(oracleHomePath, patchObjects);
        // The per-patch checks run only when the Fusion Apps check neither failed nor was not
        // executed; otherwise its result is returned as is.
        if (fAppsResObj.getResult() != PrereqResult.ExecuteStatus.FAILED
                && fAppsResObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            // A failing not-rollbackable check ends the method before any per-patch analysis.
            PrereqResult notRollbackCheck = checkNotRollbackable(oracleHomePath, patchObjects);
            if (notRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                return notRollbackCheck;
            }
            boolean isStartOOP = false;
            String realOH = OPatchEnv.getOracleHome();
            // This local list hides the static field of the same name, so only patches that fail
            // in this call are reported.
            List<String> failedPatches = new ArrayList<>();
            Set<String> allJars = getAllClasspathsAndDependencies(realOH);
            try {
                // Regeneration is only checked outside the CAS repository flow, on next-gen homes,
                // and on a first, non-restarted run; otherwise OOP starts false.
                isStartOOP = !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) && OPatchEnv.isNextGen()
                        && !OPatchEnv.isRestarted() ? isRegenerationNeeded(realOH, patchObjects) : false;
                if (isStartOOP) {
                    OLogger.printlnOnLog(OLogger.INFO, "regeneration is needed, startOOP set to be true");
                }
            } catch (Exception e1) {
                OLogger.printlnOnLog(OLogger.WARNING,
                        "Check if library regeneration is needed with error message:" + e1.getMessage());
                OLogger.printlnOnLog(OLogger.WARNING, "Start OOP to apply the patch.");
                isStartOOP = true;
            }
            for (int pobjIter = 0; pobjIter < patchObjects.length; pobjIter++) {
                buff = new StringBuffer("\nPatch " + patchObjects[pobjIter].getPatchID() + ":\n");
                Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
                if (OPatchEnv.isNextGen()) {
                    try {
                        IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
                        analyzed = readServices.analyzePatchComponents(patchObjects[pobjIter], true);
                    } catch (Throwable e) {
                        // An analysis failure returns NOT_EXECUTED at once, replacing a FAILED
                        // status from earlier patches, and the remaining patches are not checked.
                        resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                        Vector<String> details = new Vector<>();
                        details.add("Patch components cannot be analyzed " + e.getMessage());
                        OLogger.justlog(OLogger.SEVERE, "Patch components cannot be analyzed " + e.getMessage());
                        OLogger.printStackTrace(e);
                        resObj.setResultDetails(details);
                        return resObj;
                    }
                }
                PatchComponent[] includedPatchComponents = patchObjects[pobjIter].getIncludedPatchComponents();
                PatchAction[] includedPatchActions = new PatchAction[0];
                ArrayList nonRollbackableActions = new ArrayList<>();
                String cookedPatchID = patchObjects[pobjIter].getCookedPatchID();
                for (int i = 0; i < includedPatchComponents.length; i++) {
                    nonRollbackableActions = new ArrayList<>();
                    PatchComponent pc = includedPatchComponents[i];
                    // Components the analysis marks as needing no processing are excluded and
                    // their actions are not checked for rollbackability.
                    if (OPatchEnv.isNextGen() && analyzed != null
                            && analyzed.get(pc).getResult().isProcessingNotRequired()) {
                        pc.setExcluded();
                    } else {
                        includedPatchActions = patchObjects[pobjIter].getPatchActionsForComponent(pc);
                        for (int j = 0; j < includedPatchActions.length; j++) {
                            PatchAction pa = includedPatchActions[j];
                            if (pa instanceof Rollbackable) {
                                Rollbackable rp = (Rollbackable) pa;
                                boolean actionRollbackable = rp.rollbackable(oracleHomePath, cookedPatchID);
                                if (!actionRollbackable) {
                                    nonRollbackableActions.add(rp);
                                    String owningComp = pa.getOwningComponentDesc();
                                    String desc = rp.getRollbackableDesc(oracleHomePath, owningComp);
                                    buff.append(desc);
                                    buff.append("\n");
                                }
                            }
                            // Once out-of-process patching is chosen it stays chosen, and
                            // checkWhetherStartOOP is no longer called for later actions.
                            isStartOOP = isStartOOP ? true : checkWhetherStartOOP(pa, realOH, allJars);
                            // OOP is switched on at most once per run and never in a restarted
                            // run; the start mode is set only when none is recorded yet.
                            if (isStartOOP && !OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()) {
                                if ("".equals(OPatchEnv.getOOPStartMode())) {
                                    OPatchEnv.setOOPStartMode("OOP_prereq");
                                }
                                OPatchEnv.setOOPStatus(true);
                            }
                        }
                    }
                }
                boolean cupComponentError = false;
                // The analysis map can hold CUP components beyond the included ones; only when it
                // is larger are their metadata errors looked for, and any such error fails the
                // patch.
                if (OPatchEnv.isCUP2Supported() && analyzed != null && analyzed.size() > includedPatchComponents.length) {
                    for (PatchComponent pc : analyzed.keySet()) {
                        if (pc instanceof CUPPatchComponent) {
                            PatchComponentCheckResult result = analyzed.get(pc);
                            if (result.getResult().isMetaDataError()) {
                                cupComponentError = true;
                                buff.append(result.getDetails());
                            }
                        }
                    }
                }
                if (nonRollbackableActions.size() <= 0 && !cupComponentError) {
                    // The buffer is rebuilt so a passing patch logs only the success line, not the
                    // accumulated descriptions.
                    buff = new StringBuffer("\nPatch " + patchObjects[pobjIter].getPatchID() + ":\n");
                    buff.append("All the actions are rollbackable.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                } else {
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(patchObjects[pobjIter].getPatchID());
                    OLogger.printlnOnLog(buff.toString());
                }
            }
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("\nAll the specified patches can be rolled back.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                OLogger.debug(new StringBuffer("Prereq checkRollbackable Passed"));
            } else {
                // The error message is printed only in a prereq session.
                if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                    ZOPErrorMessage.printErrorMessage(42);
                }
                // Per-patch report entries are added only when the run continues past prereq
                // failures.
                if (OPatchEnv.isContinueOnPrereqFailure()) {
                    for (String patchId : failedPatches) {
                        OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }
            return resObj;
        }
        return fAppsResObj;
    }

    /**
     * Fails when oradim lists a RUNNING service whose image path lies under the home. Passes
     * without checking in the CAS repository flow and on non-Windows systems; returns NOT_EXECUTED
     * when oradim.exe is missing or cannot be run.
     */
    public static PrereqResult checkActiveServices(String oracleHomePath) {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkActiveServices()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            buff = new StringBuffer("Env is casrepo enabled, skipping prereq checkActiveServices");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        if (!OPatchEnv.isWindows()) {
            buff = new StringBuffer("OS is not Windows, skipping prereq checkActiveServices");
            OLogger.log(OLogger.INFO, buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        StringBuffer execPath = new StringBuffer(oracleHomePath);
        execPath.append(File.separator);
        execPath.append("bin");
        execPath.append(File.separator);
        execPath.append("oradim.exe");
        Path execFile = WrapperFactory.getNioServiceWrapper().getPath(execPath.toString());
        // A missing oradim.exe is not a failure; the check is reported as not run.
        if (!Files.exists(execFile)) {
            buff = new StringBuffer("Executable \"");
            buff.append(execPath.toString());
            buff.append("\" was not found in the Oracle Home, so not checking for active services.");
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        SystemCall.ExecReturn ret = null;
        String[] systemCommand = new String[1];
        buff = new StringBuffer(execPath.toString());
        buff.append(" -ex services enum with image ");
        systemCommand[0] = buff.toString();
        buff = new StringBuffer("PrereqAPI::checkActiveServices() command to check for active services in");
        buff.append(systemCommand[0]);
        OLogger.debug(buff);
        String runDir = execFile.getParent().toString();
        buff = new StringBuffer("Invoking \"");
        buff.append(execPath);
        buff.append("\" to find active services");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        String[] envp = new String[1];
        // The child process sees ORACLE_HOME as the home being checked.
        envp[0] = "ORACLE_HOME=" + oracleHomePath;
        StringBuffer ts = new StringBuffer("Start oradim command ");
        ts.append(systemCommand[0]);
        ts.append(" at ");
        OLogger.logTime(ts);
        ret = SystemCall.runtimeExec(systemCommand, envp, runDir);
        ts = new StringBuffer("Finish oradim command ");
        ts.append(systemCommand[0]);
        ts.append(" at ");
        OLogger.logTime(ts);
        buff = new StringBuffer(ret.toString());
        OLogger.debug(buff);
        if (!ret.isOK()) {
            String eMesg = ret.getErrorMessage();
            buff = new StringBuffer("Failed to execute the command.\n");
            buff.append(eMesg);
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        String nMesg = ret.getNormalMessage();
        // Empty oradim output counts as no running services and passes.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        if (nMesg != null && !nMesg.equals("")) {
            // Each line holds: status, service name, image path
            String[] nMesgLines = nMesg.split("[\n\r]");
            for (int nIndex = 0; nIndex < nMesgLines.length; nIndex++) {
                String[] lineData = nMesgLines[nIndex].split("[ \t\n\f\r]+");
                if (lineData.length < 3) {
                    continue;
                }
                // Both sides are lower-cased, so the prefix match ignores case: home C:\app\db
                // matches image c:\APP\DB\bin\oracle.exe.
                String lowerCaseOH = oracleHomePath.toLowerCase();
                String column1 = lineData[0];
                String column2 = lineData[1];
                String column3 = lineData[2].toLowerCase();
                if (column1.compareToIgnoreCase("RUNNING") == 0 && column3.startsWith(lowerCaseOH)) {
                    // The header and the report entries are added only for the first running
                    // service; each further one only appends its name.
                    if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        resObj.addDetail("The following services are active:\n");
                        if (OPatchEnv.isContinueOnPrereqFailure()) {
                            for (String patchId : getPatchesToApplyList()) {
                                OUSession.addPrereqResultForPatchesToReport(patchId,
                                        OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME, resObj,
                                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                            }
                        }
                    }
                    resObj.addDetail(column2 + "\n");
                }
            }
        }
        return resObj;
    }

    /**
     * Checks whether files and executables the patch touches are in use. On Windows both touched
     * files and executables are checked; elsewhere only executables. Skipped when ignorePrereq
     * names this check. Active items used by OPatch itself may lead to out-of-process patching
     * instead of a failure.
     */
    public static PrereqResult checkActiveFilesAndExecutables(String oracleHomePath, PatchObject pObj) {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkActiveFilesAndExecutables()");
        OLogger.debug(buff);
        // The ignore option is compared with this check's name regardless of case; a skip is still
        // recorded in the report.
        if (OPatchEnv.isignorePrereqSpecified() && OPatchEnv.getignorePrereq()
                .equalsIgnoreCase(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES.toString())) {
            OLogger.printlnOnLog("PREREQ : " + OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES
                    + " has been skipped");
            resObj.setResult(PrereqResult.ExecuteStatus.SKIP);
            resObj.addDetail(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES + " has been skipped");
            OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                    OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            return resObj;
        }
        String[] activeExec = new String[0];
        ArrayList<String> opatchActiveFiles = new ArrayList<>();
        ArrayList<String> nonOpatchActFiles = new ArrayList<>();
        ArrayList<String> opatchActiveExecs = new ArrayList<>();
        ArrayList<String> nonOpatchActExecs = new ArrayList<>();
        if (OPatchEnv.isWindows()) {
            String[] activeFiles = new String[0];
            Set<String> allJars = getAllClasspathsAndDependencies(OPatchEnv.getOracleHome());
            try {
                buff = new StringBuffer("\nChecking if the files to be patched are active...");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                String[][] filesTouched = oneOff.getFilesTouched(oracleHomePath);
                activeFiles = getActiveFiles(filesTouched);
                String[] executables = pObj.getExecutables(oracleHomePath);
                activeExec = getActiveExecutables(executables);
                if (activeFiles.length > 0) {
                    StringBuffer tmpNoF = new StringBuffer("\nFollowing active files/executables/libs are used by ORACLE_HOME :"
                            + oracleHomePath + "\n");
                    StringBuffer tmpOF = new StringBuffer("\n");
                    for (int i = 0; i < activeFiles.length; i++) {
                        // Active files belonging to OPatch's own classpath jars are listed but do
                        // not fail the check; any other active file does.
                        if (checkWhetherActionfileInJarList(activeFiles[i], allJars)) {
                            opatchActiveFiles.add(activeFiles[i]);
                            tmpOF.append(activeFiles[i]);
                        } else {
                            nonOpatchActFiles.add(activeFiles[i]);
                            tmpNoF.append(activeFiles[i]);
                        }
                        // Every entry except the last is followed by a newline in both lists.
                        if (i + 1 != activeFiles.length) {
                            tmpNoF.append("\n");
                            tmpOF.append("\n");
                        }
                    }
                    if (!nonOpatchActFiles.isEmpty()) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    }
                    resObj.addDetail(tmpNoF.toString() + tmpOF.toString());
                    OLogger.printlnOnLog(tmpNoF.toString() + tmpOF.toString());
                } else {
                    buff = new StringBuffer("\nThere are no active files.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                }
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
        } else {
            try {
                buff = new StringBuffer("\nInvoking fuser on the executable list...");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                String[] executables = pObj.getExecutables(oracleHomePath);
                activeExec = getActiveExecutables(executables);
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
        }
        if (activeExec.length > 0) {
            StringBuffer tmpNoE = new StringBuffer("\n\nFollowing active files/executables/libs are used by ORACLE_HOME :"
                    + oracleHomePath + "\n");
            StringBuffer tmpOE = new StringBuffer("\n");
            try {
                for (int i = 0; i < activeExec.length; i++) {
                    if (isActiveFileUsedByOPatch(activeExec[i])) {
                        opatchActiveExecs.add(activeExec[i]);
                        tmpOE.append(activeExec[i]);
                    } else {
                        // Non-OPatch active executables are registered with BusyFileProcessor.
                        BusyFileProcessor.getActiveExecutables().add(activeExec[i]);
                        nonOpatchActExecs.add(activeExec[i]);
                        tmpNoE.append(activeExec[i]);
                    }
                    if (i + 1 != activeExec.length) {
                        tmpNoE.append("\n");
                        tmpOE.append("\n");
                    }
                }
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
            // A failure from the Windows active-file check is kept; the executable outcome below
            // applies only when that check did not fail.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                // When every busy executable is outside OPatch and busy-file patching is on, the
                // check passes; those files were registered with BusyFileProcessor above.
                if (!nonOpatchActExecs.isEmpty() && BusyFileProcessor.isFileBusyPatching()
                        && opatchActiveExecs.isEmpty()) {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                } else if (!OPatchEnv.isOPatchSDKMode() && OLogger.isOPatchCmdLineMode() && (nonOpatchActExecs.isEmpty()
                        && !opatchActiveExecs.isEmpty() || !nonOpatchActExecs.isEmpty()
                        && BusyFileProcessor.isFileBusyPatching() && !opatchActiveExecs.isEmpty())) {
                    // Files held by OPatch itself are patched out of process
                    if (!OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()) {
                        if ("".equals(OPatchEnv.getOOPStartMode())) {
                            OPatchEnv.setOOPStartMode("OOP_prereq");
                        }
                        OPatchEnv.setOOPStatus(true);
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    } else if (OPatchEnv.getOOPStatus() && OPatchEnv.isRestarted()) {
                        String errorMsg = "OOP is already in use.";
                        resObj.addDetail(errorMsg);
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff = new StringBuffer(errorMsg);
                        OLogger.verbose(OPatchSession.PREREQ, buff);
                    } else {
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                } else {
                    // Any other mix fails, for example non-OPatch executables while busy-file
                    // patching is off.
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                }
            }
            resObj.addDetail(tmpNoE.toString() + tmpOE.toString());
            OLogger.printlnOnLog(tmpNoE.toString() + tmpOE.toString());
        } else {
            buff = new StringBuffer("\nThere are no active executables.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
        }
        // Anything short of FAILED, including an untouched result when nothing is active, ends as
        // PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkActiveFilesAndExecutables Passed"));
        } else {
            OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                    OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                    OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                        OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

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

  /**
   *  Returns the detailed result of conflicts among the given patches:
   *  every pair of patches in the input list is compared and the kind
   *  of relationship (identical, superset, subset, bug conflict or
   *  generic conflict) is recorded in a matrix. The lists of
   *  non-conflicting and conflicting patches are taken from
   *  checkConflictAmongPatches_backup.
   *
   *  Relationships among the patches can be of following types :
   *
   *  1. Super-Set super-Set is determined based on the bug numbers
   *     fixed. If all the bugs fixed by one patch are available in
   *     other patch, later is superset of the former.
   *     e.g. 1232121 is superset of 1232120 if bug-list of 1232121
   *     contains bug-list of 1232120
   *
   *  2. Subset Subset is determined based on the bug numbers fixed
   *     (same as above).
   *     e.g. 1232120 is subset of 1232121 if bug-list of 1232120 is
   *     contained in bug-list of 1232121
   *
   *  3. Conflict - bug conflict or generic (file) conflict between
   *     the two patches.
   *
   *  Overlay patches are not compared with the patches they overlay.
   */
  public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail_backup(String
    oracleHomePath, OneOffEntry[] oneOffEntry)
  {
    // The square matrix has one row and one column per input patch, in input order.
    ConflictMatrixOutput resObj = new ConflictMatrixOutput(
      oneOffEntry.length, oneOffEntry.length);

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkConflictAmongPatchesWithDetail()");
    OLogger.debug(buff);

    /* call the simplified api */
    ConflictOutput simpleResult = checkConflictAmongPatches_backup(
      oracleHomePath, oneOffEntry);

    /* copy data from simple result to detailed result */
    resObj.setListOfPatchesToBeMerged(
      simpleResult.getListOfPatchesToBeMerged());
    // The lists come from the simple check unchanged; the matrix adds only the per-pair detail.
    resObj.setListOfPatchesThatCanGoNow(
      simpleResult.getListOfPatchesThatCanGoNow());
    resObj.setListOfPatchesNotNeeded(
      simpleResult.getListOfPatchesNotNeeded());
    resObj.setListOfPatchesThatNeedToBeRollback(
      simpleResult.getListOfPatchesThatNeedToBeRollback());

    OneOffEntry newElement = null;

    String[] filesThatConflict = null;
    String[] bugsThatSuperset = null;
    String[] bugsThatConflict = null;
    String[] bugsThatSubset = null;

    OneOffEntry[] ckList = null;

    ConflictHandler conflictHandler = new ConflictHandler(true, true,
      true, true);

    boolean superset = false;
    boolean conflict = false;

    // Holds every row patch that is a subset of at least one other patch. In a prereq session, if
    // every input patch lands here the result is FAILED even with nothing to merge.
    ArrayList subsetPatches = new ArrayList();

     //  iterator over the list to check for conflicts
      for(int i =0; i<oneOffEntry.length; i++) {
        newElement = oneOffEntry[i];
        buff = new StringBuffer("Checking conflicts for patch : ");
        buff.append(newElement.getID());
        OLogger.printlnOnLog(buff.toString());

        for (int j=0; j<oneOffEntry.length; j++) {
          // This array will hold the elements that can be compared
          // with the given list at a time (i.e. 1 at a time).
          ckList = new OneOffEntry[1];
          filesThatConflict = new String[1];
          bugsThatSuperset = new String[1];
          bugsThatConflict = new String[1];
          bugsThatSubset = new String[1];

          ckList[0] = oneOffEntry[j];
          String[] bugsToFix  = newElement.getBugIDsFixed();

          resObj.setColumnPatchID(i, j, oneOffEntry[j].getID());
          resObj.setRowPatchID(i, j, newElement.getID());

          // This also matches the diagonal i == j, so every diagonal cell is IDENTICAL_PATCH, as
          // is any duplicate entry in the input.
          if(oneOffEntry[i].equals(oneOffEntry[j])) {
            // identical patch
            resObj.setConflictType(i, j,
              ConflictMatrixOutput.ConflictType.IDENTICAL_PATCH);
            continue;
          }
          // Overlay is checked in both directions. For such a pair the cell keeps only the row and
          // column IDs and gets no conflict type.
          if (isOverLayOneOffs(oracleHomePath, newElement, oneOffEntry[j])
            || isOverLayOneOffs(oracleHomePath, oneOffEntry[j], newElement)){
            // one is overlay patch of other, do not add superset, conflict
            // or subset entry in result array
            continue;
          }

          try {

            // The order of the tests matters: superset, then subset, then bug conflict, and
            // generic conflict only when there is no bug conflict. A bug conflict that Rules says
            // to ignore is therefore never checked for a file conflict.
            if (!conflictHandler.isBugSuperset(ckList, bugsToFix,
              bugsThatSuperset)) {
              if (!conflictHandler.isBugSubset(ckList, bugsToFix,
                bugsThatSubset)) {
                if (conflictHandler.isBugConflict(ckList, bugsToFix,
                  bugsThatConflict)){
                  if(Rules.shouldErrorOnConflictAmongPatches(newElement,
                    oneOffEntry[j], oracleHomePath)) {
                    // The handler leaves a trailing ", ", which is removed before splitting. For
                    // example, "101, 102, " becomes "101, 102", then ["101", " 102"]; items after
                    // the first keep a leading space.
                    if (bugsThatConflict[0].endsWith(", ")) {
                       bugsThatConflict[0] =  bugsThatConflict[0].substring(0,
                         bugsThatConflict[0].length() - 2); //length of ", "
                    }
                    String[] bugsThatConflictList =
                      bugsThatConflict[0].split(",");
                    resObj.add(i, j, bugsThatConflictList,
                      ConflictMatrixOutput.ConflictType.BUG_CONFLICT);
                    buff = new StringBuffer("Patch ");
                    buff.append(newElement.getID());
                    buff.append(" has Bug Conflict with ");
                    buff.append(oneOffEntry[j].getID());
                    buff.append(". Conflicting bugs are :\n");
                    for(int k=0; k<bugsThatConflictList.length; k++) {
                      buff.append(bugsThatConflictList[k]).append(" ");
                    }
                    OLogger.printlnOnLog(buff.toString());
                    conflict = true;
                  }
                } else {
                  if (conflictHandler.isGenericConflict(oracleHomePath,
                    ckList, newElement.getPatchActions(), filesThatConflict)){
                    if (Rules.shouldErrorOnConflictAmongPatches(newElement,
                      oneOffEntry[j], oracleHomePath)) {
                      String[] filesThatConflictList = filesThatConflict[0].split(",");
                      resObj.add(i, j, filesThatConflictList,
                        ConflictMatrixOutput.ConflictType.GENERIC_CONFLICT);
                      buff = new StringBuffer("Patch ");
                      buff.append(newElement.getID());
                      buff.append(" has Generic Conflict with ");
                      buff.append(oneOffEntry[j].getID());
                      buff.append(". Conflicting files are :\n");
                      for(int k=0; k<filesThatConflictList.length; k++) {
                        buff.append(filesThatConflictList[k]).append("\n");
                      }
                      OLogger.printlnOnLog(buff.toString());
                      conflict = true;
                    }
                  }
                }
              } else {
                if (bugsThatSubset[0].endsWith(", ")) {
                  bugsThatSubset[0] = bugsThatSubset[0].substring(
                    0, bugsThatSubset[0].length() -2); // length of ', '
                }
                bugsThatSubset[0].split(",");

                resObj.add(i, j, bugsThatSubset,
                  ConflictMatrixOutput.ConflictType.BUG_SUBSET);
                buff = new StringBuffer("Patch ");
                buff.append(newElement.getID());
                buff.append(" is Subset of ");
                buff.append(oneOffEntry[j].getID());
                OLogger.printlnOnLog(buff.toString());
                if(!subsetPatches.contains(oneOffEntry[i])) {
                  subsetPatches.add(oneOffEntry[i]);
                }
                continue;
              }
            } else {
              if(Rules.shouldErrorOnConflictAmongPatches(newElement,
                oneOffEntry[j], oracleHomePath)) {
                if (bugsThatSuperset[0].endsWith(", ")) {
                  bugsThatSuperset[0] = bugsThatSuperset[0].substring(
                    0, bugsThatSuperset[0].length() -2); // length of ', '
                }
                bugsThatSuperset[0].split(",");
                resObj.add(i, j, bugsThatSuperset,
                  ConflictMatrixOutput.ConflictType.BUG_SUPERSET);
                buff = new StringBuffer("Patch ");
                buff.append(newElement.getID());
                buff.append(" is Superset of ");
                buff.append(oneOffEntry[j].getID());
                OLogger.printlnOnLog(buff.toString());
                superset = true;
              }
            }
          } catch (BugSupersetException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugSupersetException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (BugSubsetException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugSubsetException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (BugConflictException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugConflictException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (GenericConflictException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("GenericConflictException occurred : "
              + e.getMessage());
            return(resObj);
          }
        }
      }
    // set the result object
    if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
      OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();

      if(conflictList== null || conflictList.length == 0) {
        if (subsetPatches.size() == oneOffEntry.length) {
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        } else {
          if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
          }
        }
      }
      else {
        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
      }
    }
    // Any result other than FAILED becomes PASSED here, including a NOT_EXECUTED one. Outside a
    // prereq session this method never sets FAILED itself.
    if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
      buff = new StringBuffer("\nThere are no conflicts/supersets.");
      OLogger.verbose(OPatchSession.PREREQ, buff);
      resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
      OLogger.debug((new StringBuffer(
        "Prereq checkConflictAmongPatchesWithDetail Passed")));
    } else if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
      // Messages are printed only for pairs where Rules asked for an error, because only those set
      // the superset and conflict flags.
      if (superset) {
        ZOPErrorMessage.printErrorMessage(47);
      }
      if (conflict) {
        ZOPErrorMessage.printErrorMessage(40);
      }
    }
    return(resObj);
  }

  /**
   * The test is directional: it is true only when oldElem's ID is among newElem's overlay IDs, so
   * callers test both orders.
   */
  public static boolean isOverLayOneOffs(String oracleHomePath,
                                         OneOffEntry newElem,
                                         OneOffEntry oldElem)
  {
    // This uses the total overlay IDs resolved against the home with an empty extra list. The
    // overload below uses only the entry's own overlay IDs.
    String[] overLayIds = newElem.getTotalOverLayPatchIDs(oracleHomePath,
      new OneOffEntry[0]);
    for (int i=0; i<overLayIds.length; i++) {
      if (overLayIds[i].equals(oldElem.getID())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isOverLayOneOffs(OneOffEntry newElem,
                                         OneOffEntry oldElem)
  {
    String[] overLayIds = newElem.getOverLayPatchIDs();
    for (int i=0; i<overLayIds.length; i++) {
      if (overLayIds[i].equals(oldElem.getID())) {
        return true;
      }
    }
    return false;
  }

  public static PrereqResult checkIfOHLockedForPatching(String oracleHomePath)
  {
    PrereqResult resObj = new PrereqResult();

    OLogger.debug(new StringBuffer(
      "PrereqAPI::checkIfOHLockedForPatching()"));

    // The lock file path is the home plus ".patch_storage/patch_locked", e.g. "/u01/home" gives
    // "/u01/home/.patch_storage/patch_locked" on Unix.
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append(".patch_storage");
    buff.append(File.separator);
    buff.append("patch_locked");

    Path lockFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

    if(Files.exists(lockFile))
    {
      buff = new StringBuffer("Lock file exists, with contents:\n");
      // FAILED is set before the file is read, so a read error still leaves the check failed.
      resObj.setResult(PrereqResult.ExecuteStatus.FAILED);

      if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
      {
        ZOPErrorMessage.printErrorMessage(41);
      }

      // open the file and read the contents of the file and put in the resultobj.
      try
      {
        BufferedReader br = Files.newBufferedReader(lockFile, Charset.forName("UTF-8"));
        // readLine strips line ends, so "\n" is added back to each detail line and to the log
        // text.
        for(String line = br.readLine(); line != null; line =
          br.readLine())
        {
          resObj.addDetail(line + "\n");
          buff.append(line + "\n");
        }
        OLogger.printlnOnLog(buff.toString());
      }
      catch(IOException e)
      {
        resObj.addDetail(e);
        buff = new StringBuffer("Exception occurred: ");
        buff.append(e.getMessage());
        OLogger.printlnOnLog(buff.toString());
      }
      //  add record to result map if continueOnPrereqFailure is on
      if (OPatchEnv.isContinueOnPrereqFailure())
      {
         // Every patch to be applied gets the same FAILED record, since a lock blocks them all.
         for (String patchId : patchesToApplyList) {
           OUSession.addPrereqResultForPatchesToReport(patchId,
             OPatchPatchPrereq.CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING,
             resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
         }
      }

      return resObj;
    }
    buff = new StringBuffer("\nOracle Home is free and can be used for patching.");
    OLogger.verbose(OPatchSession.PREREQ, buff);
    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
    OLogger.debug((new StringBuffer("Prereq checkIfOHLockedForPatching Passed")));
    return resObj;
  }

  /*
   *   check conflict among patches; for the snowball model the check is
   *   skipped and PASSED is returned, otherwise the check is delegated to
   *   CheckConflictAdapter. With continueOnPrereqFailure the per-patch
   *   results are added to the analysis report.
   */
  public static ConflictOutput checkConflictAmongPatches(String oracleHomePath,
                                                         OneOffEntry[] piOneOffs) {
    ConflictOutput resObj = new ConflictOutput();
    int modelCode = PatchingModel.returnModelCode(oracleHomePath);
    // Model code 2 is treated as snowball: PASSED comes back at once, with no check and no report
    // entries.
    if (modelCode == 2) {
      resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
      String msg = "For snowball patching model, skip checkConflictAmongPatches \n.";
      resObj.addDetail(msg);
      StringBuffer buff = new StringBuffer();
      OLogger.debug(buff.append(msg));
      return resObj;
    }

    CheckConflictAdapter adapter = new CheckConflictAdapter();
    resObj = adapter.checkConflictAmongPatches(oracleHomePath, piOneOffs);

    if (OPatchEnv.isContinueOnPrereqFailure()) {
      // Patches that must be merged are reported as FAILED. Patches not needed get their own
      // PASSED result and are reported as SKIP. Both lists are looped over directly, so a null
      // list would throw.
      for (OneOffEntry ooe: resObj.getListOfPatchesToBeMerged()) {
        OUSession.addPrereqResultForPatchesToReport(ooe.getID(), OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,
          resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
      }
      for (OneOffEntry ooe: resObj.getListOfPatchesNotNeeded()) {
        PrereqResult pr = new PrereqResult();
        StringBuilder buff = new StringBuilder();
        buff.append("\nFollowing patches are not required, ");
        buff.append("as they are subset of the patches in Oracle Home or subset of the patches in the given list : \n");
        buff.append(ooe.getID()).append("\n");
        pr.addDetail(buff.toString());
        pr.setResult(PrereqResult.ExecuteStatus.PASSED);
        OUSession.addPrereqResultForPatchesToReport(ooe.getID(), OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,
          pr, OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
      }
    }

    return resObj;
  }

  /*
   *  This API checks the conflict among the list OneOffEntries
   *  provided as the input.
   *
   *  The patches in conflict and usable patches from the list, is returned.
   *
   *  Conflict among the patches in the input list can be of following types :
   *
   *  1. Super-Set
   *     super-Set is determined based on the bug numbers fixed. If all the bugs fixed by
   *     one patch are available in other patch, later is superset of the former.
   *     e.g. 1232121 is superset of 1232120 if bug-list of 1232121 contains bug-list of 1232120
   *
   *  2. Subset
   *     Subset is determined based on the bug numbers fixed (same as above).
   *     e.g. 1232120 is subset of 1232121 if bug-list of 1232120 is contained in bug-list of 1232121
   *
   *  3. Conflict - bug conflict or generic (file) conflict between two patches.
   *
   *  While checking for the conflict among the list, list is filtered in three classes -
   *  non-conflicting patches (retainedSet), superseded or subsets patches (supersededSet)
   *  and conflicting patches (conflictSet).
   *
   *  Subset patches need not be applied to the Oracle Home after the patches that they are
   *  subset of are applied to Oracle Home.
   */
  public static ConflictOutput checkConflictAmongPatches_backup(String oracleHomePath,
    OneOffEntry[] oneOffEntry)
  {
    ConflictOutput resObj = new ConflictOutput();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkConflictAmongPatches()");
    OLogger.debug(buff);

    // Indexed like the input array; entry j holds the patches that patch j conflicts with.
    PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];

    PrereqSet retainedSet = new PrereqSet();
    PrereqSet conflictSet = new PrereqSet();
    PrereqSet supersededSet = new PrereqSet();

    OneOffEntry newElement = null;
    int oneOffCount = oneOffEntry.length;

    String[] filesThatConflict = null;
    String[] bugsThatSuperset = null;
    String[] bugsThatConflict = null;
    String[] bugsThatSubset = null;

  OneOffEntry[] ckList = null;
  boolean newElemNotNeeded = false;

  ConflictHandler conflictHandler = new ConflictHandler(true, true,
    true, true);

  // super_sub keeps superset-to-subset links for updateConflictRelationships; indexList holds the
  // input index of each retained patch.
  HashMap super_sub = new HashMap();
  HashMap indexList = new HashMap();


  for(int j =0; j<oneOffCount; j++) {
  newElement = oneOffEntry[j];
  buff = new StringBuffer("Checking conflicts for patch : ");
  buff.append(newElement.getID());
  OLogger.debug(buff);
  // Reset for each new patch, because it decides whether the patch joins the retained set.
  newElemNotNeeded = false; // initialize for every newElement
  conflictsList[j] = new PrereqSet(); // initialize for every newElement


  // check with every element in retainedSet, with only
  // those elements that are'nt superseded yet.
  OneOffEntry[] oldRetained = retainedSet.getAllElements();
  // A new patch is compared only with patches retained so far, so input order decides which of two
  // related patches is met first.
  for (int i=0; i<oldRetained.length; i++) {
    // this will hold the elements that can be compared with the
    // given list at a time (i.e. 1 at a time)
    ckList = new OneOffEntry[1];

    filesThatConflict = new String[1];
    bugsThatSuperset = new String[1];
    bugsThatConflict = new String[1];
    bugsThatSubset = new String[1];

    ckList[0] = oldRetained[i];
    String[] bugsToFix  = newElement.getBugIDsFixed();
    try {
      if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                        bugsThatSuperset)) {
        // When Rules says not to error, the superset is only logged and the older patch stays in
        // the retained set.
        if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {

          // A missing file superset is only logged at debug level and does not change the outcome.
          if (!conflictHandler.isFileSuperset(ckList[0],
                                             newElement.getPatchActions()))
          {
            OLogger.debug(OLogger.getString("OUI-67644", new Object[]{newElement.getID(),
                                                               ckList[0].getID()}));
          }
          // SUPERSET: remove the subset patch from the retained
          // set and put in the superseded set
          OneOffEntry subSetElement = oldRetained[i];
          supersededSet.add(subSetElement);
          retainedSet.delete(subSetElement);

          // When the superseded patch had conflicts, the conflict is moved to the patch that
          // supersedes it, so the conflict is still reported.
          if (conflictSet.contains(subSetElement)) {
            conflictSet.delete(subSetElement);
            if(!conflictSet.contains(newElement)) {
              conflictSet.add(newElement);
            }
          }

          updateSuperSubRelationship(super_sub, newElement, subSetElement);
          OLogger.printlnOnLog("Patch "+ newElement.getID() +" is superset of "+
                               oldRetained[i].getID());
        }
        else {
          // will ignore the bug supserset
          OLogger.printlnOnLog("Bug Superset ignored between Patches \""+
                               newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                               " because patching model is "+"snowball");
        }
      } else if (conflictHandler.isBugSubset(ckList, bugsToFix,
                                             bugsThatSubset))
      {
        // Subsets are recorded without asking Rules. The loop still goes on, so later retained
        // patches can still put this patch into the conflict set.
        supersededSet.add(newElement);
        newElemNotNeeded = true;
        retainedSet.delete(newElement);
        if (conflictSet.contains(newElement)) {
          conflictSet.delete(newElement);
          if(!conflictSet.contains(oldRetained[i]))
            conflictSet.add(oldRetained[i]);
        }

        updateSuperSubRelationship(super_sub, oldRetained[i], newElement);
        OLogger.printlnOnLog( "Patch "+ newElement.getID() +" is subset of "+
                             oldRetained[i].getID());
      }
      else if (conflictHandler.isBugConflict(ckList, bugsToFix,
                                             bugsThatConflict)) {
        if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {
          conflictSet.add(oldRetained[i]);
          conflictSet.add(newElement);
          conflictsList[j].add(oldRetained[i]);

          //put the newElement to the conflictsList of oldRetained[i]
          if (indexList.size() > i && indexList.size() != 0) {
            // indexList maps a retained patch to its input index, so the conflict is also recorded
            // in the older patch's conflictsList entry.
            Integer index = (Integer)indexList.get(oldRetained[i]);
            if (index != null) {
              conflictsList[index.intValue()].add(newElement);
            }
          }
          OLogger.printlnOnLog( "Patch "+ newElement.getID() +
                               " has Bug conflict with "+ oldRetained[i].getID());
            }
          else {
            // will ignore the conflict
            OLogger.printlnOnLog("Bug Conflict ignored between Patches \""+
                                 newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                                 " because patching model is "+"snowball");
          }
        }
      else
        if (conflictHandler.isGenericConflict(oracleHomePath, ckList,
          newElement.getPatchActions(),filesThatConflict)) {
          if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {
            conflictSet.add(oldRetained[i]);
            conflictSet.add(newElement);

            conflictsList[j].add(oldRetained[i]);

            //put the newElement to the conflictsList of oldRetained[i]
            if (indexList.size() > i && indexList.size() != 0) {
              Integer index = (Integer)indexList.get(oldRetained[i]);
              if (index != null) {
                conflictsList[index.intValue()].add(newElement);
              }
            }
            OLogger.printlnOnLog( "Patch "+ newElement.getID() +
                                 " has Generic conflict with "+ oldRetained[i].getID());
          } else {
            // will ignore the generic conflict
            OLogger.printlnOnLog("Generic Conflict ignored between Patches \""+
                                 newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                                 " because patching model is "+"snowball");
          }
        }
    } catch (BugSupersetException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugSupersetException occurred : "+e.getMessage());
      return(resObj);
    } catch (BugSubsetException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugSubsetException occurred : "+e.getMessage());
      return(resObj);
    } catch (BugConflictException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugConflictException occurred : "+
                           e.getMessage());
      return(resObj);
    } catch (GenericConflictException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("GenericConflictException occurred : "+
                           e.getMessage());
      return(resObj);
    }
        }
        // Only a patch that is not a subset of any retained patch is retained, with its input
        // index stored for later conflict bookkeeping.
        if (!newElemNotNeeded) {
      retainedSet.add(newElement);
      indexList.put(newElement, new Integer(j));
      OLogger.debug((new StringBuffer("Patch "+ newElement.getID() +
                                      " is not subset of any other patch processed till now")));
        }
      }

      // a single patch cannot conflict with itself
      if (conflictSet.size() == 1) {
        // The lone entry goes back to the retained set so it is not reported as needing a merge.
        retainedSet.add(conflictSet.getElement(0));
        conflictSet.delete(0);
      }
      updateConflictRelationships(super_sub, oneOffEntry,
                                  new OneOffEntry[0], conflictsList,
                                  conflictSet);
      // Conflicting patches are taken out of the retained set first, so the "can go now" list
      // never repeats a patch that must be merged.
      resObj.update(
                    retainedSet.delete(conflictSet),
                    conflictSet,
                    supersededSet);

      // This may replace the result object, so the session-based result below is set on what it
      // returns.
      resObj = processOverLay(oneOffEntry, resObj, conflictsList,
                              oracleHomePath);

      // set the result object
      if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
      {
        OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();


        // An empty or null merge list means PASSED, except that NOT_EXECUTED is kept. Outside a
        // prereq session no result is set here.
        if(conflictList== null || conflictList.length == 0)
        {
          // keep a NOT_EXECUTED result as it is
          if(resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
          {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
          }
        }
        else
        {
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }
      }

      return(resObj);
    }

	/**
	 * Checks the given patches for conflicts against the patches installed
	 * in the Oracle home.
	 * 
	 * @param oracleHomePath
	 *            Oracle Home path
	 * 
	 * @param piOneOffs
	 *            Array of OneOffEntry to check conflict.
	 * 
	 * @return The ConflictOutput object
	 * 
	 */
	public static ConflictOutput checkConflictAgainstOH(
			String oracleHomePath,
			OneOffEntry[] piOneOffs)
	{
		CheckConflictAdapter adapter = new CheckConflictAdapter();

		OneOffEntry[] pohOneOffs = null;

		try
		{
			// If the installed list cannot be read, no check runs and the result is NOT_EXECUTED.
			pohOneOffs = getInstalledOneOff(oracleHomePath);
			if (pohOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = pohOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(pohOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			ConflictOutput neResObj = new ConflictOutput();
			neResObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			StringBuffer buff = new StringBuffer("Throwable Occured: "
					+ t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			// The throwable is wrapped as an Exception carrying its message and stack trace so it
			// can be stored as a result detail.
			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			neResObj.addDetail(e);
			return neResObj;
		}
		ConflictMatrixOutput resObj = new ConflictMatrixOutput(
				piOneOffs.length,
				piOneOffs.length);
		resObj = adapter.checkConflictAgainstOHWithDetail(
				oracleHomePath,
				piOneOffs,
				pohOneOffs);

		// Runs after the adapter check so it works on the adapter's result.
		checkConflictZOPMessage(resObj, adapter);

		return resObj;

	}

	/**
	 * Compares every incoming patch pairwise with the installed and previously accepted patches,
	 * sorting each into candidates, conflicting, dropped or retained.
	 */
	public static ConflictOutput checkConflictAgainstOH_backup(
			String oracleHomePath,
			OneOffEntry[] oneOffEntry)
	{
		StringBuffer buff = new StringBuffer("PrereqAPI::checkConflictAgainstOH()");
		OLogger.debug(buff);
		OneOffEntry newElement = null;
		OneOffEntry[] OHOneOffs = null;
		ConflictOutput resObj = new ConflictOutput();
		try
		{
			OHOneOffs = getInstalledOneOff(oracleHomePath);
			if (OHOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = OHOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(OHOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			buff = new StringBuffer("Throwable Occured: " + t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			resObj.addDetail(e);
			return resObj;
		}

		if (oneOffEntry.length != 0)
		{
			StringBuffer tBuf = new StringBuffer(
					"\nList of patches on which the InterConflict prereq runs are :\n");
			int oLen = oneOffEntry.length;
			for (int i = 0; i < oLen; i++)
			{
				tBuf.append(oneOffEntry[i].getID());
				if (i != oLen - 1)
				{
					tBuf.append(", ");
				}
			}

			OLogger.debug(tBuf);

		}

		// Installed patches; entries still here at the end are subtracted from the candidates.
		PrereqSet patchesInOH = new PrereqSet(OHOneOffs);

		PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];
		//defines the final conflicting patches between themself

		PrereqSet candidates = new PrereqSet(OHOneOffs);
		//final set of patches which neither conflict with each other, nor
		// with the OH

		candidates = candidates.add(new PrereqSet(oneOffEntry));
		//initial candidates

		PrereqSet conflicting = new PrereqSet();
		//final conflicting patches but there are no information about whether
		// supersets patches have conflicts or not

		PrereqSet dropped = new PrereqSet();
		//patches dropped because another patch covers them

		PrereqSet retained = new PrereqSet();
		//installed patches that are superseded or in conflict

		int entryCount = oneOffEntry.length;
		String[] filesThatConflict = null;
		String[] bugsThatSuperset = null;
		String[] bugsThatConflict = null;
		String[] bugsThatSubset = null;

		OneOffEntry[] ckList = null;
		boolean newElemNotNeeded = false;

		ConflictHandler conflictHandler = new ConflictHandler(
				true,
				true,
				true,
				true);
		// Superset-to-subset links gathered in the loop, resolved with the conflict lists once all
		// entries are processed.
		HashMap super_sub = new HashMap(); //superset-subset relationship
		HashMap indexList = new HashMap();

		// Order matters: each incoming entry is compared with the candidates as they stand after
		// the earlier entries, which may already have removed subsets or been accepted.
		for (int j = 0; j < entryCount; j++)
		{
			newElement = oneOffEntry[j];
			newElemNotNeeded = false;
			conflictsList[j] = new PrereqSet();
			// Check for each patch in candidates for duplicates
			OneOffEntry[] oldCandidates = candidates.getAllElements();

			for (int i = 0; i < oldCandidates.length; i++)
			{

				// Candidates already hold every incoming entry, so this reference comparison skips
				// the entry itself; it is not an equality test.
				if (oldCandidates[i] != newElement)
				{
					// Fresh one-element arrays for each pair, since the handler is given one old
					// candidate at a time.
					ckList = new OneOffEntry[1];
					filesThatConflict = new String[1];
					bugsThatSuperset = new String[1];
					bugsThatConflict = new String[1];
					bugsThatSubset = new String[1];

					ckList[0] = oldCandidates[i];
					 
					String[] bugsToFix = newElement.getBugIDsFixed();

					/*
					 * Algo: -Check if the new element is superset of old
					 * elements. If yes, remove all elements which are subsets
					 * -Check if the new element is subset of old elements
					 * -Check for bug conflicts -If no bug conflict, check for
					 * generic conflict
					 */

					try
					{

						// Superset is tested first; when it matches, the subset and conflict
						// checks are skipped for this pair.
						if (conflictHandler.isBugSuperset(ckList, bugsToFix,
								bugsThatSuperset))
						{
							// A file mismatch is only logged; the entry is still treated as a
							// superset of the old one.
							if (!conflictHandler.isFileSuperset(ckList[0],
									newElement.getPatchActions()))
							{
								OLogger.debug(OLogger.getString("OUI-67644", new Object[]{newElement.getID(),ckList[0].getID()}));
							}

							//remove the subset one from candidates
							OneOffEntry subSetElement = oldCandidates[i];

							candidates.delete(subSetElement);

							//Add it to retained if it is installed in the OH
							if (patchesInOH.contains(subSetElement))
							{
								retained.add(subSetElement);
							}

							//Check if it is present in conflicting and if
							// present, delete it from there and add the
							// superset
							if (conflicting.contains(subSetElement))
							{
								// The conflict recorded for the subset passes to the patch that
								// supersedes it.
								conflicting.delete(subSetElement);
								conflicting.add(newElement);
							}

							//Add the entry in the superset-subset
							// relationship
							updateSuperSubRelationship(
									super_sub,
									newElement,
									subSetElement);

							//add it to deleted
							if (patchesInOH.contains(subSetElement) &&
								subSetElement.getTripletID().equals(newElement.getTripletID()))
							{
								// An installed subset with the same triplet ID leaves the
								// installed set instead of being reported as dropped.
								patchesInOH.delete(subSetElement);
							}
							else
							{
								dropped.add(subSetElement);
							}

							OLogger
								.printlnOnLog("Patch "
									+ newElement.getID()
									+ " is superset of "
									+ oldCandidates[i].getID());

						}
						else
						{ //check for subset
							if (conflictHandler.isBugSubset(ckList, bugsToFix,
									bugsThatSubset))
							{
								dropped.add(newElement);
								// Keeps this entry out of candidates at the end of the pass; the
								// loop still compares it with the remaining old candidates.
								newElemNotNeeded = true;

								//the entry is deleted from candidates, which
								// discards the patch from any conflict
								// relationship
								candidates.delete(newElement);

								if (conflicting.contains(newElement))
								{
									conflicting.delete(newElement);

									if (conflicting
										.contains(oldCandidates[i]) == false)
									{
										conflicting.add(oldCandidates[i]);
									}
								}

								//Add the entry in the superset-subset
								// relationship
								updateSuperSubRelationship(
										super_sub,
										oldCandidates[i],
										newElement);

								//add it to deleted
								if (patchesInOH.contains(newElement) &&
									newElement.getID().equals(oldCandidates[i].getID()))
								{
									// Unlike the superset branch, this match uses the plain ID,
									// not the triplet ID.
									patchesInOH.delete(newElement);
								}
								else
								{
									dropped.add(newElement);
								}

								OLogger
									.printlnOnLog("Patch "
										+ newElement.getID()
										+ " is subset of "
										+ oldCandidates[i].getID());

							}
							else
							{ //bug conflict	
								if (conflictHandler.isBugConflict(ckList,
										bugsToFix, bugsThatConflict))
								{
									if (Rules.shouldErrorOnConflict(
											newElement,
											oldCandidates[i],
											oracleHomePath)
											&& !CompositePatchObject.canIgnoreConflictWithOneOff(
													oracleHomePath,
													newElement,
													oneOffEntry,
													oldCandidates[i]))
									{
										PrereqSet oneOffEntrySet = new PrereqSet(
												oneOffEntry);
										// Both branches add the same two patches; only their
										// insertion order in conflicting differs.
										if (oneOffEntrySet
											.contains(newElement) &&
											oneOffEntrySet
												.contains(oldCandidates[i])
											&& !candidates.contains(newElement))
										{
											conflicting.add(newElement);
											conflicting.add(oldCandidates[i]);
										}
										else
										{
											conflicting.add(oldCandidates[i]);
											conflicting.add(newElement);
										}
										if (patchesInOH
											.contains(oldCandidates[i]))
										{
											retained.add(oldCandidates[i]);
										}
										// Each incoming patch keeps its own conflict list, indexed
										// by its position in oneOffEntry.
										conflictsList[j].add(oldCandidates[i]);
										if (indexList.size() > i &&
											indexList.size() != 0)
										{
											// Only accepted incoming entries have an index, so an
											// installed patch gives null and only the new entry's
											// list is updated.
											Integer index = (Integer) (indexList
												.get(oldCandidates[i]));
											if (index != null)
											{
												conflictsList[index
													.intValue()]
													.add(newElement);
											}
										}

										OLogger
											.printlnOnLog("Patch "
												+ newElement.getID()
												+ " has Bug Conflict with "
												+ oldCandidates[i].getID());

									}
									else
									{
										OLogger
											.printlnOnLog("Bug Conflict ignored between Patches \""
												+ newElement.getID()
												+ "\" and \""
												+ oldCandidates[i].getID()
												+ "\"");
									}
								}
								else if (conflictHandler.isGenericConflict(
										oracleHomePath,
										ckList,
										newElement.getPatchActions(),
										filesThatConflict))
								{
									if (Rules.shouldErrorOnConflict(
											newElement,
											oldCandidates[i],
											oracleHomePath)
											&& !CompositePatchObject.canIgnoreConflictWithOneOff(
													oracleHomePath,
													newElement,
													oneOffEntry,
													oldCandidates[i]))
									{
										PrereqSet oneOffEntrySet = new PrereqSet(
												oneOffEntry);
										if (oneOffEntrySet
											.contains(newElement) &&
											oneOffEntrySet
												.contains(oldCandidates[i])
											&& !conflicting
												.contains(newElement))
										{

											conflicting.add(newElement);
											conflicting.add(oldCandidates[i]);
										}
										else
										{
											conflicting.add(oldCandidates[i]);
											conflicting.add(newElement);
										}
										if (patchesInOH
											.contains(oldCandidates[i]))
										{
											retained.add(oldCandidates[i]);
										}
										conflictsList[j].add(oldCandidates[i]);
										if (indexList.size() > i &&
											indexList.size() != 0)
										{
											Integer index = (Integer) (indexList
												.get(oldCandidates[i]));
											if (index != null)
											{
												conflictsList[index
													.intValue()]
													.add(newElement);
											}
										}

										OLogger
											.printlnOnLog("Patch "
												+ newElement.getID()
												+ " has Generic Conflict with "
												+ oldCandidates[i].getID());

									}
									else
									{
										OLogger
											.printlnOnLog("Generic Conflict ignored between Patches \""
												+ newElement.getID()
												+ "\" and \""
												+ oldCandidates[i].getID()
												+ "\"");
									}

								}

							}
						}
					}
					catch (BugSupersetException e)
					{

						// Any exception from the handler ends the whole check as NOT_EXECUTED and
						// returns the partial result with the exception attached.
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
						OLogger
							.printlnOnLog("GenericConflictException occurred : "
								+ e.getMessage());
						return resObj;

					}
				}
			}

			if (newElemNotNeeded == false)
			{
				candidates.add(newElement);
				// Records the entry's position so later conflicts with it can be added to its
				// conflict list.
				indexList.put(newElement, new Integer(j));
				OLogger.printlnOnLog("Patch " + newElement.getID()
						+ " is not subset of any other patch processed till now");
			}
		}

		// A single entry left in conflicting has no partner in the set, so it goes back to
		// candidates.
		if (conflicting.size() == 1)
		{
			candidates.add(conflicting.getElement(0));
			conflicting.delete(0);

		}

		updateConflictRelationships(
				super_sub,
				oneOffEntry,
				OHOneOffs,
				conflictsList,
				conflicting);

		// Installed patches are removed first, then conflicting ones, leaving only the incoming
		// patches to report as applicable.
		PrereqSet tmp = candidates.delete(patchesInOH);
		resObj.update(tmp.delete(conflicting), conflicting, dropped, retained);
		resObj = processOverLay(
				oneOffEntry,
				resObj,
				conflictsList,
				oracleHomePath);

		// The result is set here only for a prereq session; any patches left to merge fail the
		// check.
		if (OPatchEnv.getSessionType().equals("prereq"))
		{
			OneOffEntry[] cList = resObj.getListOfPatchesToBeMerged();
			if (cList != null && cList.length != 0)
			{
				resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
			}
			else
			{
				//if result== NOT_EXECUTED, it has been set to
				// NOT_EXECUTED previously already
				if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
					resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
			}
		}

		return resObj;
	}

	/**
	 * Returns the non-make actions of components the analysis marks for processing; any failure
	 * yields an empty array.
	 */
	public static PatchAction[] getAllValidPatchActions(
			String oracleHomePath,
			PatchObject patchObject)
	{

		StringBuffer buff = new StringBuffer("PrereqAPI::getAllValid");
		PatchAction[] patchActions = new PatchAction[0];
		try
		{
			IIPMReadServices readServices = PrereqSession
				.getReadServices(oracleHomePath);

			List<PatchAction> patchActionsList = new ArrayList<PatchAction>();

			//filter out only patchactions from valid PatchComponent
			Map<PatchComponent, PatchComponentCheckResult> analyzed = readServices
				.analyzePatchComponents(patchObject, OPatchEnv.isNRollback());

			for (PatchComponent pc : patchObject.getPatchComponents())
			{
				// A component missing from the analysis fails here and, through the catch, gives
				// an empty array.
				PatchComponentCheckResult pcCheckResult = analyzed.get(pc);

				if (pcCheckResult.getResult().isProcessComponent())
				{
					for (PatchAction pa : pc.getAllActions())
					{
						// Make actions are not considered for comparison
						if (!(pa instanceof MakeAction))
						{
							patchActionsList.add(pa);
						}
					}
				}
			}

			int len = patchActionsList.size();
			PatchAction[] presentActions = new PatchAction[len];
			patchActionsList.toArray(presentActions);
			// Assigned only once the list is complete, so a failure never returns a partial list.
			patchActions = presentActions;

			buff = new StringBuffer("  Use PatchActions belong to above ");
			buff.append("PatchComponent for file-conflict check.");
			OLogger.debug(buff);
		}
		catch (Throwable t)
		{
			buff = new StringBuffer("  Not able to get patch object. ");
			buff
				.append("Return all PatchActions for all components: "
					+ t.getMessage());
			OLogger.debug(buff);
		}

		return patchActions;
	}

	/**
	 * Builds the patch object for the single entry and returns the non-make actions of its
	 * processed components; any failure yields an empty array.
	 */
	public static PatchAction[] getPatchActionsForPresentComponents(
			String oracleHomePath,
			String sessionName,
			OneOffEntry oneOffEntry)
	{

		StringBuffer buff = new StringBuffer(
				"getPatchActionsForPresentComponents(): ");
		buff.append("return PatchAction[] for present components.");
		OLogger.debug(buff);
		PatchAction[] result = new PatchAction[0];

		try
		{
			IIPMReadServices readServices = PrereqSession
				.getReadServices(oracleHomePath);

			OneOffEntry[] tmpEntries = new OneOffEntry[1];
			tmpEntries[0] = oneOffEntry;
			PatchObject[] pos = OPatchUtilHelper.getPatchesToApply(
					oracleHomePath,
					tmpEntries,
					sessionName);
			// Only the first patch object is used, since one entry was passed in. Without a base
			// dir that is the patch given with -ph; an installed entry is read from the home.
			PatchObject patchObjectToApply = pos.length > 0 && pos[0].getPatchID().equals(oneOffEntry.getID())
				? pos[0] : PatchObject.getInstance(oracleHomePath, oneOffEntry.getID());

			List<PatchAction> patchActionsList = new ArrayList<PatchAction>();

			//filter out only patchactions from valid PatchComponent
			Map<PatchComponent, PatchComponentCheckResult> analyzedPC = readServices
				.analyzePatchComponents(
					patchObjectToApply,
					OPatchEnv.isNRollback());

			Iterator<Map.Entry<PatchComponent, PatchComponentCheckResult>> it = analyzedPC
				.entrySet()
				.iterator();
			for (; it.hasNext();)
			{
				Map.Entry<PatchComponent, PatchComponentCheckResult> entry = it
					.next();

				if (entry.getValue().getResult().isProcessComponent())
				{
					PatchComponent pc = entry.getKey();
					for (PatchAction pa : pc.getAllActions())
					{
						// Make actions are not considered for comparison
						if (!(pa instanceof MakeAction))
						{
							patchActionsList.add(pa);
						}
					}
				}
				else
				{ //the component is not processed: return no actions
					// if CUP is supported or the version mismatches

					if (OPatchEnv.isCUPSupported()
							|| entry.getValue().getResult().isVersionMismatch())
					{
						// One skipped component under CUP support or with a version mismatch
						// discards all gathered actions and returns none.
						return result;
					}

				}
			}

			buff = new StringBuffer("  Use PatchActions belong to above ");
			buff.append("PatchComponent for file-conflict check.");
			OLogger.debug(buff);

			return patchActionsList.toArray(new PatchAction[patchActionsList
				.size()]);

		}
		catch (Throwable t)
		{
			buff = new StringBuffer("  Not able to get patch object. ");
			buff
				.append("Return all PatchActions for all components: "
					+ t.getMessage());
			OLogger.debug(buff);
			return result;
		}
	}

	/**
	 * @param   oracleHomePath
	 *              OracleHome path
	 * @param   sessionName
	 *              session name
	 * @param   piOneOffs
	 *              pi to be applied
	 * @return
	 *  Return ConflictOutput object with conflicting patches.
	 */
	public static ConflictOutput checkConflictAgainstOHSkipMissingComps(
			String oracleHomePath,
			String sessionName,
			OneOffEntry[] piOneOffs)
	{

		// Same installed-patch load as checkConflictAgainstOH; the comparison itself is done by
		// the adapter.
		CheckConflictAdapter adapter = new CheckConflictAdapter();

		OneOffEntry[] pohOneOffs = null;
		ConflictOutput resObj = new ConflictOutput();

		try
		{
			pohOneOffs = getInstalledOneOff(oracleHomePath);
			if (pohOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = pohOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(pohOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			// The locally built result is returned only on this failure path; otherwise the
			// adapter's result replaces it.
			resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			StringBuffer buff = new StringBuffer("Throwable Occured: "
					+ t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			resObj.addDetail(e);
			return resObj;
		}

		resObj = adapter.checkConflictAgainstOHSkipMissingComps(
				oracleHomePath,
				piOneOffs,
				pohOneOffs);

		return resObj;
	}

    /*
     * This method will take the Oracle Home path and list of OneOff patches.
     * It will check for conflicts between the patches passed and OneOffs in
     * OH and also between the passed patches amongst them. Here, the checks
     * are processed component wise.
     */
    public static ConflictOutput checkConflictAgainstOHSkipMissingComps_backup(
            String oracleHomePath, String sessionName,
            OneOffEntry oneOffEntry[])
    {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI:checkConflictAgainstOHSkipMissingComps()");
        OLogger.debug(buff);

        OneOffEntry newElement = null;
        OneOffEntry[] OHOneOffs = null;

        ConflictOutput resObj = new ConflictOutput();

        try {
            // If the installed patches cannot be read, nothing else runs: the Throwable becomes an
            // Exception carrying the same message and stack trace, and the result is NOT_EXECUTED.
            OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Throwable Occured: " + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);
            return resObj;
        }

        // oneOffEntry must not be null, because its length is read here and below. An empty array
        // skips only this log and gives a result built from the installed patches alone.
        if (!(oneOffEntry.length == 0))
        {
            StringBuffer tBuf = new StringBuffer(
                    "\nList of patches on which the InterConflict " +
                    "prereq runs are :\n");
            int oLen = oneOffEntry.length;
            for (int i=0; i<oLen; i++) {
                tBuf.append(oneOffEntry[i].getID());
                if (i != (oLen - 1)) {
                    tBuf.append(", ");
                }
            }
            OLogger.debug(tBuf);
        }

        // Both sets start from the installed patches. activeSet then changes as each input patch
        // is taken in array order, so each patch is checked against the installed patches plus the
        // earlier inputs that were kept.
        PrereqSet patchesInOH = new PrereqSet(OHOneOffs);
        // Parallel to oneOffEntry: slot j holds the patches that conflict with oneOffEntry[j].
        PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];
        PrereqSet activeSet = new PrereqSet(OHOneOffs);
        PrereqSet conflictSet = new PrereqSet();
        PrereqSet redundantSet = new PrereqSet();
        PrereqSet rollbackSet = new PrereqSet();

        int oneOffCount = oneOffEntry.length;
        String[] filesThatConflict = null;
        String[] bugsThatSuperset = null;
        String[] bugsThatConflict = null;
        String[] bugsThatSubset = null;
        OneOffEntry[] ckList = null;
        boolean newElemNotNeeded = false;
        ConflictHandler conflictHandler = new ConflictHandler(true,true,true,true);
        HashMap super_sub = new HashMap();     // Hash Map for information of relation super->sub
        HashMap indexList = new HashMap();
        for (int j = 0; j < oneOffCount; j++) {
            newElement = oneOffEntry[j];
            newElemNotNeeded = false;
            PatchAction[] patchActions = null;
            patchActions = getPatchActionsForPresentComponents(
                        oracleHomePath, sessionName, newElement);
            conflictsList[j] = new PrereqSet();
            // This is a snapshot taken before the inner loop, so deleting from activeSet inside
            // the loop does not change what is iterated.
            OneOffEntry[] old_B = activeSet.getAllElements();   // Old_Active_Set(Dj)
            for (int i = 0; i < old_B.length; i++) {
                // The handler checks one old patch at a time, and new one-element output arrays
                // are made for each pair.
                ckList = new OneOffEntry[1];
                filesThatConflict = new String[1];
                bugsThatSuperset = new String[1];
                bugsThatConflict = new String[1];
                bugsThatSubset = new String[1];

                ckList[0] = old_B[i];

                String[] bugsToFix = newElement.getBugIDsFixed();

                try {
                    // The checks run in a fixed order: bug superset, bug subset, bug conflict,
                    // then generic file conflict. Only the first match counts for a pair.
                    if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                    bugsThatSuperset))
                    {
                        // A bug superset that is not also a file superset is only logged and does
                        // not stop the replacement.
                        if (!conflictHandler.isFileSuperset(ckList[0], patchActions)) {
                            OLogger.debug(OLogger.getString("OUI-67644", new Object[]{
                                    newElement.getID(), ckList[0].getID()}));
                        }
                        // The superset relation is used only when Rules says this pair should
                        // error on conflict. Otherwise it is logged and ignored.
                        if (Rules.shouldErrorOnConflict(newElement,
                                                        old_B[i],
                                                        oracleHomePath))
                        {
                            OneOffEntry subSetElement = old_B[i];
                            activeSet.delete(subSetElement);
                            if (patchesInOH.contains(subSetElement)) {
                                rollbackSet.add(subSetElement);
                            }
                            // Conflict membership passes from the replaced subset to its superset.
                            if (conflictSet.contains(subSetElement)) {
                                conflictSet.delete(subSetElement);
                                conflictSet.add(newElement);
                            }
                            updateSuperSubRelationship(super_sub, newElement,subSetElement);
                            // An installed subset with the same triplet ID is dropped from
                            // patchesInOH instead of being reported as redundant. Any other subset
                            // goes to redundantSet.
                            if ((patchesInOH.contains(subSetElement)) &&
                                    (subSetElement.getTripletID().equals(newElement.getTripletID()))) {
                                patchesInOH.delete(subSetElement);
                            } else {
                                redundantSet.add(subSetElement);
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                    " is superset of " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Ignore the relation that patch \"" +
                                            newElement.getID() + "\" is superset of " +
                                            "\"" + old_B[i].getID() + "\"");
                        }
                    } else if (conflictHandler.isBugSubset(ckList, bugsToFix,
                                    bugsThatSubset))
                    {
                        // The new patch is covered by an old one, so it is flagged and will not
                        // enter activeSet after the loop. It is still compared with the remaining
                        // old patches.
                        redundantSet.add(newElement);
                        newElemNotNeeded = true;
                        activeSet.delete(newElement);
                        if (conflictSet.contains(newElement)) {
                            conflictSet.delete(newElement);
                            if (!conflictSet.contains(old_B[i])) {
                                conflictSet.add(old_B[i]);
                            }
                        }
                        updateSuperSubRelationship(super_sub, old_B[i], newElement);

                        // Unlike the superset branch, this compares plain IDs, not triplet IDs.
                        if ((patchesInOH.contains(newElement)) &&
                            (newElement.getID().equals(old_B[i].getID()))) {
                            patchesInOH.delete(newElement);
                        } else {
                            redundantSet.add(newElement);
                        }
                        OLogger.printlnOnLog("Patch " + newElement.getID() +
                                        " is subset of " + old_B[i].getID());
                    } else if (conflictHandler.isBugConflict(ckList,
                                bugsToFix, bugsThatConflict))
                    {
                        // A bug conflict is recorded only if Rules requires an error and the
                        // composite check cannot ignore the conflict with this one-off.
                        if ((Rules.shouldErrorOnConflict(newElement, old_B[i], oracleHomePath)) &&
                                (!CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath,
                                        newElement, oneOffEntry, old_B[i]))) {
                            conflictSet.add(old_B[i]);
                            conflictSet.add(newElement);
                            if (patchesInOH.contains(old_B[i])) {
                                rollbackSet.add(old_B[i]);
                            }
                            conflictsList[j].add(old_B[i]);
                            // reversly add the current patch to the conflict list of old onleoffs
                            if ((indexList.size() > i) && (indexList.size() != 0)) {
                                // indexList holds only input patches that were kept, so an
                                // installed patch gives null here and gets no reverse entry.
                                Integer index = ((Integer)(indexList.get(old_B[i])));
                                if (index != null) {
                                    conflictsList[index.intValue()].add(newElement);
                                }
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                        " has Bug Conflict with " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Bug Conflict ignored between Patches "+ "\"" +
                                                newElement.getID()+ "\"" + " and "+ "\"" + old_B[i].getID()+ "\"");
                        }
                    } else if (conflictHandler.isGenericConflict(oracleHomePath,
                                ckList, patchActions, filesThatConflict)) {
                        if ((Rules.shouldErrorOnConflict(newElement, old_B[i], oracleHomePath)) &&
                                (!CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath, newElement, oneOffEntry, old_B[i]))) {
                            conflictSet.add(old_B[i]);
                            conflictSet.add(newElement);
                            if (patchesInOH.contains(old_B[i])) {
                                rollbackSet.add(old_B[i]);
                            }
                            conflictsList[j].add(old_B[i]);
                            // reversly add the current patch to the conflict list of old onleoffs
                            if ((indexList.size() > i) && (indexList.size() != 0)) {
                                Integer index = ((Integer)(indexList.get(old_B[i])));
                                if (index != null) {
                                    conflictsList[index.intValue()].add(newElement);
                                }
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                            " has Generic Conflict with " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Generic Conflict ignored between "+
                                    "Patches \"" + newElement.getID()
                                    + "\" and \"" + old_B[i].getID() + "\"");
                        }
                    }
                } catch (BugSupersetException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSupersetException occurred : " + e.getMessage());
                    return resObj;
                } catch (BugSubsetException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSubsetException occurred : " + e.getMessage());
                    return resObj;
                } catch (BugConflictException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugConflictException occurred : " + e.getMessage());
                    return resObj;
                } catch (GenericConflictException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("GenericConflictException occurred : " + e.getMessage());
                    return resObj;
                }
            }

            // Only kept patches get an index, which lets later inputs add themselves to this
            // patch's conflict list.
            if (!newElemNotNeeded) {
                activeSet.add(newElement);
                indexList.put(newElement, new Integer(j));
                OLogger.printlnOnLog("Patch " + newElement.getID() +
                        " is not subset of any other patch processed till now");
            }
        }

        // process L=L and Superset_List resulting in Ln(Update Conflict
        // Relationships
        if (conflictSet.size() == 1) {
            // A conflict needs two patches. If only one is left, for example after a superset took
            // a subset's place, it goes back to the active set.
            activeSet.add(conflictSet.getElement(0));
            conflictSet.delete(0);
        }

        updateConflictRelationships(super_sub, oneOffEntry, OHOneOffs,
                conflictsList,conflictSet);

        // Patches to apply are the active ones minus installed ones minus conflicting ones.
        // Example: installed {A}, inputs B and C, with C conflicting with A: activeSet {A,B,C}
        // minus {A} gives {B,C}, minus conflictSet {A,C} gives {B}.
        PrereqSet tmp = activeSet.delete(patchesInOH);
        resObj.update(tmp.delete(conflictSet), conflictSet,
                        redundantSet, rollbackSet);

        // resObj is filled with information and conflict matrix for the input
        // list of One-offs
        resObj = PrereqAPI.processOverLay(oneOffEntry, resObj,
                conflictsList, oracleHomePath);

        return resObj;
    }

    /**
     * Rewrites the conflict lists and the merge list so that every recorded subset is replaced by
     * the superset that took its place.
     */
    private static void updateConflictRelationships(HashMap super_sub,
                            OneOffEntry[] oneOffEntry,
                            OneOffEntry[] OHOneOffs,
                            PrereqSet[] conflictsList,
                            PrereqSet mergeList)
    {
        int oneOffCount = oneOffEntry.length;  // newly added oneoffs

        // A null installed-patch array is rejected with a RuntimeException.
        if ((oneOffEntry == null) || (OHOneOffs == null)) {
            throw new RuntimeException("API updateConflictRelationShips() does not allow " +
                    "null OneOffEntry objects.");
        }
        // Input patches come first, so index j < oneOffCount lines up with conflictsList[j].
        // Installed patches follow and have no conflict list.
        OneOffEntry[] mergedOneOffList = new OneOffEntry[(oneOffEntry.length
                + OHOneOffs.length)];

        int mIter = 0;
        for (int oIter = 0; oIter < oneOffEntry.length; oIter++) {
            mergedOneOffList[mIter++] = oneOffEntry[oIter];
        }
        for (int oIter = 0; oIter < OHOneOffs.length; oIter++) {
            mergedOneOffList[mIter++] = OHOneOffs[oIter];
        }

        if ((super_sub != null) && (super_sub.size() != 0)) {
            for (int j = 0; j < mergedOneOffList.length; j++) {
                Set myKeys = super_sub.keySet();
                Iterator itr = myKeys.iterator();
                while (itr.hasNext()) {
                    OneOffEntry curKey = (OneOffEntry) itr.next();
                    HashSet curValues = (HashSet) super_sub.get(curKey);
                    Iterator itr1 = curValues.iterator();
                    while (itr1.hasNext()) {
                        OneOffEntry subsetVal = (OneOffEntry) itr1.next();

                        // A subset in the merge list is replaced by its superset, and the superset
                        // is added only once.
                        if (mergeList.contains(subsetVal)) {
                            mergeList.delete(subsetVal);
                            if (!mergeList.contains(curKey)) {
                                mergeList.add(curKey);
                            }
                        }

                        // Only input patches have conflict lists. A conflict with a subset becomes
                        // a conflict with its superset.
                        if (j < oneOffCount) {
                            if (conflictsList[j].contains(subsetVal)) {
                                OLogger.printlnOnLog("Delete this subset patch " + "\"" +
                                        subsetVal.getID() + "\" from the " +
                                        "Conflict list of " + "\"" +
                                        mergedOneOffList[j].getID() + "\"");
                                conflictsList[j].delete(subsetVal);
                                if (!conflictsList[j].contains(curKey)) {
                                    OLogger.printlnOnLog("Add this superset patch " + "\"" +
                                            curKey.getID() + "\" to the " +
                                            "Conflict list of " + "\"" +
                                            mergedOneOffList[j].getID() + "\"");
                                    conflictsList[j].add(curKey);
                                }
                            }
                        }
                        // if we need to delete the current oneoffs which are
                        // subset then we need to find out those oneoffs in the
                        // name of current one
                        for (int k = 0; k < mergedOneOffList.length; k++) {
                            // This clears an input patch that is itself a recorded subset out of
                            // its own conflict list.
                            if (mergedOneOffList[k].equals(subsetVal) && (k < oneOffCount)) {
                                if (conflictsList[k].contains(mergedOneOffList[k])) {
                                    OLogger.printlnOnLog("Delete patch " + "\"" +
                                            mergedOneOffList[k].getID() + "\"" + " from the " +
                                            "conflicts list of subset patch " + "\"" +
                                            mergedOneOffList[k].getID() + "\"");
                                    conflictsList[k].delete(mergedOneOffList[k]);
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < oneOffEntry.length; i++) {
            OLogger.printlnOnLog("Patch ID  " + oneOffEntry[i].getID());
            OLogger.printlnOnLog("Patches that conflict: " +
                                     conflictsList[i].toString());
        }
    }

    /**
     * Records that supersetElement replaces subsetElement. The superset also takes over everything
     * the subset had already replaced. Example: {B:{A}} followed by C over B gives {C:{A,B}}, and
     * key B is removed.
     */
    private static void updateSuperSubRelationship(HashMap super_sub,
                    OneOffEntry supersetElement, OneOffEntry subsetElement)
    {

        Set myKeys = super_sub.keySet();
        Iterator itr = myKeys.iterator();
        HashSet value = new HashSet();

        while (itr.hasNext()) {
            OneOffEntry curKey = (OneOffEntry) itr.next();
            // Keys are unique, so the search stops at the first match.
            if (curKey.equals(subsetElement)) {
                value = (HashSet) super_sub.get(curKey);
                super_sub.remove(curKey);
                break;
            }
        }

        HashSet newValue = new HashSet();
        OneOffEntry newKey = supersetElement;
        if ((value != null) && (value.size() != 0)) {
            newValue.addAll(value);
        }
        newValue.add(subsetElement);
        super_sub.put(newKey, newValue);
    }

    /**
     * Drops every entry whose ID appears in the overlay patch IDs of any entry in the same array,
     * so only patches that are not overlaid remain.
     */
    protected static OneOffEntry[] filterOverLaidOneOffs(OneOffEntry[] oneOffs)
    {
        PrereqSet filterList = new PrereqSet(oneOffs);
        for (int i=0; i<oneOffs.length; i++) {
            String[] overLaidPatchIDs = oneOffs[i].getOverLayPatchIDs();
            filterList.delete(overLaidPatchIDs);
        }
       return filterList.getAllElements();
    }

    //This function provides the list of composites which are getting rollbacked
    public static ArrayList CompositesBeingRollbacked(OneOffEntry oneoffs[]) {
	
   ArrayList list_of_composites = new ArrayList();

   // A null input gives null. An input with no composites gives an empty list.
   if(oneoffs == null) { return null; }

   for(int i =0;i<oneoffs.length;i++) {
       // The result holds patch IDs, not OneOffEntry objects.
       if(oneoffs[i].getIsComposite())
	   list_of_composites.add(oneoffs[i].getID());
      }

     return list_of_composites;
   }

    /**
     * Debug output only. A null array throws when the loop starts.
     */
    protected static void printList(OneOffEntry[] oneOffEntry)
    {
        OLogger.debug("Print the list of OneOffEntry(Pi)");
        for (OneOffEntry entry: oneOffEntry)
        {
            OLogger.debug("PID=" + entry.getID());
        }
        OLogger.debug("end print\n");
    }

    /**
     * Starts from the four lists already in cOutput, resolves the conflicts caused by overlays and
     * by duplicate patch versions, and writes the updated lists back into cOutput.
     */
    protected static ConflictOutput processOverLay(
            OneOffEntry[] oneOffEntry,
            ConflictOutput cOutput,
            PrereqSet[] conflictingOneOffs,
            String oracleHomePath
    ){
      //common to all conflicting oneoffs, and hence kept in the upperscope temporarily
      PrereqSet mergeList         = new PrereqSet(cOutput.getListOfPatchesToBeMerged());
      PrereqSet autoRollbackList  = new PrereqSet(cOutput.getListOfPatchesThatNeedToBeRollback());
      PrereqSet notNeededList     = new PrereqSet(cOutput.getListOfPatchesNotNeeded());
      PrereqSet canGoNowList      = new PrereqSet(cOutput.getListOfPatchesThatCanGoNow());
      PrereqSet cleanUpList       = new PrereqSet();
      OneOffEntry originalPi[]    = null;
      OneOffEntry OHOneOffs[]     = null;

      printList(oneOffEntry);

      for(PrereqSet p : conflictingOneOffs){
        p.print("Before ProcessOverlay,Conflicting List is");
      }

      mergeList.print("INPUT:mergeList");
      autoRollbackList.print("INPUT:autorollbackList");
      notNeededList.print("INPUT:notneededList");
      canGoNowList.print("INPUT:cangonowList");

      // Membership in this set separates patches being applied from patches that are only
      // installed.
      PrereqSet oneOffEntrySet= new PrereqSet(oneOffEntry);

      for(int cIter = 0; cIter < conflictingOneOffs.length; cIter++){

        PrereqSet conflictingList = conflictingOneOffs[cIter];

        originalPi = OPatchEnv.getPi();
        try{
          OHOneOffs   = getInstalledOneOff(oracleHomePath);
        }catch (Throwable e){
          OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
          RuntimeException re = new RuntimeException( e.getMessage() );
          re.setStackTrace( e.getStackTrace() );
        }

        // Overlay IDs are matched only against composite patches. The installed inventory is
        // searched only while no match has been found in the first source.
        if(originalPi != null){
          boolean isInPi = false;
          // Conflict lists are paired with oneOffEntry by index, so conflictingOneOffs must not be
          // longer than oneOffEntry.
          String overlayPsu[] = oneOffEntry[cIter].getOverLayPatchIDs();
          for(int ovIter = 0; ovIter < overlayPsu.length; ovIter++){
            for(int cIter1= 0; cIter1 < originalPi.length; cIter1++){
              if(overlayPsu[ovIter].equals(originalPi[cIter1].getID()) && originalPi[cIter1].getIsComposite()){
                conflictingList.add(originalPi[cIter1]);
                isInPi = true;
              }
            }
            if(!isInPi){
              for (int ohIter = 0; ohIter < OHOneOffs.length ; ohIter++){
                if(overlayPsu[ovIter].equals(OHOneOffs[ohIter].getID()) && OHOneOffs[ohIter].getIsComposite()){
                  conflictingList.add(OHOneOffs[ohIter]);
                }
              }
            }
          }
        }else{
          boolean isInPi = false;
          String overlayPsu[] = oneOffEntry[cIter].getOverLayPatchIDs();
          for(int ovIter = 0; ovIter < overlayPsu.length; ovIter++){
            for(int cIter1 = 0; cIter1 < oneOffEntry.length; cIter1++){
              if(overlayPsu[ovIter].equals(oneOffEntry[cIter1].getID()) && oneOffEntry[cIter1].getIsComposite()){
                conflictingList.add(oneOffEntry[cIter1]);
                isInPi = true;
              }
            }
            if(!isInPi){
              for (int ohIter = 0; ohIter < OHOneOffs.length ; ohIter++){
                if(overlayPsu[ovIter].equals(OHOneOffs[ohIter].getID()) && OHOneOffs[ohIter].getIsComposite()){
                  conflictingList.add(OHOneOffs[ohIter]);
                }
              }
            }
          }
        }
        int size = conflictingList.size();

        for(int i = 0; i < size; i++){
          OneOffEntry p = conflictingList.getElement(i);

          if ( p.getIsComposite() ){
             // A composite in the conflict list stands in for its constituents, so any constituent
             // also listed is dropped. Only entries other than the composite itself (j != i) are
             // collected.
             String listOfPsu[] = CompositePatchObject.getConstituentList(p.getCompositeFileLocation());
             List<Integer> toDeleteList = new ArrayList<Integer>();
             for(int s = 0; s < listOfPsu.length; s++){
               for(int j = 0; j < size; j++){
                if(j != i && listOfPsu[s].equals(conflictingList.getElement(j).getID())){
                    toDeleteList.add(j);
                  }
               }
             }
            int array[] = new int[toDeleteList.size()];
            for(int  ii = 0; ii < toDeleteList.size(); ii++){
              array[ii] = toDeleteList.get(ii);
            }
            Arrays.sort(array);
            // Indices are deleted from highest to lowest so each deletion leaves the lower indices
            // still pending valid. For example, a composite at 0 with constituents at 2 and 4
            // deletes 4 then 2, and size drops from 5 to 3.
            for(int l = array.length - 1; l >= 0; l--){
                conflictingList.delete(array[l]);
            }
            size -= array.length;
          }
        }

        String[] allOverlaysOfPi = oneOffEntry[cIter].getTotalOverLayPatchIDs(oracleHomePath, oneOffEntry);

        //delete any of the conflicting ones that are a part of the overlay list
        for(int oIter = 0; oIter < size; oIter++){ //count of conflicting oneoffs can change after deleting them
          OneOffEntry p = conflictingList.getElement(oIter);

          // an overlay present in the conflict list that is also being applied
          if(p.isOverlay(oneOffEntry[cIter].getPatchID()) && oneOffEntrySet.contains(p)){
              conflictingList.delete(p);
              // Step the index back after a delete so the element shifted into this slot is still
              // checked.
              oIter--;
              size--;
          } else {
            for(int aov=0; aov <allOverlaysOfPi.length; aov++) {
              if(p.getID().equals(allOverlaysOfPi[aov])){
                conflictingList.delete(p);
                oIter--;
                size--;
              }
            }
          }
        }

        //there might be a conflict, different version of same patch(different patch location)
        for(int eIter = 0; eIter < size; eIter++){ //the count of conflicting oneoffs might change after delete. careful!

          OneOffEntry p = conflictingList.getElement(eIter);
          //if PIVersion matches
          if(p.getPatchID().equals(oneOffEntry[cIter].getPatchID())){
            //p is older, so p is the one to be cleaned up
            if(compareDate(p.getCreationDate(), oneOffEntry[cIter].getCreationDate()) < 0){
              // a patch that is also being applied goes to notNeededList rather than AutoRollbackList
              if (oneOffEntrySet.contains(p)) {
                notNeededList.add(p);
              } else {
                autoRollbackList.add(p);
              }

              //p is removed from all conflict lists later through the cleanup list
              cleanUpList.add(p);

              conflictingList.delete(p);

              eIter--;
              size--;
            //if not, then the one being processed from list, is the one thats to cleanup(i.e oneoffEntry[cIter] )
            }else{
              // The entry being applied is not newer, so it is not needed. Setting size to 0 ends
              // the scan of this conflict list.
              notNeededList.add(oneOffEntry[cIter]);
              //no point in processing this further. so clear up the remaining conflicting oneoffs
              size = 0;

              cleanUpList.add(oneOffEntry[cIter]);
            }

          }

      }//conflictingList

    }//conflictingOneoffs

    //clean up oneoff entry across all conflict lists
    for(int t = 0; t < cleanUpList.size(); t++){
      OneOffEntry cleanElem = cleanUpList.getElement(t);

      for(int i = 0; i < conflictingOneOffs.length; i++){
        conflictingOneOffs[i].size();

        if(conflictingOneOffs[i].contains(cleanElem)){
          conflictingOneOffs[i].delete(cleanElem);
        }

      }
    }

      for(int mIter = 0; mIter < mergeList.size(); mIter++){
        OneOffEntry mergeElem = mergeList.getElement(mIter);
        //if the oneoff is already installed, also in the list of mergeList
        if(oneOffEntrySet.contains(mergeElem)){

          for(int i=0; i<oneOffEntrySet.size(); i++){
            //a oneoff with no remaining conflicts can go now
            if(mergeElem.getID().equals(oneOffEntry[i].getID()) && conflictingOneOffs[i].size() == 0){
              mergeList.delete(mergeElem);
              mIter--;
              if(!notNeededList.contains(mergeElem)){
                canGoNowList.add(mergeElem);
              }
              break;
            }
          }
        }else{
          //can be in autorollback, merge
          //already processed the cleanup list
          //note that cleanup list contains oneoffs between themselves and processoverlay ones
          boolean isContain = false;

          for(int i = 0; i < conflictingOneOffs.length; i++){
            if(conflictingOneOffs[i].contains(mergeElem)){
              isContain = true;
              break;
            }
          }
          // This merge element is not being applied and no longer conflicts with anything. It is
          // dropped from the merge and auto-rollback lists if it is composite or was not cleaned
          // up.
          if(!isContain){
            if(mergeElem.getIsComposite() || cleanUpList.contains(mergeElem) == false){
              autoRollbackList.delete(mergeElem);
              mergeList.delete(mergeElem);
              mIter--;
            }
          }

        }
      }//mergeList

      //strip the overlays among the autorollback list alone and not among the conflict list
      //do not clean up the mergeList
      for(OneOffEntry pIn : oneOffEntry) {
        String[] overlay = pIn.getOverLayPatchIDs();
        autoRollbackList.delete(overlay);
      }

      //if all the merge/auroallback/dont needs are empty, then passed
      if(mergeList.size() == 0 && notNeededList.size() == 0 && autoRollbackList.size() == 0){
        cOutput.setResult(PrereqResult.ExecuteStatus.PASSED);
      }

      cOutput.setListOfPatchesNotNeeded(notNeededList.getAllElements());
      cOutput.setListOfPatchesThatNeedToBeRollback(autoRollbackList.getAllElements());
      cOutput.setListOfPatchesToBeMerged(mergeList.getAllElements());
      cOutput.setListOfPatchesThatCanGoNow(canGoNowList.getAllElements());

      for(PrereqSet p : conflictingOneOffs){
        p.print("After ProcessOverLay,conflicting list is");
      }

      mergeList.print("OUTPUT:mergeList");
      autoRollbackList.print("OUTPUT:autorollbackList");
      notNeededList.print("OUTPUT:notneededList");
      canGoNowList.print("OUTPUT:cangonowList");

      return cOutput;
    }

    private static long compareDate(String s1, String s2) {

      SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss 'hrs'");
      StringTokenizer tokenizer1 = new StringTokenizer(s1, " ");
      StringTokenizer tokenizer2 = new StringTokenizer(s2, " ");
      StringBuffer  timebuff1 = new StringBuffer(tokenizer1.nextToken());
      StringBuffer  timebuff2 = new StringBuffer(tokenizer2.nextToken());
      String z1 = "";
      String z2 = "";

      try {
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Date
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Month
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Year
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Timestamp

        // Tokens are taken positionally. The first five space-separated tokens form the text
        // parsed with the "dd MMM yyyy, HH:mm:ss 'hrs'" pattern, and the sixth is the time zone
        // ID. A missing token is logged and leaves the rest unfilled.
        z1 = tokenizer1.nextToken(); //TimeZone

        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());

        z2 = tokenizer2.nextToken();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      long l1 = 0, l2 = 0;

      try {
        // One formatter is shared, so the zone must be set again right before each parse.
        df.setTimeZone(TimeZone.getTimeZone(z1));
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        l1 = df.parse(timebuff1.toString()).getTime();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        df.setTimeZone(TimeZone.getTimeZone(z2));
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        l2 = df.parse(timebuff2.toString()).getTime();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }
      // The result is the millisecond difference, negative when s1 is earlier. A parse failure is
      // only logged and leaves that side at 0. An unrecognised zone ID makes TimeZone fall back to
      // GMT.
      return (l1 - l2);
    }

    private static boolean checkPath(String path){
      // Null, empty or non-existent paths give false.
      if (path == null || path.length() == 0){
        return false;
      }
      Path fp = WrapperFactory.getNioServiceWrapper().getPath(path);
      if (! Files.exists(fp))
      {
        return false;
      }
      return true;
    }

    // return "" when the fuser is skipped.
    private static String[] getFilePID(String filePath, boolean isOpatch){

        String pid[] = {""};

        OLogger.debug("INFO PrereAPI->getFilePID() : OPATCH_NO_FUSER is set to : " + opatchNoFuser);
        OLogger.debug("INFO PrereAPI->getFilePID() : fuser File to be checked :" + filePath);

        //skip fuser execution if OPATCH_NO_FUSER is set
        if (OPatchEnv.isOPATCH_NO_FUSER()){
            OLogger.printlnOnLog("INFO PrereAPI->getFilePID() : Skip fuser execution as OPATCH_NO_FUSER is set to : " +opatchNoFuser);
            OLogger.debug("INFO PrereAPI->getFilePID() : Skip fuser execution as OPATCH_NO_FUSER is set to : " +opatchNoFuser);
            return pid;
        }  else if(OPS.INSTANCE
                .getSupportServices()
                .isSupport(Feature.CAS)) {
          StringBuffer buff = new StringBuffer("Env is casrepo enabled, skipping getFilePID & skipped fuser");
          OLogger.printlnOnLog(buff.toString());
          return pid;
        }

        List<String> pidlist = new ArrayList<String>();
        Path fp = WrapperFactory.getNioServiceWrapper().getPath(filePath);
        // A missing file also returns the single empty string.
        if (! Files.exists(fp))
        {
          StringBuffer tmpSb = new StringBuffer("File does not exist:");
          tmpSb.append(" ");
          tmpSb.append(filePath);
          OLogger.verbose(OPatchSession.PREREQ, tmpSb);
        }else if(OPatchEnv.isWindows()){
          try{
              pidlist.add(getProcessExecWin(filePath));
              pid = pidlist.toArray(new String[0]);
          }catch( Exception e ) {
              RuntimeException re = new RuntimeException( e.getMessage() );
              re.setStackTrace( e.getStackTrace() );
              throw re;
          }
        }else{
          String fuserLoc = getFuserLocation();

          // Outside Windows, a missing fuser is fatal rather than a skip.
          if(fuserLoc == null || fuserLoc.equals("")){
            StringBuffer tmpSb = new StringBuffer("fuser could not be located:");
            tmpSb.append(" ");
            tmpSb.append(fuserLoc);
            OLogger.verbose(OPatchSession.PREREQ, tmpSb);
            RuntimeException re = new RuntimeException( tmpSb.toString() );
            throw re;
          }else{
            String systemCommand[] = new String[1];
            //for opatch, fuser is run with the -c option
            StringBuffer commSb = new StringBuffer(fuserLoc);
            // For opatch, fuser gets -c and its output is parsed into pids. Otherwise the whole
            // trimmed output is returned as one element.
            if(isOpatch){
              commSb.append(" ");
              commSb.append("-c ");
            }else{
              commSb.append(" ");
            }
            commSb.append(filePath);
            systemCommand[ 0 ] = commSb.toString();

            // fuser runs in the directory that contains the file.
            String runDir = fp.getParent().toString();
            SystemCall.ExecReturn ret = SystemCall.runtimeExec(systemCommand, null, runDir);
            String nMsg = ret.getNormalMessage();
            String eMsg = ret.getErrorMessage();
            // A failure is only logged. The standard output is still parsed below.
            if (ret.isOK() == false && eMsg.isEmpty() == false) {
              StringBuffer tmpSb = new StringBuffer("Failed to execute the command.");
              tmpSb.append("\n");
              tmpSb.append(ret.getErrorMessage());
              OLogger.verbose(OPatchSession.PREREQ, tmpSb);
            }


            if(!isOpatch){
              pidlist.add(nMsg.trim());
            }else{
              //collect the numeric tokens of the fuser output as pids
              String[] words = nMsg.split("\\s+");
              // Output of a single word yields no pids. Only tokens that start with a digit are
              // taken.
              if(words != null && words.length>1){
                Pattern pDigit = Pattern.compile("^\\d+");
                Matcher mDigit;
                for(String s:words){
                  mDigit = pDigit.matcher(s);
                  if(mDigit.find()){
                    // Only digits and parenthesis characters survive, so a token such as 1234c
                    // becomes 1234.
                    pidlist.add(s.replaceAll("[^(0-9)]", ""));
                  }
                }
              }
            }
            pid = pidlist.toArray(new String[0]);
          }
        }
        return pid;

      }

      private static String[] getActiveFiles(String [][]files) throws RuntimeException{

        String [] result = new String [0];
        ArrayList tmpAl = new ArrayList();

        // Only Windows is checked. On other platforms the result is always an empty array.
        if (OPatchEnv.isWindows()){
          for( int i = 0; i < files.length; i++){
            // Each row must have at least two columns. Column 1 holds the path.
            String parentFile = files[i][1];
            String [] nestedFiles = parentFile.split(":");
            // Splitting "C:\a\b.dll:Zone.Identifier" gives three parts, and the first two rejoined
            // give "C:\a\b.dll". The in-use check still receives the full original name.
            if (nestedFiles.length > 2){
              /* To handle C:\xxx:Zone.Identifier, we take the portion till the second ":" */
              parentFile = nestedFiles[0] + ":" + nestedFiles[1];
            }
            Path fp = WrapperFactory.getNioServiceWrapper().getPath(parentFile);
            if (!Files.exists(fp))
            {
              StringBuffer buff = new StringBuffer("\nSkipping the check on \"");
              buff.append(files[i][1]);
              buff.append("\" as the file does not exitst.");
              OLogger.debug(buff);
            } else if (Files.isDirectory(fp)){
              StringBuffer buff = new StringBuffer("\nSkipping the check on \"");
              buff.append(files[i][1]);
              buff.append("\" as it is a directory.");
              OLogger.debug(buff);
            } else {
              try{
                boolean fileIsActive = OiipwWin32NativeCalls.isFileInUse(files[i][1]);

                if (fileIsActive){
                    tmpAl.add(files[i][1]);
                }
              }catch( Exception e ) {
                // Rethrown unchecked with the original stack trace, which aborts the remaining
                // files.
                RuntimeException re = new RuntimeException( e.getMessage() );
                re.setStackTrace( e.getStackTrace() );
                throw re;
              }
            }
          }
        }

        if(tmpAl.size()>0){
          result = new String [tmpAl.size()];
          tmpAl.toArray(result);
        }
        return result;
      }

    private static String[] getActiveExecutables(String[] executables) throws RuntimeException {
        /*
         *  RETURN : empty array - for no active exectuables, non-null array for
         * active executables
         */
        StringBuffer buff;
        OLogger.debug("INFO PrereAPI->getActiveExecutables() : OPATCH_NO_FUSER is set to : " + opatchNoFuser);
        for(int i=0;i<executables.length; i++) {
            OLogger.debug("INFO PrereqAPI -> getActiveExecutables() : Executables : " + executables[i]);
        }

        // These early returns report no active files, so callers go ahead without any in-use
        // check.
        if (OPatchEnv.isOPATCH_NO_FUSER()) {
            // OPATCH_NO_FUSER is set, skip fuser command execution.
            OLogger.printlnOnLog("INFO PrereAPI->getActiveExecutables() : Skip fuser execution as OPATCH_NO_FUSER is set to : " + opatchNoFuser);
            return new String[0];
        }

        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            buff = new StringBuffer("Env is casrepo enabled, skipping prereq -> getActiveExecutables & skipped fuser");
            OLogger.printlnOnLog(buff.toString());
            return new String[0];
        }

        String[] result = new String[0];
        ArrayList tmpAl = new ArrayList();

        if (OPatchEnv.isWindows()) {
            for (int i = 0; i < executables.length; i++) {
                if (!executablesChecked.contains(executables[i])) {
                    executablesChecked.add(executables[i]);

                    Path fp = WrapperFactory.getNioServiceWrapper().getPath(executables[i]);
                    if (!Files.exists(fp)) {
                        buff = new StringBuffer("\nSkipping the check on \"");
                        buff.append(executables[i]).append("\" as the file does not exitst.");
                        OLogger.debug(buff);
                    } else if (Files.isDirectory(fp)) {
                        //directory can not be fused
                        buff = new StringBuffer("\nSkipping the check on \"");
                        buff.append(executables[i]).append("\" as it is a directory.");
                        OLogger.debug(buff);
                    } else {
                        try {
                            boolean fileIsActive = false;
                            fileIsActive = OiipwWin32NativeCalls.isFileInUse(executables[i]);
                            if (fileIsActive) {
                                String pid = getProcessExecWin(executables[i]);
                                tmpAl.add(executables[i]);
                                StringBuffer activeFiles = new StringBuffer(executables[i])
                                                .append(" PID(").append(pid).append(")");
                                OLogger.printlnOnLog(activeFiles.toString());
                            }
                        }
                        catch (Exception e){
                            // Any failure aborts the whole scan and discards the paths already
                            // found. Only the message and stack trace are carried over, not the
                            // cause.
                            RuntimeException re = new RuntimeException(e.getMessage());
                            re.setStackTrace(e.getStackTrace());
                            throw re;
                        }
                    }
                }
            }
        } else {
            String fuserLoc = getFuserLocation();
            StringBuffer tmpSb;

            if (fuserLoc == null || fuserLoc.equals("")) {
                tmpSb = new StringBuffer("fuser could not be located:").append(" ").append(fuserLoc);
                OLogger.verbose(OPatchSession.PREREQ, tmpSb);

                // If fuser cannot be located, every input path is returned as active, so no file
                // is reported as idle without a check.
                return executables;
            }

            // This one-element array is reused for each file and holds program and path as a
            // single string, such as "fuser /oh/bin/x".
            String systemCommand[] = new String[1];
            StringBuffer tmpB = null;

            for (int i = 0; i < executables.length; i++) {
                if (!executablesChecked.contains(executables[i])) {
                    executablesChecked.add(executables[i]);
                    Path fp = WrapperFactory.getNioServiceWrapper().getPath(executables[i]);

                    if (!Files.exists(fp)) {
                        buff = new StringBuffer("\nSkipping invocation of fuser on \"");
                        buff.append(executables[i]).append("\" as the file does not exist.");
                        OLogger.debug(buff);
                    } else if (Files.isDirectory(fp)) {
                        //directory can not be fused
                        buff = new StringBuffer("\nSkipping invocation of fuser on \"");
                        buff.append(executables[i]).append("\" as it is a directory.");
                        OLogger.debug(buff);
                    } else {

                        StringBuffer commSb = new StringBuffer(fuserLoc);
                        commSb.append(" ").append(executables[i]);
                        systemCommand[0] = commSb.toString();

                        tmpB = new StringBuffer("PrereqAPI::getActiveExecutables() fuser command set to: ");
                        tmpB.append(systemCommand[0]);
                        OLogger.debug(tmpB);

                        // Run command..
                        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(executables[i]);
                        if (Files.exists(tmpF)) {
                            // fuser runs from the file's own directory.
                            String runDir = tmpF.getParent().toString();

                            OLogger.log(OLogger.FINE, "Invoking fuser on \"" + executables[i] + "\"");
                            StringBuffer ts = new StringBuffer("Start fuser command ").append(systemCommand[0])
                                    .append(" at ");
                            OLogger.logTime(ts);
                            SystemCall.ExecReturn ret = SystemCall.runtimeExec(systemCommand, null, runDir);
                            ts = new StringBuffer("Finish fuser command ").append(systemCommand[0]).append(" at ");
                            OLogger.logTime(ts);

                            tmpB = new StringBuffer(ret.toString());
                            OLogger.debug(tmpB);

                            String nMesg = ret.getNormalMessage();
                            String eMesg = ret.getErrorMessage();

                            boolean skipFuserWarnings = true;
                            skipFuserWarnings = OPatchEnv.getSkipFuserWarningsProp();

                            if(!skipFuserWarnings){
                                // skipFuserWarnings is Set to false, hence check fuser warnings
                                OLogger.printlnOnLog("As it is executable , checking FUSER for warning msgs ");
                                
                                // When fuser warnings are not skipped, a stat or permission error
                                // from fuser ends the whole JVM with status 1, and no result is
                                // returned to the caller. The error text is assumed non-null here.
                                if(eMesg.contains("Cannot stat file") || eMesg.contains("Permission denied")){
                                    String msg = "Unable to run fuser command and unable to determine the active processes which are running from the OH. Please make sure that services are properly shutdown";
                                    OLogger.log(msg);
                                    OLogger.log("Fuser error message : " + eMesg);
                                    System.exit(1);
                                }                                
                                OLogger.printlnOnLog("No warning msgs from fuser");
                            }

                            // Output is read only on a successful exit. A failing exit status, or
                            // an empty trimmed stdout, leaves the file counted as inactive.
                            if (ret.isOK()) {
                                String pid = nMesg.trim();
                                if (!pid.isEmpty()) {
                                    tmpAl.add(executables[i]);
                                    StringBuffer filesUsedPid = new StringBuffer("Files in use by a process: ")
                                                    .append(executables[i]).append(" PID( ").append(pid).append(" )");
                                    OLogger.printlnOnLog(filesUsedPid.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        // If nothing is active, the zero-length array from above is returned, never null.
        if (tmpAl.size() > 0) {
            result = new String[tmpAl.size()];
            tmpAl.toArray(result);
        }
        return result;
    }

    /**
     * Returns the first PID that wmic lists for a running process whose path contains this file's
     * real path, or "" when there is none or the query fails. toRealPath runs outside the try, so
     * a missing file throws IOException to the caller.
     */
    private static String getProcessExecWin(String executable) throws IOException {
        String pid = "";
        BufferedReader br = null;
        InputStreamReader isr = null;
        InputStream is = null;
        String line = null;
        List<String> command = new ArrayList<String>();
        Path fPath = WrapperFactory.getNioServiceWrapper().getPath(executable);

        command.add("cmd");
        command.add("/c");
        command.add("wmic");
        command.add("process");
        command.add("where");
        // Backslashes are doubled because WQL string literals treat a backslash as an escape. The
        // LIKE with % on both sides is a substring match.
        command.add("\"executablepath like '%" + fPath.toRealPath().toString().replace("\\", "\\\\") + "%'\"");
        command.add("get");
        command.add("processid");
        command.add("/FORMAT:LIST");

        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();
            // Closing stdin means the child gets end-of-input instead of waiting for input.
            process.getOutputStream().close();
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            while ((line = br.readLine()) != null) {
                // /FORMAT:LIST prints lines such as "ProcessId=4321", which yields "4321". Blank
                // lines and lines without a value are skipped.
                String[] res = line.split("=");
                if (res.length > 1) {
                    pid = res[1];
                    break;
                }
            }
        }
        catch (Exception e) {
            OLogger.debug("Exception occurred getting PID of executable");
            return "";
        }
        finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return pid;
    }

    /**
     * Returns the property value when fuser is configured. If reading it fails it returns "", and
     * if it is not configured it returns the previously stored value.
     */
    private static String getFuserLocation() {
        OPatchProperty opp = new OPatchProperty();
        if (opp.hasFuserCommand()) {
            try {
                fuserLoc = opp.getFuserCommand();
            } catch (Exception e) {
                OLogger.printStackTrace(e);
                fuserLoc = "";
            }
        }
        return fuserLoc;
    }

    /**
     * Returns null when no inactive patch has exactly this ID. Errors from the read services
     * propagate unchanged.
     */
    public static OneOffEntry getInactiveOneOff(String oracleHomePath, String patchID) throws Throwable {

        OneOffEntry[] OHOneOffs = null;

        try {
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            OHOneOffs = readServices.getInactivePatches();
            for (int i = 0; i < OHOneOffs.length; i++) {
                if (patchID.equals(OHOneOffs[i].getID())) {
                    return OHOneOffs[i];
                }
            }
        }
        catch (Throwable t) {
            throw t;
        }
        return null;
    }

    public static OneOffEntry[] getInactiveOneOff(String oracleHomePath) throws Throwable {

        OneOffEntry[] OHOneOffs = null;

        try {
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            OHOneOffs = readServices.getInactivePatches();
        }
        catch (Throwable t) {
            throw t;
        }
        return OHOneOffs;
    }

    /**
     * Returns null when no installed patch has exactly this ID. The installed list is assumed
     * non-null.
     */
    public static OneOffEntry getInstalledOneOff(String oracleHomePath, String patchID) throws Throwable {

        OneOffEntry[] OHOneOffs = getInstalledOneOff(oracleHomePath);

        for (int i = 0; i < OHOneOffs.length; i++) {
            if (patchID.equals(OHOneOffs[i].getID())) {
                return OHOneOffs[i];
            }
        }
        return null;
    }

    /**
     * On CUP-capable homes that are not snowball, the list comes from the inventory through
     * HomeOperations, is re-read entry by entry, and has subset patches removed. Otherwise the
     * read service's list is returned as is.
     */
    public static OneOffEntry[] getInstalledOneOff(String oracleHomePath) throws Throwable {

        OneOffEntry[] OHOneOffs = null;
        IIPMReadServices readServices=null;

        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);

            if (OPatchEnv.isCUPSupported() && !OPatchEnv.isSnowBall()) {
                HomeOperationsExt homeOp = readServices.getHomeOperations();
                homeOp.initialize(SessionMode.READ);
                Set<PatchInfo> patchInfos = homeOp.getInstalledPatchesFromInventory();
                homeOp.close();

                OHOneOffs = convertPatchInfosToOneoffs(patchInfos);
                OHOneOffs = removeInactivePatches(OHOneOffs, oracleHomePath);
            } else {
                OHOneOffs = readServices.getInstalledPatches();
            }
        }
        catch (Throwable t) {
            throw t;
        }


        return OHOneOffs;
    }

    /**
     * Drops the entries that the conflict map lists as subset patches. removeAll relies on
     * OneOffEntry equality and removes every matching occurrence.
     */
    private static OneOffEntry[] removeInactivePatches(OneOffEntry[] pohs, String oracleHomePath) {
        OneOffEntry[] result = null;

        OracleHomeConflictMap conflictMap = OracleHomeConflictMap.getInstance(pohs, oracleHomePath);

        // inactive patches
        OneOffEntry[] inactiveSubsetOneOffs =
            new OneOffEntry[conflictMap.getSubsetPatches().size()];
        conflictMap.getSubsetPatches().toArray(inactiveSubsetOneOffs);

        // filter out the inactive patches
        List<OneOffEntry> filteredOneOffList =
            new ArrayList<OneOffEntry>(Arrays.asList(pohs));
        filteredOneOffList.removeAll(Arrays.asList(inactiveSubsetOneOffs));

        result = new OneOffEntry[filteredOneOffList.size()];
        filteredOneOffList.toArray(result);
        return result;
    }

    /**
     * Each PatchInfo is turned into a full OneOffEntry looked up in the home, and the applied date
     * is copied over. The lookup result is assumed non-null.
     */
    private static OneOffEntry[] convertPatchInfosToOneoffs(Set<PatchInfo> patchInfos) {
        // convert PatchInfo to OneOffEntry
        List<OneOffEntry> result = new ArrayList<OneOffEntry>();
        for (PatchInfo pInfo : patchInfos) {
            String patchId = pInfo.getPatchId();
            String patchUPI = pInfo.getPatchUpi();
            pInfo.getLanguages();
            Date appliedDate = pInfo.getAppliedDate().getTime();
            String language = convertLocalesToString(pInfo.getLanguages());

            if (language != null && !language.isEmpty()) {
                // Language patches are keyed as id_languages_upi. For example, locales [fr, de],
                // id 123 and UPI 456 give "123_fr de_456". A list holding only "en" gives "", so
                // the plain id is kept.
                patchId = patchId + "_" + language + "_" + patchUPI;
            }
            // The lookup runs with triplet-ID search off. Afterwards the flag is set to true, not
            // to whatever it was before.
            OPatchEnv.needSearchTripletID(false);
            IIPMRWServices rwService = IPM.INSTANCE.getRWServices();
            OneOffEntry cookedOneOff =
                                        HomeInventoryHelper.getOneOffEntry(rwService.getOracleHomePath(), patchId);
           
            OPatchEnv.needSearchTripletID(true);
            
            cookedOneOff.setAppliedDate(appliedDate);
            result.add(cookedOneOff);
        }
        return result.toArray(new OneOffEntry[result.size()]);
    }

    private static String convertLocalesToString(List<Locale> locales) {
        StringBuffer sbLangs = new StringBuffer();
        int size = locales.size();

        for (int i = 0; i < size; ++i) {
            Locale l = locales.get(i);

            // skip the 'default' or 'en' locale
            if (!l.toString().equalsIgnoreCase("en")) {
                sbLangs.append(l.toString());
            }

            // append ' ' if not the last language
            if (i < size - 1) {
                // The separator is added even after a skipped "en", so [en, fr] yields " fr".
                sbLangs.append(" ");
            }
        }
        return sbLangs.toString();
    }

    /**
     * The caller's patchIDs array is rewritten in place with resolved IDs, and results are
     * appended to the given vectors without clearing them. Empty or null input gives NOT_EXECUTED,
     * any missing ID gives FAILED, and otherwise the result is PASSED.
     */
    public static PrereqResult checkInstalledOneOffs(String oracleHomePath, String[] patchIDs,
            Vector installedPatchIDs, Vector notInstalledPatchIDs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkInstalledOneOffs()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();

        OneOffEntry[] OHOneOffs = new OneOffEntry[0];

        //Input is not provided or input array is empty
        if (patchIDs == null || patchIDs.length == 0) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Argument patchIDs is empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        }

        //Resolve patch IDs that may carry a language part
        for (int i = 0; i < patchIDs.length; i++) {
            // An ID with at least one "_" between non-empty parts, such as "12345_fr", gives two
            // or more tokens and is treated as language-specific. Adjacent or trailing "_" are
            // collapsed, so "12345_" is a single token and stays as it is.
            boolean maybeLang = false;
            StringTokenizer tk2 = new StringTokenizer(patchIDs[i], "_");
            if (tk2 != null) {
                int noTokens = tk2.countTokens();
                if (noTokens >= 2) {
                    maybeLang = true;
                }
            }

            if (maybeLang) {
                String[] inputs = OPatchEnv.getPatchFilemapInfoLoc(
                        oracleHomePath, patchIDs[i], true);
                // The second element of the filemap lookup becomes the ID that is compared against
                // the inventory.
                patchIDs[i] = inputs[1];
            }
            maybeLang = false;
        }

        Throwable tf = null;

        try {

            // If reading the inventory throws, OHOneOffs stays empty. Every ID then lands in
            // notInstalledPatchIDs and the status is overwritten to FAILED, with the exception
            // kept among the details.
            OHOneOffs = getInstalledOneOff(oracleHomePath);
        }
        catch (Throwable t) {
            tf = t;
            buff = new StringBuffer("Throwable occurred: " + tf.getMessage());
            OLogger.printlnOnLog(buff.toString());

            OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
            RuntimeException re = new RuntimeException(tf.getMessage());
            re.setStackTrace(tf.getStackTrace());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
        }

        for (int pIter = 0; pIter < patchIDs.length; pIter++) {
            // Check in OHOneOffs if the patchIDs[pIter] is present.
            boolean thisPatchIsPresent = false;
            for (int oIter = 0; oIter < OHOneOffs.length; oIter++) {
                if (OHOneOffs[oIter].getID().equals(patchIDs[pIter])) {
                    thisPatchIsPresent = true;
                    installedPatchIDs.add(patchIDs[pIter]);
                    break;
                }
            }

            if (!thisPatchIsPresent) {
                // Patch is not present in the Oracle Home. Skipping application of this patch
                buff = new StringBuffer("Skipping patch ");
                buff.append(patchIDs[pIter]);
                buff.append(" as it is not present in the Oracle Home.\n");
                OLogger.printlnOnLog(buff.toString());
                notInstalledPatchIDs.add(patchIDs[pIter]);
            }
        }

        if (notInstalledPatchIDs.size() > 0) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("\nPatches not installed are:\n");
            buff.append(notInstalledPatchIDs.toString());
            OLogger.printlnOnLog(buff.toString());
            // Error message 30 is printed only for a prereq session. Other sessions get the detail
            // only.
            if ((OPatchEnv.getSessionType()).equalsIgnoreCase("prereq")) {
                ZOPErrorMessage.printErrorMessage(30);
            }
            resObj.addDetail(buff.toString());
            // When continuing past prereq failures, the patches that are installed are the ones
            // recorded as FAILED for this check in the report.
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (int i = 0; i < installedPatchIDs.size(); i++) {
                    String patchId = (String)installedPatchIDs.elementAt(i);
                    OUSession.addPrereqResultForPatchesToReport(patchId,
                                                                OPatchPatchPrereq.CHECK_INSTALLED_ONE_OFFS,
                                                                resObj,
                                                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        } else {
            buff = new StringBuffer("\nAll the specified patches are present in the Oracle Home.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

        }
        return resObj;
    }

    /**
     * Existence is checked before absoluteness, so a missing path fails with the "cannot find"
     * detail even if it is relative. Both failures return FAILED with one detail.
     */
    public static PrereqResult isOHPathOK(String path) {
        StringBuffer buff;
        OLogger.debug(new StringBuffer("PrereqAPI::isOHPathOK()"));

        Path fp = WrapperFactory.getNioServiceWrapper().getPath(path);
        if (!Files.exists(fp)) {
            buff = new StringBuffer("OPatch cannot find ORACLE_HOME (\"");
            buff.append(path);
            buff.append("\")");
            OLogger.debug(buff);
            PrereqResult resObj = new PrereqResult();
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }
        // The absolute form is used for the log only. The relative check below uses the path as
        // given.
        OLogger.justlog(OLogger.INFO,  "Checking if the Oracle Home "+fp.toAbsolutePath().toString()+ " is good for OPatch to work.");

        if (!fp.isAbsolute()) {
            buff = new StringBuffer("\nOracle Home Path specified is relative path.");
            buff.append("\nOPatch cannot work with relative Oracle Home ").append("Paths, please specify the absolute path to Oracle Home.");
            OLogger.debug(buff);
            PrereqResult resObj = new PrereqResult();
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }
        PrereqResult resObj = new PrereqResult();
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        OLogger.debug(new StringBuffer("Prereq isOHPathOK passed"));
        return resObj;
    }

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

    /**
     * This function checks to see if all dependent patches and required
     * bugfixes present before applying a patch.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be applied.
     * @param oneOffs
     *            List of one-off patches to apply to the specified Home.
     */
    public static PrereqResult checkPatchApplyDependents(
                                                         String oracleHomePath,
                                                         OneOffEntry[] oneOffs) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchApplyDependents()");

        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OneOffEntry[] installedOneOffs = null;
        OneOffEntry[] combinedOneOffs;
        String[] prereqOneOffs = null;
        String[] requiredBugList = new String[0];
        WLSPatch[] wlsPrereqOneOffs = null;
        String[] bugList = new String[0];
        String regressedOneOff = "";
        // Patches queued for rollback are dropped from the installed list below, so a prerequisite
        // met only by one of them counts as missing.
        ArrayList simulateRBPatchIDs = OPatchEnv.getToBeRolledBackPatchIDs();

        try {
            installedOneOffs = getInstalledOneOff(oracleHomePath);
            if (simulateRBPatchIDs != null && simulateRBPatchIDs.size() != 0) {
                ArrayList oneoffList = new ArrayList();
                for (int i = 0; i < installedOneOffs.length; i++) {
                    String installedPatchID = installedOneOffs[i].getID();
                    if (!simulateRBPatchIDs.contains(installedPatchID)) {
                        oneoffList.add(installedOneOffs[i]);
                    }
                }
                installedOneOffs = new OneOffEntry[oneoffList.size()];
                oneoffList.toArray(installedOneOffs);
            }
        } catch (Throwable t) {
            // The original message and stack trace are copied onto a RuntimeException so the
            // detail shows where reading failed. The check returns NOT_EXECUTED rather than
            // FAILED.
            buff = new StringBuffer("Throwable occurred: " + t.getMessage());
            OLogger.printlnOnLog(buff.toString());

            OLogger.debug(new StringBuffer(
                    "Converting Throwable to RuntimeException"));

            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
            return resObj;
        }

        combinedOneOffs = new OneOffEntry[installedOneOffs.length
                + oneOffs.length];

        for (int i = 0; i < installedOneOffs.length; i++) {
            combinedOneOffs[i] = installedOneOffs[i];
        }

        int remCount = 0;

        for (int i = installedOneOffs.length; i < combinedOneOffs.length; i++) {
            combinedOneOffs[i] = oneOffs[remCount];
            remCount = remCount + 1;
        }

        // This list is local to this call, so only patches that failed in this run are reported.
        List<String> failedPatches = new ArrayList<String>();

        for (int oIter = 0; oIter < oneOffs.length; oIter++) {
            prereqOneOffs = oneOffs[oIter].getPrereqPatchIDs();
            wlsPrereqOneOffs = oneOffs[oIter].getWlsPrereqPatchIDs();
            requiredBugList = oneOffs[oIter].getPrereqBugIDs();

            StringBuffer missingOneOffs = new StringBuffer();
            StringBuffer missingWlsOneOffs = new StringBuffer();
            StringBuffer missingBugs = new StringBuffer();
            boolean prereqNotPresent = false;
            boolean wlsPrereqNotPresent = false;
            boolean bugsNotPresent = false;
            // This only decides whether a comma goes before the next missing WLS patch ID, e.g.
            // "111,222".
            boolean addedOne = false;

            for (int i = 0; i < wlsPrereqOneOffs.length; i++) {
                WLSPatch requiredWlsOneOff = wlsPrereqOneOffs[i];
                boolean found = false;

                // Do a linear search

                Object[] wlsList = OPatchEnv.getWlsPrereqOneOffsList();
                for (int wIndex = 0; wIndex < wlsList.length; wIndex++) {
                    WLSPatch installedWlsOneOff = (WLSPatch)wlsList[wIndex];
                    if (requiredWlsOneOff.equals(installedWlsOneOff)) {
                        found = true;
                        break;
                    }
                }
                // An optional WLS patch that is not found is only logged and does not fail the
                // check. Both optional and required misses are marked missing on the entry.
                if (!found) {
                    if (!requiredWlsOneOff.isRequired()) {
                        OLogger.println(new StringBuilder().append("Patch ").append(oneOffs[oIter].getID()).append(": ")
                                .append("Optional prerequisite WLS patch(es) \"")
                                .append(requiredWlsOneOff.getPatchID()).append("\" is ")
                                .append("not present in the WLS Home.").toString());

                    } else {
                        wlsPrereqNotPresent = true;
                        if (addedOne) {
                            missingWlsOneOffs.append(",");

                        }

                        missingWlsOneOffs.append(requiredWlsOneOff.getPatchID());
                        addedOne = true;
                    }
                    requiredWlsOneOff.setMissing(true);
                }
            } // checking of wls patches done
            // One detail lists all required WLS patches missing for this patch.
            if (wlsPrereqNotPresent) {
                buff = new StringBuffer("\nThe Patch " + oneOffs[oIter].getID()
                        + " requires that WLS patch(es)");
                buff.append(" \"" + missingWlsOneOffs + "\" ");
                buff.append("be installed.");

                OLogger.debug(buff);

                // FAILED is never reset within a call. Any one failing patch fails the whole
                // result, and other patches keep being checked so every failure is listed.
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                // A patch that fails several checks is added once per failed check. The report
                // call below therefore repeats for it.
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            for (int i = 0; i < prereqOneOffs.length; i++) {
                boolean found = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    if (prereqOneOffs[i].equals(installedOneOffs[j].getID())) {
                        found = true;
                        break;
                    }
                }

                // Continue search in other patches that are incoming to be
                // applied.
                if (!found) {
                    // This scans every incoming patch, including the one being checked.
                    for (int k = 0; k < oneOffs.length; k++) {
                        if (prereqOneOffs[i].equals(oneOffs[k].getID())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    prereqNotPresent = true;
                    // Each missing ID is followed by a space, so the message reads e.g. "[ 111 222
                    // ]".
                    missingOneOffs.append(prereqOneOffs[i]).append(" ");
                }
            }

            if (prereqNotPresent) {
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

                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            for (int i = 0; i < requiredBugList.length; i++) {
                boolean found = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    String[] bugsCur = installedOneOffs[j].getBugIDsFixed();
                    for (int k = 0; k < bugsCur.length; k++) {
                        if (requiredBugList[i].equals(bugsCur[k])) {
                            found = true;
                            // This break leaves only the inner loop. The scan of the remaining
                            // installed patches goes on, but found stays true.
                            break;
                        }
                    }
                }

                // Continue search with other patches incoming in the request
                // and
                // check bugnumber.
                if (!found) {
                    // Unlike the prerequisite search, this skips the patch being checked, so a
                    // patch cannot satisfy its own required bug fix.
                    for (int l = 0; l < oneOffs.length; l++) {
                        if (l != oIter) {
                            String[] bugsCur = oneOffs[l].getBugIDsFixed();
                            for (int k = 0; k < bugsCur.length; k++) {
                                if (requiredBugList[i].equals(bugsCur[k])) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!found) {
                    bugsNotPresent = true;
                    missingBugs.append(requiredBugList[i]).append(" ");
                }
            }

            if (bugsNotPresent) {
                buff = new StringBuffer("Required prerequisite bug fix(es) [ ");
                buff.append(missingBugs);
                buff.append("] for patch '");
                buff.append(oneOffs[oIter].getID());
                buff.append("' are not present in the Oracle Home.");

                OLogger.debug(buff);

                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            regressedOneOff = oneOffs[oIter].getRegressedPatchID();

            // Patches with no regressed ID skip this check.
            if (!(regressedOneOff == "" || regressedOneOff == null)) {
                StringBuffer RegressedOneOffs = new StringBuffer();
                boolean regressedPatchPresent = false;
                boolean foundinOH = false;
                boolean foundIncoming = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    if (regressedOneOff.equals(installedOneOffs[j].getID())) {
                        foundinOH = true;
                        break;
                    }
                }

                // Continue search in other patches that are incoming to be
                // applied.
                if (!foundinOH) {
                    for (int k = 0; k < oneOffs.length; k++) {
                        if (regressedOneOff.equals(oneOffs[k].getID())) {
                            foundIncoming = true;
                            break;
                        }
                    }
                }

                // Installed patches win: incoming patches are searched only when the regressed ID
                // is not installed. As a result, at most one of foundinOH and foundIncoming is
                // true, which picks the rollback or remove wording below.
                if (foundinOH || foundIncoming) {
                    regressedPatchPresent = true;
                    RegressedOneOffs.append(regressedOneOff).append(" ");
                }

                if (regressedPatchPresent) {
                    buff = new StringBuffer("Interim patch "
                            + oneOffs[oIter].getID());
                    buff.append(" has regressed patch [ ");
                    buff.append(RegressedOneOffs);
                    if (foundIncoming) {
                        buff.append("] which is present in the patches being applied.\n");
                        buff.append("Remove Regressed patch [ ");
                    } else if (foundinOH) {
                        buff.append("] which is present in the Oracle Home.\n");
                        buff.append("Rollback Regressed patch [ ");
                    }
                    buff.append(RegressedOneOffs);
                    buff.append("] before applying interim patch "
                            + oneOffs[oIter].getID() + " .");

                    OLogger.debug(buff);

                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(oneOffs[oIter].getPatchID());
                }

            }
        }

        // Any result not set to FAILED, including the initial one, becomes PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            // Per-patch report entries are written only when prerequisite failures may be
            // continued past. Otherwise the result alone carries the failure.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
				for(String patchId : failedPatches)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED); 
				}
			}
        }

        return resObj;
    }

    /**
     * This function checks to see if a patch/patches can be rolledback. If the
     * specified patches have dependents then they cannot be rolled back all at
     * once.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be rolledback.
     * @param oneOffIDs
     *            List of one-off patches to rollback from the specified Home.
     */
    public static PrereqResult checkPatchRollbackDependents(
                                                            String oracleHomePath,
                                                            String[] oneOffIDs) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchRollbackDependents()");

        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OneOffEntry[] installedOneOffs = null;

        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);
            // Inactive patches are included, so they count both for selection and as possible
            // dependents.
            installedOneOffs = readServices.getInstalledPatchesIncludeInactive();
        } catch (Throwable t) {
            buff = new StringBuffer("Throwable occurred: " + t.getMessage());
            OLogger.printlnOnLog(buff.toString());

            OLogger.debug(new StringBuffer(
                    "Converting Throwable to RuntimeException"));

            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
            return resObj;
        }

        // Check patch level for CUPs
        if(OPatchEnv.isCUPSupported()) {
            List<IPatch> listOh = new ArrayList<IPatch>();
            for (OneOffEntry e:installedOneOffs) {
                listOh.add(new Patch(e, true));
            }
            CheckPatchLevel checkPL = new CheckPatchLevel(null, listOh);
            checkPL.checkBetweenPoh();
        }

        // Copy the patches with the patch ids corresponding to the patch ids
        // passed in ,
        // from the oneoffs installed in the oracle home, to the listOfOneOffs.

        ArrayList arrListOfOneOffs = new ArrayList();
        // Only requested IDs that match an installed patch are kept, and unmatched IDs are
        // silently ignored. Because inactive patches were read too, an inactive patch can be
        // selected.
        for (int i = 0; i < installedOneOffs.length; i++) {
            for (int j = 0; j < oneOffIDs.length; j++) {
                if (oneOffIDs[j].equals(installedOneOffs[i].getID())) {
                    arrListOfOneOffs.add(installedOneOffs[i]);
                    break;
                }
            }
        }
        OneOffEntry[] listOfOneOffs = (OneOffEntry[])arrListOfOneOffs
                .toArray(new OneOffEntry[arrListOfOneOffs.size()]);

        // Get the Dependent patch list. If any patch has dependents that are
        // not
        // listed in the listOfOneOffs array then
        // it should be rolled back first.

        OneOffEntry[] dependents = OPatchSessionHelper
                .getCompleteDependentRollbackList(listOfOneOffs,
                        installedOneOffs);

        // The check passes only when the returned list has exactly as many entries as the selected
        // patches. Any extra entry is a dependent that is not being rolled back with them.
        if (dependents.length == listOfOneOffs.length) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);

            StringBuffer msg = new StringBuffer(
                    "OPatch will not roll back patch(es) \"");
            // This joins the requested IDs with commas and no trailing comma, e.g. "111,222".
            for (int o = 0; o < oneOffIDs.length; o++) {
                msg.append(oneOffIDs[o]);
                if (o != oneOffIDs.length - 1)
                    msg.append(",");
            }
            msg.append("\" until you have rolled back dependent patch(es) \"");

            boolean addedOne = false;
            for (int i = 0; i < dependents.length; i++) {
                String pID = dependents[i].getID();
                boolean found = false;
                // A dependent that was itself requested is left out of the message, so only the
                // patches still blocking the rollback are named.
                for (int j = 0; j < oneOffIDs.length; j++) {
                    if (pID.equals(oneOffIDs[j])) {
                        found = true;
                    }
                }
                if (!found) {
                    if (addedOne) {
                        msg.append(",");
                    }
                    msg.append(dependents[i].getID());
                    addedOne = true;
                }
            }
            msg.append("\".\n");

            resObj.addDetail(msg.toString());
            if(OPatchEnv.isContinueOnPrereqFailure())
			{
				// Every requested ID is reported as failed, not only those that have dependents.
				for(String patchId : oneOffIDs)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
				} 
			}
        }
        
        return resObj;
    }

    /**
     * This function checks to see input values including extra options are
     * specified before applying the specified patch.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be applied.
     * @param oneoffs
     *            List of one-off patches to apply to the specified Home.
     */
    public static PrereqResult checkForInputValues(String oracleHomePath,
                                                   OneOffEntry[] oneoffs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkForInputValues()");

        OLogger.debug(buff);

        StringBuffer patchInfo = new StringBuffer("");
        boolean inputFault = false;

        PrereqResult resObj = new PrereqResult();
        buff = new StringBuffer("");

        List<String> failedPatches = new ArrayList<String>();

        for (int i = 0; i < oneoffs.length; i++) {
            PatchAction[] pActions = oneoffs[i].getPatchActions();
            patchInfo = new StringBuffer(" Patch " + oneoffs[i].getID()
                    + " : \n");

            for (int j = 0; j < pActions.length; j++) {
                if (pActions[j] instanceof hotpatchAction) {
                    String[] sids = OPatchEnv.getDBSIDs();
                    // A hot patch needs database SIDs only when patching online. Offline hot
                    // patching passes this check with no SIDs.
                    if ((sids == null || sids.length == 0) && OPatchEnv.isOnline()) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        // Messages for all actions of one patch collect in buff until the patch is
                        // finished.
                        buff
                                .append("   Online patching requires -connectString option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                } else if ((pActions[j] instanceof sqlAction)
                        || (pActions[j] instanceof sqlprocAction)) {
                    // SQL actions need SIDs only when SQL is to be run. Otherwise they pass
                    // without any.
                    if (OPatchEnv.isRunSql()) {
                        String[] sids = OPatchEnv.getDBSIDs();
                        if (sids == null || sids.length == 0) {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            buff
                                    .append("   Sql patching requires -connectString option.\n");
                            inputFault = true;
                            failedPatches.add(oneoffs[i].getID());
                        }
                    }
                } else if (pActions[j] instanceof portalAction) {
                    // The three portal options are checked separately. A patch missing all three
                    // gets three lines and three failed-patch entries.
                    String ptlSchema = OPatchEnv.getPtlSchema();
                    if ((ptlSchema == null) || ptlSchema.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlSchema option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                    String ptlPassword = OPatchEnv.getPtlPassword();
                    if ((ptlPassword == null) || ptlPassword.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlPassword option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                    String ptlConnect = OPatchEnv.getPtlConnect();
                    if ((ptlConnect == null) || ptlConnect.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlConnect option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                }
            }

            // Missing opatch options
            if (inputFault) {
                buff.append("\n");
                patchInfo.append(buff);
                // This resets the flag so the next patch adds a detail only for its own faults.
                inputFault = false;
                resObj.addDetail(patchInfo.toString());
            }

            // These buffers are cleared so messages from one patch never carry into the next.
            patchInfo = new StringBuffer();
            buff = new StringBuffer();
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            if(OPatchEnv.isContinueOnPrereqFailure()) 
			{
				for(String patchId : failedPatches)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED); 
				}
			}
        }

        return resObj;
    }

    public static PrereqResult checkDBInstanceUp(String oracleHomePath,
            boolean apply) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkDBInstanceUp()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        // The snowball patching model needs no running-instance check, so it passes at once
        // without loading the inventory.
        if (OPatchEnv.isSnowBall()) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, skip checkDBInstanceUp \n.";
            resObj.addDetail(msg);

            /* add the msg to debug log file */
            buff.setLength(0);
            OLogger.debug(buff.append(msg));

            return resObj;
        }

        /* detect the local and remote nodes of a RAC setup */
        IIPMReadServices readServices;
        String[] remoteNodes = new String[0];
        String localNode = "";
        try {
            readServices = null;
            // Any failure loading the inventory, including Errors, yields NOT_EXECUTED rather than
            // FAILED.
            try {
                readServices = PrereqSession
                        .getReadServices(oracleHomePath);
            } catch (Throwable t) {
                StringBuffer failBuff = new StringBuffer(
                        "Unable to load the inventory for the given Home");
                resObj
                        .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(failBuff.toString());
                return resObj;
            }

            Rac.RacType racType = null;
            Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
            try {
                racType = rac.getInstance(readServices);
            } catch (RuntimeException e) {
                resObj
                        .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred");
                buff.append(e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }

            buff = new StringBuffer(racType.getDetail());
            OLogger.debug(buff);

            String toString = rac.toString(readServices);
            OLogger.printlnOnLog(toString);

            if (racType == Rac.RacType.NO_RAC) {
                // A single-node answer with this diag code means node detection itself failed. The
                // check is then not executed rather than run against the wrong nodes.
                if (racType.getRacDiagCode() == Rac.RacDiagCode.NODE_LIST_DETECTED_PATCH_LOCAL) {
                    buff = new StringBuffer();
                    buff.append("\nOPatch found issues in detecting the local node and remote_nodes. ");
                    buff.append("This could be because of one or more of the following:");
                    buff.append("\n");
                    buff.append("   a) Problems with the clusterware detection.\n");
                    buff.append("   b) Problems getting the local node name.\n");
                    buff.append("   c) Problems getting the remote node names.\n");
                    buff.append("   d) Values passed to -local_node or -remote_nodes options are not valid.\n");
                    buff.append("Please check the setup and run 'opatch lsinventory' to get the node names.\n");
                    resObj
                            .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
            }
            // localNode is set only for a multi-node setup. Otherwise it stays "", so only SIDs
            // given without a node are queried.
            if (racType == Rac.RacType.MULTIPLE_NODE) {
                localNode = racType.getLocalNode();
                remoteNodes = racType.getRemoteNodes();

                buff = new StringBuffer("\nLocal Node : " + localNode);

                if (remoteNodes != null) {
                    buff.append("\nRemote Nodes : ");
                    for (int i = 0; i < remoteNodes.length; i++) {
                        buff.append(remoteNodes[i]);
                        buff.append("   ");
                    }
                }
                OLogger.verbose(OPatchSession.PREREQ, buff);
            }
        } catch (RuntimeException e) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(e);
            buff = new StringBuffer("Exception occurred");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswds = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();
        // Per-SID status handed to OPatchEnv.setSIDStatus: true means the instance was found down,
        // false means it was found up or was not checked because it lives on another node. A SID
        // whose check errored keeps a null entry.
        Boolean[] SIDStatus = new Boolean[dbSids.length];

        if (dbSids == null || dbSids.length < 1) {
            // With no SIDs configured, the detail is added but the result is not set by this
            // method.
            resObj.addDetail("OnlinePatch : Database SIDs are not provided.");
            return resObj;
        } else {
            String sqlFilePath = null;
            /* create the sql files under the patch directory */
            try {
                // Any failure writing the script yields NOT_EXECUTED before any SID is queried.
                sqlFilePath = createSQLFileForStatusCheck(oracleHomePath);
            } catch (Exception e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                return resObj;
            }

            boolean allSIDsPassed = true;
            boolean someSIDsDown = false;
            String msg;
            // dbUsers, dbPasswds and dbNodes are read with the same index as dbSids, so each must
            // be at least as long as dbSids.
            for (int sidIter = 0; sidIter < dbSids.length; sidIter++) {
                /* only SIDs without a node or on the local node are checked */
                if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("")
                        || dbNodes[sidIter].equals(localNode)) {
                    /* invoke the SqlPlus */
                    SystemCall.ExecReturn ret = SQLUtilities.runSqlScript(
                            oracleHomePath, sqlFilePath, dbUsers[sidIter],
                            dbPasswds[sidIter], dbSids[sidIter]);

                    /* analyze the return code */
                    boolean ok = ret.isOK();
                    if (ok == false) {
                        msg = ret.getErrorMessage();
                        // Some failures write only to normal output, so that is used when the
                        // error text is empty.
                        if (msg.equals("")) {
                            msg = ret.getNormalMessage();
                        }
                        resObj.addDetail("DB Instance \""
                                + dbSids[sidIter] + "\" : " + msg);
                        allSIDsPassed = false;
                    } else {
                        String normalOutput = ret.getNormalMessage();

                        // ORA-01034 in the output marks the instance as down or the SID as
                        // invalid. Only in apply mode does this fail the prereq; otherwise the SID
                        // is recorded as down and the check goes on.
                        String searchStr = "ORA-01034";
                        int ind = normalOutput.indexOf(searchStr);
                        if (ind != -1) {
                            if (apply) {
                                resObj
                                        .setResult(PrereqResult.ExecuteStatus.FAILED);
                                resObj.addDetail("DB Instance \""
                                        + dbSids[sidIter]
                                        + "\" is down or the given SID is invalid.\n");
                            } else {
                                SIDStatus[sidIter] = true;
                                someSIDsDown = true;
                            }
                            // Skips the "is up" marking, so a down SID keeps SIDStatus true and
                            // does not clear allSIDsPassed.
                            continue;
                        } else {
                            // Any other ORA- error means the SID did not pass, but the result is
                            // not set to FAILED here. Only the log gets the full output.
                            String oraStr = "ORA-";
                            ind = normalOutput.indexOf(oraStr);
                            if (ind != -1) {
                                resObj
                                        .addDetail("DB Instance \""
                                                + dbSids[sidIter]
                                                + "\" : Unknown error occurred. See log file for details.");
                                OLogger.printlnOnLog("DB Instance \"" + dbSids[sidIter]
                                                + "\" : Unknown error occurred.");
                                OLogger.printlnOnLog(normalOutput);
                                allSIDsPassed = false;
                                continue;
                            }
                        }

                        SIDStatus[sidIter] = false;

                        msg = "DB Instance \"" + dbSids[sidIter]
                                + "\" is up.\n";
                        OLogger.printlnOnLog(msg);
                    }
                } else {
                    // SIDs bound to another node are never queried and count as not down.
                    SIDStatus[sidIter] = false;
                }
            }

            // Down SIDs found in non-apply mode still lead to PASSED. A SID that errored leaves
            // the result as the loop left it instead of PASSED.
            if ((resObj.getResult() == PrereqResult.ExecuteStatus.FAILED)
                    || (allSIDsPassed == false)) {
                if (OPatchEnv.isContinueOnPrereqFailure()) {
                    // patchesToApplyList is a static field and must be filled before this check
                    // runs with continue-on-failure; every listed patch is reported as failed.
                    for (String patchId : patchesToApplyList) {
                        OUSession
                                .addPrereqResultForPatchesToReport(
                                patchId,
                                OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            } else {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }

            OPatchEnv.setSIDStatus(SIDStatus);

            return resObj;
        }
    }

    // create sql file for status check
    private static String createSQLFileForStatusCheck(
            String oracleHomePath) {

        /* fileName is [PatchStorageDir]/db_status.sql */
        StringBuffer buff = new StringBuffer(OPatchEnv
                .getPatchStorageDirectoryPath(oracleHomePath));
        buff.append(File.separator);
        buff.append("db_status.sql");

        /* prepare the commands */
        StringBuffer cmds = new StringBuffer();
        // A query on dual succeeds only against an open instance. The trailing exit makes sqlplus
        // end instead of waiting for more input.
        cmds.append("select * from dual");
        cmds.append(";\n");
        cmds.append("exit;\n");

        /* write to the sql file */
        try {
            final Path f = WrapperFactory.getNioServiceWrapper().getPath(
                    buff.toString());
            if (!Files.exists(f)) {
                Files.createFile(f);
            }

            // Guards against createFile returning without the file being visible at the path.
            if (!Files.exists(f)) {
                throw new RuntimeException("Cannot create \""
                        + buff.toString() + "\"");
            }

            // Opening with default options truncates an existing db_status.sql, so each run
            // rewrites the same file.
            final BufferedWriter bw = Files.newBufferedWriter(f,
                    Charset.forName("UTF-8"));
            bw.write(cmds.toString());
            bw.close();
        } catch (IOException e) {
            // Wrapped as unchecked so the caller's catch turns it into NOT_EXECUTED.
            RuntimeException re = new RuntimeException(e);
            throw re;
        }

        return buff.toString();
    }

    public static PrereqResult checkOPatchMinVersionRequirement(
            String oracleHomePath, PatchObject[] patchObjects) {
        PrereqResult resObj = new PrereqResult();
        // Checks against the version of the running caller.
        resObj = checkOPatchMinVersionRequirement(oracleHomePath,
                patchObjects, OPatchEnv.getCallerVersion());
        return resObj;
    }

    public static PrereqResult checkOPatchMinVersionRequirement(
            String oracleHomePath, PatchObject[] patchObjects,
            String version) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkOPatchMinVersionRequirement()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        try {
            OPatchSessionHelper
                    .checkMinOPatchVersions(patchObjects, version);
        } catch (RuntimeException e) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(e.getMessage());
        }

        // Any outcome other than FAILED, including NOT_EXECUTED, is turned into PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) // is
        // NOT_EXECUTED
        // or PASSED
        {
            buff = new StringBuffer(
                    "\nAll patches can be applied using this OPatch.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger
                    .debug(new StringBuffer(
                            "Prereq checkOPatchMinVersionRequirement Passed"));
        }

        if (OPatchEnv.isContinueOnPrereqFailure()) {
            // The patches reported come from getFailedPatches, not from this call's result. They
            // are reported as failed even when the check passed.
            List<String> failedPatches = getFailedPatches();
            for (String patchId : failedPatches) {
                OUSession
                        .addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }

        }
        return resObj;
    }

    public static PrereqResult checkPatchsetUpdateComponents(
            String oracleHomePath, PatchObject[] patchObjects) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchsetUpdateComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        if (patchObjects == null) {
            buff = new StringBuffer("PatchObject Array is null");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        PrereqResult isCompat = new PrereqResult();
        // Compatibility is checked first. Its NOT_EXECUTED or FAILED result is returned as is, and
        // every patch is reported against this check.
        isCompat = checkPatchsetUpdateCompatible(oracleHomePath,
                patchObjects);
        if (isCompat.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                || isCompat.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (PatchObject pObject : patchObjects) {
                    OUSession
                            .addPrereqResultForPatchesToReport(
                            pObject.getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                            isCompat,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return isCompat;
        }

        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession
                    .getReadServices(oracleHomePath);
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t);
            return resObj;
        }

        readServices.getInstalledComponents();

        // This local list shadows the static field; only patches failed in this call are collected
        // here.
        List<String> failedPatches = new ArrayList<String>();

        for (int i = 0; i < patchObjects.length; i++) {
            // add a check whether a patch is Patchset update and the corresponding
            // component's inventory exists.
            if (patchObjects[i].getPatchInventory().isMiniPatchSet()) {
                ArrayList updateComp = patchObjects[i].getPatchInventory()
                        .getUpdateCompsList();
                UpdateComponent[] uc = new UpdateComponent[updateComp.size()];
                for (int j = 0; j < updateComp.size(); j++) {
                    UpdateComponent upObj = (UpdateComponent) updateComp.get(j);
                    uc[j] = upObj;
                }

                try {
                    // Missing components throw. The failure is caught per patch so the remaining
                    // patches are still checked.
                    readServices.haveComponents(uc);
                } catch (RuntimeException e) {
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    OLogger.debug(new StringBuffer("Exception occurred "
                            + e.getMessage()));
                    resObj.addDetail("\nPatch Set Update "
                            + patchObjects[i].getPatchID() + ": "
                            + e.getMessage() + "\n");
                    failedPatches.add(patchObjects[i].getPatchID());
                }

                boolean isAnyUpdateComp = false;
                boolean checkZeroComp = false;

                // check whether any of the update components in the patch is included.
                for (int j = 0; j < updateComp.size(); j++) {
                    UpdateComponent upObj = (UpdateComponent) updateComp.get(j);
                    if (upObj.isIncluded()) {
                        isAnyUpdateComp = true;
                    }
                }

                if (!isAnyUpdateComp && checkZeroComp) {
                    buff = new StringBuffer(
                            new StringBuilder()
                                    .append("Patch Set Update \"")
                                    .append(patchObjects[i].getPatchID())
                                    .append(
                                    "\": There are zero components to be ")
                                    .append(
                                    "upgraded in the Oracle Home.\nPatchset Update requires component version upgrade.\n")
                                    .toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(patchObjects[i].getPatchID());
                }
            } // if isPatchSetUpdate
        } // for
        // Passes only if no patch set the result to FAILED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the components to be upgraded can be done successfully.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer(
                    "Prereq checkPatchsetUpdateComponents Passed"));
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : failedPatches) {
                OUSession
                        .addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }

        }
        return resObj;
    }

    public static PrereqResult checkComponents(
            String oracleHomePath, PatchObject patchObject,
            Vector includedPC) throws NoOpPatchException {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        boolean failedReqComponent = false;
        boolean ngVersionMismatchFailure = false;
        boolean metadataFailure = false;
        String metadataFailureDetails = "";

        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);

            /* analyze each PatchComponent of the given patchobject */
            Map<PatchComponent, PatchComponentCheckResult> analyzed = 
								readServices.analyzePatchComponents(
                    patchObject, OPatchEnv.isNRollback());
            PatchComponentCheckResult pcCheck = null;

            // includedPC is an output: it receives every component that must be processed.
            // Components needing no processing, and optional ones that cannot be processed, are
            // marked excluded.
            for (PatchComponent pc : analyzed.keySet()) {
                pcCheck = analyzed.get(pc);
                OLogger.debug(pcCheck.getDetails());
                if (pcCheck.getResult().isProcessComponent()) {
                    includedPC.add(pc);
                } else if (pcCheck.getResult()
                        .isProcessingNotRequired()) {
                    /* if we cannot process the pc as no need */
                    pc.setExcluded();
                } else {
                    /*
                     * we cannot process pc for whatever reason
                     */
                    if (pc.isRequired()) {
                        // A required component that cannot be processed fails the check. An
                        // optional one is only excluded.
                        failedReqComponent = true;
                    } else {
                        pc.setExcluded();
                    }
					//NextGen Related Actions
                    if (OPatchEnv.isCUPSupported()) {
                        if (pcCheck.getResult()
                                .isVersionMismatch()) {
                            ngVersionMismatchFailure = true;
                        }

                        if (pcCheck.getResult().isMetaDataError()) {
                            metadataFailure = true;
                            // Only the details of the last component with a metadata error are
                            // kept.
                            metadataFailureDetails = 
								pcCheck.getDetails();
                        }
                    }

                }
            }
        } catch (Throwable t) {
            // includedPC may already hold some components when this path is taken.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t.getMessage());
            return resObj;
        }

		//NextGen Related Actions
        if (ngVersionMismatchFailure) {
            includedPC.removeAllElements();
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj
                    .addDetail("Version Mismatch of Component occurred. This Patch cannot be applied");
            return resObj;
        }
        if (metadataFailure) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(metadataFailureDetails);
            return resObj;
        }

        if (failedReqComponent) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj
                    .addDetail("One or many required components cannot be processed.");
            return resObj;
        }
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        resObj.addDetail("CheckComponent prereq succeeded");
        return resObj;
    }

    protected static PrereqResult checkOptionalComponents(
            String oracleHomePath, PatchObject patchObject,
            Vector includedPC) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkOptionalComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);
            // Only processable optional components are added. Nothing is excluded and this check
            // never yields FAILED.
            Map<PatchComponent, PatchComponentCheckResult> analyzedPC = readServices
                    .analyzeOptionalPatchComponents(patchObject,
                    OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzedPC
                    .entrySet()) {
                if (entry.getValue().getResult().isProcessComponent()) {
                    includedPC.add(entry.getKey());
                }
            }

        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t);
            return resObj;
        }
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }

    /**
     * Checks that no other patch was installed after the oldest of the
     * selected patches, so that the selected patches can be rolled back.
     * @param oracleHomePath
     * @param patchObjects Selected patches.
     */
    public static PrereqResult checkRollbackableForFusionApps(String oracleHomePath,
                                            PatchObject[] patchObjects){
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRollbackableForFusionApps()");
        OLogger.debug(buff);

        try {
            // model codes 1 and -1 skip this check
            int modelCode = PatchingModel.returnModelCode(oracleHomePath);

            if (modelCode == 1 || modelCode == -1){
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                return resObj;
            }

            //get Inventory service
            IIPMReadServices readServices = null;
            try {
                readServices = PrereqSession.getReadServices(oracleHomePath);
            }catch (Throwable t) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                OLogger.debug(new StringBuffer("Throwable occurred: "+t.getMessage()));
                resObj.addDetail(t);
                return resObj;
            }

            // A null readServices would throw here and end in NOT_EXECUTED through the outer
            // catch.
            if (!readServices.isInventoryLoaded()) {
                buff = new StringBuffer("Unable to get a Inventory Session object");
                resObj.addDetail(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                if(OPatchEnv.isContinueOnPrereqFailure()) {
                    for(PatchObject patch : patchObjects) {
                        // With no inventory, every selected patch is reported as failed.
                        OUSession.addPrereqResultForPatchesToReport(patch.getPatchID(),
                                OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
                return resObj;
            }

            OneOffEntry[] selectedoneoffs = new OneOffEntry[patchObjects.length];
            for(int pObjIter = 0; pObjIter < patchObjects.length; pObjIter++)
            {
                selectedoneoffs[pObjIter] = patchObjects[pObjIter].toOneOffEntry(oracleHomePath);
            }

            // compute the oldest one AND set the patch applied date.
            OneOffEntry[] installedoneoffs = readServices.getInstalledPatches();
            // Starts at the current time, so if none of the selected patches is found in the
            // inventory, practically no installed patch counts as newer and the check passes.
            Date oldest = new Date();
            for (int i=0; i<installedoneoffs.length; i++){
                for (int j=0; j<selectedoneoffs.length; j++){
                    if (selectedoneoffs[j].equals(installedoneoffs[i])){
                        // The selected entry is replaced by the inventory's entry so that its
                        // applied date comes from the inventory; equals() still matches it in the
                        // second loop.
                        selectedoneoffs[j] = installedoneoffs[i];
                        Date appliedDate = selectedoneoffs[j].getAppliedDate();
                        // An entry without an applied date throws here, and the outer catch turns
                        // that into NOT_EXECUTED.
                        oldest = appliedDate.before(oldest)?appliedDate:oldest;
                    }
                }
            }
            StringBuffer listOfNewerPatches  = new StringBuffer("");
            List<String> newerPatches = new ArrayList<String>();
            boolean newerPatchesFound = false;

            // construct the list of Newer installed patches whose applied date
            // is later than the 'oldest'
            boolean newerInstance = false;
            for (int i=0; i<installedoneoffs.length; i++){
                // "Not before" means a patch applied at the same instant as the oldest selected
                // one also counts as newer, unless it is itself selected.
                if (!installedoneoffs[i].getAppliedDate().before(oldest)){
                    newerInstance = true;
                    for (int j=0; j<selectedoneoffs.length; j++){
                        if (selectedoneoffs[j].equals(installedoneoffs[i])){
                            newerInstance = false;
                            break;
                        }
                    }
                    if (newerInstance){
                        newerPatchesFound = true;
                        listOfNewerPatches.append(installedoneoffs[i].getID());
                        listOfNewerPatches.append(" ");
                        newerPatches.add(installedoneoffs[i].getID());
                    }
                }
            }

            if (newerPatchesFound){
                //there are patches installed later than the oldest one to be rolled back
                String msg = OLogger.getString("OUI-67641", new Object[]{listOfNewerPatches.toString()});
                resObj.addDetail(msg);
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }


            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            } else {
                if(OPatchEnv.isContinueOnPrereqFailure()){
                    // Only the installed patches that block the rollback are reported, not the
                    // selected ones.
                    for(String patchId : newerPatches) {
                        OUSession.addPrereqResultForPatchesToReport(patchId,
                                OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }

            return resObj;
        }
        catch (Exception e){
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "+e.getMessage()));
            resObj.addDetail(e);
            return resObj;
        }
    }

    /**
     * @param path the top folder for which you want file details
     * @return it returns the size of the directory in bytes
     */
    public static long getDirSize(Path path) {
        long size = 0;
        List<Path> list = new ArrayList<>();
        // If listing fails, the error is logged and the entries read so far are still counted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                list.add(file);
            }
        }
        catch (IOException ioe) {
            OLogger.debug(ioe.getMessage());
        }

        Iterator path_iterator = list.iterator();
        while (path_iterator.hasNext()) {
            Path current_file = (Path) path_iterator.next();
            if (Files.isRegularFile(current_file)) {
                try {
                    // A file whose size cannot be read adds 0.
                    size += Files.size(current_file);
                }
                catch (IOException ioe) {
                    OLogger.debug(ioe.getMessage());
                }
            } else {
                // Any entry that is not a regular file is treated as a directory; for entries that
                // cannot be listed as directories, the listing fails and adds 0.
                size += PrereqAPI.getDirSize(current_file);
            }
        }
        return size;
    }

    /**
     *
     * This is a convenience API to view No Op patches from this patchObject
     * @param patchObjects
     */
    public static PrereqResult checkNoOpPatches(String oracleHomePath, PatchObject[] patchObjects, Vector store){
        StringBuffer buff = new StringBuffer("PrereqAPI::checkNoOpPatches()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        boolean noOpPatchFound = false;
        //  1. exclude this pachobject from the input array and recheck files for snowball patches without this patch
        Vector snowBallNoOpList = new Vector();
        // Stays empty when every patch is no-op, so checkFileVersions then gets an empty array.
        PatchObject[] checkSnowBallNoOpList = new PatchObject[0];

        if (patchObjects == null){
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail ("Input array of PatchObjects is null.");
            return resObj;
        }

        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        StringBuffer listOfNoOpPatches = new StringBuffer("The following no-op. patches have no components compatible with that of the Oracle Home to patch.\n");

        for (int i = 0; i< patchObjects.length; i++){

            String patchID = patchObjects[i].getPatchID();
            boolean isNoOp = isNoOpPatch(oracleHomePath, patchObjects[i]);

            if (isNoOp){
                noOpPatchFound = true;
                listOfNoOpPatches.append (" ");
                listOfNoOpPatches.append (patchID);
                // store is owned by the caller and only appended to; it must not be null.
                store.add(patchID);
            }else {
                snowBallNoOpList.add(patchObjects[i]);
            }
        }

        if (snowBallNoOpList != null){
            //collect the remaining (not no-op) patches for the snowball file version check
            if (snowBallNoOpList.size() !=0){
                checkSnowBallNoOpList = new PatchObject[snowBallNoOpList.size()];
                snowBallNoOpList.toArray(checkSnowBallNoOpList);
            }
        }

        PrereqResult sbFileVersions;

        // Outside the snowball model only the per-patch no-op test decides the result; model 2
        // also runs the file version check on the remaining patches.
        if (modelCode != 2){
            if (noOpPatchFound){
                resObj.addDetail(listOfNoOpPatches.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }else{
                OLogger.printlnOnLogAndVerbose("None of the selected patches are no-op. patches..");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
        }else{
            StringBuffer listOfNoOpSnowball = new StringBuffer();
            // add listOfNoOpPatches which is alreay made
            if (noOpPatchFound){
                listOfNoOpSnowball.append (listOfNoOpPatches.toString());
                listOfNoOpSnowball.append ("\n");
            }

            //call checkFileVersions for the snowball patches left after excluding noOpPatches
            sbFileVersions = checkFileVersions(oracleHomePath, checkSnowBallNoOpList, store);

            if (sbFileVersions.getResult() == PrereqResult.ExecuteStatus.FAILED){
                noOpPatchFound = true;
                Vector result = sbFileVersions.getResultDetails();
                for (int k = 0; k < result.size(); k++){
                    // Each result detail is cast to String and appended as is.
                    listOfNoOpSnowball.append((String)result.get(k));
                }
            }

            //check if there any no-Op Patches Found in the input patches (snowball model only)
            if (noOpPatchFound){
                resObj.addDetail(listOfNoOpSnowball.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                // Report entries are added only for the snowball model; other models return FAILED
                // without them.
                if(OPatchEnv.isContinueOnPrereqFailure()){
                    // This local shadows the static field and iterates the caller's store, which
                    // holds the no-op IDs added above plus any IDs added by checkFileVersions.
                    List<String> failedPatches = store;
                    for(String patchId : failedPatches) {

                        OUSession.addPrereqResultForPatchesToReport(patchId,
                                OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }else{
                OLogger.printlnOnLogAndVerbose("None of the selected patch(es) are no-op. patch(es)");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
        }

        return resObj;
    }

    /**
     * Checks if incoming one-off patches have same patch id as any
     * of pre installed patches
     * @param exitPatches List of paches that have duplicate entries.
     */
    public static PrereqResult checkDuplicatePatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkDuplicatePatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        // In the snowball model the check always passes and the engine is not called.
        if(modelCode == 2) {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, let all incoming patches in \n.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return pr;
        }

        ICheckPatchPrereqEngine eng = new CheckPatchInterPrereqEngine();

	pr = eng.checkDuplicatePatch(oh, exitPatches, pIs);

        // Every entry the engine put in exitPatches is reported as SKIP, whatever the result; the
        // entries must be OneOffEntry.
        if(OPatchEnv.isContinueOnPrereqFailure()){
            for(int i = 0 ; i < exitPatches.size(); i++){
                OneOffEntry ooe = (OneOffEntry)exitPatches.get(i);
                // The duplicate check is reported under the identical-patches key.
                OUSession.addPrereqResultForPatchesToReport(ooe.getPatchID(),
                        OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,
                        pr,
                        OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }

        return pr;
    }

    /**
     * Checks if duplicate patches have different patch id than the one
     * installed but the content are same.
     * @param pIs
     * @param exitPatches list of patches that have same inline patch version
     */
    public static PrereqResult checkIdenticalPatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkIdenticalPatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        if(modelCode == 2) {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, let all incoming patches in \n.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return pr;
        }

        ICheckPatchPrereqEngine eng = new CheckPatchInterPrereqEngine();
	pr = eng.checkIdenticalPatch(oh, exitPatches, pIs);
        // Every entry in exitPatches is reported as SKIP regardless of pr's result.
        if(OPatchEnv.isContinueOnPrereqFailure()){
            for(int i = 0 ; i < exitPatches.size(); i++){
                OneOffEntry ooe = (OneOffEntry)exitPatches.get(i);
                OUSession.addPrereqResultForPatchesToReport(ooe.getPatchID(),
                        OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,
                        pr,
                        OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }
        return pr;
    }

    public static PrereqResult OLD_checkIdenticalPatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkIdenticalPatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        /**
         * This is true if this function is called from OUI
        */

        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");

        // just to be sure return immediately
	if (pIs == null || pIs.length == 0) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
	    String msg = "Empty List of incoming patches.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}


        /*
         * Sometime patches come with same PSEid but different patchId. Package can
	 * encounter this situation if it is rebuild again in future.
         * Hence, grouping the incoming patch ids by PSE number.
         */

        HashMap hm = new HashMap();
        StringBuffer sb = null;

        for(int i = 0 ; i < pIs.length; i++) {
            String uidPi = norm(pIs[i].getPSENumber());

            if("".equals(uidPi)) continue;

            String idPi = norm(pIs[i].getID());
            if(hm.containsKey(uidPi)) {
                ArrayList list = (ArrayList) hm.get(uidPi);
                list.add(idPi);
            } else {
                ArrayList list = new ArrayList();
                list.add(idPi);
                hm.put(uidPi, list);
            }
        }

        Set set = hm.keySet();
        Iterator it = set.iterator();
        while(it.hasNext()) {
            ArrayList list = (ArrayList) hm.get(it.next());
            if(list.size()>1) {
                sb = (sb == null) ? (sb = new StringBuffer(list.toString())) : sb.append("\n").append(list.toString());
            }
        }


	// 1. get installed oneoffs
	// 2. construct a memory model - hashmaps
	// 3. compare each incoming patch with the installed ones
        //    by ID, UID and creation date
        oh = norm(oh);
	if ("".equals(oh)) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
	    String msg = "Invalid Oracle Home Path.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}

        OneOffEntry[] pOHs = null;
        try {
            pOHs = getInstalledOneOff(oh);
        } catch(Throwable t) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("Exception occurred while getting patches installed in Oracle Home \n" + t.getMessage());
            pr.addDetail(new Exception(t));
            return pr;
        }

	// With nothing installed there is nothing to compare, so the check passes.
	if (pOHs == null || pOHs.length == 0) {
	    pr.setResult(PrereqResult.ExecuteStatus.PASSED);
	    String msg = "No patch installed in Oracle Home. Skipping check.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}

	// Need input size in loop
	int size = pOHs.length;

	/*
	 * Maps with capacity with size as number of installed
	 * objects
	 */
	HashMap hm1 = new HashMap(size);
	HashMap hm2 = new HashMap(size);
	HashMap hm3 = new HashMap(size);
	HashMap hm4 = new HashMap(size);

	/**
	 * hm1: key - norm(ID) -> value - patchUID
	 * hm2: key - norm(ID) -> value - creationDate
	 * hm3: key - norm(patchUID) -> vlaue - ID
	 * hm4: key - norm(ID) -> value - creationZone
	 */

        /**
         * Set when an incoming patch is older than the installed one
         * with the same ID; the warnings are then always printed.
        */

        boolean shouldWarn = false;

	// Iterate once over patches installed and create a
	// memory model
	for (int i=0; i<size; i++) {
	    // Null inventory entries are skipped.
	    if (pOHs[i] == null) continue;

	    String id = norm(pOHs[i].getTripletID());
	    String uid = norm(pOHs[i].getPSENumber());
	    String cd = norm(pOHs[i].getCreationDate());
	    String zd = norm(pOHs[i].getCreationZone());

	    // Installed patches with an empty ID are not indexed by ID, so they can only be matched by
	    // UID through hm3.
	    if (!"".equals(id)){
		hm1.put(id, uid);
		hm2.put(id, cd);
		hm4.put(id, zd);
	    }

	    // If two installed patches share a UID, the later one in the array wins.
	    if (!"".equals(uid))
		hm3.put(uid, id);
	}

        // Bit 1 is set for warnings and bit 2 for exits, so status stays between 0 and 3 here.
        int status = 0;
    // Each slot is null until its first ID and then holds space-separated IDs.
    StringBuffer msgs[] = new StringBuffer[6];
        boolean silent = OPatchEnv.isSilent() || calledFromOUI;

	// Go over incoming patches
	for (int i=0; i<pIs.length; i++) {

	    OneOffEntry pi = pIs[i];
	    String idPi = norm(pi.getTripletID());
	    String uidPi = norm(pi.getPSENumber());
	    String cdPi = norm(pi.getCreationDate());
	    String zdPi = norm(pi.getCreationZone());

	    String uidPoh = (String) hm1.get(idPi);

	    if (uidPoh == null) {
		String idPr = (String) hm3.get(uidPi);

		// When only the UID matches an installed patch under another ID, nothing is recorded and
		// the incoming patch passes.
		if (idPr == null) {
		    // CASE 1. ID:MISS; UID:MISS
		    // PASS
		    // Incoming UID is absent. Hence no further checks can be performed.
		    // Relying on existing platform validations to fail on duplicate ID
		    buff.setLength(0);
		    OLogger.debug(buff.append("PREREQ_CHECK_ID_MISSING_UID_MISSING [PASS] Pi [").append(idPi).append("]"));
		}

	    } else if (uidPi.equals(uidPoh) && !"".equals(uidPi)) {
		// CASE 3. ID:HIT; UID:HIT
		// EXIT
		// this patch is already installed.
            status |= 2;
            msgs[1] = (msgs[1] == null) ? (new StringBuffer(idPi)) : (msgs[1].append(" ").append(idPi));
		buff.setLength(0);
		OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append ("]"));
		// exitPatches is owned by the caller and receives every incoming entry that causes an
		// EXIT.
		exitPatches.add(pi);
            } else {
		// ID:HIT; UID:MISS
		// figure out if the patch is
		// before or after
		String cdPoh = (String) hm2.get(idPi);
		String zdPoh = (String) hm4.get(idPi);

		// Only the sign of cmp is used: 0 for equal creation dates, positive is logged as I_GT_OH,
		// negative as I_LT_OH.
		long cmp = compareDate(cdPi, zdPi, cdPoh, zdPoh);
		if (cmp == 0) {
		    // In the snowball model every ID match with a different UID is an EXIT (bit 2); in
		    // other models it is only a warning (bit 1).
		    if(modelCode == 2) {
		        status |= 2;
                msgs[1] =  (msgs[1] == null) ? (new StringBuffer(idPi)):(msgs[1].append(" ").append(idPi));
			buff.setLength(0);
			OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append("]"));
			exitPatches.add(pi);
		    } else {
		        status |= 1;
                msgs[5] = (msgs[5] == null) ? (new StringBuffer(idPi)) : (msgs[5].append(" ").append(idPi));
			buff.setLength(0);
			OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]"));
		    }
                } else if (cmp > 0){
		    if(modelCode == 2) {
		        status |= 2;
                msgs[2] =  (msgs[2] == null) ? (new StringBuffer(idPi)):(msgs[2].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_GT_OH [EXIT] Pi [").append(idPi).append("], [cdPi,cdPoh] [");
			buff.append(cdPi).append(",").append(cdPoh).append("]");
			exitPatches.add(pi);
			OLogger.debug(buff);
		    } else {
		        status |= 1;
                msgs[3] =  (msgs[3] == null) ? (new StringBuffer(idPi)):(msgs[3].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_GT_OH_SILENT [WARN] Pi [").append(idPi);
			buff.append("], [cdPi,cdPoh] [").append(cdPi).append(",").append(cdPoh).append("]");
			OLogger.debug(buff);
		    }
		} else {
		    if(modelCode == 2) {
		        status |= 2;
                msgs[2] =  (msgs[2] == null) ? (new StringBuffer(idPi)):(msgs[2].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_LT_OH [EXIT] Pi [").append(idPi).append("], [cdPi,cdPoh] [");
			buff.append(cdPi).append(",").append(cdPoh).append("]");
			exitPatches.add(pi);
			OLogger.debug(buff);
		    } else {
		        // Only an incoming patch older than the installed one forces the warnings to be
		        // printed.
		        shouldWarn = true;
		        status |= 1;
                msgs[4] =  (msgs[4] == null) ? (new StringBuffer(idPi)):(msgs[4].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_LT_OH [WARN] Pi [").append(idPi);
			buff.append("], [cdPi,cdPoh] [").append(cdPi).append(",").append(cdPoh).append("]");
			OLogger.debug(buff);
		    }
		}
	    }
        }

        /**
         * msgs[1] and msgs[2] hold the patches that cause an EXIT,
         * msgs[3] to msgs[5] the patches that cause a warning.
         * Which of them get printed depends on the session.
        */

        String retMsg = "";
        if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
            // prereq session: print the warnings and return warnings and errors
            retMsg = printWarningMessages(msgs, true) + getErrorMessages(msgs);
        } else {
            // get the warning messages
            boolean shouldPrint = true;
            // With more than one incoming patch, warnings stay unprinted unless every incoming
            // patch is already in the Oracle Home.
            if(exitPatches.size()!=pIs.length && pIs.length!=1)
            // print only if every incoming patch is in OH or there is a single one
            shouldPrint = false;

            /* The messages have been defined such that the first ones
             * are destined for EXIT and the later ones for WARNING.
             * Just in-case we wanted to print the warnings in one and
             * errors in another these messages are separate.
            */
            if(shouldWarn)
                shouldPrint = true;

            // This check must stay after the shouldWarn override, so OUI never prints the warnings
            // itself.
            if(calledFromOUI)
                shouldPrint = false;

            String warnMsg = printWarningMessages(msgs, shouldPrint);
            // For OUI the warnings are returned along with the errors
            if(calledFromOUI)
                retMsg = warnMsg;
            retMsg = retMsg + getErrorMessages(msgs);
        }

        buff.setLength(0);
        OLogger.debug(buff.append("Error Messages").append(retMsg));

        /**
         * status bit 1 => WARNING, status bit 2 => ERROR
         *
         * status >= 4: FAILED
         * status >= 2: FAILED for OUI and Session.PREREQ,
         *              in any other session throw exception to EXIT
         * otherwise:   PASSED
         */

        if(status >= 4) {
            pr.setResult(PrereqResult.ExecuteStatus.FAILED);
        } else if (status >= 2){
            if(calledFromOUI) {
                pr.setResult(PrereqResult.ExecuteStatus.FAILED);
            } else if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                buff.setLength(0);
                OLogger.debug(buff.append("Error Messages[ExitOpatchException]").append(retMsg));
                // In any session other than prereq, and when not called from OUI, an ERROR status
                // ends the run by throwing ExitOPatchException carrying the error text, so pr is
                // never returned and gets no detail.
                throw new ExitOPatchException(retMsg);
            } else {
                pr.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
        } else {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

        // The detail is added for PASSED as well, possibly as an empty string.
        pr.addDetail(retMsg);

        return pr;
    }

    private static String printWarningMessages(StringBuffer[] msgs,
                                               boolean shouldPrint) {
        // Index 0 holds errors and indexes 1 to 5 hold warnings. A null array, or one with fewer
        // than 6 entries, gives an empty string.
        String s = "";
        if (msgs == null || msgs.length < 6)
            return s;

        // Warnings are logged only outside a "prereq" session and only when shouldPrint is set.
        // The text is appended to the returned string either way.
        if (msgs[1] != null) {
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                    && shouldPrint) {
                OLogger.warn("OUI-67632", new Object[]{msgs[1]});
            }
            s += OLogger.getString("OUI-67632", new Object[]{msgs[1]});
        }
        if (msgs[2] != null) {
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                    && shouldPrint) {
                OLogger.warn("OUI-67633", new Object[]{msgs[2]});
            }
            s += OLogger.getString("OUI-67633", new Object[]{msgs[2]});
        }
        if (msgs[3] != null) {
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                    && shouldPrint) {
                OLogger.warn("OUI-67634", new Object[]{msgs[3]});
            }
            s += OLogger.getString("OUI-67634", new Object[]{msgs[3]});
        }
        if (msgs[4] != null) {
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                    && shouldPrint) {
                OLogger.warn("OUI-67953", new Object[]{msgs[4]});
            }
            s += OLogger.getString("OUI-67638", new Object[]{msgs[4]});
        }
        if (msgs[5] != null) {
            if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                    && shouldPrint) {
                OLogger.warn("OUI-67954", new Object[]{msgs[5]});
            }
            s += OLogger.getString("OUI-67954", new Object[]{msgs[5]});
        }
        return s;
    }

    /**
     * Only index 0 is read, but the same minimum of 6 entries applies as for the warnings.
     */
    private static String getErrorMessages(StringBuffer[] msgs) {
        String s = "";
        if (msgs == null || msgs.length < 6)
            return s;
        if (msgs[0] != null) {
            s += OLogger.getString("OUI-67631", new Object[]{msgs[0]});
        }
        return s;
    }

    /**
     * Null becomes the empty string, so callers can compare without null checks.
     */
    private static String norm(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Both dates must be in the format
     * dd MMM yyyy, HH:mm:ss 'hrs'
     * and are parsed in their own time zones z1 and z2.
     * Returns the difference in milliseconds (first minus second).
     */
    private static long compareDate(String s1, String z1, String s2, String z2) {
        // A new formatter is made on every call because SimpleDateFormat holds mutable state, and
        // the zone is changed between the two parses.
        SimpleDateFormat df = new SimpleDateFormat(
                        "dd MMM yyyy, HH:mm:ss 'hrs'", Locale.ENGLISH);
        // A string or zone that fails to parse leaves its value at 0 after the stack trace is
        // logged. The difference is then measured from the epoch instead of signalling an error.
        long l1 = 0, l2 = 0;
        try {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID rather than throwing. A
            // null ID does throw, and the formatter then keeps its previous zone.
            df.setTimeZone(TimeZone.getTimeZone(z1));
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
        try {
            l1 = df.parse(s1).getTime();
        } catch(Exception e) {
            OLogger.printStackTrace(e);
        }
        try {
            df.setTimeZone(TimeZone.getTimeZone(z2));
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
        try {
            l2 = df.parse(s2).getTime();
        } catch(Exception e) {
            OLogger.printStackTrace(e);
        }

        // The same wall-clock text read in "GMT" and "GMT+05:30" gives 19,800,000 ms, because the
        // second instant is 5.5 hours earlier.
        return (l1 - l2);
    }

    /**
     * Checks that different symbol patch components sharing a product
     * directory do not have actions touching the same file.
     *
     * @param oracleHomePath installation path of the Oracle Home
     * @param apObjects patches to check
     *
     * @return resultObject(PrereqResult) - FAILED with details when such
     *         components are found, NOT_EXECUTED for a <code>null</code>
     *         input, otherwise PASSED.
     */
    public static PrereqResult checkPatchActionsForSymbolComponent(String oracleHomePath, PatchObject[] apObjects)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer(
                                "PrereqAPI::checkPatchActionsForSymbolComponent()");
        OLogger.debug(buff);
        //Check input parameters
        if (apObjects == null) {
        	buff = new StringBuffer(
        		"Input list of PatchObjects are 'null'");
        	resObj.setResult(ExecuteStatus.NOT_EXECUTED);
        	resObj.addDetail(buff.toString());
        	return resObj;
        }

        // This map is created once, outside the per-patch loop, so it gathers symbol components
        // from every patch seen so far. A later patch can therefore fail because one of its
        // components shares a directory with a component from an earlier patch.
        HashMap dstFileMap = new HashMap();
        //Check symbol components of all involved patches
        for (int i = 0; i < apObjects.length; i++) {
            PatchComponent[] pcs = apObjects[i]
            								.getIncludedPatchComponents();
            for (int j = 0; j < pcs.length; j++) {
                if (!pcs[j].hasSymbol())
                {
                	continue;
                }

                //Get directories defined for patch component
                String[] dirs = pcs[j].getProductDirectories(oracleHomePath);
                //Map each product directory to its symbol components
                for (int l = 0; l < dirs.length; l++) {
                    if (dirs[l] != null) {
                    	buff = new StringBuffer("Setting up mapped " +
                    			"producte directories hashmap :\n");
                    	buff.append("  key -> ");
                    	buff.append(dirs[l] + "\n");
                    	buff.append("  value -> ");
                    	buff.append("[ PatchComponent: ");
                    	buff.append("name=");
                    	buff.append(pcs[j].getName());
                    	buff.append(", version=");
                    	buff.append(pcs[j].getVersion());
                    	buff.append(", symbol=");
                    	buff.append(pcs[j].getSymbolName());
                		buff.append("]");
                    	OLogger.debug(buff);

                        if (dstFileMap.containsKey(dirs[l])) {
                            ((ArrayList)dstFileMap.get(dirs[l])).add(pcs[j]);
                        }
                        else {
                            ArrayList symbolComps = new ArrayList();
                            symbolComps.add(pcs[j]);
                            dstFileMap.put(dirs[l], symbolComps);
                        }
                    }
                }
            }

            Iterator iter = dstFileMap.keySet().iterator();
            // This map is rebuilt for each patch, but it is filled from every directory collected
            // so far. Actions are keyed by their parent path, and compareFilesForConflict below
            // decides whether they really touch the same file.
            HashMap actionMap = new HashMap();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                ArrayList comps = (ArrayList)dstFileMap.get(key);
                if (comps.size() <= 1) {
                    continue;
                }
                for (int j = 0; j < comps.size(); j++) {
                    PatchComponent pc = (PatchComponent)comps.get(j);
                    PatchAction[] actions = pc.getAllActions();
                    buff = new StringBuffer("Patch component [");
                    buff.append(pc.getName());
                    buff.append(", ");
                    buff.append(pc.getVersion());
                    buff.append(", ");
                    buff.append(pc.getSymbolName());
                    buff.append("] ");

                    for (int k = 0; k < actions.length; k++) {
                        if(!(actions[k] instanceof ConflictDetectable)) {
                            continue;
                        }
                        Object[] pair = new Object[2];
                        pair[0] = pc;
                        pair[1] = actions[k];
                        String dstPath = actions[k]
                        								.getParentFilePath(oracleHomePath);
                        StringBuffer actionBuff = new StringBuffer(buff.toString());
                        actionBuff.append("has action which touches \"");
                        actionBuff.append(dstPath);
                        actionBuff.append("\"");
                        OLogger.debug(actionBuff);
                        if (dstPath != null && !dstPath.equals("")) {
                            if (actionMap.containsKey(dstPath)) {
                                ((ArrayList)actionMap.get(dstPath)).add(pair);
                            } else {
                                ArrayList actionList = new ArrayList();
                                actionList.add(pair);
                                actionMap.put(dstPath, actionList);
                            }
                        }
                    }
                }
            }

            iter = actionMap.keySet().iterator();
            boolean flag = false;
            while (iter.hasNext()) {
                String key = iter.next().toString();
                ArrayList pair = (ArrayList)actionMap.get(key);
                if (pair.size() <= 1) {
                    continue;
                }
                ArrayList<String> fileTouched = new ArrayList<String>();

                for (int k = 0; k < pair.size(); k++) {
                    Object[] caArr = (Object[])pair.get(k);
                    ConflictDetectable a1 = (ConflictDetectable)caArr[1];
                    for (int j = k + 1; j < pair.size(); j++) {
                        Object[] caArr2 = (Object[])pair.get(j);
                        ConflictDetectable a2 = (ConflictDetectable) caArr2[1];
                        PatchComponent pc1 = (PatchComponent) caArr[0];
                        PatchComponent pc2 = (PatchComponent) caArr2[0];
                        // A component listed under several product directories is added to the
                        // action map once per directory. This equals check keeps such a component
                        // from being reported against itself, and the j = k + 1 start tests each
                        // unordered pair only once.
                        if (!pc1.equals(pc2)
                                        && ConflictHandler.compareFilesForConflict(
        												a1.filesTouched(oracleHomePath),
                                                        a2.filesTouched(oracleHomePath)))
                        {
                            // The header names the patch only once per patch loop. Every later
                            // conflicting pair is appended to the same buffer, so a single detail
                            // lists all pairs for that patch.
                            if (!flag) {
                            	buff = new StringBuffer("Patch [ ");
                            	buff.append(apObjects[i].getPatchID());
                            	buff.append(" ] following symbol" +
                            			" patch components are" +
                            			" different " +
                            			"while they have actions " +
                            			"which touch the same file :\n");
                            }
                            flag = true;
                            buff.append("    Component [");
                            buff.append(pc1.getName());
                            buff.append(", ");
                            buff.append(pc1.getVersion());
                            buff.append(", ");
                            buff.append(pc1.getSymbolName());
                            buff.append("] and component [");
                            buff.append(pc2.getName());
                            buff.append(", ");
                            buff.append(pc2.getVersion());
                            buff.append(", ");
                            buff.append(pc2.getSymbolName());
                            buff.append("] have some action which " +
                            		"touches the same file \"");
                            buff.append(key);
                            buff.append("\"");
                        }
                    }
                }
            }

            // Once any patch sets FAILED, the result stays FAILED. The final check only upgrades
            // to PASSED when nothing failed.
            if (flag) {
    			resObj.setResult(ExecuteStatus.FAILED);
    			resObj.addDetail(buff.toString());
            }
        }

        if (resObj.getResult() != ExecuteStatus.FAILED) {
            resObj.setResult(ExecuteStatus.PASSED);
        }
        return resObj;
    }

    	/**
     * Checks whether every required snowball <b>DeleteAction</b> defined in the
     * given <b>PatchObject</b> objects finds its target file, with a matching
     * version, in the Oracle Home.
     * Only delete actions with the option "Required" set to true are checked.
     * @param oracleHomePath this is input parameter which represents installation
     *            path of Oracle Home.
     * @param patchObjects patches whose delete actions are verified.
     * @return <b>PrereqResult</b> this object will have result set to <b>PASSED</b>
     *         if verification with oracle home is successful. Otherwise
     *         result set to <b>FAILED</b> if verification with
     *         oracle home fails, or <b>NOT_EXECUTED</b> if the inventory
     *         cannot be read. In Failed case a detailed message will
     *         be added to the  <b>PrereqResult</b> object.
     */
    public static PrereqResult checkIfRequiredDeleteActionExist(String oracleHomePath,PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer( "PrereqAPI::checkIfRequiredDeleteActionExist()");
        OLogger.debug(buff);
        StringBuffer patchInfo = new StringBuffer("");
        boolean inputFault = false;
        PrereqResult resObj = new PrereqResult();
        buff=new StringBuffer("");
        //create inventory objects
        IIPMReadServices readServices = null;
        // Any Throwable while opening the inventory ends the check as NOT_EXECUTED, with the
        // throwable attached as the detail.
        try{
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }catch(Throwable t)
        {
          resObj.setResult(ExecuteStatus.NOT_EXECUTED);
          OLogger.debug(new StringBuffer("Throwable occurred: " +
        		 t.getMessage()));
          resObj.addDetail(t);
          return resObj;
        }
        Map<String, String> copyFileVerMap = new HashMap<String, String>();
        if (OPatchEnv.isFATwoPhase()) {
            boolean fvExist = ProcessFileVersions.existFvOh(oracleHomePath);
            if (fvExist) {
                OLogger.printlnOnLogAndVerbose(
                        "\ncheckIfRequiredDeleteActionExist: " +
                        "Parse cached fv_oh to get HashTable of all installed " +
                        "Snowball Copy Actions Filenames with their versions...");
                // A cached fv_oh.txt that cannot be parsed is handled like a missing one. Clearing
                // fvExist forces the table to be rebuilt from the inventory below.
                try {
                    NApplyDataSerializer serializer = new NApplyDataSerializer();
                    copyFileVerMap = serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) +
                                                        File.separator +
                                                        "fv_oh.txt");
                } catch (Exception e) {
                    e.printStackTrace();
                    OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
                    fvExist = false;
                }
            }

            if (!fvExist) {
                OLogger.printlnOnLogAndVerbose(
                        "\ncheckIfRequiredDeleteActionExist: Cached fv_oh does not exist " +
                        "or is invalid, re-generate it.");
                // A missing inventory yields FAILED here. When the read services cannot be
                // obtained at all, the result is NOT_EXECUTED instead.
                if(!(readServices.isInventoryLoaded())){
                    buff=new StringBuffer("Unable to get Inventory Session object");
                    resObj.addDetail(buff.toString());
                    resObj.setResult(ExecuteStatus.FAILED);
                    return resObj;
                }
                copyFileVerMap = OPatchSessionHelper.getCopyFileVer(readServices);
            }
        } else {
            // This call fills the version table that DeleteAction.getCopyFileVer() returns, so it
            // must run before the next line reads it.
            OPatchSessionHelper.getCopyActionVer(readServices);
            copyFileVerMap = DeleteAction.getCopyFileVer();
        }

        // This local list hides the static field of the same name, so the IDs collected here never
        // show up in getFailedPatches().
        List<String> failedPatches = new ArrayList<String>();

        for(int i = 0; i < patchObjects.length ; i++){
            ListIterator dActions = patchObjects[i].getAllIncludedDeleteActions();
            patchInfo = new StringBuffer(" Patch "+ patchObjects[i].getPatchID() +" : \n");
            while(dActions.hasNext()){
                DeleteAction da = (DeleteAction)dActions.next();
                if(da.isSnowBallDeleteAction()){
                    String filename = da.getFileName();
                    Path deleteFileInOH = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath +
                                                             File.separator + filename);
                    String fileVersion = null;
                    if(da.isHasFileVersion()){
                        fileVersion = da.getFileVersion() ;
                    }else{// change it to a higher number as no version information is given
                        fileVersion = "lemax.version" ;
                    }
                    // Only snowball delete actions marked Required are checked. All others pass
                    // without any lookup.
                    if(da.getIsReq())
                    {
                        if(!Files.exists(deleteFileInOH))
                        {
                            resObj.setResult(ExecuteStatus.FAILED);
                            buff.append("  \tRequired Delete Action " + filename + " with version " + da.getFileVersion() + " failed, the target file doesn't exist in oracle home");
                            inputFault = true;
                        }
                        else
                        {
                            if(fileVersion.startsWith("le")){
                                if("lemax.version".equals(fileVersion)){
                                    continue;
                                }
                                // the subset could be lower version as compared to exiting
                                // hence have to verify if any higher version of copy action is
                                // existing in the oracle home area.
                                String updateVersion = fileVersion.substring(2);
                                String presentVersion = copyFileVerMap.get(filename);
                                int retVal = OPatchSessionHelper.isGreaterDecimal(presentVersion,updateVersion);
                                if(retVal != -1)
                                {
                                    //verify if  present version less than lem version
                                    resObj.setResult(ExecuteStatus.FAILED);
                                    buff.append("  \tRequired Delete Action " + filename + " with version " + da.getFileVersion() + " failed, it has no subset action in oracle home.");
                                    inputFault = true;
                                }
                            }else{
                                //check to see if the file exists in oracle home before and version is uptodate
                                String presentVersion = copyFileVerMap.get(filename);
                                int retVal = OPatchSessionHelper.isGreaterDecimal(presentVersion,fileVersion);
                                if(retVal != 0)
                                 {
                                    resObj.setResult(ExecuteStatus.FAILED);
                                    buff.append("  \tRequired Delete Action " + filename + " with version " + da.getFileVersion() + " failed, the target file doesn't exist in oracle home.");
                                    inputFault = true;
                                  }
                            }
                        }

                    }
                }
            }// end of inner while loop
            // buff, patchInfo and inputFault are reset after every patch, so each failed patch
            // adds its own separate detail.
            if(inputFault)
            {
                buff.append("\n");
                patchInfo.append(buff);
                inputFault = false;
                resObj.addDetail(patchInfo.toString());

                failedPatches.add(patchObjects[i].getPatchID());
            }
            patchInfo = new StringBuffer();
            buff = new StringBuffer();
        }// end of outer for loop;
        if (resObj.getResult() != ExecuteStatus.FAILED)
        {
            resObj.setResult(ExecuteStatus.PASSED);
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            // add report info for checkDelete action failed patches
            for (String patchId : failedPatches) {
                OUSession.addPrereqResultForPatchesToReport(patchId,
                            OPatchPatchPrereq.CHECK_IF_REQUIRED_DELETE_ACTION_EXIST,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    private static void checkConflictZOPMessage(ConflictMatrixOutput resObj,
                                         CheckConflictAdapter adapter) {
        // Both messages can be printed for one failure. Nothing is printed unless the result is
        // FAILED in a "prereq" session.
        if (resObj.getResult() == ExecuteStatus.FAILED
                        && OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
            if (adapter.hasSupersetFlag()) {
                ZOPErrorMessage.printErrorMessage(47);
            }
            if (adapter.isConflictStatusCode()) {
                ZOPErrorMessage.printErrorMessage(40);
            }
        }
    }

    /**
     * This will call CAS check stability.
     * Via the CAS client, checks if the last checkpoint is completed on the home. If so, return PASSED.
     * Otherwise return FAILED.
     * @return NOT_EXECUTED if CAS is not supported or the check throws.
     */
    public static PrereqResult checkStability(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(
            "PrereqAPI::checkStability(). Oracle Home path: " +
            oracleHomePath);
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        // Without CAS support, no CAS call is made and the result is NOT_EXECUTED.
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            boolean result;
            try {
                OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
                result =
                    CASClientFactory.getCASClient().isLastCheckpointCompleted(oracleHomePath);
                if (result) {
                    resObj.setResult(ExecuteStatus.PASSED);
                    String msg = "Prereq checkStability Passed.";
                    resObj.addDetail(msg);
                } else {
                    resObj.setResult(ExecuteStatus.FAILED);
                    String msg = "Prereq checkStability Failed.";
                    resObj.addDetail(msg);
                }
            } catch (Throwable t) {
                resObj.setResult(ExecuteStatus.NOT_EXECUTED);
                String msg = "Throwable occurred: " + t.getMessage();
                resObj.addDetail(msg);
                // buff still holds the path header, so the log line carries both the path and the
                // error text.
                OLogger.debug(buff.append(msg));
            } finally {
                // Cleanup runs on every path, including when initializeCAS itself throws.
                OPatchOverCAS.INSTANCE.cleanupCAS();
            }
        } else {
            resObj.setResult(ExecuteStatus.NOT_EXECUTED);
            String msg = "CAS is not supported.";
            resObj.addDetail(msg);
            OLogger.debug(buff.append(msg));
        }
        return resObj;
    }

    public static PrereqResult checkIfSupportCasDirectlyPatching(String oracleHomePath){

        StringBuffer buff = new StringBuffer(
            "PrereqAPI::checkIfSupportCasDirectlyPatching(). Oracle Home path: " +
            oracleHomePath);
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        // flow was caseDirectly ?
        boolean isCasDirectlyPatching = PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow());

        // Outside the CAS_REPO flow this check does not apply. Inside it, a DB home fails and any
        // other home passes.
        if(isCasDirectlyPatching){

            // check if home is Db home
            boolean isDBHome = OPatchEnv.isDBHome(oracleHomePath);
            if(isDBHome){
                // dbhome. not support CAS flow, fail prereq
                resObj.setResult(ExecuteStatus.FAILED);

                buff = new StringBuffer("Prereq checkIfSupportCasDirectlyPatching Failed.");
                buff.append("Cas directly patching flow is not support DB home. Pls use legacy flow");
                resObj.addDetail(buff);

            }else{
                // not dbhome. support CAS flow, pass prereq
                resObj.setResult(ExecuteStatus.PASSED);

                String msg = "Prereq checkIfSupportCasDirectlyPatching Passed.";
                resObj.addDetail(msg);
            }

        }else{
            // not caseflow, NOT_EXECUTED this prereq
            resObj.setResult(ExecuteStatus.NOT_EXECUTED);

            String msg = "This is not Cas directly patching flow. No need to check.";
            resObj.addDetail(msg);
        }

        return resObj;
    }

    public static List<String> getPatchesToApplyList() {
        return patchesToApplyList;
    }

    public static void setPatchesToApplyList(List<String> patchesToApplyList) {
        PrereqAPI.patchesToApplyList = patchesToApplyList;
    }

    /**
     * This returns the live static list, not a copy, and the setter swaps in the caller's list.
     */
    public static List<String> getFailedPatches() {
        return failedPatches;
    }

    public static void setFailedPatches(List<String> failedPatches) {
        PrereqAPI.failedPatches = failedPatches;
    }

    /**
     * judge if need to regenerate lib
     */
    private static boolean isRegenerationNeeded(String oracleHome,PatchObject[] patchObjects) throws Exception {
        // for CAS flow, out of place patching is disabled
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS))
        {
            OLogger.printlnOnLog("OOP is disabled for CAS flow");
            return false;
        }
        RegenerateLib rlib =
            new RegenerateLib(patchObjects, oracleHome);
        boolean isRegenerationNeeded = false;
        isRegenerationNeeded = rlib.isRegenerationNeeded();
        if (isRegenerationNeeded) {
            OLogger.printlnOnLog(OLogger.INFO,
                                 "Regeneration is needed,OOP should be launched");
        }
        return isRegenerationNeeded;
    }

    private static boolean checkWhetherStartOOP(PatchAction pa,
                                        String oracleHomePath,
                                        Set<String> allJars) {
        // Both CAS conditions turn out-of-place patching off before any action is looked at.
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            return false;
        }

        // for CAS flow, out of place patching is disabled
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            return false;
        }

        boolean res = false;
        boolean isOPatchBinary = false;
        String filePath = null;
        boolean isUsedJar = false;
        // Action types other than these three leave filePath null and isOPatchBinary false, so
        // they never start OOP.
        if (pa instanceof CopyAction) {
            CopyAction ca = (CopyAction) pa;
            isOPatchBinary = ca.isOpatchBinary();
            filePath = ca.getParentFilePath(oracleHomePath);
        } else if (pa instanceof DeleteAction) {
            DeleteAction da = (DeleteAction) pa;
            isOPatchBinary = da.isOPatchBinary();
            filePath = da.getParentFilePath(oracleHomePath);
        } else if (pa instanceof JarActionEntity) {
            JarActionEntity ja = (JarActionEntity) pa;
            isOPatchBinary = ja.isOPatchBinary();
            filePath = ja.getParentFilePath(oracleHomePath);
        }
        // With an empty jar set, the lookup is skipped and only the OPatchBinary option can start
        // OOP.
        if (filePath != null && !allJars.isEmpty()) {

            isUsedJar = checkWhetherActionfileInJarList(filePath,
                                                        allJars);

        } else {
            isUsedJar = false;
        }
        if (isUsedJar || isOPatchBinary) {
            res = true;
            // Only the OPatchBinary reason is logged here. The jar-list reason is logged inside
            // checkWhetherActionfileInJarList.
            if (isOPatchBinary) {
                OLogger.printlnOnLog(OLogger.INFO,
                                     "Option OPatchBinary was set by " +
                                     filePath + " ,OOP should be launched");
            }
        }
        return res;
    }

    private static boolean checkWhetherActionfileInJarList(String filePath,
                                                   Set<String> allJars) {
        boolean res = false;
        if (filePath != null) {
            //Checks if the given location is absolute , if not makes it absolute

            Path file = WrapperFactory.getNioServiceWrapper().getPath(filePath);

            // A relative path is made absolute with Path.toAbsolutePath, which resolves it against
            // the process's default directory.
            if (!file.isAbsolute()) {

                filePath = file.toAbsolutePath().toString();
            }
        }

        // This is an exact string match with no further normalisation, so allJars must hold
        // absolute paths written the same way.
        if (allJars.contains(filePath)) {
            String buff =
                "Action file " + filePath + " is in the jar list,OOP should be launched";
            OLogger.printlnOnLog(OLogger.WARNING, buff);
            res = true;
        }
        return res;
    }

    /**
     * Returns an empty set in the CAS_REPO patching flow. Otherwise it returns the union of the
     * resolved classpath files, the dependencies from OPatchOOPHelper and possibly the JDK java
     * executable. The result is a set, so duplicates across these sources collapse.
     */
    private static Set<String> getAllClasspathsAndDependencies(
            String oracleHomePath) {
        Set<String> ret = new HashSet<String>();

        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            return ret ;
        }
        List<String> listOfClasspath = new ArrayList<String>();
        Set<String> dependenciesList = new HashSet<String>();
        Set<String> listOfClasspathFiles = new HashSet<String>();
        Set<String> jddepndentJars = new HashSet<String>();

        try {
            listOfClasspath = getAllClasspath(oracleHomePath);
            dependenciesList = OPatchOOPHelper.getDependencies(
                    OPatch.class.getClassLoader(),
                    WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath),
                    jddepndentJars);
            // A null entry skips the absolute-path conversion and is passed to getClassFiles as
            // is. Relative entries are resolved against the current working directory, not the
            // Oracle Home.
            for (String classpath : listOfClasspath) {
                // if classpath is not absolute, convert it to absolute path
                if (classpath != null) {
                    Path classFile = WrapperFactory.getNioServiceWrapper().getPath(classpath);
                    if (!classFile.isAbsolute()) {
                        classpath = classFile.toAbsolutePath().toString();
                    }

                }
                Set<String> subListOfClasspathFiles = OPatchOOPHelper
                        .getClassFiles(classpath,
                                WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath));
                listOfClasspathFiles.addAll(subListOfClasspathFiles);
            }

            // check to see if OPatch/jre exists. only add java.exe of jdk if
            // OPatch/jre does not exist
            Path opatchJrePath = WrapperFactory.getNioServiceWrapper().getPath(
                    oracleHomePath + File.separator + "OPatch" + File.separator + "jre");
            String ohJavaExecLoc = oracleHomePath + File.separator + "jdk"
                    + File.separator + "bin" + File.separator + "java";

            // The JDK java path is added only when OPatch/jre is absent, and its existence is not
            // checked. For example, "/u01/oh" gives "/u01/oh/jdk/bin/java", and on Windows
            // "...\jdk\bin\java.exe".
            if (!Files.exists(opatchJrePath)) {
                if (OPatchEnv.isWindows()) {
                    ohJavaExecLoc = oracleHomePath + File.separator + "jdk"
                            + File.separator + "bin" + File.separator
                            + "java.exe";
                }
                OLogger.printlnOnLog( "OPatch/jre does not exist. "
                        + "Adding " + ohJavaExecLoc + " to oop dependency list");
                ret.add(ohJavaExecLoc);
            }

        } catch (IOException e) {
            // Only the message is carried over; the IOException is not chained as the cause.
            // Copying the stack trace keeps the original throw site in logs.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        ret.addAll(listOfClasspathFiles);
        ret.addAll(dependenciesList);
        return ret;
    }

    /**
     * Gets all class paths that are needed from other locations
     * (Fmw Home, Weblogic, Srvm, etc.)
     * 
     * @param oracleHomePath
     *            - represents to the Oracle Home
     * @return List of String objects represent paths needed from other
     *         locations
     */
    private static List<String> getAllClasspath(String oracleHomePath) {

        List<String> relatedLibFileList = new ArrayList<String>();

        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();

        if (prop != null) {

            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            String fmwComponentHome = prop
                    .getProperty("OPatch.FMW_COMPONENT_HOME");
            String commonComponentsHome = prop
                    .getProperty("OPatch.COMMON_COMPONENTS_HOME");
            String weblogicClasspath = prop
                    .getProperty("OPatch.WEBLOGIC_CLASSPATH");
            String opatchClasspath = prop
                    .getProperty("OPatch.OPATCH_CLASSPATH");
            String oui = null;

            // An explicit Oracle Home overrides OPatch.ORACLE_HOME. It also blanks oui, so
            // srvm.jar is then looked up under <oh>/oui rather than OPatch.OUI_LOCATION.
            if (oracleHomePath != null) {
                oui = "";
                oh = oracleHomePath;
            } else {
                oui = prop.getProperty("OPatch.OUI_LOCATION");
            }

            // NextGen homes keep these jars in "modules", older ones in "jlib". For example,
            // "/u01/oh" gives "/u01/oh/jlib". If oh is null, concatenation yields a path starting
            // with "null".
            String CRSLibLoc = oh + File.separator
                    + (OPatchEnv.isNextGen() ? "modules" : "jlib");

            StringTokenizer st1 = null;
            // The classpath separator follows the platform: ";" on Windows, ":" elsewhere.
            // StringTokenizer drops empty entries between consecutive separators.
            if (null != weblogicClasspath) {
                if (isWindows) {
                    st1 = new StringTokenizer(weblogicClasspath, ";");
                } else {
                    st1 = new StringTokenizer(weblogicClasspath, ":");
                }
            }

            StringTokenizer st2 = null;
            if (null != opatchClasspath) {
                if (isWindows) {
                    st2 = new StringTokenizer(opatchClasspath, ";");
                } else {
                    st2 = new StringTokenizer(opatchClasspath, ":");
                }
            }

            List<String> fmwRelatedLibFileList = new ArrayList<String>();

            // Entries from both classpaths are kept only if they exist. Unlike the fixed jars
            // below, they are not checked for being open.
            while (st1 != null && st1.hasMoreTokens()) {
                String pathString1 = st1.nextToken();
                Path libpath = WrapperFactory.getNioServiceWrapper().getPath(pathString1);
                if (Files.exists(libpath)) {
                    fmwRelatedLibFileList.add(pathString1);
                }
            }

            while (st2 != null && st2.hasMoreTokens()) {
                String pathString2 = st2.nextToken();
                Path libpath = WrapperFactory.getNioServiceWrapper().getPath(pathString2);
                if (Files.exists(libpath)) {
                    fmwRelatedLibFileList.add(pathString2);
                }
            }

            String libFile = null;
            // An unset property turns into the literal "null" at the start of the path. Such a
            // path then goes through the same checks as any other.
            libFile = fmwComponentHome + File.separator + "soa" + File.separator
                    + "modules" + File.separator + "oracle.soa.fabric_11.1.1"
                    + File.separator + "oracle.soa.wlstman.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            libFile = null;
            libFile = commonComponentsHome
                    + File.separator
                    + "modules"
                    + File.separator
                    + "oracle.ldap_11.1.1"
                    + File.separator + "ldifloadtool.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            libFile = null;
            libFile = oh + File.separator + "biapps" + File.separator + "patch"
                    + File.separator + "biappspatch.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            // add the collected jars to libFileList
            relatedLibFileList.addAll(fmwRelatedLibFileList);

            // find out srvm.jar location
            libFile = null;
            StringBuffer srvm_lib_location = new StringBuffer("");
            // With no OUI location, for example, "/u01/oh" gives "/u01/oh/oui/jlib/srvm.jar", or
            // ".../oui/modules/srvm.jar" on NextGen.
            if (oui != null && !oui.equals("")) {
                srvm_lib_location.append(oui);
            } else {
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append(OPatchEnv.isNextGen() ? "modules"
                    : "jlib");
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append("srvm.jar");
            libFile = srvm_lib_location.toString();

            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                relatedLibFileList.add(libFile);
            }

            String srvmasm = CRSLibLoc + File.separator + "srvmasm.jar";
            String srvmhas = CRSLibLoc + File.separator + "srvmhas.jar";
            String netcfg = CRSLibLoc + File.separator + "netcfg.jar";

            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(srvmasm) && isActiveFileUsedByOPatch(srvmasm)) {
                relatedLibFileList.add(srvmasm);
            }
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(srvmhas) && isActiveFileUsedByOPatch(srvmhas)) {
                relatedLibFileList.add(srvmhas);
            }
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(netcfg) && isActiveFileUsedByOPatch(netcfg)) {
                relatedLibFileList.add(netcfg);
            }
        }
        return relatedLibFileList;
    }

    /**
     * Checks and returns true if file is a valid active file else returns false
     *
     * @param libFile
     * @return boolean (true/false)
     */
    private static boolean isActiveFile(String libFile) {
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            return false;
        }
        boolean iswin = OPatchEnv.isWindows();
        boolean isactive = false;
        // step1: check if file exists
        Path filePath = WrapperFactory.getNioServiceWrapper().getPath(libFile);
        if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
            return false;
        }
        // step2: check if active
        if (iswin) {
            try {
                isactive = OiipwWin32NativeCalls.isFileInUse(filePath.toString());
            } catch (OiilNativeException e) {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        } else {
            // a non-empty pid means some process has the file open
            String pid = getFilePID(filePath.toString(), false)[0];
            isactive = (!pid.equals("")) ? true : false;
        }

        return isactive;
    }

    /**
     * Checks if file is opened by opatch
     *
     * @param libFile
     * @return boolean (true/false)
     */
    private static boolean isActiveFileUsedByOPatch(String libFile) {
        boolean iswin = OPatchEnv.isWindows();
        boolean res = false;
        // get the opatch and libFile pid
        // $OH/Opatch/opatch(.bat)
        String opatchPath = "";

        if (!iswin) {

            try {
                opatchPath = OPatchEnv.getOPatchHome();
                opatchPath = opatchPath + File.separator
                        + ((iswin) ? "opatch.bat" : "opatch");
            } catch (IOException e1) {
                // If the OPatch home cannot be found, the file is treated as not used by OPatch
                // and is left out.
                OLogger.debug( "Fail to get the path of opatch script.");
                return false;
            }
            String[] opatchPID = getFilePID(opatchPath, true);

            String[] filePID = getFilePID(libFile, false);

            try {
                // An empty first opatch pid means the script is not open, and the result is false.
                if (opatchPID.length > 0 && filePID.length > 0
                        && !opatchPID[0].equals("")
                        && Arrays.asList(opatchPID).contains(filePID[0]))
                    res = true;
                else
                    res = false;
            } catch (Exception e) {
                // Any failure while comparing pids yields false, and both pid arrays are logged
                // for diagnosis.
                res = false;
                OLogger.printlnOnLog(
                        OLogger.INFO,"fuser command did not work:");
                OLogger.printlnOnLog(OLogger.INFO, "opatchPID:" +  Arrays.toString(opatchPID));
                OLogger.printlnOnLog(OLogger.INFO, "filePID:" +  Arrays.toString(filePID));
            }
        } else {
            res = true;
        }
        return res;
    }

    /**
     * A patch counts as an MA patch exactly when its maintenance alias file exists under the patch
     * location.
     */
    public static boolean isMAPatch(PatchObject patchObject) {
        String maPath = PatchObject.getMaintenanceAliasFilePath(patchObject.getPatchLocation());
        Path maFile   = WrapperFactory.getNioServiceWrapper().getPath(maPath);
        if (Files.exists(maFile)) {
            return true ;
        }
        return false ;
    }

    private static boolean isPatchArchiveFilePresent(String oracle_home_path)
    {
        Path psCookedPatchIDPath = WrapperFactory.getNioServiceWrapper().getPath(oracle_home_path, 
                                            ".patch_storage", ".patch_archive_mapping.xml");
        // The mapping file must be both present and readable to count as present.
        if (Files.exists(psCookedPatchIDPath) && Files.isReadable(psCookedPatchIDPath))
        {
            OLogger.justDebugLog(".patch_archive_mapping.xml" + "is present in " + oracle_home_path);
            return true;
        }
        OLogger.justDebugLog(".patch_archive_mapping.xml" + "is not present in " + oracle_home_path);

        return false;

    }
}
/* end PrereqAPI */
