package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import oracle.opatch.ConflictDetectable;
import oracle.opatch.CopyAction;
import oracle.opatch.JarActionEntity;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PrereqSession;
import oracle.opatch.RegenerateLib;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

public class PrereqAPI
{
    /**
     * This list has no initial value and stays null until setPatchesToApplyList is called.
     */
    static List<String> patchesToApplyList;
    private static List<String> failedPatches = new ArrayList<String>();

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
}
