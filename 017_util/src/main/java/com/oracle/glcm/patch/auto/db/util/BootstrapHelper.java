/*
 * Static helpers for bootstrapping a database patching session. They read command-line flags, find
 * the patch's bundle.xml, build log and perl paths, look up Oracle home versions through
 * OUIDriver, and run shell commands through bash. Shell work goes through runBashCommand into
 * execute, which starts a process, can feed a sudo password on standard input, waits, logs the
 * output and returns the exit code. The patchwork directory is shared through a properties file
 * named by the OPatch.PATCH_INFO_LOCATION system property: setPatchworkProperty writes it and
 * getPatchWorkDirectory reads it back. For out-of-place switch sessions, getBootstrapHome chooses
 * between the grid home and its clone, which getClonedHome reads from a per-host session info file
 * under the grid home.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPHomeInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.helper.util.WalletHelper;

import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Holds no instance state; every member is static and the logger is the only shared object.
 */
public class BootstrapHelper {

	private static Logger _logger = Logger
			.getLogger(BootstrapHelper.class.getName());

	/**
	 * Ends with a space, so a returned perl path already carries the separator before any appended
	 * argument.
	 */
	public static final String PERL_PATH = File.separator + "perl"
			+ File.separator + "bin" + File.separator + "perl ";

	/**
	 * hh with the a marker gives a 12-hour hour followed by AM or PM, and only dashes and an
	 * underscore are used as separators.
	 */
	private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";

	/**
	 * Property key set to "true" in the caller's patching info properties whenever the default
	 * out-of-place note is reported.
	 */
	private static final String DEFAULT_OOP = "DEFAULT_OOP";

	/**
	 * When this flag is present, ignoreWallet never skips the wallet, even for root.
	 */
	private static final String SHARD_REMOTE = "-shardremote";

	/**
	 * Check if it is of OOP patching
	 * 
	 * @param mainArgList
	 *            : argument list of first session
	 * @return true if OOP session is set in arg list, false otherwise
	 */
	public static boolean isOOPPatchingSession(List<String> mainArgList) {
		boolean isOOPPatchingSession = false;
		// indexOf greater than zero means a flag in the very first element is not counted; any one
		// of the three flags is enough to mark the session out-of-place.
		if (mainArgList.indexOf("-outofplace") > 0
				|| mainArgList.indexOf("-prepare-clone") > 0
				|| mainArgList.indexOf("-switch-clone") > 0) {
			isOOPPatchingSession = true;
		}
		return isOOPPatchingSession;
	}

	/**
	 * Search Bundle.xml in the specified path given
	 * 
	 * @param patchDir
	 *            - path to search Bundle.xml
	 * @return bundle.xml path
	 * @throws OPatchAutoException
	 */

	public static String searchBundleXML(File patchDir)
			throws OPatchAutoException {
		String bundleXMLpath = null;
		ArrayList<String> bundlexmlList = new ArrayList<String>();
		// search collects every bundle.xml at any depth. Zero matches leave the result null, and
		// more than one is refused with error 72082 because the patch location would be ambiguous.
		search(patchDir, bundlexmlList);
		if (bundlexmlList.size() > 1) {
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(72082), new Object[0]), 236);
		} else if (bundlexmlList.size() == 1) {
			bundleXMLpath = bundlexmlList.get(0);
		}
		_logger.info("Bundle xml file location::" + bundleXMLpath);
		return bundleXMLpath;
	}

	private static void search(File patchDir, ArrayList<String> bundleXMLList)
			throws OPatchAutoException {
		// A path that is not a directory adds nothing, so passing a plain file finds no match.
		if (patchDir.isDirectory()) {

			// An unreadable directory anywhere in the tree aborts the whole search with message
			// 68142 instead of skipping that branch.
			if (!patchDir.canRead()) {
				throw new OPatchAutoException(
						OPatchAutoHelper.getPublishedMessage("68142", new Object[0]),
						new Object[] { patchDir });
			} else {
				// It is directory
				for (File tempFile : patchDir.listFiles()) {
					// The name test ignores case, so Bundle.XML also matches. Absolute paths are
					// stored so the result does not depend on the working directory.
					if (tempFile.isDirectory()) {
						// Search recursively
						search(tempFile, bundleXMLList);
					} else if ("bundle.xml".equals(tempFile.getName()
							.toLowerCase())) {
						bundleXMLList.add(((tempFile.getAbsoluteFile())
								.toString()));
					}
				}
			}
		}
	}

	/**
	 * Returns the element after the first occurrence of argument, or null when the flag is missing
	 * or is the last element. One leading and one trailing double quote are removed before
	 * trimming, so the token "\" /u01/db \"" becomes "/u01/db".
	 */
	public static String getValue(List<String> mainArgs, String argument) {
		int argIndex = mainArgs.indexOf(argument);
		String argVal = null;
		if (argIndex != -1) {
			if (argIndex + 1 >= mainArgs.size())
				return null;

			argVal = mainArgs.get(argIndex + 1);
			argVal = argVal.replaceAll("^\"|\"$", "");
			argVal = argVal.trim();
		}
		return argVal;

	}

	public static void initLogFactory(String logDir, String logLevel) {
		LogFactory logFactory;
		// The log goes into an opatchautodb subfolder of logDir, named bootstrap plus a timestamp.
		String log = getDefaultLogFileLocation(logDir, "bootstrap");

		logFactory = LogFactory.getFactory();
		logFactory.setupLogging(log, logLevel, true, new String[] {});
	}

	public static String getDefaultLogFileLocation(String logDir,
			String fileName) {
		// Builds logDir/opatchautodb/<fileName><timestamp>.log. fileName is joined to the
		// timestamp with no separator, so a caller that wants one puts it in the prefix, as
		// enableSRVMTrace does with its trailing underscore.
		return logDir.trim() + java.io.File.separator
				+ "opatchautodb" + java.io.File.separator
				+ fileName
				+ OPatchAutoHelper
						.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)
				+ ".log";

	}

	public static String getDefaultLogDir(String home) {
		// Places logs under cfgtoollogs/opatchautodb inside the given home, after trimming blanks
		// around the home path.
		return home.trim() + File.separator
				+ "cfgtoollogs" + File.separator
				+ "opatchautodb";
	}

	public static String getPerlLibPath(String baseLoc, boolean isRemotenode)
			throws IOException {
		String perlLibPath = BootstrapUtil.removeTrailingFileSeperator(baseLoc)
				+ PERL_PATH;
		// A non-empty OPATCHAUTO_PERL_PATH is used exactly as given, with no PERL_PATH suffix.
		// Otherwise a remote node takes its base from perllibpath.txt, and a local node uses
		// baseLoc itself.
		String perlExecutable = System
				.getenv("OPATCHAUTO_PERL_PATH");

		if (!StringUtil.isNullOrEmpty(perlExecutable)) {
			perlLibPath = perlExecutable;
		} else if (isRemotenode == true) {
			perlLibPath = BootstrapUtil
					.removeTrailingFileSeperator(getRemoteNodePerlLibPath(baseLoc))
					+ PERL_PATH;
		}

		return perlLibPath;
	}

	private static String getRemoteNodePerlLibPath(String baseLoc)
			throws IOException {
		// The file lives under baseLoc/OPatch/auto/dbsessioninfo; when it is absent, baseLoc is
		// returned unchanged.
		String remoteNodeperlLibPath = baseLoc
				+ File.separator
				+ "OPatch"
				+ File.separator
				+ "auto"
				+ File.separator
				+ "dbsessioninfo"
				+ File.separator
				+ "perllibpath.txt";

		File remoteNodeperlLibFile = new File(remoteNodeperlLibPath);
		String perllibpath = baseLoc;
		if (remoteNodeperlLibFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(
					remoteNodeperlLibFile));
			String line;
			// Each non-empty line overwrites the previous one, so the last non-empty line wins,
			// and a file with only empty lines leaves baseLoc.
			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty()) {
					perllibpath = line;
				}
			}
			reader.close();
		}
		return perllibpath;
	}

	public static String readFileContents(String filePath) throws IOException {
		String value = null;
		// Only the first line is returned; a missing file or an empty one gives null.
		if (new File(filePath).exists()) {
			try (BufferedReader inputFile = new BufferedReader(
					new FileReader(filePath))) {
				value = inputFile.readLine();
				inputFile.close();
			}
		}
		return value;
	}

	public static boolean isVersionEqualOrlater(String versionToCompare,
			String baseVersion) {

		OiiiVersion baseVersionObj = new OiiiVersion(baseVersion);
		OiiiVersion versionToCompareObj = new OiiiVersion(versionToCompare);

		// Equal counts as a match, so the same version string in both arguments returns true;
		// OiiiVersion decides the ordering.
		return versionToCompareObj.equals(baseVersionObj)
				|| versionToCompareObj.laterThan(baseVersionObj);
	}

	public static PatchActionExecutorContainer deserializeContainer(
			String containerPath) throws OPatchAutoException {
		File containerFile = new File(containerPath);

		// A directory or a missing path is rejected with 68068 before any stream is opened.
		if (!containerFile.exists() || !containerFile.isFile()) {
			throw new OPatchAutoException("68068", new Object[0]);
		}

		PatchActionExecutorContainer container = new PatchActionExecutorContainer();
		try {
			FileInputStream fis = new FileInputStream(containerFile);
			ObjectInputStream ois = new ObjectInputStream(fis);

			// The placeholder container created above is replaced by the deserialized object. A
			// read failure or an unknown class becomes 68070, carrying the cause's message.
			container = (PatchActionExecutorContainer) ois.readObject();
			ois.close();
		} catch (IOException | ClassNotFoundException e) {
			throw new OPatchAutoException("68070",
					new Object[] { e.getMessage() });
		}

		return container;
	}

	public static int execute(ArrayList<String> cmds, boolean reportError)
			throws OPatchAutoException {
		// Delegates with no standard-input data.
		return execute(cmds, reportError, null);
	}

	/**
	 * As execute, writing the given input (a password for sudo -S), when not null, to the
	 * commands' standard input.
	 */
	public static int execute(ArrayList<String> cmds, boolean reportError, char[] input)
			throws OPatchAutoException {

		// Each list element is passed to ProcessBuilder as one argument with no shell parsing,
		// unless the first element is a shell invoked with -c.
		ProcessBuilder pb = new ProcessBuilder(cmds);
		int retValue = -1;
		try {
			Process process = pb.start();
			if (input != null) {
				// A command that ends without reading its input must not fail here.
				try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
					// A newline follows the characters, and closing the writer sends end-of-file,
					// so the child reads one complete line.
					writer.write(input);
					writer.write('\n');
				} catch (IOException e) {
					_logger.info("Password not read by " + cmds);
				}
			}
			// The exit code is taken before either output stream is read; stderr is then drained
			// completely, then stdout.
			retValue = process.waitFor();

			InputStreamReader rader = new InputStreamReader(
					process.getErrorStream());
			BufferedReader br = new BufferedReader(rader);
			StringBuffer errorOutput = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				errorOutput.append(line);
				errorOutput.append("\n");
			}


			InputStreamReader rader1 = new InputStreamReader(
					process.getInputStream());
			BufferedReader br1 = new BufferedReader(rader1);
			StringBuffer executionOutput = new StringBuffer();
			String line1 = "";
			while ((line1 = br1.readLine()) != null) {
				executionOutput.append(line1);
				executionOutput.append("\n");
			}

			// Each captured stream is logged only when it has content.
			if (!StringUtil.isNullOrEmpty(errorOutput.toString(), true)) {
				_logger.info("Script execution output :: "
						+ errorOutput.toString());
			}
			if (!StringUtil.isNullOrEmpty(executionOutput.toString(), true)) {
				_logger.info("Script execution result output :: "
						+ executionOutput.toString());
			}

			// reporting error if any
			if (reportError && retValue != 0) {
				// With reportError set and a non-zero exit, the captured stdout is passed to
				// Reporting; stderr is only logged.
				if (reportError) {
					Reporting.report(executionOutput.toString());
				} else {
					if (!StringUtil.isNullOrEmpty(executionOutput.toString())) {
						Reporting.report(OPatchAutoHelper.getPublishedMessage(
								Integer.toString(72049),
								new Object[] { executionOutput.toString() }));
					} else if (!StringUtil.isNullOrEmpty(errorOutput
							.toString())) {
						Reporting.report(OPatchAutoHelper.getPublishedMessage(
								Integer.toString(72049),
								new Object[] { errorOutput.toString() }));
					}

				}
			}
		} catch (Throwable t) {
			// Any Throwable, such as a failure to start the process or an interrupted wait, is
			// logged and rethrown as a 72049 OPatchAutoException instead of returning an exit
			// code.
			_logger.severe("Script execution failed due to ,"
					+ t.getMessage());
			throw new OPatchAutoException(
					OPatchAutoHelper.getPublishedMessage(Integer.toString(72049), new Object[0]),
					new Object[0]);
		}
		return retValue;
	}

	public static void handleOOPNoteMsg(List<String> mainArgList, String crsVer, Properties patchingInfoProperty) {
		// Only sessions without -inplace get the note. With -oh, the comma-separated homes are
		// checked for any home at version 20 or later; without it, the cluster version crsVer
		// decides. Either way the message is reported and DEFAULT_OOP is set to "true".
		if (mainArgList.indexOf("-inplace") < 0) {
			if (mainArgList.contains("-oh")) {
				String ohList = getValue(mainArgList, "-oh");
				if (BootstrapHelper.containsDBTwentyHome(ohList.split(","))) {
					Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchauto.OOP.Default.message", new Object[0]));
					patchingInfoProperty.setProperty(DEFAULT_OOP, String.valueOf(true));
				}
			} else {
				if (isVersionEqualOrlater(crsVer, "20.0.0.0.0")) {
					Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchauto.OOP.Default.message", new Object[0]));
					patchingInfoProperty.setProperty(DEFAULT_OOP, String.valueOf(true));
				}
			}
		}
	}

	public static boolean containsDBNineteenHome(String[] homeList) {
		// Entries are trimmed first, so "/u01/db1, /u01/db2" yields two clean paths.
		List<String> ohList = new ArrayList<String>();
		for (String home : homeList) {
			ohList.add(home.trim());
		}
		for (String home : ohList) {
			// The installed-home list is fetched again for each requested entry. Paths match
			// case-insensitively after trailing separators are dropped, and only the first
			// top-level component's version is compared with 19.0.0.0.0; the first home that
			// qualifies returns true.
			List<OracleHome> homes = OUIDriver.getLocalInfo();
			for (OracleHome oh : homes) {
				_logger.fine("oh: " + oh.getPath());
				if (BootstrapUtil.removeTrailingFileSeperator(home).equalsIgnoreCase(BootstrapUtil.removeTrailingFileSeperator(oh.getPath()))) {
					List<OUIComponent> ouiComp = oh.getTopLevelOUI();
					String ver = ouiComp.get(0).getVersion();
					_logger.fine("version: " + ver);
					if (isVersionEqualOrlater(ver, "19.0.0.0.0")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean containsDBTwentyHome(String[] homeList) {
		// Uses the same matching as containsDBNineteenHome, with 20.0.0.0.0 as the threshold; an
		// empty homeList returns false.
		List<String> ohList = new ArrayList<String>();
		for (String home : homeList) {
			ohList.add(home.trim());
		}
		for (String home : ohList) {
			List<OracleHome> homes = OUIDriver.getLocalInfo();
			for (OracleHome oh : homes) {
				_logger.fine("oh: " + oh.getPath());

					if (BootstrapUtil.removeTrailingFileSeperator(home).equalsIgnoreCase(BootstrapUtil.removeTrailingFileSeperator(oh.getPath()))) {
						List<OUIComponent> ouiComp = oh.getTopLevelOUI();
						String ver = ouiComp.get(0).getVersion();
						_logger.fine("version: " + ver);
						if (isVersionEqualOrlater(ver, "20.0.0.0.0")) {
							return true;
						}
					}


			}
		}
		return false;
	}

	public static boolean ignoreWallet(List<String> mainArgList){
		// wallet is ignored only for root sessions without the -shardremote parameter
		int indexOfRemote = mainArgList.indexOf(SHARD_REMOTE);
		_logger.info("indexOfRemote: " + indexOfRemote);
		String currentUser = System.getProperty("user.name");
		_logger.info("currentUser: " + currentUser);
		// Both conditions must hold: -shardremote is absent, so indexOf gives -1, and user.name is
		// exactly root, compared case-sensitively.
		if(indexOfRemote == -1 && currentUser.equals("root")){
			return true;
		}
		return false;
	}

	public static String getVersion(String homePath) {
		// Both sides are canonicalized, falling back to the absolute path when that fails, so a
		// symlinked or relative homePath still matches its registered home. The final comparison
		// is exact and case-sensitive, and no match returns an empty string.
		LocalInfo _localInfo = createLocalInfo();
		try {
			homePath = new File(homePath).getCanonicalPath();
		} catch (IOException e) {
			homePath = new File(homePath).getAbsolutePath();
		}
		String ver = "";
		String oracleHome = "";
		for (OracleHome oh : _localInfo.getOracleHomes()) {
			try {
				oracleHome = new File(oh.getPath()).getCanonicalPath();
			} catch (IOException e) {
				oracleHome = new File(oh.getPath()).getAbsolutePath();
			}
			if (homePath.equals(oracleHome)) {
				ver = oh.getTopLevelOUI().get(0).getVersion();
				break;
			}
		}
		return ver;
	}

	public static List<String> getValidHomes(List<String> ohList) {
		List<OracleHome> homes = new ArrayList<>();
		List<String> validHomes = new ArrayList<>();
		// A null list asks OUIDriver for every local home; otherwise only the named homes are
		// looked up. A home is kept when its first top-level component passes
		// isDBVersionTweleveOrLater, and its registered path is returned rather than the caller's
		// spelling.
		if(null == ohList) {
			homes = OUIDriver.getLocalInfo();
		} else {
			homes = OUIDriver.getLocalInfo(ohList);
		}
		for (OracleHome oh : homes) {
			List<OUIComponent> ouiComp = oh.getTopLevelOUI();
			String version = ouiComp.get(0).getVersion();
			_logger.fine("Version of home " + oh.getPath() + " is " + version);
			if (DBPatchingUtil.isDBVersionTweleveOrLater(version)) {
				validHomes.add(oh.getPath());
			}
		}
		return validHomes;
	}

	public static  LocalInfo createLocalInfo() {
		 // Takes one snapshot of the local homes and logs each at CONFIG level; getVersion builds
		 // a fresh snapshot on every call.
		 LocalInfo _localInfo = new  LocalInfo();
		_localInfo.setOracleHomes(OUIDriver.getLocalInfo());
		for (OracleHome oh : _localInfo.getOracleHomes()) {
			_logger.config("Found local home at " + oh.getPath());
		}
		return _localInfo;
	}

	/**
	 * Enable SRVM trace only if log file level is set to finest
	 */
	public static void enableSRVMTrace(String logDir) {
		if(_logger.isLoggable(Level.FINEST)){
			Trace.traceEnabled(true);
			// Uses trace level 5 and a log file named systemconfig_srvmtrace_ plus a timestamp
			// under logDir/opatchautodb. The boolean returned by configure is only logged, and
			// enableLogging runs whatever its value.
			Trace.setTraceLevel(5);
			String logFileName = getDefaultLogFileLocation(logDir,
					"systemconfig_srvmtrace_");
			boolean ret = Trace.configure(false,
					false, true, true, logFileName, true);
			Trace.enableLogging(logFileName);
			_logger.fine("Enabled SRVMTrace : " + ret);
		}
	}

	public static Credential getWalletInformation(File walletLocation,
			char[] walletPassword) throws OPatchAutoException {
		Credential credential = null;
		// Asks WalletHelper for the credential that matches the local host in the wallet at
		// walletLocation.
		credential = WalletHelper.getCredentialForLocalHost(walletLocation,
				walletPassword);
		return credential;
	}

	public static String getBashCmd() {
		String bash = "";
		// Checks BIN_PATH and then USR_BIN_PATH for a bash binary, then falls back to which bash
		// and uses the bare name found on PATH. When every check fails, an empty string is
		// returned.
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

	public static void cleanSudoSession() throws OPatchAutoException {
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add(getBashCmd());
		cmds.add("-c");
		// sudo -k discards sudo's cached credentials, so a later sudo call has to authenticate
		// again; a non-zero exit raises 72054.
		cmds.add(getSudoCmd() + " -k");
		int retValue = execute(cmds, false);

		if (retValue != 0) {
			_logger.info("Command execution failed for sudo -k");
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(72054), new Object[0]),
					new Object[0]);
		}
	}

	public static String getSudoCmd() throws OPatchAutoException {
		String sudo = "";
		// find in "/bin"
		if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator
				+ "sudo").exists()) {
			sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
		} else if (new File(DBCommonPatchingConstants.USR_BIN_PATH
				+ File.separator + "sudo").exists()) { // find in "/usr/bin"
			sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator
					+ "sudo";
		} else if (new File(DBCommonPatchingConstants.USR_LOCAL_BIN_PATH
				+ File.separator + "sudo").exists()) { // find in
														// "/usr/local/bin"
			sudo = DBCommonPatchingConstants.USR_LOCAL_BIN_PATH
					+ File.separator + "sudo";
		} else { // find in $PATH
			// Last resort: a zero exit from which sudo means sudo is on PATH, so the bare name is
			// used; otherwise 72032 is thrown.
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add(getBashCmd());
			cmds.add("-c");
			cmds.add("which sudo");
			int ret = execute(cmds, false);
			if (ret != 0) {
				throw new OPatchAutoException(
						OPatchAutoHelper.getPublishedMessage(Integer
								.toString(72032), new Object[0]),
						new Object[0]);
			} else {
				sudo = "sudo";
			}
		}
		_logger.info("Sudo path::" + sudo);
		return sudo;
	}

	/**
	 * Create patchwork property entry for patch
	 * 
	 * @throws OPatchAutoException
	 */
	public static void setPatchworkProperty(String customConfigDir)
			throws OPatchAutoException {
		// The path is customConfigDir + CONFIG_DBTMP_DIR + bootstrap_<host name without
		// domain>/patchwork, so each host keeps its own directory. It is stored in the properties
		// file named by OPatch.PATCH_INFO_LOCATION, where getPatchWorkDirectory later reads it.
		String bootStrapPath = customConfigDir
				+ DBCommonPatchingConstants.CONFIG_DBTMP_DIR + "bootstrap_"
				+ DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper
						.getOPatchAutoHost());
		String patchWorkPath = bootStrapPath + File.separator + "patchwork";
		Properties patchingInfoProperty = new Properties();
		patchingInfoProperty.setProperty(
				BootstrapConstants.PATCHWORK_DIR.getValue(), patchWorkPath);
		String fileLocation = System.getProperty("OPatch.PATCH_INFO_LOCATION");
		BootstrapUtil.storePropertiesFile(patchingInfoProperty, fileLocation,
				true);

	}

	public static String getBootstrapHome(BootstrapParams.OperationType operationType,
			boolean isSwitch, String gridHome, String ohList,
			String baseLocation, boolean isRemoteSession,
			PatchActionExecutorContainer container) throws OPatchAutoException {
		// Defaults to gridHome and changes only for a switch session that also patches the grid
		// home and has a recorded clone.
		String bootstrapHome = gridHome;
		boolean isSwitchSession = false;
		boolean hasGridHome = false;
		if (isRemoteSession) {
			// A remote session takes both flags from the container's parameters, so a null
			// container leaves both false. HAS_CRS_PATCHING is read only for a switch session.
			if (container != null) {
				if (container
						.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION
								.getValue()) != null) {
					isSwitchSession = (boolean) container
							.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION
									.getValue());
				}
				if (isSwitchSession
						&& container
								.getPatchActionParameterValue(DBProductParameterConstants.HAS_CRS_PATCHING
										.getValue()) != null) {
					hasGridHome = (boolean) container
							.getPatchActionParameterValue(DBProductParameterConstants.HAS_CRS_PATCHING
									.getValue());
				}
			}
		} else {
			// Locally, a switch session is an APPLY operation with the switch flag set. The grid
			// home counts as patched when ohList contains it as a case-insensitive substring, for
			// example ohList "/U01/GRID,/u01/db" with gridHome "/u01/grid". With no ohList, it
			// counts when baseLocation is the same path as gridHome.
			isSwitchSession = BootstrapParams.OperationType.APPLY.equals(operationType)
					&& isSwitch;
			if (isSwitchSession) {
				gridHome = PatchPlanUtils.removeFileSeperatorAtEnd(gridHome);
				if (!StringUtil.isNullOrEmpty(ohList)) {
					if (ohList.toLowerCase().contains(
							gridHome.toLowerCase())) {
						hasGridHome = true;
					}
				} else if (DBPatchingHelper.compareFilePath(baseLocation,
						gridHome)) {
					hasGridHome = true;
				}
			}
		}

		_logger.info("Is switchSession: " + isSwitchSession
				+ " & get cloned home : " + hasGridHome);

		if (hasGridHome) {
			// get the clone home
			String clonedHome = BootstrapHelper.getClonedHome(gridHome);
			if (!StringUtil.isNullOrEmpty(clonedHome))
				bootstrapHome = clonedHome;
		}

		_logger.info("The final bootstrap path is  " + bootstrapHome);

		return bootstrapHome;
	}

	public static String getClonedHome(String gridHome)
			throws OPatchAutoException {

		String clonedHome = "";
		String oopSessionInfoFilePath = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
		// The session-info path template has its $HOST_NAME placeholder replaced by the host name
		// without its domain, and the result is appended directly to gridHome.
		oopSessionInfoFilePath = oopSessionInfoFilePath.replace(
				"$HOST_NAME",
				DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper
						.getOPatchAutoHost()));
		File oopSessionInfoFile = new File(gridHome + oopSessionInfoFilePath);

		_logger.finest("The oop session file path is  "
				+ oopSessionInfoFile.getAbsolutePath());

		// No session-info file means no clone and an empty result. Otherwise the cookie's entry
		// for the local host is searched, and the first home whose original path matches gridHome
		// supplies the clone path.
		if (oopSessionInfoFile.exists()) {
			OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler
					.getInstance();
			OOPSessionCookie cookie = oopSessionInfoHandler
					.initializeCookie(oopSessionInfoFile);
			List<OOPHomeInfo> homeInfoList = cookie.getOOPSessionInfo(
					DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper
							.getLocalHost())).getHomeInfoList();
			for (OOPHomeInfo homeInfo : homeInfoList) {
				if (DBPatchingHelper.compareFilePath(gridHome,
						homeInfo.getOriginalHome())) {
					clonedHome = homeInfo.getCloneHome();
					break;
				}
			}
		}

		return clonedHome;
	}

	public static String getPatchWorkDirectory() throws OPatchAutoException,
			IOException {
		// Returns an empty string when the system property is unset or the file has no patchwork
		// key.
		String patchWorkDirectory = "";
		Properties prop = new Properties();
		String patchingInfoLocation = System
				.getProperty("OPatch.PATCH_INFO_LOCATION");
		if (!StringUtil.isNullOrEmpty(patchingInfoLocation)) {
			prop = BootstrapUtil.loadPropertiesFile(patchingInfoLocation);
			if (prop.containsKey(BootstrapConstants.PATCHWORK_DIR.getValue())) {
				patchWorkDirectory = prop
						.getProperty(BootstrapConstants.PATCHWORK_DIR.getValue());
			}

		}
		return patchWorkDirectory;
	}

	public static void createDirectory(String home, String directory,
			Credential credential, String permissions)
			throws OPatchAutoException {
		// Permissions and directory are single-quoted, so spaces or shell metacharacters in them
		// stay literal inside bash -c.
		String mkdirCmd = "mkdir -p -m  " + quoteForShell(permissions) + " "
				+ quoteForShell(directory);
		String owner;
		if (credential != null) {
			owner = credential.getUsername();
		} else {
			owner = DBPatchingHelper.getHomeOwner(home);
		}
		File oraInst = new File(home, "oraInst.loc");
		// The group is the one that owns oraInst.loc in the home. The owner is the credential's
		// user, or the home owner when no credential is given.
		String group = OUIDriver.checkFileGroup(oraInst);
		String chownCmd = " chown -R " + quoteForShell(owner + ":" + group)
				+ " " + quoteForShell(directory) + "  > /dev/null";
		// Existence is checked once, up front. mkdir is skipped for an existing directory, but
		// chown still runs where it is allowed.
		boolean exists = new File(directory).exists();

		// Without a credential, the current user creates the directory, and chown runs only as
		// root. With a credential and a grid home, both steps run through sudo as root. With a
		// credential and any other home, only mkdir runs, without sudo.
		if (credential == null) {
			if (!exists) {
				runBashCommand(mkdirCmd);
			}
			String currentUser = System.getProperty("user.name");
			if (currentUser.equals("root")) {
				runBashCommand(chownCmd);
			}
		} else if (ClusterInformationLoader.isGridHome(home)) {
			// The password reaches sudo on its standard input, not on a command line.
			String sudoCmd = getSudoCmd() + " -S -u root ";

			if (!exists) {
				runBashCommand(sudoCmd + mkdirCmd, credential.getPassword());
			}
			// chown runs even when the directory already existed, so ownership is set on every
			// call.
			runBashCommand(sudoCmd + chownCmd, credential.getPassword());
		} else {
			if (!exists) {
				runBashCommand(mkdirCmd);
			}
		}
	}

	private static String quoteForShell(String value) {
		// Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'; a null
		// value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public static int runBashCommand(String cmd) throws OPatchAutoException {
		return runBashCommand(cmd, null);
	}

	private static int runBashCommand(String cmd, char[] input) throws OPatchAutoException {
		// Runs bash -c cmd, so the shell parses the whole string. Errors are not reported, and the
		// exit code goes back to the caller.
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add(getBashCmd());
		cmds.add("-c");
		cmds.add(cmd);
		int retValue = execute(cmds, false, input);
		return retValue;
	}
}
