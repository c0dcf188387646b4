/*
 * Drives one command-line run. main hands the arguments to process. process answers a simple
 * version query at once; otherwise it resolves the Oracle home from the OPatch.ORACLE_HOME
 * property or the -oh option, loads CAS jars and OUI files, sets up logging and system properties,
 * runs prerequisite checks, parses the arguments into a session and runs that session. Failures
 * travel back to main as throwables. If a restart exception is in the cause chain, main relaunches
 * through OPatchOOPHelper; otherwise it logs the failure and picks a nonzero exit code. Every exit
 * in this class goes through exit, which records the code on OPatchEnv.COMMIT_ABORT_WRAPPER before
 * ending the JVM.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.opatch.nio.RepoFileSystemEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchutil.CasClasspathLoader;
import oracle.opatch.opatchutil.OuiLoader;
import oracle.opatch.ops.EnvInfo;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiix.OiixPathOps;

public class OPatch
{
	/**
	 * This and the ILLEGAL_ACCESS and INVOCATION_EXCEPTION prefixes are printed ahead of an
	 * exception's message when the OUI-based session run in process throws.
	 */
	static final String ILLEGAL_ARGUMENT      = "Illegal Argument: ";
	/**
	 * System property that carries the Oracle home; process reads it as the default and overwrites
	 * it when -oh is given.
	 */
	private static final String ohJavaPropertyOption = "OPatch.ORACLE_HOME" ;
	private static final String callerPropertyOption = "OPatch.CALLER" ;
        static final String ILLEGAL_ACCESS        = "Illegal Access: ";
	static final String INVOCATION_EXCEPTION  = "Invocation Exception: ";
	static final int ERROR = 1;
	static final int OK = 0;
	/**
	 * Exit code used when the OUI version check in process fails, in place of ERROR.
	 */
	static final int OUI_VERSION_NOTAPPLICABLE_ERROR = 19;

	/**
	 * Looks up the recommended action for an exit code, first in the
	 * resource bundle, then in opatch_recommend_action.txt.
	 *
	 * @param   exitCode OPatch exit code
	 * @return  the recommended action, or an empty string if none is found
	 */
	private String getRecommendAction(int exitCode) {
		String recommendActionStr = "";
		String errorCodeStr = "";
		try {
			ResourceBundle rb = ResourceBundle.getBundle ("oracle.opatch.OPatchErrorCodeRecommendMsgRes", Locale.getDefault ());
			// The key is the exit code as decimal text, so 19 looks up "19"; a missing bundle or
			// key throws and falls through to the text file.
			recommendActionStr = rb.getString(exitCode + "");
	    } catch (Exception e) {
		recommendActionStr = "";
		try {
			InputStream is = getClass().getResourceAsStream("opatch_recommend_action.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String entry = null;
			while ((entry = br.readLine()) != null) {
				// Each line is read as code:action, and only the text up to the next colon is
				// kept; for example, the line "19: Check OUI" with exitCode 19 yields "Check OUI"
				// after trimming.
				StringTokenizer st = new StringTokenizer(entry, ":");
				if (!st.hasMoreTokens()) {
					// A blank line, or a line made only of colons, yields no token and is skipped.
					continue;
				}
				 errorCodeStr = st.nextToken();
				if (exitCode == Integer.parseInt(errorCodeStr) && st.hasMoreTokens()) {
					recommendActionStr = st.nextToken();
					recommendActionStr = recommendActionStr.trim();
					break;
				}
			}
			br.close();
		} catch (Throwable localThrowable) {
		}
	    }
		return recommendActionStr;
	}

	/**
	 * Reads the version through a fresh Version object; used both by the version command and by
	 * the OUI version prerequisite.
	 */
	private String retrieveOPatchVersion()
	{
		return new Version().getOPatchVersion();
	}

	/**
	 * Points the installer system properties at the OUI location and stores the merged OPatch
	 * properties; process calls this after the JDK check and before the root check.
	 */
	protected static void setupEnvironment(String oracleHomePath) {
		StringBuffer ouiLocation = null;

		/** Being set for OUIReplacer **/
		String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");
		// An unset or blank OPatch.OUI_LOCATION falls back to <oracleHomePath>/oui; process
		// normally sets that property from OuiLoader.loadOUI before this runs.
		if(cmdOuiLocation == null || cmdOuiLocation.trim().length()==0) {
			ouiLocation  = new StringBuffer(oracleHomePath);
			ouiLocation.append(File.separator);
			ouiLocation.append("oui");
		}
		else {
			ouiLocation = new StringBuffer(cmdOuiLocation);
		}
		System.setProperty("oracle.installer.oui_loc",ouiLocation.toString());
		System.setProperty("oracle.installer.startup_location", ouiLocation.toString());

		/** Setting for OiixPathOps **/
		String sLibraryLoc = OiixPathOps.concatPath(ouiLocation.toString(), "lib");
		String dirName = OUIReplacer.Platform.getCurrentPlatformDirectoryName();
		sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
		sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
		System.setProperty("oracle.installer.library_loc",sLibraryLoc);


		OPatchProperty dummy = new OPatchProperty();
		Properties userProp = OPatchProperty.getUserProperty();
		Properties bundledProp = dummy.getBundledProperty();
		// User and bundled properties are combined by mergeProperties and kept on OPatchEnv for
		// the rest of the run.
		Properties mergedProp = OPatchProperty.mergeProperties(userProp,bundledProp);
		OPatchEnv.setOPatchProperties(mergedProp);
	}

	/**
	 * Prints the release date and whether CAS is supported, but only when OPatch.DEBUG is "true",
	 * ignoring case.
	 */
	private static void catReleaseDate() {
		String debug = System.getProperties().getProperty("OPatch.DEBUG") ;
		if(debug != null && debug.equalsIgnoreCase("true"))
		{
			StringBuffer releaseDate = new StringBuffer("Internal Release Date: ");
			releaseDate.append(Version.getReleaseDate());
			System.out.println(releaseDate.toString());
			StringBuffer hasCasVersion = null;

			if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS) ) {
				hasCasVersion = new StringBuffer("This version of OPatch has CAS.");
			}	else {
				hasCasVersion = new StringBuffer("This version of OPatch has no CAS.");
			}

			System.out.println(hasCasVersion.toString());
		}
	}

	public static void process(String[] args) throws Throwable
	{
		OPatch opatch = new OPatch();
		// INIT is the help session: it supplies the version, receives the logger calls, and runs
		// in place of a command when no arguments or no session result.
		HelpSession INIT = new HelpSession();
		IOPatchSession isession = null;
		String oracleHomePath = null;
		// command line, to be logged in opl log file
		String originalCmd = "";
		String commandName = "";
		StringBuffer opatchVersion = new StringBuffer("");
		opatchVersion.append(INIT.getVersion());
		Properties properties = System.getProperties();
		properties.getProperty(callerPropertyOption);
		if(args != null && args.length >=1) {
			// The first argument names the command; it is recorded on the commit/abort wrapper and
			// later selects the lspatches handling and the usage hints.
			commandName = args[0];
			OPatchEnv.COMMIT_ABORT_WRAPPER.setCommandName(commandName);
		}

		if(args != null && args.length >=1 ) {
			StringBuffer cmdArg = new StringBuffer();
			for(int i = 0; i < args.length; i++) {
					cmdArg.append(args[i]).append(" ");
			}
			// Every argument is followed by one space, so "apply -silent" becomes "apply -silent
			// "; the OUI-based branch stores this through setOriginalCommand.
			originalCmd = cmdArg.toString();
			boolean simpleVersionCmd = true;
			boolean versionCmdWithOpt = false;
			// Options are compared without their dash: any of -all, -help, -h, -ohs, -ph or -v2c
			// turns version into a full command, -verbose adds the build number, and -report sets
			// report mode for any command.
			for(int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-") && args[i].length() > 1) {
					String subArg = args[i].substring(1);
					if(subArg.equals("all")
							|| subArg.equals("help")
							|| subArg.equals("h")
							|| subArg.equals("ohs")
							|| subArg.equals("ph")
							|| subArg.equals("v2c")) {
						simpleVersionCmd = false;
					}
					else if( subArg.equals("verbose")) {
						versionCmdWithOpt = true;
					}
					else if(subArg.equals("report")) {
						OPatchEnv.setReport(true);
					}
				}
			}
			// For example, "version -verbose" prints the version and build number and exits 0
			// here, before any Oracle home is needed; "version -all" goes on to normal parsing.
			if(args[0].equals("version") && simpleVersionCmd) {
				StringBuffer version = new StringBuffer("OPatch Version: ");
				Version.getReleaseDate();
				version.append(opatch.retrieveOPatchVersion());
				String debug = properties.getProperty("OPatch.DEBUG");
				if(versionCmdWithOpt || (debug != null && debug.equalsIgnoreCase("true")))
		    {
					version.append("\nOPatch Build Number: ");
					version.append(Version.getBuildNumber());
		    }
				System.out.println(version.toString());
				catReleaseDate();
				exit(OK);
			}

		}
		String OH = properties.getProperty(ohJavaPropertyOption);
		if(OH != null)
		{
		    oracleHomePath = OH;
		}
		// Builds "-oh", which is matched exactly, and "-invptrloc", which is matched ignoring
		// case.
		StringBuffer option = new StringBuffer("-");
                option.append("oh");
		String optionOH = option.toString();
		option = new StringBuffer("-");
		option.append("invptrloc");
		String optionInvPtrLoc = option.toString();
		String invPtrLoc = "";
		if(args != null)
		{
		    for(int i=0; i<args.length; i++)
		    {
			String arg = args[i];
			if(arg != null)
			{
			    if(arg.equals(optionOH))
			    {
				// An -oh given as the last argument, with no value after it, leaves the home
				// unchanged.
				if( (i+1) < args.length)
				{
				    String oh = args[i+1];
				    if(oh != null)
				    {
				        // A comma-separated value keeps the whole list in OHList and uses the
				        // trimmed first entry as the home; for example, "/u01/a, /u01/b" gives
				        // /u01/a.
				        if(oh.indexOf(",") != -1)
				        {
						isOHList = true;
						OHList = oh;
						oracleHomePath = oh.split(",")[0].trim();
				        }
				        else
				            oracleHomePath = oh;

				        // Writing the choice back keeps the property in step with the -oh value.
				        System.setProperty(ohJavaPropertyOption, oracleHomePath);
				    }
				}
			    }
			    else if(arg.equalsIgnoreCase(optionInvPtrLoc))
			    {
				if( (i+1) < args.length)
				{
				    invPtrLoc = args[i+1];
				}
			    }
			}
		    }
		}

		// Neither the property nor -oh supplied a home, so the run stops with ERROR.
		if( (oracleHomePath == null) || (oracleHomePath.equals("")))
		{
		    System.out.println("OPatch cannot obtain the ORACLE_HOME value, exiting.");
		    System.out.println("(Please set ORACLE_HOME in the environment or use -oh option)" );
							exit(ERROR);
		}
		
		// Now load CAS jars dynamically.
		CasClasspathLoader opatchCASLoader = new CasClasspathLoader();
	
		// CAS jars load only when EnvInfo reports that they exist; a load failure logs the
		// loader's debug messages and ends process with an exception that wraps the cause.
		try {
			EnvInfo envInfo = new EnvInfo();
			if(envInfo.isCASJarsExists()) {
				opatchCASLoader.loadCasJars();
			}	
		} catch (Exception e) {
			OPatchEnv.printCASDynamicLoadingToLog(opatchCASLoader.getDebugMsg(), true);
			throw new Exception("ERROR:CasJarLoader: Failed to load CAS jars dynamically", e);						
		}



		/**
		 * Load required OUI files
		 */
		try
		{
			// The location returned by the loader becomes OPatch.OUI_LOCATION, which
			// setupEnvironment then prefers over <home>/oui.
			String oui_loc = OuiLoader.loadOUI(oracleHomePath);
			System.setProperty("OPatch.OUI_LOCATION",oui_loc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
			exit(ERROR);
		}

		// To set OPatch next gen log file
		OPatchEnv.setNextgenLogFile();

        if((invPtrLoc != null) && (!invPtrLoc.equals("")))
        {
        	OPatchEnv.setInvPtrLoc(invPtrLoc);
        }

		// The CAS repo file system is set up on every run except obrepo; a setup failure prints
		// its message and exits with ERROR.
		if (! OPatchEnv.isObrepo()) {
			try {
				RepoFileSystemEnv.setupCasRepoFileSystem(oracleHomePath);
				
			} catch (Exception e) {
				
				OLogger.debug(e.getMessage());
				System.out.println(e.getMessage());
				exit(ERROR);
			}
		}
		
		/**
		 * Handle customLogDir and disablelog options and run the prerequisite checks
		 */
		if(OPS.INSTANCE.getSupportServices().isSupport(Feature.OUI_BASED)){
			// Everything up to the history-file update runs only where OUI_BASED is supported: the
			// log options, the JDK check, environment setup, the root check, and the path, CAS and
			// OUI version checks.
			PrereqAPI.isNextGenOracleHome(oracleHomePath);
			
			if (args != null) {
				boolean customLogFlag = false;
				for (int argIndex = 0; argIndex < args.length; argIndex++) {
					if (args[argIndex].equalsIgnoreCase("-customLogDir")) {
						// -customLogDir needs a following value that does not start with a dash
						// and that names a writable directory, or the run exits with ERROR; the
						// directory's absolute path is stored.
						if ((argIndex + 1 < args.length) && !args[argIndex + 1].startsWith("-")) {
							String dirVal = args[argIndex + 1];
							if (dirVal == null || dirVal.equals("")) {
								System.out.println("Invalid value for custom log directory");
								exit(ERROR);
							}
							
							Path custDir = WrapperFactory.getNioServiceWrapper().getPath(dirVal);
							if (Files.isDirectory(custDir) && Files.isWritable(custDir)) {
								OPatchEnv.setCustomLogDir(custDir.toAbsolutePath().toString());
								customLogFlag = true;
							} else {
								System.out.println("Input custom log directory \"" + dirVal
										+ "\" does not exists or not a valid directory.");
								exit(ERROR);
							}
						
						}
						else {
							System.out.println("No value provided for custom Log Directory.");
							exit(ERROR);
						}
					}
					
					if (args[argIndex].equalsIgnoreCase("-disablelog")) {
						OPatchEnv.setDisableLog(true);
					}
									
				}				
			}
			
			//check the env variable for customlogdir
			if(OPatchEnv.getCustomLogDir() == "") {
				// When no custom log directory is set yet, CUSTOM_LOG_DIR from the environment is
				// tried under the same writable-directory rule.
				String cusLogLoc = System.getenv("CUSTOM_LOG_DIR");
				if(cusLogLoc != null && !cusLogLoc.equals("")) {
					Path custDir = WrapperFactory.getNioServiceWrapper().getPath(cusLogLoc);
					if (Files.isDirectory(custDir) && Files.isWritable(custDir)) {
						OPatchEnv.setCustomLogDir(custDir.toAbsolutePath().toString());
					} else {
						System.out.println("The custom log dir"+ cusLogLoc + "doesn't exist or isn't a writable dirctory.");
						exit(ERROR);
					}		
				}		
			}

			// Each failed prerequisite prints all of its detail lines and then exits.
			PrereqResult resObj = PrereqAPI.checkJDKCompatibleOUI(oracleHomePath);

			if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED ) {
				Vector resDetails = resObj.getResultDetails();

				for (int i = 0; i < resDetails.size(); i++) {
					System.out.println((String)resDetails.get(i));
				}
				exit(ERROR);

			}

			//set environment
			setupEnvironment(oracleHomePath);

			/**
			* Root Check
			*/
			try {
				// A root user, or any failure to find out whether the user is root, ends the run
				// with exit code 255.
				boolean isRoot = OUIReplacer.isRootAccess(oracleHomePath);
				if(isRoot) {
					System.out.println("The user is root. OPatch cannot continue if the user is root.");
					exit(255);
				}
			} catch(Exception e) {
				OLogger.println("Could not check if user is root. " + e.getMessage());
				OLogger.printStackTrace(e);
				exit(255);
			}
			
			OPatchEnv.setOriginalCommand(originalCmd);
			
			PrereqResult result = PrereqAPI.isOHPathOK(oracleHomePath);
			if (result.getResult() == PrereqResult.ExecuteStatus.FAILED ) {
				Vector resDetails = result.getResultDetails();
				for (int i=0; i< resDetails.size(); i++) {
					System.out.println(resDetails.get(i).toString());
				}
				exit(ERROR);
			}
		
			PrereqResult result2 = PrereqAPI.checkIfSupportCasDirectlyPatching(oracleHomePath);
			if (result2.getResult() ==PrereqResult.ExecuteStatus.FAILED ) {
				Vector resDetails = result2.getResultDetails();
				for (int i=0; i< resDetails.size(); i++) {
					System.out.println(resDetails.get(i).toString());
				}
				exit(ERROR);			
			}
			
					
			if(!OPatchEnv.isObrepo()) {
					// The OUI version check is skipped for obrepo; on failure it exits with
					// OUI_VERSION_NOTAPPLICABLE_ERROR (19).
					result = PrereqAPI.isOUIVersionApplicableForOPatch(opatch.retrieveOPatchVersion(), oracleHomePath);
					if(result.getResult()==PrereqResult.ExecuteStatus.FAILED)
					{
						Vector resDetails = result.getResultDetails();
						for(int i=0; i< resDetails.size(); i++)
						{
							System.out.println((String)resDetails.get(i));
						}
						exit(OUI_VERSION_NOTAPPLICABLE_ERROR);
					}
			}
							OPatchSessionHelper.updateHistoryFile(oracleHomePath, args);
		}

				// The version banner is printed for every command except lspatches.
				if(!commandName.equals("lspatches")) {
			OLogger.printlnres("OUI-67089",new Object[]{INIT.getVersion(),
				OLogger.getString("OUI-67213", new Object[]{StringResource.COPY_RIGHT_YEAR})});
		}

		// Step 0. Initialize the OLogger
		if(!OPatchEnv.isLogDisabled()) {
			try {
					// Logger setup is called by method name through OPatchACL; a failure is
					// ignored, so the command still runs.
					OPatchACL.invokeOLogger(INIT, "initJavaLogger",
							new Object[]{oracleHomePath, "INFO", "INFO"});
			} catch(Exception e) { /* no-op */ }
		}

		// Step 1. Parse and create the session
		try{

			// Step 2. Process the command arguments
			if(args.length < 1)
			{
				// With no arguments, console output is enabled, the error is logged and the help
				// session runs instead of a command.
				try {
					OPatchACL.invokeOLogger(INIT, "enableConsoleOutput", null);
				} catch (Exception e) { /* no-op */ }
				OLogger.error("OUI-67014", new Object[]{"No command specified."});
				INIT.process();
				return;
			}
			else
			{
				String tempOracleHome = "";
				// Parsing can return a null session, or flag syntax or argument errors on
				// OPatchEnv instead of throwing; those cases are checked after this block.
				isession = CmdLineParser.parse(args);
			}
		}catch(OnlinePatchException e) {
			// An online patch failure puts the state manager back in a non-change state and
			// records the exception's error code before rethrowing.
			OPatchStateManagerFactory.getInstance().returnToNonChangeState();
			OLogger.println(e.getMessage());
			OPatchEnv.setOpatchExitCode(OnlinePatchException.getErrorCode());
			throw e;
		}catch(RuntimeException e){

			// rethrow obrepo errors unchanged
			if(e.getMessage().contains(OLogger.getString("OUI-68011"))) {
				throw e;
			}
			OLogger.error("OUI-67014", new Object[]{e.getMessage()});
			String sessionName = OPatchSession.getSessionNameString(args[0]);
			StringBuffer sessionStr = new StringBuffer(" "+sessionName);
			// For example, "apply" in a BEA home with auto mode or an FMW domain name gives the
			// hint "opatch apply-fmw -help".
			if(OPatchEnv.isBeaHome() && (sessionName.equals("apply") || sessionName.equals("rollback"))){
				if(OPatchEnv.getisAuto() || OPatchEnv.getFMWDomainName() != null) {
					sessionStr.append("-fmw");
				}
			}
			boolean isObrepo = Boolean.parseBoolean(System.getProperties().getProperty("OPatch.OBREPO"));
			String scriptName = isObrepo ? "obrepo" : "opatch";
			OLogger.log(OLogger.INFO, "Please use the option \'"+ scriptName + sessionStr.toString() + " -help\' to get correct syntax");

			// In SDK mode, re-enable console output and rethrow.
			if(OPatchEnv.isOPatchSDKMode()) {
				try {
					OPatchACL.invokeOLogger(INIT, "enableConsoleOutput", null);
				} catch(Exception ee) {

				}
				throw e;
			}
		}
		// Outside SDK mode, a parse RuntimeException was only logged and execution reaches these
		// checks. A syntax error logs a usage hint, such as "opatch apply -fmw  -help" in the FMW
		// case, sets exit code 2 for lspatches, and ends process with
		// UnsupportedOperationException.
		if(OPatchEnv.isSyntaxError()) {

			OLogger.error("OUI-67014", new Object[]{OPatchEnv.getSyntaxErrorMsg()});

			// logs usages of associated session
			String sessionName = OPatchSession.getSessionNameString(args[0]);
			StringBuffer sessionStr = new StringBuffer(" "+sessionName);

			if(sessionName.equals("apply") || sessionName.equals("rollback")) {
				if(OPatchEnv.getisAuto() || OPatchEnv.getFMWDomainName() != null) {
					sessionStr.append(" ");
					sessionStr.append("-fmw");
					sessionStr.append(" ");
				}
			}
			if(sessionName.equals("lspatches")) {
				OPatchEnv.setOpatchExitCode(2);
			}

			boolean isObrepo = Boolean.parseBoolean(System.getProperties().getProperty("OPatch.OBREPO"));
			if(sessionName.equals("lspatches") && !isObrepo) {
					OPatchEnv.setOpatchExitCode(2);
			}

			String scriptName = isObrepo ? "obrepo" : "opatch";
			OLogger.log(OLogger.INFO, "Please use the option \'"+ scriptName + sessionStr.toString() + " -help\' to get correct syntax");

			// In SDK mode, re-enable console output.
			if(OPatchEnv.isOPatchSDKMode()) {
				try {
					OPatchACL.invokeOLogger(INIT, "enableConsoleOutput", null);
				} catch(IllegalAccessException e2) { }
			}
			throw new UnsupportedOperationException(OLogger.getString("OUI-67014", new Object[]{OPatchEnv.getSyntaxErrorMsg()}));
        }
		// Argument errors end process the same way, but with a generic hint.
		if( OPatchEnv.isArgumentError()) {
			OLogger.error("OUI-67135", new Object[]{OPatchEnv.getArgumentErrorMsg()});
			OLogger.log(OLogger.INFO, "Please check the arguments and try again.");
			if(OPatchEnv.isOPatchSDKMode()) {
				try {
					OPatchACL.invokeOLogger(INIT, "enableConsoleOutput", null);
			  } catch(IllegalAccessException e3) { }
			}
			throw new UnsupportedOperationException(OLogger.getString("OUI-67135", new Object[]{OPatchEnv.getArgumentErrorMsg()}));
		}

		// When the parser returns no session, the help session runs instead.
		if(isession == null) {
			INIT.process();
			return;
		}

		//for OOP. Save the current args for re-lancher this opatch.
		OPatchOOPHelper.setArgs(args);
		// A restarted run updates its class path and waits two seconds before going on.
		if(OPatchEnv.isRestarted()) {
			OPatchOOPHelper.updateClassPath();
			Thread.sleep(2000);
		}

		//output the log message from loading CAS class dynamically
		OPatchEnv.printCASDynamicLoadingToLog(opatchCASLoader.getDebugMsg(), false);

		// check if CUP is running
		OPatchEnv.checkAndSetCupFlag(oracleHomePath);
		
		// check for DB version prior to 19
		boolean pre19Db = false;
		String ouiversion = OUIVersion.getOUIVersion();
		
		// Any OUI version string containing 11.2 or 12.1 counts as a pre-19 database, and all-node
		// mode then aborts with a RuntimeException.
		if (ouiversion != null && (ouiversion.contains("11.2") || ouiversion.contains("12.1"))) {
			pre19Db = true;
		}
		
		if (OPatchEnv.isAllNode() && pre19Db) {
			String errorMsg = "Error: Remote patching is not supported for DB version older than 19";
			System.out.println(errorMsg);
			throw new RuntimeException(errorMsg);
		}
		
		// OUI-based sessions run through OPatchSession.process with the raw arguments. Other
		// sessions print the header where OUI_BASED is supported and then process the home
		// themselves.
		if(isession.isOUIBased()) {
			try {
				OPatchSession.process(isession, args);
			}
			catch(InvocationTargetException e) {
				System.out.println(INVOCATION_EXCEPTION + e.getMessage());
				throw e;
			}
			catch(IllegalAccessException e) {
				System.out.println(ILLEGAL_ACCESS + e.getMessage());
				throw e;
			}
			catch(IllegalArgumentException e) {
				System.out.println(ILLEGAL_ARGUMENT + e.getMessage());
				throw e;
			}
		}
		else {
			if(OPS.INSTANCE.getSupportServices().isSupport(Feature.OUI_BASED)){
				OPatchEnv.printOPatchHeader();
			}
			isession.process(oracleHomePath);
		}

		/** Restore memento to the oracle home after a commit command in the CAS repo flow, unless reporting **/
		if(PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) && !OPatchEnv.isReport() && OPatchEnv.COMMIT_ABORT_WRAPPER.isCommitCommand()){
			RepoFileSystemEnv.restoreMementoToOH(oracleHomePath);
		}
	}


	public static void main(String[] args)
	{
		int exitCode = OK;
		OPatch opatch = new OPatch();
		try
		{
			process(args);
		}
		catch(Throwable t)
		{
			OPatchRestartException re = null;
			// If a restart exception sits anywhere in the cause chain, OPatch is relaunched with
			// its temporary homes and the same arguments. The recorded code is reset to OK, and an
			// IOException from the launch makes the exit code 255.
			if ((re = OPatchOOPHelper.getOPatchRestartExceptionFromCauseChain(t)) != null) {
				try {
					String logMsg = "Lanching oop,opatch invoked by " + re.getTempOpatchHome();
					OLogger.printlnOnLog(OLogger.INFO, logMsg);
					OPatchOOPHelper.invokeOPatch(re.getTempOracleHome(), re.getTempOpatchHome(), re.getTempJavaHome(), Arrays.asList(args));

				} catch(IOException e) {
					e.printStackTrace();
					exitCode = 255;
				}

				OPatchEnv.setOpatchExitCode(OK);
			}
			else {
				try{
					OLogger.printStackTrace(t);
					// The failure's message reaches the console (the trace stays in the log),
					// unless it was printed already or debug printed the whole trace.
					String msg = null;
					// The message comes from the first throwable in the chain that has one; a
					// message-less wrapper around a cause with a message prints the cause's
					// message.
					for (Throwable c = t; c != null && msg == null; c = c.getCause())
						msg = c.getMessage();
					if (msg != null && !OLogger.isDebug() && !(t instanceof OnlinePatchException)
							&& !OLogger.isErrorShown(msg))
						OLogger.printlnOnConsole(msg);
				}catch(Throwable tlog){
					t.printStackTrace();
				}

								// The recorded exit code is used, but a failure never exits with
								// OK: a recorded 0 becomes 255.
								exitCode = OPatchEnv.getOpatchExitCode();
				if(exitCode == OK) {
					exitCode = 255;
				}
			}
		}

		// After a normal return or a relaunch, the exit code recorded on OPatchEnv decides the
		// result.
		if(exitCode == OK) {
			exitCode = OPatchEnv.getOpatchExitCode();
		}

		// A recommended action is shown only for a failing code, a state order other than 0 and an
		// exit the user did not ask for; an empty lookup prints nothing.
		if(exitCode != OK && OPatchStateManagerFactory.getInstance().getCurrentState().getStateOrder() != 0 && OPatchEnv.isExitWithUserReq()==false)
		{
						if(opatch.getRecommendAction(exitCode).equals(""))
			{
				//take no action
			}
			else
			{
				StringBuffer recommendBuff = new StringBuffer("\nRecommended actions: ");
				recommendBuff.append(opatch.getRecommendAction(exitCode));
				OLogger.println(recommendBuff.toString());
			}
		}
		try{
			// The log is closed through OPatchACL; an access failure is ignored so the exit still
			// happens.
			OPatchACL.invokeOLogger(opatch, "closeLogFile", null);
		} catch(IllegalAccessException e4) {
					}
		exit(exitCode);
	}

	/**
	 * Records the code on the commit/abort wrapper before System.exit, which does not return.
	 */
	public static void exit(int exitCode)
	{
		OPatchEnv.COMMIT_ABORT_WRAPPER.setExitCode(exitCode);
		System.exit(exitCode);
	}

	/**
	 * OHList holds the whole comma-separated -oh value and isOHList marks that such a list was
	 * given; only process sets them.
	 */
	static String OHList;
	static boolean isOHList;

	static {
		OHList = "";
		isOHList = false;
	}


}
