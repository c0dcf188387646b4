package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.controller.CommandExecutionThread;
import com.oracle.glcm.patch.auto.db.integration.controller.ExecutionCommand;
import com.oracle.glcm.patch.auto.db.integration.controller.ParallelExecution;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBService;
import dbmodel.db_crs.DBServiceNode;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseFactory;
import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.RemoteNodes;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.oii.oiii.OiiiVersion;

public class DBPatchingUtil {

    private static final Logger _log = Logger.getLogger(DBPatchingUtil.class.getName());
    /**
     * Length of the "ORACLE_SID=" prefix that getInstNameUsingCommand skips.
     */
    private static final int INT_ELEVEN = 11;

    private static final String PATCH_STORAGE_DIRECTORY = ".patch_storage";

    /**
     * Create a new file on the server.
     *
     * @param filePath
     * @param fileOwner
     * @param credential
     */
    public static boolean createNewFile(String filePath, String fileOwner, Credential credential) {
        //file exists
        if (new File(filePath).exists()) {
            return true;
        }
        // touch runs as fileOwner, so a newly created file belongs to that user.
        String newFileCmd = "touch " + filePath;
        GISystemCall.ExecReturn er = GISystemCall.process(newFileCmd, fileOwner, credential);
        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }

    /**
     * Merge two different files and keep the unique content. The result is stored in file2
     *
     * @param file1 the path of file 1
     * @param file2 the path of file 2
     */
    public static void mergeFiles(String file1, String file2) {
        // A HashSet drops duplicate lines but also loses their order. file2 is rewritten in
        // arbitrary order, and nothing is written when file2 is null or empty.
        Set<String> uniqueRecords = new HashSet<>();
        if (!StringUtil.isNullOrEmpty(file1)) {
            File sourceFile = new File(file1);
            if (sourceFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file1))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        uniqueRecords.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!StringUtil.isNullOrEmpty(file2)) {
            File destnFile = new File(file2);
            if (destnFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file2))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        uniqueRecords.add(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Rewrite file2 with the merged content
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file2))) {
                for (String record : uniqueRecords) {
                    writer.write(record);
                    writer.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * make a copy of cookie file
     *
     * @param scpCmd
     * @param fileOwner
     * @param credential
     */
    public static boolean scpCookieFile(String scpCmd, String fileOwner, Credential credential) {
        GISystemCall.ExecReturn ret = GISystemCall.process(scpCmd, fileOwner, credential);
        if (!ret.isOK()) {
            _log.log(Level.WARNING, ret.getErrorMessage());
        }
        return ret.isOK();
    }

    public static void setDirPerm(String filePath, String fileOwner, Credential credential, String permission) {
        File patchStorage = new File(filePath);
        GISystemCall.ExecReturn ret = null;
        _log.log(Level.INFO, "Set the permission of the file " + filePath + " to " + permission);
        //create the dir
        if (!patchStorage.exists()) {
            // "mkdir -p -m" applies the mode only to the last directory; parent directories get
            // the default mode.
            ret = GISystemCall.process("mkdir -p -m  " + permission + " " + patchStorage.getAbsolutePath(), fileOwner, credential);
        } else { //chmod
            // chmod is not recursive, so only this path changes.
            ret = GISystemCall.process("chmod " + permission + " " + patchStorage.getAbsolutePath(), fileOwner, credential);
        }
        if (!ret.isOK()) {
            _log.log(Level.WARNING, ret.getErrorMessage());
        }
    }

    /**
     *
     * @param filePath
     * @param fileOwner
     * @param credential
     * @param content
     * @return boolean
     * @throws IOException
     */
    public static boolean writeContentToFile(String filePath, String fileOwner, Credential credential, String content) throws IOException {
        return writeContentToFile(filePath, fileOwner, credential, content, false, false);
    }

    /**
     * Write content to the file per order, appending options, newline options.
     *
     * @param filePath
     * @param fileOwner
     * @param credential
     * @param content
     * @param append
     * @param newLine
     * @return boolean
     * @throws IOException
     */
    public static boolean writeContentToFile(String filePath, String fileOwner, Credential credential, String content, boolean append, boolean newLine) throws IOException {
        // Returns false only when the file could not be created. Write errors propagate as
        // IOException, and the write itself is done by the JVM user, not by fileOwner.
        boolean createFile = createNewFile(filePath, fileOwner, credential);
        //createFile = false if the file creation failed
        if (createFile) {
            createFile = false;
            writeContent(new File(filePath), content, append, newLine);
            createFile = true;
        }
        return createFile;
    }

    /**
     * The newline is written before the content, so appending puts content on a fresh line and no
     * trailing newline is added. FileWriter uses the platform default charset.
     */
    public static void writeContent(File file, String content, boolean append, boolean newLine) throws IOException {
        BufferedWriter output = new BufferedWriter(new FileWriter(file, append));
        if (newLine) {
            output.newLine();
        }
        output.write(content);
        output.close();
    }

    /**
     * create all parental folders of a file
     *
     * @param dirPath
     * @param fileOwner
     * @param credential
     */
    public static boolean mkdirs(String dirPath, String fileOwner, Credential credential) {
        //path exists , directly return
        if (new File(dirPath).exists()) {
            return true;
        }
        // Mode 775 applies only to the last directory. An existing path returns true with its mode
        // unchanged.
        String mkdirCmd = "mkdir -p  -m 775 " + dirPath;
        GISystemCall.ExecReturn er = GISystemCall.process(mkdirCmd, fileOwner, credential);
        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }

    /**
     * running the database status command inside the given oracle home to find the database is running or not.
     *
     * @param oracleHomePath - location of the oracle home in which database is running.
     * @param username - Owner of the of the oracle home.
     * @param password - password of the owner of OH.
     * @param nodeName - Node name for which database status to be found out.
     * @return - returns true if database is running, false otherwise.
     */
    public static boolean isDatabaseUp(String oracleHomePath, String username, byte[] password, String nodeName) {

        boolean isUp = false;

        String tempHomePath = PatchPlanUtils.removeFileSeperatorAtEnd(oracleHomePath);
        // creating the file location using the home (path of home , file seperator , filename).
        String stfile = tempHomePath + File.separator + DBCommonPatchingConstants.HOME_STATUS_FILE;

        File statf = new File(stfile);

        // Removes any status file from an earlier run before the command writes a new one.
        if (statf.exists()) {
            statf.delete();
        }

        // creating the database status command using the home and database home status command.
        String srvctlCmd = tempHomePath + File.separator + DBCommonPatchingConstants.HOME_STATUS_COMMAND;

        // "-n" is passed only for a non-null, non-empty node name.
        if (nodeName != null && !nodeName.equals("")) {
            srvctlCmd += " -o " + tempHomePath + " -s " + stfile + " -n " + nodeName;
        } else {
            srvctlCmd += " -o " + tempHomePath + " -s " + stfile;
        }

        //adding oracle home to the environment.
        String env = "ORACLE_HOME=" + tempHomePath;
        // The assignment prefix sets ORACLE_HOME for this one shell command only.
        srvctlCmd = env + " " + srvctlCmd;

        // Running the database status command.
        GISystemCall.ExecReturn rt = GISystemCall.process(GISystemCall.formatSHCommand(srvctlCmd, true), username, password);
        // if the command succeeded and printed output, the database is up
        if (rt.isOK() && !rt.getNormalMessage().equals("")) {
            isUp = true;
        }
        _log.info("Is database up in " + tempHomePath + ", Node=" + nodeName + "=" + isUp);

        return isUp;
    }

    /**
     * Fetch the SIHA data by running the database status command inside the given oracle home to find the database is
     * running or not.
     *
     * @param oracleHome - location of the oracle home in which database is running.
     * @param dbname - name of the database.
     * @param user - Owner of the of the oracle home.
     * @param patchTarget - Patch target.
     * @param version - Database version.
     * @return - returns true if database is running, false otherwise.
     */
    public static boolean isDBUpOnSIHA(String oracleHome, String dbname, String user, PatchTarget patchTarget, String version) {
        boolean up = false;
        StringBuffer command = new StringBuffer("");
        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.DATABASE_STATUS_COMMAND);
        // A null version falls through to the 12.1-and-later syntax "-db". Releases before 12.1
        // use "-d".
        if (version != null && !isDBVersionTweleveOrLater(version)) {
            command.append(" -d ").append(dbname);
        } else {
            command.append(" -db ").append(dbname);
        }
        GISystemCall.ExecReturn rt = GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                patchTarget.getHost().getPassword());
        if (rt.isOK()) {
            // Requires the phrase after position 0. Output that begins with "is running" counts as
            // down.
            int index = rt.getNormalMessage().indexOf("is running");
            if (index > 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }
        _log.info("SIDB " + dbname + " status=" + up);
        return up;
    }

    /**
     * check if the RAC one database is up on the node specified.
     *
     * @param oracleHome - location of the oracle home in which database is running.
     * @param dbname - name of the database.
     * @param nodename - node on which database is up.
     * @param user - Owner of the of the oracle home.
     * @param patchTarget - The target to be patched.
     * @param version - version of the dabase.
     * @return - return true if the database is up on the specified node.
     */
    public static boolean isRACOneDBUp(String oracleHome, String dbname, String nodename, String user, PatchTarget patchTarget, String version) {
        boolean up = false;
        StringBuffer command = new StringBuffer("");
        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.DATABASE_STATUS_COMMAND);
        if (version != null && !isDBVersionTweleveOrLater(version)) {
            command.append(" -d ").append(dbname);
        } else {
            command.append(" -db ").append(dbname);
        }
        GISystemCall.ExecReturn rt = GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                patchTarget.getHost().getPassword());
        if (rt.isOK()) {
            int index = rt.getNormalMessage().indexOf("is running");
            // Both the phrase and the node name must appear after the first character. The node
            // name is matched as a plain substring anywhere in the output.
            int indexnode = rt.getNormalMessage().indexOf(nodename);
            if (index > 0 && indexnode > 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }
        _log.info("RACOne DB " + dbname + " status=" + up);
        return up;

    }

    /**
     * getSIDBNameFromInstancename
     *
     * @param instancename
     * @param target
     * @return dbname
     */
    public static String getSIDBNameFromInstancename(String instancename, PatchTarget target) {
        String dbName = null;
        SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
        for (BaseClass b : instance.getEntities()) {
            if (b instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase) b;
                // Matches the host ignoring case, and the home path and instance name exactly.
                // With no break, the last matching entry in the graph wins.
                if (target.getHost().getHost().equalsIgnoreCase(sidb.getHost().getHostName())) {
                    if (target.getHome(true).getLocation().equals(sidb.getRuns_from().getPath())) {
                        if (sidb.getInstanceName().equals(instancename)) {
                            dbName = sidb.getDatabaseName();
                        }
                    }
                }
            }
        }
        _log.info("SI Database name : " + dbName);
        return dbName;
    }

    /**
     * getSIDBInstancename
     *
     * @param target
     * @return instancename
     */
    public static String getSIDBInstancename(PatchTarget target) {
        String instName = null;
        SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
        for (BaseClass b : instance.getEntities()) {
            if (b instanceof SIDatabase) {
                SIDatabase sidb = (SIDatabase) b;
                if (target.getHost().getHost().equalsIgnoreCase(sidb.getHost().getHostName())) {
                    if (target.getHome(true).getLocation().equals(sidb.getRuns_from().getPath())) {
                        // If several single-instance databases run from this home on the host, the
                        // last one in the graph is returned.
                        instName = sidb.getInstanceName();
                    }
                }
            }
        }
        _log.info("SIDB instance name : " + instName);
        return instName;
    }

    /**
     * getRACDBNameFromInstancename
     *
     * @param instancename
     * @param target
     * @return dbname
     */
    public static String getRACDBNameFromInstancename(String instancename, PatchTarget target) {
        String dbName = null;
        SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
        for (BaseClass b : instance.getEntities()) {
            if (b instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase) b;
                List<RACDBInstance> insts = racDB.getDbInstances();
                for (RACDBInstance inst : insts) {
                    // Matches only on host and instance name; the home is not considered. The last
                    // match wins.
                    if (target.getHost().getHost().equalsIgnoreCase(inst.getHost().getHostName())) {
                        if (inst.getInstanceName().equals(instancename)) {
                            dbName = inst.getDbRAC().getDatabaseName();
                        }
                    }
                }
            }
        }
        _log.info("RAC DB name : " + dbName);
        return dbName;
    }

    /**
     * check if the database is a rac one database or not from graph.
     *
     * @param dbname - database name.
     * @return - true if the database is one database.
     */
    public static boolean isRACOneDB(String dbname) {
        boolean isRACOneDB = false;
        SystemInstance si = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
        for (BaseClass b : si.getEntities()) {
            if (b instanceof RACDatabase) {
                RACDatabase rdb = (RACDatabase) b;
                if (rdb.getDatabaseName().equals(dbname)) {
                    // Only the database type string "racone" counts. The first RAC database with
                    // this name decides the result.
                    if ("racone".equals(rdb.getDatabaseType())) {
                        isRACOneDB = true;
                        break;
                    }
                }
            }
        }
        _log.info("Is rac one DB=" + isRACOneDB);
        return isRACOneDB;
    }

    /**
     * Whether the RAC DB instance is up on the node specified
     *
     * @param oracleHome - location of the oracle home in which database is running.
     * @param dbname - name of the database.
     * @param nodename - node on which the instance is running
     * @param user - Owner of the of the oracle home.
     * @param patchTarget - The target to be patched.
     * @param version - version of the dabase.
     * @return - return true if the instance is up on the specified node.
     */
    public static boolean isDBInstanceUp(String oracleHome, String dbname, String nodename, String user, PatchTarget patchTarget, String version) {

        boolean up = false;
        StringBuffer command = new StringBuffer("");
        command.append("ORACLE_HOME=").append(oracleHome);
        command.append(" ").append(oracleHome);
        command.append(File.separator).append(DBCommonPatchingConstants.INSTANCE_STATUS_COMMAND);
        // Releases before 12.1 take "-d/-n", and 12.1 and later, or a null version, take
        // "-db/-node".
        if (version != null && !isDBVersionTweleveOrLater(version)) {
            command.append(" -d ").append(dbname);
            command.append(" -n ").append(nodename);
        } else {
            command.append(" -db ").append(dbname);
            command.append(" -node ").append(nodename);
        }
        GISystemCall.ExecReturn rt = GISystemCall.process(GISystemCall.formatSHCommand(command.toString(), true), user,
                patchTarget.getHost().getPassword());
        if (rt.isOK()) {
            // The instance counts as up whenever the command succeeds and "not running" is absent,
            // including when the output is empty. A failed command counts as down.
            int index = rt.getNormalMessage().indexOf("not running");
            if (index < 0) {
                up = true;
            }
        } else {
            if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
                _log.log(Level.WARNING, "ERROR : " + rt.getErrorMessage());
            } else {
                _log.log(Level.WARNING, "ERROR : " + rt.getNormalMessage());
            }
        }
        _log.info("RAC DB " + dbname + " status=" + up);
        return up;
    }

    /**
     * Fetching the Database instance name.
     *
     * @param command from cookie file
     * @return instName - Oracle SID
     */
    public static String getInstNameUsingCommand(String command) {
        int start = command.indexOf("ORACLE_SID");
        int end = 0;
        String instName = null;
        if (start >= 0) {
            end = command.indexOf(" ", start + INT_ELEVEN);
            if (end < 0) {
                end = command.length();
            }
            // Skips the 11 characters of "ORACLE_SID=" (INT_ELEVEN) and reads up to the next
            // space, or to the end of the string. For example, "ORACLE_SID=orcl1 sqlplus" gives
            // start 0, end 16 and the name "orcl1". Returns null when "ORACLE_SID" does not occur.
            instName = command.substring(start + 11, end);
        }
        return instName;
    }

    /**
     * Fetch the Database name using instance name
     *
     * @param localNodeInstancesMap
     * @param instName
     * @return String - database name
     */
    public static String getDbNameUsingInstName(HashMap<String, String> localNodeInstancesMap, String instName) {
        // Looks up a key by its value. Returns "" rather than null when the name is not found. If
        // several databases map to the same instance name, the HashMap iteration order decides
        // which one is returned.
        String dbname = "";
        if (localNodeInstancesMap != null) {
            Set<Map.Entry<String, String>> set = localNodeInstancesMap.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry me = (Map.Entry) iterator.next();
                if (me != null && me.getValue() != null) {
                    if (me.getValue().equals(instName)) {
                        dbname = (String) me.getKey();
                        break;
                    }
                }
            }
        }
        _log.info("DB name using instance name is =" + dbname);
        return dbname;
    }

    /**
     * Checks if a service of a RAC database in the home is configured on the given host.
     *
     * @param home
     * @param host
     * @return boolean - Service is configured for PDB, if true.
     */
    public static boolean isServiceConfiguredForPDB(String home, String host) {
        boolean configured = false;
        try {
            ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
            for (RACDatabase racDB : racDBs) {
                // Compares home paths as exact strings, so a trailing separator makes them differ.
                // Any exception while reading the graph yields false.
                if (racDB.getOracleHome().equals(home)) {
                    List<DBService> services = racDB.getServices();
                    for (DBService service : services) {
                        List<DBServiceNode> configuredNodes = service.getConfiguredNodes();
                        for (DBServiceNode serviceNode : configuredNodes) {
                            if (serviceNode.getHostName().equalsIgnoreCase(host)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            _log.info("Unable to identify if service is configured for PDB on home " + home);
            configured = false;
        }

        return configured;
    }

    /**
     * check if the OS is AIX
     *
     * @return true if the OS is AIX
     */
    public static boolean isAIXPlatform() {
        String osname = getOsName();
        // Compares the whole os.name with "AIX", ignoring case.
        if (osname.equalsIgnoreCase("AIX")) {
            return true;
        }
        return false;
    }

    /**
     * Get OS name from system property
     *
     * @return - OS for the system
     */
    public static String getOsName() {
        return System.getProperty("os.name", "");
    }

    /**
     * validate from the execute statement to check if the rsyncFound.
     *
     * @param ret - ExecReturn istance
     * @return boolean
     */
    public static boolean rsyncFound(GISystemCall.ExecReturn ret) {
        String osname = getOsName();
        if (!ret.isOK()) {
            _log.info("Unable to check rysnc version.");
            return false;
        }

        String output = ret.getNormalMessage();
        String error = ret.getErrorMessage();

        _log.info("Output of 'rsync --version' commmand is :\n" + output);
        _log.info("Error message is : " + error);

        // rsync counts as found only when the command succeeded and stdout is not blank.
        if (StringUtil.isNullOrEmpty(output, true)) {
            _log.info("No rsync found.");
            return false;
        }

        return true;
    }

    /**
     *
     * @param home
     * @return LIBPATH
     */
    public static String getLibPathEnv(String home) {
        String ld_lib_path = "";
        String current_path = "";
        if (isAIXPlatform()) {
            current_path = OUIDriver.getEnv("LIBPATH");
            _log.info("Current LIBPATH is " + current_path);
            // Prepends home/lib and home/srvm/lib to the current value; AIX uses LIBPATH instead.
            // For example, home /u01/db gives "LD_LIBRARY_PATH=/u01/db/lib:/u01/db/srvm/lib:"
            // followed by the current value, so an empty current value leaves a trailing ':'.
            ld_lib_path = "LIBPATH=" + home + "/lib:" + home + "/srvm/lib:" + current_path;
        } else {
            current_path = OUIDriver.getEnv("LD_LIBRARY_PATH");
            _log.info("Current LD_LIBRARY_PATH is " + current_path);
            ld_lib_path = "LD_LIBRARY_PATH=" + home + "/lib:" + home + "/srvm/lib:" + current_path;
        }
        return ld_lib_path;
    }

    /**
     * Function to compare version.
     *
     * @param versionToCompare - String
     * @param baseVersion - String
     * @return boolean
     */
    public static boolean isVersionEqalOrlater(String versionToCompare, String baseVersion) {
        OiiiVersion baseVersionObj = new OiiiVersion(baseVersion);
        OiiiVersion versionToCompareObj = new OiiiVersion(versionToCompare);
        _log.finest("Comparing version " + versionToCompare + " with base version " + baseVersion);
        // Compares with OiiiVersion, not as strings, and returns true for an equal or later
        // version.
        return versionToCompareObj.equals(baseVersionObj) || versionToCompareObj.laterThan(baseVersionObj);
    }

    /**
     * Function to compare version.
     *
     * @param primarypatchVersion - String
     * @return boolean
     */
    public static boolean isDBVersionTweleveOrLater(String primarypatchVersion) {
        // 12.1 is the threshold that the status checks use to choose between the "-d/-n" and
        // "-db/-node" options.
        return isVersionEqalOrlater(primarypatchVersion, "12.1");
    }

    /**
     * Function to compare version.
     *
     * @param primarypatchVersion - String
     * @return boolean
     */
    public static boolean isDBVersionEleven(String primarypatchVersion) {
        if (primarypatchVersion.startsWith("11.2.0.2") || primarypatchVersion.startsWith("11.2.0.3")
                || primarypatchVersion.startsWith("11.2.0.4")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the database names and their homes from the oratab file.
     *
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> getDatabaseNames() {
        HashMap<String, String> map = new HashMap<String, String>();
        String oratabLoc = getOratabLocation();
        // "n/a" is the marker for an unsupported OS. In that case, or when the file is missing, an
        // empty map is returned.
        if (!oratabLoc.equals("n/a") && new File(oratabLoc).exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(new File(oratabLoc))));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Skips blank lines, comment lines and entries whose first field starts with
                    // '+'. A line needs at least three ':' fields, for example "orcl:/u01/db:N".
                    // The key is the first field and the value is the second.
                    if (line.trim().equals("") || line.startsWith("#") || line.startsWith("+")) {
                        continue;
                    }
                    String[] nameline = line.split(":");
                    if (nameline.length > 2) {
                        // A duplicate name overwrites the earlier entry.
                        map.put(nameline[0], FileUtils.getFile(nameline[1]).getPath());
                    }
                }
                br.close();
            } catch (FileNotFoundException e) {
                _log.severe("File \"" + oratabLoc + "\" does not exist. Error msg="
                        + e.getMessage());
            } catch (IOException e) {
                _log.severe("Exception in reading oratab file. Error msg=" + e.getMessage());
            }

            return map;
        } else {
            return map;
        }
    }

    /**
     * Returns the oratab path for Linux and AIX (/etc/oratab) or for HP-UX and SunOS
     * (/var/opt/oracle/oratab). Returns "n/a" on Windows and any other OS, and callers must test
     * for that value before using it as a path.
     */
    public static String getOratabLocation() {
        String oratab = "";
        if (ComdevHelper.isWindows()) {
            //windows
            oratab = "n/a";
        } else {
            String osname = getOsName();
            if (osname.equalsIgnoreCase("Linux") || osname.equalsIgnoreCase("AIX")) {
                oratab = "/etc/oratab";
            } else if (osname.equalsIgnoreCase("HP-UX") || osname.equalsIgnoreCase("SunOS")) {
                oratab = "/var/opt/oracle/oratab";
            } else {
                oratab = "n/a";
            }
        }
        return oratab;
    }

    /**
     * @param ohOwner - oracle home owner.
     * @param homeLocation - oracle home.
     * @param credential - credential
     * @return the unzipped patch location, or null if the current user is the home owner
     * @throws OPatchAutoException
     */
    public static String getUpdatePatchLocation(String ohOwner, String homeLocation, Credential credential) throws OPatchAutoException {
        //patchLocationFile - where the patch zip will be unzipped

        String zipPatchLocation = System.getProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
        File zipFile = new File(zipPatchLocation);
        // The folder name is the zip file name up to its first dot. For example,
        // "p12345_190000.zip" gives "p12345_190000" and "a.b.zip" gives "a". The system property
        // must be set, because new File(null) throws NullPointerException.
        String folderName = zipFile.getName().split("\\.")[0];
        File patchLocationParentFile = new File((homeLocation + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP));
        File patchLocationFile = new File(patchLocationParentFile.getAbsolutePath() + File.separator + folderName + File.separator);
        String currentUser = System.getProperty("user.name");
        boolean updatePatchLoc = false;
        // Unzipping happens only when the JVM user is not the home owner. Otherwise nothing is
        // created and null is returned, and the caller keeps the original location.
        if (!currentUser.equals(ohOwner)) {

            if (!patchLocationParentFile.exists()) {
                boolean ret = DBPatchingUtil.mkdirs(patchLocationParentFile.getAbsolutePath(), ohOwner, credential);
                if (!ret) {
                    throw new OPatchAutoException("Failed to create directory." + patchLocationParentFile.getAbsolutePath());
                }
                // Registered only when this call created the directory. File.deleteOnExit removes
                // a directory only if it is empty at JVM exit.
                patchLocationParentFile.deleteOnExit();
            }

            // An existing extraction is reused without unzipping again. The archive is extracted
            // into the parent directory, as the home owner, with the home's own perl.
            if (!patchLocationFile.exists()) {
                String perlPath = homeLocation + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
                String scriptPath = homeLocation + File.separator + "OPatch/auto/database/bin/ZipUnzip.pl unzip ";
                String command = perlPath + " " + scriptPath + zipPatchLocation + " " + patchLocationParentFile.getAbsolutePath();
                GISystemCall.ExecReturn ret = GISystemCall.process(command, ohOwner, credential);
                if (!ret.isOK()) {
                    throw new OPatchAutoException("Failed to unzip files on path." + patchLocationFile.getAbsolutePath() + "Error::" + ret.getErrorMessage());
                }
            }
            updatePatchLoc = true;
        }
        String patchLoc = (updatePatchLoc) ? patchLocationFile.getAbsolutePath() : null;
        return patchLoc;
    }

    /**
     * doUnzip currentPatchLocation(from the distribution) to tempPatchLocation.
     *
     * @param oracleHomeLoc
     * @param zipFilePath
     * @param destLoc
     * @param ohOwner
     * @param credential
     * @return boolean
     * @throws OPatchAutoException
     */
    public static boolean unzip(String oracleHomeLoc, String zipFilePath, String destLoc, String ohOwner, Credential credential) throws OPatchAutoException {
        String perlPath = oracleHomeLoc + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
        String scriptPath = oracleHomeLoc + File.separator + "OPatch/auto/database/bin/ZipUnzip.pl unzip ";
        String command = perlPath + " " + scriptPath + zipFilePath + " " + destLoc;
        // A failure throws, so this method returns true whenever it returns at all.
        GISystemCall.ExecReturn ret = GISystemCall.process(command, ohOwner, credential);
        if (!ret.isOK()) {
            throw new OPatchAutoException("Failed to unzip files on path." + destLoc);
        }
        return ret.isOK();
    }

    /**
     * get the current patch storage directory
     *
     * @param oracleHomePath
     * @return String patchStoragePath
     */
    public static String getPatchStorageDirectoryPath(String oracleHomePath) {
        // A trailing separator on oracleHomePath is kept, so the result then contains a doubled
        // separator.
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append(getPatchStorageName());
        return buff.toString();
    }

    public static String getPatchStorageName() {
        return PATCH_STORAGE_DIRECTORY;
    }

    /**
     * Returns the location of olr.loc for the current OS.
     *
     * @return String
     */
    public static String getOLRLocation() {
        String olrLoc = "";
        if (ComdevHelper.isWindows()) {
            //windows
            olrLoc = "n/a";
        } else {
            String osname = getOsName();
            if (osname.equalsIgnoreCase("Linux") || osname.equalsIgnoreCase("AIX")) {
                olrLoc = "/etc/oracle/olr.loc";
            } else if (osname.equalsIgnoreCase("HP-UX") || osname.equalsIgnoreCase("SunOS")) {
                olrLoc = "/var/opt/oracle/olr.loc";
            } else {
                olrLoc = "n/a";
            }
        }
        return olrLoc;
    }

    /**
     * check if Clusterware is up. .
     *
     * @param oracleHomePath - location of the oracle home in which CRS is running.
     * @param nodeName - node on which CRS is up.
     * @return - return true if the CRS is up on the specified node.
     */
    public static boolean isClusterwareUp(String oracleHomePath, String nodeName) {
        boolean isUp = false;
        String crsCmd = oracleHomePath + File.separator + DBCommonPatchingConstants.CRS_STACK_CHECK_COMMAND;
        // An empty node name still appends "-n " with no value.
        if (nodeName != null) {
            crsCmd += " -n " + nodeName;
        }
        byte[] pwd = null;
        // Runs as the JVM's own user with no password.
        GISystemCall.ExecReturn rt = GISystemCall.process(crsCmd, System.getProperty("user.name"), pwd);
        if (rt.isOK()) {
            String msg = rt.getNormalMessage();
            boolean all = true;
            // Every message in CRS_STACK_UP_MSGS must appear in the output. An empty array makes
            // any successful run count as up.
            for (int i = 0; i < DBCommonPatchingConstants.CRS_STACK_UP_MSGS.length; i++) {
                if (!msg.contains(DBCommonPatchingConstants.CRS_STACK_UP_MSGS[i])) {
                    all = false;
                }
            }
            if (all) {
                isUp = true;
            }
        }
        return isUp;
    }

    /**
     * Function to return cp command by taking file type as an argument
     *
     * @param source
     * @return copy command.
     */
    public static String getCopyCmd(File source) {
        // The trailing space is required because callers append the source path directly.
        if (source.isDirectory()) {
            //cp -rf : to recursively copy a directory
            return "cp -rf ";
        } else {
            return "cp ";
        }
    }

    /**
     * Function to copy a file or directory to the destination location.
     *
     * @param file File or directory to copy
     * @param destFilePath Destination directory
     * @param fileOwner Owner of the file
     * @param credential Credential for the target
     * @param replaceExistingFile - true if the file has to be replaced; false otherwise
     * @return success flag for the operation
     */
    public static boolean copyFileToDestLoc(File file, String destFilePath, String fileOwner, Credential credential, boolean replaceExistingFile) throws OPatchAutoException {
        // destFilePath is joined directly to the file name, so it must end with a separator.
        String destFileName = destFilePath + file.getName();
        if (new File(destFileName).exists()) {
            // An existing copy counts as success unless replacement is requested, in which case it
            // is deleted before copying.
            if (!replaceExistingFile) {
                return true;
            } else {
                new File(destFileName).delete();
            }
        }
        String copyCmd = DBPatchingUtil.getCopyCmd(file) + file.getAbsolutePath() + " " + destFilePath;
        GISystemCall.ExecReturn er = GISystemCall.process(copyCmd, fileOwner, credential);
        if (!er.isOK()) {
            _log.log(Level.WARNING, er.getErrorMessage());
        }
        return er.isOK();
    }

    public static boolean isCrsHome(Home home) {
        Set<ProductType> productTypes;
        boolean isCrsHome = false;
        productTypes = home.getProductTypes();
        Iterator<ProductType> itr = productTypes.iterator();
        while (itr.hasNext()) {
            ProductType productType = (ProductType) itr.next();
            String type = productType.getType();
            _log.info("type: " + type);
            // Exact match on the CRS product type value; the loop stops at the first match.
            if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                isCrsHome = true;
                break;
            }
        }
        _log.info("isCrsPatchingRequested: " + isCrsHome);
        return isCrsHome;
    }

    public static boolean isSIHAHome(Home home) {
        Set<ProductType> productTypes;
        boolean isSihaHome = false;
        productTypes = home.getProductTypes();
        Iterator<ProductType> itr = productTypes.iterator();
        while (itr.hasNext()) {
            ProductType productType = (ProductType) itr.next();
            String type = productType.getType();
            _log.info("type: " + type);
            // Exact match on the SIHA product type value; the loop stops at the first match.
            if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
                isSihaHome = true;
                break;
            }
        }
        _log.info("isSIHAPatchingRequested: " + isSihaHome);
        return isSihaHome;
    }

    /**
     * Prefers the databases registered with DatabaseFactory, taking the first element of each info
     * list as the home path. Falls back to oratab when that source is null or empty or throws
     * SoftwareModuleException; other exceptions propagate.
     */
    public static HashMap<String, String> getDatabaseNameLocs() {
        HashMap<String, String> dBnameLocs = new HashMap<String, String>();
        try {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            Map<String, LinkedList> databases = dbFact.getDatabaseInfos();
            if (null != databases && !databases.isEmpty()) {
                Iterator<Map.Entry<String, LinkedList>> iterator = databases.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, LinkedList> entry = iterator.next();
                    dBnameLocs.put(entry.getKey(), FileUtils.getFile((String) entry.getValue().get(0)).getPath());
                }
            } else {
                dBnameLocs = getDatabaseNames();
            }
        } catch (SoftwareModuleException e) {
            _log.log(Level.SEVERE, "Exception in reading Database details from DatabaseFactory :" + e.getMessage() + "\n Hence Reading from Oratab");
            dBnameLocs = getDatabaseNames();
        }
        return dBnameLocs;
    }

    public static String getSubCloneHomeDir(String original_path, Set<String> homePaths) throws OPatchAutoException {
        // Same as the three-argument form with no skipped paths.
        return getSubCloneHomeDir(original_path, homePaths, new HashSet<String>());
    }

    public static String getSubCloneHomeDir(String original_path, Set<String> homePaths, Set<String> skipPaths) throws OPatchAutoException {
        String path;
        int no_of_iterations = 0;
        int MAX_NO_OF_ITERATIONS = 15;
        String next_path = null;

        // The lazy first group gives way to an optional trailing "_digits" suffix, and matches()
        // makes the pattern cover the whole string. So "/u01/home_3" splits into "/u01/home" and
        // "3", "/u01/home" has no suffix (v stays 1), and "a_1_2" splits into "a_1" and "2".
        Pattern p = Pattern.compile("(.*?)(?:_(\\d+))?");
        Matcher m = p.matcher(original_path);
        if (!m.matches()) {
            throw new OPatchAutoException("subCloneHomePath pattern doesn't match");
        } else {
            String constant = m.group(1);
            String variable = m.group(2);
            int v = 1;
            if (variable != null && variable.length() != 0) {
                // A suffix too large for an int makes Integer.valueOf throw NumberFormatException.
                v = Integer.valueOf(variable);
            }
            // Only candidates that already exist on disk count toward the limit. Names found in
            // homePaths or skipPaths just advance v, so at most 16 existing directories are passed
            // over before falling back.
            while (no_of_iterations <= MAX_NO_OF_ITERATIONS) {
                path = constant + "_" + String.valueOf(v + 1);
                if (homePaths.contains(path) || skipPaths.contains(path)) {
                    v += 1;
                } else {
                    File cloneDir = new File(path);
                    if (!cloneDir.exists()) {
                        next_path = path;
                        break;
                    } else {
                        no_of_iterations++;
                        v += 1;
                    }
                }
            }
            if (next_path == null) {
                _log.log(Level.INFO, "Finished iterating but couldn't find a unique clone path. Creating path with original path with the current timestamp.");
                Date date = new Date();
                Timestamp ts = new Timestamp(date.getTime());
                // Fallback name that is not checked on disk. Timestamp.toString() contains a space
                // and colons, so the resulting path contains them too.
                next_path = original_path + "_" + ts.toString();
            }
        }
        // Reserves the returned path in the caller's set so the next call with the same set gets a
        // different path. homePaths must be mutable.
        homePaths.add(next_path);
        return next_path;
    }

    public static String getSubCloneHomeName(String original_name, Set<String> homeNames) throws OPatchAutoException {
        Pattern p = Pattern.compile("(.*?)(?:_(\\d+))?");
        Matcher m = p.matcher(original_name);
        if (!m.matches()) {
            throw new OPatchAutoException("subCloneHomeName pattern doesn't match");
        } else {
            String constant = m.group(1);
            String variable = m.group(2);
            int v = 1;
            if (variable != null && variable.length() != 0) {
                v = Integer.valueOf(variable);
            }
            String next_name;
            // Terminates because homeNames is finite. Names are checked only against the set,
            // never on disk. For example, "dbhome_1" with {"dbhome_2"} yields "dbhome_3", which is
            // then added to the set.
            while (true) {
                next_name = constant + "_" + String.valueOf(v + 1);
                if (!homeNames.contains(next_name)) {
                    break;
                }
                v += 1;
            }
            homeNames.add(next_name);
            return next_name;
        }
    }

    /**
     * Function that compares version
     *
     * @param g-ConfigGraph
     * @param abt-AbstractBaseTarget
     * @param version-String
     * @return true-If the version matches
     */
    public static boolean canIncludeTargetByVersion(ConfigGraph g, AbstractBaseTarget abt, String version) {
        boolean includeTarget = true;
        _log.info("Supplied version::" + version);
        if (version != null) //Perform check only when a specific version is requested.
        {
            // abt must be an OracleHome, otherwise the cast throws ClassCastException. Home types
            // other than crs, rac, sidb and siha are always included.
            OracleHome oh = (OracleHome) abt;
            _log.info("Home Type::" + oh.getHomeType());
            if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString().equals(oh.getHomeType())) {
                AbstractBaseTarget crs = g.getRootVertex();
                if (crs != null) {
                    // For crs and siha homes the requested version is compared with the graph's
                    // root vertex. If there is no root, the target is kept.
                    if (!formattedVersion(version).equals(formattedVersion(crs.getVersion()))) {
                        includeTarget = false;
                    }
                }
            } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString().equals(oh.getHomeType())) {
                List<RACDBInstance> racInst = g.getConnectedTargets(oh, RACDBInstance.class);
                String racVersion = null;
                // For rac homes the first connected RAC instance's version is preferred, and the
                // first top-level OUI component's version is used otherwise. A null racVersion
                // never equals the requested version, so the target is excluded.
                if (racInst != null && racInst.size() > 0) {
                    racVersion = new OiiiVersion(racInst.get(0).getVersion()).getVerString();
                } else if ((OUIComponent) oh.getTopLevelOUI().get(0) != null) {
                    racVersion = new OiiiVersion(((OUIComponent) oh.getTopLevelOUI().get(0)).getVersion()).getVerString();
                }
                if (!formattedVersion(version).equals(formattedVersion(racVersion))) {
                    includeTarget = false;
                }
            } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.sidb.toString().equals(oh.getHomeType())) {
                List<SIDatabase> sidb = g.getConnectedTargets(oh, SIDatabase.class);
                // For sidb homes with no connected SIDatabase, the target is kept.
                if (sidb != null && sidb.size() != 0) {
                    if (!formattedVersion(version).equals(formattedVersion(sidb.get(0).getVersion()))) {
                        includeTarget = false;
                    }
                }
            } else if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.siha.toString().equals(oh.getHomeType())) {
                AbstractBaseTarget siha = g.getRootVertex();
                if (siha != null) {
                    if (!formattedVersion(version).equals(formattedVersion(siha.getVersion()))) {
                        includeTarget = false;
                    }
                }
            }
        }
        _log.info("Include target::" + includeTarget);
        return includeTarget;
    }

    /**
     * Function to strip off tail of the version
     *
     * @param version-String
     * @return formattedVersion-String
     */
    public static String formattedVersion(String version) {
        String formattedVersion = version;
        if (formattedVersion != null) {
            String[] ver = formattedVersion.split("\\.");
            if (ver.length == 5) {
                int index = version.lastIndexOf(".");
                formattedVersion = version.substring(0, index);
            }
        }
        _log.info("Formatted Version::" + formattedVersion);
        return formattedVersion;
    }

    /**
     * Only enable traces when FINEST logging is enabled. All the traces go to the given log file.
     *
     * @param logFileName
     * @return boolean true - If the file configuration was successful.
     */
    public static boolean enableSRVMTrace(String logFileName) {

        boolean enableSRVMTrace = false;

        // Tracing is set up only when FINEST is loggable; otherwise nothing is configured and
        // false is returned.
        if (_log.isLoggable(Level.FINEST)) {
            Trace.traceEnabled(true);
            Trace.setTraceLevel(5);
            enableSRVMTrace = Trace.configure(false, false, true, true, logFileName, true, true);
            Trace.enableLogging(logFileName, true);
            _log.finest("Loggin srvm traces at: " + logFileName);
        }

        return enableSRVMTrace;
    }

    public static String getPerlExecutablePath() {
        // Returns null when OPATCHAUTO_PERL_PATH is not set.
        return System.getenv("OPATCHAUTO_PERL_PATH");
    }

    /*
    Returns remote nodes for the home.
     */
    public static ArrayList<String> getRemoteNodesForHome(String home) {
        ArrayList<String> remoteNodes = new ArrayList<String> ();
        _log.fine("Reading remote nodes from the file.");
        try {
            remoteNodes = new ArrayList<String>(SessionData.getInstance().getHostPatchDataMap(home).keySet());
            /*If the node list is not available from the session data and the local CRS is down,
            read it from the serialized remote nodes of the grid home*/
            if (
                (remoteNodes == null || remoteNodes.size() == 0) &&
                !SessionData.getInstance().isLocalCRSUp()
               ) {
               // The serialized node list of the grid home is used only when the session data has
               // no nodes for this home and the local CRS is down.
               String crsHome = ClusterInformationLoader.getInstance().getGridHome();
               remoteNodes = RemoteNodes.getSerializedInstance(crsHome).getRemoteNodes();
            }
            return remoteNodes;
        } catch(Exception e) {
        }
        return new ArrayList<String> ();
    }

    // returns local and remote node list in comma separated format.
    public static String getCommaSeparatedNodeList(String home, String localNode) {
        // The local node comes first, followed by the remote nodes in list order, for example
        // "n1,n2,n3". No duplicates are removed.
        String nodeList = localNode;
        _log.fine("Reading remote nodes from the map.");
        for (String remoteNode : getRemoteNodesForHome(home)) {
            nodeList += "," + remoteNode;

        }
        _log.info("Node list : " + nodeList);
        return nodeList;
    }

    public static void editModeInfo(String oracleHome, String line) throws IOException {
        _log.info("Editing mode info.");
        String modeInfo = oracleHome + File.separator + ".opatchauto_storage"
            + File.separator + "mode_info";
        File file = new File(modeInfo);
        if(!file.exists()) {
            _log.info("Creating mode info file.");
            // Needs the .opatchauto_storage directory to exist already, otherwise createNewFile
            // throws IOException. A failure to change the owner is ignored.
            file.createNewFile();
            try {
                DBPatchingHelper.changeOwner(oracleHome, null, file);
            } catch (Exception e) {}
        }
        Path path = Paths.get(modeInfo);
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(path), charset);
        // The new line goes at the top, so the newest entry comes first. No separator is added, so
        // line must carry its own line terminator.
        content = line + content; // add as the topmost line in the file
        Files.write(path, content.getBytes(charset));
        _log.info("Successfully updated mode info.");
    }

    public static ArrayList<ExecutionCommand> getModeInfoFromRemotesCmds(String home, String owner) {
        ArrayList<String> hosts = getRemoteNodesForHome(home);
        ArrayList<ExecutionCommand> remoteCopyCmds = new ArrayList<ExecutionCommand> ();
        for(String host : hosts) {
            String source = home + File.separator + ".opatchauto_storage" + File.separator + "mode_info";
            // The local copy sits next to the local mode_info with the host appended, for example
            // mode_info_node2. putModeInfoToRemotesCmds pushes back from this same name.
            String dst = (source + "_" + host);
            String scpCmd = "scp " + owner + "@" + host + ":" + source + " " + dst;
            _log.info("Remote command to copy mode info: " + scpCmd);

            ExecutionCommand e = new ExecutionCommand (host, scpCmd);
            remoteCopyCmds.add(e);
        }
        return remoteCopyCmds;
    }
    public static ArrayList<ExecutionCommand> putModeInfoToRemotesCmds(String home, String owner) {
        ArrayList<String> hosts = getRemoteNodesForHome(home);
        ArrayList<ExecutionCommand> remotePutCmds = new ArrayList<ExecutionCommand> ();
        for(String host : hosts) {
            String dst = home + File.separator + ".opatchauto_storage" + File.separator + "mode_info";
            String source = dst + "_" + host;
            String scpCmd = "scp " + source + " " + owner + "@" + host + ":" + dst;
            _log.info("Remote command to push mode info: " + scpCmd);

            ExecutionCommand e = new ExecutionCommand (host, scpCmd);
            remotePutCmds.add(e);
        }
        return remotePutCmds;
    }

    public static ArrayList<ExecutionCommand> deleteRemotesCmds(String home, String owner) {
        ArrayList<String> hosts = getRemoteNodesForHome(home);
        ArrayList<ExecutionCommand> remoteDelCmds = new ArrayList<ExecutionCommand> ();
        for (String host : hosts) {
            // delete mode_info from remote node
            StringBuilder remoteCommand = new StringBuilder();
            // The remote path is wrapped in double quotes so the remote shell receives the whole
            // rm command as one argument.
            remoteCommand.append("ssh " + owner + "@" + host +  " \"");
            remoteCommand.append("rm ");
            remoteCommand.append(home + File.separator + ".opatchauto_storage");
            remoteCommand.append(File.separator + "mode_info");
            remoteCommand.append("\"");
            _log.info("Remote command to delete mode info: " + remoteCommand.toString());
            ExecutionCommand e = new ExecutionCommand (host, remoteCommand.toString());
            remoteDelCmds.add(e);
        }
        return remoteDelCmds;
    }

    /*
    Removes the given entries from the mode_info files of the remote nodes.
     */
    public static void cleanRemoteNodePatchEntries(String home, String owner,
            List<String> lastNodeEntries) throws IOException {

        // Order of steps: fetch every remote mode_info into a local mode_info_<host>, filter it,
        // delete the remote file, then push the filtered copy back. Failures at each step are only
        // logged.
        ArrayList<ExecutionCommand> remoteCopyCmds = getModeInfoFromRemotesCmds(home, owner);
        ParallelExecution pe1 = new ParallelExecution (remoteCopyCmds, owner);
        pe1.execute();
        for (CommandExecutionThread cet : pe1.getResults()) {
            GISystemCall.ExecReturn er = cet.er;
            int exit_code = er.getReturnCode();
            if (exit_code != 0) {
                _log.info("Unable to copy mode_info from remote host " + cet.host);
            }
        }

        ArrayList<String> hosts = getRemoteNodesForHome(home);
        Iterator<String> it = hosts.iterator();
        while (it.hasNext()) {
            String host = it.next();
            String source = home + File.separator + ".opatchauto_storage"
                + File.separator + "mode_info" + "_" + host;

            File file = new File(source);

            // skip remote nodes whose mode_info was not copied
            if(!file.exists())
                continue;

            Path path = Paths.get(source);
        	    Charset charset = StandardCharsets.UTF_8;
        	    List<String> lines = Files.readAllLines(path, charset);
        	    StringBuffer edited_lines = new StringBuffer();

        	    for (String line : lines) {
        	    		boolean matches = false;
        	    		Iterator<String> lastNodeIter = lastNodeEntries.iterator();
        	    		while (lastNodeIter.hasNext()) {
        	    			String lastNode = lastNodeIter.next();
        	    			// Compares whole lines exactly, with no trimming. Blank lines are
        	    			// dropped as well, and every kept line is rewritten with
        	    			// System.lineSeparator().
        	    			if(line.equals(lastNode)) {
        	    				matches = true;
        	    				break;
        	    			}
        	    		}
        	    		if(!matches && !StringUtil.isNullOrEmpty(line)) {
        	    			edited_lines.append(line + System.lineSeparator());
        	    		}
        	    }

        	    String new_content = edited_lines.toString();
        	    Files.write(path, new_content.getBytes(charset));

        }

        // delete mode_info from remote nodes
        ArrayList<ExecutionCommand> remoteDelCmds = deleteRemotesCmds(home, owner);
        ParallelExecution pe2 = new ParallelExecution (remoteDelCmds, owner);
        pe2.execute();
        for (CommandExecutionThread cet : pe2.getResults()) {
            GISystemCall.ExecReturn er = cet.er;
            int exit_code = er.getReturnCode();
            if (exit_code != 0) {
                _log.info("Unable to delete mode_info on remote host " + cet.host);
            }
        }

        // copy local updated file to remote node
        ArrayList<ExecutionCommand> remotePutCmds = putModeInfoToRemotesCmds(home, owner);
        ParallelExecution pe3 = new ParallelExecution (remotePutCmds, owner);
        pe3.execute();
        for (CommandExecutionThread cet : pe3.getResults()) {
            GISystemCall.ExecReturn er = cet.er;
            int exit_code = er.getReturnCode();
            if (exit_code != 0) {
                _log.info("Unable to copy mode_info to remote host " + cet.host);
            }
        }
    }
}
