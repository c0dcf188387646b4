/*
 * Lets a patch change one class file kept inside a jar, which may be nested in other jars when
 * jarName chains jar names with colons. initializeJarListJarPathList splits jarName, jarPath and
 * className into per-level lists that the path helpers depend on, and most of them re-run it
 * before use. Apply, rollback, backup-for-rollback and verify go through the shared static
 * JarActionEntityTree. When its root has no children, the tree is built from this action. The
 * leaves under the matching top-level jar are then gathered, the work goes to JarActionHelper or
 * MultiJarUtil, and the tree is cleared. Restore backups copy only the top-level jar between the
 * home and the backup directory.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Subclasses supply the action name and the checks isAppliedOK and isRollbackOK. The flags set
 * from outside (duplicate, already patched, OPatch binary) decide whether apply and rollback do
 * any work and which home they use.
 */
public abstract class JarActionEntity extends OrderedPatchAction implements
        Restorable, RemoteShellPropagate, ConflictDetectable, Verifiable {
    private String jarName; // The jar to modify. May be multi-level like:
    // ua.jar:service.jar:socket.jar
    private String jarPath; // The jar path to the first jar.
    // %ORACLE_HOME%/Identity/lib

    private String className; // The class inside the lowest level
    // jar. oracle/ias/util/Fault.class

    private String nonApplicableDesc = null;

    private String nonRollbackableDesc = null;

    private String backupForRollbackFailureDesc = null;

    private String errorMsg = null;

    /**
     * When set, apply, rollback and both backupForRollback methods ignore the home path they are
     * given and use OPatchEnv.getOracleHome() instead.
     */
    private boolean opatchBinary = false;

    private boolean builtFrom101 = false;

    /**
     * Together with isDuplicate, this makes apply and rollback skip all jar work for this action
     * while still logging the delete message.
     */
    private boolean isAlreadyPatched = false;

    private boolean isDuplicate = false;

    private boolean isTriedToBackUp = false;

    private boolean backupZip = false;

    // multi-level jar support
    private String[] jarList;

    /**
     * These three arrays stay null until initializeJarListJarPathList succeeds, and each call
     * replaces them. Each has one slot per jar level plus a last slot for the class file. Slot 0
     * of the path lists holds the directory of the top-level jar in the home. Later slots hold the
     * path inside the enclosing jar, or for jarAbsPathList that path added to the slot before it.
     */
    private String[] jarPathList;

    // It's a combination of parent dir and jarPathList.
    private String[] jarAbsPathList;

    /**
     * jarName is kept as given. jarPath goes through PatchObjectUtil.filterString, and className
     * is turned into a platform-dependent path, so later separator checks use File.separator.
     */
    public JarActionEntity(PatchComponent pc, String jarName, String jarPath,
            String className, int lineNumber) throws NullPointerException,
            Exception {
        super(pc, lineNumber);

        // The message names every null argument at once, by appending one phrase for each.
        if ((jarName == null) || (jarPath == null) || (className == null)) {
            String errMsg = "The delete jar action is null";
            if (jarName == null) {
                errMsg += "The delete jar name is null";
            }

            if (jarPath == null) {
                errMsg += "The file path is null";
            }

            if (className == null) {
                errMsg += "The file name is null";
            }
            NullPointerException ne = new NullPointerException(errMsg);

            throw ne;
        }

        try {
            this.jarName = jarName;
            this.jarPath = PatchObjectUtil.filterString(jarPath);
            this.className = PatchObjectUtil.getPlatformDependentPath(className);
        } catch (Exception e) {
            // Any exception from the two PatchObjectUtil calls is passed to the caller unchanged.
            throw e; // Since we can't do anything, not even a message to
            // throw back.
        }
    }

    /**
     * This constructor leaves jarName, jarPath and className null. The constructor above is the
     * only place in this class that sets them.
     */
    public JarActionEntity(PatchComponent pc, int lineNumber) {
        super(pc, lineNumber);
    }

    public String getJarName() {
        return jarName;
    }

    public String getJarPath() {
        return jarPath;
    }

    public String getClassName() {
        return className;
    }

    public String getNonApplicableDesc() {
        return nonApplicableDesc;
    }

    protected String getErrorMsg() {
        return errorMsg;
    }

    public String[] getJarList() {
        return jarList;
    }

    public String[] getJarPathList() {
        return jarPathList;
    }

    @Override
    public String getBackupForRollbackDesc(String oracleHomePath) {
        return backupForRollbackFailureDesc;
    }

    /**
     * Re-parses the paths first, then returns the top-level jar path, which is the parent
     * directory joined with jarList[0]. A parse failure is only logged at debug level, and the
     * path is still built from whatever jarList holds.
     */
    @Override
    public String getBackupForRestoreDesc(String oracleHomePath,
            String cookedPatchID) {
        StringBuffer buff = new StringBuffer();
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                getJarPath(), getClassName())) {
            buff = new StringBuffer(getActionName()
                    + "::getBackupForRestoreDesc: jarName = \"");
            buff.append(getJarName());
            buff.append("\", jarPath = \"");
            buff.append(getJarPath());
            buff.append("\", className = \"");
            buff.append(getClassName());
            buff.append("\", return false.");
            OLogger.debug(buff);
        }

        buff.append(getParentDirPath(oracleHomePath));
        buff.append(File.separator);
        buff.append(getJarList()[0]);

        return buff.toString();
    }

    public String getNonRollbackableDesc() {
        return nonRollbackableDesc;
    }

    protected String[] getJarAbsPathList() {
        return jarAbsPathList;
    }

    /**
     * Drops the first character of the child path, the separator after the innermost jar, and on
     * Windows turns backslashes into slashes. For example, "/oracle/ias/util/Fault.class" becomes
     * "oracle/ias/util/Fault.class". A null child path gives the empty string.
     */
    public String getClassPath() {
        String temp = getChildPath();
        if (temp != null) {
            // we will get "/...../Fault.class" here as child path.
            int index = 1;
            temp = temp.substring(index);
            if (File.separator.equals("\\")) {
                return temp.replace(File.separatorChar, '/');
            } else {
                return temp;
            }
        } else {
            return "";
        }
    }

    /**
     * jarList is filled only by initializeJarListJarPathList, so this returns "" until that has
     * run on this object.
     */
    protected String getRootJarName() {
        if ((jarList != null) && (jarList[0] != null)) {
            return jarList[0];
        } else {
            return "";
        }
    }

    /**
     * Splits className around the innermost jar name and keeps the last piece. For jarName
     * "ua.jar:service.jar" and className "ua.jar/service.jar/oracle/ias/util/Fault.class", the
     * split gives "ua.jar/" and "/oracle/ias/util/Fault.class", and the second piece is returned.
     * String.split treats the jar name as a regular expression.
     */
    @Override
    public String getChildPath() {
        String[] tempJarList = jarName.split(":");

        String[] tempChildClass = className
                .split(tempJarList[tempJarList.length - 1]);

        String childPath = tempChildClass[tempChildClass.length - 1];

        return childPath;

    }

    /*
     * return top level jar file parent path
     */
    @Override
    public String getParentFilePath(String oracleHomePath) {
        // Re-parsing here refreshes jarList so that getRootJarName names the current top-level
        // jar. A failure is only logged, and the path is then built with whatever root name
        // remains.
        if (!initializeJarListJarPathList(oracleHomePath, jarName, jarPath,
                className)) {
            StringBuffer buff = new StringBuffer(
                    "ProcessJarActionPaths() returned false");
            OLogger.debug(buff);
        }

        StringBuffer buff = new StringBuffer(getParentDirPath(oracleHomePath));
        buff.append(File.separator);
        buff.append(getRootJarName());
        return buff.toString();
    }

    // TRY TO MAKE IT PRIVATE
    /*
     * return top level jar parent folder path
     */
    public String getParentDirPath(String oracleHomePath) {
        // Joins the home and jarPath with one separator between them. For home "/oh" and jarPath
        // "Identity/lib" the result is "/oh/Identity/lib". A null home is treated as "", which
        // gives a path starting with the separator, such as "/Identity/lib".
        StringBuffer tmpB = new StringBuffer();

        if (oracleHomePath == null) {
            oracleHomePath = "";
        }

        // "" means a relative path
        if ((oracleHomePath.equals("")) || (!oracleHomePath.endsWith(File.separator))) {
            tmpB.append(oracleHomePath);
        }

        if (oracleHomePath.endsWith(File.separator)) {
            tmpB.append(oracleHomePath.substring(0, oracleHomePath.length()));
        }

        // A jarPath that already starts with the separator is appended as it is, so no second
        // separator is added.
        if (!jarPath.startsWith(File.separator)) {
            tmpB.append(File.separator);
            tmpB.append(jarPath);
        } else {
            tmpB.append(jarPath);
        }

        return tmpB.toString();
    }

    /**
     * The replacement file is looked up as patchPath/files/className. For example,
     * "/p/files/ua.jar/service.jar/oracle/ias/util/Fault.class". A null patchPath becomes a bare
     * separator.
     */
    public String getSourceFile(String patchPath) {
        if (patchPath == null) {
            patchPath = File.separator;
        }

        StringBuffer buff = new StringBuffer(patchPath);
        buff.append(File.separator);
        buff.append("files");
        buff.append(File.separator);
        buff.append(className);
        return buff.toString();
    }

    /**
     * Gives "" when the paths can't be parsed. Otherwise it writes the top-level jar path followed
     * by ":"-joined segments, one for each inner jar. The last jarList slot is the class file, so
     * the loop stops before it.
     */
    public String getCompleteFileListPath(String oracleHomePath) {
        if (!initializeJarListJarPathList(oracleHomePath, jarName, jarPath,
                className)) {
            StringBuffer buff = new StringBuffer(
                    "ProcessJarActionPaths() returned false");
            OLogger.debug(buff);
            return "";
        }

        StringBuffer buff = new StringBuffer(getParentFilePath(oracleHomePath));
        // Example: levels ua.jar and service.jar with an empty inner path give
        // "/oh/Identity/lib/ua.jar:/service.jar". A separator goes in front of the inner path
        // unless that path is empty or already starts with one. A separator goes between path and
        // jar name when the path is empty or lacks a trailing separator.
        for (int i = 1; i < jarList.length - 1; i++) {
            buff.append(":");

            if (!jarPathList[i].equals("")
                    && (!jarPathList[i].startsWith(File.separator))) {
                buff.append(File.separator);
            }

            buff.append(jarPathList[i]);

            if (!jarList[i].startsWith(File.separator)) {
                if (jarPathList[i].equals("")
                        || (!jarPathList[i].endsWith(File.separator))) {
                    buff.append(File.separator);
                }
            }

            buff.append(jarList[i]);
        }

        OLogger.debug(new StringBuffer(getActionName()
                + "::getCompleteFileListPath() returns :" + buff.toString()));

        return buff.toString();
    }

    /*
     * return information about the files touched by this jaraction.
     */
    @Override
    public ArrayList getFilesTouched(String oracleHomePath) {
        // Returns a single pair: the class path inside the innermost jar, and the colon-joined jar
        // chain that holds it.
        String[] pair = new String[2];
        pair[0] = getChildPath();
        pair[1] = getCompleteFileListPath(oracleHomePath);

        ArrayList touched = new ArrayList();
        touched.add(pair);
        return touched;
    }

    /**
     * Gives the byte size of the replacement class under the patch's files directory. It gives 0
     * when that file is missing, when patchLocation is empty, or when the size can't be read; the
     * last case is only logged.
     */
    @Override
    public long getSpaceNeeded(String patchLocation) {
        Path file = WrapperFactory.getNioServiceWrapper().getPath(
                getSourceFile(patchLocation));
        if (!Files.exists(file)) {
            return 0;
        }

        if (patchLocation.isEmpty()) {
            return 0;
        }

        try {
            return Files.size(file);
        } catch (IOException e) {
            OLogger.debug("Cannot get file size. "
                    + file.toAbsolutePath().toString());
        }
        return 0;
    }

    /**
     * True for any jarName with a colon, such as "ua.jar:service.jar".
     */
    public boolean isMultiLevel() {
        return (jarName.indexOf(":") != -1);
    }

    protected boolean isAlreadyPatched() {
        return isAlreadyPatched;
    }

    public boolean isOPatchBinary() {
        return opatchBinary;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public boolean isBackupZip() {
        return backupZip;
    }

    /**
     * Always false: a jar action never counts as creating a new file, whatever the phase.
     */
    @Override
    public boolean isNewFile(String oracleHomePath, String cookedPatchID,
            boolean beforeApply) {
        return false;
    }

    protected boolean isTriedToBackUp() {
        return isTriedToBackUp;
    }

    protected boolean isBuiltFrom101Home() {
        return builtFrom101;
    }

    public void setBuiltFrom101Home(boolean value) {
        builtFrom101 = value;
    }

    public void setAlreadyPatched(boolean value) {
        isAlreadyPatched = value;
    }

    public void setTriedToBackUp(boolean value) {
        isTriedToBackUp = true;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setOPatchBinary(boolean value) {
        opatchBinary = value;
    }

    public void setDuplicate(boolean value) {
        isDuplicate = value;
    }

    public void setBackupZip(boolean backupZip) {
        this.backupZip = backupZip;
    }

    public void setBackupForRollbackDesc(String msg) {
        backupForRollbackFailureDesc = msg;
    }

    public void setNonApplicableDesc(String desc) {
        nonApplicableDesc = desc;
    }

    public void setNonRollbackableDesc(String desc) {
        nonRollbackableDesc = desc;
    }

    // TRY TO MAKE IT PRIVATE
    protected boolean initializeJarListJarPathList(String oracleHomePath,
            String jarName, String jarPath, String className) {
        // Parses the colon-separated jarName against className level by level. Each jar name is
        // found in what remains of the class path, and the text after it becomes the remainder for
        // the next level. The leftover text then gives the class file name and its directory. It
        // returns false, and leaves the fields untouched, when a jar name isn't found in the
        // remainder.
        StringBuffer buff = new StringBuffer(getActionName()
                + "::processJarActionPaths()");
        OLogger.debug(buff);

        // String.split never returns null and gives at least one element for any string that isn't
        // just colons. The two checks below therefore only catch names such as ":".
        String[] tempJarList = (String[]) jarName.split(":");
        String[] tempPathList = new String[tempJarList.length]; // Level based,
                                                                // every
        // element
        // represents the
        // level's
        // path.
        String[] tempAbsPathList = new String[tempJarList.length];
        StringBuffer tmpB = null;
        if ((tempJarList == null) || (tempJarList.length == 0)) {
            buff = new StringBuffer(getActionName()
                    + "::processJarActionPaths(): "
                    + "tempJarList is NULL or zero, return false");
            OLogger.debug(buff);
            return false;
        }

        // The top level has no path inside a jar, so both lists start with the jar's directory in
        // the home.
        if (tempJarList.length > 0) {
            tempPathList[0] = getParentDirPath(oracleHomePath); // Set the top
                                                                // level
            // jar path.
            tempAbsPathList[0] = getParentDirPath(oracleHomePath);
        } else {
            buff = new StringBuffer(getActionName()
                    + "::processJarActionPaths(): "
                    + "tempJarList is <= zero, return false");
            OLogger.debug(buff);
            return false;
        }

        String tmpClass = className;
        // Trace for "ua.jar:service.jar" and className
        // "ua.jar/service.jar/oracle/ias/util/Fault.class". At i=0, ua.jar is found at 0 and the
        // remainder becomes "/service.jar/oracle/ias/util/Fault.class". At i=1, service.jar is
        // found at 1, its prefix "/" is reduced to "", and the remainder becomes
        // "/oracle/ias/util/Fault.class".
        for (int i = 0; i < tempJarList.length; i++) {

            tmpB = new StringBuffer(tempJarList[i]);
            // indexOf takes the first match, so a jar name that also appears earlier in the
            // remaining path as a substring is matched at that earlier spot.
            int lindex = tmpClass.indexOf(tmpB.toString());

            if ((lindex == -1) || (tmpClass.equals(""))) {
                buff = new StringBuffer(getActionName()
                        + "::processJarActionPaths(): "
                        + "Can't find substring \"");
                buff.append(tmpB.toString());
                buff.append("\" inside \"");
                buff.append(tmpClass);
                buff.append("\"");
                buff.append(" or className is blank string. ");
                OLogger.debug(buff);
                return false;
            }

            String[] tmpPath = new String[2];
            tmpPath[0] = tmpClass.substring(0, lindex);

            // A trailing separator is cut from the prefix. A prefix that is only "/" becomes "",
            // so a jar right at the start of the remainder has an empty inner path.
            if (tmpPath[0].endsWith(File.separator)) {
                if (tmpPath[0].length() > 1) {
                    tmpPath[0] = tmpPath[0]
                            .substring(0, tmpPath[0].length() - 1);
                } else {
                    // to skip leading '/' on unix platform
                    tmpPath[0] = "";
                }
            }

            // The remainder starts just after the matched jar name, so it normally begins with a
            // separator.
            tmpPath[1] = tmpClass
                    .substring(lindex + tmpB.toString().length());

            if (tmpPath.length <= 1) {
                buff = new StringBuffer(getActionName()
                        + "::processJarActionPaths(): "
                        + "tmpPath length is <= 1, return false");
                OLogger.debug(buff);
                return false;
            }

            // We reset the class to leave the child dir.
            if (i == 0) {
                tmpClass = tmpPath[1];
            } else {
                // Only inner levels record a path inside the parent jar. The level-0 slots already
                // hold the directory in the home, and its prefix text is dropped.
                tempPathList[i] = tmpPath[0];

                StringBuffer ap = new StringBuffer(tempAbsPathList[i - 1]);
                ap.append(File.separator);
                ap.append(tempPathList[i]);
                tempAbsPathList[i] = ap.toString();

                tmpClass = tmpPath[1];
            }
        }

        // One extra slot is kept for the class file itself, so a two-jar chain gives arrays of
        // length 3.
        jarList = new String[tempJarList.length + 1];
        jarPathList = new String[tempJarList.length + 1];
        jarAbsPathList = new String[tempJarList.length + 1];

        for (int j = 0; j < tempJarList.length; j++) {
            jarList[j] = tempJarList[j];
            jarPathList[j] = tempPathList[j];
            jarAbsPathList[j] = tempAbsPathList[j];
        }

        // In the trace, the remainder "/oracle/ias/util/Fault.class" gives file name "Fault.class"
        // and directory "/oracle/ias/util". With no separator, the whole remainder is the name and
        // the directory is "".
        int lindex = tmpClass.lastIndexOf(File.separator);
        jarList[tempJarList.length] = tmpClass.substring(lindex + 1);

        if (lindex >= 0) {
            jarPathList[tempJarList.length] = tmpClass.substring(0, lindex);
        } else {
            jarPathList[tempJarList.length] = "";
        }

        // The class's absolute path builds on the innermost jar's entry, and the separator is
        // added only when the class has a directory.
        StringBuffer ap = new StringBuffer(
                jarAbsPathList[tempJarList.length - 1]);
        if (!jarPathList[tempJarList.length].equals("")) {
            ap.append(File.separator);
            ap.append(jarPathList[tempJarList.length]);
        }

        jarAbsPathList[tempJarList.length] = ap.toString();

        buff = new StringBuffer(getActionName()
                + "::processJarActionPaths(): "
                + "return true for successful parsing Jar path");
        OLogger.debug(buff);

        return true;
    }

    /**
     * Returns each level as its path joined with its name, from the top-level jar down to the
     * class file. For example, "/oh/Identity/lib/ua.jar", "/service.jar",
     * "/oracle/ias/util/Fault.class". It returns an empty array if the paths can't be parsed.
     */
    @Override
    public String[] filesTouched(String oracleHomePath) throws RuntimeException {
        String[] filesList = new String[0];
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                getJarPath(), getClassName())) {
            return filesList;
        }

        if (jarPathList.length > 0) {
            filesList = new String[jarPathList.length];

            for (int i = 0; i < jarPathList.length; i++) {
                StringBuffer tmpS = new StringBuffer(jarPathList[i]);
                tmpS.append(File.separator);
                tmpS.append(jarList[i]);
                filesList[i] = tmpS.toString();
            }

            return filesList;
        } else {
            return filesList;
        }
    }

    /**
     * Writes the jar's name and then each entry name, quoted, to the log at INFO level. A null jar
     * writes nothing.
     */
    public static void dumpJarEntry(JarFile jarFile) {
        if (jarFile != null) {
            StringBuffer buff = new StringBuffer("JarFile \"");
            buff.append(jarFile.getName());
            buff.append("\":");
            OLogger.printlnOnLog(OLogger.INFO, buff.toString());

            Enumeration entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                Object obj = entries.nextElement();

                if (obj instanceof JarEntry) {
                    JarEntry je = (JarEntry) obj;
                    String name = je.getName();

                    buff = new StringBuffer(" \"");
                    buff.append(name);
                    buff.append("\"");
                    OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                }
            } // end of while
        } // end of if
    }

    /**
     * Returns an empty map, with no backup made, for a patch that can't be rolled back. Otherwise
     * it backs up every action under this action's top-level jar in one pass and returns the
     * actions that failed, keyed by class name. The shared tree must already hold this jar.
     */
    public HashMap backupForRollback(String oracleHomePath,
            String cookedPatchID, PatchObject po) throws RuntimeException {
        if (getPatchObject().isNotRollBackable()) {
            StringBuffer buff = new StringBuffer(
                    getActionName()
                            + "::backupForRollback() not done because the patch is not rollbackable");
            OLogger.debug(buff);

            return new HashMap();
        }

        // The OPatch-binary redirect must happen before any path below is built from the home.
        if (isOPatchBinary()) {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        OLogger.printlnOnLogAndVerbose("Going to backup for rollback"
                + " Jar Action(s) in a consolidated mode.");

        StringBuffer dst = new StringBuffer(oracleHomePath);
        dst.append(File.separator);
        dst.append(getJarPath());
        dst.append(File.separator);
        dst.append(getRootJarName());

        OLogger.printlnOnLogAndVerbose("Jar Path -> " + dst.toString());

        // * Get current Jar Path
        String curJarPath = getJarPath();

        // Tree nodes store the jar path with a leading separator, so the probe node is built the
        // same way for equals to match.
        if (!curJarPath.startsWith(File.separator)) {
            curJarPath = File.separator + curJarPath;
        }

        JarActionEntityTree.TreeNode curNode = new JarActionEntityTree.TreeNode(
                0, getRootJarName(), curJarPath, null);

        ArrayList childs = JarActionEntityTree.getRoot().getChilds();

        ArrayList myList = new ArrayList();

        // Only the first matching top-level node is used. The gathered leaves are only logged
        // below, to show which actions are backed up together.
        for (int i = 0; i < childs.size(); i++) {
            JarActionEntityTree.TreeNode topLevelNode = (JarActionEntityTree.TreeNode) childs
                    .get(i);
            // ** Check if current top level map to parent jar
            if (topLevelNode.equals(curNode)) {
                MultiJarUtil.getAllLeavesForNode(topLevelNode, myList,
                        MultiJarUtil.JarOperation.BACKUPFORROLLBACK, false, "");
                break;
            }
        }

        OLogger.printlnOnLogAndVerbose("--- Clubbed Actions for this Jar Path "
                + "to backup for rollback NOW -> ");

        for (int i = 0; i < myList.size(); i++) {
            JarActionEntity ja = (JarActionEntity) myList.get(i);

            OLogger.justlog(OLogger.INFO, ja.getChildPath());
        }

        OLogger.logTime(new StringBuffer("Backup For Rollback starts for the "
                + "clubbed jars at --> "));
        // The private backupForRollBack does the copying and reports failures. The map it returns
        // is passed on unchanged.
        HashMap failedMap = backupForRollBack(oracleHomePath, cookedPatchID,
                this);
        OLogger.logTime(new StringBuffer("Backup For Rollback ends for the "
                + "clubbed jars at ---> "));

        OLogger.printlnOnLog("");

        return failedMap;
    }

    /**
     * Works when called on its own: it builds the shared tree if the root has no children, backs
     * up, and then clears the root's children whether or not this call built them.
     */
    @Override
    public void backupForRollback(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        if (isOPatchBinary()) {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        // An empty root means no caller has grouped the jar actions yet, so only this action is
        // added to the tree.
        if (JarActionEntityTree.getRoot().isLeaf()) {
            JarActionEntityTree.addJarActionNodes(oracleHomePath, this,
                    JarActionEntityTree.getRoot());
        }

        backupForRollback(oracleHomePath, cookedPatchID, new PatchObject());

        JarActionEntityTree.getRoot().setChilds(null);
    }

    /**
     * Copies only the top-level jar from the home to backupDir/jarPath/rootJar, whatever backup
     * for rollback has done. It throws a RuntimeException when the paths can't be parsed or the
     * source is missing or unreadable.
     */
    @Override
    public void backupForRestore(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        StringBuffer buff = new StringBuffer(getActionName()
                + "::backupForRestore()");
        OLogger.debug(buff);

        buff = new StringBuffer(getActionName() + "::backupForRestore(): ");
        buff.append("jarName=\"");
        buff.append(getJarName());
        buff.append("\", jarPath=\"");
        buff.append(getJarPath());
        buff.append("\", className=\"");
        buff.append(getClassName());
        buff.append("\"");
        OLogger.debug(buff);

        if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                getJarPath(), getClassName())) {
            buff = new StringBuffer(getActionName() + "::backupForRestore(): ");
            buff.append("Cannot parse the Jar path, jarName=\"");
            buff.append(getJarName());
            buff.append("\", jarPath=\"");
            buff.append(getJarPath());
            buff.append("\", className=\"");
            buff.append(getClassName());
            buff.append("\"");
            OLogger.debug(buff);

            throw new RuntimeException(buff.toString());
        }

        StringBuffer path = new StringBuffer(getParentDirPath(oracleHomePath));
        path.append(File.separator);
        path.append(jarList[0]);
        String src = path.toString();

        // The backup keeps the jar's jarPath layout under the backup directory of this cooked
        // patch ID, which is the layout restore reads from.
        path = new StringBuffer(OPatchEnv.getBackupDirectoryPath(
                oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(getJarPath());
        path.append(File.separator);
        path.append(jarList[0]);
        String dst = path.toString();

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        if (Files.exists(srcFile) && Files.isReadable(srcFile)) {
            try {
                buff = new StringBuffer(getActionName()
                        + "::backupForRestore(): copy file from \"");
                buff.append(src);
                buff.append("\" to \"");
                buff.append(dst);
                buff.append("\"");
                OLogger.debug(buff);
                // Backup for restore always backs up the file, no matter
                // whether backup for rollback has been done or not.
                SystemCall.backupFile(srcFile, dstFile);
            } catch (RuntimeException e) {
                throw e;
            }
        } else {
            buff = new StringBuffer(getActionName()
                    + "::backupForRestore(): source file \"");
            buff.append(src);
            buff.append("\" not exist, do not back up");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }
    }

    /**
     * Checks that a later backup for restore can work. The paths must parse, the source in the
     * home must not be a directory or an existing unreadable file, and the backup target's parent
     * directory must exist or be creatable, and be writable.
     */
    @Override
    public boolean restorable(String oracleHomePath, String cookedPatchID) {
        StringBuffer buff = new StringBuffer(getActionName()
                + "::restorable()");
        OLogger.debug(buff);
        buff = new StringBuffer("  Action details: " + "jarName = \"");
        buff.append(getJarName());
        buff.append("\", jarPath = \"");
        buff.append(getJarPath());
        buff.append("\", className = \"");
        buff.append(getClassName());
        buff.append("\"");
        OLogger.debug(buff);

        if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                getJarPath(), getClassName())) {
            buff = new StringBuffer(getActionName()
                    + "::restorable(): jarName = \"");
            buff.append(getJarName());
            buff.append("\", jarPath = \"");
            buff.append(getJarPath());
            buff.append("\", className = \"");
            buff.append(getClassName());
            buff.append("\", return false.");
            OLogger.debug(buff);

            return false;
        }

        // the source file is in oracle home
        StringBuffer path = new StringBuffer(getParentDirPath(oracleHomePath));
        path.append(File.separator);
        path.append(jarList[0]);
        String src = path.toString();

        // the target file is in backup folder
        path = new StringBuffer(OPatchEnv.getBackupDirectoryPath(
                oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(getJarPath());
        path.append(File.separator);
        path.append(getJarName());
        String dst = path.toString();

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile;

        // Check if running on Windows
        if (OPatchEnv.isWindows()) {
            String dstFileStr = dst;
            String[] nestedJarFiles = dst.split(":");

            // if nested jar files exist, only the drive and the top level
            // jar are kept, so that the nio path's parent is a directory.
            if (nestedJarFiles.length > 2) {
                // Use first two entries
                // [jarPath]/f1.jar:f2.jar
                dstFileStr = nestedJarFiles[0] + ":" + nestedJarFiles[1];
            }

            dstFile = WrapperFactory.getNioServiceWrapper().getPath(dstFileStr);
        } else {
            dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        }

        // A source that does not exist passes this check; only a directory, or a file that exists
        // but can't be read, fails it.
        if ((Files.exists(srcFile) && !Files.isReadable(srcFile))
                || Files.isDirectory(srcFile)) {
            return false;
        }

        // A failure to create the directory is only logged, and the writable check below then
        // decides the result.
        Path parentFile = dstFile.getParent();
        if (!Files.exists(parentFile)) {
            try {
                Files.createDirectories(parentFile);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
        // We need to be able to write to parent directory because we need
        // to create target file in that directory
        if (Files.exists(parentFile) && Files.isWritable(parentFile)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the saved top-level jar from backupDir(sessionID)/jarPath/rootJar back over the one
     * in the home. If the paths can't be parsed or no readable backup exists, it returns without
     * doing anything.
     */
    @Override
    public void restore(String oracleHomePath, String sessionID,
            boolean apply, boolean rollback, String cookedPatchID)
            throws RuntimeException {
        // src is under restore folder
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                getJarPath(), getClassName())) {
            return;
        }

        StringBuffer buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(
                oracleHomePath, sessionID));
        buff.append(File.separator);
        buff.append(getJarPath());
        buff.append(File.separator);
        buff.append(getRootJarName());
        String src = buff.toString();

        // dst is in oracle_home
        buff = new StringBuffer(getParentDirPath(oracleHomePath));
        buff.append(File.separator);
        buff.append(getRootJarName());
        String dst = buff.toString();

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        // A failed copy only logs warning OUI-67004 with both paths, so one bad restore does not
        // stop the rest.
        try {
            if (Files.exists(srcFile) && Files.isReadable(srcFile)) {
                // call backup file to directly copy the file.
                SystemCall.backupFile(srcFile, dstFile);
            }
        } catch (RuntimeException e) {
            // just log it as this may be just a previous clean up not done
            // right.
            // we don't want the restore to stop as a result of this.
            OLogger.warn("OUI-67004", new Object[] { dstFile.toString(),
                    srcFile.toString(), e.getMessage() });
        }
    }

    /**
     * Patches every action under this action's top-level jar in one go through
     * JarActionHelper.apply. Every failure is gathered into one RuntimeException, with one
     * OUI-67203 line per failed action naming its source file, the jar and its error message.
     */
    @Override
    public void apply(String oracleHomePath, String patchLocation)
            throws RuntimeException {
        // The OPatch-binary redirect must happen before getParentFilePath, because every path
        // below is built from this home.
        if (isOPatchBinary()) {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        StringBuilder msg1 = new StringBuilder();
        msg1.append(getParentFilePath(oracleHomePath));
        String msg1Str = msg1.toString();

        // Only DeleteJarAction logs OUI-69301 with the top-level jar path and the class name.
        if (!getActionName().equals("JarAction")) {
            if (getActionName().equals("DeleteJarAction")) {
                OLogger.onlyLogInfo("OUI-69301", new Object[] { msg1Str,
                        getClassName() });
            }
        }

        // Duplicate and already-patched actions still log above but skip all jar work, including
        // building the shared tree.
        if (isDuplicate()) {
            // duplicate action, nothing to apply
        } else if (isAlreadyPatched()) {
            // already patched, nothing to apply
        } else {
            // A false result from the subclass check makes apply return quietly, with no
            // exception.
            if (!isAppliedOK()) {
                return;
            }

            HashMap failedMap = null;

            OLogger.printlnOnLogAndVerbose("Going to patch"
                    + " Jar Action(s) in a consolidated mode.");
            StringBuffer dst = new StringBuffer(oracleHomePath);
            dst.append(File.separator);
            dst.append(getJarPath());
            dst.append(File.separator);
            dst.append(getRootJarName());

            OLogger.printlnOnLogAndVerbose("Jar Path -> " + dst.toString());

            // * Get current Jar Path
            String curJarPath = getJarPath();

            if (!curJarPath.startsWith(File.separator)) {
                curJarPath = File.separator + curJarPath;
            }

            JarActionEntityTree.TreeNode curNode = new JarActionEntityTree.TreeNode(
                    0, getRootJarName(), curJarPath, null);

            boolean calledDirectly = false;

            // calledDirectly records whether this call built the tree, so only then is the tree
            // cleared afterwards. A tree built by a caller for many actions is left in place.
            if (JarActionEntityTree.getRoot().isLeaf()) {
                calledDirectly = true;
                JarActionEntityTree.addJarActionNodes(oracleHomePath, this,
                        JarActionEntityTree.getRoot());
            }

            ArrayList childs = JarActionEntityTree.getRoot().getChilds();

            ArrayList myList = new ArrayList();

            // The leaves under the matching top-level node are gathered with the APPLY operation;
            // only the first match is used.
            for (int i = 0; i < childs.size(); i++) {
                JarActionEntityTree.TreeNode topLevelNode = (JarActionEntityTree.TreeNode) childs
                        .get(i);
                // ** Check if current top level map to parent jar
                if (topLevelNode.equals(curNode)) {
                    MultiJarUtil.getAllLeavesForNode(topLevelNode, myList,
                            MultiJarUtil.JarOperation.APPLY, false, "");
                    break;
                }
            }

            OLogger.logTime(new StringBuffer("Apply starts"
                    + " for the clubbed jars at --> "));
            failedMap = JarActionHelper.apply(oracleHomePath, patchLocation,
                    this);
            OLogger.logTime(new StringBuffer("Apply ends for"
                    + " the clubbed jars at --> "));
            OLogger.printlnOnLog("");

            if (calledDirectly) {
                JarActionEntityTree.getRoot().setChilds(null);
            }

            // failedMap is keyed by class name and maps to the failed action, whose own source
            // file and error message go into the report.
            Iterator keys = failedMap.keySet().iterator();
            StringBuffer msg = new StringBuffer();
            while (keys.hasNext()) {
                String className = keys.next().toString();
                JarActionEntity ja = (JarActionEntity) failedMap.get(className);

                msg.append(OLogger.getString("OUI-67203", new Object[] {
                        ja.getSourceFile(patchLocation), dst.toString(),
                        ja.getErrorMsg() })
                        + "\n");
            }
            if (msg.length() > 0) {
                throw new RuntimeException(msg.toString());
            }
        }
    }

    @Override
    public void rollback(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        if (isOPatchBinary()) {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        StringBuilder tmpB = new StringBuilder(getActionName()
                + "::rollback()");
        tmpB.append(" executes Jar line ");
        tmpB.append(getLineNumber());
        OLogger.debug(tmpB.toString());

        // The rollback copy of the class is read from rollbackDir/className. The same path shape
        // is rebuilt below for each failed action.
        StringBuffer fileToRollbackFrom = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        fileToRollbackFrom.append(File.separator);
        fileToRollbackFrom.append(getClassName());
        String fileToRollbackFromStr = fileToRollbackFrom.toString();

        if (!getActionName().equals("JarAction")) {
            if (getActionName().equals("DeleteJarAction")) {
                OLogger.onlyLogInfo("OUI-69301", new Object[] {
                        getParentFilePath(oracleHomePath),
                        fileToRollbackFromStr });
            }
        }

        if (isDuplicate()) {
            // duplicate action, nothing to roll back
        } else if (isAlreadyPatched()) {
            // already patched, nothing to roll back
        } else {
            if (!isRollbackOK()) {
                return;
            }

            HashMap failedMap = null;
            StringBuffer dst = new StringBuffer(oracleHomePath);
            dst.append(File.separator);
            dst.append(getJarPath());
            dst.append(File.separator);
            dst.append(getRootJarName());

            OLogger.printlnOnLogAndVerbose("Jar Path -> " + dst.toString());

            // * Get current Jar Path
            String curJarPath = getJarPath();

            if (!curJarPath.startsWith(File.separator)) {
                curJarPath = File.separator + curJarPath;
            }

            JarActionEntityTree.TreeNode curNode = new JarActionEntityTree.TreeNode(
                    0, getRootJarName(), curJarPath, null);

            boolean calledDirectly = false;

            // As in apply, the tree is built and cleared here only when the root has no children
            // on entry.
            if (JarActionEntityTree.getRoot().isLeaf()) {
                calledDirectly = true;
                JarActionEntityTree
                        .addJarActionNodes(oracleHomePath, this,
                                JarActionEntityTree.getRoot());
            }

            ArrayList childs = JarActionEntityTree.getRoot().getChilds();

            ArrayList myList = new ArrayList();

            for (int i = 0; i < childs.size(); i++) {
                JarActionEntityTree.TreeNode topLevelNode = (JarActionEntityTree.TreeNode) childs
                        .get(i);
                // ** Check if current top level map to parent jar
                if (topLevelNode.equals(curNode)) {
                    MultiJarUtil.getAllLeavesForNode(topLevelNode, myList,
                            MultiJarUtil.JarOperation.ROLLBACK, false, "");
                    break;
                }
            }

            OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                    cookedPatchID);

            // This is another time consumer..
            OLogger.logTime(new StringBuffer("Rollback starts for the"
                    + " clubbed jars at --> "));
            // JarActionHelper.rollback does the restoring for all clubbed actions. Its map of
            // failed actions, keyed by class name, is turned into OUI-67202 lines below.
            failedMap = JarActionHelper.rollback(oracleHomePath, cookedPatchID,
                    this);
            OLogger.logTime(new StringBuffer("Rollback ends for the"
                    + " clubbed jars at --> "));
            OLogger.printlnOnLog("");

            if (calledDirectly) {
                JarActionEntityTree.getRoot().setChilds(null);
            }

            // Every failure goes into one RuntimeException, with one line per failed action naming
            // its rollback file, the target jar and its error message.
            Iterator keys = failedMap.keySet().iterator();
            StringBuffer msg = new StringBuffer();
            while (keys.hasNext()) {
                String className = keys.next().toString();
                JarActionEntity ja = (JarActionEntity) failedMap.get(className);
                fileToRollbackFrom = new StringBuffer(
                        OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                                cookedPatchID));
                fileToRollbackFrom.append(File.separator);
                fileToRollbackFrom.append(ja.getClassName());

                msg.append(OLogger.getString("OUI-67202", new Object[] {
                        fileToRollbackFrom.toString(), dst.toString(),
                        ja.getErrorMsg() })
                        + "\n");
            }
            if (msg.length() > 0) {
                throw new RuntimeException(msg.toString());
            }
        }
    }

    /**
     * Returns true only when JarActionHelper.verify reports no failures. The root's children are
     * cleared afterwards even when the tree was built before this call.
     */
    @Override
    public boolean verify(String oracleHomePath, String patchLocation)
            throws IOException {
        if (JarActionEntityTree.getRoot().isLeaf()) {
            JarActionEntityTree.addJarActionNodes(oracleHomePath, this,
                    JarActionEntityTree.getRoot());
        }

        HashMap failed = JarActionHelper.verify(oracleHomePath, patchLocation);
        JarActionEntityTree.getRoot().setChilds(null);

        if (failed.size() > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A jar action can take part in conflict checks only when its jarName, jarPath and className
     * parse into level lists.
     */
    @Override
    public boolean conflictDetectable(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(getActionName()
                + "::conflictDetectable()  ");

        boolean tmpB = initializeJarListJarPathList(oracleHomePath,
                getJarName(), getJarPath(), getClassName());
        buff.append(tmpB);

        OLogger.debug(buff);
        return tmpB;
    }

    /**
     * Uses the common conflict check in ConflictHandler with this action.
     */
    @Override
    public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs)
            throws RuntimeException {
        return ConflictHandler.checkCommonConflict(oracleHomePath, oneoffs,
                this);
    }

    /**
     * Finds the top-level node equal to this action's root jar and hands it to
     * MultiJarUtil.backUpForRollbackBaseOnJarTree. That method writes into the rollback directory,
     * uses the patch scratch directory as workspace, and adds any failed actions to the list. Only
     * the first matching node is processed.
     */
    private HashMap backupForRollBack(String oracleHomePath,
            String cookedPatchID, JarActionEntity jarAction) {
        StringBuffer buff = new StringBuffer(
                "JarActionEntity::backupForRollBack() called");
        OLogger.debug(buff.toString());

        ArrayList failedActions = new ArrayList();
        HashMap failedMap = new HashMap();

        JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();

        // A null root, or one without children, returns an empty map because there is nothing to
        // back up.
        if ((root != null) && (!root.isLeaf())) {
            ArrayList topLevelJars = root.getChilds();

            for (int i = 0; i < topLevelJars.size(); i++) {
                JarActionEntityTree.TreeNode tn = (JarActionEntityTree.TreeNode) topLevelJars
                        .get(i);

                // * Get current Jar Path
                String curJarPath = jarAction.getJarPath();

                if (!curJarPath.startsWith(File.separator)) {
                    curJarPath = File.separator + curJarPath;
                }

                JarActionEntityTree.TreeNode backupNode = new JarActionEntityTree.TreeNode(
                        0, jarAction.getRootJarName(), curJarPath, null);

                if (backupNode.equals(tn)) {
                    try {
                        String jarName = tn.getJarName();
                        String jarPath = tn.getJarPath();

                        String patchingJarFilePath = JarActionHelper
                                .getTopLevelJarFilePath(oracleHomePath,
                                        jarPath, jarName);

                        Path srcJar = WrapperFactory.getNioServiceWrapper()
                                .getPath(patchingJarFilePath);

                        // A missing top-level jar is raised as an IOException so that the catch
                        // below marks every action under the node as failed.
                        if (!Files.exists(srcJar)) {
                            buff = new StringBuffer(
                                    "backupForRollBack() failed. Parent file not exist: \"");
                            buff.append(patchingJarFilePath).append("\"");
                            OLogger.printlnOnLog(buff.toString());
                            throw new IOException(buff.toString());
                        }

                        String scratchLocation = OPatchEnv
                                .getPatchScratchDirectoryPath(oracleHomePath,
                                        cookedPatchID);

                        String backForRollBackPath = OPatchEnv
                                .getRollbackDirectoryPath(oracleHomePath,
                                        cookedPatchID);

                        MultiJarUtil.backUpForRollbackBaseOnJarTree(
                                tn,
                                patchingJarFilePath,
                                backForRollBackPath,
                                scratchLocation,
                                "", // Initial relative path
                                failedActions);
                    } catch (IOException e) {
                        buff = new StringBuffer("backupForRollback for Jar "
                                + "file \"ORACLE_HOME" + File.separator);
                        buff.append(tn.getEntryName());
                        buff.append("\" failed");

                        buff.append(e.getMessage());
                        OLogger.printlnOnLog(buff.toString());

                        // With the failure flag set, every leaf under the node goes into
                        // failedActions with the exception message.
                        MultiJarUtil.getAllLeavesForNode(tn, failedActions,
                                MultiJarUtil.JarOperation.BACKUPFORROLLBACK,
                                true, e.getMessage());
                    }

                    break;
                }
            }

            // Actions with the same class name share one key, so a later one replaces an earlier
            // one in the map.
            for (int j = 0; j < failedActions.size(); j++) {
                JarActionEntity ja = (JarActionEntity) failedActions.get(j);

                failedMap.put(ja.getClassName(), ja);
            }

            return failedMap;
        }

        // there is nothing to do because there is no jaractions to back up
        return failedMap;
    }

    /**
     * Builds a one-line debug description of the action and its parsed path lists.
     */
    @Override
    public String toString() {
        // just for debugging.
        String[] jarList = getJarList();
        String[] jarPathList = getJarPathList();
        String[] jarAbsPathList = getJarAbsPathList();
        StringBuffer buff = new StringBuffer();
        buff.append("[" + getActionName() + ": jarName=\"");
        buff.append(getJarName());
        buff.append("\", path=\"");
        buff.append(getJarPath());
        buff.append("\", className=\"");
        buff.append(getClassName());
        buff.append("\", lineNumber=\"");
        buff.append(lineNumber);
        buff.append("\", parentPath=\"");
        // getParentFilePath re-parses against the literal "%ORACLE_HOME%". This replaces the three
        // list fields for later callers, while the arrays printed here were read before that call,
        // so an object never parsed before shows them as NULL.
        buff.append(getParentFilePath("%ORACLE_HOME%"));
        buff.append("\", childPath=\"");
        buff.append(getChildPath());
        buff.append("\", classPath=");
        buff.append(getClassPath());
        buff.append("\", jarList=\"");

        if (jarList == null) {
            buff.append("NULL jarList");
        } else {
            for (int i = 0; i < jarList.length; i++) {
                buff.append("'");
                buff.append(jarList[i]);
                buff.append("', ");
            }
        }

        buff.append("\", jarAbsPathList=\"");
        if (jarAbsPathList == null) {
            buff.append("NULL jarAbsPathList");
        } else {
            for (int i = 0; i < jarAbsPathList.length; i++) {
                buff.append("'");
                buff.append(jarAbsPathList[i]);
                buff.append("', ");
            }
        }

        buff.append("\", jarPathList=\"");
        if (jarPathList == null) {
            buff.append("NULL jarPathList");
        } else {
            for (int i = 0; i < jarPathList.length; i++) {
                buff.append("'");
                buff.append(getJarPathList()[i]);
                buff.append("', ");
            }
        }

        buff.append("\", sourcePath=\"");
        buff.append(getSourceFile("%patch_path%"));
        buff.append("\" opatchBinary=\"");
        buff.append(isOPatchBinary());
        buff.append("\" rawJarAction=\" ");
        buff.append(getRawActionEntry());
        buff.append("\"]");

        return buff.toString();
    }
}
