/*
 * Describes one SQL-script step of a patch: the script is copied from the patch's files tree into
 * a home directory and then run against each configured database SID on the local node, during
 * apply, rollback or both. The constructor reads name/value arguments into the script name, its
 * relative directory and the two phase flags. applicable() checks source and destination
 * permissions and stores the reason for any failure, which getApplicableDesc later reports.
 * apply() creates the target directory, copies the script and then calls updateDBInstances.
 * rollback() only reruns the copy already in the home. Rules.SystemWrite_continue() gates every
 * write and script run; when it is false, those steps are logged and skipped.
 */
package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchProperty;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.Rules;
import oracle.opatch.SQLUtilities;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/*
 * Class that represents the SQL action.
 */
public class sqlAction extends OrderedPatchAction implements RemoteShellPropagate {

    // Source name relative to the files tree.
    private String sqlName;

    /**
     * Directory of the script, relative both to the patch's "files" tree and to the home. The
     * constructor stores it in platform-dependent form, and every path builder below joins it with
     * File.separator.
     */
    private String filePath;

    /**
     * Whether the script runs during apply. The default is true when no "apply" argument is given.
     * The constructor ensures that this flag and runForRollback are never both false.
     */
    private boolean runForApply;

    /**
     * Whether the script runs during rollback. It defaults to true in the same way as runForApply.
     */
    private boolean runForRollback;

    // The description about the not applicable
    private String nonApplicableDesc;

    /**
     * Reason text placed before the localized line in getRollbackableDesc.
     */
    private String nonRollbackableDesc;

    /**
     * Mode values passed to updateDBInstances. They only decide which per-SID log message is
     * printed before the script runs.
     */
    public int APPLY_MODE = 0;

    /**
     * Rollback counterpart of APPLY_MODE; it is compared by value inside updateDBInstances.
     */
    public int ROLLBACK_MODE = 1;

    /**
     * Constructor takes the action's argument names and values.
     */
    public sqlAction(PatchComponent pc, ArrayList argNames,
                     ArrayList argValues, Integer lineNumber)
        throws NullPointerException, Exception, RuntimeException {
        // The line number is passed as an int to the ordered-action superclass; a null Integer
        // here throws before any argument is read.
        super(pc, lineNumber.intValue());

        String sqlName = null;
        String filePath = null;
        boolean apply = true;
        boolean rollback = true;

        // argNames and argValues are parallel lists, so the name at index i pairs with the value
        // at index i. Every element must be a String, or the casts below throw ClassCastException.
        if (argNames.size() != argValues.size())
        {
            throw new RuntimeException("Unknown arguments passed for sqlAction");
        }

        // Unrecognised names are ignored. If a name repeats, its last value wins because each
        // match overwrites the local.
        for (int i = 0; i < argNames.size(); i++) {
            String arg = (String)(argNames.get(i));
            String val = (String)(argValues.get(i));
            if (arg.equals("name")) {
                sqlName = val;
            }
            if (arg.equals("file_path")) {
                filePath = val;
            }
            if (arg.equals("apply")) {
                // Only the exact lowercase text "true" enables a phase. For example, "TRUE" or
                // "yes" sets it to false.
                apply = val.equals("true");
            }
            if (arg.equals("rollback")) {
                rollback = val.equals("true");
            }
        }

        // Both "name" and "file_path" are required. A missing one is reported as a
        // NullPointerException whose message names what is absent.
        if (sqlName == null || filePath == null) {

            // The action is null
            String errMsg = "The sql action is null";

            // Print the file if it is not set
            if (sqlName == null) {
                errMsg += "The sql file name is null";
            }

            // Print the path if it is not set
            if (filePath == null) {
                errMsg += "The file path is null";
            }
            NullPointerException ne = new NullPointerException(errMsg);
            throw ne;
        }

        // An action enabled for neither phase would do nothing, so it is rejected at construction
        // time.
        if (apply == false
            && rollback == false) {

            StringBuffer buff =
                new StringBuffer("sqlAction should have atleast");
            buff.append("\"apply\" or \"rollback\" set to \"true\"");
            RuntimeException re = new RuntimeException( buff.toString() );
            throw re;
        }

        try {
            this.sqlName = sqlName;
            // The fields are assigned only after validation succeeds. Any exception from the path
            // conversion propagates to the caller unchanged.
            this.filePath = PatchObjectUtil.getPlatformDependentPath(filePath);
            this.runForApply = apply;
            this.runForRollback = rollback;
        } catch (Exception e) {
            throw e;
        }

        // Marks the action for delayed execution through the inherited setter.
        setDelayExecution(true);
    }

    /**
     * Overriding toString method.
     */
    public String toString() {
        // Builds the display text from the patch location in the environment and the two flags.
        // For example, with both phases enabled it reads: Run Sql file
        // "<patch>/files/<filePath>/<name>" for 'apply','rollback'.
        StringBuffer buff = new StringBuffer("   Run Sql file ");
        buff.append("\"" + getSourceFile(OPatchEnv.getPatchloc()) + "\" for ");
        if (isApply()) {
            buff.append("'apply'");
        }
        if (isRollback()) {
            if (isApply()) {
                buff.append(",");
            }
            buff.append("'rollback'");
        }
        return buff.toString();
    }

    public boolean isApply() {
        return this.runForApply;
    }

    public boolean isRollback() {
        return this.runForRollback;
    }

    /**
     * Equals method.
     */
    public boolean equals(Object o) {
        StringBuffer buff = new StringBuffer("sqlAction::equals()");
        OLogger.debug(buff);

        // Two actions are equal when their sqlName and filePath strings match; the apply and
        // rollback flags are not compared.
        if (o instanceof sqlAction) {
            String sqlName = this.sqlName;
            String filePath = this.filePath;
            sqlAction sqlObj = (sqlAction)o;
            String inputSqlName = sqlObj.sqlName;
            String inputFilePath = sqlObj.filePath;

            if (sqlName.equals(inputSqlName) && filePath.equals(inputFilePath)) {
                return true;
            }
            else {
                return false;
            }
        } else { // if instance of sqlAction
            buff = new StringBuffer("ERROR::Tried to find equality in ");
            buff.append("sqlAction with an object of different type.");
            buff.append("\nCurrent object's sql file name is : "
                        + this.sqlName);
            buff.append("\nCurrent object's sql file path is : "
                        + this.filePath);
            OLogger.debug(buff);
        }

        return false;
    }

    // We need to implement hashCode as well
    public int hashCode() {
        // Derived only from the lengths of the two fields that equals compares, so equal actions
        // always produce equal hash codes. Example: sqlName "a.sql" (5) and filePath "rdbms/admin"
        // (11) give 17*37+5=634, then 634*37+11=23469.
        int result = 17;
        result = 37 * result + this.sqlName.length();
        result = 37 * result + this.filePath.length();
        return result;
    }

    /**
     * Get child path
     */
    public String getChildPath() {
        // A sql action has no child path; callers get an empty string.
        return "";
    }

    /**
     * Get parent path
     */
    public String getParentDirPath(String path) {
        // A null base is replaced by the separator, so the result begins with two separators, such
        // as "//rdbms/admin" on Unix.
        if (path == null) {
            path = File.separator;
        }

        StringBuffer buff = new StringBuffer(path);
        // Result is base + separator + filePath, the directory inside the home that receives the
        // copied script.
        buff.append(File.separator).append(filePath);
        return buff.toString();
    }

    /**
     * Get parent path
     */
    public String getParentFilePath(String path) {
        // Full destination path of the script in the home. apply() copies to it, updateDBInstances
        // runs it, and getFilePathToPropagate returns it.
        StringBuffer buff = new StringBuffer(getParentDirPath(path));
        buff.append(File.separator).append(sqlName);
        return buff.toString();
    }

    /**
     * Get Source File Name
     * 
     * @return String
     */
    public String getSourceFileName() {
        return sqlName;
    }

    /**
     * Get Action Name
     * 
     * @return String
     */
    public String getActionName() {
        return "sqlAction";
    }

    /**
     * Get Action Description
     * 
     * @return String
     */
    public String getActionDesc() {
        return "Run the sql sripts and patch the database instance.";
    }

    /**
     * Test if isNewFile
     */
    public boolean isNewFile(String oracleHomePath, String cookedPatchID,
                             boolean beforeApply) {
        
        StringBuffer buff = null;
        if (beforeApply) {
            // Before apply, the script counts as new when no file yet exists at its destination
            // path in the home.
            Path sqlFile = WrapperFactory.getNioServiceWrapper().getPath(getParentFilePath(oracleHomePath));
            if (Files.exists(sqlFile)) {
                buff = new StringBuffer("File \"");
                buff.append(sqlFile.toString());
                buff.append("\" is not a new file.\n");
                OLogger.debug(buff);
                return false;
            }

            buff = new StringBuffer("File \"");
            buff.append(sqlFile.toString());
            buff.append("\" is a new file.\n");
            OLogger.debug(buff);
            // A missing destination means apply will create the file rather than overwrite one.
            return true;

        }

        // Build the destination path
        StringBuffer tmpFile = new StringBuffer(OPatchEnv.
                                                getRollbackDirectoryPath(oracleHomePath,
                cookedPatchID));
        // After apply, the check instead looks in the rollback directory for a marker named
        // <sqlName>_opatch_<cookedPatchID>. For example, "x.sql" with patch ID "123" gives
        // "x.sql_opatch_123" under <rollbackDir>/<filePath>/.
        tmpFile.append(File.separator).append(filePath).append(File.separator);
        tmpFile.append(sqlName).append("_opatch_").append(cookedPatchID);
        
        Path sqlFile = WrapperFactory.getNioServiceWrapper().getPath(tmpFile.toString());
        if (Files.exists(sqlFile)) {
            buff = new StringBuffer("File \"");
            buff.append(sqlFile.toString());
            buff.append("\" is present, so its a new file.\n");
            OLogger.debug(buff);
            return true;
        }
        else {
            buff = new StringBuffer("File \"");
            buff.append(sqlFile.toString());
            buff.append("\" is not present, so its not a new file.\n");
            OLogger.debug(buff);
            return false;
        }
    }

    /**
   	 * Get the Source File
   	 */
    public String getSourceFile(String patchLocation) {
        // Source layout is patchLocation/files/filePath/sqlName. For example, "/p/123",
        // "rdbms/admin" and "x.sql" give "/p/123/files/rdbms/admin/x.sql". A null location is
        // replaced by the separator.
        if (patchLocation == null) {
            patchLocation = File.separator;
        }
        StringBuffer buff = new StringBuffer(patchLocation);
        buff.append(File.separator).append("files");
        buff.append(File.separator).append(filePath);
        buff.append(File.separator).append(sqlName);
        return buff.toString();
    }

    /**
   	 * test if the sql action is applicable
   	 */
    public boolean applicable(String oracleHomePath, String patchLocation) {
        StringBuffer buff = new StringBuffer("sqlAction::applicable()");
        OLogger.debug(buff);

        // The checks run in a fixed order. The first one that fails stores its reason in
        // nonApplicableDesc and returns false, and getApplicableDesc reads that reason later.
        String src = getSourceFile(patchLocation);
        String dst = getParentFilePath(oracleHomePath);

        buff = new StringBuffer("  Action details: src = \"");
        buff.append(src).append("\", dst = \"");
        buff.append(dst).append("\"");
        OLogger.debug(buff);
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        // The patch's copy of the script must exist and be readable, because apply() copies from
        // it.
        if  (!Files.exists(srcFile) || !Files.isReadable(srcFile) ) {            
            buff = new StringBuffer("Sql Action: Source File \"");
            buff.append(src).append("\" does not exists or is not readable");
            nonApplicableDesc = buff.toString();
            return false;
        }

        // The destination's parent is the directory built by getParentDirPath.
        Path parentFile = dstFile.getParent();

        // A parent directory that does not exist passes this check, because apply() creates it.
        // Only an existing parent that is unreadable is rejected.
        if (Files.exists(parentFile) && !Files.isReadable(parentFile)) {
            buff = new StringBuffer("Sql Action: Directory is not readable: \"");
            buff.append(parentFile.toString());
            buff.append("\"");
            nonApplicableDesc = buff.toString();
            return false;
        }

        // If the destination already exists, it will be overwritten, so the session helper must
        // confirm it can write that file within the home.
        if (Files.exists(dstFile)
            && !OPatchSessionHelper.CanWrite(oracleHomePath, dstFile)) {

            buff = new StringBuffer("Sql Action: Desctination File \"");
            buff.append(dst).append("\" is not writeable.");
            nonApplicableDesc = buff.toString();
            return false;
        }

        // A new file needs an existing parent that is writable. A parent that does not exist yet
        // falls through to true.
        if (!Files.exists(dstFile) && Files.exists(parentFile)) {
            if (!Files.isWritable(parentFile)) {
                buff =
                        new StringBuffer("Sql Action: Directory is not ");
                buff.append("writeable: \"");
                buff.append(parentFile.toString());
                buff.append("\"");
                nonApplicableDesc = buff.toString();
                return false;
            }
        }

        // Success does not clear nonApplicableDesc, so it keeps whatever a previous failing call
        // stored.
        return true;
    }

    /**
     * apply
     */
    public void apply(String oracleHomePath, String patchLocation)
        throws RuntimeException {
        StringBuffer buff = new StringBuffer("sqlAction::apply()");
        OLogger.debug(buff);

        String src = getSourceFile(patchLocation);
        String dst = getParentFilePath(oracleHomePath);

        buff = new StringBuffer(" SqlAction: src=\"");
        buff.append(src).append("\", dst=\"");
        buff.append(dst).append("\"");
        OLogger.verbose(this, buff);
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        Path parentFile = dstFile.getParent();

        // When this is false (the log below calls it analyze mode), no directory is created, the
        // copy is skipped and the script is not run.
        boolean cont = Rules.SystemWrite_continue();

        if ((!Files.exists(parentFile)) && cont) {
            try {
                // Creation failure is only logged here; the existence recheck that follows turns
                // it into an exception.
                Files.createDirectories(parentFile);
            }
            catch (IOException e){
                OLogger.debug("Errors occured while creating the directory '" +
                              parentFile + "'");
            }
        }
        else if (!cont && (!Files.exists(parentFile))) {
            OLogger.debug("Directory " +
                          parentFile + " no exist. Ignored since we are in analyze mode.");
        }

        // Second existence test: it catches a failed createDirectories and stops before the copy
        // is attempted.
        if ( (!Files.exists(parentFile)) && cont) {
            buff = new StringBuffer("sqlAction::apply()");
            buff.append(": cannot mkdirs on parent directory ");
            try {
                // Resolving the absolute path is best-effort; if it throws, the message is still
                // logged and thrown without the path.
                buff.append(parentFile.toAbsolutePath().normalize().toString());
            } catch (Exception e) {
                // ignore
            }
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        // At this point in time, the src file should exist, because the
        // caller has checked applicable()

        if ((!Files.exists(srcFile))) {
            // applicable() checks the source earlier, but it may have disappeared since, so its
            // absence is reported as a runtime failure.
            buff = new StringBuffer("sqlAction::apply()");
            buff.append(": the src file is not there.  This should not happen because ");
            buff.append("caller has certified that this sqlAction is applicable. src = ");
            buff.append(src);
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        try {
            // Print start
            if (cont) {
                StringBuffer ts = new StringBuffer("Start sqlAction at ");
                OLogger.logTime(ts);
                // Copies the patch's script over the home destination, bracketed by timestamps in
                // the log.
                SystemCall.copyFile(srcFile, dstFile);
                // Print done
                ts = new StringBuffer("Finish sqlAction at ");
                OLogger.logTime(ts);
            } else {
                buff = new StringBuffer("sqlAction::apply() skips copying the ");
                buff.append("file from ");
                buff.append(srcFile);
                buff.append(" to ");
                buff.append(dstFile);
                OLogger.debug(buff);
            }
        } catch (RuntimeException e) {
            // Any copy failure is replaced by a localized message naming src and dst. The original
            // stack trace is attached so the log still points at the copy.
            OLogger.printStackTrace(e);
            // pick the resource from nls.
            String warnMsg =
                    OLogger.
                    getString("OUI-67204", new Object[] { src, dst, ""});
            buff = new StringBuffer("sqlAction::apply() failed: \"");
            buff.append(e.getMessage()).append("\"");
            OLogger.debug(buff);
            RuntimeException re = new RuntimeException(warnMsg);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // Run the sql script now.

        // If runForApply is false, we will not run the sql script files.
        // The copying is already done by the lines above.
        if (!runForApply) {
            // The copy above happens even when the apply flag is off, so the script sits in the
            // home, where rollback() runs it from.
            buff = new StringBuffer("SqlAction \"");
            buff.append(getSourceFile(patchLocation));
            buff.append("\" is not marked for apply. Hence not run here.");
            OLogger.debug(buff);
            return;
        }

        // Skip the sql apply phase
        if(!OPatchEnv.isRunSql())
        {
            // If running SQL is switched off in the environment, an info message is logged and
            // apply ends after the copy, without touching any database.
            OLogger.info("OUI-67519",
            		new Object[] {getSourceFileName()});
            return;
        }
        // no op when skip
        if (Rules.SystemWrite_continue()) {
            try {
                // Errors from running the script propagate unchanged, so a failed SQL run fails
                // the apply after the copy has already happened.
                updateDBInstances(oracleHomePath, APPLY_MODE);
            } catch (RuntimeException e) {
                throw e;
            }
        } else {
            buff =
                    new StringBuffer("Skipping invocation of sql " + "script \"");
            buff.append(getSourceFileName()).append("\"...");
            OLogger.println(buff.toString());
        }

        buff = new StringBuffer("sqlAction apply done");
        OLogger.verbose(this, buff);
    }

    /**
     * @param oracleHomePath :Path of Oracle Home
     * @return current status, in TRUE or FALSE
     */
    public boolean updateDBInstances(String oracleHomePath, int mode)
        throws RuntimeException {

        // Runs the home copy of the script on every SID assigned to the local node. The SID, user,
        // password and node arrays are read by the same index, so each of the other three must be
        // at least as long as the SID array. The method returns false if any script reported
        // failure. Any ORA error text, however, is collected and thrown once after the loop.
        StringBuffer buff = new StringBuffer("sqlAction::updateDBInstances()");
        boolean ok;
        buff.append("\nNow, lets connect to DB and run the sql.");
        OLogger.debug(buff);

        String sqlFilePath = getParentFilePath(oracleHomePath);
        String localNode = OPatchEnv.getLocalNode();
        StringBuffer oraWarnMsg = new StringBuffer("");
        new OPatchProperty();
        boolean allSIDsPassed = true;

        // In analyze mode nothing is run and the method returns true.
        if (Rules.SystemWrite_continue()) {
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbUsers = OPatchEnv.getDBUsers();
            String[] dbPasswds = OPatchEnv.getDBPasswds();
            String[] dbNodes = OPatchEnv.getDBNodes();

            // An empty or missing SID list is an error rather than a no-op.
            if (dbSids == null || dbSids.length < 1) {
                RuntimeException re =
                    new RuntimeException("SqlAction : Database SIDs are not provided.");
                throw re;
            }

            for (int sidIter = 0; sidIter < dbSids.length; sidIter++) {
                // SIDs on other nodes are skipped. For example, with nodes {"", "n2"} and local
                // node "n1", only the first SID is processed.
                if (dbNodes[sidIter] == null
                    || dbNodes[sidIter].equals("")
                    || dbNodes[sidIter].equals(localNode)) {
                    if (mode == APPLY_MODE)
                        OLogger.printlnOnLog(OLogger.INFO,
                            OLogger.getString("OUI-67516", new Object[]{this.getSourceFileName(), dbSids[sidIter]}));
                    else if (mode == ROLLBACK_MODE)
                        OLogger.printlnOnLog(OLogger.INFO,
                            OLogger.getString("OUI-67517", new Object[]{this.getSourceFileName(), dbSids[sidIter]}));
                    SystemCall.ExecReturn ret = null;
                    try {
                        // The database must start before the script runs. A false result is thrown
                        // here and, like any other exception in this block, rewrapped below as
                        // "SQL Script failed.".
                        boolean inStartup =
                                SQLUtilities.
                                startupDB(oracleHomePath,
                                        OPatchEnv.isSqlMigrate(),
                                        dbUsers[sidIter], dbPasswds[sidIter],
                                        dbSids[sidIter]);
                        if (!inStartup) {
                            RuntimeException re =
                                    new RuntimeException("Unable to " +
                                                         "startup the DB \"" +
                                                         dbSids[sidIter] +
                                                         "\"");
                            throw re;
                        }

                        ret =
                                SQLUtilities.runSqlScript(oracleHomePath,
                                                         sqlFilePath,
                                                         dbUsers[sidIter],
                                                         dbPasswds[sidIter],
                                                         dbSids[sidIter]);

                    } catch (Exception e) {
                        // Any exception here ends the whole loop, so later SIDs are not processed.
                        buff =
                                new StringBuffer("sqlAction::updateDBInstances()\n");
                        buff.append("    ").append(e.getMessage());
                        OLogger.debug(buff);
                        RuntimeException re =
                                new RuntimeException("SQL Script failed.",
                                                     e);
                        throw re;
                    }
                    // check the result of the sql run.
                    ok = ret.isOK();

                    // The execution result is logged in full before its output is scanned.
                    buff = new StringBuffer(ret.toString());

                    OLogger.debug(buff);
                    // ORA errors are looked for in the normal output, not the error stream. Each
                    // SID that has one adds a localized header naming the script and the SID.
                    String oraString =
                        SQLUtilities.detectOraError(ret.getNormalMessage());

                    if (!oraString.equals("")) {
                        String resourceStr =
                            OLogger.getString("OUI-67261",
                            new Object[] { sqlFilePath, dbSids[sidIter] });
                        oraWarnMsg.append(resourceStr);
                        oraWarnMsg.append("\n");
                        oraWarnMsg.append("Error Information : ");
                        oraWarnMsg.append("\n");
                        oraWarnMsg.append(oraString);
                    }

                    // A non-OK result only logs a warning and marks the overall result false. The
                    // loop then moves on to the next SID.
                    if (!ok) {
                        OLogger.warn("OUI-67518",
                                     new Object[] {this.getSourceFileName(),
                                                   dbSids[sidIter],
                                                   ret.getErrorMessage()});
                        allSIDsPassed = false;
                    } else {
                        buff = new StringBuffer("Sql script \"\n");
                        buff.append(getParentFilePath(oracleHomePath));
                        buff.append("\" ran fine.");
                        OLogger.debug(buff);
                    }
                }
            }
        }
        // end runSqlScript

        if (!oraWarnMsg.toString().equals("")) {
            // Any collected ORA text fails the call after all SIDs have been tried, even when
            // every result was OK.
            OLogger.debug(oraWarnMsg);
            throw new RuntimeException(oraWarnMsg.toString());
        }
        return allSIDsPassed;

    }

    /**
   	 * Gets description when not applicable
   	 */
    public String getApplicableDesc(
            String oracleHomePath,
            String owningComponent) {
        // Joins the reason stored by the last failing applicable() call with a localized line
        // naming the owning component and the script.
        String src = this.sqlName;
        String desc =
                nonApplicableDesc + "\n" +
                                             OLogger.
                                             getString("OUI-67515",
                new Object[] { owningComponent, src });
        return desc;
    }

    /**
   	 * Gets apply description
   	 */
    public String getApplyDescription(String oracleHomePath) {
        // The wording follows runForApply, because apply() copies the script in both cases but
        // runs it only when the flag is set.
        if (runForApply)
            return "Copying and Running the apply sql script '" +
                   getSourceFileName() + "'";
        else
            return "Sql script not marked for apply : '" +
                   getSourceFileName() + "'";
    }

    /*
     * A sql action is always rollbackable.
     */
    public boolean rollbackable(String oracleHomePath, String cookedPatchID) {
        // Always reports true; no checks are made.
        StringBuffer buff = new StringBuffer("sqlAction::rollbackable()");
        OLogger.debug(buff);
        return true;
    }

    /**
     * Rollback
     */
    public void rollback(String oracleHomePath, String cookedPatchID)
        throws RuntimeException {
        StringBuffer buff = new StringBuffer("sqlAction::rollback()");
        OLogger.debug(buff);

        // run the sql script on the rollback side.

        // If runForRollback is false, we will not run the sql script files.
        if (!runForRollback) {
            // Rollback neither restores nor removes the copied file; it only runs the script
            // already at the home destination, and only when flagged.
            buff = new StringBuffer("SqlAction \"");
            buff.append(getParentFilePath(oracleHomePath));
            buff.append("\" is not marked for rollback. Hence not run here.");
            OLogger.debug(buff);
            return;
        }

        // Skip the sql rollback phase
        if(!OPatchEnv.isRunSql())
        {
            // The same environment switch as in apply() skips running the script here.
            OLogger.info("OUI-67519",
            		new Object[] {getSourceFileName()});
            return;
        }
        if (Rules.SystemWrite_continue()) {
            try {
                // Runs in rollback mode. Errors propagate to the caller unchanged.
                updateDBInstances(oracleHomePath, ROLLBACK_MODE);
            } catch (RuntimeException e) {
                throw e;
            }
        } else {
            buff =
                    new StringBuffer("Skipping invocation of sql " + "script \"");
            buff.append(getSourceFileName()).append("\"...");
            OLogger.println(buff.toString());
        }
        buff = new StringBuffer("sqlAction rollback done");
        OLogger.verbose(this, buff);
    }

    /**
     * Get return Rollback Script Entry
     */
    public String getRollbackScriptEntry(
            String oracleHomePath,
            String cookedPatchID)
        throws RuntimeException {
        // No entry is added to the rollback script for this action.
        return "";
    }

    /**
     * backup for Rollback
     */
    public void backupForRollback(String oracleHomePath, String cookedPatchID)
        throws RuntimeException {
        // Patches that are not rollbackable
        // do not need back up file. Exit immediately
        if ( getPatchObject().isNotRollBackable() ) {
            // Patches that cannot be rolled back need no backup, so the method returns before any
            // path is built.
            StringBuffer buff =
                new StringBuffer("sqlAction::backupForRollback() not done " +
                    "because the patch is not rollbackable");
            OLogger.debug(buff);
            return;
        }

        StringBuffer buff = new StringBuffer("sqlAction::backupForRollback()");
        OLogger.debug(buff);

        // Backs up the patch's copy of the script, not the file in the home, to
        // <rollbackDir>/<filePath>/<sqlName>.
        String patchLocation = OPatchEnv.getPatchloc();
        String srcFile = getSourceFile(patchLocation);
        Path f1 = WrapperFactory.getNioServiceWrapper().getPath(srcFile);
        StringBuffer dstPath =
                new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                cookedPatchID));
        dstPath.append(File.separator).append(filePath).append(File.separator);
        dstPath.append(sqlName);
        String dstFile = dstPath.toString();
        Path f2 = WrapperFactory.getNioServiceWrapper().getPath(dstFile);
        // if the source file and the destination file are the same,
        // then we do not need to back up.

        if (!srcFile.equals(dstFile)) {
            // Paths are compared as strings; when they are identical, nothing is copied.
            try {
                buff = new StringBuffer("sqlAction::backupForRollback(): back up ");
                buff.append(srcFile);
                buff.append(" to ");
                buff.append(dstFile);
                OLogger.debug(buff);
                SystemCall.backupFile(f1, f2);
            } catch (RuntimeException e) {
                // On failure, the stack trace and a localized message naming both paths are
                // printed, and then the original exception is rethrown.
                OLogger.printStackTrace(e);
                String backupForRollbackFailureDesc =
                        OLogger.getString("OUI-67003",
                                          new Object[] { srcFile, dstFile, e.getMessage()});
                OLogger.println(backupForRollbackFailureDesc);
                throw e;
            }
        }
    }

    /**
   	 * gets Rollbackable Description
   	 */
    public String getRollbackableDesc(
            String oracleHomePath,
            String owningComponent) {
        // Joins nonRollbackableDesc with a localized line naming the owning component and the
        // script.
        String src = this.sqlName;
        String desc =
                nonRollbackableDesc + "\n" +
                                                OLogger.
                                                getString("OUI-67515",
                new Object[] { owningComponent, src });
        return desc;
    }

    /**
   	 * gets Backup For Rollback Description
   	 */
    public String getBackupForRollbackDesc(String oracleHomePath) {
        // No backup description is provided for this action.
        return "";
    }

    /**
   	 * gets Rollback Description
   	 */
    public String getRollbackDescription(String oracleHomePath) {
        // The wording follows runForRollback, matching what rollback() does.
        if (runForRollback)
            return "Running the rollback sql script '" + getSourceFileName() +
                   "'";
        else
            return "Sql script not marked for rollback : '" +
                   getSourceFileName() + "'";
    }

    /**
   	 * gets File Path To Propagate
   	 */
    public String getFilePathToPropagate(String oracleHomePath)
        throws RuntimeException {
        // The file sent to other nodes is the home copy of the script, the same path that
        // updateDBInstances runs.
        return getParentFilePath(oracleHomePath);
    }

    /**
   	 * gets Backup File Number
   	 */
    public int getBackupForRollbackFileNumber(
            String oracleHomePath,
            String cookedPatchID) throws RuntimeException {
        // Builds the same source and destination paths as backupForRollback and reports 1 when
        // they differ, which is when a backup would be copied, and 0 otherwise.
        int fileNumber = 0;
        // to be in sync with backupForRollback() function
        String patchLocation = OPatchEnv.getPatchloc();
        String srcFile = getSourceFile(patchLocation);
        WrapperFactory.getNioServiceWrapper().getPath(srcFile);
        StringBuffer dstPath =
                new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                cookedPatchID));
        dstPath.append(File.separator).append(filePath).append(File.separator);
        dstPath.append(sqlName);
        String dstFile = dstPath.toString();
        WrapperFactory.getNioServiceWrapper().getPath(dstFile);
        // if the source file and the destination file are the same,
        // then we do not need to back up.

        if (!srcFile.equals(dstFile)) {
            fileNumber = 1;
        }
        return fileNumber;
    }
}
