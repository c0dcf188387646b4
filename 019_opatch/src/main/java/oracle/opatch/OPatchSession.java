package oracle.opatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Base of the sessions that work on an inventory-based Oracle Home. One shared instance per
 * command is kept here; CmdLineParser hands one of them to OPatch, which runs it through
 * process(IOPatchSession, String[]). The static part also keeps what a patching session did to
 * the home (session patch, triggered patches, patchgen runs) so that it can be restored.
 */
public class OPatchSession implements IOPatchSession, Help, StdoutStatus
{
    public static final ApplySession APPLY = new ApplySession("apply", false);
    public static final ApplySession APPLYDEPLOY = new ApplySession("apply", false);
    public static final RollbackSession ROLLBACK = new RollbackSession("rollback", false);
    public static final RollbackSession ROLLBACKDEPLOY = new RollbackSession("rollback", false);
    public static final VersionSession VERSION = new VersionSession("version", true);
    public static final LsInventorySession LSINVENTORY = new LsInventorySession("lsinventory", true);
    public static final LsPatchesSession LSPATCHES = new LsPatchesSession("lspatches", true);
    public static final QuerySession QUERY = new QuerySession("query", true);
    public static final HelpSession FMW = new HelpSession();
    public static final UtilSession UTIL = new UtilSession("util", false);
    public static final PrereqSession PREREQ = new PrereqSession("prereq", true);
    /**
     * ENABLECAS and DISABLECAS share the OPatchSession class and are told apart only by reference
     * in process. The same holds for the pairs that share a name, such as APPLY and APPLYDEPLOY.
     */
    public static final OPatchSession ENABLECAS = new OPatchSession("enablecas", false);
    public static final OPatchSession DISABLECAS = new OPatchSession("disablecas", false);
    public static final CheckStabilitySession CHECKSTABILITY = new CheckStabilitySession("checkstability", true);
    public static final RestoreStabilitySession RESTORESTABILITY = new RestoreStabilitySession("restorestability", false);
    public static final CompareInventorySession COMPARE = new CompareInventorySession("compare", true);
    public static final UpdateSession UPDATE = new UpdateSession("update", false);

    /**
     * These fields are static, so every session of the process sees and changes the same restore
     * record.
     */
    private static PatchObject sessionPatchObject = null;
    private static PatchObject[] triggeredPatchObjects = new PatchObject[0];
    private static OPatchSession modifyingSession = null;
    // patch ID -> apply flag of every patchgen run of this process, in run order
    private static final Map<String, Boolean> patchgenRuns = new LinkedHashMap<String, Boolean>();
    // session ID -> patches whose plugin actions were restored, for restoreMake
    private static final Map<String, List<PatchObject>> restoredPatches = new LinkedHashMap<String, List<PatchObject>>();

    private final String name;
    protected boolean readOnly;

    protected OPatchSession(String name, boolean readOnly)
    {
        this.name = name;
        this.readOnly = readOnly;
    }

    public String getSessionName()
    {
        return name;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isOUIBased()
    {
        return true;
    }

    public boolean helpPresent()
    {
        return false;
    }

    public void displayHelp()
    {
        OLogger.println("No help is available for \"" + name + "\".");
    }

    /**
     * enablecas puts the content store jar found beside OPatch (EnvInfo.getCasJars) in
     * OPatch/jlib, where OPatch loads it from, loads it and builds the repository of the home;
     * disablecas takes it out. Other sessions without their own work: not supported here.
     */
    public void process(String oracleHomePath) throws Throwable
    {
        // This is a reference test, so any other plain OPatchSession instance falls through to the
        // exception below.
        if (this == ENABLECAS || this == DISABLECAS) {
            Path jlib = Files.createDirectories(WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOPatchHome(), "jlib"));
            // Both commands first delete the jars copied by an earlier enable, so stale jars never
            // sit beside new ones. For disablecas this deletion is the whole work.
            try (java.nio.file.DirectoryStream<Path> old = Files.newDirectoryStream(jlib, "content-store-external-*")) {
                for (Path jar : old) Files.delete(jar);
            }
            // The copies get the same prefix the deletion above matches, so the next enable or
            // disable finds them.
            if (this == ENABLECAS) {
                for (Path jar : new oracle.opatch.ops.EnvInfo().getCasJars())
                    Files.copy(jar, jlib.resolve("content-store-external-" + jar.getFileName()));
                // This runs after the copy because the jars are loaded from jlib.
                new oracle.opatch.opatchutil.CasClasspathLoader().loadCasJars();
                oracle.opatch.cas.CASFileServices cas = new oracle.opatch.cas.CASFileServices();
                cas.initialize(oracleHomePath);
                cas.build();
                cas.cleanup();
            }
            OLogger.println("CAS is " + (this == ENABLECAS ? "enabled" : "disabled") + " for this OPatch.");
            return;
        }
        throw new UnsupportedOperationException("This OPatch does not support the command \"" + name + "\".");
    }

    public String toString()
    {
        return name;
    }

    /** Output of a make run goes to the log file. */
    public void printStdout(SystemCall.ExecReturn ret)
    {
        OLogger.printlnOnLog(ret.getNormalMessage());
        if (!ret.getErrorMessage().equals("")) {
            OLogger.printlnOnLog(ret.getErrorMessage());
        }
    }

    public static String getVersion()
    {
        return new Version().getOPatchVersion();
    }

    /** The command name that "opatch <name> -help" accepts for the first argument. */
    public static String getSessionNameString(String arg)
    {
        // A null argument gives "", the same result as a help flag: no command is named.
        if (arg == null) {
            return "";
        }
        if (arg.equals("lsinv")) {
            return "lsinventory";
        }
        if (arg.equals("-help") || arg.equals("-h") || arg.equals("-fmw")) {
            return "";
        }
        // Main commands win over an OUSession method of the same name. Any other method name is
        // run as a util command.
        if (!Arrays.asList(OPatchVersionSpecific.AVAILABLE_MAIN_CMDS).contains(arg) && OUSession.checkMethod(arg)) {
            return "util";
        }
        return arg;
    }

    /**
     * Runs a session returned by CmdLineParser on OPatchEnv's Oracle Home. With -help the
     * session's help is shown; otherwise the OPatch header is printed (except for lspatches,
     * whose output is only the patch list) and the session does its work.
     */
    public static void process(IOPatchSession session, String[] args) throws Throwable
    {
        String oracleHomePath = OPatchEnv.getOracleHome();
        // For a session that does not extend OPatchSession, no session name is set and the help
        // check is skipped.
        OPatchSession s = (session instanceof OPatchSession) ? (OPatchSession) session : null;
        String utilOption = OPatchEnv.getUtilOption();

        if (s != null) {
            // For util with an option, the option is recorded as the session name instead of
            // "util".
            boolean util = (s == UTIL && utilOption != null && !utilOption.equals(""));
            OPatchEnv.setSessionName(util ? utilOption : s.getSessionName());
        }

        // Help returns before the header is printed and before any work starts.
        if (OPatchEnv.isHelp() && s != null && s.helpPresent()) {
            s.displayHelp();
            return;
        }

        if (!(session instanceof LsPatchesSession)) {
            OPatchEnv.printOPatchHeader();
        }

        if (session instanceof UtilSession) {
            // Util without an option shows its help instead of running.
            if (utilOption == null || utilOption.equals("")) {
                ((UtilSession) session).displayHelp();
            } else {
                ((UtilSession) session).process(oracleHomePath, utilOption);
            }
        } else if (session instanceof ApplySession) {
            ((ApplySession) session).process(OPatchEnv.getPatchloc(), oracleHomePath);
        } else {
            session.process(oracleHomePath);
        }
        // The session ended normally: back to the start step, so the exit code is the one set
        // explicitly (0 when none) and not the failure code of the last step entered.
        OPatchStateManagerFactory.getInstance().returnToNonChangeState();
    }

    public static void setSessionPatchObject(PatchObject po)
    {
        sessionPatchObject = po;
    }

    public static void setTriggeredPatchObjects(PatchObject[] pos)
    {
        // Null is stored as an empty array, so readers can loop over the field without a null
        // check.
        triggeredPatchObjects = (pos == null) ? new PatchObject[0] : pos;
    }

    /** Records that the given session has started to change the Oracle Home. */
    public static void setOracleHomeHasBeenModified(OPatchSession session)
    {
        modifyingSession = session;
    }

    public static boolean isOracleHomeHasBeenModified()
    {
        // Passing null to setOracleHomeHasBeenModified clears this mark again.
        return modifyingSession != null;
    }

    /** Runs the -sqlscript given on the command line, if any, on the -connectString databases. */
    public static void runCustomScript() throws RuntimeException
    {
        String script = OPatchEnv.getSqlScriptFilePath();
        if (OPatchEnv.isSqlScript() && script != null && !script.equals("")) {
            OPatchSessionHelper.runSqlScript(script, OPatchEnv.isSqlMigrate());
        }
    }

    /**
     * Runs the home's patchgen tool for a patch: "commit" normally, "recover" with restore. Homes
     * without patchgen get an empty command and nothing is run.
     */
    public static void runPatchgen(String oracleHomePath, String patchID, boolean apply, boolean restore)
        throws RuntimeException
    {
        // A skipped run is not recorded, so restorePatchgen never recovers it.
        if (OPatchEnv.isNoPatchgen()) {
            OLogger.printlnOnLog("Patchgen is skipped on request for patch " + patchID);
            return;
        }
        String cmd;
        try {
            cmd = OPatchSessionHelper.getPatchgenCommand(oracleHomePath, patchID, apply, restore);
        } catch (NoSuchMethodException e) {
            // The exception is wrapped because the method declares only RuntimeException.
            throw new RuntimeException(e.getMessage(), e);
        }
        // An empty command is neither run nor recorded.
        if (cmd.equals("")) {
            return;
        }
        SystemCall.ExecReturn ret = SystemCall.runPatchGen(cmd);
        OLogger.printlnOnLog(ret.getNormalMessage());
        if (!ret.isOK()) {
            throw new RuntimeException("Patchgen failed with code " + ret.getReturnCode() + ": "
                + ret.getErrorMessage());
        }
        // A run is recorded only after it succeeds, and only for commits. Recovers made by
        // restorePatchgen leave the map as it is. Putting an ID again keeps its first position in
        // run order.
        if (!restore) {
            patchgenRuns.put(patchID, Boolean.valueOf(apply));
        }
    }

    /** Recovers, latest first, every patchgen commit this process has made on the home. */
    public static void restorePatchgen(String oracleHomePath)
    {
        // The keys are copied into a list so they can be walked by index from the last one back.
        List<String> ids = new ArrayList<String>(patchgenRuns.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            String id = ids.get(i);
            try {
                runPatchgen(oracleHomePath, id, patchgenRuns.get(id).booleanValue(), true);
            } catch (RuntimeException e) {
                // A failed recover is logged and the remaining patches are still recovered.
                OLogger.printlnOnLog("Patchgen recover failed for patch " + id + ": " + e.getMessage());
            }
        }
        // The record is cleared even after failures, so a second call recovers nothing.
        patchgenRuns.clear();
    }

    /**
     * Copies the session's backup area back over the Oracle Home: the files backed up for restore
     * and the home inventory. For an apply session the inventory entry of the applied patch is
     * removed first.
     */
    public static void restoreSystemAndInventory(String oracleHomePath, String sessionID, boolean apply)
        throws RuntimeException
    {
        String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath, sessionID);
        Path backup = WrapperFactory.getNioServiceWrapper().getPath(backupDir);
        Path home = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
        // This check comes before any deletion, so a missing backup leaves the home untouched.
        if (!Files.isDirectory(backup)) {
            throw new RuntimeException("No backup to restore from for session " + sessionID + " at " + backupDir);
        }
        if (apply) {
            // The patch ID is the part before the first underscore: "12345_ab" gives "12345". With
            // no underscore, or one at index 0, the whole session ID is used.
            int cut = sessionID.indexOf('_');
            String patchID = (cut > 0) ? sessionID.substring(0, cut) : sessionID;
            Path entry = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getOneoffsLocation(oracleHomePath, patchID));
            Path saved = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getOneoffsLocation(backupDir, patchID));
            // The entry is deleted only when the backup holds none, that is, when the patch was
            // not in the home before the session. Otherwise the copy below overwrites it.
            if (Files.exists(entry) && !Files.exists(saved)) {
                SystemCall.deleteRecurse(oracleHomePath, sessionID, entry, true);
            }
        }
        OLogger.printlnOnLog("Restoring \"" + oracleHomePath + "\" from \"" + backupDir + "\"");
        // A true result means some files failed to copy.
        if (SystemCall.copyRecurseForRestore(backup, home, true, false)) {
            throw new RuntimeException("Some files could not be restored from " + backupDir);
        }
    }

    /**
     * Restores the plugin actions (those of opatchactions) of one patch from the session's
     * backup: the immediate ones, or with dynamic the delayed ones.
     */
    public static void restorePluginActions(String oracleHomePath, String sessionID, PatchObject po,
                                            boolean apply, boolean rollback, boolean dynamic)
        throws RuntimeException
    {
        // A patch is listed once per session, even when it is called for both its immediate and
        // its delayed actions, so restoreMake relinks it only once.
        List<PatchObject> list = restoredPatches.get(sessionID);
        if (list == null) {
            list = new ArrayList<PatchObject>();
            restoredPatches.put(sessionID, list);
        }
        if (!list.contains(po)) {
            list.add(po);
        }
        PatchAction[] actions = po.getPatchActions();
        for (int i = 0; i < actions.length; i++) {
            PatchAction pa = actions[i];
            // An action must be both an ordered plugin action and restorable. Its delayed flag
            // must also equal dynamic, so each call handles only one of the two groups.
            if (pa instanceof OrderedPatchAction && pa instanceof Restorable
                && pa.isExecutionDelayed() == dynamic) {
                ((Restorable) pa).restore(oracleHomePath, sessionID, apply, rollback, po.getCookedPatchID());
            }
        }
    }

    /** Relinks the patches whose actions were restored for this session. */
    public static void restoreMake(String oracleHomePath, String sessionID) throws RuntimeException
    {
        List<PatchObject> list = restoredPatches.get(sessionID);
        // When no actions were restored for this session, nothing is relinked.
        if (list == null || list.isEmpty()) {
            return;
        }
        // The throwaway session only receives the make output through printStdout.
        new OPatchSession("restore", false).runMake("restoreMake", oracleHomePath,
            list.toArray(new PatchObject[list.size()]));
    }

    /**
     * Runs the make actions of the given patches once each, in the home, in patch order. A failed
     * make stops the run.
     */
    protected void runMake(String caller, String oracleHomePath, PatchObject[] patchObjects)
        throws RuntimeException
    {
        // With -no_relink no make runs at all, not even the first one.
        if (OPatchEnv.isNolink()) {
            OLogger.printlnOnLog(caller + ": relink skipped on request (-no_relink)");
            return;
        }
        MakeAction[] makes = OPatchSessionHelper.getIncludedMakeActions(oracleHomePath, patchObjects);
        for (int i = 0; i < makes.length; i++) {
            MakeAction ma = makes[i];
            // For example, make file a.mk, target t and home /oh give "make -f a.mk t
            // ORACLE_HOME=/oh".
            String cmd = "make -f " + ma.getMakeFile() + " " + ma.getMakeTarget()
                + " ORACLE_HOME=" + oracleHomePath;
            // The change directory is relative to the home.
            String dir = oracleHomePath + File.separator + ma.getChangeDirectory();
            OLogger.printlnOnLog(caller + ": running \"" + cmd + "\" in " + dir);
            SystemCall.ExecReturn ret = SystemCall.runMake(this, cmd, dir);
            // Makes that already ran are not undone. The make actions after this one do not run.
            if (!ret.isOK()) {
                throw new RuntimeException("Make failed to invoke \"" + cmd + "\" in " + dir
                    + ", return code " + ret.getReturnCode() + ": " + ret.getErrorMessage());
            }
        }
    }

    /**
     * Each node named in -connectString must be the local node or one of the remote nodes the
     * patch is propagated to.
     */
    protected void validateConnectStringNodes(String localNode, String[] remoteNodes) throws RuntimeException
    {
        String[] dbNodes = OPatchEnv.getDBNodes();
        // Both the given local node and OPatchEnv's local node are accepted.
        List<String> known = new ArrayList<String>(Arrays.asList(remoteNodes));
        known.add(localNode);
        known.add(OPatchEnv.getLocalNode());
        for (int i = 0; i < dbNodes.length; i++) {
            // Null or empty names in -connectString are ignored.
            if (dbNodes[i] != null && !dbNodes[i].equals("") && !known.contains(dbNodes[i])) {
                throw new RuntimeException("The node \"" + dbNodes[i] + "\" given in -connectString is not"
                    + " a node of this Oracle Home.");
            }
        }
    }
}
