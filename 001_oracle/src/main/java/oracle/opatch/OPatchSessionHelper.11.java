package oracle.opatch;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.ClassPathAdder;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper {
    /**
     * Reorders patches so that each patch which overlays or supersedes another comes after it.
     * With forApply false the order is reversed. A direct mutual overlay throws a
     * RuntimeException.
     */
    public static PatchObject[] sortOnOverlay_old(PatchObject[] pObjs, boolean forApply) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::sortOnOverlay()");
        List<PatchObject> pList = new ArrayList<PatchObject>();

        // Null, empty and single-patch input is returned as the same reference.
        if (pObjs==null || pObjs.length==0 || pObjs.length==1) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        // Populate a list with the given patches, also populated in buff
        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getPatchID());
        }
        OLogger.justlog(OLogger.INFO, buff.toString());

        // A null result turns off the composite handling in the move step.
        String activeConstituentId = hasOneComposite(pList);

        boolean isOverlay = false;

        // For each patch in the list, check the other remaining patches to see if I overlay them or if they overlay me
        int i = 0;
        // After a move, i stays the same, so the patch shifted into slot i is checked next. The
        // loop ends only when every patch gets through a full scan with moveTo still -1. Only
        // direct two-patch cycles are rejected below.
        while(i<pList.size()) {
            int moveTo=-1;  // the index to which I should be moved
            for (int j=0; j < pList.size(); j++) {
                PatchObject p = pList.get(i);
                PatchObject q = pList.get(j);
                if (p.equals(q))
                    continue;

                // check if I overlay or supersede the other patch
                if ( p.isOverlay(q.getPatchID()) || p.isSuperset(q)) {
                    // I overlay the other patch, so we are not ok, and moveTo needs to be later in the list than me
                    isOverlay=true;
                    // If the overlaid patch already sits earlier (i>j), no move is needed. Only
                    // the last match in this scan over j decides moveTo.
                    moveTo = (i>j) ? -1 : j;
                    // determine if there are any circular overlays, which is disallowed
                    if (q.isOverlay(p.getPatchID()) || q.isSuperset(p)) {
                        buff = new StringBuffer("Circular overlay between patch ");
                        buff.append(p.getPatchID());
                        buff.append(" and patch ");
                        buff.append(q.getPatchID());
                        RuntimeException re = new RuntimeException(buff.toString());
                        throw re;
                    }
                }
            }
            if (moveTo!=-1) {
                // this patch needs to be moved later in the list, so we do not change i, we just keep comparing against patches down the list
                PatchObject removeAtIndex = pList.get(i);
                PatchObject moveToIndex = pList.get(moveTo);
                // When one composite has an active constituent, a patch outside the composite that
                // must follow a constituent goes after the active constituent instead of to
                // moveTo. The plain move below applies when there is no such composite, or when
                // the patch being moved is itself a constituent.
                if(activeConstituentId != null && !isSubPatchOfComposite(removeAtIndex, activeConstituentId)) {
                    if(isSubPatchOfComposite(moveToIndex, activeConstituentId)) {
                        int indexOfActivePatch = getIndexOfActivePatchInComposite(pList, activeConstituentId);
                        OLogger.justlog(OLogger.INFO, "Will move after end of PSU, index: " + indexOfActivePatch);
                        // indexOfActivePatch is taken before the removal. With the active
                        // constituent at 5 and i=2, removing shifts it to 4, and inserting at 5
                        // places this patch right after it.
                        PatchObject p = pList.remove(i);
                        pList.add(indexOfActivePatch, p);
                    }
                } else {
                    // moveTo is always greater than i here. For [A,B,C] where A overlays C
                    // (moveTo=2), removing A gives [B,C], and adding at 2 gives [B,C,A], so A ends
                    // up after the patch it overlays.
                    PatchObject p = pList.remove(i);
                    pList.add(moveTo, p);
                }
            } else {
                // increment i to the next patch in the list
                i++;
            }
        }
        // Build and return the sorted array; reversed when not applying
        if (isOverlay) {
            PatchObject[] sortList = new PatchObject[pList.size()];
            buff = new StringBuffer("Final sorted list is : ");
            if (forApply) {
                for (int i1=0 ; i1<pList.size(); i1++) {
                    sortList[i1] = pList.get(i1);
                    buff.append(" ").append(sortList[i1].getPatchID());
                }
            } else {
                for (int i1=pList.size()-1, j=0 ; i1>=0; i1--,j++) {
                    sortList[j] = pList.get(i1);
                    buff.append(" ").append(sortList[j].getPatchID());
                }
            }
            OLogger.justlog(OLogger.INFO, buff.toString());

            return sortList;
        } else {
            // With no overlay found, the caller gets back the same array it passed in, not a copy.
            return pObjs;
        }
    }

    /**
     * Same ordering as sortOnOverlay_old, but it checks overlays only, without supersets or
     * composites, and always returns apply order.
     */
    public static OneOffEntry[] sortOnOverlay(OneOffEntry[] pObjs) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::sortOnOverlay()");
        ArrayList pList = new ArrayList();

        if (pObjs==null || pObjs.length==0 || pObjs.length==1) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        // Populate a list with the given patches, also populated in buff
        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getID());
        }
        OLogger.debug(buff);

        boolean isOverlay = false;

        // For each patch in the list, check the other remaining patches to see if I overlay them or if they overlay me
        int i = 0;
        while(i<pList.size()) {
            int moveTo=-1;  // the index to which I should be moved
            for (int j=0; j < pList.size(); j++) {
                OneOffEntry p = (OneOffEntry)pList.get(i);
                OneOffEntry q = (OneOffEntry)pList.get(j);
                if (p.equals(q))
                    continue;

                // check if I overlay the other patch
                if ( p.isOverlay(q.getID())) {
                    // I overlay the other patch, so we are not ok, and moveTo needs to be later in the list than me
                    isOverlay=true;
                    moveTo = (i>j) ? -1 : j;
                    // determine if there are any circular overlays, which is disallowed
                    if (q.isOverlay(p.getID())) {
                        buff = new StringBuffer("Circular overlay between patch ");
                        buff.append(p.getID());
                        buff.append(" and patch ");
                        buff.append(q.getID());
                        RuntimeException re = new RuntimeException(buff.toString());
                        throw re;
                    }
                }
            }
            if (moveTo!=-1) {
                // this patch needs to be moved later in the list, so we do not change i, we just keep comparing against patches down the list
                OneOffEntry p = (OneOffEntry)pList.remove(i);
                pList.add(moveTo, p);
            } else {
                // increment i to the next patch in the list
                i++;
            }
        }
        // Build and return the sorted array
        if (isOverlay) {
            OneOffEntry[] sortList = new OneOffEntry[pList.size()];
            buff = new StringBuffer("Final sorted list is : ");
            for (int i1=0 ; i1<pList.size(); i1++) {
                sortList[i1] = (OneOffEntry)pList.get(i1);
                buff.append(" ").append(sortList[i1].getID());
            }
            OLogger.debug(buff);

            return sortList;
        } else {
            return pObjs;
        }
    }

    /**
     * Orders the given patches by their position in the home's installed patch list, inactive ones
     * included. A failure to get read services is rethrown with the message only.
     */
    public static PatchObject[] sortOnApplyTime(PatchObject[] pObjs, String oracleHomePath) {
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(e.getStackTrace());
            throw e;
        }

        OneOffEntry[] oneOffs = readServices.getInstalledPatchesIncludeInactive();
        List<PatchObject> sortList = new ArrayList<PatchObject>();
        PatchObject[] sortArrays = new PatchObject[pObjs.length];
        Map<String, PatchObject> rObjMap = new HashMap<String, PatchObject>();
        for(PatchObject po : pObjs) {
            rObjMap.put(po.getPatchID(), po);
        }
        // The installed list is walked from last to first, so the result is the reverse of the
        // order getInstalledPatchesIncludeInactive returns. If two given patches share an ID, only
        // the later one in pObjs is kept.
        for (int i=oneOffs.length - 1; i>=0; i--) {
            OneOffEntry oneOff = oneOffs[i];
            if(rObjMap.containsKey(oneOff.getPatchID())) {
                sortList.add(rObjMap.get(oneOff.getPatchID()));
            }
        }
        // Patches whose IDs are not in the installed list are dropped, so the array keeps its full
        // pObjs length and any unfilled trailing slots stay null.
        sortList.toArray(sortArrays);
        return sortArrays;
    }

    /**
     * Lists databases with "srvctl config", then asks srvctl for each database's Oracle home.
     * Returns an empty array when nothing is found.
     */
    public static String[] getDBHomes(String crsHome) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getDBHomes() call");
        OLogger.debug(buff);
        ArrayList dbHomes = new ArrayList();
        // check if "srvctl" exist in crsHome/bin
        String srvctlCmd = crsHome + File.separator + "bin" + File.separator + "srvctl";
        Path srvctl = WrapperFactory.getNioServiceWrapper().getPath(srvctlCmd);
	// A missing srvctl is reported as an invalid CRS home before any command runs.
	if(!Files.exists(srvctl)) {
            buff = new StringBuffer("Command 'srvctl' does not exist in CRS home. Please provide valid CRS home.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
	}
	String getinstancesCmd = srvctlCmd + " config";
        SystemCall.ExecReturn rs = SystemCall.runtimeExec(getinstancesCmd);
        // If the database listing fails, an empty array is returned.
        if (rs.isOK()){
           String[] instances = rs.getNormalMessage().split("\n");
           for (int i = 0; i < instances.length; i++){
                if (instances[i] != null && !instances[i].equals("")){
                    String getdbhomesCmd = getinstancesCmd + " database -d " + instances[i];
                    SystemCall.ExecReturn dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                    if (dbhomesRs.isOK()){
                        String[] sentences = dbhomesRs.getNormalMessage().split("\n");
                        for (int j = 0; j< sentences.length; j++) {
                            if (sentences[j].startsWith("Oracle home:")) {
                                // Index 13 skips "Oracle home:" (12 characters) plus the following
                                // space.
                                dbHomes.add(sentences[j].substring(13));
                            }
                        }
                        // The check is on homes gathered so far across all databases, so this
                        // three-field fallback runs only while none has been found yet.
                        if (dbHomes.size() == 0){
                            for (int j = 0; j < sentences.length; j++) {
                                TreeSet set = new TreeSet();
                                String[] parts = sentences[j].split("\\s+");
                                // Only lines with exactly three whitespace-separated fields count,
                                // and the third field is taken as a home.
                                if (parts.length == 3 && parts[2] != null && !parts[2].trim().equals(""))
                                    set.add(parts[2]);
                                if (set.size() != 0) {
                                    dbHomes.addAll(set);
                                }
                            }
                        }
                    }
                    else {
                        // When the per-database query fails, every line of the verbose listing
                        // adds its second field. Homes found this way and earlier can repeat,
                        // because nothing removes duplicates.
                        getdbhomesCmd = getinstancesCmd + " database -v";
                        dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                        if (dbhomesRs.isOK()) {
                            String[] outputs = dbhomesRs.getNormalMessage().split("\n");
                            for (int j = 0; j < outputs.length; j++) {
                                dbHomes.add(outputs[j].split("\\s+")[1]);
                            }
                        }
                    }
                }
           }
        }
        String[] allDBHomes = new String[dbHomes.size()];
        dbHomes.toArray(allDBHomes);

        return allDBHomes;
    }

    /**
     * Writes SessionName, SessionID, PatchID and TriggeredPatchID as key=value lines to the
     * session properties file. Throws if no patch ID is given.
     */
    public static void createSessionProperties(String oracleHomePath, String session, String sessionID, String[] patchID, String[] triggeredPatchID) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::createSessionProperties()");
        OLogger.debug(buff);
        String propertiesPath = OPatchEnv.getSessionProperties(oracleHomePath);
        StringBuffer combinedpatchID = new StringBuffer();
        StringBuffer combinedTriggeredPatchID = new StringBuffer();
        if(patchID==null || patchID.length ==0) {
            throw new RuntimeException("PatchID not specified");
        }
        // Multiple IDs are joined with commas, so {"1","2"} is written as "PatchID=1,2". A missing
        // triggered list leaves "TriggeredPatchID=" empty.
        combinedpatchID.append(patchID[0]);
        for(int i=1; i<patchID.length; i++) {
            combinedpatchID.append(",");
            combinedpatchID.append(patchID[i]);
        }
        if(triggeredPatchID!=null && triggeredPatchID.length>0) {
            combinedTriggeredPatchID.append(triggeredPatchID[0]);
            for(int i=1; i<triggeredPatchID.length; i++) {
                combinedTriggeredPatchID.append(",");
                combinedTriggeredPatchID.append(triggeredPatchID[i]);
            }
        }
        StringBuffer fileContents = new StringBuffer("SessionName=");
        fileContents.append(session);

// SessionID is an argument to this function
        fileContents.append("\nSessionID=");
        fileContents.append(sessionID);
        fileContents.append("\nPatchID=");
        fileContents.append(combinedpatchID);
        fileContents.append("\nTriggeredPatchID=");
        fileContents.append(combinedTriggeredPatchID);
        buff = new StringBuffer("Writing the session properties file with the following :\n");
        buff.append(fileContents);
        OLogger.debug(buff);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(propertiesPath);
        try {
           // The old file is removed so createNewFile starts from an empty file. A delete failure
           // is reported as a RuntimeException.
           Files.deleteIfExists(f);
        } catch (IOException e) {
           buff = new StringBuffer("Unable to delete the existing file \"" );
           buff.append(propertiesPath);
           buff.append("\"");
           OLogger.debug(buff);
           throw new RuntimeException(buff.toString());
        }

        try {
           SystemCall.createNewFile(propertiesPath);
           // Permissions are narrowed to owner read-write and group read right after creation,
           // before any content is written. On Windows they are left as created.
           if(!OPatchEnv.isWindows() ) {
               Set<PosixFilePermission> perms =
                   PosixFilePermissions.fromString("rw-r-----");
               Files.setPosixFilePermissions(f, perms);
           }
           OutputStream fop = Files.newOutputStream(f);
           PrintStream ps = new PrintStream(fop);
           // println ends the file with a line separator after the last property.
           ps.println(fileContents);
           ps.close();
           fop.close();
        } catch(FileNotFoundException e) {
           RuntimeException re = new RuntimeException(e);
           re.setStackTrace(e.getStackTrace());
           throw re;
        }catch (IOException ioe) {
           RuntimeException re = new RuntimeException(ioe);
           re.setStackTrace(ioe.getStackTrace());
           throw re;
        }
    }
    public static void loadExternalLibFile(String libFilePath) {
        // intentionally does nothing
    }

    public static void cleanupWithoutLog (String oracleHomePath) {
        try {
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[] {Level.OFF.intValue()});
            cleanup(oracleHomePath);
            // The file log level is set back to INFO, not to whatever level was in effect before
            // the call.
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[] {Level.INFO.intValue()});
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e);
        }
    }
    /**
     * Runs only when one of the two rules allows it. Console output is muted while the jar action
     * cache and the OUSession state are cleaned up.
     */
    public static void cleanup(String oracleHomePath) {
        if (Rules.SystemWrite_continue() || Rules.OUIRead_continue()){
            boolean isSilent = true;
            try {
                isSilent = OPatchEnv.isSilent();
                OPatchEnv.setSilent(true);
                OPatchACL.invokeOLogger(new OPatchSessionHelper(), "disableConsoleOutput", null);

                JarActionHelper.cleanUpDeleteJarActionCache();

                OUSession.cleanup(oracleHomePath);

                // Silent mode is restored only if both cleanups finish. On an exception it stays
                // true, while console output is re-enabled in the finally block in every case.
                OPatchEnv.setSilent(isSilent);
            } catch (ExitOPatchException e) {
                OLogger.printStackTrace(e);
            } catch (RuntimeException e) {
                OLogger.printStackTrace(e);
            } catch (IllegalAccessException e) {
                OLogger.printStackTrace(e);
            } finally {
                try {
                    OPatchACL.invokeOLogger(new OPatchSessionHelper(), "enableConsoleOutput", null);
                } catch (IllegalAccessException e) {
                    OLogger.printStackTrace(e);
                }
            }
        }
    }

    private static Method initAddMethod() {
        try {
            Method m = URLClassLoader.class.getDeclaredMethod(
            "addURL",
             URL.class
            );
            // addURL is not public, so it must be made accessible. Any failure, including a
            // refused access, is wrapped in a RuntimeException.
            m.setAccessible(true);
            return m;
        } catch(Exception e2) {
            RuntimeException rt = new RuntimeException(e2);
            rt.setStackTrace(e2.getStackTrace());
            throw rt;
        }
    }

    /**
     * Appends the weblogic class path, the OPatch class path and three fixed FMW jars to
     * java.class.path, then passes each entry to loadExternalLibs.
     */
    public static void loadFMWRelatedLibFile() {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if(prop != null) {
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            String fmwComponentHome = prop.getProperty("OPatch.FMW_COMPONENT_HOME");
            String commonComponentsHome = prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");
            String weblogicClasspath = prop.getProperty("OPatch.WEBLOGIC_CLASSPATH");
            String opatchClasspath = prop.getProperty("OPatch.OPATCH_CLASSPATH");
            String classpath = prop.getProperty("java.class.path");

            StringTokenizer st1 = null;
            StringTokenizer st2 = null;
            if(null != weblogicClasspath) {
                // ";" on Windows and ":" elsewhere match the platform class path separator.
                if(isWindows) {
                    classpath += (";" + weblogicClasspath);
                    st1 = new StringTokenizer(weblogicClasspath, ";");
                } else {
                    classpath += (":" + weblogicClasspath);
                    st1 = new StringTokenizer(weblogicClasspath, ":");
                }
                prop.setProperty("java.class.path", classpath);
            }
            // The weblogic entries go into java.class.path right away, while the OPatch class path
            // is added to the local string only and is stored together with the three jars below.
            if(null != classpath) {
                if(isWindows) {
                    classpath += (";" + opatchClasspath);
                    st2 = new StringTokenizer(opatchClasspath, ";");
                } else {
                    classpath += (":" + opatchClasspath);
                    st2 = new StringTokenizer(opatchClasspath, ":");
                }
            }

            ArrayList fmwRelatedLibFileList = new ArrayList();
            StringBuffer libFile = new StringBuffer("");
            libFile.append(fmwComponentHome);
            libFile.append(File.separator);
            libFile.append("soa");
            libFile.append(File.separator);
            libFile.append("modules");
            libFile.append(File.separator);
            libFile.append("oracle.soa.fabric_11.1.1");
            libFile.append(File.separator);
            libFile.append("oracle.soa.wlstman.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }

            libFile = new StringBuffer("");
            libFile.append(commonComponentsHome);
            libFile.append(File.separator);
            libFile.append("modules");
            libFile.append(File.separator);
            libFile.append("oracle.ldap_11.1.1");
            libFile.append(File.separator);
            libFile.append("ldifloadtool.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }


            libFile = new StringBuffer("");
            libFile.append(oh);
            libFile.append(File.separator);
            libFile.append("biapps");
            libFile.append(File.separator);
            libFile.append("patch");
            libFile.append(File.separator);
            libFile.append("biappspatch.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }

            prop.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();
            // Load order is the three fixed jars first, then the weblogic entries, then the OPatch
            // class path entries.
            while (st1 != null && st1.hasMoreTokens()){
                fmwRelatedLibFileList.add(st1.nextToken());
            }
            while (st2 != null && st2.hasMoreTokens()){
                fmwRelatedLibFileList.add(st2.nextToken());
            }

            for (int i = 0; i < fmwRelatedLibFileList.size(); i++){
                loadExternalLibFile((String)fmwRelatedLibFileList.get(i));
                OPatchOOPHelper.loadExternalLibs((String)fmwRelatedLibFileList.get(i));
            }
        }
    }

    /**
     * Builds <ORACLE_HOME>/jlib/srvm.jar and srvmhas.jar, appends both to java.class.path, and
     * loads srvm.jar.
     */
    public static void loadRACRelatedLibFile() {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if(prop != null) {
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            // A null or empty home fails here, before any jar path is built.
            if(oh == null || oh.equals("")) {
                throw new RuntimeException("Failed to load SRVM jar due to oracle home is not valid:" + oh);
            }
            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer("");
            StringBuffer srvmhas_lib_location = new StringBuffer("");
            List<StringBuffer> listBuffer = new ArrayList<StringBuffer>();
            listBuffer.add(srvm_lib_location);
            listBuffer.add(srvmhas_lib_location);
            for(StringBuffer b : listBuffer) {
                b.append(oh);
                b.append(File.separator);
                b.append("jlib");
                b.append(File.separator);
            }

            listBuffer.get(0).append("srvm.jar");
            listBuffer.get(1).append("srvmhas.jar");

            // In all-node mode both jars must exist and are added to the running class loader. A
            // missing jar or a load failure stops with a RuntimeException.
            if(OPatchEnv.isAllNode()) {
                for(StringBuffer b : listBuffer) {
                    String jar_str = b.toString();
                    if((new File(jar_str)).exists()) {
                        try {
                            ClassPathAdder.add(Paths.get(jar_str));
                            OLogger.justlog(OLogger.INFO, "Loaded jar: " + jar_str + "  dynamically at runtime");
                        } catch (Exception e) {
                            OLogger.printStackTrace(e);
                            throw new RuntimeException("Failed to load jar at runtime:" + jar_str);
                        }
                    } else {
                        throw new RuntimeException("Required jar: " + jar_str + " does not exist.");
                    }
                }
            }

            if(isWindows) {
                classpath += (";" + srvm_lib_location.toString() +  ";" +srvmhas_lib_location.toString());
            } else {
                classpath += (":" + srvm_lib_location.toString() + ":" + srvmhas_lib_location.toString());
            }
            OLogger.justlog(OLogger.INFO, "Loading classpatch: " + classpath);
            prop.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();
            // Only srvm.jar goes to loadExternalLibs. srvmhas.jar is added only to the class path
            // string, and it reaches the class loader only in all-node mode.
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }
}
