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

public class PrereqAPI {
    /**
     * These fields are static, so their values are shared by every caller in the process and
     * persist between calls.
     */
    static ArrayList executablesChecked = new ArrayList();
    static boolean isApplicableForGIPatching = false;
    static String fuserLoc = "";
    static List<String> patchesToApplyList;
    private static List<String> failedPatches = new ArrayList<String>();
    /**
     * The environment is read once, when the class is initialised; later changes to
     * OPATCH_NO_FUSER are not seen.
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
}
