/*
 * Unpacks a clone archive into a new Oracle home and then runs the clone operation on it. The
 * archive is a jar that holds the home tree under entries prefixed "oracleHome", a
 * cloning.properties file and a clone_permissions file. runApplyCloneArchive drives one fixed
 * order: parse arguments, validate and prepare, extract the main jar and any numbered continuation
 * jars, run optional prerequisites, restore permissions, then re-parse the arguments with -clone
 * and run the clone. validate must come first, because it sets _oracleHomeFile, _archiveJar,
 * _tempDir and _props, which every later step reads. The static archive jar and temp directory are
 * released in runApplyCloneArchive's finally block.
 */
package oracle.sysman.nextgen.clone;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.utils.ACLPermissionUtil;
import com.oracle.cie.gdr.utils.POSIXPermissionUtil;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.impl.InstallerBase;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.nextgen.utils.ResponseFileReader;
import oracle.sysman.nextgen.wizard.helpers.DefaultNextGenProgressHandler;
import oracle.sysman.nextgen.wizard.silent.tasks.NextGenOperationAPIClient;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipcc.OipccPrereqApp;

/**
 * Single-instance installer entry point: main and callers get the one object through getInstance,
 * and the private constructor blocks direct creation.
 */
public class NextGenApplyCloneArchive extends InstallerBase {
    private static final Logger _logger = Logger.getLogger(NextGenApplyCloneArchive.class.getName());
    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static NextGenApplyCloneArchive _instance = null;

    private String _archiveLoc;
    private String _oracleHome;
    private String _oracleHomeName;
    private String _prereqConfigLoc;
    private String _entryPoint;
    private String _logLevel;
    private boolean _ignoreDiskWarning = false;
    private boolean _ignoreJavaVersion = false;
    private boolean _ignorePrereq = false;
    private boolean _debug = false;
    /**
     * Static, so the value parsed by initialize is shared by every use of the class; runPrereqs
     * passes it on and runApplyCloneArchive reads it to decide whether a prerequisite failure
     * stops the run.
     */
    private static boolean _detailedExitCodes = false;
    private File _oracleHomeFile;
    private File _prereqConfigFile;
    /**
     * Created in validate and deleted with its contents in runApplyCloneArchive's finally block;
     * loadProperties and runPermissions extract helper files into it.
     */
    private static File _tempDir;
    /**
     * Opened in validate and reused for the properties, the first extraction pass and the
     * permissions file; closed in runApplyCloneArchive's finally block.
     */
    private static JarHelper _archiveJar;
    /**
     * Filled by loadProperties from cloning.properties; validateFreeSpace reads ORACLE_HOME_SIZE
     * and validateJavaVersion reads JAVA_VERSION.
     */
    private Properties _props = new Properties();

    /**
     * Marks the installer run as an apply-clone-archive run in silent mode before any argument
     * parsing happens.
     */
    private NextGenApplyCloneArchive() {
        super("NextGen Apply Clone Archive");
        OiixInstallUtil.setOption("oracle.installer.applyCloneArchive");
        OiixInstallUtil.setOption("oracle.installer.silent");
        _logger.finest("Initializing the NextGenApplyCloneArchive class");
    }

    public static NextGenApplyCloneArchive getInstance() {
        if (_instance == null) {
            _instance = new NextGenApplyCloneArchive();
        }
        return _instance;
    }

    /**
     * The base class parses the arguments into the shared InputHandler inputs, which are then
     * copied into fields. The fields are copied even when parsing reports failure, and the caller
     * turns a false result into a CloneException.
     */
    public boolean initialize(String[] args) throws NextGenInstallerException {
        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_PARSING_ARGS");
        boolean success = super.initialize(args);
        initialize(InputHandler.getInputs());
        return success;
    }

    /**
     * String values stay null when the input is absent, and validate checks for that.
     * Boolean.parseBoolean returns true only for "true" in any case, so a missing or misspelled
     * flag counts as false.
     */
    private void initialize(Inputs in) throws NextGenInstallerException {
        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_INITIALIZE_VARIABLES");
        _oracleHome = in.getStringValue("ORACLE_HOME");
        _logger.fine("Setting oracle home to " + _oracleHome);

        _oracleHomeName = in.getStringValue("ORACLE_HOME_NAME");
        _logger.fine("Setting oracle home name to " + _oracleHomeName);

        _archiveLoc = in.getStringValue("oracle.installer.archiveLoc");
        _logger.fine("Setting archive location to " + _archiveLoc);

        String ignoreDiskWarningVal = in.getStringValue("oracle.installer.ignoreDiskWarning");
        _ignoreDiskWarning = Boolean.parseBoolean(ignoreDiskWarningVal);
        _logger.fine("Setting ignore disk warning to " + _ignoreDiskWarning);

        String ignoreJavaVersionVal = in.getStringValue("oracle.installer.ignoreJavaVersion");
        _ignoreJavaVersion = Boolean.parseBoolean(ignoreJavaVersionVal);
        _logger.fine("Setting ignore java version to " + _ignoreJavaVersion);

        String ignorePrereq = in.getStringValue("oracle.installer.ignorePreReq");
        _ignorePrereq = Boolean.parseBoolean(ignorePrereq);
        _logger.fine("Setting ignore prerequisites to " + _ignorePrereq);

        String detailedExitCodes = in.getStringValue("oracle.installer.detailedExitCodes");
        _detailedExitCodes = Boolean.parseBoolean(detailedExitCodes);
        _logger.fine("Setting detailed exit codes to " + _detailedExitCodes);

        String debug = in.getStringValue("oracle.installer.debug");
        _debug = Boolean.parseBoolean(debug);
        _logger.fine("Setting debug to " + _debug);

        _prereqConfigLoc = in.getStringValue("oracle.installer.prereqConfigLoc");
        _entryPoint = in.getStringValue("oracle.installer.entryPoint");
        _logLevel = in.getStringValue("oracle.installer.logLevel");

    }

    /**
     * Checks run in order, and each later step depends on the ones before it. loadProperties needs
     * _archiveJar and _tempDir, and the space and Java checks need the loaded _props. The home
     * directory is created before the free-space check, so getUsableSpace measures an existing
     * path.
     */
    private void validate() throws CloneException {

        if (_oracleHome == null) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ORACLEHOME_REQUIRED");
            throw new CloneException(msg);
        }

        _oracleHomeFile = new File(_oracleHome);
        if (!_oracleHomeFile.isAbsolute()) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ORACLEHOME_NOT_ABSOLUTE");
            throw new CloneException(msg);
        }

        // -1 means no inventory home is registered at this location. Any other index rejects the
        // target, and the name check below does the same for ORACLE_HOME_NAME when one is given.
        int homeIndex = NextGenInventoryUtil.getHomeIndexWithLocation(_oracleHome);
        if (homeIndex != -1) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ORACLEHOME_REGISTRED");
            throw new CloneException(msg);
        }
        if (!StringUtil.isNullOrEmpty(_oracleHomeName)) {
            homeIndex = NextGenInventoryUtil.getHomeIndexWithName(_oracleHomeName);
            if (homeIndex != -1) {
                String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ORACLEHOME_REGISTRED");
                throw new CloneException(msg);
            }
        }

        if (_archiveLoc == null) {
            throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ARCHIVELOC_SPECIFIED"));
        }

        // Case-insensitive, so "home.JAR" passes. extractOracleHome relies on this four-character
        // suffix when it builds the continuation names.
        if (!_archiveLoc.toLowerCase().endsWith(".jar")) {
            throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_JAR_EXTENSION"));
        }

        try {
            _archiveJar = new JarHelper(_archiveLoc);
        } catch (Exception e) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_ARCHIVELOC_LOADING",
                new String[] { e.getMessage() });
            throw new CloneException(msg);
        }

        try {
            // createDirectories also succeeds when the directory already exists, so an existing
            // unregistered directory is reused.
            Files.createDirectories(_oracleHomeFile.toPath());
        } catch (IOException e) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_CREATE_DIRECTORIES", new String[] { e.getMessage() });
            throw new CloneException(msg);
        }

        try {
            _tempDir = Files.createTempDirectory("oracleHome").toFile();
        } catch (IOException e) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_TEMP_DIRECTORY", new String[] { e.getMessage() });
            throw new CloneException(msg);
        }

        loadProperties();

        validateFreeSpace();
        validateJavaVersion();
    }

    /**
     * The first pass reads _archiveJar. Each later pass opens the next continuation jar, named
     * from the main archive's base name and a counter that starts at 2. For "/a/home.jar" it looks
     * for "/a/home_2.jar", then "/a/home_3.jar", and stops at the first number with no file.
     */
    private void extractOracleHome() throws CloneException {

        int index = 2;
        File nextFile = null;
        JarHelper helper = _archiveJar;
        File archive = new File(_archiveLoc);
        String baseName = archive.getName();
        // Extract the main archive, then any continuation archives named <base>_2.jar, <base>_3.jar, ...
        do {
            try {
                helper.open();
            } catch (Exception e) {
                String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_OPENING_ARCHIVE", new String[] { e.getMessage() });
                throw new CloneException(msg);
            }
            Collection<String> entries = helper.getEntries();
            for (String entry : entries) {
                // Only entries under the "oracleHome" prefix belong to the home. The prefix is cut
                // off, so "oracleHome/bin/x" lands at <home>/bin/x. resolveInOracleHome throws for
                // entries that would escape the home, and that becomes an extraction
                // CloneException.
                if (entry.startsWith("oracleHome")) {
                    JarEntry in = new JarEntry(entry);
                    try {
                        File out = resolveInOracleHome(entry.substring("oracleHome".length())).toFile();
                        helper.extract(in, out);
                    } catch (Exception e) {
                        String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_EXTRACTION", new String[] { e.getMessage() });
                        throw new CloneException(msg);
                    }
                }
            }
            helper.close();
            // Cleared so the loop ends unless a continuation jar is found below.
            helper = null;
            // Always built from the main archive's name, never from the previous continuation, so
            // the sequence is home_2, home_3 and so on, not home_2_3.
            String filename = baseName.substring(0, baseName.length() - 4);
            filename += "_" + index++ + ".jar";
            nextFile = new File(archive.getParent(), filename);
            if (nextFile != null && nextFile.exists()) {
                writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_LOADING_JAR", nextFile.getName());
                try {
                    helper = new JarHelper(nextFile);
                } catch (Exception e) {
                    throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_LOADING_JAR",
                        new String[] { e.getMessage() }));
                }
            }
        } while (helper != null);
        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_ORACLE_HOME_EXTRACTED", _oracleHomeFile.getAbsolutePath());
    }

    /**
     * getUsableSpace returns bytes, so ORACLE_HOME_SIZE is compared as a byte count. A negative
     * result is treated as unlimited space. Because the test uses <=, equal values also fail: size
     * 500 and usable 500 throws unless ignoreDiskWarning is set, in which case only a console
     * notice is written.
     */
    private void validateFreeSpace() throws CloneException {
        long sizeOracleHome = Long.parseLong(_props.get("ORACLE_HOME_SIZE").toString());
        long usableSpace = _oracleHomeFile.getUsableSpace();

        if (usableSpace < 0) {
            usableSpace = Long.MAX_VALUE;
        }

        String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_INFO_DISK_TO_EXTRACT", new String[] { String.valueOf(sizeOracleHome) });
        _logger.info(msg);
        OiiolTextLogger.writeMessageToConsole(msg);

        msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_INFO_DISK_USABLE", new String[] { String.valueOf(usableSpace) });
        _logger.info(msg);
        OiiolTextLogger.writeMessageToConsole(msg);
        
        if (usableSpace <= sizeOracleHome) {
            if (!_ignoreDiskWarning) {
                // Logs the current call stack at severe level before failing, so the log shows
                // where the check was reached.
                _logger.severe(StringUtil.getStackTrace(new Throwable()));
                throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_DISK_SPACE_INSUFFICIENT"));
            } else {
                writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_IGNORE_DISK_WARNING");
            }
        }

    }

    /**
     * Compares the running JVM's java.version against the archive's JAVA_VERSION after reducing
     * both with getVersionPrefix. A negative comparison means the runtime is older. That fails the
     * run unless ignoreJavaVersion is set, in which case only a warning is logged.
     */
    private void validateJavaVersion() throws CloneException {
        String javaVersion = VersionHelper.getVersionPrefix(System.getProperty("java.version"));
        String supportedJavaVersion = VersionHelper.getVersionPrefix(_props.getProperty("JAVA_VERSION"));

        if (VersionHelper.compare(javaVersion, supportedJavaVersion, 2) < 0) {
            if (!_ignoreJavaVersion) {
                _logger.severe(StringUtil.getStackTrace(new Throwable()));
                String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_INCOMPATIBLE_JAVA");
                throw new CloneException(msg);
            }
            _logger.warning("Incompatible java versions. Java version must be equal or higher than " + supportedJavaVersion + " and it is "
                + javaVersion);
        }
    }

    /**
     * Copies cloning.properties out of the archive into the temp directory and loads it from
     * there. The finally block deletes the temporary copy whether loading succeeds or not, and any
     * failure is wrapped in a CloneException.
     */
    private void loadProperties() throws CloneException {
        JarEntry entryProps = new JarEntry("cloning.properties");
        File tmpProps = new File(_tempDir, "cloning.properties");
        try {
            _archiveJar.extract(entryProps, tmpProps);

            try (InputStream input = new FileInputStream(tmpProps)) {
                _props.load(input);
            }
        } catch (Exception e) {
            throw new CloneException(e);
        } finally {
            Delete.delete(tmpProps);
        }
    }

    /**
     * Each line of clone_permissions has the form "<permission>###<path relative to home>". A
     * file's permissions are rewritten only when its current value could be read, is non-empty and
     * differs from the recorded one. Any error, including a line without "###", stops the step
     * with a CloneException. The success messages are printed here, before executeClone runs.
     */
    private void runPermissions() throws CloneException {
        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_START_PERMISSIONS_CHECK");
        BufferedReader in = null;
        try {
            _archiveJar.open();
            JarEntry entry = new JarEntry("clone_permissions");
            File tmp = new File(_tempDir, "clone_permissions");
            _archiveJar.extract(entry, tmp);
            in = new BufferedReader(new InputStreamReader(new FileInputStream(tmp), StandardCharsets.UTF_8));

            String line;
            HashMap<String, Boolean> principals = new HashMap<String, Boolean>();
            while ((line = in.readLine()) != null) {
                String permission = line.split("###")[0];
                String fileEntry = line.split("###")[1];
                // Runs the permissions file's paths through the same containment check used during
                // extraction.
                Path loc = resolveInOracleHome(fileEntry);

                String curr_permission = "";
                if (OiixPlatform.isWindows()) {
                    // On Windows the principal is the text before the first ':' of the recorded
                    // permission.
                    String principal = permission.split(":")[0].trim();

                    boolean isPrincipal = false;
                    // Caches each principal lookup, so ACLPermissionUtil.isPrincipalFound runs
                    // once per distinct principal. An empty principal is never looked up and stays
                    // false.
                    if (principals.containsKey(principal)) {
                        isPrincipal = principals.get(principal);
                    } else if (!StringUtil.isNullOrEmpty(principal)) {
                        isPrincipal = ACLPermissionUtil.isPrincipalFound(principal);
                        principals.put(principal, isPrincipal);
                    }

                    // For an unknown or empty principal curr_permission stays empty, and the
                    // emptiness check below skips the line.
                    if (isPrincipal) {
                        curr_permission = ACLPermissionUtil.getPermissionsForPrincipal(loc, principal);
                    }
                } else {
                    curr_permission = POSIXPermissionUtil.getPermissions(loc.toFile());
                }

                if (!StringUtil.isNullOrEmpty(curr_permission) && !curr_permission.equals(permission)) {
                    String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_INFO_PERMISSIONS_INCORRECT", new String[] { permission,
                        curr_permission, loc.toFile().getAbsolutePath() });
                    if (OiixPlatform.isWindows()) {
                        // Skip reapplying when the existing permissions already contain the required ones.
                        if (!ACLPermissionUtil.isPermissionsAinPermissionsB(permission, curr_permission)) {
                            ACLPermissionUtil.setPermissions(loc, permission);
                            _logger.finest(msg);
                        }
                    } else {
                        POSIXPermissionUtil.setPermissions(loc, permission);
                    }
                }
            }
        } catch (Exception e) {
            throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_EXTRACTING_PERMISSIONS",
                new String[] { e.getMessage() }));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    _logger.warning("Permissions file could not be closed. " + e.getMessage());
                }
            }
        }

        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_FINISH_PERMISSIONS_CHECK");
        writeToConsole("S_APPLY_CLONE_ARCHIVE_INFO_ARCHIVE_APPLIED_SUCCESSFULLY", _oracleHomeFile.getAbsolutePath());
    }

    /**
     * Returns 0 and skips the step unless both prereqConfigLoc and entryPoint were given. A
     * relative config path is resolved against the new home, so "cfg/prereq.xml" becomes
     * <home>/cfg/prereq.xml. That is why this step must run after extraction.
     */
    private int runPrereqs() throws CloneException {

        if (StringUtil.isNullOrEmpty(_prereqConfigLoc) || StringUtil.isNullOrEmpty(_entryPoint)) {
            return 0;
        }

        _prereqConfigFile = new File(_prereqConfigLoc);

        if (!_prereqConfigFile.isAbsolute()) {
            _prereqConfigFile = new File(_oracleHomeFile, _prereqConfigLoc);
        }

        if (!_prereqConfigFile.exists()) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_PREREQ_FILE_MISSING");
            OiiolTextLogger.writeMessageToConsole(msg);
            throw new CloneException(msg);
        }

        // Resets the shared inputs before another application parses its own argument list, as
        // executeClone also does.
        InputHandler.reset();

        // Forwards silent mode plus the run's detailedExitCodes, debug and logLevel settings to
        // the prerequisite application.
        ArrayList<String> args = new ArrayList<String>();
        args.add("-prereqConfigLoc");
        args.add(_prereqConfigFile.getAbsolutePath());
        args.add("-entryPoint");
        args.add(_entryPoint);
        args.add("-silent");

        if (_detailedExitCodes) {
            args.add("-detailedExitCodes");
        }

        if (_debug) {
            args.add("-debug");
        }

        if (!StringUtil.isNullOrEmpty(_logLevel)) {
            args.add("-logLevel");
            args.add(_logLevel);
        }

        OipccPrereqApp prereqApp = new OipccPrereqApp("NextGenApplyCloneArchive");

        try {
            prereqApp.initialize(args.toArray(new String[0]));
        } catch (NextGenInstallerException e) {
            String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_PREREQ_INITIALIZE",
                new String[] { e.getMessage() });
            OiiolTextLogger.writeMessageToConsole(msg);
            throw new CloneException(msg);
        }

        prereqApp.executePrereqs();
        // The exit code is judged by runApplyCloneArchive, not here.
        return prereqApp.getExitCode();
    }

    /**
     * Removes the options that only this class uses and appends -clone. -archiveLoc is dropped
     * with its value. -applyCloneArchive, -ignoreDiskWarning and -ignoreJavaVersion are dropped,
     * along with a following "true" or "false" if one is present. For example,
     * ["-applyCloneArchive", "-archiveLoc", "/a/h.jar", "-oracleHome", "/u/h",
     * "-ignoreDiskWarning", "true"] becomes ["-oracleHome", "/u/h", "-clone"]. All other arguments
     * pass through in order.
     */
    private static String[] getCloneArguments(String[] args) {

        ArrayList<String> argsForCloning = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].charAt(0) == '-') {
                if (args[i].equalsIgnoreCase("-archiveLoc")) {
                    i++;
                    continue;
                } else if (args[i].equalsIgnoreCase("-applyCloneArchive") || args[i].equalsIgnoreCase("-ignoreDiskWarning")
                    || args[i].equalsIgnoreCase("-ignoreJavaVersion")) {
                    if (i + 1 < args.length
                        && ("true".equalsIgnoreCase(args[i + 1]) || "false".equalsIgnoreCase(args[i + 1]))) {
                        i++;
                    }
                    continue;
                }
            }
            argsForCloning.add(args[i]);
        }

        argsForCloning.add("-clone");

        return argsForCloning.toArray(new String[0]);
    }

    /**
     * Resets the shared inputs, then parses the filtered arguments with -clone added. On success
     * it reads the response file, registers the nginst message bundles and runs the operation
     * through NextGenOperationAPIClient with a progress handler. On failure it logs every parser
     * error and throws.
     */
    private void executeClone(String[] args) throws NextGenInstallerException, InputHandlerException, CloneException {

        InputHandler.reset();

        String[] cloneArgs = getCloneArguments(args);

        // Associate variables.xml with clone files
        File varsDir = new File(_oracleHomeFile, "inventory/variables");
        // When the extracted home has inventory/variables, every .xml file there is listed in
        // variables.xml.location as absolute paths, each followed by a comma, for example
        // "/u/h/inventory/variables/a.xml,/u/h/inventory/variables/b.xml,". When the directory is
        // absent the property is left untouched.
        if (varsDir.exists()) {
            StringBuilder distVars = new StringBuilder();
            for (File file : varsDir.listFiles()) {
                if (file.getName().endsWith(".xml")) {
                    distVars.append(file.getAbsolutePath());
                    distVars.append(",");
                }
            }
            System.setProperty("variables.xml.location", distVars.toString());
        }

        // Parse response file and execute clone
        if (InputHandler.getInputs().parseCommandLineArgs(cloneArgs)) {
            ResponseFileReader.readResponseFile();
            ResourceBundleManager.manageBundles("nginst", new String[] { "resources/nginst/nginst_messages" });
            OiifrProgressActionListener listener = new DefaultNextGenProgressHandler();
            NextGenOperationAPIClient client = new NextGenOperationAPIClient(listener);
            client.execute(null);
        } else {
            for (Object errorMsg : InputHandler.getInputs().getErrorMessages()) {
                _logger.severe((String) errorMsg);
            }
            throw new CloneException(OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_PARSE_COMMAND_LINE"));
        }
    }

    /**
     * Both paths are made absolute and normalized before the comparison, so ".." segments are
     * resolved first. Path.startsWith compares whole name elements, so "/u/home2/x" is not inside
     * "/u/home", and "../etc/x" is rejected. A leading "/" in relative is still joined under the
     * home.
     */
    private Path resolveInOracleHome(String relative) throws IOException {
        Path base = _oracleHomeFile.toPath().toAbsolutePath().normalize();
        Path target = new File(_oracleHomeFile, relative).toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Path " + relative + " resolves outside of " + base);
        }
        return target;
    }

    /**
     * Looks up the resource key with its arguments, then sends the same text to the log at info
     * level and to the console.
     */
    private void writeToConsole(String key, Object... args) {
        String msg = OiixResourceBundle.getString(key, args);
        _logger.info(msg);
        OiiolTextLogger.writeMessageToConsole(msg);
    }

    /**
     * Exits with 0 on success or -1 after any failure, as returned by runApplyCloneArchive.
     */
    public static void main(String[] args) {
        NextGenApplyCloneArchive unpacker = getInstance();
        int exitCode = unpacker.runApplyCloneArchive(args);
        System.exit(exitCode);
    }

    /**
     * Any exception from a step ends the run: its message is logged and printed, and -1 is
     * returned. The finally block closes the archive jar and deletes the temp directory on both
     * success and failure. The null checks cover failures that happen before validate creates
     * them.
     */
    public int runApplyCloneArchive(String[] args) {
        int exitCode = 0;

        try {
            // A logging setup failure is ignored, so the run continues.
            OUILogManagerFactory.getInstance().setupLogging("NextGenApplyCloneArchive");
        } catch (Exception e) {
            // do nothing, unable to set up the logging
        }

        try {
            if (!initialize(args)) {
                String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_SEVERE_FAIL_PARSING");
                throw new CloneException(msg);
            }

            validate();

            extractOracleHome();

            int prereqExitCode = runPrereqs();

            // A prerequisite failure stops the run only when the code is non-zero, ignorePrereq is
            // off, detailed exit codes are on, and the code is not 2. With detailed codes on, code
            // 1 stops the run; with them off, code 1 continues. Code 2 always continues.
            if (prereqExitCode != 0 && !_ignorePrereq && _detailedExitCodes && prereqExitCode != 2) {
                String msg = OiixResourceBundle.getString("S_APPLY_CLONE_ARCHIVE_EXCEPTION_EXECUTE_PREREQS");
                throw new CloneException(msg);
            }

            runPermissions();

            executeClone(args);

        } catch (Exception e) {
            _logger.severe(e.getMessage());
            OiiolTextLogger.writeMessageToConsole(e.getMessage());
            exitCode = -1;
        } finally {
            if (_archiveJar != null) {
                _archiveJar.close();
            }
            if (_tempDir != null) {
                Delete.delete(_tempDir);
            }
        }
        return exitCode;
    }
}
