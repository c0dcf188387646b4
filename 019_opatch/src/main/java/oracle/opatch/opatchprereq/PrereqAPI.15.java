package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchProperty;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PrereqSession;
import oracle.opatch.SystemCall;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.ipm.HomeInventoryHelper;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.osd.win32.OiipwWin32NativeCalls;

public class PrereqAPI {

    /**
     * Paths are remembered for the life of the JVM. A path seen by an earlier call is skipped, so
     * it is never reported as active again even if it has since become busy.
     */
    static ArrayList executablesChecked = new ArrayList();
    /**
     * Holds the last fuser location found. getFuserLocation returns this earlier value when the
     * property is absent, and getActiveExecutables reads it only through a local of the same name.
     */
    static String fuserLoc = "";
    private static String opatchNoFuser = System.getenv("OPATCH_NO_FUSER");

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


}
