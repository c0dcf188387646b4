package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatchFactory;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static helpers for an OPatch session: loading RAC and CRS jars into the running JVM, library
 * regeneration on next-gen homes, platform-aware write checks and patch-format checks.
 */
public class OPatchSessionHelper {

    public static void loadRACRelatedLibFile ( String oh )
    {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if( prop != null ){
            String oui = "";
            String classpath = prop.getProperty("java.class.path");
            StringBuffer srvm_lib_location = new StringBuffer("");
            // construct the library location
            if( oui != null && !oui.equals("")){
                srvm_lib_location.append(oui);
            }
            else{
                // The jar path becomes <oh>/oui/jlib/srvm.jar, or <oh>/oui/modules/srvm.jar on a
                // next-gen home; e.g. oh=/u01/oh on Unix gives /u01/oh/oui/jlib/srvm.jar.
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            srvm_lib_location.append(File.separator);
            //check for NG oh while getting lib to be added
            srvm_lib_location.append(
                    (OPatchEnv.isNextGen()) ?
                            "modules" :
                            ("jlib")
            );
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append("srvm.jar");
            // The entry is joined with the platform path separator: ';' on Windows, ':' elsewhere.
            if( isWindows ) {
                classpath += ";"+srvm_lib_location.toString();
            } else {
                classpath += ":"+srvm_lib_location.toString();
            }
            // The property is written back before updateClassPath and the jar loads run.
            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());

        }
    }

    public static void loadCRSRelatedLibFiles( String oracleHomePath)
    {
        // Next-gen homes keep these jars under "modules", others under "jlib".
        String jlibLoc= oracleHomePath + File.separator + (OPatchEnv.isNextGen() ? "modules" : "jlib");
        String srvmasm = jlibLoc + File.separator + "srvmasm.jar";
        String srvmhas = jlibLoc + File.separator + "srvmhas.jar";
        String netcfg = jlibLoc + File.separator + "netcfg.jar";

        // Load jar file into opatch jvm
        try{
            // The jars are loaded before the class path property is extended, so if any load
            // throws, java.class.path is left unchanged.
            loadExternalLibFile(srvmasm);
            loadExternalLibFile(srvmhas);
            loadExternalLibFile(netcfg);
            OPatchOOPHelper.loadExternalLibs(srvmasm);
            OPatchOOPHelper.loadExternalLibs(srvmhas);
            OPatchOOPHelper.loadExternalLibs(netcfg);

            String classpath = System.getProperty("java.class.path");
            if (OPatchEnv.isWindows()) {
                classpath += ";"+srvmasm;
                classpath += ";"+srvmhas;
                classpath += ";"+netcfg;
            }
            else
            {
                classpath += ":"+srvmasm;
                classpath += ":"+srvmhas;
                classpath += ":"+netcfg;
            }
            System.setProperty( "java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();

        }catch(Exception e)
        {
            // Any failure is logged and rethrown unchecked with the original stack trace, so the
            // caller sees the first jar that failed.
            OLogger.printStackTrace(e);
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    public static void runLibraryRegeneration(PatchObject patchObject, String oracleHomePath, boolean isAutoRollback){
        // Regeneration runs only on next-gen homes without CUP support; otherwise this is a no-op.
        if(!OPatchEnv.isNextGen() || OPatchEnv.isCUPSupported()){
            return;
        }
        String sessionName = "";
        // regenerate now when the patch asks for it or when this is an auto rollback
        if(patchObject.shouldInvokeRegenerateLibrary() || isAutoRollback){
            StringBuffer ts = new StringBuffer("Start regenerating library files at ");
            OLogger.logTime(ts);

            sessionName = OPatchEnv.getSessionName();
            RegenerateLib rLib = null;
            // A null session name or any name other than "apply" takes the single-patch path; only
            // the exact name "apply" merges the recorded patches.
            if(sessionName == null || !sessionName.equals("apply")){
                ts = new StringBuffer("Patches proceed for library regeneration checking from rollback session are\n");
                ts.append("[");
                rLib = new RegenerateLib(patchObject, oracleHomePath); //construct List for rollback session
                // The logged list always ends with ", " before the bracket, e.g. "[12345, ]".
                ts.append(patchObject.getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
            }
            else{
                // apply session: regenerate for the recorded patches plus the current one
                PatchObject[] arbPatches = OPatchEnv.getArbPatchObjectsForRLib();
                // One slot longer than the recorded patches, so the current patch goes last; e.g.
                // 2 recorded patches give an array of 3 with the current patch at index 2.
                PatchObject[] mergedPatches = new PatchObject[arbPatches.length+1];
                ts = new StringBuffer("Patches proceed for library regeneration checking from apply session are\n");
                ts.append("[");
                for(int i = 0; i < arbPatches.length; i++){
                    mergedPatches[i] = arbPatches[i];
                    ts.append(mergedPatches[i].getPatchID() + ", ");
                }
                mergedPatches[arbPatches.length]  = patchObject;
                ts.append(mergedPatches[arbPatches.length].getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
                rLib = new RegenerateLib(mergedPatches, oracleHomePath);
            }
            try {
                rLib.regenerate();
            } catch (Throwable t){
                ts = new StringBuffer(t.getMessage());
                OLogger.logTime(ts);
                OLogger.printStackTrace(t);
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            ts = new StringBuffer("Finish regenerating library files at ");
            OLogger.logTime(ts);
        } else { // regeneration is delayed to the end of the session
            sessionName = OPatchEnv.getSessionName();
            StringBuffer ts = new StringBuffer("In ");
            ts.append("session " + sessionName + ": ");
            ts.append("library regeneration for patch " + patchObject.getPatchID() + " is delayed. It will be done in the end.");
            OLogger.logTime(ts);
        }
    }

    /**
     * Delayed pass for napply/nrollback, with the same guard as the single-patch overload; all
     * given patches are regenerated together in one RegenerateLib.
     */
    public static void runLibraryRegeneration(PatchObject[] patchObjects, String oracleHomePath){
        if(!OPatchEnv.isNextGen() || OPatchEnv.isCUPSupported()){
            return;
        }
        StringBuffer ts = new StringBuffer("Start the delayed library regeneration at ");
        OLogger.logTime(ts);
        RegenerateLib rLib = null;
        ts = new StringBuffer("Patches proceed for library regeneration checking from napply/nrollback session are\n");
        ts.append("[");
        for(int i = 0; i < patchObjects.length; i++){
            ts.append(patchObjects[i].getPatchID() + ", ");
        }
        ts.append("]");
        OLogger.logTime(ts);
        rLib = new RegenerateLib(patchObjects, oracleHomePath);
        try {
            rLib.regenerate();
        } catch (Throwable t) {
            ts = new StringBuffer(t.getMessage());
            OLogger.logTime(ts);
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        ts = new StringBuffer("Finish the delayed library regeneration at ");
        OLogger.logTime(ts);
    }

    /**
     * Only records <patch storage dir>/library_backup in OPatchEnv; no directory is created here.
     */
    public static void setupRLibBackupDir(String oracleHomePath, String cookedPatchID) {
        String patchStorageDir = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
        StringBuilder sb = new StringBuilder(patchStorageDir);
        sb.append(File.separator);
        sb.append("library_backup");
        OPatchEnv.setRLibBackupDir(sb.toString());
    }

    /**
     * CanWrite in HP platform requires specific API call, use this
     * helper to wrap up separate HP and non-HP canWrite implementation
     *
     * @param oracleHomePath the Oracle home used to look up the platform id
     * @param dst the path to check
     * @return true if dst is writable
     */
    public static boolean CanWrite(String oracleHomePath, Path dst) {
        IIPMReadServices readServices = null;
        try {
            // Failing to obtain read services is fatal for the write check.
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            OLogger.printlnOnLog("Throwable occured: " + t.getMessage());
            RuntimeException rt = new RuntimeException("Error in Load IIPMReadServices.", t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        int aruId = 0;
        try {
            aruId = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
        } catch (Throwable t) {
            aruId = 0; //didn't found aruId will go in no hp part
        }
        // HP platform ids
        if (aruId == 59
                || aruId == 2
                || aruId == 278
                || aruId == 197) {
            // On these ids the platform-specific check runs first and a false from it still falls
            // back to Files.isWritable, so the result is true if either check reports writable.
            boolean canWrite = OUIReplacer.canWriteForHpPlatform(dst.toAbsolutePath().toString());
            if (!canWrite)
                canWrite = Files.isWritable(dst);
            return canWrite;
        } else {
            return Files.isWritable(dst);
        }
    }

    /**
     * Helper method to check if a patch directory is in esys format or
     * not where esys could be paas and opatchauto supported exadata patchses
     *
     * @param loc the patch location
     * @return true if the patch holds a bundle.xml and is of type ENGSYSTEM
     */
    public static boolean checkIsEsysPatch(String loc) {
        // The console state at entry is kept so the finally block re-enables output only if this
        // method turned it off.
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        boolean hasBundle = false;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);
        // An existing regular file is never a patch directory. A missing path goes on to the
        // listing, whose IOException is only logged, leaving hasBundle false.
        if (f != null && Files.exists(f) && !Files.isDirectory(f))
            return false;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
            for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                String entry = iterator.next().toString();
                // Any entry whose path string contains bundle.xml counts, and the scan does not
                // stop at the first match.
                if (entry.indexOf("bundle.xml") != -1)
                    hasBundle = true;
            }
        } catch (IOException ioe) {
            OLogger.debug(ioe.getMessage());
        }
        if (hasBundle) {
            try {
                if (!isConsoleOutputDisabled)
                    OLogger.disableConsoleOutput(true);
                // Console output stays muted while the factory parses the patch, so parsing
                // messages do not reach the console.
                PatchVariant pv = OPatchPatchFactory.getPatchInstance(loc);
                if (pv.getPatchType() != PatchType.ENGSYSTEM)
                    return false;
                return true;
            } catch (PatchPackageException ppe) {
                //ignore
            } catch (InvalidPatchPackageException ippe) {
                return false;
            } finally {
                //Re-Enable console output
                if (!isConsoleOutputDisabled)
                    OLogger.enableConsoleOutput(true);
            }
        }
        // Reached when no bundle.xml was found or a PatchPackageException was ignored.
        return false;
    }

    /**
     * Helper to check apply has composite or not
     *
     * @return true/false.
     */
    public static boolean checkApplyHasCompositePatch(String oracleHomePath) {
        //Check for the composite patches for apply.
        try {
            // True if any patch in the napply session is composite; an empty list gives false, and
            // any exception is rethrown unchecked.
            OneOffEntry[] patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, OPatchEnv.getNApplySessionName());
            for (OneOffEntry patchToApply : patchesToApply) {
                if (patchToApply.getIsComposite()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Holder of per-home data with getters only. The public constructor boxes nRb, so needRollback
     * is non-null there; only the private constructor leaves every field null.
     */
    public static class LocalInfo {

        private IIPMReadServices readServices = null;
        private PatchObject patchObject = null;
        private Boolean needRollback = null;
        private Rac.RacType racType = null;
        private RacProcessor.MinDowntimeNodeSelection selects = null;

        private LocalInfo() {
            super();
        }

        public LocalInfo(IIPMReadServices rs, PatchObject po, boolean nRb, Rac.RacType rt,
                         RacProcessor.MinDowntimeNodeSelection sel) {
            super();
            this.readServices = rs;
            this.patchObject = po;
            this.needRollback = nRb;
            this.racType = rt;
            this.selects = sel;
        }

        protected IIPMReadServices getReadServices() {
            return this.readServices;
        }

        protected PatchObject getPatchObject() {
            return this.patchObject;
        }

        protected Boolean getNeedRollbac() {
            return this.needRollback;
        }

        protected Rac.RacType getRacType() {
            return this.racType;
        }

        protected RacProcessor.MinDowntimeNodeSelection getSelection() {
            return this.selects;
        }
    }

    /**
     * Checks whether this is the first phase of a report run in CAS flow under OPatch SDK mode.
     *
     * @return true if report, CAS flow, SDK mode and phase one report all hold, otherwise false.
     */
    private static boolean isCASReportSDK() {
        // All four conditions must hold; the phase-one check is reached only in report, CAS flow
        // and SDK mode.
        return OPatchEnv.isReport() &&
                OPatchEnv.isCASFlow() &&
                OPatchEnv.isOPatchSDKMode() &&
                OUSession.isPhaseOneReport();
    }

    /**
     * Validate if current rollback order of normal/subset patches in the input array, is valid or not
     *
     * @param pObjs -- all patches whether patch type is normal(null) or subset
     * @return If the format is invalide, return false, otherwire, return true
     */
    public static boolean validateRollbackOrder(PatchObject[] pObjs) {
        // Invalid as soon as a later entry i reports isOverlay on an earlier entry's ID or
        // isSuperset of an earlier entry; e.g. [A, B] where B isSuperset(A) gives false. Arrays of
        // length 0 or 1 are valid. Every pair is checked, so the cost is O(n²).
        boolean isCorrect = true;
        for (int i = pObjs.length - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (pObjs[i].isOverlay(pObjs[j].getPatchID()) ||
                        pObjs[i].isSuperset(pObjs[j])) {
                    isCorrect = false;
                    return isCorrect;
                }
            }
        }
        return isCorrect;
    }

    /**
     * Return the active constituent id of the composite sub-patches in the list, only if
     * all of them share the same one; otherwise null
     */
    private static String hasOneComposite(List<PatchObject> pList) {
        if (pList == null) {
            return null;
        }

        // Only active sub-patches of composites are compared, ignoring case; e.g. "ABC" and "abc"
        // yield "ABC", "ABC" and "DEF" yield null, and a list with no composite yields null.
        final int size = pList.size();
        OLogger.justlog(OLogger.INFO, "size of PatchObject list: " + size);
        String activeId = null;

        for (int i = 0; i < size; i++) {
            PatchObject po = pList.get(i);
            if (po.getIsComposite()
                    && po.isActiveCompositeSubPatch()) {
                String temp = po.getPatchInventory().constituentActiveField;
                OLogger.justlog(OLogger.INFO, "Constituent id: " + temp);

                if (null == activeId) {
                    activeId = temp;
                } else if (activeId.compareToIgnoreCase(temp) != 0) {
                    activeId = null;
                    break;
                }
            }
        }

        return activeId;
    }

    /**
     * Check if input Patch Object is sub patch of input composite oneoff id
     */
    private static boolean isSubPatchOfComposite(PatchObject po, String activeConstituentId) {

        if ((po == null) ||
                (activeConstituentId == null)) {
            return false;
        }

        // This is a case-sensitive substring match, unlike the case-insensitive comparisons in the
        // neighbouring helpers.
        if (po.getIsComposite()) {
            String poActiveId = po.getPatchInventory().constituentActiveField;
            if (poActiveId.contains(activeConstituentId)) {
                OLogger.justlog(OLogger.INFO,
                        "Oneoff [" + po.getPatchID() +
                                "] is sub-patch of composite(s): " +
                                poActiveId);
                return true;
            }
        }

        return false;
    }

    private static int getIndexOfActivePatchInComposite(List<PatchObject> pList, String activeConstituentId) {

        if ((pList == null) ||
                (activeConstituentId == null)) {
            return -1;
        }

        final int size = pList.size();
        OLogger.justlog(OLogger.INFO,
                "getIndexOfActivePatchInComposite (size=" +
                        size +
                        ") - activeConstituent ID: " +
                        activeConstituentId);

        // Returns the first patch whose ID equals the constituent id ignoring case; null inputs or
        // no match give -1.
        for (int i = 0; i < size; i++) {
            PatchObject po = pList.get(i);
            String id = po.getPatchID();
            OLogger.justlog(OLogger.INFO, "PO id: " + id);
            if (id.compareToIgnoreCase(activeConstituentId) == 0) {
                return i;
            }
        }

        OLogger.justlog(OLogger.WARNING,
                "Found no match of active constituent id: " + activeConstituentId);
        return -1;
    }
}
