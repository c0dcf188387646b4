package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

public class OPatchEnv {
    /**
     * Milliseconds spent blocked in waitForUserInput, summed over all prompts.
     */
    private static long totalTimeSpentOnUserInput               = 0;

    private static boolean isBeaHome                = false;
    private static boolean isDesiredHome            = false;
    private static boolean isCleanupCmdLine         = false;
    private static boolean minDowntime              = false;
    private static boolean allNode                  = false;
    private static boolean user_allNode                  = false;

    private static boolean nolink                = false;       // Relink Binaries by default
    private static boolean nopatchgen            = false;
    private static boolean isReboot                  = false;
    private static boolean restarted                 = false;

    private static boolean syntaxError = false;
    private static String syntaxErrorMsg;
    private static boolean argError = false;
    private static String argErrorMsg;

    private static String utilOption;
    private static String prereqOption;

    private static String beaHome;
    private static String profileMask;
    private static String bsuOutput;
    private static ArrayList wlsPrereqOneOffsList              = null;

    /**
     * Appended to the logged answer when promptUserSelections picks the last choice without
     * reading input.
     */
    private static final String autoAns  = " (auto-answered by -force, -silent)";

    private static boolean dbError = false;

    private static String subsetSIDInfo;
    /**
     * Set once any proceedWithOperation answer is N or Q, and never cleared in this class.
     */
    private static boolean exitWithUserReq = false;

    /**
     * Asks the yes/no question built from buff through OUI-67057. In silent mode silentResult is
     * taken as the answer, and only Y or N is accepted, never Q.
     */
    private static boolean proceedWithOperation(StringBuffer buff, boolean silentResult)
    {
        boolean result = false;
        String str = OLogger.getString("OUI-67057",new Object[]{buff.toString(),"[y|n]"});
        OLogger.println(str);
        if (isSilent()) {
            result = silentResult;
            String autoAns = result? "Y (auto-answered by -silent)" : "N (auto-answered by -silent)";
            OLogger.println(autoAns);
        }
        else {
            result = waitForUserYesNo();
        }
        if (result) {
            buff = new StringBuffer("User Responded with: Y");
            OLogger.log(OLogger.INFO, buff.toString());
        }
        else {
            buff = new StringBuffer("User Responded with: N");
            OLogger.log(OLogger.INFO, buff.toString());
        }

        // Latched: once any prompt is answered N, exitWithUserReq stays true, and a later Y does
        // not reset it.
        if(exitWithUserReq == false){
            exitWithUserReq = ( result)? false : true;
        }

        return result;
    }
    /**
     * Prints question exactly as given. A false result sets the same exitWithUserReq latch as the
     * other variant.
     */
    private static boolean proceedWithOperation(String question, boolean silentResult)
    {
        boolean result = false;
        StringBuffer buff = null;
        OLogger.println(question);
        if (isSilent()) {
            result = silentResult;
            String autoAns = result? "Y (auto-answered by -silent)" : "N (auto-answered by -silent)";
            OLogger.println(autoAns);
        }
        else if (isInteractive()) {
            result = waitForUserYesQuit();
        }
        else {
            result = waitForUserYesNo();
        }

        if (result) {
            buff = new StringBuffer("User Responded with: Y");
            OLogger.log(OLogger.INFO, buff.toString());
        }
        else {
            if(isInteractive())
            {
                buff = new StringBuffer("User Responded with: Q");
                OLogger.log(OLogger.INFO, buff.toString());
            }
            else
            {
                buff = new StringBuffer("User Responded with: N");
                OLogger.log(OLogger.INFO, buff.toString());
            }
        }

        if(exitWithUserReq == false){
            exitWithUserReq = (result)? false : true;
        }

        return result;
    }

    /**
     * wait for user input from the console. The method does not terminate until a
     * CR is entered.
     *
     * @return String -- The input from the user
     */
    protected static String waitForUserInput()
    {
        String result = "";
        // Silent mode never touches System.in and returns "". The Y/N and Y/Q loops below would
        // therefore never end in silent mode, which is why the proceedWithOperation methods check
        // isSilent first.
        if (isSilent()) {
            return  result;
        }
        StringBuffer ts = null;
        BufferedReader stdin = new BufferedReader (new InputStreamReader (System.in));
        try {
            ts = new StringBuffer("Start to wait for user-input at ");
            OLogger.logTime(ts);
            // Only the blocking readLine is timed, and the elapsed milliseconds are added to
            // totalTimeSpentOnUserInput.
            long then = System.currentTimeMillis();
            result = stdin.readLine();
            long now = System.currentTimeMillis();
            ts = new StringBuffer("Finish waiting for user-input at ");
            OLogger.logTime(ts);
            long elapsedTime = now - then;
            totalTimeSpentOnUserInput += elapsedTime;
        } catch (IOException e) {
            // On a read failure the error is logged and result stays "".
            OLogger.error("OUI-67016");
        }
        return result;
    }

    protected static boolean waitForUserYesNo() {
        while (true) {
            // Case and surrounding whitespace are ignored, and any other answer reprompts.
            String result = (OPatchEnv.waitForUserInput()).toUpperCase().trim();
            if ((result.equals("Y")) || (result.equals("YES"))) {
                return true;
            }
            else if ((result.equals("N")) || (result.equals("NO"))) {
                break;
            }
            OLogger.println("Could not recognize input. Please re-enter.");
        }
        return false;
    }

    protected static boolean waitForUserYesQuit() {
        String result = "";
        while(true) {
            result = (OPatchEnv.waitForUserInput()).toUpperCase().trim();
            if ((result.equals("Y")) || (result.equals("YES"))) {
                return true;
            }
            else if ((result.equals("Q")) || (result.equals("QUIT"))) {
                break;
            }
            OLogger.println("Could not recognize input. Please re-enter.");
        }
        return false;
    }

    /**
     * Any line, including an empty one, counts as Enter, so this always returns true.
     */
    protected static boolean waitForUserEnter() {
        OPatchEnv.waitForUserInput();
        return true;
    }

   public static boolean isSqlDBError(){
       return dbError;
   }

   public static void setSqlDBError(boolean in){
       dbError = in;
   }

   public static String getSIDSubsetValue(){
       return subsetSIDInfo;
   }

   public static void setSIDSubsetValue(String in){
       StringBuffer buff = new StringBuffer();
       // An empty value resets the stored text. Any other value is appended after two spaces, so a
       // stored "A" plus "B" gives "A  B".
       if(in.equals("")){
           subsetSIDInfo = in;
       }
       else{
           buff.append(subsetSIDInfo);
           buff.append("  ");
           buff.append(in);
           subsetSIDInfo = buff.toString();
       }
   }


    /**
     * Lists product/version pairs as numbered choices plus one extra last choice, and records the
     * user's pick. Returns false on invalid input or when the extra choice is declined.
     */
    protected static boolean promptUserSelections(ArrayList product, ArrayList version,
        String oracleHomePath) throws RuntimeException
    {
        String input = "";
        int intInput = -1;
        String msg = "";
        StringBuffer buff = new StringBuffer("OPatchEnv::promptUserSelections called");
        OLogger.debug(buff);
        msg = OLogger.getString("OUI-67238");
        OLogger.println(msg);
        OLogger.println("\nChoice\t\t\t\tProduct\t\t\t\tVersion");
        OLogger.println("------\t\t\t\t-------\t\t\t\t-------");
        int i = 0;
        int choiceSize = 6;
        int productSize = 7;
        for (i = 0; i < product.size(); i++) {
            int newLengthC = 0;
            int newLengthP = 0;
            String p = (String) product.get(i);
            // version is read by the same index, so it must hold at least as many entries as
            // product.
            String v = (String) version.get(i);
            String choice = (new Integer(i + 1)).toString();

            int tabSize = 26;
            // Every branch pads the choice cell to exactly 32 characters: a choice of length L
            // gets 32 - L spaces, so "1" gets 31 and "10" gets 30. The product pad below works the
            // same way from 7 and 25.
            if (choice.length() < choiceSize) {
                newLengthC = choiceSize - choice.length() + tabSize;
            }
            else if (choice.length() > choiceSize) {
                newLengthC = (tabSize - (choice.length() - choiceSize));
            }
            else {
                newLengthC = tabSize;
            }

            tabSize = 25;
            // A product name longer than 32 characters gives a negative pad. getSpaceString prints
            // that as no spaces, so the version runs straight on after the name.
            if (p.length() < productSize) {
                newLengthP = productSize - p.length() + tabSize;
            }
            else if (p.length() > productSize) {
                newLengthP = (tabSize - (p.length() - productSize));
            }
            else {
                newLengthP = tabSize;
            }

            OLogger.println((i + 1) + getSpaceString(newLengthC) + p
                + getSpaceString(newLengthP) + v);
        }
        OLogger.println("");

        msg = OLogger.getString("OUI-67240");
        OLogger.println((i + 1) + ". " + msg);

        msg = OLogger.getString("OUI-67239", new Object[]{
            (new Integer(i + 1)).toString()});
        OLogger.println(msg);

        BufferedReader stdin = new BufferedReader(new
            InputStreamReader(System.in));
        try {
            buff = new StringBuffer("");
            // When shouldCreateProductByForceSilent() is false, the extra last choice is taken
            // without reading input, and the logged answer is tagged with autoAns. When only
            // shouldCreateProductBySilent() is false, the method throws with a message pointing at
            // <home>/product.xml instead of prompting.
            if (!Rules.shouldCreateProductByForceSilent()) {
                msg = OLogger.getString("OUI-67247");
                OLogger.log(OLogger.FINE, msg);
                intInput = i + 1;
                buff.append(autoAns);
            }
            else {
                if (!Rules.shouldCreateProductBySilent()) {
                    StringBuffer silentMsg = new StringBuffer(oracleHomePath);
                    silentMsg.append(File.separator);
                    silentMsg.append("product.xml");
                    msg = OLogger.getString("OUI-67234", new Object[]{silentMsg.toString()});
                    throw new RuntimeException(msg);
                }
                input = stdin.readLine();
                // parseInt does not trim. " 2", a blank line and end of input (null) all throw
                // NumberFormatException and end in the handler below, which returns false.
                intInput = Integer.parseInt(input);
            }

            OLogger.println("User Responded with: " + intInput + buff.toString());

            // Valid answers run from 1 to product.size() + 1. Anything else is reported and
            // returns false without reprompting.
            if ((intInput < 1) || (intInput > (i + 1))) {
                msg = OLogger.getString("OUI-67242");
                OLogger.println(msg);
                return false;
            }

            // The extra choice i+1 returns true after confirmation without calling
            // setSelectedProductVersion. A true result alone therefore does not mean a product was
            // selected.
            if (intInput == (i + 1)) {
                msg = OLogger.getString("OUI-67259", new Object[]{"[y|n]"});
                boolean result = OPatchEnv.proceedWithOperationDefaultYes(msg);

                if (result) {
                    msg = OLogger.getString("OUI-67249");
                    OLogger.println(msg);
                    return true;
                }
                else {
                    return false;
                }
            }

            String selProduct = (String) product.get(intInput - 1);
            String selVersion = (String) version.get(intInput - 1);

            buff = new StringBuffer("Selected product : ");
            buff.append(selProduct);
            buff.append("\nSelected version : ");
            buff.append(selVersion);
            OLogger.debug(buff);

            OPatchEnv.setSelectedProductVersion(selProduct, selVersion);
            return true;
        } catch (IOException e) {
            buff = new StringBuffer("Unable to parse the input given");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            // Read failures are rethrown unchecked, keeping the original exception as the cause.
            RuntimeException re = new RuntimeException(buff.toString(), e);
            throw re;
        } catch (NumberFormatException e) {
            OLogger.println("User Responded with: " + input);
            msg = OLogger.getString("OUI-67242");
            OLogger.println(msg);
            return false;
        }
    }

    /**
     * Zero or negative sizes give an empty string.
     */
    protected static String getSpaceString(int size)
    {
        StringBuffer buff = new StringBuffer("");
        for (int i = 0; i < size; i++) {
            buff.append(" ");
        }

        return buff.toString();
    }

    protected static boolean isSyntaxError()
    {
        return syntaxError;
    }

    protected static String getSyntaxErrorMsg()
    {
        return syntaxErrorMsg;
    }

    protected static boolean isArgumentError() {
        return argError;
    }

    protected static String getArgumentErrorMsg() {
        return argErrorMsg;
    }

    protected static void setSyntaxError(boolean syntaxError) {
        OPatchEnv.syntaxError = syntaxError;
    }

    protected static void setSyntaxErrorMsg(String msg) {
        OPatchEnv.syntaxErrorMsg = msg;
    }

    protected static void setSyntaxError(boolean syntaxError, String msg) {
        setSyntaxError(syntaxError);
        setSyntaxErrorMsg(msg);
    }

    protected static void setArgumentError(boolean argError) {
        OPatchEnv.argError = argError;
    }

    protected static void setArgumentErrorMsg(String msg) {
        OPatchEnv.argErrorMsg = msg;
    }

    protected static void setArgumentError(boolean argError, String msg) {
        setArgumentError(argError);
        setArgumentErrorMsg(msg);
    }

    public static boolean isNolink() {
        return nolink;
    }

    protected static void setNolink(boolean b) {
        nolink = b;
    }

    public static boolean isNoPatchgen() {
        return nopatchgen;
    }

    public static void setNoPatchgen(boolean b) {
        nopatchgen = b;
    }

    public static boolean isReboot() {
        return isReboot;
    }

    protected static void setReboot(boolean reboot) {
        isReboot = reboot;
    }

    public static boolean isRestarted() {
        return restarted;
    }

    protected static void setRestarted(boolean isRestarted) {
        restarted = isRestarted;
    }

    public static boolean isMinDowntime() {
        return minDowntime;
    }

    protected static void setMinDowntime(boolean b) {
        minDowntime = b;
    }

    public static boolean isAllNode() {
        return allNode;
    }

    protected static void setAllNode(boolean b) {
        allNode = b;
    }

    public static boolean isUser_allNode() {
        return user_allNode;
    }

    public static void setUser_allNode(boolean user_allNode) {
        OPatchEnv.user_allNode = user_allNode;
    }

    protected static void setUtilOption(String option) {
        utilOption = option;
    }

    public static String getUtilOption() {
        return utilOption;
    }

    public static boolean isBeaHome() {
        return isBeaHome;
    }
    public static void setBeaHome(boolean in){
       isBeaHome = in;
    }
    public static boolean isCleanupCmdLine() {
        return isCleanupCmdLine;
    }

    public static void setCleanupCmdLine(boolean in) {
        isCleanupCmdLine = in;
    }

    public static boolean isDesiredHome() {
        return isDesiredHome;
    }

    public static void setDesiredHome(boolean b) {
        isDesiredHome = b;
    }

    public static String getBeaHomePath(){
        // An unset or empty path falls back to getMiddlewareHome().
        if (beaHome == null || beaHome.equals("")){
             return getMiddlewareHome();
        }
        return beaHome ;
    }


    public static void setBeaHomePath(String in)
    {
        beaHome = in;
    }

    public static void setProfileMask(String s) {
        profileMask = s;
    }

    public static String getProfileMask() {
        return profileMask;
    }

    public static String getBsuCommandPath()
    {
        StringBuffer buff = new StringBuffer(getBeaHomePath());
        return  getBsuCommandPath(buff.toString());

    }

    public static String getBsuCommandPath(String middlewareHome)
    {
        Path f = null;
        StringBuffer buff = new StringBuffer(middlewareHome);
        buff.append(File.separator);
        buff.append("utils");
        buff.append(File.separator);
        buff.append("bsu");
        buff.append(File.separator);

        // The script name follows the platform: bsu.cmd on Windows, bsu.sh elsewhere.
        if (isWindows()) {
            buff.append("bsu.cmd");
        }
        else {
            buff.append("bsu.sh");
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        // Returns "" instead of a path when the script is absent, so callers test for an empty
        // string.
        if (Files.exists(f))
            return buff.toString();
        else
            return "";
    }

    /**
     * Same directory as getBsuCommandPath(), but without the existence check and without a
     * trailing separator.
     */
    public static String getBsuCommandDirectoryPath()
    {
        StringBuffer buff = new StringBuffer(getBeaHomePath());
        buff.append(File.separator);
        buff.append("utils");
        buff.append(File.separator);
        buff.append("bsu");
        return buff.toString();
    }

    public static String getBsuOutput()
    {
        return bsuOutput;
    }

    public static Object[] getWlsPrereqOneOffsList()
    {
        // toArray gives a new array, so changes to it do not reach the stored list.
        // setWlsPrereqOneOffsList must have stored a non-null list first.
        return wlsPrereqOneOffsList.toArray();
    }

    public static void setWlsPrereqOneOffsList(ArrayList in)
    {
        wlsPrereqOneOffsList = in;
    }

    protected static void setPrereqOption(String option) {
        prereqOption = option;
    }

    protected static String getPrereqOption() {
        return prereqOption;
    }

    @Override
    public String toString() {
        return getToString();
    }

    protected static String getToString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[OPatchEnv: ");
        sb.append("OracleHome=\"");
        sb.append(getOracleHome());
        sb.append("\"");
        sb.append(", force= ");
        sb.append(isForce());
        sb.append(", report= ");
        sb.append(isReport());
        sb.append(", local mode= ");
        sb.append(isLocal());
        sb.append(", lsinv all= ");
        sb.append(isLsinv_all());
        sb.append(", lsinv detail= ");
        sb.append(isLsinv_detail());
        sb.append(", lsinv patch= ");
        sb.append(isLsinv_patch());
        sb.append(", nolink= ");
        sb.append(isNolink());
        sb.append(", Retry=");
        sb.append(getRetry());
        sb.append(", Delay=");
        sb.append(getDelay());
        sb.append(", CallerName=");
        sb.append(getCallerName());
        sb.append(", CallerVersion=");
        sb.append(getCallerVersion());
        sb.append(", SessionType=");
        sb.append(getSessionType());
        sb.append(", JdkLoc=");
        sb.append(getJdkLoc());
        sb.append(", JreLoc=");
        sb.append(getJreLoc());
        sb.append(", ignorePrereq=");
        sb.append(getignorePrereq());
        sb.append(", OracleHome via -oh=");
        sb.append(getCmdOracleHome());
        sb.append(", OracleHome via env.=");
        sb.append(getEnvOracleHome());
        sb.append(", OracleHome via response file=");
        sb.append(getRspOracleHome());
        sb.append(", OPatch recognised InvPtrLoc=");
        sb.append(OPatchEnv.getInvPtrLoc());
        sb.append(", User specified InvPtrLoc=");
        sb.append(getUserSpecifiedInvPtrLoc());
        sb.append(", No relink=");
        sb.append(isNolink());
        sb.append(", Patch ID used in Rollback=");
        sb.append(getRollbackPatchid());
        sb.append(", Patch ID with OPack timestamp=");
        sb.append(getCookedPatchID());
        sb.append(", PreOpt=");
        sb.append(getPreopt());
        sb.append(", PostOpt=");
        sb.append(getPostopt());
        sb.append(", OSName=");
        sb.append(getOSName());
        sb.append(", IsWindows=");
        sb.append(isWindows());
        sb.append(", .patch_storage=");
        sb.append(getPatchStorageDirectoryPath(getOracleHome()));
        sb.append(", .patch_storage/<ID>=");
        sb.append(getPatchStorageDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Whole patch is saved to=");
        sb.append(getPatchBackupDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Backup for Restore path=");
        sb.append(getBackupDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Backup for Rollback path=");
        sb.append(getRollbackDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", FilesMap info from=");
        sb.append(getPatchFilemapInfoLoc(getOracleHome(), "<Patch_ID>"));
        sb.append(", PatchLoc=");
        sb.append(getPatchloc());
        sb.append(", SyntaxErrorMsg=");
        sb.append(getSyntaxErrorMsg());
        sb.append(" ]");
        return sb.toString();
    }

    protected static String getDefault_OraInst() {
        String oraInstLoc = "";
        try {
            // There are three outcomes: a readable oraInst.loc path; "" when that file is missing,
            // unreadable, or the lookup throws; and "n/a" on Windows.
            if (!isWindows()) {
                // platform ids as reported by OUIReplacer.Platform
                switch (OUIReplacer.Platform.getCurrentPlatform()) {
                case 46:
                    oraInstLoc = "/etc/oraInst.loc";
                    break;
                case 198:
                case 227:
                case 610:
                    oraInstLoc = "/etc/oraInst.loc";
                    break;
                default:
                    oraInstLoc = "/var/opt/oracle/oraInst.loc";
                }

                if (oraInstLoc == null)
                    return "";
                Path f = WrapperFactory.getNioServiceWrapper().getPath(oraInstLoc);
                if (!Files.exists(f) || !Files.isReadable(f)) {
                    return "";
                }
                return oraInstLoc;
            }
        }
        catch (Exception e) {
            OLogger.printlnOnLog("Exception occured while getting the default oraInst.loc");
            return "";
        }
        oraInstLoc = "n/a";
        return oraInstLoc;
    }

    public static String getCentralInvLoc() {
        String oracleHomePath = getOracleHome();
        String oraInstLoc = getInvPtrLoc();
        String centralInvLoc = null;

        try {
            Class<?> ngInvUtil = Class.forName("oracle.sysman.nextgen.utils."
                    + "NextGenInventoryUtil");

            Method getInvLocMethod = ngInvUtil.getMethod("getInventoryLocation",
                    String.class);
            // The method is invoked only when it declares no checked exceptions. Any failure,
            // including the class being absent, falls through to the oraInst.loc lookup.
            if (getInvLocMethod.getExceptionTypes().length == 0) {
                centralInvLoc = getInvLocMethod.invoke(ngInvUtil.newInstance(),
                        oracleHomePath).toString();
            }
        } catch (Throwable e) {
            OLogger.debug("Could not get central inventory using NGOUI; "
                    + e.getMessage());
        }

        // Never returns null or empty; "n/a" means neither source gave a location.
        if (centralInvLoc == null || centralInvLoc.equals("")) {
            centralInvLoc = OPatchEnv.getCentralInvLoc(oraInstLoc);
        }

        if (centralInvLoc == null || centralInvLoc.equals("")) {
            centralInvLoc = "n/a";
        }

        return centralInvLoc;
    }

    /**
     * getCentralInvLoc to get the location of Central Inventory from oraInst.loc
     * @param oraInstLocFile - Path to the oraInst.loc file
     */
    public static String getCentralInvLoc(String oraInstLocFile) {
        OiipgPropertyLoader loader = new OiipgPropertyLoader();
        String centralInvLoc = "n/a";

        try {
            // On Windows the location comes from the loader's getLocationFileLoc, found by
            // reflection, and oraInstLocFile is ignored.
            if(isWindows())
            {
                Method method = loader.getClass().getMethod("getLocationFileLoc");
                centralInvLoc = (String)method.invoke(loader);
            } else
            {
                Properties prop = new Properties();

                Path oraInstLocFilePath;
                InputStream fis = null;

                oraInstLocFilePath = WrapperFactory.getNioServiceWrapper().getPath(oraInstLocFile);
                if(Files.exists(oraInstLocFilePath)) {
                    fis = Files.newInputStream(oraInstLocFilePath);
                } else {
                    // A missing file is raised as an exception so the handler below logs it and
                    // the result stays "n/a".
                    throw new Exception("Cannot access oraInst.loc from " + oraInstLocFile);
                }
                prop.load(fis);

                String key = "inventory_loc";
                centralInvLoc = prop.getProperty(key);
                // A non-empty value is also published as the system property
                // oracle.installer.inventory_location. When the key is absent the value is null,
                // and the Throwable handler plus the check below turn it into "n/a".
                if(centralInvLoc.length() > 0){
                    System.setProperty("oracle.installer.inventory_location", centralInvLoc);
                }
                fis.close();
            }
        }
        catch (Throwable t) {
            OLogger.printlnOnLog("Exception occured while getting the central inventory location.");
        }

        if (centralInvLoc == null || centralInvLoc.equals("")) {
           centralInvLoc = "n/a";
        }

        return centralInvLoc;
    }

    protected static String getSaProductXMLLocation(String oracleHomePath)
    {
        StringBuffer productXMLLocation = new StringBuffer("");
        productXMLLocation.append(oracleHomePath);
        productXMLLocation.append(File.separator);
        productXMLLocation.append("product.xml");
        Path f = WrapperFactory.getNioServiceWrapper().getPath(productXMLLocation.toString());
        // Returns the path only when product.xml exists and is readable; otherwise returns "".
        if (Files.exists(f) && Files.isReadable(f)) {
            return productXMLLocation.toString();
        }
        return "";
    }

}
