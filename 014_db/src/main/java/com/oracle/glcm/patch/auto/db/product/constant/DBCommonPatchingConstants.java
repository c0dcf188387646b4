/*
 * Gathers the string constants used by the patching code: path fragments, command names and full
 * command lines, version strings, property keys, status prefixes and message texts. Many path
 * values are built by concatenating File.separator, so they follow the host platform, and most
 * begin with a separator so they can be appended to a home or base directory. Being interface
 * fields, all are implicitly public static final. Those built from File.separator are not
 * compile-time constants, so callers read them at run time rather than inlining them. Each
 * composite constant refers only to names declared above it.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

import java.io.File;

public interface DBCommonPatchingConstants {
  /**
   * On a Unix host this yields "/cfgtoollogs", a suffix for appending to a directory path.
   */
  String CFGTOOLLOGS = File.separator + "cfgtoollogs";
  String ADMIN_POLICY_MIXED_DB = "ADMIN_POLICY_MIXED_DB";
  String ADMIN_MANAGED_DB = "adminManagedDB";
  String POLICY_MANAGED_DB = "policyManagedDB";
  /**
   * The values are lowercase "yes" and "no", so a plain equals against them is case-sensitive.
   */
  String DB_INSTANCE_RUNNING = "yes";
  String DB_INSTANCE_NOT_RUNNING = "no";
  String ORACLE_HOME = "oracleHome";
  String TWELVE_G_VERSION = "12.1.0.0.0";
  String ELEVEN_G_VERSION = "11.2.0.2.0";
  String OPATCH_PATH_PROPERTY = "OPatch.PATH";
  String OPATCH_PATH = "PATH";
  String BIN_PATH = File.separator + "bin";
  String SU_CMD = "su";
  String BASH_CMD = "bash";
  String SUDO_CMD = "sudo";
  String EXPECT_CMD = "expect";
  String USR_BIN_PATH = File.separator + "usr" + File.separator + "bin";
  String USR_LOCAL_BIN_PATH = File.separator + "usr" + File.separator + "local"
      + File.separator + "bin";
  String SOLARIS = "SunOS";
  String LINUX = "Linux";
  String AIX = "AIX";
  String HPUX = "HP-UX";
  String BUNDLE_XML = "bundle.xml";
  String TWELVE_TWENTY_VERSION = "12.2.0.0";
  String TWELVE_TEN_TWENTY_VERSION = "12.1.0.2";
  String TWELVE_TEN_TEN_VERSION = "12.1.0.1";
  String TWELVE_ONE_VERSION = "12.1";
  String ELEVEN_TWENTY_FOUR_VERSION = "11.2.0.4";
  String ELEVEN_TWENTY_THREE_VERSION = "11.2.0.3";
  String ELEVEN_TWENTY_TWO_VERSION = "11.2.0.2";
  String TWELVE_TWENTY_TWO_VERSION = "12.2.0.2.0";
  String TWELVE_TWENTY_ONE_VERSION = "12.2.0.1.0";
  String NINTEEN_VERSION = "19.0.0.0.0";
  String TWENTY_VERSION = "20.0.0.0.0";
  String TWENTY_ONE_VERSION = "21.0.0.0.0";
  String ELEVEN_VERSION = "11";
  String NOT_APPLICABLE = "n/a";
  String SYSTEM_PROPERTY_CUSTOM_INV_PTR_LOC =
      "oracle.installer.custom_inventory";
  String EXE_EXTENSION = ".exe";
  String BIN_EXTENSION = ".bin";
  String BIN = "bin";
  String CRSCTL = "crsctl";
  /**
   * CRSCTL_COMMAND has no leading separator, so it is relative to a home directory. The check
   * command then appends its arguments after a space, giving "bin/crsctl check cluster" on Unix.
   */
  String CRSCTL_COMMAND = BIN + File.separator + CRSCTL;
  String CRS_STACK_CHECK_COMMAND = CRSCTL_COMMAND + " check cluster";
  String[] CRS_STACK_UP_MSGS =
      new String[] { "CRS-4537", "CRS-4529", "CRS-4533" };
  String OUI_DIR = "oui";
  String HOME_STATUS_FILE =
      "srvm" + File.separator + "" + "admin" + File.separator + "stathome.txt";
  String SRVCTL = "srvctl";
  String SRVCTL_COMMAND = "bin" + File.separator + SRVCTL;
  String SLIBCLEAN_CMD = "/usr/sbin/slibclean";
  String HOME_STATUS_COMMAND = SRVCTL_COMMAND + " status home";
  String ORATAB_LOC_LINUX = "/etc/oratab";
  String ORATAB_LOC_DEFAULT = "/var/opt/oracle/oratab";
  String CREATE_NEW_FILE_CMD = "touch";
  /**
   * The copy and mkdir prefixes end with a space so a path can follow directly.
   * CREATE_NEW_FILE_CMD has no trailing space, so a caller must add one.
   */
  String COPY_FILE_CMD = "cp ";
  String COPY_DIR_CMD = "cp -rf ";
  String MKDIR_CMD = "mkdir -p ";
  String REBOOT_PATCHING_ERROR_MSG =
      "CLSRSC-400: A system reboot is required to continue installing.";
  String YES_QUIT_OPTION = "[y|q]";
  /**
   * The message ends with the choice list and a colon, reading "...immediately[y|q]:".
   */
  String INTERACTIVE_MSG =
      "Enter 'y' to execute the above command, 'q' to terminate the patching session immediately"
          + YES_QUIT_OPTION + ":";
  String ECHO_COMMAND = "echo";
  String SQL_PATCH = "SqlPatch";
  String ROOTCRS_PL = "rootcrs.pl";
  String ROOTHAS_PL = "roothas.pl";
  String INSTANCE_STATUS_COMMAND = SRVCTL_COMMAND + " status instance";
  String DATABASE_STATUS_COMMAND = SRVCTL_COMMAND + " status database";
  String OSYS_BUILD_FILE = "generated_on";
  String EMPTY_STRING = "";
  String OPLAN = "Oplan";
  String OSYSCORE = "DB System model";
  String OPATCHAUTODB = "OpatchautoDB";
  String OPATCHAUTOCFG = "opatchautocfg";
  String OPATCHAUTO_SDB_TMP = "opatchauto-sdb-tmp";
  String OPATCHAUTO_DG_TMP = "opatchauto-dg-tmp";
  String APPLY = "apply";
  String ROLLBACK = "rollback";
  String ROOT = "root";
  String SH_CMD = "sh";
  /**
   * Padded with a space on both sides so it can sit between a command name and its target.
   */
  String PERMISSION_TO_GROUP = " -m 775 ";
  String CUSTOM_README_FILE_PATH = "CUSTOM_README_FILE_PATH";
  String OUI_LOCATION = "OPatch.OUI_LOCATION";
  String SYSTEM_PROPERTY_OUI_LOC = "oracle.installer.oui_loc";
  String SYSTEM_PROPERTY_LIB_LOC = "oracle.installer.library_loc";
  String SYSTEM_PROPERTY_STARTUP_LOC = "oracle.installer.startup_location";

  String LOG_OPATCHAUTO_DIR = File.separator + "opatchauto" + File.separator;
  String LOG_OPATCHAUTODB_DIR =
      File.separator + "opatchautodb" + File.separator;
  String OATCHAUTOCFG_DB_DIR = File.separator + OPATCHAUTOCFG
      + File.separator + "db";
  String CONFIG_SESSIONINFO_DIR =
      File.separator + "sessioninfo" + File.separator;
  String CONFIG_DBTMP_DIR = File.separator + "dbtmp" + File.separator;
  String CONFIG_OOP_DIR = File.separator + "oop" + File.separator;

  String OPATCH_AUTO_DBSESSIONINFO =
      File.separator + "OPatch" + File.separator + "auto" + File.separator
          + "dbsessioninfo" + File.separator;
  String OPATCH_AUTO_DBTMP = File.separator + "OPatch" + File.separator
      + "auto" + File.separator + "dbtmp" + File.separator;

  String OPATCH_AUTO_DBTMP_DIR = File.separator + "dbtmp" + File.separator;
  String OPATCH_AUTO_DBTMP_SDB_DIR = File.separator + "dbtmp"
      + File.separator + "sdb" + File.separator;
  String OPATCH_AUTO_DBTMP_SDB = OATCHAUTOCFG_DB_DIR
      + OPATCH_AUTO_DBTMP_SDB_DIR;

  String OPATCH_AUTO_BIN_DIR = File.separator + "OPatch" + File.separator
      + "auto" + File.separator + "database" + File.separator + "bin"
      + File.separator;
  String NAPPLY = "napply";
  String NROLLBACK = "nrollback";
  String ROOTCRS_FILE_TEMP_LOC = "OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC";
  String XAG_FILE_TEMP_LOC = "OPatchauto.XAG_FILE_TEMP_LOC";
  String COMMA_SEPARATOR = ",";
  String EM_BACKPORT_TO_EXCLUDE_SPECIAL_SCRIPTS =
      "EMBackportToExcludeSpecialScripts";
  String OPATCHAUTO_SCRIPT = "OPatch" + File.separator + "opatchauto ";
  String OPATCH_AUTO_DBTMP_SDB_INSTANCE = OPATCH_AUTO_DBTMP_SDB + "instance"
      + File.separator;

  /**
   * OPATCH_AUTO_BIN_DIR already ends with a separator, so this becomes
   * "/OPatch/auto/database/bin/OPatchAutoDB.pl".
   */
  String OPATCHAUTO_DB_SCRIPT =
      OPATCH_AUTO_BIN_DIR + "OPatchAutoDB.pl";

  String SQL_CONNECTION_PORT = "1521";
  String PATCH_ID_FOR_ROLLBACK = "PATCH_ID_ROLLBACK";

  String CFGTOOLLOGS_OPATCHAUTO = CFGTOOLLOGS + File.separator
      + "opatchauto" + File.separator;
  String CFGTOOLLOGS_OPATCHAUTODB = CFGTOOLLOGS + File.separator
      + "opatchautodb" + File.separator;
  String CFGTOOLLOGS_OPLAN = CFGTOOLLOGS + File.separator + "oplan"
      + File.separator;
  String CFGTOOLLOGS_OPATCHAUTODB_DRIVER = CFGTOOLLOGS_OPATCHAUTODB + "driver"
      + File.separator;
  String OPATCH_AUTO_SESSIONINFO_FILE = "sessioninfo.txt";
  String OPATCH_AUTO_ROOTSESSIONINFO_FILE = "rootSessionInfoFile.txt";
  /**
   * Built on OPATCH_AUTO_DBSESSIONINFO, this gives
   * "/OPatch/auto/dbsessioninfo/crsSessionUnknown.txt" on Unix.
   */
  String OPATCH_AUTO_CRS_SESSION_UNKNOWN = OPATCH_AUTO_DBSESSIONINFO
      + "crsSessionUnknown.txt";

  String SHARDING_START_TAG = "<sharding>";
  String SHARDING_END_TAG = "</sharding>";

  String OPATCHAUTO_DB_IDENTIFY_OWNER_SCRIPT =
      OPATCH_AUTO_BIN_DIR + "RemoteHostExecutor.pl";

  String OPATCHAUTO_DB_BIN_MODULE = File.separator + "OPatch"
      + File.separator + "auto" + File.separator + "database"
      + File.separator + "bin" + File.separator + "module"
      + File.separator;
  String OVERRIDDEN_ACCESS_KEY = "OVERRIDDEN_ACCESS_KEY";

  String PATCHING_INFO_PROPERTIES_LOCATION =
      "OPatch.PATCH_INFO_LOCATION";

  /**
   * The percent-delimited tokens are literal text inside each constant, so every value reads
   * NAME=%token%.
   */
  String ORACLE_HOME_PARAM = "ORACLE_HOME=%OracleHome.path%";
  /**
   * The literal "$HOST_NAME" is embedded in both session-info paths and in PERL_COPIED_PATH. Those
   * paths keep it until a caller replaces it, for example
   * "/.opatchauto_storage/$HOST_NAME/oopsessioninfo.ser".
   */
  String HOST_NAME_PLACEHOLDER = "$HOST_NAME";
  String OOP_SESSION_INFO_FILE = File.separator + ".opatchauto_storage"
      + File.separator + HOST_NAME_PLACEHOLDER + File.separator
      + "oopsessioninfo.ser";
  String PATCH_INFO_NOT_REQ = "PATCH_INFO_NOT_REQ";
  String OOP_SESSION_INFO_FILE_SWITCHBACK =
      File.separator + ".opatchauto_storage" + File.separator
          + HOST_NAME_PLACEHOLDER + File.separator
          + "oopsessioninfo_switchback.ser";
  String ORACLE_BASE_PARAM =
      "ORACLE_BASE=%OracleHome.oracleBaseLocation%";
  String INVENTORY_LOCATION_PARAM =
      "INVENTORY_LOCATION=%OracleHome.centralInvPtr%";
  /**
   * Each status prefix ends with a colon, so the text that follows it can be taken from just after
   * the prefix.
   */
  String ANALYZE_FAILED_STATUS = "ANALYZE_FAILED_STATUS:";
  String ANALYZE_COLON = "ANALYZE:";
  String DEPLOY_COLON = "DEPLOY:";
  /**
   * Ends with a space so a script path and its arguments can follow, giving "/perl/bin/perl " on
   * Unix.
   */
  String PERL_RELATIVE_PATH = File.separator + "perl" + File.separator
      + "bin" + File.separator + "perl ";
  String TEST_ENV_PROP_FILE_PATH =
      CFGTOOLLOGS + File.separator + "testenv.properties";
  String OPATCHAUTO_DB_PROPERTIES =
      OPATCH_AUTO_BIN_DIR + File.separator + "opatchauto.properties";

  String SIDB_ONLY_SHARD_RUNNING = "Y";
  /**
   * Evaluates to "/OPatch/auto/dbtmp/bootstrap_$HOST_NAME/perl", with the host placeholder still
   * in place.
   */
  String PERL_COPIED_PATH =
      OPATCH_AUTO_DBTMP + "bootstrap_" + HOST_NAME_PLACEHOLDER
          + File.separator + "perl";

  String PERL_EXECUTABLE = "OPATCHAUTO_PERL_PATH";

  /**
   * Evaluates to "/cfgtoollogs/opatch_gi_oop_nonrolling_config.xml" on Unix, relative to whatever
   * directory it is appended to.
   */
  String OOP_NONROLLING_TOPOLOGY_FILE_PATH = CFGTOOLLOGS + File.separator
      + "opatch_gi_oop_nonrolling_config.xml";

}
