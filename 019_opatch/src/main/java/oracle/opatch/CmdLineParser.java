/*
 * Turns a command-line argument array into the session object that should run, and records each
 * option's effect as static state in OPatchEnv. parse registers every option on one
 * OPatchCmdLineParser and checks the first argument against a command list built from a bundled
 * resource and the version-specific tables. It adds run-time options read by reflection from the
 * util and prereq session classes, parses once, and then applies the options in a fixed order;
 * later steps read values that earlier steps stored in OPatchEnv. The remaining arguments lose
 * their key=value properties and are mapped, through the session type in OPatchEnv, to a shared
 * OPatchSession constant or a new session instance. Validation failures record a syntax or
 * argument error in OPatchEnv and return null, so callers inspect OPatchEnv instead of catching
 * exceptions.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.SrvmUtil;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Every member is static. The public constructor lets parse create throwaway instances for the
 * class-relative resource lookup and as the first argument to each OPatchACL.invokeOLogger call.
 */
public class CmdLineParser {
    public CmdLineParser() {
    }

    /**
     * This function only returns the empty string.
     */
    public static String getOracleHomePath(String[] args) {
        return "";
    } //getOracleHomePath

    /**
     * Loads the run-time option names of the util session class and then the prereq session class
     * into the shared parser. Both calls share one try block, so an exception from the util call
     * skips the prereq call. The three checked exceptions are only logged, so parse goes on with
     * whichever options were registered before the failure.
     */
    private static void initRuntimeOptions(OPatchCmdLineParser parser) {
        try {
            // The util entry point and its StringResource tables go first; the prereq set is
            // handled only if this call returns normally.
            initRuntimeOptions("oracle.opatch.opatchutil.OUSession",
                parser,
                StringResource.UTIL_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME,
                StringResource.UTIL_OPTIONS,
                StringResource.UTIL_LITERAL_OPTIONS);

            initRuntimeOptions("oracle.opatch.opatchprereq.PQSession",
                parser,
                StringResource.PREREQ_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME,
                StringResource.PREREQ_OPTIONS,
                StringResource.PREREQ_LITERAL_OPTIONS);
        } catch (SecurityException e) {
            OLogger.println("CmdLineParser::initRuntimeOptions(): "
                + "failed to load run-time options, SecurityException: ");
            OLogger.println(e.getMessage());
        } catch (ClassNotFoundException e) {
            OLogger.println("CmdLineParser::initRuntimeOptions(): "
                + "failed to load run-time options, "
                + "ClassNotFoundException: ");
            OLogger.println(e.getMessage());
        } catch (ParseException e) {
            OLogger.println("CmdLineParser::initRuntimeOptions(): "
                + "failed to load run-time options, ParseException: ");
            OLogger.println(e.getMessage());
        }
    }

    /**
     * For each class name, writes a fresh row into options and literalOptions at the same index,
     * then hands both tables and the entry-point class name to CmdLineHelper.loadRuntimeOption in
     * a single call. The tables are the caller's arrays, here the StringResource ones, so the new
     * rows replace their contents in place. Each table needs at least classNames.length rows, or
     * the row assignment throws ArrayIndexOutOfBoundsException.
     */
    private static void initRuntimeOptions(String
        classEntryPoint,
        OPatchCmdLineParser parser,
        String[] classNames,
        OPatchCmdLineParser.Option[][] options,
        String[][] literalOptions)
        throws SecurityException, ClassNotFoundException, ParseException {
        StringBuffer buff = new StringBuffer("CmdLineParser::initRuntimeOptions()");
        OLogger.debug(buff);

        try {
            OPatchCmdLineParser.Option[] runtimeStringOptions = new OPatchCmdLineParser.Option[0];

            // One row per class name. Example: if the first class has three public fields a, b and
            // c, row 0 of literalOptions becomes {"a","b","c"} and row 0 of options becomes an
            // array of three null slots.
            for (int i = 0; i < classNames.length; i++) {
                String className = classNames[i];

                buff = new StringBuffer(" Checking on class ");
                buff.append(className);
                OLogger.debug(buff);
                // Construct Class instance from class name.
                Class runtimeClass = Class.forName(className);

                buff = new StringBuffer(" Get list of fields defined in "
                    + "the class ");
                buff.append(className);
                OLogger.debug(buff);

                // Get list of fields defined in this class.
                Field[] fields = (runtimeClass != null) ? (runtimeClass.getFields())
                    : new Field[0];

                // len decides the size of both rows, so the two tables always have matching shapes
                // for the same class.
                int len = (fields != null) ? fields.length : 0;
                buff = new StringBuffer(" There are ");
                buff.append(len);
                buff.append(" fields defined in this class.");
                OLogger.debug(buff);

                runtimeStringOptions = new OPatchCmdLineParser.Option[len];

                // Only the size of the options row is set here; its entries stay null in this
                // method, and the names alone come from the fields.
                options[i] = new OPatchCmdLineParser.Option[len];
                literalOptions[i] = new String[len];

                // Class.getFields returns public fields, inherited ones included, so every public
                // field name of the class becomes a literal option name.
                for (int j = 0; j < len; j++) {
                    Field field = fields[j];
                    String name = field.getName();
                    literalOptions[i][j] = name;
                    buff = new StringBuffer("   adding option \"");
                    buff.append(name);
                    buff.append("\"");
                    OLogger.debug(buff);
                }
            }

            // Called once, after all classes are scanned, so it sees the complete tables for this
            // entry point.
            CmdLineHelper.loadRuntimeOption(classEntryPoint,
                parser,
                literalOptions,
                options);
        } catch (SecurityException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (ParseException e) {
            throw e;
        }
    }

    /**
     * Returns the session to run, or null after recording a syntax or argument error in OPatchEnv.
     * It can also return null without any error, for example when no non-option argument remains
     * or when apply is combined with -phbasedir or -phbasefile. RuntimeException escapes for the
     * -oop reuse case, for log-level reflection failures, for run-time option processing errors
     * and for zip extraction failures during lspatches. The order of the steps below matters:
     * later checks read OPatchEnv values that earlier steps have set.
     */
    public static IOPatchSession parse(String[] args)
        throws RuntimeException {

        // initialize the buffer and the vector
        StringBuffer dbuff = new StringBuffer("OPatchSession::parse() on ");

        // The null check only guards this logging loop. args[0] is read without a guard further
        // down, so a null or empty array fails there with an exception.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    // values of password-bearing options are not written to the log
                    boolean hideValue = i > 0 && ("-ptlp2".equals(args[i - 1])
                        || "-connectstring".equals(args[i - 1]));
                    if (hideValue) {
                        dbuff.append("\"****\",");
                    } else {
                        dbuff.append("\"").append(args[i]).append("\",");
                    }
                } else {
                    // A null element is shown as (null) so the logged list keeps the same count
                    // and position as the array.
                    dbuff.append("(null),");
                }
            }
            dbuff.append("\n");
        }

        OLogger.debug(dbuff);

        boolean switchToUtil = false;

        // by default this is not a composite rollback
        OPatchEnv.setCompositeRollback(false);
        OPatchEnv.setSyntaxError(false, "");

        // let's create the parser
        OPatchCmdLineParser parser = new OPatchCmdLineParser();

        // Every option is registered here before parser.parse runs. Each returned Option handle is
        // later passed to getOptionValue, and the code treats a null result as "option not given".
        OPatchCmdLineParser.Option help = parser.addBooleanOption("help");

        OPatchCmdLineParser.Option helpShort = parser.addBooleanOption("h");

        OPatchCmdLineParser.Option fmwHelpOption = parser.addBooleanOption("fmw");

        /**
         * *******************************************************************
         * General Options
         * ******************************************************************
         */
        // This is to get what will be the oracle home of the patch.
        OPatchCmdLineParser.Option oracleHome = parser.addStringOption("oh");

        // check instance up
        OPatchCmdLineParser.Option ohInstanceUp = parser.addBooleanOption("ohinstanceup");

        // jre loc
        OPatchCmdLineParser.Option jreLoc = parser.addStringOption("jre");

        // prereq to be ignored.
        OPatchCmdLineParser.Option ignorePrereq = parser.addStringOption(
            "ignorePrereq");

        // archive
        parser.addStringOption("archive");

        // unarchive
        OPatchCmdLineParser.Option unarchive = parser.addStringOption("unarchive");

        OPatchCmdLineParser.Option obfuscate = parser.addStringOption("Obfuscate");
        OPatchCmdLineParser.Option deobfuscate = parser.addStringOption("Deobfuscate");
        parser.addStringOption("ObfuscateVerify");
        parser.addStringOption("ObfuscateFile");
        parser.addStringOption("DeobfuscateFile");

        // DELETEINACTIVEPATCHES
        OPatchCmdLineParser.Option deleteInactivePatches = parser.addStringOption(
            "deleteinactivepatches");
        OPatchCmdLineParser.Option listOrderedInactivePatches = parser.addStringOption(
            "listorderedinactivepatches");

        // cleanup archives
        OPatchCmdLineParser.Option cleanuparchives =
            parser.addBooleanOption("cleanuparchives");

        // util lsarchives
        OPatchCmdLineParser.Option lsarchives =
            parser.addBooleanOption("lsarchives");

        // jdk loc
        OPatchCmdLineParser.Option jdkLoc = parser.addStringOption("jdk");

        // log level
        OPatchCmdLineParser.Option verbose = parser.addBooleanOption("verbose");

        // -oop is checked against a status flag in OPatchEnv when applied; a second activation in
        // the same process throws instead of returning null.
        OPatchCmdLineParser.Option oop = parser.addBooleanOption("oop");

        OPatchCmdLineParser.Option silent = parser.addBooleanOption("silent");

        // inventory pointer location
        OPatchCmdLineParser.Option invPtrLoc = parser.addStringOption("invptrloc");

        // delay and retry
        OPatchCmdLineParser.Option delay = parser.addIntegerOption("delay");
        // delay and retry are registered as integer options, and their values are later cast
        // straight to Integer when copied into OPatchEnv.
        OPatchCmdLineParser.Option retry = parser.addIntegerOption("retry");

        // Patchset option
        OPatchCmdLineParser.Option isPatchsetUpdate =
            parser.addBooleanOption("is_patchset_update");

        // Update components option
        OPatchCmdLineParser.Option isUpdateComponents =
            parser.addBooleanOption("get_update_components");

        // -maxwait is an integer option as well; its value becomes the maximum locking wait
        // without further range checks here.
        OPatchCmdLineParser.Option maxLockingWait =
            parser.addIntegerOption("maxwait");

        // force, force conflict, optimize
        OPatchCmdLineParser.Option force = parser.addBooleanOption("force");
        // -force_conflict can be set directly or implicitly, since -force also turns the conflict
        // flag on.
        OPatchCmdLineParser.Option forceConflict =
            parser.addBooleanOption("force_conflict");
        OPatchCmdLineParser.Option optimize = parser.addBooleanOption("optimize");
        OPatchCmdLineParser.Option nonrollbackable = parser.addBooleanOption(
            "nonrollbackable");
        // -autorollback_subsets only sets a flag in OPatchEnv; nothing here checks it against
        // other options.
        OPatchCmdLineParser.Option autoRollbackSubsets = parser.addBooleanOption(
            "autorollback_subsets");

        // two-phase CAS patching
        OPatchCmdLineParser.Option phase_one =
            parser.addBooleanOption("phase_one");
        // The two phase options are accepted only in the TWO_PHASE patching flow; the check
        // happens when they are applied, not at registration.
        OPatchCmdLineParser.Option phase_two =
            parser.addBooleanOption("phase_two");

        // The option name contains dots; it is accepted only when the CAS feature is supported,
        // otherwise parsing ends with an argument error.
        OPatchCmdLineParser.Option scriptsenabledforopatchovercas = parser.addBooleanOption(
            "allow.patch.script.execution");

        OPatchCmdLineParser.Option local = parser.addBooleanOption("local");
        OPatchCmdLineParser.Option minimize_downtime =
            parser.addBooleanOption("minimize_downtime");


        // Registered so that the parser accepts the flag; applying it always ends parsing with an
        // argument error.
        OPatchCmdLineParser.Option all_node = parser.addBooleanOption(
            "all_nodes");
        // -no_relink
        OPatchCmdLineParser.Option nolink = parser.addBooleanOption("no_relink");

        // Do not run post/pre scripts
        OPatchCmdLineParser.Option noPostScriptOpt = parser.addBooleanOption(
            "no_post_script");
        // -no_pre_script and -no_post_script each set only their own flag; neither implies the
        // other.
        OPatchCmdLineParser.Option noPreScriptOpt = parser.addBooleanOption(
            "no_pre_script");

        // -no_patchgen
        OPatchCmdLineParser.Option nopatchgen = parser.addBooleanOption(
            "no_patchgen");

        // Option for pre options
        OPatchCmdLineParser.Option preopt = parser.addStringOption("pre");
        OPatchCmdLineParser.Option postopt = parser.addStringOption("post");
        // The values of -pre, -post and -init are stored as given, without splitting or quoting
        // changes.
        OPatchCmdLineParser.Option initopt = parser.addStringOption("init");

        // The three *_end flags are registered so that the parser accepts them; the blocks that
        // read them further down do nothing.
        OPatchCmdLineParser.Option initoptend = parser.addBooleanOption(
            "opatch_init_end");
        OPatchCmdLineParser.Option preoptend = parser.addBooleanOption(
            "opatch_pre_end");
        OPatchCmdLineParser.Option postoptend = parser.addBooleanOption(
            "opatch_post_end");

        // configuration file
        OPatchCmdLineParser.Option cfgFile = parser.addStringOption("configFile");

        // -id feeds rollback and the user-supplied patch id list; its value is validated against a
        // digits-plus-language pattern unless SDK mode is on.
        OPatchCmdLineParser.Option patchid = parser.addStringOption("id");
        // -ph accepts a comma-separated list; each existing entry is kept and more than one is
        // allowed only for prereq and util commands.
        OPatchCmdLineParser.Option patchloc = parser.addStringOption("ph");
        // When apply is the command, giving -phbasedir or -phbasefile makes parse return null with
        // no error recorded.
        OPatchCmdLineParser.Option patchlocdir =
            parser.addStringOption("phbasedir");
        OPatchCmdLineParser.Option patchlocfile = parser.addStringOption(
            "phbasefile");

        /**
         * *******************************************************************
         * lsinventory and version Options
         * ******************************************************************
         */
        OPatchCmdLineParser.Option lsinv_all = parser.addBooleanOption("all");

        OPatchCmdLineParser.Option version_all =
            parser.addBooleanOption("all");

        // -v2c must be a dotted version of at most five integer parts; anything else is rejected
        // when the option is applied.
        OPatchCmdLineParser.Option version_v2c =
            parser.addStringOption("v2c");

        // The -ohs value is split on commas and each part is trimmed before it is stored.
        OPatchCmdLineParser.Option version_ohs =
            parser.addRawStringOption("ohs");

        // -allhomes sets its own util flag, separate from the options registered under the name
        // all.
        OPatchCmdLineParser.Option util_all = parser.addBooleanOption("allhomes");
        OPatchCmdLineParser.Option query_all = parser.addBooleanOption("all");

        OPatchCmdLineParser.Option gi_all = parser.addBooleanOption("all");
        OPatchCmdLineParser.Option restart = parser.addBooleanOption("restart");

        // -detail and -details are synonyms; giving both is a syntax error, and either one
        // together with the lsinventory all flag is also rejected.
        OPatchCmdLineParser.Option lsinv_detail = parser.addBooleanOption(
            "detail");
        // detail

        // for FULLDBCASREPO option
        OPatchCmdLineParser.Option fullDBCasRepo =
            parser.addBooleanOption("fullDBCasRepo");

        OPatchCmdLineParser.Option lsinv_details = parser.addBooleanOption(
            "details");
        // details

        OPatchCmdLineParser.Option trans_patch = parser.addBooleanOption(
            "translation_patch");

        // -patch and -patch_id
        OPatchCmdLineParser.Option lsinv_patch =
            parser.addStringOption("patch");

        // -patch and -patch_id each set a flag and store their string value as a sort order for
        // lsinventory.
        OPatchCmdLineParser.Option lsinv_patch_id =
            parser.addStringOption("patch_id");

        // -inactive
        OPatchCmdLineParser.Option lsinv_inactive = parser.addBooleanOption(
            "inactive");

        // Option to show the last update
        OPatchCmdLineParser.Option lsinv_last_update =
            parser.addBooleanOption("last_update");

        // xml output and xml diff
        OPatchCmdLineParser.Option lsinv_xml = parser.addStringOption("xml");
        // Registered so that the parser accepts it; this method never reads the value.
        parser.addBooleanOption("xmldiff");

        // -match is required before lsinventory accepts a second argument, which then becomes the
        // regular expression.
        OPatchCmdLineParser.Option lsinv_match = parser.addBooleanOption(
            "match");

        // -report and -analyze set the same report flag and clear the create-RAC-file flag.
        OPatchCmdLineParser.Option report =
            parser.addBooleanOption("report");

        // add log level parser
        OPatchCmdLineParser.Option logLevel =
            parser.addStringTegerOption("loglevel");

        OPatchCmdLineParser.Option version = parser.addStringOption("version");

        // -customLogDir, -disablelog, -database and -error_on_conflict are registered without
        // keeping a handle, so they pass the parser but are not read in this method.
        parser.addStringOption("customLogDir");

        parser.addBooleanOption("disablelog");

        // auto opatch related
        OPatchCmdLineParser.Option isAuto = parser.addBooleanOption("auto");
        // An explicit -mw_home wins over the MW_HOME environment variable and the OPatch.MW_HOME
        // property when deciding whether a middleware home is in use.
        OPatchCmdLineParser.Option mw_home = parser.addStringOption("mw_home");

        OPatchCmdLineParser.Option profile_mask =
            parser.addStringOption("profile_mask");
        // -targets holds a comma-separated list that is turned into a set of target names.
        OPatchCmdLineParser.Option targetList =
            parser.addRawStringOption("targets");
        OPatchCmdLineParser.Option cmdTargetType =
            parser.addStringOption("target_type");
        OPatchCmdLineParser.Option compositeName =
            parser.addStringOption("name");
        OPatchCmdLineParser.Option compositeRev =
            parser.addStringOption("revision");
        OPatchCmdLineParser.Option domainname =
            parser.addStringOption("domain");
        OPatchCmdLineParser.Option domainDir =
            parser.addStringOption("domaindir");
        // -base_config_plan only sets a flag; it is not cross-checked against -auto here.
        OPatchCmdLineParser.Option baseconfigPlan =
            parser.addBooleanOption("base_config_plan");

        // -generateSteps, -norestart and -analyze each set their own flag; -analyze is handled
        // together with -report.
        OPatchCmdLineParser.Option generateSteps =
            parser.addBooleanOption("generateSteps");
        OPatchCmdLineParser.Option analyze =
            parser.addBooleanOption("analyze");
        OPatchCmdLineParser.Option norestart =
            parser.addBooleanOption("norestart");

        parser.addStringOption("database");

        OPatchCmdLineParser.Option nonrolling = parser.addBooleanOption(
            "nonrolling");

        OPatchCmdLineParser.Option interactive =
            parser.addBooleanOption("interactive");

        OPatchCmdLineParser.Option reboot = parser.addBooleanOption("reboot");

        // -embedded recognises installer and em, case-insensitively; other values are accepted but
        // change nothing.
        OPatchCmdLineParser.Option embedded = parser.addStringOption("embedded");

        parser.addBooleanOption("error_on_conflict");

        // ignore conflicts
        OPatchCmdLineParser.Option ignoreConflict = parser.addBooleanOption(
            "emsc");

        // this option is to ignore bug_superset
        OPatchCmdLineParser.Option noSuperset = parser.addBooleanOption(
            "no_bug_superset");

        OPatchCmdLineParser.Option skipSubset = parser.addBooleanOption(
            "skip_subset");
        OPatchCmdLineParser.Option skipDuplicate =
            parser.addBooleanOption("skip_duplicate");

        // this option is to ignore missing components (affected Oracle Home)
        OPatchCmdLineParser.Option ignoreMissingComp = parser.addBooleanOption(
            "emsm");

        // For grouping the patches by date
        OPatchCmdLineParser.Option groupByDate =
            parser.addBooleanOption("group_by_date");

        /**
         * *******************************************************************
         * rac_apply Options
         * ******************************************************************
         */
        OPatchCmdLineParser.Option localNode = parser.addStringOption(
            "local_node");
        OPatchCmdLineParser.Option remoteNodes =
            parser.addStringOption("remote_nodes");
        OPatchCmdLineParser.Option suppliedNodes =
            parser.addStringOption("supplied_nodes");
        // -cfs only records that the user supplied it; the node options below store their lists
        // separately.
        OPatchCmdLineParser.Option cfs = parser.addBooleanOption("cfs");

        // -createracFile is applied after -report, so it can turn the RAC file flag back on even
        // when -report cleared it.
        OPatchCmdLineParser.Option createRacFile =
            parser.addBooleanOption("createracFile");

        // Added for patch checksum support
        OPatchCmdLineParser.Option patchChecksum =
            parser.addBooleanOption("patch_checksum");
        // An -ocmrf response file overrides the EM OCM flag, whether that flag comes from EMDROOT
        // or from -embedded.
        OPatchCmdLineParser.Option ocmrf = parser.addStringOption("ocmrf");

        // For Property File Support
        OPatchCmdLineParser.Option propertyFile = parser.addStringOption(
            "property_file");

        // -file_loc is stored as given; it is not resolved or checked for existence.
        OPatchCmdLineParser.Option fileLocation =
            parser.addStringOption("file_loc");

        /**
         * *******************************************************************
         * database Options
         * ******************************************************************
         */
        // idfile for rollback operation.
        OPatchCmdLineParser.Option idFile = parser.addStringOption("idfile");
        // The -connectstring value holds one or more sid[:user[:password[:node]]] entries
        // separated by spaces or commas; its value is masked in the debug log.
        OPatchCmdLineParser.Option connStr =
            parser.addStringOption("connectstring");
        OPatchCmdLineParser.Option runSql = parser.addBooleanOption("runsql");
        // The -bugs_fixed value is stored as the bug sort order, and the sort-by-bugs flag is
        // turned on with it.
        OPatchCmdLineParser.Option sortByBugsFixed =
            parser.addStringOption("bugs_fixed");
        OPatchCmdLineParser.Option sqlScript = parser.addStringOption(
            "sqlscript");
        OPatchCmdLineParser.Option ptlSchema = parser.addStringOption(
            "ptlschema");
        // The -ptlp2 value is masked in the debug log just like -connectstring.
        OPatchCmdLineParser.Option ptlPassword =
            parser.addStringOption("ptlp2");
        OPatchCmdLineParser.Option ptlConnect = parser.addStringOption(
            "ptlconnect");

        // -sid is split on commas into a set, so duplicates collapse.
        OPatchCmdLineParser.Option sid = parser.addStringOption("sid");

        // query options
        OPatchCmdLineParser.Option isRollingPatch =
            parser.addBooleanOption("is_rolling_patch");
        OPatchCmdLineParser.Option isPortalPatch =
            parser.addBooleanOption("is_portal_patch");
        OPatchCmdLineParser.Option isSqlAction =
            parser.addBooleanOption("has_sql");
        OPatchCmdLineParser.Option isOnlinePatch =
            parser.addBooleanOption("is_online_patch");
        // -online only switches online mode on, while -is_online_patch also sets the online
        // display flag and clears the query-all flag.
        OPatchCmdLineParser.Option online = parser.addBooleanOption("online");
        OPatchCmdLineParser.Option isAutoPatch =
            parser.addBooleanOption("is_auto_patch");
        OPatchCmdLineParser.Option isTranslatablePatch =
            parser.addBooleanOption("is_translatable_patch");
        OPatchCmdLineParser.Option isProductFamily =
            parser.addBooleanOption("get_product_family");
        OPatchCmdLineParser.Option isPatchModel =
            parser.addBooleanOption("get_patching_model");
        OPatchCmdLineParser.Option isPatchLanguage =
            parser.addBooleanOption("get_patch_language");
        OPatchCmdLineParser.Option isBaseBug =
            parser.addBooleanOption("get_base_bug");
        OPatchCmdLineParser.Option isDate =
            parser.addBooleanOption("get_date");
        OPatchCmdLineParser.Option isComponent =
            parser.addBooleanOption("get_component");

        // for getting patch os
        OPatchCmdLineParser.Option isOs =
            parser.addBooleanOption("get_os");

        // this option is to get query command to return patch_type
        OPatchCmdLineParser.Option isPatchType =
            parser.addBooleanOption("get_patch_type");

        // to show sql patch
        OPatchCmdLineParser.Option isSqlPatch =
            parser.addBooleanOption("is_sql_patch");
        // added fmw for rolling patch
        OPatchCmdLineParser.Option isFMWRollingPatch =
            parser.addBooleanOption("is_fmw_rolling_patch");
        // added fmw feature bearing patch
        OPatchCmdLineParser.Option isFMWFeatureBearingPatch =
            parser.addBooleanOption("is_feature_bearing_patch");
        // to show Engineering-Systems supported patch
        OPatchCmdLineParser.Option isEngSystemPatch =
            parser.addBooleanOption("is_system_patch");

        // options for OUI's location
        parser.addStringOption("oui_loc");
        // options for update
        OPatchCmdLineParser.Option updateComponent =
            parser.addStringOption("component");
        OPatchCmdLineParser.Option updateVersion =
            parser.addStringOption("version");
        // options for lspatches
        OPatchCmdLineParser.Option lsp_bugs =
            parser.addBooleanOption("bugs");
        // -verify and -required for lspatches need either -id or exactly one location argument, or
        // the combination is refused.
        OPatchCmdLineParser.Option lsp_verify =
            parser.addBooleanOption("verify");
        OPatchCmdLineParser.Option lsp_required =
            parser.addBooleanOption("required");
        OPatchCmdLineParser.Option lsp_qfile =
            parser.addStringOption("qfile");
        // -all_subpatches changes how rollback picks the ids to roll back for a composite patch.
        OPatchCmdLineParser.Option all_subpatches =
            parser.addBooleanOption("all_subpatches");

        // prereq_result option
        OPatchCmdLineParser.Option prereq_result = parser.addStringOption(
            "prereq_result");

        String ohJavaPropertyOption = "OPatch.ORACLE_HOME";

        Properties sysProps = System.getProperties();
        sysProps.getProperty(ohJavaPropertyOption);

        // software library
        OPatchCmdLineParser.Option swLibrary = parser.addStringOption("swlib");


        // options for view-related activity
        OPatchCmdLineParser.Option viewId = parser.addStringOption("view_id");
        OPatchCmdLineParser.Option viewDir = parser.addStringOption("view_dir");
        OPatchCmdLineParser.Option tagId = parser.addStringOption("tag_id");

        // -prune_space and -max_mem only store values for view-related sessions; nothing here
        // validates -max_mem.
        OPatchCmdLineParser.Option pruneSpace =
            parser.addBooleanOption("prune_space");

        OPatchCmdLineParser.Option maxMem = parser.addStringOption("max_mem");

        OPatchCmdLineParser.Option patches = parser.addStringOption("patches");

        // The -archive_dir directory is created, parent directories included, if it is missing.
        OPatchCmdLineParser.Option archive_dir = parser.addStringOption(
            "archive_dir");

        OPatchCmdLineParser.Option patchids = parser.addStringOption("id");

        // The raw first argument is taken as the command before option parsing, so an unknown
        // command is reported with the command list rather than as an option error.
        String arg = args[0];

        dbuff = new StringBuffer("Argument is \"");
        dbuff.append(arg).append("\"");
        OLogger.debug(dbuff);

        // Boolean.parseBoolean returns false for a missing property, so without OPatch.OBREPO the
        // regular command set applies.
        boolean isObrepo = Boolean.parseBoolean(System.getProperties().getProperty("OPatch.OBREPO"));
        // A command recognised by OUSession is routed to the util session unless obrepo mode is
        // on; switchToUtil steers many later branches, including the command check and the util
        // option processing.
        if (OUSession.checkMethod(arg) && !isObrepo) {
            switchToUtil = true;
        }


        // printCommands holds the help lines shown in the error message; supportedCommands is the
        // set of command words accepted as first argument.
        Vector printCommands = new Vector();
        Vector supportedCommands = new Vector();
        InputStream is = null;
        // The help resource depends on both the CAS feature and obrepo mode; obrepo mode without
        // CAS still reads the regular list. Class.getResourceAsStream resolves the relative name
        // against this class's package.
        if(OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS) && isObrepo) {
                is = new CmdLineParser().getClass().getResourceAsStream("support_obrepo_cmds.txt");
        } else {
                is = new CmdLineParser().getClass().getResourceAsStream("support_opatch_cmds.txt");
        }

        // If the resource is missing, is is null and the InputStreamReader constructor throws
        // NullPointerException here, outside the try block below.
        BufferedReader br
            = new BufferedReader(new InputStreamReader(is));

        String thisLine = "";

        // Any exception while filling the two lists is caught and ignored at the end of this
        // block, which leaves supportedCommands with only the entries added so far.
        try {
            OLogger.debug(new StringBuffer(" Add commands for Help"));
            // Each line of the resource becomes one help entry, empty lines included.
            while ((thisLine = br.readLine()) != null) {
                printCommands.add(thisLine);
                OLogger.debug(new StringBuffer(" add command \""
                        + thisLine + "\""));
            }

            OLogger.debug(new StringBuffer(" Add supported commands for validation"));
            // Obrepo mode drops the main command table. With CAS it gets the ZDT table below;
            // without CAS it gets neither, leaving -help and -h as its only accepted words.
            if(!isObrepo) {
                for (int k = 0;
                    k < OPatchVersionSpecific.AVAILABLE_MAIN_CMDS.length;
                    k++) {
                    supportedCommands.add(OPatchVersionSpecific.AVAILABLE_MAIN_CMDS[k]);
                    OLogger.debug(new StringBuffer(" add command \""
                            + OPatchVersionSpecific.AVAILABLE_MAIN_CMDS[k]
                            + "\""));

                }
            }


            if(OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS) && isObrepo) {
                for (int k = 0;
                    k < OPatchVersionSpecific.AVAILABLE_ZDT_CMDS.length;
                    k++) {
                    supportedCommands.add(OPatchVersionSpecific.AVAILABLE_ZDT_CMDS[k]);
                    OLogger.debug(new StringBuffer(" add zdt command \""
                            + OPatchVersionSpecific.AVAILABLE_ZDT_CMDS[k]
                            + "\""));

                }
            }


            // checkstability and restorestability are accepted whenever CAS is supported, in both
            // modes; their handlers below check CAS again.
            if(OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)){
              supportedCommands.add("checkstability");
              supportedCommands.add("restorestability");

            }
            // enablecas and disablecas are accepted only outside obrepo mode.
            if(!isObrepo) {
              supportedCommands.add("enablecas");
              supportedCommands.add("disablecas");
            }
            // The help words are listed with their dash, so "-help" and "-h" as first argument
            // count as commands here.
            supportedCommands.add("-help");
            supportedCommands.add("-h");
            if(!isObrepo) //we dont support fmw in obrepo
                supportedCommands.add("-fmw");

        } catch (Exception ex) {}

        boolean notUtil = !switchToUtil;

        // Only these two command words are matched ignoring case; every other command must match
        // its entry exactly, since Vector.contains uses equals. Example: ISCASREPOSPRESENT becomes
        // iscasrepospresent before the lookup.
        if(arg.toLowerCase().equals("iscasrepospresent") || arg.toLowerCase().equals("enableioc")) {
            arg = arg.toLowerCase();
        }

        // The lookup uses the possibly lower-cased arg, while the session type below is set from
        // the same value.
        boolean notSupportedCommand = !supportedCommands.contains(arg);

        if (notUtil) {
            dbuff = new StringBuffer(
                " Not a command that can be mapped to Util Session.");
            OLogger.debug(dbuff);
        }

        if (notSupportedCommand) {
            dbuff = new StringBuffer(" This command is not supported.");
            OLogger.debug(dbuff);
        }


        // A first argument is rejected only when it is neither a util method nor a supported
        // command. The message lists every help line, each indented by three spaces, and parse
        // returns null.
        if (notUtil && notSupportedCommand) {
            StringBuffer errMsg = new StringBuffer(
                "Unrecognized Command or Option");

            errMsg.append(" (").append(arg).append(")");
            errMsg.append(": 1st argument must be one of the following:\n");

            Enumeration eOPatchCmds = printCommands.elements();

            while (eOPatchCmds.hasMoreElements()) {
                errMsg.append("   ").append(eOPatchCmds.nextElement()).append("\n");
            }

            OPatchEnv.setSyntaxError(true, errMsg.toString());
            return (IOPatchSession) null;
        }

        // set protected member and main property for OPatch session type
        if (arg.equals("-fmw")) {
            // This session type is provisional: the compare handling and the final mapping below
            // overwrite it, and it is also read by the -fmw check before then.
            OPatchEnv.setSessionType("fmw");
        } else if (arg.equals("-help") || arg.equals("-h")) {
            OPatchEnv.setSessionType("help");
        } else {
            // Util methods used as commands get the session type util; the method name itself
            // becomes the util option later.
            if (switchToUtil == true) {
                OPatchEnv.setSessionType("util");
            } else {
                OPatchEnv.setSessionType(arg);
            }
        }

        // load run-time option and complete parser

        initRuntimeOptions(parser);

        // Run-time util and prereq options are added just before this call so that parser.parse
        // recognises them. An OptionException, for an unknown or malformed option, turns into a
        // syntax error and null.
        try {
            parser.parse(args);
        } catch (OPatchCmdLineParser.OptionException e) {
            StringBuffer errMsg = new StringBuffer(
                "Unrecognized Command or Option");
            errMsg.append(": failed to parse arguments \"");
            errMsg.append(e.getMessage());
            errMsg.append("\"");
            OPatchEnv.setSyntaxError(true, errMsg.toString());
            return (IOPatchSession) null;
        }

        // check the DEBUG property
        String debugStr = sysProps.getProperty("OPatch.DEBUG");

        // Each query flag below sets its own display flag and clears query-all, so asking for one
        // property turns off the show-everything mode. The query-all option is checked after all
        // of them and turns it back on.
        if (parser.getOptionValue(isPatchsetUpdate) != null) {
            OPatchEnv.setPatchsetUpdate(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isUpdateComponents) != null) {
            OPatchEnv.setUpdateComponent(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isRollingPatch) != null) {

            OPatchEnv.showRollingPatch(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isPortalPatch) != null) {

            OPatchEnv.showPortalPatch(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        // -is_online_patch sets online mode and the online display flag together.
        if (parser.getOptionValue(isOnlinePatch) != null) {
            OPatchEnv.setOnline(true);
            OPatchEnv.showOnlinePatch(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(online) != null) {
            OPatchEnv.setOnline(true);
        }


        if (parser.getOptionValue(isComponent) != null) {

            OPatchEnv.showComponent(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isBaseBug) != null) {

            OPatchEnv.showBaseBug(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isAutoPatch) != null) {

            OPatchEnv.setAutoPatch(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isPatchModel) != null) {

            OPatchEnv.setPatchModel(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }


        if (parser.getOptionValue(isTranslatablePatch) != null) {

            OPatchEnv.setTranslatablePatch(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isPatchLanguage) != null) {
            OPatchEnv.setPatchLanguage(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isOs) != null) {
            OPatchEnv.showOS(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isSqlPatch) != null) {
            OPatchEnv.showSqlPatch(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isFMWRollingPatch) != null) {
            OPatchEnv.showFMWRollingPatch(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isFMWFeatureBearingPatch) != null) {
            OPatchEnv.showFMWFeatureBearingPatch(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isPatchType) != null) {
            OPatchEnv.showPatchType(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isEngSystemPatch) != null) {
            OPatchEnv.showEngSystemPatch(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isProductFamily) != null) {

            OPatchEnv.showProductFamily(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isDate) != null) {
            OPatchEnv.showDate(true);

            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        if (parser.getOptionValue(isSqlAction) != null) {

            OPatchEnv.showSqlPresence(true);
            // deal with query flags
            OPatchEnv.queryAll(false);
        }

        // Because this check follows every query flag, query-all ends up true whenever its option
        // is present, whatever other query flags were given.
        if (parser.getOptionValue(query_all) != null) {
            OPatchEnv.queryAll(true);
        }

        // -patch_checksum only sets a flag; no checksum is computed here.
        if (parser.getOptionValue(patchChecksum) != null) {
            OPatchEnv.setPatchChecksum(true);
        }

        // deal with --sortByBugsFixed
        if (parser.getOptionValue(sortByBugsFixed) != null) {
            // The raw string is stored as the sort order; no allowed values are checked here.
            String sortOption = (String) parser.getOptionValue(sortByBugsFixed);
            OPatchEnv.setSortByBugsFixed(true);
            OPatchEnv.setLsinv_bug_order(sortOption);
        }

        // deal with --help
        if (parser.getOptionValue(help) != null) {
            // -help and -h set the same help flag; several later checks skip their validation when
            // help is on.
            OPatchEnv.setHelp(true);
        }

        // deal with -h
        if (parser.getOptionValue(helpShort) != null) {
            OPatchEnv.setHelp(true);
        }

        // deal with --trans_patch
        if (parser.getOptionValue(trans_patch) != null) {
            OPatchEnv.setTransPatch(true);
        }

        // deal with -fmw

        // unless the command itself is -fmw, the -fmw option is only
        // accepted together with the help or h option.
        if (parser.getOptionValue(fmwHelpOption) != null) {
            // Unless the command itself is -fmw, -fmw needs -help or -h. Example: "apply -fmw" has
            // session type apply and no help, so it records an argument error and returns null;
            // "apply -help -fmw" sets the fmw help flag instead.
            if (!OPatchEnv.getSessionType().equals("fmw")) {
                if ((parser.getOptionValue(help) == null) &&
                    (parser.getOptionValue(helpShort) == null)) {
                    OPatchEnv.setArgumentError(true,
                        "'fmw' option can be given only with 'help' (or) 'h' option.");
                    return (IOPatchSession) null;
                } else {
                    OPatchEnv.setFmwHelp(true);
                }
            } else {
                OPatchEnv.setFmwHelp(true);
            }
        }

        // -verbose changes levels only when the OPatch.DEBUG property is not "true" (compared
        // ignoring case); with DEBUG on, the verbose flag itself is not set either, which also
        // affects the -auto step below.
        if ((debugStr == null) || (debugStr.compareToIgnoreCase("true") != 0)) {
            // deal with --verbose
            if (parser.getOptionValue(verbose) != null) {
                OPatchEnv.setVerbose(true);
                try {
                    // Log levels are changed through OPatchACL.invokeOLogger by method name; both
                    // the console level and the file level become FINE.
                    OPatchACL.invokeOLogger(new CmdLineParser(), "setLogLevel", new Object[]
                        {
                            OLogger.FINE
                        });
                    OPatchACL.invokeOLogger(new CmdLineParser(), "setLogFileLevel", new Object[]
                        {
                            OLogger.FINE
                        });
                } catch (IllegalAccessException e) {
                    // The checked IllegalAccessException is wrapped in an unchecked
                    // RuntimeException with the same message and stack trace, matching parse's
                    // throws clause.
                    RuntimeException rt = new RuntimeException(e.getMessage());
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
            }
        }

        if (parser.getOptionValue(updateComponent) != null) {
            OPatchEnv.setUpdateComponent((String) parser.getOptionValue(
                    updateComponent));
        }

        if (parser.getOptionValue(updateVersion) != null) {
            OPatchEnv.setUpdateVersion((String) parser.getOptionValue(
                    updateVersion));
        }

        // -auto lowers logging to CONFIG only when DEBUG is off and -verbose was not applied
        // above, so verbose FINE logging is kept. Auto mode itself is set in every case.
        if (parser.getOptionValue(isAuto) != null) {

            //  if neither verbose option nor DEBUG property is set,
            //  set the log mode to be CONFIG
            if ((debugStr == null) ||
                (debugStr.compareToIgnoreCase("true") != 0)) {
                if (!OPatchEnv.isVerbose()) {
                    try {
                        OPatchACL.invokeOLogger(new CmdLineParser(), "setLogLevel", new Object[]
                            {
                                OLogger.CONFIG
                            });
                        OPatchACL.invokeOLogger(new CmdLineParser(), "setLogFileLevel", new Object[]
                            {
                                OLogger.CONFIG
                            });
                    } catch (IllegalAccessException e) {
                        RuntimeException rt = new RuntimeException(e.getMessage());
                        rt.setStackTrace(e.getStackTrace());
                        throw rt;
                    }
                }
            }

            OPatchEnv.setAutoMode();
        }

        // This handle shares the name version with another registration; the user input version is
        // stored from this one.
        if (parser.getOptionValue(version) != null) {
            String uVersion = (String) parser.getOptionValue(version);
            OPatchEnv.setUserInputVersion(uVersion);
        }

        // The domain directory must be a non-empty path to an existing directory. Example:
        // ./dom/../dom is stored as the absolute, normalized path of ./dom when that directory
        // exists.
        if (parser.getOptionValue(domainDir) != null) {
            String correctDomainDir = (String) parser.getOptionValue(domainDir);
            Path f = WrapperFactory.getNioServiceWrapper().getPath(correctDomainDir);

            // isEmpty is tested first, so an empty value is reported without consulting the file
            // system.
            if (correctDomainDir.isEmpty() || !Files.exists(f) || !Files.isDirectory(f)) {
                OPatchEnv.setArgumentError(true, "Please specify a valid domain directory. The given directory \"" + correctDomainDir + "\" is invalid.");
                return (IOPatchSession) null;
            }

            correctDomainDir = f.toAbsolutePath().normalize().toString();
            OPatchEnv.setFMWDomainDir(correctDomainDir);
        }

        // The software library must be an existing, readable directory; its absolute path is
        // stored without normalizing, unlike -domaindir.
        if (parser.getOptionValue(swLibrary) != null) {
            String swLibraryVal = (String) parser.getOptionValue(swLibrary);
            Path f = WrapperFactory.getNioServiceWrapper().getPath(swLibraryVal);

            if (swLibraryVal.isEmpty() || !Files.exists(f)
                || !Files.isDirectory(f) || !Files.isReadable(f)) {
                OPatchEnv.setArgumentError(true,
                    "Please Specify a valid software library directory. The given directory \""
                    + swLibraryVal + "\" is invalid.");
                return (IOPatchSession) null;
            }

            OPatchEnv.setSwLibraryDir(f.toAbsolutePath().toString());
        }

        // The view id, view directory and tag id are stored as given; the createview, synchview,
        // destroyview and tagbranch handlers later require some of them.
        if (parser.getOptionValue(viewId) != null) {
            String viewIdVal = (String) parser.getOptionValue(viewId);
            OPatchEnv.setCasViewId(viewIdVal);
        }

        if (parser.getOptionValue(viewDir) != null) {
            String viewPathVal = (String) parser.getOptionValue(viewDir);
            OPatchEnv.setCasViewPath(viewPathVal);
        }

        if (parser.getOptionValue(tagId) != null) {
            String tagIdVal = (String) parser.getOptionValue(tagId);
            OPatchEnv.setCasTagId(tagIdVal);
        }

        if (parser.getOptionValue(pruneSpace) != null) {
            OPatchEnv.setPruneSpace(true);
        }

        if (parser.getOptionValue(maxMem) != null) {
            String maxMemVal = (String) parser.getOptionValue(maxMem);
            OPatchEnv.setMaxMem(maxMemVal);
        }

        if (parser.getOptionValue(baseconfigPlan) != null) {
            OPatchEnv.setBaseConfigPlan(true);
        }


        // With -mw_home the command value is stored and the middleware flag is set. Otherwise,
        // only for OUI-based setups, the MW_HOME environment variable is stored if non-empty, and
        // the OPatch.MW_HOME property is consulted only to decide the flag; the property's value
        // itself is not stored.
        if (parser.getOptionValue(mw_home) != null) {
            String mwHome = (String) parser.getOptionValue(mw_home);
            OPatchEnv.setCmdMiddlewareHome(mwHome);
            OPatchEnv.setBeaHome(true);
        } else if (OPS.INSTANCE.getSupportServices().isSupport(Feature.OUI_BASED)) {
            String mwHome = null;

            mwHome = OUIReplacer.getEnv("MW_HOME");

            if (mwHome != null && !mwHome.equals("")) {
                OPatchEnv.setEnvMiddlewareHome(mwHome);
            }

            // The property is read only when the environment gave nothing, so a non-empty MW_HOME
            // takes precedence.
            if (mwHome == null || mwHome.equals("")) {
                mwHome = sysProps.getProperty("OPatch.MW_HOME");
            }

            if (mwHome != null && !mwHome.equals("")) {
                OPatchEnv.setBeaHome(true);
            }
        }

        // The WL_HOME property is read only when a middleware home is in use, and an absent
        // property is stored as an empty string.
        if (OPatchEnv.isBeaHome()) {
            String wlsHome = sysProps.getProperty("OPatch.WL_HOME");

            if (wlsHome == null) {
                wlsHome = "";
            }

            OPatchEnv.setWlsHome(wlsHome);
        }

        if (parser.getOptionValue(profile_mask) != null) {
            OPatchEnv.setProfileMask((String) parser.getOptionValue(
                    profile_mask));
        }

        // deal with -targets
        if (parser.getOptionValue(targetList) != null) {
            // Comma-separated targets become a set, so duplicates collapse and order is lost.
            // StringTokenizer skips empty items, so "ms1,,ms2,ms1" yields {ms1, ms2}.
            String tl = ((String) parser.getOptionValue(targetList));
            StringTokenizer tk = new StringTokenizer(tl, ",");
            HashSet mstargets = new HashSet();

            int i = 0;
            while (tk.hasMoreTokens()) {
                String target_elem = tk.nextToken();
                mstargets.add(target_elem);
                i++;
            }

            // set in OPatchEnv
            OPatchEnv.setFMWTargetList(mstargets);
        }

        // Only fmwServer, in any case, is accepted; the value is stored as typed. Without the
        // option the target type defaults to fmwServer, and certain util commands switch it to
        // soaComposite later.
        if (parser.getOptionValue(cmdTargetType) != null) {
            String targetType = (String) parser.getOptionValue(cmdTargetType);

            if (!targetType.equalsIgnoreCase("fmwServer")) {
                StringBuffer ebuff = new StringBuffer("\n" + "The value \"" +
                        targetType +
                        "\" specified for the \"target_type\" option is not valid." +
                        " Please check the command help for a list of valid values." +
                        "\n");
                OPatchEnv.setArgumentError(true, ebuff.toString());
                return (IOPatchSession) null;
            } else {
                OPatchEnv.setFMWCmdTargetType(targetType);
            }
        } else {
            OPatchEnv.setFMWCmdTargetType("fmwServer");
        }

        if (parser.getOptionValue(compositeName) != null) {
            OPatchEnv.setFMWCompositeName((String) parser.getOptionValue(
                    compositeName));
        }

        if (parser.getOptionValue(compositeRev) != null) {
            OPatchEnv.setFMWCompositeRevision((String) parser.getOptionValue(
                    compositeRev));
        }

        if (parser.getOptionValue(domainname) != null) {
            OPatchEnv.setFMWDomainName((String) parser.getOptionValue(
                    domainname));
        }

        // The config file path is stored as given, without an existence check here.
        if (parser.getOptionValue(cfgFile) != null) {
            OPatchEnv.setConfigFile((String) parser.getOptionValue(cfgFile));
        }

        // The id file must exist, be readable and not be a directory. Its ids become the
        // user-supplied patch ids, which rollback and nrollback handling read later.
        if (parser.getOptionValue(idFile) != null) {
            String idFileLoc = (String) parser.getOptionValue(idFile);
            String copyIdFileAbsLoc = idFileLoc;
            // If getPath returns null or the value is empty, the id file is rejected before any
            // file-system check.
            Path idFileObj = WrapperFactory.getNioServiceWrapper().getPath(idFileLoc);

            if (idFileObj == null || idFileLoc.isEmpty()) {
                StringBuffer buff = new StringBuffer("\nThe file location of " +
                        "option \"" + idFile +
                        "\" " +
                        " is invalid.\n");
                OPatchEnv.setArgumentError(true, buff.toString());
                return (IOPatchSession) null;
            } else if (!Files.exists(idFileObj) || !Files.isReadable(idFileObj)) {
                StringBuffer buff = new StringBuffer("\nThe file location of " +
                        "option \"" + idFile +
                        "\" " +
                        " does not" +
                        " exist or is not readable.\n");
                OPatchEnv.setArgumentError(true, buff.toString());
                return (IOPatchSession) null;
            } else if (Files.isDirectory(idFileObj)) {
                StringBuffer buff = new StringBuffer("\nThe input" +
                        " location of option \"" + idFile +
                        "\"" +
                        " is a directory. Please specify a file with\n" +
                        "absolute path\n");
                OPatchEnv.setArgumentError(true, buff.toString());
                return (IOPatchSession) null;
            }

            // The path is made absolute; if that conversion throws, the given string is kept as it
            // was.
            try {
                // make the id file path absolute
                idFileLoc = idFileObj.toFile().getAbsolutePath();
            } catch (Exception e) {
                idFileLoc = copyIdFileAbsLoc;
            }

            try {
                // get the ids from the file
                String idFileContent = OPatchSessionHelper.readTextFile(idFileLoc);
                // The regex is a character class of whitespace, '|' and ','. Example: "123,456|789
                // 123" splits into 123, 456, 789 and 123; the duplicate is dropped, leaving three
                // ids. Consecutive separators give empty strings, which are skipped.
                String[] rollbackIds = idFileContent.split("[\\s|,]");
                ArrayList patchIds = new ArrayList();

                for (int i = 0; i < rollbackIds.length; i++) {
                    String id = rollbackIds[i].trim();

                    if ((id != null) && !id.equals("")) {
                        // A slash becomes an underscore, so 12345/ja is stored as 12345_ja, the
                        // same form used for -id.
                        id = id.replaceAll("/", "_");

                        // avoid adding duplicate ids
                        if (!patchIds.contains(id)) {
                            patchIds.add(id);
                        }
                    }
                }

                // save the patchIds as user supplied
                // patch ids for rollback operation
                String[] pIDs = new String[patchIds.size()];
                patchIds.toArray(pIDs);
                // These ids may be replaced later: -id values set the same list, and nrollback and
                // rollback rewrite it with composite constituents.
                OPatchEnv.setUserSuppliedPatchIDs(pIDs);
            } catch (RuntimeException e) {
                // Unable to parse the file
                StringBuffer buff = new StringBuffer("\nUnable to parse file" +
                        " \"" + idFileLoc +
                        "\" for rollback ids.\n");
                OPatchEnv.setArgumentError(true, buff.toString());
                return (IOPatchSession) null;
            }
        }

        if (parser.getOptionValue(ptlSchema) != null) {
            OPatchEnv.setPtlSchema((String) parser.getOptionValue(ptlSchema));
        }

        if (parser.getOptionValue(ptlPassword) != null) {
            OPatchEnv.setPtlPassword((String) parser.getOptionValue(ptlPassword));
        }

        if (parser.getOptionValue(ptlConnect) != null) {
            OPatchEnv.setPtlConnect((String) parser.getOptionValue(ptlConnect));
        }

        // -silent only sets a flag here; nothing else in this method depends on it.
        if (parser.getOptionValue(silent) != null) {
            OPatchEnv.setSilent(true);
        }

        // deal with --force
        if (parser.getOptionValue(force) != null) {
            // -force also turns on force-conflict and logs that. It is applied before the -xml
            // step, which lets an existing XML output file be overwritten.
            OPatchEnv.setForce(true);
            OPatchEnv.setForceConflict(true);
            OLogger.printlnOnLog(
                "implicitly set '-force_conflict' when '-force' present");
        }

        // deal with --oop
        if (parser.getOptionValue(oop) != null) {
            if (OPatchEnv.getOOPStartMode() == "") {
                OPatchEnv.setOOPStartMode("OOP_cmd");
            }

            // If the OOP status is already true when -oop is processed, parse throws a
            // RuntimeException instead of recording an error.
            if (OPatchEnv.getOOPStatus() == true) {
                String errorMsg = "OOP is already in use.";
                throw new RuntimeException(errorMsg);
            }

            OPatchEnv.setOOPStatus(true);
        }

        // deal with --forceconflict
        if (parser.getOptionValue(forceConflict) != null) {
            OPatchEnv.setForceConflict(true);
        }

        // deal with --optimize
        if (parser.getOptionValue(optimize) != null) {
            OPatchEnv.setOptimize(true);
            OLogger.printlnOnLog(
                "implicitly set '-force_conflict', '-force' when '-optimize' present");
        }

        // deal with --nonrollbackable
        if (parser.getOptionValue(nonrollbackable) != null) {
            // -nonrollbackable only sets the flag and logs it; no other option is changed.
            OPatchEnv.setNonrollbackable(true);
            OLogger.printlnOnLog(
                "Opatch is making the patch as non-rollbackable");
        }

        // deal with --cleanuparchives
        if (parser.getOptionValue(cleanuparchives) != null) {
            OPatchEnv.setutilCleanupArchivesSpecified(true);
            OLogger.printlnOnLog(
                "OPatch will cleanup the archives from secondary .patch_storage.");
        }

        // deal with --lsarchives
        if (parser.getOptionValue(lsarchives) != null) {
            // -lsarchives sets the util list-archives flag and logs it; it does not check that the
            // command is util.
            OPatchEnv.setutilLsArchivesSpecified(true);
            OLogger.printlnOnLog(
                "OPatch will list the archived patchess in secondary .patch_storage.");
        }


        // deal with --autoRollbackSubsets
        if (parser.getOptionValue(autoRollbackSubsets) != null) {
            OPatchEnv.setAutoRollbackSubsets(true);
        }

        // deal with --phase_one.
        if (parser.getOptionValue(phase_one) != null) {
            // The two-phase options are accepted only when the patching flow is TWO_PHASE; the
            // CAS_REPO flow and any other flow each record their own argument error and return
            // null.
            if (OPatchEnv.getPatchingFlow().equals(PatchingFlow.TWO_PHASE)) {
                OPatchEnv.setCASPhase1();
            } else if (OPatchEnv.getPatchingFlow().equals(PatchingFlow.CAS_REPO)) {
                OPatchEnv.setArgumentError(true, "The given two-phase option is invalid in" +
                                           " the Cas Repo directly patching flow.");
                return (IOPatchSession) null;
            } else {
                OPatchEnv.setArgumentError(true, "The given two-phase option is invalid in" +
                                           " the environment that is not CAS-enabled.");
                return (IOPatchSession) null;
            }
        }

        // deal with --phase_two.
        if (parser.getOptionValue(phase_two) != null) {
            // -phase_two follows the same flow rule as -phase_one and can be given alone; later,
            // the napply handling rejects it when patch locations are given too.
            if (OPatchEnv.getPatchingFlow().equals(PatchingFlow.TWO_PHASE)) {
                OPatchEnv.setCASPhase2();
            } else if (OPatchEnv.getPatchingFlow().equals(PatchingFlow.CAS_REPO)) {
                OPatchEnv.setArgumentError(true, "The given two-phase option is invalid in" +
                                           " the Cas Repo directly patching flow.");
                return (IOPatchSession) null;
            } else {
                OPatchEnv.setArgumentError(true, "The given two-phase option is invalid in" +
                                           " the environment that is not CAS-enabled.");
                return (IOPatchSession) null;
            }
        }

        // deal with --ohinstanceup
        if (parser.getOptionValue(ohInstanceUp) != null) {
            // -ohinstanceup only sets a flag in OPatchEnv.
            OPatchEnv.setOhInstanceUp(true);
        }

        if (parser.getOptionValue(scriptsenabledforopatchovercas) != null) {
            // Script execution over CAS is accepted only when the CAS feature is supported.
            if(OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                OPatchEnv.setScriptsEnabledforCAS(true);
            }
            else {
                OPatchEnv.setArgumentError(true, "The given two-phase option" +
                    " is invalid in the environment that is not CAS-enabled.");
                return (IOPatchSession) null;
            }
        }
        // deal with FullDBCasRepo option.
        if (parser.getOptionValue(fullDBCasRepo) != null) {
            // -fullDBCasRepo is accepted only when the CAS feature is supported.
            if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                OPatchEnv.setFullDBCasRepo(true);
            } else {
                OPatchEnv.setArgumentError(true, "The given fullDBCasRepo option" +
                        " is invalid in the environment that is not CAS-enabled.");
                return (IOPatchSession) null;
            }
        }


        // deal with --local
        if (parser.getOptionValue(local) != null) {
            OPatchEnv.setLocal(true);
        }

        // deal with --minimize_downtime
        if (parser.getOptionValue(minimize_downtime) != null) {
            OPatchEnv.setMinDowntime(true);
        }

        // deal with --All_node
        if (parser.getOptionValue(all_node) != null) {

            // Any use of -all_nodes ends parsing with an argument error. Without it, local mode is
            // switched on, so local ends up true for every run that gets past this step, and only
            // the connect-string step below can switch it off again.
            OPatchEnv.setArgumentError(true,
                "The flag -all_nodes is nolonger valid. For offline patches, this flag is not supported. For online patche, this flag is not needed");
            return (IOPatchSession) null;
        } else {

            OPatchEnv.setLocal(true);
        }

        // deal with --nolink
        if (parser.getOptionValue(nolink) != null) {
            OPatchEnv.setNolink(true);
        }

        // deal with --no_patchgen
        if (parser.getOptionValue(nopatchgen) != null) {
            OPatchEnv.setNoPatchgen(true);
        }

        if (parser.getOptionValue(version_all) != null) {
            OPatchEnv.setVersionAll(true);
        }

        // At most five dot-separated parts are allowed, each parseable as an int. Example:
        // 12.2.0.1.0 passes; 12.2.0.1.0.1 has six parts and fails; 12.x and 12..1 fail on
        // parseInt. parseInt accepts a leading sign, so 12.-1 passes.
        if (parser.getOptionValue(version_v2c) != null) {
            String v2cStr = (String) parser.getOptionValue(version_v2c);
            String[] v2cNumberStrs = new String[0];
            v2cNumberStrs = v2cStr.split("\\.");

            if (v2cNumberStrs.length > 5) {
                OPatchEnv.setArgumentError(true,
                    "Please specify a valid version. " + "The given version " +
                    v2cStr + " is invalid.");
                return (IOPatchSession) null;
            }

            for (int i = 0; i < v2cNumberStrs.length; i++) {
                try {
                    Integer.parseInt(v2cNumberStrs[i]);
                } catch (NumberFormatException e) {
                    OPatchEnv.setArgumentError(true,
                        "Please specify a valid version. " +
                        "The given version " + v2cStr + " is invalid.");
                    return (IOPatchSession) null;
                }
            }

            OPatchEnv.setVersionV2c(v2cStr);
        }

        // The value is split on commas and each part trimmed. Example: " /u01/oh1 , /u01/oh2"
        // becomes {"/u01/oh1", "/u01/oh2"}. String.split drops trailing empty strings, so a
        // trailing comma adds nothing, while an inner empty item stays as an empty string.
        if (parser.getOptionValue(version_ohs) != null) {
            String ohsStr = (String) parser.getOptionValue(version_ohs);
            String[] oracleHomeStrs = new String[0];
            oracleHomeStrs = ohsStr.split(",");

            String[] trimHomes = new String[oracleHomeStrs.length];

            for (int i = 0; i < oracleHomeStrs.length; i++) {
                trimHomes[i] = oracleHomeStrs[i].trim();
            }

            OPatchEnv.setVersionOhs(trimHomes);
        }


        // The lsinventory all flag cannot be combined with -detail or -details; varMsg names
        // whichever were given for message OUI-67222.
        if ((parser.getOptionValue(lsinv_all) != null) &&
            ((parser.getOptionValue(lsinv_detail) != null) ||
             (parser.getOptionValue(lsinv_details) != null))) {
            String varMsg = "";

            if ((parser.getOptionValue(lsinv_detail) != null) &&
                (parser.getOptionValue(lsinv_details) != null)) {
                varMsg = "detail details";
            } else if (parser.getOptionValue(lsinv_detail) != null) {
                varMsg = "detail";
            } else if (parser.getOptionValue(lsinv_details) != null) {
                varMsg = "details";
            }

            String errorMsg = OLogger.getString("OUI-67222",
                    new Object[] { "all", varMsg });
            OPatchEnv.setSyntaxError(true, errorMsg);
            return (IOPatchSession) null;
        }

        if (parser.getOptionValue(lsinv_all) != null) {
            OPatchEnv.setLsinv_all(true);
        }

        if (parser.getOptionValue(util_all) != null) {
            OPatchEnv.setUtil_all(true);
        }

        // deal with --detail and --details option as meaning the same
        if ((parser.getOptionValue(lsinv_detail) != null) ||
            (parser.getOptionValue(lsinv_details) != null)) {
            // Giving both -detail and -details is a syntax error, even though they mean the same.
            if ((parser.getOptionValue(lsinv_detail) != null) &&
                (parser.getOptionValue(lsinv_details) != null)) {
                String errorMsg = OLogger.getString("OUI-67222",
                        new Object[] { "detail", "details" });
                OPatchEnv.setSyntaxError(true, errorMsg);
                return (IOPatchSession) null;
            }
            OPatchEnv.setLsinv_detail(true);
        }

        // With help on, the -xml value is ignored entirely. Otherwise the remaining arguments must
        // be exactly the command word, and the value must end in .xml unless it is a help word.
        if (parser.getOptionValue(lsinv_xml) != null) {
            String fileLoc = (String) parser.getOptionValue(lsinv_xml);

            if (!OPatchEnv.isHelp()) {
                String[] fileNames = parser.getRemainingArgs();

                if (fileNames.length != 1) {
                    OPatchEnv.setArgumentError(true,
                        "-xml option must be followed by one xml filename.");
                    return (IOPatchSession) null;
                }

                // For "lsinv -xml -help" the parser takes the help word as the file value, so it
                // is turned into the help flag instead.
                if ((!fileLoc.equals("-help")) && (!fileLoc.equals("-h"))) {
                    if (!fileLoc.endsWith(".xml")) {
                        OPatchEnv.setArgumentError(true,
                            "In 'opatch lsinv -xml <xmlFile>', " +
                            "the -xml option must be followed by a .xml file.");
                        return (IOPatchSession) null;
                    }

                    Path file = WrapperFactory.getNioServiceWrapper().getPath(fileLoc);

                    // An existing file is refused unless -force was applied earlier in this
                    // method, in which case a notice says it will be overwritten. An existing
                    // directory is refused in every case.
                    if (Files.exists(file) && !Files.isDirectory(file)) {
                        if (!OPatchEnv.isForce()) {
                            StringBuffer buff = new StringBuffer(
                                "Cannot use file \"");
                            buff.append(fileLoc);
                            buff.append("\" to generate XML output.\n");
                            buff.append("Specify path/filename ");
                            buff.append("and " +
                                "make sure filename doesn't exist.");
                            OPatchEnv.setArgumentError(true, buff.toString());
                            return (IOPatchSession) null;
                        } else {
                            StringBuffer buff = new StringBuffer("File \"");
                            buff.append(fileLoc);
                            buff.append("\" exists.  "
                                        + "OPatch will over-write existing content.");
                            OLogger.println(buff.toString());
                        }
                    } else if (Files.exists(file) && Files.isDirectory(file)) {
                        StringBuffer buff = new StringBuffer(
                            "Cannot use directory \"");
                        buff.append(fileLoc);
                        buff.append("\" to generate XML output.\n");
                        buff.append("Specify both path/filename and ");
                        buff.append("make sure filename doesn't exist.");
                        OPatchEnv.setArgumentError(true, buff.toString());
                        return (IOPatchSession) null;
                    }

                    OPatchEnv.setLsinv_xml(true);
                    OPatchEnv.setLsinv_xml_loc(fileLoc);
                } else {
                    OPatchEnv.setHelp(true);
                }
            }
        }

        // The remaining arguments start with the command word, so compare is recognised here when
        // it is the first non-option argument.
        String[] fileNames = parser.getRemainingArgs();

        // deal with compare (compare two xml files)
        if ((fileNames != null) && (fileNames.length > 0)) {
            // compare needs exactly two file arguments after it, which become the two locations.
            // With help on, any count is accepted and the session type still becomes compare.
            if (fileNames[0].equals("compare")) {
                OPatchEnv.setXMLCompare(true);

                if (OPatchEnv.isHelp()) {
                    OPatchEnv.setSessionType("compare");
                }

                if (parser.getRemainingArgs().length == 3) {
                    OPatchEnv.setXMLCompare_loc1(fileNames[1]);
                    OPatchEnv.setXMLCompare_loc2(fileNames[2]);
                    OPatchEnv.setSessionType("compare");
                } else {
                    if (!OPatchEnv.isHelp()) {
                        OPatchEnv.setArgumentError(true,
                            "'opatch compare' must be followed by two xml" +
                            " files generated by 'lsinv -xml' command.");
                        return (IOPatchSession) null;
                    }
                }
            }
        }

        // The -patch value is stored as a sort order together with its flag.
        if (parser.getOptionValue(lsinv_patch) != null) {
            OPatchEnv.setLsinv_patch(true);

            String patchSortOption = (String) parser.getOptionValue(lsinv_patch);
            OPatchEnv.setLsinv_patch_order(patchSortOption);
        }

        if (parser.getOptionValue(lsinv_patch_id) != null) {
            OPatchEnv.setLsinv_patch_id(true);

            String patchSortOption =
                (String) parser.getOptionValue(lsinv_patch_id);
            OPatchEnv.setLsinv_patch_id_order(patchSortOption);
        }

        // The -prereq_result value is stored as given.
        if (parser.getOptionValue(prereq_result) != null) {
            OPatchEnv.setPrereqResult((String) parser.getOptionValue(
                    prereq_result));
        }

        if (parser.getOptionValue(lsinv_inactive) != null) {
            OPatchEnv.setLsinv_inactive(true);
        }

        if (parser.getOptionValue(lsinv_last_update) != null) {
            OPatchEnv.setLsinv_last_update_checked(true);
        }


        if (parser.getOptionValue(lsinv_match) != null) {
            OPatchEnv.setLsInv_match(true);
        }

        // deal with --group_by_date
        if (parser.getOptionValue(groupByDate) != null) {
            OPatchEnv.setGroupByDate(true);
        }

        // deal with --norestart
        if (parser.getOptionValue(norestart) != null) {
            // -norestart, -nonrolling and -interactive call setters without arguments; the flag
            // values are fixed by OPatchEnv.
            OPatchEnv.setNoRestart();
        }

        // deal with --generateSteps
        if (parser.getOptionValue(generateSteps) != null) {
            OPatchEnv.setGenerateSteps(true);
        }


        if (parser.getOptionValue(nonrolling) != null) {
            OPatchEnv.setNonrolling();
        }

        if (parser.getOptionValue(reboot) != null) {
            OPatchEnv.setReboot(true);
        }

        if (parser.getOptionValue(interactive) != null) {
            OPatchEnv.setInteractive();
        }

        if (parser.getOptionValue(restart) != null) {
            OPatchEnv.setRestarted(true);
        }


        // -report and -analyze mean the same. They clear the create-RAC-file flag, but
        // -createracFile is applied next, so giving both leaves that flag on. Without either
        // option, report is set to false explicitly.
        if ((parser.getOptionValue(report) != null) ||
            (parser.getOptionValue(analyze) != null)) {// analyze = report
            OPatchEnv.setReport(true);
            OPatchEnv.setCreateRacFile(false);
        } else {

            OPatchEnv.setReport(false);
        }

        if (parser.getOptionValue(createRacFile) != null) {
            OPatchEnv.setCreateRacFile(true);
        }

        // deal with --no_bug_superset
        if (parser.getOptionValue(noSuperset) != null) {
            // -no_bug_superset, -skip_subset and -skip_duplicate only set flags here; composite
            // napply detection below refuses the latter two.
            OPatchEnv.setNoBugSuperset(true);
        }

        // deal with --skip_subset
        if (parser.getOptionValue(skipSubset) != null) {
            OPatchEnv.setSkipSubset(true);
        }

        // deal with --skip_duplicate
        if (parser.getOptionValue(skipDuplicate) != null) {
            OPatchEnv.setSkipDuplicate(true);
        }


        // deal with --emsc
        if (parser.getOptionValue(ignoreConflict) != null) {
            OPatchEnv.setIgnoreConflict(true);
        }

        // deal with --emsm
        if (parser.getOptionValue(ignoreMissingComp) != null) {
            OPatchEnv.setIgnoreMissingComponent(true);
        }

        // deal with --preoptend
        if (parser.getOptionValue(preoptend) != null) {

            // do nothing here
        }

        // deal with --postoptend
        if (parser.getOptionValue(postoptend) != null) {

            // do nothing here
        }

        // deal with --initoptend
        if (parser.getOptionValue(initoptend) != null) {

            // do nothing here
        }

        // deal with --all
        if (parser.getOptionValue(gi_all) != null) {
            // This handle is one of several registered under the name all; this step sets the GI
            // patching-all flag when it reports a value.
            OPatchEnv.setGIPatchingAll(true);
        }

        // deal with ORACLE_HOME
        if (parser.getOptionValue(oracleHome) != null) {
            // get the ORACLE_HOME from the given option.
            OPatchEnv.setCmdOracleHome((String) parser.getOptionValue(
                    oracleHome));
        } else {
            // get ORACLE_HOME from the environment using OUI API.
            try {
                // Without -oh, ORACLE_HOME comes from OUIReplacer.getEnv; a null result leaves the
                // environment home unset. Any Throwable from the lookup is reported as a non-OUI
                // home and ends parsing. Later steps build the JRE, JDK, inventory pointer and
                // query file paths from OPatchEnv.getOracleHome.
                String oh = OUIReplacer.getEnv("ORACLE_HOME");

                if (oh != null) {
                    OPatchEnv.setEnvOracleHome(oh);
                }
            } catch (Throwable t) {
                StringBuffer tBuff = new StringBuffer(
                    "This Oracle Home is not OUI based.");
                tBuff.append(
                    " Please use -oh option to specify the oracle home to work on. ");
                OLogger.println(tBuff.toString());
                OPatchEnv.setArgumentError(true, tBuff.toString());
                return (IOPatchSession) null;
            }
        }

        // when an OCM response file is given, the EM OCM flag is cleared
        boolean ocmrfSet = false;

        // The response file path is normalized to an absolute path before the existence and
        // directory checks, and that normalized path is stored. The flag set here later clears the
        // EM OCM flag.
        if (parser.getOptionValue(ocmrf) != null) {
            ocmrfSet = true;

            String ocmResp = (String) parser.getOptionValue(ocmrf);


            Path f = WrapperFactory.getNioServiceWrapper().getPath(ocmResp);

            if (f == null) {
                OPatchEnv.setArgumentError(true, "Given 'ocmrf' string is not recognised as a file.");
                return (IOPatchSession) null;
            }

            String absRespFile = null;
            absRespFile = f.toAbsolutePath().normalize().toString();
            f = WrapperFactory.getNioServiceWrapper().getPath(absRespFile);

            if (!Files.exists(f)) {
                OPatchEnv.setArgumentError(true, "Given 'ocmrf' file does not exists.");
                return (IOPatchSession) null;
            }

            if (Files.isDirectory(f)) {
                OPatchEnv.setArgumentError(true, "Given 'ocmrf' file is a directory and not a file.");
                return (IOPatchSession) null;
            }

            OPatchEnv.setOCMResponseFileLoc(absRespFile);
        }

        // On OUI-based setups a non-empty EMDROOT sets the EM OCM flag, unless -ocmrf was given,
        // in which case the flag is cleared right away.
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.OUI_BASED)) {
            String emdRoot = "";

            // try to get the EMDROOT env variable
            boolean isOUIOkForEmdRoot = OUIVersion.isOUIGoodForErrEnvVar(
                    "10.2.0.4.0");

            // On Windows with an OUI that fails the 10.2.0.4.0 check, the value is read by echoing
            // %EMDROOT% through cmd instead of the OUI API.
            if ((OPatchEnv.isWindows()) && (!isOUIOkForEmdRoot)) {
                // older OUI on windows: read EMDROOT through cmd

                OLogger.debug(new StringBuffer(
                        "Falling back to checking EMDROOT without OUI help..."));
                SystemCall.ExecReturn ret = SystemCall.runtimeExec(
                        "cmd /C \"echo %EMDROOT%\"");
                String retMsg = ret.getNormalMessage();

                retMsg = retMsg.trim();

                // An unset variable is echoed back literally as %EMDROOT%, so that output is
                // mapped to an empty value.
                if (retMsg.equalsIgnoreCase("%EMDROOT%")) {
                    emdRoot = "";
                } else {
                    emdRoot = retMsg;
                }

            } else {
                // as usual, call OUI API
                OLogger.debug(new StringBuffer(
                        "Checking EMDROOT using OUI's API..."));
                emdRoot = OUIReplacer.getEnv("EMDROOT");

            }

            if ((emdRoot != null) && (!emdRoot.equals(""))) {
                OPatchEnv.setEmOcmFlag(true);

                if (ocmrfSet == true) {
                    OPatchEnv.setEmOcmFlag(false);
                }
            }
        }

        // installer and em, in any case, set the EM OCM flag and print the caller. -ocmrf clears
        // the flag again even when the caller was something else.
        if (parser.getOptionValue(embedded) != null) {
            String eCaller = (String) parser.getOptionValue(embedded);

            if (eCaller.equalsIgnoreCase("installer") == true) {
                OLogger.println("Embedded caller is installer");
                OPatchEnv.setEmOcmFlag(true);
            } else if (eCaller.equalsIgnoreCase("em") == true) {
                OLogger.println("Embedded caller is em");
                OPatchEnv.setEmOcmFlag(true);
            }

            if (ocmrfSet == true) {
                OPatchEnv.setEmOcmFlag(false);
            }
        }

        if (parser.getOptionValue(fileLocation) != null) {
            OPatchEnv.setFileLoc((String) parser.getOptionValue(fileLocation));
        }

        // The property file path is stored first, and the user properties are read afterwards and
        // merged with the bundled ones. Any exception turns its message into an argument error.
        if (parser.getOptionValue(propertyFile) != null) {
            try {
                OPatchEnv.setPropertyFile((String) parser.getOptionValue(propertyFile));

                OPatchProperty dummy = new OPatchProperty();
                Properties userProp = OPatchProperty.getUserProperty();
                Properties bundledProp = dummy.getBundledProperty();

                Properties mergedProp = OPatchProperty.mergeProperties(userProp, bundledProp);
                OPatchEnv.setOPatchProperties(mergedProp);
            } catch (Exception e) {
                OPatchEnv.setArgumentError(true, e.getMessage());
                return (IOPatchSession) null;
            }
        }


        // Each entry separated by spaces or commas has the form sid[:user[:password[:node]]], and
        // duplicate entries are dropped. Example: "orcl:usr:pw:n1,orcl2" yields sids {orcl,
        // orcl2}, users {usr, ""}, passwords {pw, ""} and nodes {n1, ""}.
        if (parser.getOptionValue(connStr) != null) {

            String s = (String) parser.getOptionValue(connStr);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            // countTokens is zero for an empty value or one made only of spaces and commas, which
            // is reported as an empty connect string.
            int manyConnectionsGiven = tk.countTokens();

            // check that if the number of connection strings provided
            if (manyConnectionsGiven <= 0) {
                OPatchEnv.setArgumentError(true, "Empty connect string provided.");
                return (IOPatchSession) null;
            }

            tk.countTokens();

            // now we need to parse the connectionString
            // into sid, username, password, node

            ArrayList connStrs = new ArrayList();
            int i = 0;

            while (tk.hasMoreTokens()) {
                String pID = tk.nextToken();

                // store it in an array
                if (!connStrs.contains(pID)) {
                    connStrs.add(pID);
                }

                i++;
            }

            String[] sids = new String[connStrs.size()];
            String[] dbUserNames = new String[connStrs.size()];
            String[] dbPasswords = new String[connStrs.size()];
            String[] dbNodes = new String[connStrs.size()];

            for (int cIter = 0; cIter < connStrs.size(); cIter++) {
                String conn = (String) connStrs.get(cIter);
                // split it up
                // sid:db_name:password:db_node separated by ':'
                String[] splittedStr = conn.split(":");

                // split drops trailing empty strings, so an entry of only colons such as ":" or
                // "::" gives zero parts and is reported as empty.
                if (splittedStr.length == 0) {
                    OPatchEnv.setArgumentError(true, "Empty connect string provided.");
                    return (IOPatchSession) null;
                }

                // Each part count from one to four fills the four arrays at the same index, and an
                // empty first part is rejected as an empty SID. Example: ":usr" splits into {"",
                // "usr"} and fails on the SID.
                if (splittedStr.length == 1) {
                    // only sid is mentioned
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }
                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = "";
                    dbPasswords[cIter] = "";
                    dbNodes[cIter] = "";
                }

                // Trailing colons vanish in split, so "orcl:usr:" counts as two parts and then
                // fails the check that a user needs a password.
                if (splittedStr.length == 2) {
                    // sid, db_name
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }
                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = "";
                    dbNodes[cIter] = "";
                }

                if (splittedStr.length == 3) {
                    // sid, db_name, db_password
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }
                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = splittedStr[2];
                    dbNodes[cIter] = "";
                }

                if (splittedStr.length == 4) {
                    // sid:db_name:db_password:db_node
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }

                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = splittedStr[2];
                    dbNodes[cIter] = splittedStr[3];
                }

                // More than four parts, such as "a:b:c:d:e", is an invalid connect string.
                if (splittedStr.length > 4) {
                    OPatchEnv.setArgumentError(true,
                        "Invalid connect string provided.");
                    return (IOPatchSession) null;
                }

                // check that dbUserName is valid.
                if (!dbUserNames[cIter].equals("")) {
                    // a valid username is provided, however the password should be
                    // provided.
                    if (dbPasswords[cIter].equals("")) {
                        // password is not provided.
                        OPatchEnv.setArgumentError(true,
                            "Empty password cannot be part of 'connectString' option since username is not empty.");
                        return (IOPatchSession) null;
                    }
                }
            }

            // set these array in OPatchEnv
            OPatchEnv.setDBSids(sids);
            OPatchEnv.setDBUsers(dbUserNames);
            OPatchEnv.setDBPasswds(dbPasswords);
            OPatchEnv.setDBNodes(dbNodes);

            // dbNodes.length counts entries, not filled node names, so any two distinct entries
            // switch to all-node mode and turn local mode off, even without node names.
            if (dbNodes.length > 1) {
                // more than one DB node, patch all nodes
                OPatchEnv.setAllNode(true);
                OPatchEnv.setLocal(false);
                OPatchEnv.setUser_allNode(true);
            }


        }

        // An explicit -jre is stored and marked as specified. Otherwise the JRE location defaults
        // to the ORACLE_HOME followed by the JRE directory from StringResource.
        if (parser.getOptionValue(jreLoc) != null) {
            OPatchEnv.setJreLoc((String) parser.getOptionValue(jreLoc));
            OPatchEnv.setJreOptionSpecified(true);
        } else {
            StringBuffer tmpB = new StringBuffer(OPatchEnv.getOracleHome());
            // default JRE path under the Oracle Home
            tmpB.append(File.separator);
            tmpB.append(StringResource.JRE_DIRECTORY);
            OPatchEnv.setJreLoc(tmpB.toString());
        }

        // The -ignorePrereq value is stored as given and marked as specified.
        if (parser.getOptionValue(ignorePrereq) != null) {
            OPatchEnv.setignorePrereq(
                (String) parser.getOptionValue(ignorePrereq));
            OPatchEnv.setignorePrereqSpecified(true);
        }

        if (parser.getOptionValue(unarchive) != null) {
            OPatchEnv.setutilUnArchiveSpecified(true);
        }

        if (parser.getOptionValue(obfuscate) != null) {
            OPatchEnv.setutilObfuscateSpecified(true);
        }

        if (parser.getOptionValue(deobfuscate) != null) {
            OPatchEnv.setutilDeobfuscateSpecified(true);
        }

        if (parser.getOptionValue(cleanuparchives) != null) {
            OPatchEnv.setutilCleanupArchivesSpecified(true);
        }

        // -deleteinactivepatches and -listorderedinactivepatches set util flags; their string
        // values are not stored here.
        if (parser.getOptionValue(deleteInactivePatches) != null) {
            OPatchEnv.setutilDeleteInactivePatches(true);
        }

        if (parser.getOptionValue(listOrderedInactivePatches) != null) {
            OPatchEnv.setutilListOrderedInactivePatches(true);
        }



        // An explicit -jdk must pass OPatchEnv.isJarCommandAvailable, or message OUI-67118 is
        // recorded. Without it, a middleware home takes JAVA_HOME from OUIReplacer, which may be
        // null, and any other home uses ORACLE_HOME/jdk.
        if (parser.getOptionValue(jdkLoc) != null) {
            // check
            String loc = (String) parser.getOptionValue(jdkLoc);

            if (!OPatchEnv.isJarCommandAvailable(loc)) {
                String msg = OLogger.getString("OUI-67118",
                        new Object[] { loc });
                OPatchEnv.setArgumentError(true, msg);

                return (IOPatchSession) null;
            }
            // set
            OPatchEnv.setJdkLoc(loc);
        } else {
            try {
                if (OPatchEnv.isBeaHome()) {
                    String javaHome = OUIReplacer.getEnv("JAVA_HOME");
                    OPatchEnv.setJdkLoc(javaHome);
                } else {
                    StringBuffer tmpB = new StringBuffer(OPatchEnv.getOracleHome());
                    tmpB.append(File.separator);
                    // default is Oracle_Home/jdk
                    tmpB.append("jdk");
                    OPatchEnv.setJdkLoc(tmpB.toString());
                }
            } catch (Throwable t) {
                StringBuffer tBuff = new StringBuffer(
                    "This Oracle Home is not OUI based.");
                tBuff.append(
                    " Please use -jdk option to specify the java to be used. ");
                OLogger.println(tBuff.toString());
                OPatchEnv.setArgumentError(true, tBuff.toString());
                return (IOPatchSession) null;
            }
        }

        // Outside Windows, the inventory pointer defaults to ORACLE_HOME/oraInst.loc and is marked
        // as specified, just like an explicit value; on Windows without the option nothing is set.
        if (parser.getOptionValue(invPtrLoc) != null) {
            // if an invPtrLoc is present, use it
            OPatchEnv.setInvPtrLoc((String) parser.getOptionValue(invPtrLoc));
            OPatchEnv.setInvPtrLocSpecified();
        } else if (!OPatchEnv.isWindows()) {
            // Set invptrloc to %OH%/oraInst.loc if it is not provided
            OPatchEnv.setInvPtrLoc(OPatchEnv.getOracleHome() + File.separator +
                "oraInst.loc");
            OPatchEnv.setInvPtrLocSpecified();
        }


        if (parser.getOptionValue(noPostScriptOpt) != null) {
            OPatchEnv.setNoPostScriptOpt(true);
        }

        if (parser.getOptionValue(noPreScriptOpt) != null) {
            OPatchEnv.setNoPreScriptOpt(true);
        }


        if (parser.getOptionValue(preopt) != null) {
            OPatchEnv.setPreopt((String) parser.getOptionValue(preopt));
        }

        if (parser.getOptionValue(postopt) != null) {
            OPatchEnv.setPostopt((String) parser.getOptionValue(postopt));
        }

        if (parser.getOptionValue(initopt) != null) {
            OPatchEnv.setInitopt((String) parser.getOptionValue(initopt));
        }

        if (parser.getOptionValue(patchid) != null) {

            // arg is still the raw first argument here, so -id is refused for "napply -phase_one"
            // only when napply came first on the command line.
            if (arg.equals("napply") && parser.getOptionValue(phase_one) !=
                null) {
                OPatchEnv.setSyntaxError(true,
                    "\"-id\" option is invalid with \"napply -phase_one\". " +
                    "Please check the command help for correct format.\n");
                return (IOPatchSession) null;
            }

            // The pattern is digits, optionally followed by '/' and letter groups joined by
            // underscores. Example: 12345, 12345/ja and 12345/pt_br match; 12345/ and 12a do not.
            Pattern pattern = Pattern.compile(
                "[0-9]+(/[a-zA-Z]+(_[a-zA-Z]+)*)?");
            String s = (String) parser.getOptionValue(patchid);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            // A value made only of spaces and commas has zero tokens and takes the last branch of
            // this block.
            int manyPatchesGiven = tk.countTokens();

            if (manyPatchesGiven >= 1) {
                // set rollbackPatchID
                if (manyPatchesGiven == 1) {
                    // single patch id was given.
                    if (!OPatchEnv.isOPatchSDKMode()) {
                        // The pattern is skipped in SDK mode, and values that start with '-' are
                        // let through unchecked. The whole value is matched, so "123," counts as
                        // one token yet fails the pattern.
                        Matcher matcher = pattern.matcher(s);

                        if (!s.startsWith("-") && !matcher.matches()) {
                            OPatchEnv.setArgumentError(true,
                                "The pattern of the specified " +
                                "patch(es) are not allowed. " +
                                "Please enter valid patch(es).");
                            return (IOPatchSession) null;
                        }
                    }

                    // --id ID/country_code
                    s = s.replaceAll("/", "_");
                    // The slash becomes an underscore, so 12345/ja is stored as 12345_ja, both as
                    // the rollback id and as the only user-supplied id.
                    OPatchEnv.setRollbackPatchid(s);

                    String[] pIDs = new String[1];
                    pIDs[0] = s;
                    OPatchEnv.setUserSuppliedPatchIDs(pIDs);

                } else {
                    // multiple patch ids are not allowed for lspatches
                    if (arg.equals("lspatches")) {
                        // lspatches takes at most one id; several ids end parsing with an argument
                        // error.
                        OPatchEnv.setArgumentError(true,
                            "Please provide valid id for" +
                            " command 'lspatches'.");
                        return (IOPatchSession) null;
                    }

                    tk.countTokens();

                    // now I need to iterate over and validate each of them
                    // store the patches in an array
                    ArrayList patchIds = new ArrayList();
                    int i = 0;

                    // Each token is validated, has its slash replaced and is added once, in
                    // first-seen order. Example: "100,200 100" yields {100, 200}. No rollback id
                    // is set in this branch.
                    while (tk.hasMoreTokens()) {
                        String pID = tk.nextToken();

                        if (!OPatchEnv.isOPatchSDKMode()) {
                            Matcher matcher = pattern.matcher(pID);

                            if (!pID.startsWith("-") && !matcher.matches()) {
                                OPatchEnv.setArgumentError(true,
                                    "The pattern of the specified " +
                                    "Patch(es) are not allowed. " +
                                    "Please enter valid patch(es).");
                                return (IOPatchSession) null;
                            }
                        }

                        pID = pID.replaceAll("/", "_");

                        if (!patchIds.contains(pID)) {
                            patchIds.add(pID);
                        }

                        i++;
                    }

                    String[] pIDs = new String[patchIds.size()];
                    patchIds.toArray(pIDs);
                    OPatchEnv.setUserSuppliedPatchIDs(pIDs);
                }
            } else {
                // --id 1234567/country_code
                s = s.replaceAll("/", "_");
                // Reached when the value has no tokens; the raw value, with slashes replaced, is
                // stored as the rollback id but not as a user-supplied id.
                OPatchEnv.setRollbackPatchid(s);
            }
        }

        // util obfuscate can be combined with -id

        if (parser.getOptionValue(patchids) != null) {

            Pattern pattern = Pattern.compile(
                "[0-9]+(/[a-zA-Z]+(_[a-zA-Z]+)*)?");
            String s = (String) parser.getOptionValue(patchids);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            int manyPatchesGiven = tk.countTokens();

            if (manyPatchesGiven >= 1) {
                if (manyPatchesGiven == 1) {
                    // single patch id was given.

                    Matcher matcher = pattern.matcher(s);

                    if (s.startsWith("-") && !matcher.matches()) {
                        OPatchEnv.setArgumentError(true,
                            "The pattern of the specified " +
                            "patch(es) are not allowed. " +
                            "Please enter valid patch(es).");
                        return (IOPatchSession) null;
                    }


                    ArrayList patchesForUtilObfuscate = new ArrayList();
                    patchesForUtilObfuscate.add(s);
                    OPatchEnv.setPatchesForUtilObfuscation(patchesForUtilObfuscate);

                } else {

                    tk.countTokens();
                    // now I need to iterate over and validate each of them
                    // store the patches in an array
                    ArrayList patchesForUtilObfuscate = new ArrayList();
                    int i = 0;

                    while (tk.hasMoreTokens()) {
                        String pID = tk.nextToken();

                        Matcher matcher = pattern.matcher(pID);

                        if (pID.startsWith("-") && !matcher.matches()) {
                            OPatchEnv.setArgumentError(true,
                                "The pattern of the specified " +
                                "patch(es) are not allowed. " +
                                "Please enter valid patch(es).");
                            return (IOPatchSession) null;
                        }

                        if (!patchesForUtilObfuscate.contains(pID)) {
                            patchesForUtilObfuscate.add(pID);
                        }

                        i++;
                    }

                    String[] pIDs = new String[patchesForUtilObfuscate.size()];
                    patchesForUtilObfuscate.toArray(pIDs);
                    OPatchEnv.setPatchesForUtilObfuscation(patchesForUtilObfuscate);
                }
            } else {
                System.out.println(s);
            }
        }

        // -patches feeds the util archive list. Tokens are split on spaces and commas, and
        // duplicates are dropped in first-seen order in the multi-token branch.
        if (parser.getOptionValue(patches) != null) {

            Pattern pattern = Pattern.compile(
                "[0-9]+(/[a-zA-Z]+(_[a-zA-Z]+)*)?");
            String s = (String) parser.getOptionValue(patches);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            int manyPatchesGiven = tk.countTokens();

            if (manyPatchesGiven >= 1) {
                if (manyPatchesGiven == 1) {
                    // single patch id was given.

                    Matcher matcher = pattern.matcher(s);

                    if (s.startsWith("-") && !matcher.matches()) {
                        OPatchEnv.setArgumentError(true,
                            "The pattern of the specified " +
                            "patch(es) are not allowed. " +
                            "Please enter valid patch(es).");
                        return (IOPatchSession) null;
                    }


                    // A single token is stored as the whole raw value, so surrounding separators
                    // such as a trailing comma are kept.
                    ArrayList patchesForUtilArchive = new ArrayList();
                    patchesForUtilArchive.add(s);
                    OPatchEnv.setPatchesForUtilArchive(patchesForUtilArchive);

                } else {

                    tk.countTokens();
                    // now I need to iterate over and validate each of them
                    // store the patches in an array
                    ArrayList patchesForUtilArchive = new ArrayList();
                    int i = 0;

                    while (tk.hasMoreTokens()) {
                        String pID = tk.nextToken();

                        Matcher matcher = pattern.matcher(pID);

                        if (pID.startsWith("-") && !matcher.matches()) {
                            OPatchEnv.setArgumentError(true,
                                "The pattern of the specified " +
                                "patch(es) are not allowed. " +
                                "Please enter valid patch(es).");
                            return (IOPatchSession) null;
                        }

                        if (!patchesForUtilArchive.contains(pID)) {
                            patchesForUtilArchive.add(pID);
                        }

                        i++;
                    }

                    String[] pIDs = new String[patchesForUtilArchive.size()];
                    patchesForUtilArchive.toArray(pIDs);
                    OPatchEnv.setPatchesForUtilArchive(patchesForUtilArchive);
                }
            } else {
                System.out.println(s);
            }
        }

        // A missing archive directory is created together with its parents; failure to create it
        // is an argument error. The raw string is stored, not a normalized path.
        if (parser.getOptionValue(archive_dir) != null) {
            String archive_dir_string = (String) parser.getOptionValue(archive_dir);
            Path archive_dir_path = WrapperFactory.getNioServiceWrapper()
                    .getPath(archive_dir_string);

            if (!Files.exists(archive_dir_path)) {
                try {
                    Files.createDirectories(archive_dir_path);
                } catch (Exception e) {
                    OPatchEnv.setArgumentError(true,
                        "Could not create archive dir: " + archive_dir_path);
                    return (IOPatchSession) null;
                }
            }

            OPatchEnv.setPatchArchiveDir(archive_dir_string);
        }


        // deal with --sid
        if (parser.getOptionValue(sid) != null) {

            // The SIDs are split on commas only, so spaces stay part of each name, and the set
            // drops duplicates.
            String s = (String) parser.getOptionValue(sid);

            StringTokenizer tk = new StringTokenizer(s, ",");

            HashSet sidSet = new HashSet();

            int i = 0;

            while (tk.hasMoreTokens()) {
                String sidElement = tk.nextToken();

                sidSet.add(sidElement);

                i++;
            }

            OPatchEnv.setSidInformation(sidSet);
        }

        // deal with patch location
        if (parser.getOptionValue(patchloc) != null) {
            // Each comma-separated location is trimmed and kept if it exists; missing ones are
            // collected for a message. Example: "/p1,/missing,/p2" with /p1 and /p2 present gives
            // validLocs {/p1, /p2} while stn is 3.
            StringTokenizer st = new StringTokenizer(((
                        String)parser.getOptionValue(
                            patchloc)), ",");

            ArrayList validPhs = new ArrayList();
            StringBuffer invalid = new StringBuffer(
                "Following patch location(s) are invalid and will be skipped: \n");
            int stn = st.countTokens();

            while (st.hasMoreTokens()) {
                String curToken = st.nextToken().trim();

                if (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(curToken))) {
                    validPhs.add(curToken);

                } else {
                    invalid.append(curToken + "\n");
                }
            }

            String[] validLocs = new String[validPhs.size()];

            validPhs.toArray(validLocs);

            // multiple patch locations are only allowed for prereq and util
            boolean chToPhbasefile = (arg.equals("prereq")) ||
                (arg.equals("util")) ||
                (switchToUtil);

            // No existing location at all is an error, whatever the command.
            if (validLocs.length == 0) {
                ZOPErrorMessage.printErrorMessage(50);
                OPatchEnv.setArgumentError(true, "Patch Location not valid");
                return (IOPatchSession) null;
            } else {
                // The skipped-location message is printed only for prereq and util commands; for
                // other commands missing entries are dropped without notice.
                if (validLocs.length != stn) {
                    if (chToPhbasefile) {
                        OLogger.println(invalid.toString());
                    }

                }

                // one single entry in valid patch location
                if (validLocs.length == 1) {
                    // A single valid location is stored as an absolute, normalized path, even when
                    // several were given and the rest were missing.
                    Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(validLocs[0]);
                    OPatchEnv.setPatchloc(tmpF.toAbsolutePath().normalize()
                            .toString());
                } else {
                    // multiple entries in valid patch locations are written to a base file
                    if (!chToPhbasefile) {
                        // Several valid locations are allowed only for prereq, util or a util
                        // method command; other commands get the patch-location error.
                        ZOPErrorMessage.printErrorMessage(50);
                        OPatchEnv.setArgumentError(true,
                            "Patch Location not valid");
                        return (IOPatchSession) null;
                    }
                    // The base file lives in the patch storage directory of the ORACLE_HOME under
                    // the name prereq_phbasefile.
                    String psDir = OPatchEnv.getPatchStorageDirectoryPath(OPatchEnv.getOracleHome()) +
                        File.separator + "prereq" + "_" + "phbasefile";

                    try {
                        Path basefile = WrapperFactory.getNioServiceWrapper().getPath(psDir);

                        // The parent directories are created before the file, since
                        // Files.createFile fails when the parent is missing.
                        if (!Files.exists(basefile)) {
                            Files.createDirectories(basefile.getParent());
                            Files.createFile(basefile);
                        }

                        // Files.newBufferedWriter with no options creates or truncates the file,
                        // so earlier content is replaced; each location is written on its own line
                        // in UTF-8.
                        BufferedWriter bw = Files
                                .newBufferedWriter(basefile,
                                        Charset.forName("UTF-8"));

                        for (int i = 0; i < validLocs.length; i++) {
                            String line = validLocs[i] + "\n";
                            bw.write(line, 0, line.length());
                        }

                        bw.flush();
                        bw.close();
                    } catch (IOException e) {
                        OPatchEnv.setArgumentError(true,
                            "Can't create base file for incoming mutilple patch locations");
                        return (IOPatchSession) null;
                    }

                    // prereq hands the base file to PQSession; util and util method commands hand
                    // it to OUSession.
                    if (arg.equals("prereq")) {
                        PQSession.phbasefile(psDir);
                    } else {
                        OUSession.phbasefile(psDir);
                    }
                }
            }
        }

        // deal with --delay
        if (parser.getOptionValue(delay) != null) {
            // The parser registered these as integer options, so the casts to Integer hold for
            // values it accepted.
            OPatchEnv.setDelay((Integer) parser.getOptionValue(delay));
        }

        // deal with --retry
        if (parser.getOptionValue(retry) != null) {
            OPatchEnv.setRetry((Integer) parser.getOptionValue(retry));
        }

        // deal with --maxLockingWait
        if (parser.getOptionValue(maxLockingWait) != null) {
            OPatchEnv.setMaxLockingWait((Integer) parser.getOptionValue(
                    maxLockingWait));
        }

        // deal with --cfs
        if (parser.getOptionValue(cfs) != null) {

            OPatchEnv.setUserSuppliedCFS(true);
        }

        // deal with --local_node
        if (parser.getOptionValue(localNode) != null) {

            // The local node is stored as given, without splitting.
            String s = (String) parser.getOptionValue(localNode);

            OPatchEnv.setUserSuppliedLocalNode(s);


        }

        // deal with --remote_nodes
        if (parser.getOptionValue(remoteNodes) != null) {

            // Remote nodes are split on spaces and commas and kept in order, duplicates included;
            // the array is sized by countTokens, so every slot is filled.
            String s = (String) parser.getOptionValue(remoteNodes);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            int size = tk.countTokens();

            String[] nodes = new String[size];

            int i = 0;

            while (tk.hasMoreTokens()) {
                nodes[i] = tk.nextToken();

                i++;
            }

            OPatchEnv.setUserSuppliedRemoteNodes(nodes);

        }

        // deal with --supplied_nodes
        if (parser.getOptionValue(suppliedNodes) != null) {

            String s = (String) parser.getOptionValue(suppliedNodes);

            // Supplied nodes are split on commas only and each name is trimmed, so "n1, n2" yields
            // {n1, n2}.
            StringTokenizer tk = new StringTokenizer(s, ",");

            int size = tk.countTokens();

            String[] nodes = new String[size];

            int nodeCtr = 0;

            while (tk.hasMoreTokens()) {

                String nodeName = tk.nextToken().trim();

                nodes[nodeCtr] = nodeName;

                nodeCtr++;
            }

            OPatchEnv.setUserSuppliedNodes(nodes);
        }

        // deal with --connectstring/
        if (parser.getOptionValue(connStr) != null) {

            String s = (String) parser.getOptionValue(connStr);

            StringTokenizer tk = new StringTokenizer(s, " ,");

            int manyConnectionsGiven = tk.countTokens();

            // check that if the number of connection strings provided
            if (manyConnectionsGiven <= 0) {
                OPatchEnv.setArgumentError(true, "Empty connect string provided.");
                return (IOPatchSession) null;
            }

            tk.countTokens();

            // now we need to parse the connectionString
            // into sid, username, password, node

            ArrayList connStrs = new ArrayList();
            int i = 0;

            while (tk.hasMoreTokens()) {
                String pID = tk.nextToken();

                // store it in an array
                if (!connStrs.contains(pID)) {
                    connStrs.add(pID);
                }

                i++;
            }

            String[] sids = new String[connStrs.size()];
            String[] dbUserNames = new String[connStrs.size()];
            String[] dbPasswords = new String[connStrs.size()];
            String[] dbNodes = new String[connStrs.size()];

            for (int cIter = 0; cIter < connStrs.size(); cIter++) {
                String conn = (String) connStrs.get(cIter);
                // split it up
                // sid:db_name:password:db_node separated by ':'
                String[] splittedStr = conn.split(":");

                if (splittedStr.length == 0) {
                    OPatchEnv.setArgumentError(true, "Empty connect string provided.");
                    return (IOPatchSession) null;
                }

                if (splittedStr.length == 1) {
                    // only sid is mentioned
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }
                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = "";
                    dbPasswords[cIter] = "";
                    dbNodes[cIter] = "";
                }

                if (splittedStr.length == 2) {
                    // sid, db_name
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }

                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = "";
                    dbNodes[cIter] = "";
                }

                if (splittedStr.length == 3) {
                    // sid, db_name, db_password
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }

                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = splittedStr[2];
                    dbNodes[cIter] = "";
                }

                if (splittedStr.length == 4) {
                    // sid:db_name:db_password:db_node
                    // only sid is mandatory
                    if ("".equals(splittedStr[0])) {
                        OPatchEnv.setArgumentError(true,
                            "Empty SID cannot be a part of connect string.");
                        return (IOPatchSession) null;
                    }

                    sids[cIter] = splittedStr[0];
                    dbUserNames[cIter] = splittedStr[1];
                    dbPasswords[cIter] = splittedStr[2];
                    dbNodes[cIter] = splittedStr[3];
                }
            }

            // set these array in OPatchEnv
            OPatchEnv.setDBSids(sids);
            OPatchEnv.setDBUsers(dbUserNames);
            OPatchEnv.setDBPasswds(dbPasswords);
            OPatchEnv.setDBNodes(dbNodes);
        }


        if (parser.getOptionValue(runSql) != null) {
            OPatchEnv.setRunSql(true);
        }

        // The script path is normalized to an absolute path before the checks. Existence and
        // readability are tested before the directory check, so a readable directory reaches the
        // directory error.
        if (parser.getOptionValue(sqlScript) != null) {
            // check whether the sql script file exist and readable
            String s = (String) parser.getOptionValue(sqlScript);


            Path f = WrapperFactory.getNioServiceWrapper().getPath(s);

            if (f == null) {
                OPatchEnv.setArgumentError(true, "Given 'sqlScript' string is not recognised as a file.");
                return (IOPatchSession) null;
            }

            String absSqlScriptFile = null;
            absSqlScriptFile = f.toAbsolutePath().normalize().toString();
            f = WrapperFactory.getNioServiceWrapper().getPath(absSqlScriptFile);

            if (!Files.exists(f) || !Files.isReadable(f)) {
                OPatchEnv.setArgumentError(true, "Given 'sqlScript' file does not exists or is not readable.");
                return (IOPatchSession) null;
            }

            if (Files.isDirectory(f)) {
                OPatchEnv.setArgumentError(true, "Given 'sqlScript' file is a directory and not a file.");
                return (IOPatchSession) null;
            }

            // set the sql script filepath
            OPatchEnv.setSqlScriptFilePath(absSqlScriptFile);
            OPatchEnv.setSqlScriptPresence(true);
        }

        // added for lspatches
        if (parser.getOptionValue(lsp_bugs) != null) {
            OPatchEnv.setLsp_bugs(true);
        }

        if (parser.getOptionValue(lsp_required) != null) {
            OPatchEnv.setLsp_Required(true);
        }

        if (parser.getOptionValue(lsp_verify) != null) {
            OPatchEnv.setLsp_Verified(true);
        }

        // The query file must be relative and is resolved under the ORACLE_HOME. Example: -qfile
        // lib/x.so checks ORACLE_HOME/lib/x.so, and its absolute normalized form is stored.
        if (parser.getOptionValue(lsp_qfile) != null) {
            String qfile = (String) parser.getOptionValue(lsp_qfile);
            Path queryFile = WrapperFactory.getNioServiceWrapper()
                    .getPath(qfile);

            if (queryFile.isAbsolute()) {
                OPatchEnv.setArgumentError(true,
                    "Please provide a path that is relative to Oracle Home.");
                return (IOPatchSession) null;
            }

            queryFile = WrapperFactory.getNioServiceWrapper()
                    .getPath(OPatchEnv.getOracleHome() + File.separator +
                        qfile);

            if (!Files.exists(queryFile) || !Files.isReadable(queryFile)) {
                OPatchEnv.setArgumentError(true,
                    "Given queried file does not exist or is not readable.");
                return (IOPatchSession) null;
            }

            if (Files.isDirectory(queryFile)) {
                OPatchEnv.setArgumentError(true, "Given queried file is a directory and not a file.");
                return (IOPatchSession) null;
            }

            OPatchEnv.setLsp_queryfile(
                queryFile.toAbsolutePath().normalize().toString());
        }

        if (parser.getOptionValue(all_subpatches) != null) {
            OPatchEnv.setAll_Subpatches(true);
        }


        // With OPatch.DEBUG set to "true", -loglevel is ignored, like -verbose above.
        if ((debugStr == null) ||
            (debugStr.compareToIgnoreCase("true") != 0)) {
            // deal with --logLevel
            if (parser.getOptionValue(logLevel) != null) {
                String levelString = (String) parser.getOptionValue(logLevel);
                int val = -1;
                String logLevelOption = "";
                int consoleLogLevel = -1;
                int fileLogLevel = -1;
                String[] levels = new String[0];
                // Up to two comma-separated levels are allowed: the first is the console level and
                // the second the file level. Each may be a number or a level name in any case.
                levels = levelString.split(",");
                // alog is set once outside the loop and not reset between entries, so an
                // unrecognised second entry repeats the first one's level; for example "Fine,xyz"
                // gives FINE for both.
                int alog = -1;

                if (levels.length > 2) {
                    OPatchEnv.setArgumentError(true,
                        "Given logLevel option contains too many levels.");
                    return (IOPatchSession) null;
                }

                for (int i = 0; i < levels.length; i++) {
                    try {
                        val = Integer.parseInt(levels[i]);
                    } catch (NumberFormatException e) {
                        logLevelOption = levels[i];
                        val = -1;
                    }

                    if (val != -1) {
                        // A number maps to the first of FINEST, FINER, FINE, CONFIG, INFO, WARNING
                        // and SEVERE whose value it does not exceed; a number above SEVERE leaves
                        // alog unchanged.
                        if (val <= OLogger.FINEST)
                            alog = OLogger.FINEST;
                        else if (val <= OLogger.FINER)
                            alog = OLogger.FINER;
                        else if (val <= OLogger.FINE)
                            alog = OLogger.FINE;
                        else if (val <= OLogger.CONFIG)
                            alog = OLogger.CONFIG;
                        else if (val <= OLogger.INFO)
                            alog = OLogger.INFO;
                        else if (val <= OLogger.WARNING)
                            alog = OLogger.WARNING;
                        else if (val <= OLogger.SEVERE)
                            alog = OLogger.SEVERE;
                    } else {
                        if (!logLevelOption.equals("")) {
                            if (logLevelOption.equalsIgnoreCase("Finest"))
                                alog = OLogger.FINEST;
                            else if (logLevelOption.equalsIgnoreCase("Finer"))
                                alog = OLogger.FINER;
                            else if (logLevelOption.equalsIgnoreCase("Fine"))
                                alog = OLogger.FINE;
                            else if (logLevelOption.equalsIgnoreCase("Config"))
                                alog = OLogger.CONFIG;
                            else if (logLevelOption.equalsIgnoreCase("Info"))
                                alog = OLogger.INFO;
                            else if (logLevelOption.equalsIgnoreCase(
                                        "Warning"))
                                alog = OLogger.WARNING;
                            else if (logLevelOption.equalsIgnoreCase(
                                        "Severe"))
                                alog = OLogger.SEVERE;
                        }
                    }

                    if (i == 0) {
                        consoleLogLevel = alog;
                    } else {
                        fileLogLevel = alog;
                    }
                }

                // An unset console level falls back to INFO without being stored in OPatchEnv, and
                // an unset file level copies the console level. Example: ",Finest" splits into
                // {"", "Finest"}, giving console INFO, not stored, and file FINEST, stored.
                if (consoleLogLevel == -1) {
                    consoleLogLevel = OLogger.INFO;
                } else {
                    OPatchEnv.setConsoleLogLevel(consoleLogLevel);
                }

                if (fileLogLevel == -1) {
                    fileLogLevel = consoleLogLevel;
                } else {
                    OPatchEnv.setFileLogLevel(fileLogLevel);
                }

                // Both levels are applied through reflection like the verbose case, and an
                // IllegalAccessException is rethrown unchecked.
                try {
                    OPatchACL.invokeOLogger(new CmdLineParser(),
                        "setLogLevel",
                        new Object[] { consoleLogLevel });
                    OPatchACL.invokeOLogger(new CmdLineParser(),
                        "setLogFileLevel",
                        new Object[] { fileLogLevel });
                } catch (IllegalAccessException e) {
                    RuntimeException rt = new RuntimeException(e.getMessage());
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
            }

        }

        /**
         * **************************************************************************
         * This will begin the checking on the remaining arguments
         * **************************************************************************
         */
        String[] otherArgs = parser.getRemainingArgs();


        // With no remaining argument parse returns null without recording any error.
        if (otherArgs.length == 0) {


            return (IOPatchSession) null;
        }


        // rollback and nrollback take no extra positional arguments. Example: "rollback a b"
        // records "Unrecognized Command for a,b." and returns null.
        if (((otherArgs[0].equals("rollback")) ||
            (otherArgs[0].equals("nrollback"))) && otherArgs.length > 1) {
            StringBuffer eMsg = new StringBuffer(
                "Unrecognized Command for ");

            for (int i = 1; i < otherArgs.length; i++) {
                eMsg.append(otherArgs[i]);

                if (i != otherArgs.length - 1) {
                    eMsg.append(",");
                } else {
                    eMsg.append(".");
                }
            }

            OPatchEnv.setSyntaxError(true, eMsg.toString());
            return (IOPatchSession) null;
        }

        // all other properties are removed from this array
        otherArgs = processOPatchProperties(otherArgs);

        // key=value properties are stripped before the command is read again, so "apply k=v /p"
        // leaves {apply, /p}. If every remaining argument was a property pair, the array is empty
        // and this line throws.
        arg = otherArgs[0];


        // The same two command words are lower-cased again, because this arg comes from the
        // remaining arguments, not from args[0].
        if(arg.toLowerCase().equals("iscasrepospresent") || arg.toLowerCase().equals("enableioc") ) {
            arg = arg.toLowerCase();
        }

        // apply combined with -phbasedir or -phbasefile returns null with no error recorded.
        if (arg.equals("apply")) {
            if (parser.getOptionValue(patchlocdir) != null) {
                return (IOPatchSession) null;
            }

            if (parser.getOptionValue(patchlocfile) != null) {
                return (IOPatchSession) null;
            }
        }


        // PART ONE:
        //  right now, util and prereq command are mixed with main command,
        //  but they are signaled by these two code blocks.

        if (arg.equals("util") || arg.equals("napply") ||
            arg.equals("nrollback")) {
            // check if this opatch session has util options in it.
            try {
                // util, napply and nrollback run the util run-time option processing; a
                // RuntimeException is logged with its stack trace and rethrown.
                CmdLineHelper.processRuntimeOptions("oracle.opatch.opatchutil.OUSession",
                    parser,
                    StringResource.UTIL_LITERAL_OPTIONS,
                    StringResource.UTIL_OPTIONS,
                    "defaultArgument");
            } catch (RuntimeException e) {
                OLogger.println(e.getMessage());
                e.printStackTrace();
                throw e;

            }
        } else if (arg.equals("prereq")) {
            // prereq runs its own run-time option processing, and any RuntimeException is rethrown
            // without logging.
            try {
                CmdLineHelper.processRuntimeOptions("oracle.opatch.opatchprereq.PQSession",
                    parser,
                    StringResource.PREREQ_LITERAL_OPTIONS,
                    StringResource.PREREQ_OPTIONS,
                    "defaultArgument");
            } catch (RuntimeException e) {
                // throw all exception found.
                throw e;
            }
        } else if (switchToUtil) {
            try {

                CmdLineHelper.processRuntimeOptions("oracle.opatch.opatchutil.OUSession",
                    parser,
                    StringResource.UTIL_LITERAL_OPTIONS,
                    StringResource.UTIL_OPTIONS,
                    "defaultArgument");
            } catch (RuntimeException e) {
                OLogger.println(e.getMessage());
                e.printStackTrace();
                throw e;

            }
        }

        // first argument must be in this list.
        if (!switchToUtil && !supportedCommands.contains(arg)) {
            // Second command check, now on the first non-option argument, which can differ from
            // args[0] when options came before the command.
            StringBuffer errMsg = new StringBuffer(
                "Unrecognized Command or Option");
            errMsg.append(" (").append(arg).append(")");
            errMsg.append(
                ": first argument must be one of the following:\n");
            errMsg.append("   ");

            Enumeration eOPatchCmds = printCommands.elements();

            while (eOPatchCmds.hasMoreElements()) {
                errMsg.append("   ").append(eOPatchCmds.nextElement()).append("\n");
            }

            OPatchEnv.setSyntaxError(true, errMsg.toString());
            return (IOPatchSession) null;
        }

        String utilOption = "";
        // getautorollback is recognised both as the command word and as the util sub-command right
        // after util.
        boolean isGetAutoRollback = arg.equals("getautorollback");
        if (otherArgs.length >= 2 && arg.equals("util")) {
          if (otherArgs[1].equals("getautorollback")) {
            isGetAutoRollback = true;
          }
        }

        // napply, or getautorollback with no patch location yet, goes through composite detection
        // and location discovery; getautorollback with a location already set skips this block.
        if (arg.equals("napply") || (isGetAutoRollback && OPatchEnv.getPatchloc().equals(""))) {
            String compositeFilePath = "";

            // let's get the invocation arguments here
            if (otherArgs.length >= 2) {
                // The composite file path comes from the first positional argument after the
                // command, or is empty when there is none.
                compositeFilePath = otherArgs[1];
            }

            // Patch locations cannot be combined with -phase_two.
            if (otherArgs.length > 1 && null != otherArgs[1] && parser.getOptionValue(phase_two) != null) {
                OPatchEnv.setArgumentError(true,
                    "patch locations can't be combined with the option '-phase_two'");
                return (IOPatchSession) null;
            }

            String compositeXmlLocation = CompositePatchObject.getCompositeFilePath(compositeFilePath);
            Path compositeFile = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLocation);

            // A composite patch needs exactly the command and one location, with none of -id,
            // -skip_subset, -skip_duplicate or -idfile; it then becomes a util napply over that
            // base directory. Otherwise message OUI-67931 is recorded.
            if (!(compositeXmlLocation.equals("")) && (Files.exists(compositeFile))) {
                // yes this is composite
                try {
                    compositeXmlLocation = CompositePatchObject.validateComposite(compositeFilePath);
                } catch (RuntimeException e) {
                    OPatchEnv.setArgumentError(true, e.getMessage());
                    return (IOPatchSession) null;
                }
                // -id, -skip_subset/duplicate or -idfile can't be given together with the composite
                if (otherArgs.length == 2 && (parser.getOptionValue(patchid) == null) &&
                    (parser.getOptionValue(skipSubset) == null) &&
                    (parser.getOptionValue(skipDuplicate) == null) &&
                    (parser.getOptionValue(idFile) == null)) {
                    // validateTheOptions is consulted here because this path returns before the
                    // general validation further down.
                    if (!parser.validateTheOptions()) {
                        StringBuffer eMsg = new StringBuffer(
                            "Invalid combination of options specified.\n");
                        OPatchEnv.setSyntaxError(true, eMsg.toString());
                        return (IOPatchSession) null;
                    }

                    OUSession.phbasedir(compositeFilePath);
                    OPatchEnv.setNApplyBaseDir(compositeFilePath);
                    OPatchEnv.setSessionType("util");
                    OPatchEnv.setUtilOption("napply");
                    return OPatchSession.UTIL;
                } else {
                    OPatchEnv.setSyntaxError(true, OLogger.getString("OUI-67931"));
                    return (IOPatchSession) null;
                }
            } else {
                // this is a non-composite session, run it as a util session
                arg = "util";
                // A non-composite napply or getautorollback continues as a util session with the
                // matching util option.
                if (isGetAutoRollback) {
                  utilOption = "getautorollback";
                }
                else {
                  utilOption = "napply";
                }
            }

            boolean patchLocSpecified = false;

            // Only the first non-null location argument is examined: each pass either returns or
            // breaks.
            for (int i = 1; otherArgs != null && i < otherArgs.length; i++) {
                String each = otherArgs[i];

                if (each == null) {
                    continue;
                }

                if (parser.getOptionValue(phase_two) != null) {
                    OPatchEnv.setArgumentError(true,
                            "patch locations can't be combined with the option '-phase_two'");
                    return (IOPatchSession) null;
                }

                Path f = WrapperFactory.getNioServiceWrapper().getPath(each);

                // The location must be an existing directory, or the numbered error message is
                // printed and parsing ends.
                if (!Files.exists(f) || !Files.isDirectory(f)) {
                    ZOPErrorMessage.printErrorMessage(50);
                    OPatchEnv.setArgumentError(true,
                        "Patch Location not valid");
                    return (IOPatchSession) null;
                }

                String cPath = "";

                cPath = f.toAbsolutePath().normalize().toString();

                // Lets check whether the given directory has etc and
                // files.
                boolean hasEtc = false;
                boolean hasFile = false;

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {

                    for (Path ele : stream) {
                        String entry = ele.getFileName().toString();

                        // indexOf matches substrings, so names such as etc_old or myfiles count
                        // too. An entry whose name contains both words counts only as etc because
                        // of the continue.
                        if (entry.indexOf("etc") != -1) {
                            hasEtc = true;
                            continue;
                        }

                        if (entry.indexOf("files") != -1) {
                            hasFile = true;
                        }
                    }
                } catch (IOException e) {
                    // An unreadable directory leaves both flags false, so it is treated as a base
                    // directory.
                    OLogger.debug("Cannot access the dir:" + f.toString());
                }

                // A directory with both etc and files entries is a single patch and becomes the
                // patch location; anything else becomes the napply base directory.
                if (hasEtc && hasFile) {
                    OPatchEnv.setPatchloc(cPath);
                    patchLocSpecified = true;
                    break;
                }

                OUSession.phbasedir(cPath);
                OPatchEnv.setNApplyBaseDir(cPath);
                patchLocSpecified = true;
                break;
            }

            // Base file or directory flags may have been set earlier, for example through -ph with
            // several locations or the composite path.
            boolean isPhBaseFileSpecified = OUSession.isPatchBaseFileProvided();
            boolean isPhBaseDirSpecified = OUSession.isPatchBaseDirProvided();


            // When nothing gave a location, the current directory is checked, first as a composite
            // and then for etc and files entries.
            if (!patchLocSpecified && !isPhBaseFileSpecified &&
                !isPhBaseDirSpecified &&
                OPatchEnv.getPatchloc().equals("")) {
                // check this directory and see if it's composite
                Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(".");

                String cPath = tmpF.toAbsolutePath().normalize().toString();

                compositeXmlLocation = CompositePatchObject.getCompositeFilePath(cPath);
                compositeFile = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLocation);

                if (!(compositeXmlLocation.equals("")) && (Files.exists(compositeFile))) {
                    // yes this is composite
                    try {
                        compositeXmlLocation = CompositePatchObject.validateComposite(cPath);
                    } catch (RuntimeException e) {
                        OPatchEnv.setArgumentError(true, e.getMessage());
                        return (IOPatchSession) null;
                    }

                    String actualCompositeXmlLocation = CompositePatchObject.getCompositeFilePath(cPath);
                    Path actualCompositeFile = WrapperFactory.getNioServiceWrapper().getPath(actualCompositeXmlLocation);
                    // From the current directory, a composite is accepted only when the command is
                    // the sole remaining argument and none of -id, -skip_subset, -skip_duplicate
                    // or -idfile was given.
                    if (Files.exists(actualCompositeFile) && otherArgs.length == 1 &&
                        (parser.getOptionValue(patchid) == null) &&
                        (parser.getOptionValue(skipSubset) == null) &&
                        (parser.getOptionValue(skipDuplicate) == null) &&
                        (parser.getOptionValue(idFile) == null)) {
                        OUSession.phbasedir(cPath);
                        OPatchEnv.setNApplyBaseDir(cPath);
                        OPatchEnv.setSessionType("util");
                        OPatchEnv.setUtilOption("napply");
                        return OPatchSession.UTIL;
                    } else {
                        OPatchEnv.setSyntaxError(true, OLogger.getString("OUI-67931"));
                        return (IOPatchSession) null;
                    }
                }

                // now check whether there is etc and files.
                boolean hasEtc = false;
                boolean hasFile = false;

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpF)) {

                    for (Path ele : stream) {
                        String entry = ele.toString();

                        if (entry.indexOf("etc") != -1) {
                            hasEtc = true;
                            continue;
                        }

                        if (entry.indexOf("files") != -1) {
                            hasFile = true;
                        }
                    }
                } catch (IOException e) {
                    OLogger.debug("Cannot access the dir:" + tmpF.toString());
                }

                // A current directory with etc and files entries is a single patch; otherwise it
                // becomes the napply base directory.
                if (hasEtc && hasFile) {
                    OPatchEnv.setPatchloc(cPath);
                    patchLocSpecified = true;
                } else {
                    OUSession.phbasedir(cPath);
                    OPatchEnv.setNApplyBaseDir(cPath);
                    patchLocSpecified = true;
                }
            }
        } else if (arg.equals("nrollback")) {
            // For Composite patch rollback, look for the active ones
            String oracleHomePath = OPatchEnv.getOracleHome();
            // Each user-supplied id is checked against composite metadata. A composite sub-patch
            // must be the active constituent and is expanded into the constituents to roll back;
            // other ids pass through unchanged.
            String[] patchIDs = OPatchEnv.getUserSuppliedPatchIDs();
            ArrayList compositeList = new ArrayList();
            ArrayList newPatchIDs = new ArrayList();
            for (int k=0; k < patchIDs.length; k++) {
                String rbPatchID = patchIDs[k];
                if(CompositePatchObject.getActiveField(oracleHomePath, rbPatchID) != null) {
                    String activeConstituent = CompositePatchObject.getActiveConstituent(oracleHomePath, rbPatchID);
                    // Rolling back a sub-patch that is not the active constituent is refused, with
                    // a message that names the active composite.
                    if (!rbPatchID.equals(activeConstituent)){
                        OPatchEnv.setArgumentError(true,
                        "ERROR: OPatch would not rollback a sub-patch that is not active."
                        + " The patch id "
                        + rbPatchID
                        + " is a sub-patch of the active composite "
                        + activeConstituent
                        + ". OPatch will not rollback patch(es) "
                        + rbPatchID
                        + " until you have rolled back "
                        + activeConstituent +
                        ".");
                        return null;
                    }
                    compositeList.add(activeConstituent);
                    String[] constituentsToRollback = null;
                    constituentsToRollback = CompositePatchObject.getConstituentsToRollback(oracleHomePath, rbPatchID);
                    for (int l=0; l<constituentsToRollback.length; l++ ) {
                        newPatchIDs.add(constituentsToRollback[l]);
                    }
                    try {
                        // mark when every sub-patch of the composite is rolled back
                        int all_subpatches_num = CompositePatchObject.getCompositeAutoRBOrder(rbPatchID, oracleHomePath).size();
                        // When the constituents to roll back cover every sub-patch in the
                        // composite's rollback order, the inactive PSU train flag is set; an
                        // exception while counting clears it.
                        if (constituentsToRollback.length == all_subpatches_num) {
                            OPatchEnv.setInactivePSUTrainRollback(true);
                        }
                    } catch (Exception ex) {
                        OPatchEnv.setInactivePSUTrainRollback(false);
                    }
                    OPatchEnv.setCompositeRollback(true);
                    OPatchEnv.setCompositeActiveID(activeConstituent);
                } else {
                    newPatchIDs.add(rbPatchID);
                }
            }

            // Ids belonging to more than one composite in one nrollback are refused with message
            // OUI-67952.
            if (compositeList.size() > 1) {
                String errorMsg = OLogger.getString("OUI-67952",
                        new Object[] { compositeList.toString() });
                OPatchEnv.setArgumentError(true, errorMsg);
                return null;
            }

            // nrollback is rewritten to a util session, and the expanded ids replace the
            // user-supplied list.
            arg = "util";
            utilOption = "nrollback";

            String[] newPatchIDArray = new String[newPatchIDs.size()];
            newPatchIDs.toArray(newPatchIDArray);
            OPatchEnv.setUserSuppliedPatchIDs(newPatchIDArray);
        } else if (switchToUtil) {
            // A util method used as the command becomes the util option, and the session type
            // becomes util.
            utilOption = arg;
            arg = "util";
        }

        // PART TWO
        //   second argument is to parse command parser specific

        OPatchEnv.setSessionType(arg);
        boolean combinationError = false;

        // lspatches with -required or -verify needs -id or exactly one location argument;
        // otherwise the combination is flagged.
        if (arg.equals("lspatches") &&
            (OPatchEnv.isLsp_Required() || OPatchEnv.isLsp_Verified())) {
            // These two options need either -id or a patch location
            if (parser.getOptionValue(patchid) != null) {
                combinationError = false;
            } else {
                if (otherArgs.length == 2) {
                    combinationError = false;
                } else if (otherArgs.length != 2) {
                    combinationError = true;
                }
            }
        }

        // The session-specific checks below run only when the parser's own option validation
        // passes and no combination error was found.
        if (parser.validateTheOptions() && !combinationError) {
            // we are good, let's advance b/c there may be more to do.
            String sType = OPatchEnv.getSessionType();

            boolean isHelp = OPatchEnv.isHelp();

            boolean isUtilReadOnly = false;

            // compare returns right away, before any other session check.
            if (sType.equals("compare")) {
                return OPatchSession.COMPARE;
            }

            // non-fmw fmw check for apply and rollback.
            if ((sType.equals("apply")) || (sType.equals("rollback"))) {
                if (!isHelp) {
                    // With a middleware home, the condition holds only when -domain was given
                    // without -auto, which is a syntax error. Without a middleware home, either
                    // -domain or -auto is an argument error.
                    if (OPatchEnv.isBeaHome()) {
                        // -domain is only allowed together with -auto
                        if ((OPatchEnv.getisAuto() ^
                                OPatchEnv.getFMWDomainName() != null) &&
                            (OPatchEnv.getFMWDomainName() != null)) {
                            String errorMsg = OLogger.getString("OUI-67701",
                                    new Object[] { "domain", "auto" });
                            OPatchEnv.setSyntaxError(true, errorMsg);
                            return (IOPatchSession) null;
                        }
                    } else {
                        if ((OPatchEnv.getFMWDomainName() != null) ||
                            OPatchEnv.getisAuto()) {
                            String errorMsg = OLogger.getString("OUI-67706");
                            OPatchEnv.setArgumentError(true, errorMsg);
                            return (IOPatchSession) null;
                        }
                    }
                }
            }

            // For util sessions, opt comes from utilOption when a rewrite set it, else from the
            // argument after util. More than two remaining arguments is an error even for a valid
            // option.
            if (sType.equals("util") || switchToUtil) {
                // validate the util command and its arguments
                if (otherArgs.length > 1 || !utilOption.equals("")) {
                    String opt = null;

                    if (!utilOption.equals("")) {
                        opt = utilOption;
                    } else {
                        opt = otherArgs[1];
                    }

                    if (!UtilSession.isUtilOptionValid(opt)) {
                        StringBuffer eMsg = new StringBuffer(
                            "Unrecognized util command.\n");
                        OPatchEnv.setSyntaxError(true, eMsg.toString());
                        return (IOPatchSession) null;
                    }

                    OPatchEnv.setUtilOption(opt);

                    // The composite start, stop and list commands, matched ignoring case, switch
                    // the FMW target type to soaComposite.
                    if ("stopComposite".equalsIgnoreCase(opt) || "startComposite".equalsIgnoreCase(opt)
                        || "listComposites".equalsIgnoreCase(opt)) {
                        OPatchEnv.setFMWCmdTargetType("soaComposite");
                    }

                    if (otherArgs.length > 2) {
                        StringBuffer eMsg = new StringBuffer(
                            "Unrecognized Option for util.\n");
                        OPatchEnv.setSyntaxError(true, eMsg.toString());
                        return (IOPatchSession) null;
                    }

                    if (SrvmUtil.checkMethod(opt)) {
                        OPatchEnv.setIsSrvmUtil(true);
                    }

                    // Read-only util options mark the UTIL session as read-only at the end of the
                    // mapping.
                    if (OUSession.isReadOnly(opt)) {
                        isUtilReadOnly = true;
                    }

                    String[] idDefn = OPatchEnv.getUserSuppliedPatchIDs();

                    // without patch ids, deploy/undeploy take the patch location from the arguments
                    if ((idDefn == null || idDefn.length == 0)
                        && (((OPatchEnv.getPatchloc() == null || OPatchEnv.getPatchloc().equals(""))
                                && opt.equals("deploy")) || opt.equals("undeploy"))) {
                        String patchlocation = "";

                        // With no location argument the current directory is used; a single
                        // argument must exist and is stored normalized.
                        if (otherArgs.length == 1) {
                            patchlocation = WrapperFactory.getNioServiceWrapper().getPath(".")
                                    .toAbsolutePath().toString();
                        } else if (otherArgs.length == 2) {
                            Path temp = WrapperFactory.getNioServiceWrapper().getPath(otherArgs[1]);

                            if (!Files.exists(temp) || otherArgs[1].isEmpty()) {
                                ZOPErrorMessage.printErrorMessage(50);
                                OPatchEnv.setArgumentError(true, "Patch location not valid");
                                return (IOPatchSession) null;
                            }

                            patchlocation = temp.toAbsolutePath().normalize().toString();
                        }

                        OPatchEnv.setPatchloc(patchlocation);
                    }
                }
            } else if (sType.equals("prereq")) {
                if (!isHelp) {
                    // A prereq check name after prereq must be valid, and nothing more may follow
                    // it.
                    if (otherArgs.length > 1) {
                        // check this option with prereq option.
                        String opt = otherArgs[1];
                        OLogger.println("PREREQ session");

                        if (!PrereqSession.isPrereqOptionValid(opt)) {
                            StringBuffer eMsg = new StringBuffer(
                                "Unrecognized prereq check.\n");
                            OPatchEnv.setSyntaxError(true, eMsg.toString());
                            return (IOPatchSession) null;
                        }

                        OPatchEnv.setPrereqOption(opt);

                        if (otherArgs.length > 2) {
                            StringBuffer eMsg = new StringBuffer(
                                "Unrecognized Option for prereq.\n");
                            OPatchEnv.setSyntaxError(true, eMsg.toString());
                            return (IOPatchSession) null;
                        }
                    }
                }
            } else if (sType.equals("lsinventory") || sType.equals("lsinv")) {
                // lsinventory <pattern>

                if (!isHelp) {
                    // lsinventory accepts a second argument only with -match, and that argument
                    // becomes the regular expression.
                    if (otherArgs.length > 1) {
                        if (!OPatchEnv.isLsinv_match()) {
                            StringBuffer eMsg = new StringBuffer(
                                "Unrecognized Option for lsinventory.\n");
                            OPatchEnv.setSyntaxError(true, eMsg.toString());
                            return (IOPatchSession) null;
                        }

                        String regExp = otherArgs[1];
                        OPatchEnv.setLsInvRegExpression(regExp);
                    }

                }
            } else if (sType.equals("lspatches")) {

                if (!isHelp) {
                    String centralInvLoc = OPatchEnv.getCentralInvLoc();
                    boolean badInvPtrFlag = false;

                    // The literal "n/a" from getCentralInvLoc means the central inventory was not
                    // found.
                    if (centralInvLoc.equals("n/a")) {
                        badInvPtrFlag = true;
                    }

                    if (badInvPtrFlag) {
                        OPatchEnv.setArgumentError(true,
                            "Oracle Home's central inventory is not found.");
                        return (IOPatchSession) null;
                    } else {

                        // lspatches takes either no location or one staged location, which may be
                        // a directory or a .zip file.
                        if (otherArgs.length == 1) {
                            // no more argument is needed for lspatches.
                        } else if (otherArgs.length == 2) {
                            // only additional argument can be the
                            // staged patch location.
                            // check that "-id" option is not provided.
                            if (parser.getOptionValue(patchid) != null) {
                                StringBuffer eMsg = new StringBuffer(
                                    "Invalid combination of options specified.\n");
                                OPatchEnv.setSyntaxError(true,
                                    eMsg.toString());
                                return (IOPatchSession) null;
                            }

                            Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(otherArgs[1]);

                            if (!Files.exists(tmpF) || !Files.isReadable(tmpF)) {
                                OPatchEnv.setArgumentError(true,
                                    "Staged Patch Location " + "\"" +
                                    otherArgs[1] +
                                    "\"" +
                                    " does not exist or not readable.");
                                return (IOPatchSession) null;
                            } else {
                                String tmpPatchLoc = "";

                                if (!Files.isDirectory(tmpF)) {
                                    String fileName = "";

                                    fileName = tmpF.toAbsolutePath()
                                            .normalize().toString();


                                    // A non-directory location must end with .zip. It is unzipped
                                    // into the patch unzip location, and the returned top-level
                                    // directory name is joined to that location.
                                    if (!fileName.endsWith(".zip")) {
                                        OPatchEnv.setArgumentError(true,
                                            "Staged Patch Location " + "\"" +
                                            fileName + "\"" + " is not valid");
                                        return (IOPatchSession) null;
                                    }

                                    String extractLoc = OPatchEnv.getPatchUnzipLocation();
                                    String topLevelDir;

                                    try {
                                        topLevelDir = ZipUtilities.unzip(fileName,
                                                extractLoc);
                                    } catch (RuntimeException re) {
                                        throw re;
                                    }

                                    String fullPath = extractLoc +
                                        File.separator + topLevelDir;
                                    // The name of the directory inside the zip is returned by the unzip
                                    Path patchDir = WrapperFactory.getNioServiceWrapper()
                                            .getPath(fullPath);

                                    // If the joined path is not an existing directory after
                                    // unzipping, a RuntimeException ends parsing.
                                    if (!Files.exists(patchDir) ||
                                        !Files.isDirectory(patchDir)) {
                                        // the file wasnt extracted
                                        RuntimeException re = new RuntimeException("Could not extract the given zip file \"" +
                                                fileName + "\"");
                                        throw re;
                                    }

                                    tmpPatchLoc = patchDir.toAbsolutePath().
                                        normalize().toString();

                                } else {
                                    tmpPatchLoc = tmpF.toAbsolutePath().
                                        normalize().toString();
                                }


                                Path tmpPatchLocation = WrapperFactory.getNioServiceWrapper()
                                        .getPath(tmpPatchLoc);
                                boolean hasEtc = false;
                                boolean hasFile = false;
                                boolean hasBundle = false;

                                // The staged location is classified in order: etc and files
                                // entries make a plain patch, a bundle.xml entry gives format 4 or
                                // 3 depending on the esys check, a composite gives format 1 with
                                // its XML path, and a child directory holding etc and files gives
                                // format 2.
                                try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpPatchLocation)) {
                                    for (Path ele : stream) {
                                        String entry = ele.getFileName().toString();

                                        // etc
                                        if (entry.indexOf("etc") != -1) {
                                            hasEtc = true;

                                            continue;
                                        }

                                        // files
                                        if (entry.indexOf("files") != -1) {
                                            hasFile = true;

                                            continue;
                                        }

                                        // bundle.xml
                                        if (entry.indexOf("bundle.xml") !=
                                            -1) {
                                            hasBundle = true;
                                        }
                                    }

                                } catch (IOException e) {
                                    OLogger.debug("Cannot access the dir:" +
                                        tmpPatchLoc.toString());
                                }


                                if (hasEtc && hasFile) {
                                    OPatchEnv.setPatchloc(tmpPatchLoc);
                                } else // add support for bundle patch
                                    if (hasBundle) {
                                        OPatchEnv.setPatchloc(tmpPatchLoc);
                                        boolean isEsysPatch = false;

                                        // checkIsEsysPatch reads the patch location just stored,
                                        // so the location must be set before this call.
                                        isEsysPatch = OPatchSessionHelper
                                                .checkIsEsysPatch(OPatchEnv
                                                        .getPatchloc());

                                        if (isEsysPatch) {
                                            OPatchEnv.setPatchFormat(4);
                                        } else {
                                            OPatchEnv.setPatchFormat(3);
                                        }
                                    } else {
                                        // check if composite
                                        String compositeXML = "";

                                        // A composite validation failure reports the location as
                                        // not valid, before any nested-directory scan.
                                        try {
                                            compositeXML = CompositePatchObject.validateComposite(tmpPatchLoc);
                                        } catch (RuntimeException e) {
                                            OPatchEnv.setArgumentError(true,
                                                "Staged Patch Location " +
                                                "\"" +
                                                tmpPatchLoc +
                                                "\"" +
                                                " is not valid");
                                            return (IOPatchSession) null;
                                        }

                                        Path compositeFile = WrapperFactory.getNioServiceWrapper()
                                                .getPath(compositeXML);

                                        if (Files.exists(compositeFile)) {
                                            OPatchEnv.setPatchloc(tmpPatchLoc);
                                            OPatchEnv.setPatchFormat(1);
                                            OPatchEnv.setCompositeXMLPath(compositeXML);
                                        } else {
                                            // a napply bundle has sub-directories with etc and files
                                            boolean mayBeNapplyBundle = false;
                                            try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpPatchLocation)) {
                                                for (Path ele : stream) {
                                                    // Each child directory resets both flags, so etc and
                                                    // files must appear in the same child; the first
                                                    // such child is enough. An IOException from a child
                                                    // ends the scan through the outer catch.
                                                    if (Files.isDirectory(ele)) {
                                                        hasEtc = false;
                                                        hasFile = false;
                                                        try (DirectoryStream<Path> streamGrandDirs = Files.newDirectoryStream(ele)) {
                                                            for (Path elem : streamGrandDirs) {
                                                                String entry = elem.getFileName().toString();

                                                                // etc
                                                                if (entry.indexOf("etc") != -1) {
                                                                    hasEtc = true;

                                                                    continue;
                                                                }

                                                                // files
                                                                if (entry.indexOf("files") != -1) {
                                                                    hasFile = true;
                                                                }
                                                            }
                                                        }
                                                        if (hasEtc && hasFile) {
                                                            mayBeNapplyBundle = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (IOException e) {
                                                OLogger.debug("Cannot access the dir:" +
                                                    tmpPatchLoc.toString());
                                            }

                                            if (!mayBeNapplyBundle) {
                                                OPatchEnv.setArgumentError(true,
                                                    "Staged Patch Location " +
                                                    "\"" +
                                                    tmpPatchLoc +
                                                    "\"" +
                                                    " is not valid");
                                                return (IOPatchSession) null;
                                            } else {
                                                OPatchEnv.setPatchloc(tmpPatchLoc);
                                                OPatchEnv.setPatchFormat(2);
                                            }
                                        }
                                    } // end of composite check
                            }
                        } else {
                            OPatchEnv.setSyntaxError(true,
                                "Unrecognized Option for lspatches");
                            return (IOPatchSession) null;
                        }
                    }
                }
            } else if (sType.equals("query")) {
                // query uses the given location as typed, without normalizing, or the current
                // directory's absolute normalized path when no location is given.
                if (!isHelp) {
                    if (otherArgs.length > 1) {
                        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(otherArgs[1]);


                        if (!Files.exists(tmpF) || otherArgs[1].isEmpty()) {
                            ZOPErrorMessage.printErrorMessage(50);
                            OPatchEnv.setArgumentError(true,
                                "Patch Location not valid");
                            return (IOPatchSession) null;
                        } else {
                            OPatchEnv.setPatchloc(otherArgs[1]);
                        }
                    } else {
                        // use the current directory
                        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(".");

                        String tmpStr = tmpF.toAbsolutePath().normalize()
                                .toString();
                        OPatchEnv.setPatchloc(tmpStr);

                    }
                }
            } else if (sType.equals("enablecas")) {
                    // enablecas only logs a notice when CAS is already supported; it never records
                    // an error.
                    if (!isHelp) {
                        if(OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                                OLogger.justlog(OLogger.INFO, " OPatch has already supported cas. No need to run enablecas.");
                        }
                    }
            } else if (sType.equals("disablecas")) {
                    if (!isHelp) {
                        // disablecas is refused when ORACLE_HOME/.cas exists, and also when CAS is
                        // not supported.
                        Path casDir = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOracleHome() + File.separator + ".cas");
                        if(Files.exists(casDir)) {
                            String errMsg1 = "This command only works in non-CAS environment, please run 'obrepo detatch' first to clean up CAS.";
                            OPatchEnv.setArgumentError(true, errMsg1);
                            return (IOPatchSession) null;
                        }
                        if(!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                                OPatchEnv.setArgumentError(true, "This OPatch does not enables cas, no need to run disablecas.");
                                          return (IOPatchSession) null;
                                }
                    }
            } else if (sType.equals("checkstability")) {
              // checkstability and restorestability need the CAS feature unless help is on.
              if(!isHelp) {
                if(!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                        OPatchEnv.setArgumentError(true, "CAS is not enabled - checkstability command is not supported");
                          return (IOPatchSession) null;
                }
              }
            } else if (sType.equals("restorestability")) {
              if(!isHelp) {
                if(!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
                        OPatchEnv.setArgumentError(true, "CAS is not enabled - restorestability command is not supported");
                          return (IOPatchSession) null;
                }
              }
            } else if (sType.equals("apply")) {
                //assume patchloc has been parsed out
                if (!isHelp) {
                    // Outside help, apply is rewritten to a util napply over the current directory
                    // or the given location, so it returns UTIL or null here, and the APPLY
                    // mapping below is reached only with help on.
                    if (otherArgs.length == 1) {
                        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(".");

                        String tmpStr = tmpF.toAbsolutePath().normalize()
                                .toString();

                        // validateApplyPatch may itself record an argument error from composite
                        // validation before this message replaces it.
                        if (!validateApplyPatch(tmpStr)) {
                            ZOPErrorMessage.printErrorMessage(51);
                            OPatchEnv.setArgumentError(true,
                                "Patch location is not valid for apply");
                            return (IOPatchSession) null;
                        }

                        OUSession.phbasedir(tmpStr);
                        OPatchEnv.setNApplyBaseDir(tmpStr);
                        OPatchEnv.setSessionType("util");
                        OPatchEnv.setUtilOption("napply");

                        return OPatchSession.UTIL;
                    } else if (otherArgs.length == 2) {
                        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(otherArgs[1]);

                        if (!Files.exists(tmpF) || otherArgs[1].isEmpty()) {
                            ZOPErrorMessage.printErrorMessage(50);
                            OPatchEnv.setArgumentError(true,
                                "Patch Location not valid");
                            return (IOPatchSession) null;
                        } else {
                            String tmpStr = tmpF.toAbsolutePath().normalize()
                                    .toString();

                            if (!validateApplyPatch(tmpStr)) {
                                ZOPErrorMessage.printErrorMessage(51);
                                OPatchEnv.setArgumentError(true,
                                    "Patch location is not valid for apply");
                                return (IOPatchSession) null;
                            }

                            OUSession.phbasedir(tmpStr);
                            OPatchEnv.setNApplyBaseDir(tmpStr);
                            OPatchEnv.setSessionType("util");
                            OPatchEnv.setUtilOption("napply");

                            return OPatchSession.UTIL;
                        }
                    } else {
                        OPatchEnv.setSyntaxError(true,
                            "Unrecognized Option for Apply");
                        return (IOPatchSession) null;
                    }
                }
            } else if (OPatchEnv.getSessionType().equals("rollback")) {
                //assume patchid has been parsed out
                if (!isHelp) {
                    // rollback takes no positional arguments. The id comes from -id, or from the
                    // first user-supplied id when -all_subpatches is set and ids were supplied.
                    if (otherArgs.length > 1) {
                        OPatchEnv.setSyntaxError(true,
                            "Unrecognized Option for Rollback");
                        return (IOPatchSession) null;
                    }

                    String s = (String) parser.getOptionValue(patchid);
                    String[] patchIDs = OPatchEnv.getUserSuppliedPatchIDs();
                    if (OPatchEnv.isAll_Subpatches() && OPatchEnv.isUserSuppliedPatchIDs()){
                        s = patchIDs[0];
                    }
                    if (s == null) {
                        OPatchEnv.setSyntaxError(true, "Please provide valid Patch ID for rollback using 'id' option.");
                        return (IOPatchSession) null;
                    }

                    // Only one id is allowed; "1,2" gives two tokens and takes the error branch at
                    // the end.
                    StringTokenizer tk = new StringTokenizer(s, " ,");

                    int manyPatchesGiven = tk.countTokens();

                    if (manyPatchesGiven == 1) {
                        // make sure tmpstr is valid as well.
                        try {
                            String oracleHomePath = OPatchEnv.getOracleHome();

                            String rbPatchID = OPatchEnv.getRollbackPatchid();
                            if (OPatchEnv.isAll_Subpatches()) {
                                rbPatchID = s;
                            }
                            if (rbPatchID == null || rbPatchID.equals("")) {
                                OPatchEnv.setSyntaxError(true, "Please provide valid Patch ID for rollback using 'id' option.");
                                return (IOPatchSession) null;
                            }
                            // The patch's file-map location is looked up under the ORACLE_HOME. An
                            // id whose underscore-split has two or more parts, such as 12345_ja,
                            // is treated as a language patch id.
                            String tmpStr = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                                    rbPatchID);
                            boolean maybeLang = false;
                            if (tmpStr != null) {
                                // does the patchid has _? let's sees
                                StringTokenizer tk2 = new StringTokenizer(rbPatchID,
                                        "_");

                                if (tk2 != null) {
                                    int noTokens = tk2.countTokens();

                                    if (noTokens >= 2) {
                                        maybeLang = true;
                                    }
                                }
                            }

                            if (maybeLang) {
                                String[] inputs = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                                        rbPatchID, true);

                                tmpStr = inputs[0];
                                OPatchEnv.setRollbackPatchid(inputs[1]);
                            } else {
                                // For a non-language id, the _en variant is tried, and its
                                // location is used when it exists and is not empty.
                                String[] inputs = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                                        rbPatchID + "_en", true);
                                String basePatchLoc = inputs[0];

                                Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(basePatchLoc);
                                tmpF = tmpF.toAbsolutePath().normalize();

                                if (Files.exists(tmpF) && !basePatchLoc.isEmpty()) {
                                    tmpStr = inputs[0];
                                }
                            }

                            Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(tmpStr);
                            tmpF = tmpF.toAbsolutePath().normalize();

                            // A missing location records message OUI-67129, and null is returned.
                            if (!Files.exists(tmpF) || tmpStr.isEmpty()) {
                                OPatchEnv.setArgumentError(true,
                                    OLogger.getString("OUI-67129"));
                                return null;
                            } else {
                                // patch location is equals to previous ph base
                                OPatchEnv.setPatchloc(tmpF.toString());

                                // Check composite active
                                if(CompositePatchObject.getActiveField(oracleHomePath, rbPatchID) != null) {
                                    String activeConstituent = CompositePatchObject.getActiveConstituent(oracleHomePath, rbPatchID);
                                    // Only the active constituent of a composite can be rolled
                                    // back. With -all_subpatches, every sub-patch in the
                                    // composite's rollback order is taken; otherwise only the
                                    // constituents the composite metadata returns.
                                    if (rbPatchID.equals(activeConstituent)){
                                        String[] constituentsToRollback = null;
                                        if (OPatchEnv.isAll_Subpatches()) {
                                            ArrayList allSubPatches = CompositePatchObject.getCompositeAutoRBOrder(rbPatchID, oracleHomePath);
                                            constituentsToRollback = new String[allSubPatches.size()];
                                            allSubPatches.toArray(constituentsToRollback);
                                        } else {
                                            constituentsToRollback = CompositePatchObject.getConstituentsToRollback(oracleHomePath, rbPatchID);
                                        }
                                        try {
                                            // mark when every sub-patch of the composite is rolled back
                                            int all_subpatches_num = CompositePatchObject.getCompositeAutoRBOrder(rbPatchID, oracleHomePath).size();
                                            if (constituentsToRollback.length == all_subpatches_num) {
                                                OPatchEnv.setInactivePSUTrainRollback(true);
                                            }
                                        } catch (Exception ex) {
                                            OPatchEnv.setInactivePSUTrainRollback(false);
                                        }
                                        OPatchEnv.setUserSuppliedPatchIDs(constituentsToRollback);
                                        OPatchEnv.setSessionType("util");
                                        OPatchEnv.setUtilOption("nrollback");
                                        OPatchEnv.setCompositeRollback(true);
                                        OPatchEnv.setCompositeActiveID(activeConstituent);
                                        return OPatchSession.UTIL;
                                    } else {
                                          OPatchEnv.setArgumentError(true,
                                          "ERROR: OPatch would not rollback a sub-patch that is not active."
                                          + " The patch id "
                                          + rbPatchID
                                          + " is a sub-patch of the active composite "
                                          + activeConstituent
                                          + ". OPatch will not rollback patch(es) "
                                          + rbPatchID
                                          + " until you have rolled back "
                                          + activeConstituent +
                                          ".");
                                          return null;
                                    }
                                } else {
                                    if (OPatchEnv.isAll_Subpatches()) {
                                        OPatchEnv.setSyntaxError(true, "ERROR: '-all_subpatches' option is only valid for composite patches.");
                                    }
                                    // A non-composite id is rolled back alone as a util nrollback.
                                    String rbPatchIDs[] = new String[1];
                                    rbPatchIDs[0] = rbPatchID;
                                    OPatchEnv.setUserSuppliedPatchIDs(rbPatchIDs);

                                    OPatchEnv.setSessionType("util");
                                    OPatchEnv.setUtilOption("nrollback");
                                    // set things to rollback with napply
                                    return OPatchSession.UTIL;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in the rollback lookup is reported as the patch not
                            // being present in the home.
                            OPatchEnv.setArgumentError(true,
                                "Patch not present in the Oracle " +
                                "Home, Rollback cannot proceed");
                            return null;
                        }
                    } else {

                        StringBuffer errMsg = new StringBuffer(
                            "Unrecognized Command or Option");
                        errMsg.append(
                            ". Please specify only one patch ID for rollback operation.\n");
                        errMsg.append("Your option is ").append(s).append(
                            "   \n");
                        OPatchEnv.setSyntaxError(true, errMsg.toString());
                        return (IOPatchSession) null;
                    }
                }
            } else if (OPatchEnv.getSessionType().equals("update")) {
                // update returns its session without further checks.
                return OPatchSession.UPDATE;

            } else if (OPatchEnv.getSessionType().equals("createview")) {
                // view_id, view_dir and tag_id are required
                if (!OPatchEnv.isHelp()) {
                    // createview needs -view_id, -view_dir and -tag_id unless help is on.
                    if (parser.getOptionValue(viewId) == null) {
                        OPatchEnv.setArgumentError(true,
                            "Please specify a valid \"-view_id\" option.");
                        return (OPatchSession) null;
                    }

                    if (parser.getOptionValue(viewDir) == null) {
                        OPatchEnv.setArgumentError(true,
                            "Please specify a valid \"-view_dir\" option.");
                        return (OPatchSession) null;
                    }

                    if (parser.getOptionValue(tagId) == null) {
                        OPatchEnv.setArgumentError(true,
                            "Please specify a valid \"-tag_id\" option.");
                        return (OPatchSession) null;
                    }
                }

                // The view and CAS commands below return new session objects, unlike the shared
                // OPatchSession constants used for the other commands.
                return new CreateSession();
            } else if (OPatchEnv.getSessionType().equals("lsviews")) {
                return new ListSession();
            } else if (OPatchEnv.getSessionType().equals("synchview")) {
                // Check whether the viewId is provided or not
                if (!OPatchEnv.isHelp() &&
                    parser.getOptionValue(viewId) == null) {
                    // synchview needs -view_id and -tag_id, destroyview needs -view_id and
                    // tagbranch needs -tag_id, each unless help is on.
                    OPatchEnv.setArgumentError(true,
                        "Please specify a valid \"-view_id\" option.");
                    return (OPatchSession) null;
                }

                if (!OPatchEnv.isHelp() &&
                    parser.getOptionValue(tagId) == null) {
                    OPatchEnv.setArgumentError(true,
                        "Please specify a valid \"-tag_id\" option.");
                    return (OPatchSession) null;
                }

                return new SynchSession();
            } else if (OPatchEnv.getSessionType().equals("destroyview")) {
                // Check whether the viewId is provided or not
                if (!OPatchEnv.isHelp() &&
                    parser.getOptionValue(viewId) == null) {
                    OPatchEnv.setArgumentError(true,
                        "Please specify a valid \"-view_id\" option.");
                    return (OPatchSession) null;
                }

                return new DestroySession();
            } else if (OPatchEnv.getSessionType().equals("detach")) {
                return new DetachSession();
            } else if (OPatchEnv.getSessionType().equals("attach")) {
                return new AttachSession();
            } else if (OPatchEnv.getSessionType().equals("tagbranch")) {
                if (!OPatchEnv.isHelp() &&
                    parser.getOptionValue(tagId) == null) {
                    OPatchEnv.setArgumentError(true,
                        "Please specify a valid \"-tag_id\" option.");
                    return (OPatchSession) null;
                }

                return new TagbranchSession();
            } else if (OPatchEnv.getSessionType().equals("cleanup")) {
                return new CleanupSession();
            } else if (OPatchEnv.getSessionType().equals("iscasrepospresent")) {
                // Create an IsCasReposPresentSession
                return new IsCasReposPresentSession();
            }

            // map the session type to the session
            if (sType.equals("apply")) {
                // apply and rollback map to their deploy variants in auto mode.
                if (OPatchEnv.getisAuto()) {
                    return OPatchSession.APPLYDEPLOY;
                } else {
                    return OPatchSession.APPLY;
                }
            } else if (sType.equals("rollback")) {
                if (OPatchEnv.getisAuto()) {
                    return OPatchSession.ROLLBACKDEPLOY;
                } else {
                    return OPatchSession.ROLLBACK;
                }
            } else if (sType.equals("version")) {
                return OPatchSession.VERSION;
            } else if (sType.equals("lsinventory") || arg.equals("lsinv")) {
                return OPatchSession.LSINVENTORY;
            } else if (sType.equals("lspatches")) {
                return OPatchSession.LSPATCHES;
            } else if (sType.equals("query")) {
                return OPatchSession.QUERY;
            } else if (sType.equals("fmw")) {
                return OPatchSession.FMW;
            } else if (sType.equals("version")) {
                return (IOPatchSession) null;
            } else if (sType.equals("util")) {
                // The read-only flag is set on the shared UTIL instance that is returned.
                if (isUtilReadOnly) {
                    OPatchSession.UTIL.setReadOnly(true);
                }
                return OPatchSession.UTIL;
            } else if (sType.equals("prereq")) {
                return OPatchSession.PREREQ;
            } else if (sType.equals("enablecas")) {
                return OPatchSession.ENABLECAS;
            } else if (sType.equals("disablecas")) {
                return OPatchSession.DISABLECAS;
            } else if (sType.equals("checkstability")) {
                return OPatchSession.CHECKSTABILITY;
            } else if (sType.equals("restorestability")) {
                return OPatchSession.RESTORESTABILITY;
            }

            // Any session type not matched above ends with null and no error recorded.
            return (IOPatchSession) null;
        }

        // Reached when the parser's option validation fails or the lspatches combination check
        // failed.
        StringBuffer eMsg = new StringBuffer(
            "Invalid combination of options specified.\n");
        OPatchEnv.setSyntaxError(true, eMsg.toString());
        return (IOPatchSession) null;
    } // end of parse

    /**
     * Validates a patch location for apply. Returns true if the location
     * contains etc and files entries, holds a valid composite, or is a zip
     * file. Otherwise, false.
     * @param patchLoc String - the patch location
     * @return boolean - true if valid, otherwise false.
     */
    private static boolean validateApplyPatch(String patchLoc) {
        // All four flags start false, so a missing or unreadable location passes only through the
        // composite or zip checks.
        boolean hasEtc = false;
        boolean hasFile = false;
        boolean isComp = false;
        boolean isZip = false;

        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);

        // The zip test is only a name test, so any path ending in .zip passes even if the file
        // does not exist.
        isZip = patchLoc.endsWith(".zip");

        if (Files.exists(f) && Files.isDirectory(f)) {

            // As in parse, indexOf matches substrings, and an entry containing both words counts
            // only as etc.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
                for (Path ele : stream) {
                    String entry = ele.getFileName().toString();

                    // etc
                    if (entry.indexOf("etc") != -1) {
                        hasEtc = true;
                        continue;
                    }

                    // files
                    if (entry.indexOf("files") != -1) {
                        hasFile = true;
                    }
                }
            } catch (IOException e) {
                OLogger.debug("Cannot access the dir:" + f.toString());
            }
        }

        String compositeXmlLocation = "";

        // A composite validation failure records an argument error and returns false, even when
        // the directory holds etc and files entries.
        try {
            compositeXmlLocation = CompositePatchObject.validateComposite(patchLoc);
        } catch (RuntimeException e) {
            OPatchEnv.setArgumentError(true, e.getMessage());
            return false;
        }

        Path compositeFile = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLocation);
        if (!(compositeXmlLocation.isEmpty()) && (Files.exists(compositeFile))) {
            isComp = true;
        }

        // Example: a directory with etc and files entries passes; one with only etc fails unless
        // it holds a composite or its name ends in .zip.
        if ((!isComp) && ((!hasEtc) || (!hasFile)) && (!isZip)) {
            // the location contains neither files and etc,
            // a composite nor a zip
            return false;
        }

        return true;
    }

    /**
     *  This will recognize and set the OPatchProperties in the form of
     *  key=value part, and removes the (key=value) pair from the given array.
     *  This returns the array after the processing is completed.
     */
    private static String[] processOPatchProperties(String[] otherArgs) {
        OLogger.debug(new StringBuffer(
                "CmdLineParser.processOPatchProperties() begins"));

        // An empty array is returned both when there is no input and when every argument is a
        // property pair.
        String[] nonPropArgs = new String[0];

        if ((otherArgs != null) && (otherArgs.length != 0)) {

            ArrayList nonPropList = new ArrayList();
            // Pairs are added to the properties object already in OPatchEnv, so they extend or
            // override values loaded earlier, such as those from -property_file.
            Properties cmdProp = OPatchEnv.getOPatchProperties();

            for (int i = 0; i < otherArgs.length; i++) {
                String s = otherArgs[i];
                // StringTokenizer skips empty tokens between delimiters. Example: "a=b=c" gives
                // tokens a, b and c and the pair ("a", "b=c"); "a==b" gives ("a", "b"), because
                // the doubled '=' is not kept.
                StringTokenizer tk = new StringTokenizer(s, "=");

                int size = tk.countTokens();
                // will get the key and value for property
                String[] propertyPair = new String[2];

                propertyPair[0] = "";
                propertyPair[1] = "";

                int j = 0;

                while (tk.hasMoreTokens()) {
                    // The first two tokens fill key and value; each further token is appended to
                    // the value with an '=' in front.
                    if (j <= 1) {
                        propertyPair[j] = tk.nextToken();
                    } else {
                        // forming the rest of the value part;
                        StringBuffer tempBuff = new StringBuffer(propertyPair[1]);
                        tempBuff.append("=");
                        tempBuff.append(tk.nextToken());
                        propertyPair[1] = tempBuff.toString();
                    }

                    j++;
                }

                // Fewer than two tokens means not a pair, so "=x", "k=" and plain words stay
                // positional arguments in their original order.
                if (size >= 2) {
                    // a property pair has entered
                    StringBuffer buff = new StringBuffer(
                        "CmdLineParser detects (<Property>, <Value>) pair: (\"");
                    buff.append(propertyPair[0]);
                    buff.append("\", \"");
                    buff.append(propertyPair[1]);
                    buff.append("\")");
                    OLogger.verbose(null, buff);

                    // A key repeated in later arguments overwrites the earlier value.
                    cmdProp.setProperty(propertyPair[0], propertyPair[1]);
                } else {
                    // this is not a property pair.
                    // this goes into the non property list.
                    nonPropList.add(otherArgs[i]);
                }
            }

            // The updated properties are stored back before the remaining positional arguments are
            // returned.
            OPatchEnv.setOPatchProperties(cmdProp);

            if (nonPropList.size() > 0) {
                nonPropArgs = new String[nonPropList.size()];
                nonPropList.toArray(nonPropArgs);
            }

            OLogger.debug(new StringBuffer(
                    "CmdLineParser.processOPatchProperties() ends"));

            return nonPropArgs;   // returns the other args without the property pairs.
        } else {
            OLogger.debug(new StringBuffer(
                    "CmdLineParser.processOPatchProperties() ends"));

            return nonPropArgs;
        }
    }

    /**
     * Runs parse and discards the returned session; errors land only in OPatchEnv.
     */
    public static void main(String[] args) {
        new CmdLineParser();
        parse(args);
    } // end of main

} // end of CmdLineParser
