/*
 * Bootstraps an OPatchAuto database patching session: main parses the launcher arguments and the
 * embedded opatchauto command line, records grid version and session facts in
 * patchinginfo.properties, validates the command's options, reads credentials from a wallet, and
 * then runs BootStrapping.pl through bash, under sudo as the home owner when needed. There are two
 * entry paths. In the local path, options come from -ARGS and the version comes from the cluster
 * or the OUI inventory. In the remote path, a serialized PatchActionExecutorContainer named by
 * -container supplies the wallet and password. Static fields carry parsed state from main to the
 * helpers, so -oh and -logLevel must be parsed before loadOptions and initLogFactory read them.
 * Validation, wallet, sudo and script failures end the JVM through System.exit with distinct
 * codes.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.ReportingException;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.helper.util.WalletHelper;

import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.oii.oiii.OiiiVersion;

public class SystemInfoGenerator {

	/**
	 * Exit status used when the request is neither operation type 1 nor an action session.
	 */
	private static final int UNKOWN_OPERATION = 103;

	/**
	 * Exit status when no sudo binary is found in the fixed directories and "which sudo" fails.
	 */
	private static final int SUDO_NOT_FOUND = 107;

	/**
	 * The message number for bad options; validateOptions exits with 72053 - 72000 = 53.
	 */
	private static final int INVALID_OPTION = 72053;

	/**
	 * Flag whose following token getValue returns as the wallet directory.
	 */
	private static final String WALLET = "-wallet";

	/**
	 * Flag whose following token getValue returns as the wallet password.
	 */
	private static final String WALLET_PASS = "-walletPassword";

	private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";

	/**
	 * File-name prefix of the bootstrap log created by initLogFactory.
	 */
	private static final String BOOTSTRAP = "bootstrap";

	/**
	 * Timestamp pattern appended to log file names so that each run writes a new file.
	 */
	private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";

	private static final String DEFAULT_LOG_DIR = "cfgtoollogs";

	/**
	 * Version threshold used by containsDBTwelveTwoHome and by the string comparison in
	 * loadOptions that decides whether out-of-place options are allowed.
	 */
	private static final String DB_TWELVE_TWO = "12.2.0.0.0";

	// Property keys.
	private static final String GRID_HOME_VERSION = "GRID_HOME_VERSION";
	/**
	 * Keys of the entries that main collects in prop and writes to patchinginfo.properties for
	 * later steps.
	 */
	private static final String IS_HELP_SESSION = "IS_HELP_SESSION";
	private static final String DEFAULT_OOP = "DEFAULT_OOP";
	private static final String HOME_LIST = "HOME_LIST";

	/**
	 * Path suffix appended to baseLoc to form the properties file location, for example
	 * <home>/OPatch/auto/dbtmp/patchinginfo.properties.
	 */
	private static final String PATCHING_INFO_PROPERTIES = File.separator
			+ "OPatch" + File.separator + "auto" + File.separator + "dbtmp"
			+ File.separator + "patchinginfo.properties";

	/**
	 * Options accepted per command, keyed "apply" and "rollback"; loadOptions rebuilds both lists
	 * on each call and validateOptions looks up the command's list.
	 */
	private static final Map<String, List<String>> SUPPORTED_OPTIONS = new HashMap<String, List<String>>();

	/**
	 * Collects HOME_LIST (only when -oh is given) plus the grid version, help and default-OOP
	 * entries before main stores it.
	 */
	private static Properties prop = new Properties();

	/**
	 * Starts at INFO and is replaced by the -logLevel value; it must be set before initLogFactory
	 * runs because the log factory is configured once with it.
	 */
	private static String logLevel = Level.INFO.getName();

	/**
	 * Set by loadOptions for -sdb, -dg or -sidbonly, or from the container's skip-grid-home
	 * parameter; when set, main passes the original arguments to the script without the grid
	 * arguments.
	 */
	private static boolean isShardedDatabase = false;

	/**
	 * True once -oh is seen; it makes the OOP note and the option filtering look at the listed
	 * homes instead of the grid version.
	 */
	private static boolean isSelectiveOHPatching = false;

	/**
	 * Comma-separated home list from -oh; entries are trimmed before comparison.
	 */
	private static String ohList = null;
	
	private static final Logger _log = Logger.getLogger(SystemInfoGenerator.class
			.getName());

	/**
	 * Home directory given by -DETECT_OH; the OPatch tree, the logs, the properties file and the
	 * perl lookup are all resolved under it.
	 */
	private String baseLoc;

    /**
     * True when a container was read, which makes getPerlLibPath read perllibpath.txt instead of
     * using baseLoc.
     */
    private boolean isRemotenode = false;

	/**
	 * Raw value of -isActionSession; only "1", case-insensitively, counts as an action session.
	 */
	private String isActionSession = null;


	static {
		// Registers the message bundles under the "opatchauto" name with the OPATCHAUTO prefix
		// before main runs, so getPublishedMessage and getLocalizedString can resolve their
		// message numbers.
		ResourceBundleManager.manageBundle("opatchauto",
				"resources/opatchautodb/messages");
		ResourceBundleManager.manageBundle("opatchauto",
				"resources/opatchautodb/opatchauto-db");
		ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
	}

	/**
	 * Walks the launcher arguments once, handling -ARGS fully inside the loop, then decides
	 * whether to exit early, needs a wallet, or runs the bootstrap script, and exits with the
	 * script's status. Any exception reaching the outer catch is reported as 72083 and ends with
	 * status -1.
	 */
	public static void main(String[] args) {
		SystemInfoGenerator walletInfoReader = new SystemInfoGenerator();
		List<String> argsList = new ArrayList<String>();
		if (args != null) {
			argsList.addAll(Arrays.asList(args));
		}
		String operationType = null;
		String walletLocation = null;
		String walletPassword = null;
		boolean isHelp = false;
		boolean isSwitchSession = false;
		boolean isSidbSession = false;
		String operation = "";
		boolean ignoreWallet = false;
		List<String> mainArgList = new ArrayList<String>();
		
		try {
			PatchActionExecutorContainer container  = null;
			// Each "-NAME=value" argument keeps the text after its first '='; for example
			// "-DETECT_OH=/u01/app/grid" sets baseLoc to "/u01/app/grid".
			for (int x = 0; x < argsList.size(); x++) {
				if (argsList.get(x).startsWith("-DETECT_OH")) {
					String tempArg = (String) argsList.get(x);
					walletInfoReader.baseLoc = tempArg.substring(
							tempArg.indexOf('=') + 1, tempArg.length());
				} else if (argsList.get(x).startsWith("-isOper")) {
					String tempArg = (String) argsList.get(x);
					operationType = tempArg.substring(tempArg.indexOf('=') + 1,
							tempArg.length());
				} else if (argsList.get(x).startsWith("-operationType")) {
					String tempArg = (String) argsList.get(x);
					operation = tempArg.substring(tempArg.indexOf('=') + 1,
							tempArg.length());
				} else if (argsList.get(x).startsWith("-isActionSession")) {
					String tempArg = (String) argsList.get(x);
					walletInfoReader.isActionSession =  tempArg.substring(tempArg.indexOf('=') + 1,
							tempArg.length());

				} else if (argsList.get(x).startsWith("-ARGS")) {
					// The single argument after -ARGS holds the whole opatchauto command line, so
					// it is split on spaces into tokens such as "apply", "-oh", "/u01/db".
					mainArgList = argsList.subList(x + 1, argsList.size());
					mainArgList = Arrays.asList(mainArgList.get(0).split(" "));
					int logIndex = mainArgList.indexOf("-logLevel");

					if (logIndex != -1) {
						logLevel = walletInfoReader.getValue(mainArgList,
								"-logLevel");
					}
					// A -help token after the command ends the process with status 0 without
					// bootstrapping.
					isHelp = mainArgList.indexOf("-help") > 0;
					if (isHelp) {
						System.exit(0);
					}
					isSwitchSession = mainArgList.indexOf("-switch-clone") > 0;

					if (!isHelp) {
						// With -oh, the home list is recorded both in the static fields and in
						// prop, so loadOptions and handleOOPNoteMsg see it.
						int index = mainArgList.indexOf("-oh");
						if (index != -1) {
							isSelectiveOHPatching = true;
							ohList = walletInfoReader.getValue(mainArgList,
									"-oh");
							prop.setProperty(HOME_LIST, ohList);
						}
					}

					int invPtrLocIndex = mainArgList.indexOf("-invPtrLoc");

					if (invPtrLocIndex != -1) {

						String invPtrLoc = walletInfoReader.getValue(
								mainArgList, "-invPtrLoc");
						if (!StringUtil.isNullOrEmpty(invPtrLoc)) {
							// Publishes the inventory pointer as a system property before any OUI
							// or cluster lookup below reads the inventory.
							System.setProperty("oracle.installer.invPtrLoc",
									invPtrLoc);
						}

					}

					// baseLoc must already be set at this point, so -DETECT_OH has to come before
					// -ARGS in the launcher arguments.
					initLogFactory(walletInfoReader.baseLoc);

					File baseLoc = new File(walletInfoReader.baseLoc);
					long space1 = baseLoc.getFreeSpace();
					_log.info("Space available: " + space1 / (1024 * 1024)
							+ " MB");

					// If a patch action executor container path is provided as an argument,
					// de-serialize the container object and read the parameters.

					int indexOf = mainArgList.indexOf("-container");
					// Without -container this is a local invocation: the version comes from the
					// running cluster, or, for -sidb, from the inventory entry of baseLoc.
					if (indexOf == -1) {

						String crsVer = "";
						if (!mainArgList.contains("-sidb")) {
							// SRVM tracing is turned on only for the cluster lookup and only at
							// FINEST.
							enableSRVMTrace(walletInfoReader.baseLoc);
							
							ClusterInformationLoader crs = ClusterInformationLoader
									.getInstance();
							crsVer = crs.getCrsVersion(crs.isStackRunning());
						} else {
							isSidbSession = true;
							crsVer = getVersion(walletInfoReader.baseLoc);
						}
						
						handleOOPNoteMsg(isHelp, mainArgList, crsVer);

						prop.setProperty(GRID_HOME_VERSION, crsVer);
						prop.setProperty(IS_HELP_SESSION, String.valueOf(isHelp));
						// DEFAULT_OOP records "true" when the version is 12.2.0.2.0 or later, for
						// example "true" for "19.0.0.0.0" and "false" for "12.1.0.2.0".
						prop.setProperty(DEFAULT_OOP,
								isVersionEqalOrlater(crsVer, "12.2.0.2.0") + "");
						String fileLocation = walletInfoReader.baseLoc
								+ PATCHING_INFO_PROPERTIES;
						// The properties file is written before validateOptions, so it exists even
						// when option validation exits the process.
						BootstrapUtil.storePropertiesFile(prop, fileLocation);

						validateOptions(mainArgList, crsVer);
						
						// Root without -remote skips the wallet; every other user takes the wallet
						// location and password from the command tokens.
						if (!ignoreWallet(mainArgList)) {
							walletLocation = walletInfoReader.getValue(
									mainArgList, WALLET);
							walletPassword = walletInfoReader.getValue(
									mainArgList, WALLET_PASS);
						} else {
							//For root user without remote option we should not take wallet location
							ignoreWallet = true;
						}
					} else {
						// Remote path: the container file named after -container supplies the
						// command, the wallet, and the password held in "value.holder".
						container = deserializePath(mainArgList.get(
								indexOf + 1));
						
						// Report commands need no bootstrapping and exit with status 0.
						if (container.getCommand().isReport()) {
							System.exit(0);
						}
												
						if (container != null) {
                            walletInfoReader.isRemotenode = true;
							walletLocation = ((String) container.getPatchActionParameterValue("wallet"))
									.trim();
							ValueHolder valueHolder = ((ValueHolder) container.getPatchActionParameterValue("value.holder"));
							char[] walletPasswordFromContainer = valueHolder != null ? valueHolder.getValue() : null;
							if (null != walletPasswordFromContainer) {
								walletPassword = new String(
										walletPasswordFromContainer).trim();
							}
							// A container that marks the grid home as skipped is treated as
							// sharded, and the process exits with status 0 without running the
							// script.
							isShardedDatabase = isShardedDatabaseSetup(
									container, null);
							if (isShardedDatabase) {
								System.exit(0);
							}
						}
					}
				}
				// Once a wallet location is known, the rest of the launcher arguments are not
				// scanned.
				if (!StringUtil.isNullOrEmpty(walletLocation)) {
					break;
				}
			}
			// Exits with status 0 when an apply uses -switch-clone, or when the container's
			// require-oop-bootstrapping parameter is present and false.
			if ((operation.equalsIgnoreCase("apply") && isSwitchSession)
					|| (container != null
							&& container
									.getPatchActionParameterValue("require-oop-bootstrapping") != null && (!(boolean) container
							.getPatchActionParameterValue("require-oop-bootstrapping")))) {
				System.exit(0);
			}
			_log.info("operationType: " + operationType);
			_log.info("isActionSession: " + walletInfoReader.isActionSession);
			// Action sessions send messages as JSON on standard output, tagged with the remote
			// indicator, so the caller can separate them from other output; a reporter setup
			// failure becomes error 68006.
			if ((walletInfoReader.isActionSession != null)
					&& (walletInfoReader.isActionSession
							.equalsIgnoreCase("1"))) {
				Reporter reporter;
				try {
					reporter = Reporting
							.addReporter(ReporterTypes.jackson, System.out);
					reporter.setMessageIndicator(
							OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
				} catch (ReportingException e) {
					throw new OPatchAutoException("68006", e, new Object[0]);
				}
			}
			Credential credential = null ;
			if (!ignoreWallet) {
				// parseInt runs first here, so -isOper must be present and numeric whenever the
				// wallet is not ignored; otherwise the resulting exception reaches the outer
				// catch.
				if ((Integer.parseInt(operationType) == 1)
						|| ((walletInfoReader.isActionSession != null)
								&& (walletInfoReader.isActionSession
										.equalsIgnoreCase("1")))) {
					// A missing wallet is reported as 72046 and ends with status 46; a wallet
					// without credentials for this host ends with status 48.
					if (StringUtil.isNullOrEmpty(walletLocation)) {
						_log.info("Invalid wallet information");
						Reporting.report(OPatchAutoHelper
								.getPublishedMessage(Integer.toString(72046)));
						System.exit(46);
					} else {
						char[] pwd = null;
						if (walletPassword != null) {
							pwd = walletPassword.toCharArray();
						}
						credential = walletInfoReader.getWalletInformation(
								new File(walletLocation), pwd);
						if (credential == null) {
							_log.info("No credentials found in wallet");
							Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), ""));
							System.exit(48);
						}
						// Checks that the wallet user can sudo to root before the script is
						// launched.
						walletInfoReader.validateCurrentUserPrivilage(credential);
					}
				}
			}
			// Operation type "1" or an action session runs the bootstrap script; any other
			// combination exits with UNKOWN_OPERATION.
			if (((operationType != null) && (operationType.equalsIgnoreCase("1")))
					|| ((walletInfoReader.isActionSession != null)
							&& (walletInfoReader.isActionSession.equalsIgnoreCase("1")))) {
				boolean canUsePatchPath=needsPatchPathForBootstrap(walletInfoReader.isActionSession, operation,
						walletInfoReader.baseLoc);
				if (isShardedDatabase) {
					// Sharded setups pass the original arguments unchanged.
					System.exit(walletInfoReader.executeScript(credential, args,
							mainArgList, canUsePatchPath));
				} else {
					String[] updatedArgs = args;
					// Only local, non-action, non-sidb runs get -GRID_HOME and -GRID_VERSION
					// prepended, because only they rely on the running cluster.
					if ((walletInfoReader.isActionSession == null)
							|| (!walletInfoReader.isActionSession
									.equalsIgnoreCase("1"))) {
						if (!isSidbSession) {
							updatedArgs = walletInfoReader.getUpdatedArg(args);
						}
					}
					int reVal = walletInfoReader.executeScript(credential,
							updatedArgs, mainArgList,canUsePatchPath);
					System.exit(reVal);
				}
			} else {
				_log.info("Unrecognized operation type");
				System.exit(UNKOWN_OPERATION);
			}
		} catch (Exception e) {
			Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72083), e.getMessage()));
			if (_log.isLoggable(Level.FINEST)) {
				e.printStackTrace();
			}
			System.exit(-1);
		}
	}

	/**
	 * Decides whether PatchPathReader runs before the script. It returns true for apply or
	 * rollback. For an action session it returns true when no session id is stored, or when the
	 * stored id differs from the one in this host's lastsessioninfo file. Example: session "S2"
	 * with last session "S1" gives true, and "S1" with "S1" gives false.
	 */
	private static boolean needsPatchPathForBootstrap(String isActionSession, String operation, String homeLoc)
			throws FileNotFoundException, IOException {
		boolean needsPatchPath = false;
		String dbSessionInfoPath = homeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
		// The last-session file name carries the short host name, so each node of a cluster keeps
		// its own record under the shared session info directory.
		String lastSessionInfoFilepath = dbSessionInfoPath + "lastsessioninfo_"
				+ (DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())) + ".txt";
		String sessionInfoFilepath = dbSessionInfoPath + DBCommonPatchingConstants.OPATCH_AUTO_SESSIONINFO_FILE;
		String lastSessionId = readFileContents(lastSessionInfoFilepath);
		_log.info("Last Session Id : " + lastSessionId);
		String sessionId = readFileContents(sessionInfoFilepath);
		_log.info("Session Id : " + sessionId);
		if ((!StringUtil.isNullOrEmpty(operation) && (operation.equals("apply") || operation.equals("rollback")))
				|| ((!StringUtil.isNullOrEmpty(isActionSession)) && (isActionSession.equals("1")
						&& (StringUtil.isNullOrEmpty(sessionId)
								|| (!StringUtil.isNullOrEmpty(sessionId) && !sessionId.equals(lastSessionId)))))) {
			needsPatchPath = true;
		}
		_log.info("Needs patch path for bootstrap: " + needsPatchPath);
		return needsPatchPath;
	}

	/**
	 * Returns the first line of the file, or null when the file does not exist or is empty.
	 */
	private static String readFileContents(String filePath) throws FileNotFoundException, IOException {
		String value = null;
		if (new File(filePath).exists()) {
			try (BufferedReader inputFile = new BufferedReader(new FileReader(filePath))) {
				value = inputFile.readLine();
			}
		}
		return value;
	}

	/**
	 * Enables level-5 SRVM tracing into a timestamped systemconfig_srvmtrace_ log under the
	 * opatchautodb log directory, and only when the bootstrap logger is at FINEST.
	 */
	private static void enableSRVMTrace(String home) {
		if (_log.isLoggable(Level.FINEST)) {
			Trace.traceEnabled(true);
			Trace.setTraceLevel(5);
			String logFileName = getDefaultLogFileLocation(home,
					"systemconfig_srvmtrace_");
			boolean ret = Trace.configure(false, false, true, true,
					logFileName, true);
			Trace.enableLogging(logFileName);
			_log.fine("ret: " + ret);
		}
	}
	/**
	 * Finds the inventory home whose canonical path equals homePath and returns the version of its
	 * first top-level component. It returns "" when no home matches, and also when a lookup fails,
	 * after printing the stack trace.
	 */
	private static String getVersion(String homePath) {
		LocalInfo _localInfo = createLocalInfo();
		String ver = "";
		List<OracleHome> ohs;
		try {
			ohs = _localInfo.getOracleHomes();
			for (OracleHome oh : ohs) {
				if (new File(homePath).getCanonicalPath()
						.equals(new File(oh.getPath()).getCanonicalPath())) {
					List<OUIComponent> ouiComp = oh.getTopLevelOUI();
					ver = ouiComp.get(0).getVersion();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ver;
	}

	/**
	 * Fills a LocalInfo with the homes OUIDriver reports and logs each home path at CONFIG level.
	 */
	private static LocalInfo createLocalInfo() {
		LocalInfo _localInfo = new LocalInfo();
		_localInfo.setOracleHomes(OUIDriver.getLocalInfo());
		for (final OracleHome oh : _localInfo.getOracleHomes()) {
			_log.config("Found local home at " + oh.getPath());
		}
		return _localInfo;
	}

	/**
	 * Shows the out-of-place default note unless -inplace or help was requested. With -oh, the
	 * note appears only if a listed home is 12.2.0.2.0 or later; otherwise it depends on the grid
	 * version against the same threshold.
	 */
	private static void handleOOPNoteMsg(boolean isHelp, List<String> mainArgList, 
			String crsVer) {
		if (mainArgList.indexOf("-inplace") < 0 && !isHelp) {
			if (isSelectiveOHPatching) {
				if (containsDBTwelveTwentyHome(ohList.split(","))) {
					Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchauto.OOP.Default.message.db.twelvetwo"));
				}
			} else {
				if (isVersionEqalOrlater(crsVer, "12.2.0.2.0")) {
					Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchauto.OOP.Default.message.db.twelvetwo"));
				}
			}
		}
	}

	/**
	 * Returns true as soon as a listed home matches an inventory home at version 12.2.0.0.0 or
	 * later. Paths are compared case-insensitively after one trailing separator is removed, so "
	 * /u01/db/ " matches an inventory path "/u01/db". The inventory is fetched again for each
	 * listed home.
	 */
	private static boolean containsDBTwelveTwoHome(String[] homeList) {
		List<String> ohList = new ArrayList<String>();
		for (String home : homeList) {
			ohList.add(home.trim());
		}
		for (String home : ohList) {
			List<OracleHome> homes = OUIDriver.getLocalInfo();
			for (OracleHome oh : homes) {
				_log.fine("oh: " + oh.getPath());
				if (removeTrailingFileSeperator(home).equalsIgnoreCase(
						removeTrailingFileSeperator(oh.getPath()))) {
					List<OUIComponent> ouiComp = oh.getTopLevelOUI();
					String ver = ouiComp.get(0).getVersion();
					_log.fine("version: " + ver);
					if (isVersionEqalOrlater(ver, DB_TWELVE_TWO)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same matching as containsDBTwelveTwoHome, but with the 12.2.0.2.0 threshold; it drives the
	 * out-of-place note.
	 */
	private static boolean containsDBTwelveTwentyHome(String[] homeList) {
		List<String> ohList = new ArrayList<String>();
		for (String home : homeList) {
			ohList.add(home.trim());
		}
		for (String home : ohList) {
			List<OracleHome> homes = OUIDriver.getLocalInfo();
			for (OracleHome oh : homes) {
				_log.fine("oh: " + oh.getPath());
				if (removeTrailingFileSeperator(home).equalsIgnoreCase(
						removeTrailingFileSeperator(oh.getPath()))) {
					List<OUIComponent> ouiComp = oh.getTopLevelOUI();
					String ver = ouiComp.get(0).getVersion();
					_log.fine("version: " + ver);
					if (isVersionEqalOrlater(ver, "12.2.0.2.0")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when versionToCompare equals baseVersion or is later, as judged by OiiiVersion; for
	 * example "12.2.0.2.0" against itself gives true.
	 */
	private static boolean isVersionEqalOrlater(String versionToCompare,
			String baseVersion) {
		boolean isGreaterThanBaseVersion = false;
		OiiiVersion baseVersionObj = new OiiiVersion(baseVersion);
		OiiiVersion versionToCompareObj = new OiiiVersion(versionToCompare);
		if (versionToCompareObj.equals(baseVersionObj)
				|| versionToCompareObj.laterThan(baseVersionObj)) {
			isGreaterThanBaseVersion = true;
		}
		return isGreaterThanBaseVersion;
	}

	/**
	 * Removes only one trailing separator: "/u01/db/" becomes "/u01/db", and "/u01/db//" becomes
	 * "/u01/db/".
	 */
	private static String removeTrailingFileSeperator(String path) {
		String modifiedPath = path;
		if (path.endsWith(File.separator)) {
			modifiedPath = path.substring(0, path.lastIndexOf(File.separator));
		}
		return modifiedPath;
	}

	/**
	 * Both insertions go to index 0, so the result starts with -GRID_HOME=<home>, then
	 * -GRID_VERSION=<version>, then the original arguments.
	 */
	private String[] getUpdatedArg(String[] args) {
		ClusterInformationLoader crs = ClusterInformationLoader.getInstance();
		String crsVer = crs.getCrsVersion(crs.isStackRunning());
		String gridHome = crs.getGridHome();
		List<String> argsList = new ArrayList<String>();
		argsList.addAll(Arrays.asList(args));
		argsList.add(0, "-GRID_VERSION=" + crsVer);
		argsList.add(0, "-GRID_HOME=" + gridHome);
		String[] updateArgs = new String[argsList.size()];
		updateArgs = argsList.toArray(updateArgs);
		return updateArgs;
	}

	/**
	 * The -ARGS value was split on spaces, so a quoted command line leaves one quote on the first
	 * and the last token; these quotes are removed before the first token is used as the command
	 * key. For example, "\"apply" becomes "apply".
	 */
	private static void validateOptions(List<String> mainArgList, String crsVer) {

		List<String> newArg = new ArrayList<String>();
		newArg.addAll(mainArgList);
		String firstElement = newArg.get(0);
		newArg.remove(0);
		firstElement = firstElement.replaceAll("^\"|\"$", "");
		newArg.add(0, firstElement);

		String lastElement = newArg.get(newArg.size() - 1);
		newArg.remove(newArg.size() - 1);

		lastElement = lastElement.replaceAll("^\"|\"$", "");

		newArg.add(lastElement);

		loadOptions(newArg, crsVer);

		String command = newArg.get(0);
		List<String> invalidOptions = new ArrayList<String>();
		List<String> supportedOptions = SUPPORTED_OPTIONS.get(command);
		// Only tokens that start with "-" are checked, so option values such as paths never count
		// as invalid.
		for (int i = 1; i < newArg.size(); i++) {
			String arg = newArg.get(i);
			if (arg.startsWith("-") && !supportedOptions.contains(arg)) {
				invalidOptions.add(arg);
			}
		}
		if (invalidOptions.size() > 0) {
			// An unsupported -remote is explained specifically: status 71 when the cluster type is
			// not CRS, 72 when the stack is down. In the remaining case no exit happens here. Any
			// other unsupported option is logged and ends with status 53.
			if (invalidOptions.contains("-remote")) {
				if (ClusterInformationLoader.getInstance().getCRSType() != ClusterInformationLoader.CrsType.CRS) {
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(72071), ""));
					System.exit(71);
				} else if (!ClusterInformationLoader.getInstance()
						.isStackRunning()) {
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(72072), ""));
					System.exit(72);
				}
			} else {
				_log.info("Invalid arguments: " + invalidOptions.toString());
				System.exit(INVALID_OPTION - 72000);
			}
		}
	}

	/**
	 * Builds fresh apply and rollback lists from the basic sets. -sdb or -dg adds the sharding
	 * options, and -sidbonly adds the single-instance options; both set isShardedDatabase.
	 * Otherwise -remote is kept only with -sidb or a running CRS stack. The out-of-place options
	 * are then removed for 12.1 homes.
	 */
	private static void loadOptions(List<String> mainArgList, String crsVer) {
		List<String> applyOptions = new ArrayList<String>();
		loadBasicApplyOptions(applyOptions);
		if ((mainArgList.indexOf("-sdb") == -1)
				&& (mainArgList.indexOf("-dg") == -1)) {
			if (mainArgList.indexOf("-sidbonly") != -1) {
				isShardedDatabase = true;
				getSIDBOptions(applyOptions);
			} else if (mainArgList.indexOf("-sidb") == -1
					&& !(ClusterInformationLoader.getInstance().getCRSType() == ClusterInformationLoader.CrsType.CRS
							&& ClusterInformationLoader.getInstance().isStackRunning())) {
				applyOptions.remove("-remote");
			}
		} else {
			isShardedDatabase = true;
			getSDBOptions(applyOptions);
		}
		List<String> rollbackOptions = new ArrayList<String>();
		loadBasicRollbackOptions(rollbackOptions);
		if ((mainArgList.indexOf("-sdb") == -1)
				&& (mainArgList.indexOf("-dg") == -1)) {
			if (mainArgList.indexOf("-sidbonly") != -1) {
				getSIDBOptions(rollbackOptions);
			} else if (mainArgList.indexOf("-sidb") == -1
					&& !(ClusterInformationLoader.getInstance().getCRSType() == ClusterInformationLoader.CrsType.CRS
							&& ClusterInformationLoader.getInstance().isStackRunning()))  {
				rollbackOptions.remove("-remote");
			}
		} else {
			getSDBOptions(rollbackOptions);
		}
		// With -oh, the filter looks at the listed homes, and the options are removed when none of
		// them is 12.2 or later. Without -oh, the grid version string is compared
		// lexicographically against "12.2.0.0.0".
		if (isSelectiveOHPatching && !containsDBTwelveTwoHome(ohList.split(","))) {
			handleOOPOptionForDBTwelveOne(applyOptions, rollbackOptions);
		} else {
			if (crsVer.compareTo(DB_TWELVE_TWO) < 0) {
				// Disable options for database 12c Release 1 (12.1)
				handleOOPOptionForDBTwelveOne(applyOptions, rollbackOptions);
			}
		}
		// Replaces any lists stored by an earlier call.
		SUPPORTED_OPTIONS.put("apply", applyOptions);
		SUPPORTED_OPTIONS.put("rollback", rollbackOptions);
	}

	/**
	 * Remove OOP and silent options.
	 * 
	 * @param applyOptions
	 * @param rollbackOptions
	 */
	private static void handleOOPOptionForDBTwelveOne(List<String> applyOptions,
			List<String> rollbackOptions) {
		// -inplace and the clone options are removed as well, so using any of them on a 12.1
		// target fails validation with status 53.
		applyOptions.remove("-inplace");
		rollbackOptions.remove("-inplace");
		rollbackOptions.remove("-outofplace");
		rollbackOptions.remove("-switch-clone");
		applyOptions.remove("-outofplace");
		applyOptions.remove("-prepare-clone");
		applyOptions.remove("-switch-clone");
		applyOptions.remove("-silent");
		rollbackOptions.remove("-silent");
	}

	/**
	 * Rollback accepts -id, which apply does not; it lacks -ocmrf, -force_conflict and
	 * -prepare-clone, which apply accepts.
	 */
	private static void loadBasicRollbackOptions(List<String> rollbackOptions) {
		rollbackOptions.add("-systemsnapshotfilepath");
		rollbackOptions.add("-oh");
		rollbackOptions.add("-log");
		rollbackOptions.add("-logLevel");
		rollbackOptions.add("-analyze");
		rollbackOptions.add("-invPtrLoc");
		rollbackOptions.add("-wallet");
		rollbackOptions.add("-remote");
		rollbackOptions.add("-nonrolling");
		rollbackOptions.add("-generatesteps");
		rollbackOptions.add("-norestart");
		rollbackOptions.add("-database");
		rollbackOptions.add("-phBaseDir");
		rollbackOptions.add("-parentid");
		rollbackOptions.add("-id");
		rollbackOptions.add("-family");
		rollbackOptions.add("-sshuserequivalence");
		rollbackOptions.add("-sshaccesskey");
		rollbackOptions.add("-inplace");
		rollbackOptions.add("-help");
		rollbackOptions.add("-switch-clone");
		rollbackOptions.add("-outofplace");
		rollbackOptions.add("-silent");
		rollbackOptions.add("-deployonly");
		rollbackOptions.add("-report-analyze-failure");
		rollbackOptions.add("-port");
		rollbackOptions.add("-sidb");
		rollbackOptions.add("-sid");//rollback for single instance
	}

	private static void loadBasicApplyOptions(List<String> applyOptions) {
		applyOptions.add("-oh");
		applyOptions.add("-log");
		applyOptions.add("-logLevel");
		applyOptions.add("-analyze");
		applyOptions.add("-invPtrLoc");
		applyOptions.add("-wallet");
		applyOptions.add("-remote");
		applyOptions.add("-nonrolling");
		applyOptions.add("-generatesteps");
		applyOptions.add("-norestart");
		applyOptions.add("-database");
		applyOptions.add("-ocmrf");
		applyOptions.add("-systemsnapshotfilepath");
		applyOptions.add("-phBaseDir");
		applyOptions.add("-parentid");
		applyOptions.add("-force_conflict");
		applyOptions.add("-family");
		applyOptions.add("-sshuserequivalence");
		applyOptions.add("-sshaccesskey");
		applyOptions.add("-inplace");
		applyOptions.add("-help");
		applyOptions.add("-deployonly");
		applyOptions.add("-report-analyze-failure");
		applyOptions.add("-outofplace");
		applyOptions.add("-prepare-clone");
		applyOptions.add("-switch-clone");
		applyOptions.add("-silent");
		applyOptions.add("-port");
		applyOptions.add("-sidb");
		applyOptions.add("-sid"); //For single instance bootstrapping
	}

	/**
	 * Option specific to db sharding.
	 * 
	 * @param options
	 */
	private static void getSDBOptions(List<String> options) {
		// -port and -sid are already in the basic lists, so they appear twice; the contains checks
		// in validateOptions are not affected.
		options.add("-sdb");
		options.add("-dg");// for GDS
		options.add("-port");// for ODB-SIDB
		options.add("-host");// for ODB-SIDB
		options.add("-sid");// for ODB-SIDB
		options.add("-service");// for ODB-SIDB
		options.add("-topology");// for ODB-SIDB
	}

	/**
	 * Option specific to single instance database without local ASM and remote
	 * 
	 * @param options
	 */
	private static void getSIDBOptions(List<String> options) {
		options.add("-sidbonly");
		options.add("-topology");
	}

	/**
	 * When there is no remote option, Skip wallet information for root user
	 * 
	 * @param mainArgList
	 * @return
	 */
	private static boolean ignoreWallet(List<String> mainArgList) {
		// Returns true only for the "root" user when -remote is absent.
		int indexOfRemote = mainArgList.indexOf("-remote");
		_log.info("indexOfRemote: " + indexOfRemote);
		String currentUser = System.getProperty("user.name");
		_log.info("currentUser: " + currentUser);
		if ((indexOfRemote == -1) && (currentUser.equals("root"))) {
			return true;
		}
		return false;
	}

	/**
	 * Sends log output to <home>/cfgtoollogs/opatchautodb/bootstrap<timestamp>.log at the level
	 * currently held in logLevel.
	 */
	private static void initLogFactory(String baseLoc) {
		String log = getDefaultLogFileLocation(baseLoc, BOOTSTRAP);
		LogFactory logFactory = LogFactory.getFactory();
		logFactory
				.setupLogging(log, logLevel, true, new String[0]);
	}

	/**
	 * Validates user privileges: User should be the Home Owner or a sudo user
	 * 
	 * @param credential
	 */
	public void validateCurrentUserPrivilage(Credential credential) {
		// retValue starts at 255 so that any path leaving it unset counts as a failure.
		boolean failed = false;
		int retValue = 255;
		try {
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add(getBashCmd());
			cmds.add("-c");
			String home = OPatchAutoHelper.getOPatchAutoHome();
			// The sudo check applies only when the OPatchAuto home is a grid home; for other homes
			// the method returns without checking.
			if (!ClusterInformationLoader.isGridHome(home)) {
				return;
			}
			// Clearing the cached sudo ticket first forces the following sudo call to verify the
			// wallet password, instead of succeeding on an earlier login.
			cleanSudoSession();
			// The password reaches sudo on its standard input, not on a command line
			cmds.add(getSudoCmd() + " -S -u root pwd");
			retValue = execute(cmds, false, credential.getPassword());
		} catch (OPatchAutoException e) {
			_log.info("Failed to validate current user privileges");
			failed = true;
		}
		// A non-zero sudo status or a failed step reports 72055 with the wallet user name and
		// exits with status 55.
		if (retValue != 0 || failed) {
			Reporting.report(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(72055), credential.getUsername()));
			System.exit(55);
		}
	}

	/**
	 * Cleans the credentials cached during sudo authentication
	 */
	private void cleanSudoSession() {
		// Runs "sudo -k" through bash; a non-zero status reports 72054 and exits with status 54.
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add(getBashCmd());
		cmds.add("-c");
		cmds.add(getSudoCmd() + " -k");
		int retValue = execute(cmds);
		if (retValue != 0) {
			_log.info("Command execution failed for sudo -k");
			Reporting.report(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(72054)));
			System.exit(54);
		}
	}

	/**
	 * Returns the wallet credential for the local host, which may be null. A wallet error is
	 * reported and exits with its message number modulo 1000, for example 72048 exits with 48.
	 */
	public Credential getWalletInformation(File walletLocation,
			char[] walletPassword) {

		Credential credential = null;
		try {
			credential = WalletHelper.getCredentialForLocalHost(walletLocation,
					walletPassword);
		} catch (OPatchAutoException e) {
			Reporting.report(e.getMessage());
			System.exit(e.getMessageID() % 1000);
		}

		return credential;
	}

	/**
	 * Builds one bash -c string, "<perllib>/perl/bin/perl
	 * <home>/OPatch/auto/database/bin/BootStrapping.pl" followed by each argument after a space,
	 * and runs it. PatchPathReader runs first when needsPatchPath is set, and its non-zero status
	 * is returned without running the script. The status is 223 when the home owner cannot be
	 * found.
	 */
	public int executeScript(Credential credential, String[] args,
			List<String> mainArgList, boolean needsPatchPath) {
		String perlLibPath = getPerlLibPath();
		String scriptPath = baseLoc + File.separator + "OPatch" + File.separator
				+ "auto" + File.separator + "database" + File.separator+ "bin"
				+ File.separator + "BootStrapping.pl";
		String shellCmd = perlLibPath + SystemInfoGenerator.PERL_PATH + " "
				+ scriptPath;
		_log.info("shellCmd: " + shellCmd);
		for (String arg : args) {
			// Need to leave space between the args when passing
			shellCmd = shellCmd + " " + arg;
		}
		int retValue = 0;
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add(getBashCmd());
		cmds.add("-c");
		String currentUser = System.getProperty("user.name");
		_log.info("currentUser: " + currentUser);
		String version = "";
		// The version sent to PatchPathReader follows the same rule as in main: the cluster
		// version, or the inventory version of baseLoc for -sidb.
		if (!mainArgList.contains("-sidb")) {
			ClusterInformationLoader crs = ClusterInformationLoader
					.getInstance();
			version = crs.getCrsVersion(crs.isStackRunning());
		} else {
			version = getVersion(baseLoc);
		}

		if (needsPatchPath) {
			PatchPathReader patchPathReader = new PatchPathReader();
			retValue = patchPathReader.invokePatchPathReader(mainArgList,
					currentUser, baseLoc, version, credential);
		}

		if (retValue == 0) {
			char[] input = null;
			if (credential == null) {
				cmds.add(shellCmd);
			} else {
				try {
					String homeOwner = DBPatchingHelper.getHomeOwner(baseLoc);
					_log.info("homeOwner: " + homeOwner);
					// The script runs directly when there is no credential, or when the current
					// user is root or the home owner; otherwise it runs through "sudo -S -u
					// <owner>" with the wallet password on standard input.
					if (currentUser.equalsIgnoreCase(homeOwner)
							|| "root".equalsIgnoreCase(currentUser)) {
						cmds.add(shellCmd);
					} else {
						cmds.add(getSudoCmd() + " -S -u "
								+ homeOwner + " " + shellCmd);
						input = credential.getPassword();
					}
				} catch (OPatchAutoException e) {
					return 223;
				}
			}
			// reportError is true, so script failures are reported to the user through execute.
			retValue = execute(cmds, true, input);
		}
		_log.info("Return value from bootstrap : " + retValue);
		return retValue;
	}

	/**
	 * Relative path of the perl executable.
	 */
	public static final String PERL_PATH = File.separator + "perl"
			+ File.separator + "bin" + File.separator + "perl ";

	/**
	 * Obtains the perl library path.
	 * 
	 * @return
	 */
	private String getPerlLibPath() {
		// Locally the perl tree is taken under baseLoc; on a remote node the location comes from
		// perllibpath.txt. One trailing separator is removed because PERL_PATH starts with a
		// separator.
		String perlLibPath = baseLoc;
		if(isRemotenode)
		{
			// Read perllibpath from the session info location
			perlLibPath = getRemoteNodePerlLibPath();
		}
		
		return removeTrailingFileSeperator(perlLibPath);

	}

	/**
	 * returns remote node perl library path.
	 * @return
	 */
	private String getRemoteNodePerlLibPath() {
		// The last non-empty line of <home>/OPatch/auto/dbsessioninfo/perllibpath.txt wins.
		// baseLoc is returned when the file is missing. If reading fails part way, the last
		// non-empty line read so far is kept and the error is logged.
		String remoteNodeperlLibPath = baseLoc + File.separator + "OPatch" + File.separator + "auto" +
		File.separator + "dbsessioninfo" + File.separator + "perllibpath.txt";
		File remoteNodeperlLibFile = new File(remoteNodeperlLibPath);
		
		String perllibpath = baseLoc;
		
		if(remoteNodeperlLibFile.exists())
		{
			try (BufferedReader reader = new BufferedReader(new FileReader(remoteNodeperlLibFile))) {

				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty()) {
						perllibpath = line;
					}
				}
				reader.close();

			} catch (IOException e) {
				_log.log(Level.SEVERE , "Exception occurred while Reading "
                        + " perllibpath file on remote node :" + e.getMessage());
			}
		}
		
		return perllibpath;
	}
	
	/**
	 * Obtain sudo path
	 * 
	 * @return
	 */
	private String getSudoCmd() {
		// Looks for sudo in the BIN_PATH, USR_BIN_PATH and USR_LOCAL_BIN_PATH directories, in that
		// order. If none has it, the bare name "sudo" is used when "which sudo" succeeds;
		// otherwise the process exits with status 107.
		String sudo = "";
		if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator
				+ "sudo").exists()) {
			sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
		} else if (new File(DBCommonPatchingConstants.USR_BIN_PATH
				+ File.separator + "sudo").exists()) {
			sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator
					+ "sudo";
		} else if (new File(DBCommonPatchingConstants.USR_LOCAL_BIN_PATH
				+ File.separator + "sudo").exists()) {
			sudo = DBCommonPatchingConstants.USR_LOCAL_BIN_PATH + File.separator
					+ "sudo";
		} else {
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add(getBashCmd());
			cmds.add("-c");
			cmds.add("which sudo");
			int ret = execute(cmds);
			if (ret == 0) {
				sudo = "sudo";
			} else {
				System.exit(SUDO_NOT_FOUND);
			}
		}
		_log.info("Sudo path::" + sudo);
		return sudo;
	}

	/**
	 * Executes the commands.
	 * 
	 * @param cmds
	 *            Commands to be executed
	 * @return Return value
	 */
	private int execute(ArrayList<String> cmds) {
		// Runs without error reporting and without standard input.
		return execute(cmds, false);
	}

	/**
	 * Executes the commands.
	 * 
	 * @param cmds
	 *            Commands to be executed
	 * @param reportError
	 *            Flag to decide on reporting the error message
	 * @return Return value
	 */
	private int execute(ArrayList<String> cmds, boolean reportError) {
		return execute(cmds, reportError, null);
	}

	/**
	 * Executes the commands, writing the given input (a password for sudo -S), when not null,
	 * to their standard input.
	 */
	private int execute(ArrayList<String> cmds, boolean reportError, char[] input) {
		// retValue stays -1 only if no later step assigns it; any Throwable is reported as 72049
		// and gives status 49.
		ProcessBuilder pb = new ProcessBuilder(cmds);
		int retValue = -1;
		try {
			Process process = pb.start();
			if (input != null) {
				// A command that ends without reading its input must not fail here.
				try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
					writer.write(input);
					writer.write('\n');
				} catch (IOException e) {
					_log.info("Password not read by " + cmds);
				}
			}
			// Both output streams are read only after the process exits, error stream first, and
			// each is logged when it is not blank.
			retValue = process.waitFor();
			InputStreamReader rader = new InputStreamReader(process.getErrorStream());
			BufferedReader br = new BufferedReader(rader);
			StringBuffer errorOutput = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				errorOutput.append(line);
				errorOutput.append("\n");
			}
			//Execution result output
			InputStreamReader rader1 = new InputStreamReader(process.getInputStream());
			BufferedReader br1 = new BufferedReader(rader1);
			StringBuffer executionOutput = new StringBuffer();
			String line1 = "";
			while ((line1 = br1.readLine()) != null) {
				executionOutput.append(line1);
				executionOutput.append("\n");
			}
			if (!StringUtil.isNullOrEmpty(errorOutput.toString(), true)) {
				_log.info("Script execution output :: " +errorOutput.toString());
			}
            if (!StringUtil.isNullOrEmpty(executionOutput.toString(), true)) {
                _log.info("Script execution result output :: " +executionOutput.toString());
            }
			// On a failing status with reporting enabled: codes the script has already handled
			// have their standard output reported as it is. Otherwise standard output, or standard
			// error when standard output is empty, is wrapped in message 72049.
			if (retValue != 0 && reportError) {
				if (isReported(retValue)) {
					Reporting.report(executionOutput.toString());
				} else if (!StringUtil.isNullOrEmpty(executionOutput.toString())) {
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(72049), executionOutput.toString()));
				} else if (!StringUtil.isNullOrEmpty(errorOutput.toString())) {
					Reporting.report(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(72049), errorOutput.toString()));
				}
			}
		} catch (Throwable t) {
			_log.severe("Script execution failed due to ," + t.getMessage());
			Reporting.report(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(72049), t.getMessage()));
			retValue = 49;
		}
		return retValue;
	}

	/**
	 * Set the flag reported indicating that the error is already reported.
	 * 
	 * @param retVal
	 * @return
	 */
	private boolean isReported(int retVal) {
		// True exactly when isErrorHandled accepts the code.
		boolean isReported = false;
		if (isErrorHandled(retVal)) {
			isReported = true;
		}
		return isReported;
	}

	/**
	 * Return codes whose errors are already reported by the script.
	 * 
	 * @param retVal
	 * @return
	 */
	private boolean isErrorHandled(int retVal) {
		// The three ranges join into 231 to 246, so 240 is treated as already reported and 247 is
		// not.
		return ((retVal >= 243 && retVal <= 246)
				|| (retVal >= 237 && retVal <= 242) || (retVal >= 231 && retVal <= 236));
	}

	/**
	 * Returns the token that follows the flag, with one leading and one trailing quote removed and
	 * then trimmed; for example ["-oh", "\"/u01/db\""] gives "/u01/db". It returns null when the
	 * flag is absent or is the last token.
	 */
	private String getValue(List<String> mainArgs, String argument) {
		int argIndex = mainArgs.indexOf(argument);
		String argVal = null;
		if (argIndex != -1) {
			if (argIndex + 1 >= mainArgs.size()) {
				return null;
			}
			argVal = (String) mainArgs.get(argIndex + 1);
			argVal = argVal.replaceAll("^\"|\"$", "");
			argVal = argVal.trim();
		}

		return argVal;
	}

	/**
	 * Obtains path of bash
	 * @return
	 */
	private String getBashCmd() {
		// Prefers bash in BIN_PATH, then in USR_BIN_PATH, and then the bare name when "which bash"
		// succeeds through GISystemCall; otherwise the result stays empty.
		String bash = "";

		if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator
				+ "bash").exists()) {
			bash = DBCommonPatchingConstants.BIN_PATH + File.separator + "bash";
		} else if (new File(DBCommonPatchingConstants.USR_BIN_PATH
				+ File.separator + "bash").exists()) {
			bash = DBCommonPatchingConstants.USR_BIN_PATH + File.separator
					+ "bash";
		} else {
			int ret = GISystemCall.runTimeExecution("which bash");
			if (ret == 0) {
				bash = "bash";
			}
		}
		return bash;
	}

	
	/**
	 * Reads one serialized PatchActionExecutorContainer from a regular file. A missing path, an
	 * I/O error or an unknown class becomes an Exception naming the file, which main reports as
	 * 72083 before exiting with -1.
	 */
	private static PatchActionExecutorContainer deserializePath(final String containerPath)
			throws Exception {
		File containerFile = new File(containerPath);
		if (!containerFile.exists() || !containerFile.isFile()) {
			throw new Exception("The container path provided did not exist or was not a file.");
		}
		
		PatchActionExecutorContainer container =  new PatchActionExecutorContainer();
		try {
			FileInputStream fis = new FileInputStream(containerFile);
			@SuppressWarnings("resource")
			ObjectInputStream ois = new ObjectInputStream(fis);
			container = (PatchActionExecutorContainer)ois.readObject();
			ois.close();
		} catch (IOException | ClassNotFoundException e) {
		   throw new Exception("Failed to de-serialize patch action executor container " +
			 containerFile, e);
		}
		
		return container;
	}

	/**
	 * Builds "<home>/cfgtoollogs/opatchautodb/<fileName><timestamp>.log", with the timestamp
	 * formatted by LOG_FILENAME_DATE_FORMAT; home is trimmed first.
	 */
	private static String getDefaultLogFileLocation(String home, String fileName) {
		return getDefaultLogDirectoryLocation(home)
				+ File.separator
				+ fileName
				+ OPatchAutoHelper
						.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)
				+ ".log";
	}

	private static String getDefaultLogDirectoryLocation(String home) {
		return home.trim() + File.separator + "cfgtoollogs" + File.separator
				+ "opatchautodb";
	}
	
	/**
	 * With arguments, true when -sdb, -dg or -sidbonly is present. Without arguments, the
	 * container's SKIP_GRID_HOME parameter decides, and false is returned when that parameter or
	 * the container is missing. main calls it with null arguments, so only the container check
	 * applies there.
	 */
	private static boolean isShardedDatabaseSetup(
			PatchActionExecutorContainer container, String[] args) {
		if (args != null) {
			List<String> argsList = new ArrayList<String>();
			argsList.addAll(Arrays.asList(args));
			if (argsList.contains("-sdb") || argsList.contains("-dg")
					|| argsList.contains("-sidbonly")) {
				return true;
			}
		} else {
			if (container != null
					&& container
							.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME
									.getValue()) != null) {
				return (boolean) container
						.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME
								.getValue());
			}
		}
		return false;
	}
}
