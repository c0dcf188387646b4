package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.ResourceBundle;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Process-wide static state for one OPatch run: home and inventory locations, property sources,
 * the exit code and the values shown in the header.
 */
public class OPatchEnv
{
    // remember these in case they are not set as properties you get later.
    protected static String hOracleHome = "";
    protected static String hCentralInv = "";
    protected static String hOPatchVer = "";
    protected static String hOUIVer = "";
    protected static String hOUILoc = "";
    protected static String hLogLoc = "";

    // command line information
    private static boolean isBeaHome = false;
    private static String configFile = null;
    private static String propertyFile = null;
    private static String fileLocation = null;
    private static Properties opatchProperties = null;
    private static int opatchExitCode = 0;
    private static boolean saHome = false;

    private static boolean javaLog = false;

    /*
     * Environment dump.
     *
     * -- format --
     *
     * Environment:
     *   <dumped env var_name = env var_value>
     */
    protected static void dumpEnvironmentVariables()
    {
        // Unset properties are appended as the text "null", so the dump always lists every key in
        // the same order.
        Properties prop  = System.getProperties();
        if (prop != null)
        {
            String oh        = (String)prop.getProperty("OPatch.ORACLE_HOME");
            String invPtrLoc = (String)prop.getProperty("oracle.installer.invPtrLoc");
            String loc       = (String)prop.getProperty("oracle.installer.oui_loc");
            String libLoc    = (String)prop.getProperty("oracle.installer.library_loc");
            String startup   = (String)prop.getProperty("oracle.installer.startup_location");
            String id        = (String)prop.getProperty("OPatch.PLATFORM_ID");
            String os        = (String)prop.getProperty("os.name");
            String noFuser   = (String)prop.getProperty("OPatch.NO_FUSER");
            String skipVerify= (String)prop.getProperty("OPatch.SKIP_VERIFY");
            String skipVerifySpace= (String)prop.getProperty("OPatch.SKIP_VERIFY_SPACE");
            String clusterAble=(String)prop.getProperty("oracle.installer.clusterEnabled");
            String tracingEnabled = (String)prop.getProperty("TRACING.ENABLED");
            String tracingLevel   = (String)prop.getProperty("TRACING.LEVEL");
            String debug     = (String)prop.getProperty("OPatch.DEBUG");
            String mwHome    = (String)prop.getProperty("OPatch.MW_HOME"); // Get the middleware home from the system properties.
            String wlHome    = (String)prop.getProperty("OPatch.WL_HOME");
            String mwCommonHome   = (String)prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");

            StringBuffer buff = new StringBuffer("Environment:\n");
            String h = "   ";
            buff.append(h);buff.append("OPatch.ORACLE_HOME");                buff.append("=");buff.append(oh);             buff.append("\n");
            buff.append(h);buff.append("oracle.installer.invPtrLoc");        buff.append("=");buff.append(invPtrLoc);      buff.append("\n");
            buff.append(h);buff.append("oracle.installer.oui_loc");          buff.append("=");buff.append(loc);            buff.append("\n");
            buff.append(h);buff.append("oracle.installer.library_loc");      buff.append("=");buff.append(libLoc);         buff.append("\n");
            buff.append(h);buff.append("oracle.installer.startup_location"); buff.append("=");buff.append(startup);        buff.append("\n");
            buff.append(h);buff.append("OPatch.PLATFORM_ID");                buff.append("=");buff.append(id);             buff.append("\n");
            buff.append(h);buff.append("os.name");                           buff.append("=");buff.append(os);             buff.append("\n");
            buff.append(h);buff.append("OPatch.NO_FUSER");                   buff.append("=");buff.append(noFuser);        buff.append("\n");
            buff.append(h);buff.append("OPatch.SKIP_VERIFY");                buff.append("=");buff.append(skipVerify);     buff.append("\n");
            buff.append(h);buff.append("OPatch.SKIP_VERIFY_SPACE");buff.append("="); buff.append(skipVerifySpace);buff.append("\n");
            buff.append(h);buff.append("oracle.installer.clusterEnabled");   buff.append("=");buff.append(clusterAble);    buff.append("\n");
            buff.append(h);buff.append("TRACING.ENABLED");                   buff.append("=");buff.append(tracingEnabled);      buff.append("\n");
            buff.append(h);buff.append("TRACING.LEVEL");                     buff.append("=");buff.append(tracingLevel);        buff.append("\n");
            buff.append(h);buff.append("OPatch.DEBUG");                      buff.append("=");buff.append(debug);          buff.append("\n");
            buff.append(h);buff.append("OPATCH_VERSION");    buff.append("=");buff.append(OPatchSession.getVersion());       buff.append("\n");
            buff.append(h);buff.append("Bundled OPatch Property File");       buff.append("=");buff.append("properties"); buff.append("\n");
            // This is a fixed literal, not read from any property.
            buff.append(h);buff.append("Minimum OUI version: ");                        buff.append("10.2"); buff.append("\n");
            buff.append(h);buff.append("OPatch.PATH");          buff.append("=");
                buff.append(opatchProperties.getProperty("OPatch.PATH"));       buff.append("\n");
            buff.append(h);buff.append("OPatch.MW_HOME");     buff.append("=");buff.append(mwHome);         buff.append("\n");
            buff.append(h);buff.append("OPatch.WL_HOME");      buff.append("=");buff.append(wlHome);         buff.append("\n");
            buff.append(h);buff.append("OPatch.COMMON_COMPONENTS_HOME");buff.append("="); buff.append(mwCommonHome);
            buff.append("\n\n");

            boolean isDebug = false;

            try {
                // Any result whose text is not "true" leaves debug off, and an access failure does
                // the same.
                isDebug = Boolean.valueOf(OPatchACL.invokeOLogger(new OPatchEnv(), "isDebug", null).toString()).booleanValue();
            } catch(IllegalAccessException iae) {
                // ignored; debug output stays off.
            }

            if (isDebug) // debug mode: print the dump, otherwise log it at FINE.
                OLogger.println(buff.toString());
            else
                OLogger.log(OLogger.FINE,buff.toString());
        }
    }

    /**
     * Returns false only for a "prereq" session whose option is checkApplicableProduct, in any
     * letter case. Then inventory problems in the header are logged instead of thrown.
     */
    private static boolean checkNeededHeaderValidation()
    {
        String sessionType = getSessionType();
        String prereqOption = "";

        if(sessionType != null && sessionType.equals("prereq"))
        {
            prereqOption = getPrereqOption().toLowerCase();

            if(prereqOption != null && prereqOption.equals("checkapplicableproduct"))
                return false;
        }

        return true;
    } 


    // Print header
    public static void printOPatchHeader()
      throws RuntimeException
    {
        String oracleHomePath = getOracleHome();
        String patchUID       = getLogFileNameAndLocation(oracleHomePath);
        String opatchVer      = OPatchSession.getVersion();
        String ouiLoc         = getOUILocation();

        boolean needValidation = checkNeededHeaderValidation();

        // The history path ends with a newline because it is logged as a full line below.
        String historyLoc     = getLogFileLocationName(oracleHomePath) + File.separator + "opatch_history.txt" + "\n";
        String customLogDir   = getCustomLogDir();

        // A non-empty custom log directory replaces both the history file and the log file
        // location derived from the Oracle home.
        if(customLogDir != null && !customLogDir.equals("")) {
            historyLoc = getLogFileLocationName(customLogDir) +
                File.separator + "opatch_history.txt" + "\n";
            patchUID = getLogFileNameAndLocation(customLogDir);
        }


        // These are cached before the environment dump and before any exception below, so later
        // readers see the values even if the header fails.
        hOracleHome = oracleHomePath;
        hOPatchVer  = opatchVer;
        hLogLoc     = patchUID;
        hOUILoc     = ouiLoc;

        // first dump the environment variables.
        dumpEnvironmentVariables();

        OiiiVersion ver = null;

        try {
            // Any failure, including a missing bundle or a bad version string, is caught, and the
            // version is shown as "n/a".
            ResourceBundle oResBundle = ResourceBundle.getBundle("OUIVersion");
            ver = new OiiiVersion(oResBundle.getString("INSTALLER_VERSION"));
        } catch(Throwable t) {
            OLogger.printlnOnLog("Exception occured while getting the OUI version.");
        }
 
        // oui version
        String ouiVer = (ver != null) ? ver.getVerString() : "n/a";

        hOUIVer       = ouiVer;

        String oraInstLoc     = getInvPtrLoc();
        boolean areWeInPain   = false;

        String centralInvLoc = "";
        StringBuffer centralInvDisplay = null;

        // An inventory pointer location given by the user that resolves to "" is fatal when
        // validation is needed, before any other inventory check.
        if(isInvPtrLocSpecified() && oraInstLoc.equals(""))
        {
            String userSupply = getUserSpecifiedInvPtrLoc();
            String error = OLogger.getString("OUI-67106", new Object[] { userSupply });

            if(needValidation) {
                OLogger.error("OUI-67106", new Object [] { userSupply });
                throw new RuntimeException(error);
            } else
                OLogger.printlnOnLog(OLogger.INFO, error);
        }

        // On non-Windows an absent pointer file marks the inventory as missing. The log file is
        // then shown as "n/a" only when validation is needed.
        if (!isWindows() && (oraInstLoc == null || oraInstLoc.equals("")))
        {
            // on Unix platform if there's no oraInst.loc then
            // if the user hasn't given -invPtrLoc sa dir, then it's an
            // error if it's a central inventory patch.
            areWeInPain = true;
            centralInvDisplay = new StringBuffer("n/a");

            if(needValidation == true)
                patchUID   = "n/a";
        }
        else
        {
            centralInvLoc = getCentralInvLoc();
            centralInvDisplay = new StringBuffer(centralInvLoc);
            // A central inventory location reported as "n/a" counts as missing in the same way as
            // an absent pointer file.
            if (centralInvLoc.equals("n/a"))
                areWeInPain = true;
        }
        hCentralInv = centralInvDisplay.toString();


        String mwHome     = "n/a";
        if(isBeaHome()) {
          mwHome          = getMiddlewareHome();
          // The home is shown absolute and normalized, for example "/u01/mw/../mw" becomes
          // "/u01/mw". If that fails, the raw value is kept.
          Path mwHomeDir  = WrapperFactory.getNioServiceWrapper().getPath(mwHome);

          try {
              mwHome = mwHomeDir.toAbsolutePath().normalize().toString();
          }
          catch(Exception e) {
              // ignore.
          }
        }

        // Disabled logging replaces every log location chosen above.
        if(isLogDisabled())
            patchUID = "null (since log is disabled.)";

        // The log message also carries the OUI location, which the console message leaves out.
        OLogger.justlog(OLogger.INFO, OLogger.getString("OUI-67077", new Object [] {
            oracleHomePath, centralInvDisplay.toString(), oraInstLoc, opatchVer, ouiVer, ouiLoc, patchUID}));

        // always print to screen.
        OLogger.printlnOnConsole(OLogger.getString("OUI-67918", new Object [] {
                        oracleHomePath, centralInvDisplay.toString(), oraInstLoc, opatchVer, ouiVer, patchUID}));

        // print out the patch history file location.
        OLogger.printlnOnLog("Patch history file: "+ historyLoc);

        // print out the middleware home if one was detected
        if(!mwHome.equals("n/a")){
            OLogger.println("");
            OLogger.println("OPatch detects the Middleware Home as \"" + mwHome + "\"\n");
        }

        // when central inventory information is missing.
        if(areWeInPain)
        {
            // This is raised only after the header and Middleware Home have been printed, so the
            // user still sees what was detected.
            String msg = OLogger.getString("OUI-67104");
            if(needValidation) {
                OLogger.error("OUI-67104");
                throw new RuntimeException(msg);
            } else
                OLogger.printlnOnLog(OLogger.INFO, msg);
        }

        return;
    }


    /*
     * OPatchException exit code  -> Opatch Exception gets printed out by Installer and
     *                               somebody still has to set opatch exit code to non-zero.
     *                               This method is for that purpose.
     */
    public static int getOpatchExitCode()
    {
        // With Java logging on and the state manager past state order 0, the current state's error
        // code takes precedence over the stored code.
        return (javaLog &&
                OPatchStateManagerFactory.getInstance().getCurrentState().getStateOrder() != 0) ?
                        OPatchStateManagerFactory.getInstance().getCurrentState().getCurrentErrorCode() :
                            			opatchExitCode;
    }

    public static void setOpatchExitCode(int opatchExitCode)
    {
        // The argument is kept only while the state order is 0. After that, the state's current
        // error code overwrites it.
        if (OPatchStateManagerFactory.getInstance().getCurrentState().getStateOrder() == 0) {
            OPatchEnv.opatchExitCode = opatchExitCode;
        } else {
            OPatchEnv.opatchExitCode =
                OPatchStateManagerFactory.getInstance().getCurrentState().getCurrentErrorCode();
        }
    }

    public static String getConfigFile()
    {
        return configFile;
    }

    protected static void setConfigFile(String configFile)
    {
        OPatchEnv.configFile = configFile;
    }

    protected static String getPropertyFile()
    {
        return propertyFile;
    }

    protected static void setPropertyFile(String propertyFile)
    {
        OPatchEnv.propertyFile = propertyFile;
    }


    public static String getFileLoc()
    {
        return fileLocation;
    }

    protected static void setFileLoc(String f)
    {
        fileLocation = f;
    }

    public static Properties getOPatchProperties() { return opatchProperties; }

    protected static void setOPatchProperties(Properties opatchProperty)
    {
        opatchProperties = opatchProperty;
    }

    protected static void setStandAloneHome(boolean homeType)
    {
        saHome = homeType;
    }

    public static String getPatchUnzipLocation()
    {
        // The result is the patch storage directory plus "patch_unzip", for example
        // "<storage>/patch_unzip".
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(getOracleHome()));
        buff.append(File.separator);
        buff.append("patch_unzip");

        return buff.toString();
    }

    public static String getSessionProperties(String oracleHomePath)
    {
        // The session file sits in the patch storage directory of the given home, not necessarily
        // the current one.
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(oracleHomePath));
        buff.append(File.separator);
        buff.append("LatestOPatchSession.properties");

        return buff.toString();
    }

    public static boolean getOhWritePermission()
    {
        Path ohPathFile       = WrapperFactory.getNioServiceWrapper().getPath(getOracleHome());
        return Files.isWritable(ohPathFile);
    }

    public static boolean getLogWritePermission()
    {
        StringBuffer logFileLoc = new StringBuffer(getOracleHome());
        logFileLoc.append(File.separator);
        logFileLoc.append(StringResource.CENTRAL_LOG_DIR);

        Path logLocFile       = WrapperFactory.getNioServiceWrapper().getPath(logFileLoc.toString());
        return Files.isWritable(logLocFile);
    }

    public static boolean getPatchStorageWritePermission()
    {
        String oh = getOracleHome();
        String patchStorageDirPath = getPatchStorageDirectoryPath(oh);
        Path patchStorage       = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDirPath);
        // A storage directory that does not exist yet would be created under the Oracle home, so
        // the home's writability decides.
        boolean dirExist        = Files.exists(patchStorage);
        if(!dirExist)
          return getOhWritePermission();

        return (Files.isReadable(patchStorage) && Files.isWritable(patchStorage));
    }

    public static boolean canOhWriteLog()
    {
        String customLogDir = getCustomLogDir();
        // A non-empty custom log directory is accepted without checking that it is writable.
        if((customLogDir != null && !customLogDir.equals("")) || getLogWritePermission())
            return true;

        return false;
    }

    protected static void createRestoreFile(String oracleHomePath, String cookedPatchID)
    throws IOException
    {
        // Delegates with a null third argument.
        createRestoreFile(oracleHomePath, cookedPatchID, null);
    }


}
