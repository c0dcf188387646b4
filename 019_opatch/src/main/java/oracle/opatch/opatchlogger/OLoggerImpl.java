/*
 * Sends OPatch console text and log-file records through one java.util.logging Logger, named after
 * the thread that built the instance. It holds a console handler and up to four file handlers, and
 * it mutes one side for a moment so a message reaches only the console or only the file. Each
 * initJavaLogger variant, and reInitJavaLogger, works out a log path and calls initLogger to
 * rebuild the handlers and levels. They then point System.out and System.err at a stream that
 * appends to the same file, saving the original streams only once. When both CommonLog session and
 * command properties are set, LogFactory takes over file logging and its destination replaces the
 * default path in OPatchEnv; closeLogFile detaches every handler, and enableConsoleOutput checks
 * that later.
 */
package oracle.opatch.opatchlogger;

import com.oracle.cie.common.util.logging.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;
import oracle.opatch.SystemCall;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchprereq.OPatchChecks;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Utility Class  that will handle all the logging functions.
 */
public class OLoggerImpl
{

    /**
     * When true, enableConsoleOutput keeps the redirect streams in place even after closeLogFile,
     * instead of going back to the original System.out and System.err.
     */
    private boolean enableConsoleLater = false;

    /**
     * Set only by initLogger, when both CommonLog.LOG_SESSION_ID and CommonLog.COMMAND_NAME are
     * non-empty. It replaces the local FileHandler with LogFactory and changes how justlog,
     * outputToConsole, printlnOnError and setLogFileLevel behave.
     */
    private boolean commonLoggingEnabled = false;

    private int extendLogID = 0;

    /**
     * Each warn overload appends its full "key:message" string here in call order.
     * printWarningList and printWarningListOnLog number these strings from 1, and resetWarningList
     * replaces the list with an empty one.
     */
    private ArrayList warningList = new ArrayList();

    StringBuffer buff = new StringBuffer();

    FileWriter logFile = null;

    /**
     * Captured only once, guarded by streamBackup, so a second init never saves an already
     * redirected SDK or command-line stream as the "original" one to restore.
     */
    private PrintStream originalOutStream = null;

    private PrintStream originalErrStream = null;

    private boolean streamBackup = false;

    /**
     * Set when the instance is built and refreshed only by setTimeString. getTimeString and
     * getSafeFormatTimeStamp therefore return the same instant until setTimeString is called
     * again.
     */
    private java.util.Date date = new java.util.Date();

    /**
     * Set only by the default-location initJavaLogger in command-line mode. The console methods
     * use it to switch console echo on or off while file output goes on.
     */
    private CmdLinePrintStream cmdLineStream = null;

    /**
     * Wraps a PrintStream that appends to the log file. It is reinstalled as System.out and
     * System.err when console output is turned off outside command-line mode.
     */
    private SDKPrintStream sdkStream = null;

    private boolean logFileClosed = false; // log file handlers have been closed

    private String logFileLocation = "";

    private String debugLogFileLocation = "";

    private FileHandler debugFH = null;

    /**
     * Logger.getLogger returns one shared logger per name, so instances created on threads with
     * the same name share a logger and its handler list.
     */
    private java.util.logging.Logger logger = java.util.logging.Logger.getLogger("oracle.opatch.OPatch."
            + Thread.currentThread().getName());

    private FileHandler fh = null;

    private ConsoleHandler ch = null;

    /**
     * Supplied from outside through setLsInventoryFileHandler. setLogFileLevel sets its level and
     * closeLogFile closes it.
     */
    protected FileHandler lsinvFH = null;

    /**
     * Created lazily by initOUICheckerLogFile when printlnOnLog runs with the calledFromOUI
     * property set.
     */
    protected FileHandler OUIFH = null;

    /**
     * Returns the stored instant, not the current time; getCurrentTimeString makes a fresh Date on
     * each call.
     */
    protected String getTimeString()
    {
        return date.toString();
    }

    protected void setTimeString()
    {
        java.util.Date myDate = new java.util.Date();
        date = myDate;
    }

    protected String getCurrentTimeString()
    {
        java.util.Date date = new java.util.Date();
        return date.toString();
    }

    ConsoleHandler getConsoleHandler()
    {
        return ch;
    }

    int getExtendLogID()
    {
        return extendLogID;
    }

    void setExtendLogID(int logID)
    {
        extendLogID = logID;
    }

    FileHandler getCurrentFileHandler()
    {
        return fh;
    }
    
    protected void setEnableConsoleLater(boolean b)
    {
        enableConsoleLater = b;
    }

    /**
     * Creates a console handler if none exists yet, so that a later enableConsoleOutput has one to
     * work with. It saves logLevel into currentLogLevel so enableConsoleOutput(boolean) can
     * restore it, then sets both the field and the handler to OFF.
     */
    protected void disableConsoleOutput(boolean force)
    {
        if (ch == null)
        {
            ch = new MyConsoleHandler();
            ch.setFormatter(new ConsoleFormatter());
            logger.addHandler(ch);
        }

        int tmpLogLevel = logLevel;
        currentLogLevel = tmpLogLevel;
        logLevel = OLogger.OFF;

        ch.setLevel(Level.OFF);

        // In command-line mode, or when forced, the command-line stream stays installed with its
        // console targets set to null. Otherwise the file-only SDK stream takes over stdout and
        // stderr.
        if (OLogger.isOPatchCmdLineMode() || force)
        {
            if (null != cmdLineStream)
            {
                //make redirected console Null
                cmdLineStream.setConsoleOut(null);
                cmdLineStream.setConsoleErr(null);
                System.setOut(cmdLineStream);
                System.setErr(cmdLineStream);
            }
        }
        else
        {
            if (sdkStream != null)
            {
                System.setOut(sdkStream);
                System.setErr(sdkStream);
            }
        }
    }

    /**
     * Does nothing unless a console handler exists. It restores the level that
     * disableConsoleOutput saved, then picks one of three stream setups.
     */
    protected void enableConsoleOutput(boolean force)
    {
        if (ch != null)
        {
            OLogger.setLogLevel(currentLogLevel);
            // After closeLogFile the redirect streams are put aside and the original streams come
            // back, unless enableConsoleLater asks to keep redirecting.
            if (originalOutStream != null && logFileClosed && !enableConsoleLater)
            {
                System.setOut(originalOutStream);
                System.setErr(originalErrStream);
            }
            else if (OLogger.isOPatchCmdLineMode() || force)
            {
                if (null != cmdLineStream)
                {
                    cmdLineStream.setConsoleOut(originalOutStream);
                    cmdLineStream.setConsoleErr(originalErrStream);
                    System.setOut(cmdLineStream);
                    System.setErr(cmdLineStream);
                }
            }
            else
            {
                // Outside command-line mode and without force, console text goes straight to the
                // original streams, so the console handler is detached and closed.
                if (ch != null)
                {
                    logger.removeHandler(ch);
                    ch.close();
                }
                if (originalOutStream != null)
                {
                    System.setOut(originalOutStream);
                    System.setErr(originalErrStream);
                }
            }
        }
    }

    /**
     * Takes an explicit level instead of the one saved in currentLogLevel. It has no SDK-mode
     * branch, so without force outside command-line mode the current streams stay as they are.
     */
    protected void enableConsoleOutput(int level, boolean force)
    {
        if (ch != null)
        {
            OLogger.setLogLevel(level);
            if (originalOutStream != null && logFileClosed && !enableConsoleLater)
            {
                System.setOut(originalOutStream);
                System.setErr(originalErrStream);
            }
            else if (OLogger.isOPatchCmdLineMode() || force)
            {
                if (null != cmdLineStream)
                {
                    cmdLineStream.setConsoleOut(originalOutStream);
                    cmdLineStream.setConsoleErr(originalErrStream);
                    System.setOut(cmdLineStream);
                    System.setErr(cmdLineStream);
                }
            }
        }
    }

    /**
     * Returns a map from each attached FileHandler to the level it had before being set to OFF.
     * Pass this map to enableLogOutput to undo the change.
     */
    protected HashMap disableLogOutput()
    {
        HashMap handlerMap = new HashMap();

        Handler handlers[] = logger.getHandlers();
        Handler temp = null;
        for (int index = 0; index < handlers.length; index++)
        {
            temp = handlers[index];
            if (temp instanceof FileHandler)
            {
                handlerMap.put(temp, temp.getLevel());
                temp.setLevel(Level.OFF);
            }
        }
        return handlerMap;
    }

    /**
     * The map must come from disableLogOutput over the same handlers. A FileHandler missing from
     * it gets a null level, which Handler.setLevel rejects with a NullPointerException.
     */
    protected void enableLogOutput(HashMap handlerMap)
    {
        Handler handlers[] = logger.getHandlers();
        Handler temp = null;
        for (int index = 0; index < handlers.length; index++)
        {
            temp = handlers[index];
            if (temp instanceof FileHandler)
            {
                temp.setLevel((Level) handlerMap.get(temp));
            }
        }
    }

    /**
     * Numbers come from the list index plus one, so two warnings print as "1) key:msg" and "2)
     * key:msg" between two dashed rules. An empty list prints nothing at all.
     */
    void printWarningList()
    {
        int len = warningList.size();
        String list[] = new String[len];
        StringBuffer buff = null;
        Object obj = null;
        if (len > 0)
        {
            OLogger
                    .println("--------------------------------------------------------------------------------");
            OLogger
                    .println("The following warnings have occurred during OPatch execution:");
            for (int i = 0; i < len; i++)
            {
                obj = warningList.get(i);
                if (obj instanceof String)
                {
                    buff = new StringBuffer(String.valueOf(i + 1));
                    buff.append(") ");
                    buff.append((String) obj);
                    OLogger.println(buff.toString());
                }
            }
            OLogger
                    .println("--------------------------------------------------------------------------------");
        }
    }

    /**
     * Same layout as printWarningList, but written through printlnOnLog so it goes only to the log
     * destinations.
     */
    void printWarningListOnLog()
    {
        int len = warningList.size();
        String list[] = new String[len];
        StringBuffer buff = null;
        Object obj = null;
        if (len > 0)
        {
            OLogger
                    .printlnOnLog("--------------------------------------------------------------------------------");
            OLogger
                    .printlnOnLog("The following warnings have occurred during OPatch execution:");
            for (int i = 0; i < len; i++)
            {
                obj = warningList.get(i);
                if (obj instanceof String)
                {
                    buff = new StringBuffer(String.valueOf(i + 1));
                    buff.append(") ");
                    buff.append((String) obj);
                    OLogger.printlnOnLog(buff.toString());
                }
            }
            OLogger
                    .printlnOnLog("--------------------------------------------------------------------------------");
        }
    }

    private int logLevel = OLogger.INFO;

    private int currentLogLevel = OLogger.INFO;

    private int logFileLevel = OLogger.INFO;

    private int defaultLogLevel = OLogger.INFO;

    /**
     * Turns the OLogger integer constants held in logLevel and logFileLevel into JUL Levels for
     * setLevel calls. A value that is not one of these eight keys looks up as null.
     */
    static Map<Integer, Level> levelStrMap = new HashMap<Integer, Level>();

    static
    {
        levelStrMap.put(OLogger.FINEST, Level.FINEST);
        levelStrMap.put(OLogger.FINER, Level.FINER);
        levelStrMap.put(OLogger.FINE, Level.FINE);
        levelStrMap.put(OLogger.CONFIG, Level.CONFIG);
        levelStrMap.put(OLogger.INFO, Level.INFO);
        levelStrMap.put(OLogger.WARNING, Level.WARNING);
        levelStrMap.put(OLogger.SEVERE, Level.SEVERE);
        levelStrMap.put(OLogger.OFF, Level.OFF);
    }

    /**
     * Console level is taken from the ACL if it gives a non-zero value, otherwise from
     * consoleLevelStr. File level is taken from fileLevelStr, then from the LOG_LEVEL environment
     * variable if it names a mapped level, then from the ACL if it gives a non-zero value. For
     * example, with fileLevelStr "INFO", LOG_LEVEL=finest and the ACL returning 0, logFileLevel
     * becomes FINEST.intValue().
     */
    private void initLogger(String javaFileName, String consoleLevelStr,
            String fileLevelStr)throws Exception{
        logFileLocation = javaFileName;
        String logSessionId = System.getProperty("CommonLog.LOG_SESSION_ID");
        String cmdName = System.getProperty("CommonLog.COMMAND_NAME");
        if(logSessionId != null && cmdName != null && !logSessionId.isEmpty() && !cmdName.isEmpty()) {
            commonLoggingEnabled = true;
        }

        // set log level from acl if user specified it
        int userSpecifiedConsoleLevel = OPatchACL.getConsoleLogLevel(this);
        int userSpecifiedFileLevel = OPatchACL.getFileLogLevel(this);
        Level consoleLevel = Level.parse(consoleLevelStr);
        Level fileLevel = Level.parse(fileLevelStr);
        if(userSpecifiedConsoleLevel==0){
            logLevel = consoleLevel.intValue();
        }else{
            logLevel = userSpecifiedConsoleLevel;
        }
        String customLogLevel = System.getenv("LOG_LEVEL");
        if(customLogLevel != null && isAvailableLogLevel(customLogLevel)){
            fileLevel = Level.parse(customLogLevel.toUpperCase(java.util.Locale.ROOT));
            CASClientFactory.getCASClient().setCustomLogLevel(customLogLevel);
        }
        if(userSpecifiedFileLevel==0){
            logFileLevel= fileLevel.intValue();
        }else{
            logFileLevel= userSpecifiedFileLevel;
        }
        // Without common logging, records stay off ancestor handlers so they are not written
        // twice. With common logging, parent handlers stay on so records also reach ancestor
        // loggers.
        if(!commonLoggingEnabled){
            logger.setUseParentHandlers(false);
        }
        // Removing every handler first lets a repeated init, such as reInitJavaLogger, start from
        // a clean set instead of stacking console and file handlers.
        Handler handlers[] = logger.getHandlers();
        for (int index = 0; index < handlers.length; index++)
        {
            logger.removeHandler(handlers[index]);
        }
        // The logger accepts every level, so filtering is left to each handler's own level.
        logger.setLevel(Level.ALL);
        ch = new MyConsoleHandler();
        ch.setLevel(levelStrMap.get(logLevel));
        ch.setFormatter(new ConsoleFormatter());
        logger.addHandler(ch);
        if(commonLoggingEnabled) {
            // Must run after logFileLevel is set above, since setupCommongLogging reads it for
            // LogFactory and for the logger level. The returned LogFactory destination replaces
            // the default path.
            logFileLocation = setupCommongLogging(logFileLocation, ch, logSessionId, cmdName);
            commonLoggingEnabled = true;
        }else {
            // Opens in append mode. The path is a FileHandler pattern, so any '%' sequences in it
            // are expanded.
            fh = new FileHandler(logFileLocation, true);
            fh.setLevel(levelStrMap.get(logFileLevel));
            logger.addHandler(fh);
        }
        // Applies to logFileLocation, which under common logging is the LogFactory destination,
        // not the path that was passed in.
        if (!OPatchEnv.isWindows())
        {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
            Files.setPosixFilePermissions(Paths.get(logFileLocation), perms);
        }
    }

    /**
     * The caller names the log file, and it is recorded in OPatchEnv before setup; under common
     * logging the path is read back from OPatchEnv afterwards. An IllegalArgumentException, for
     * example from an unparseable level string, is printed and swallowed, so the logger may be
     * left partly set up.
     */
    protected void initJavaLogger(String oracleHomePath, String javaFileName,
          String consoleLevelStr, String fileLevelStr, boolean plainFileFormat)
                  throws Exception
    {
        OPatchEnv.setLogFileLocationSpecified(true);
        OPatchEnv.setSpecifiedLogFileLocation(javaFileName);

        try
        {
            initLogger(javaFileName, consoleLevelStr, fileLevelStr);
            // Use the log file chosen by common logging
            if(commonLoggingEnabled){
                javaFileName = OPatchEnv.getSpecifiedLogFileLocation();
            }
            // fh stays null under common logging, so only the local FileHandler gets a formatter
            // here.
            if (fh != null)
            {
                if (plainFileFormat)
                    fh.setFormatter(new PlainFileFormatter());
                else
                    fh.setFormatter(new FileFormatter());
            }

            Path javaLogFile =  WrapperFactory.getNioServiceWrapper().getPath(
                    javaFileName);
            // CREATE plus APPEND creates the file if it is missing and otherwise appends to it.
            // Redirected stdout and stderr therefore land in the same file the FileHandler writes.
            PrintStream systemOut = new PrintStream(Files.newOutputStream(
                    javaLogFile, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND));

            if (!streamBackup)
            {
                this.originalOutStream = System.out;
                this.originalErrStream = System.err;
                streamBackup = true;
            }
            sdkStream = new SDKPrintStream(systemOut);
            System.setOut(sdkStream);
            System.setErr(sdkStream);

        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the file name from OLogger.getSpecifiedLogFileLocation using the home, cookedPatchID
     * and keyword, then follows the same steps as the explicit-path variant.
     */
    protected void initJavaLogger(String oracleHomePath, String cookedPatchID,
          String keyword, String consoleLevelStr, String fileLevelStr,
          boolean printLogFile, boolean plainFileFormat) throws Exception
    {
        String javaFileName = OLogger.getSpecifiedLogFileLocation(
              oracleHomePath, cookedPatchID, keyword);

        OPatchEnv.setLogFileLocationSpecified(true);
        OPatchEnv.setSpecifiedLogFileLocation(javaFileName);
        try
        {

            // Parsed before initLogger so a bad console level string fails before any handler is
            // touched. The monitor check below uses this requested level, not the ACL-adjusted
            // logLevel.
            Level consoleLevel = Level.parse(consoleLevelStr);
            initLogger(javaFileName, consoleLevelStr, fileLevelStr);
            // Use the log file chosen by common logging
            if(commonLoggingEnabled){
                javaFileName = OPatchEnv.getSpecifiedLogFileLocation();
            }
            // The notice goes out through System.out before this method redirects it, and only
            // when the console is OFF, outside SDK mode, and printLogFile is true.
            if (consoleLevel.intValue() == OLogger.OFF
                  && !OPatchEnv.isOPatchSDKMode() && printLogFile)
            {
                System.out.println("Please monitor OPatch log file: "
                      + javaFileName);
            }

            if (fh != null)
            {
                if (plainFileFormat)
                    fh.setFormatter(new PlainFileFormatter());
                else
                    fh.setFormatter(new FileFormatter());
            }

            Path javaLogFile = WrapperFactory.getNioServiceWrapper().getPath(
                  javaFileName);
            PrintStream systemOut = new PrintStream(Files.newOutputStream(
                  javaLogFile, StandardOpenOption.CREATE,
                  StandardOpenOption.APPEND));

            if (!streamBackup)
            {
                this.originalOutStream = System.out;
                this.originalErrStream = System.err;
                streamBackup = true;
            }
            sdkStream = new SDKPrintStream(systemOut);
            System.setOut(sdkStream);
            System.setErr(sdkStream);

        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the ACL-provided log directory and marks the location as not user-specified. The
     * directory is created if needed, and the file goes under the custom log directory when one is
     * set, otherwise under the Oracle home.
     */
    protected void initJavaLogger(String oracleHomePath, 
            String consoleLevelStr, String fileLevelStr) throws Exception
    {
        OPatchEnv.setLogFileLocationSpecified(false);
        String fileLoc = OPatchACL.getLogFileLocation(this,oracleHomePath);
        Path dirPath = WrapperFactory.getNioServiceWrapper().getPath(fileLoc);
        boolean ok = true;

        if (!Files.exists(dirPath))
        {
            try
            {
                Files.createDirectories(dirPath);
            }
            catch (Exception e)
            {
                ok = false;
            }

            // Only as root on a non-Windows host does a failed createDirectories get a second try,
            // running "mkdir -p" as the Oracle home owner through SystemCall.
            if (!ok && !OPatchEnv.isWindows() 
                  && OUIReplacer.isRootAccess(oracleHomePath))
            {
                String ohOwner = OPatchEnv.getOHOwner(oracleHomePath);
                String mkdirCmd = "mkdir -p "+fileLoc;
                ok = SystemCall.process(mkdirCmd,ohOwner).isOK();
            }
        }
        // Reached with ok false only if every way of creating the directory failed; an existing
        // directory leaves ok true.
        if (!ok)
        {
            throw new Exception(
                    "Unable to create directory for log location.");
        }

        String customLogDir = OPatchEnv.getCustomLogDir();
        String javaFileName = "";
        if(customLogDir != null && !customLogDir.equals("")){
            javaFileName = OPatchACL.getLogFileForJavaLog(this,customLogDir);
        }else{
            javaFileName = OPatchACL.getLogFileForJavaLog(this,oracleHomePath);
        }
        try
        {
            Level consoleLevel = Level.parse(consoleLevelStr);
            initLogger(javaFileName, consoleLevelStr, fileLevelStr);
            // Use the log file chosen by common logging
            if(commonLoggingEnabled){
                javaFileName = OPatchEnv.getSpecifiedLogFileLocation();
            }
            if (consoleLevel.intValue() == OLogger.OFF
                    && !OPatchEnv.isOPatchSDKMode())
            {
                System.out.println("Please monitor OPatch log file: "
                        + javaFileName);
            }

            if (fh != null)
            {
                fh.setFormatter(new FileFormatter());
            }

            Path javaLogFile = 
                    WrapperFactory.getNioServiceWrapper().getPath(
                            javaFileName);

            // Command-line mode hands the file name and original streams to CmdLinePrintStream, so
            // stdout can reach both console and file. Other modes use a file-only SDK stream.
            if (OLogger.isOPatchCmdLineMode())
            {
                // The original streams must be saved before CmdLinePrintStream is built, because
                // it is given them as its console targets.
                if (!streamBackup)
                {
                    this.originalOutStream = System.out;
                    this.originalErrStream = System.err;
                    streamBackup = true;
                }
                cmdLineStream = new CmdLinePrintStream(originalOutStream,
                        originalErrStream, javaFileName);
                System.setOut(cmdLineStream);
                System.setErr(cmdLineStream);
            }
            else
            {
                PrintStream systemOut = new PrintStream(Files.newOutputStream(
                        javaLogFile, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND));
                // Only this branch marks the location as specified. In command-line mode OPatchEnv
                // keeps the false set at the top, unless common logging has set it.
                OPatchEnv.setLogFileLocationSpecified(true);
                OPatchEnv.setSpecifiedLogFileLocation(javaFileName);

                if (!streamBackup)
                {
                    this.originalOutStream = System.out;
                    this.originalErrStream = System.err;
                    streamBackup = true;
                }
                sdkStream = new SDKPrintStream(systemOut);
                System.setOut(sdkStream);
                System.setErr(sdkStream);
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-init Java logger.
     * 
     * @param logFileLocation
     * @param consoleLevelStr
     * @param fileLevelStr
     */
    protected void reInitJavaLogger(String logFileLocation,
            String consoleLevelStr, String fileLevelStr, boolean plainFileFormat)
                    throws Exception
                    {
        // Requires an existing regular file; a missing path or a directory raises "Log file
        // location is invalid." without changing any handler. Otherwise it rebuilds the handlers
        // and redirects the streams the same way as the explicit-path initJavaLogger.
        Path logFile = WrapperFactory.getNioServiceWrapper().getPath(
                logFileLocation);
        if (Files.exists(logFile) && !Files.isDirectory(logFile))
        {
            String javaFileName = logFileLocation;
            try
            {
                initLogger(javaFileName, consoleLevelStr, fileLevelStr);
                // Use the log file chosen by common logging
                if(commonLoggingEnabled){
                    javaFileName = OPatchEnv.getSpecifiedLogFileLocation();
                }
                if (fh != null)
                {
                    if (plainFileFormat)
                        fh.setFormatter(new PlainFileFormatter());
                    else
                        fh.setFormatter(new FileFormatter());
                }

                Path javaLogFile = WrapperFactory.getNioServiceWrapper()
                        .getPath(javaFileName);
                PrintStream systemOut = new PrintStream(Files.newOutputStream(
                        javaLogFile, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND));

                if (!streamBackup)
                {
                    this.originalOutStream = System.out;
                    this.originalErrStream = System.err;
                    streamBackup = true;
                }
                sdkStream = new SDKPrintStream(systemOut);
                System.setOut(sdkStream);
                System.setErr(sdkStream);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        else
            throw new Exception("Log file location is invalid.");
                    }

    /**
     * If the ACL lookups throw IllegalAccessException, both names stay empty strings. If the
     * directory cannot be created, nothing is set up, OUIFH stays null and no exception is raised.
     */
    protected void initOUICheckerLogFile(String oracleHomePath)
            throws IOException
    {
        String fileName = "";
        String fileLoc = "";
        try{
            fileName = OPatchACL.getLogFileNameAndLocation(this,oracleHomePath);
            fileLoc = OPatchACL.getLogFileLocation(this,oracleHomePath);
        }catch(IllegalAccessException e){

        }
        WrapperFactory.getNioServiceWrapper().getPath(fileName);
        Path dirPath = WrapperFactory.getNioServiceWrapper().getPath(fileLoc);
        boolean ok = true;
        if (!Files.exists(dirPath))
        {
            try
            {
                Files.createDirectories(dirPath);
            }
            catch (Exception e)
            {
                ok = false;
            }
        }
        if (ok)
        {
            try
            {
                logger.setUseParentHandlers(false);
                // Clears the handlers of the JVM-wide root logger as well, so every logger that
                // relies on parent handlers loses that output too, not just this one.
                Handler rootHandlers[] = Logger.getLogger("").getHandlers();
                Logger rootLogger = Logger.getLogger("");
                for (int index = 0; index < rootHandlers.length; index++)
                    rootLogger.removeHandler(rootHandlers[index]);
                Handler handlers[] = logger.getHandlers();
                for (int index = 0; index < handlers.length; index++)
                    logger.removeHandler(handlers[index]);
                logger.setLevel(Level.ALL);
                // Appends to the ACL-provided file at the current logFileLevel. printlnOnLog
                // resets that level right after this setup.
                OUIFH = new FileHandler(fileName, true);
                OUIFH.setLevel(levelStrMap.get(logFileLevel));
                OUIFH.setFormatter(new FileFormatter());
                logger.addHandler(OUIFH);
            }
            catch (IOException e)
            {
                throw e;
            }
        }
    }


    /**
     * Closes each known file handler, then detaches anything still attached, including the console
     * handler, so isLoggerInitialized returns false afterwards. Any Throwable is swallowed, so
     * logFileClosed may stay false if closing fails partway.
     */
    protected void closeLogFile()
    {
        try
        {
            if (fh != null)
            {
                logger.removeHandler(fh);
                fh.close();
            }
            if (lsinvFH != null)
            {
                logger.removeHandler(lsinvFH);
                lsinvFH.close();
            }
            if (OUIFH != null)
            {
                logger.removeHandler(OUIFH);
                OUIFH.close();
            }
            if (debugFH != null)
            {
                logger.removeHandler(debugFH);
                debugFH.close();
            }

            Handler handlers[] = logger.getHandlers();
            for (int index = 0; index < handlers.length; index++)
            {
                logger.removeHandler(handlers[index]);
            }
            logFileClosed = true;
        }
        catch (Throwable t)
        {
            // nothing to do
        }
    }

    /**
     * just log and not print out the message is overriding current loglevel.
     * 
     * @param level
     * @param message
     */
    protected synchronized void justlog(int level, String message)
    {
        // Sets every ConsoleHandler to OFF for one record and restores its level afterwards. It is
        // synchronized so that two calls on the same instance cannot overlap their toggling and
        // restore a wrong level.
        HashMap handlerMap = new HashMap();
        Handler handlers[] = logger.getHandlers();
        Handler hand = null;
        for (int i = 0; i < handlers.length; i++)
        {
            hand = handlers[i];
            if ((hand != null) && (hand instanceof ConsoleHandler))
            {
                handlerMap.put(hand, hand.getLevel());
                hand.setLevel(Level.OFF);
            }
        }
        // If there is no file destination, the message is dropped instead of reaching the console.
        // level must be one of the eight mapped constants so the lookup gives a Level.
        if (fh != null || OUIFH != null || debugFH != null ||
                commonLoggingEnabled)
        {
            logger.log(levelStrMap.get(level), message);
        }
        Map.Entry entry = null;
        Iterator itr = handlerMap.entrySet().iterator();
        while (itr.hasNext())
        {
            entry = (Map.Entry) itr.next();
            hand = (Handler) entry.getKey();
            hand.setLevel((Level) entry.getValue());
        }
    }

    /**
     * just log message only if debug mode is turned on.
     * 
     * @param message
     */
    protected synchronized void justDebugLog(String message)
    {
        // Besides the console, it also mutes every FileHandler whose level is not FINEST, so only
        // FINEST-level file handlers receive the record. Nothing is logged when debugFH is unset.
        HashMap handlerMap = new HashMap();
        Handler handlers[] = logger.getHandlers();
        Handler hand = null;
        for (int i = 0; i < handlers.length; i++)
        {
            hand = handlers[i];
            if ((hand != null) && (hand instanceof ConsoleHandler))
            {
                handlerMap.put(hand, hand.getLevel());
                hand.setLevel(Level.OFF);
            }
            else if (hand instanceof FileHandler)
            {
                if (hand.getLevel() != Level.FINEST)
                {
                    handlerMap.put(hand, hand.getLevel());
                    hand.setLevel(Level.OFF);
                }
            }
        }
        if (debugFH != null)
        {
            logger.log(Level.FINEST, message);
        }
        Map.Entry entry = null;
        Iterator itr = handlerMap.entrySet().iterator();
        while (itr.hasNext())
        {
            entry = (Map.Entry) itr.next();
            hand = (Handler) entry.getKey();
            hand.setLevel((Level) entry.getValue());
        }
    }

    protected void resetWarningList()
    {
        warningList = new ArrayList();
    }

    /**
     * The reverse of justlog: FileHandlers are muted and the record is logged at INFO. It shows
     * only if the console handler's level admits INFO, so after disableConsoleOutput (OFF) nothing
     * appears.
     */
    private synchronized void outputToConsole(String message, boolean newLine)
    {
        HashMap handlerMap = new HashMap();
        Handler handlers[] = logger.getHandlers();
        Handler hand = null;
        for (int i = 0; i < handlers.length; i++)
        {
            hand = handlers[i];
            if ((hand != null) && (hand instanceof FileHandler))
            {
                handlerMap.put(hand, hand.getLevel());
                hand.setLevel(Level.OFF);
            }
        }

        if (newLine)
        {
            message = message + "\n";
        }

        // Under common logging, parent handlers are switched off just for this record so console
        // text stays out of the LogFactory destination. They are then turned back on.
        if(commonLoggingEnabled){
            logger.setUseParentHandlers(false);
        }
        logger.log(Level.INFO, message);
        if(commonLoggingEnabled){
            logger.setUseParentHandlers(true);
        }
        Map.Entry entry = null;
        Iterator itr = handlerMap.entrySet().iterator();
        while (itr.hasNext())
        {
            entry = (Map.Entry) itr.next();
            hand = (Handler) entry.getKey();
            hand.setLevel((Level) entry.getValue());
        }
    }

    /**
     * Without a console handler the text goes to whatever System.out currently is, which may be a
     * redirect stream that writes to the log file.
     */
    protected void printlnOnConsole(String message)
    {
        if (ch != null)
        {
            outputToConsole(message, true);
        }
        else
        {
            System.out.println(message);
        }
    }

    /**
     * Same routing as printlnOnConsole, but no newline is added.
     */
    protected void printOnConsole(String message)
    {
        if (ch != null)
        {
            outputToConsole(message, false);
        }
        else
        {
            System.out.print(message);
        }
    }

    // Print error message through the console handler, keeping it out of the OPatch log file
    protected void printlnOnError(String message)
    {
        // The file level is restored from logFileLevel, not from the handler's previous level.
        // OUIFH and lsinvFH are not muted, and with neither fh nor common logging nothing is
        // printed.
        if (null != fh)
        {
            fh.setLevel(Level.OFF);
            logger.log(Level.SEVERE, message + "\n");
            fh.setLevel(levelStrMap.get(logFileLevel));
        }
        else if(commonLoggingEnabled) {
            logger.log(Level.SEVERE, message + "\n");
        }
    }

    // Log messages go only to the log file and not to the console.
    protected void printlnOnLog(int level, String message)
    {
        // The property is read on every call. In OUI mode OUIFH is created at most once, unless
        // logging is disabled, and any failure leaves it null. The file level is reset on each
        // call to FINEST in debug mode, otherwise to INFO.
        boolean calledFromOUI = Boolean
                .getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
        if (calledFromOUI)
        {
            if ((OUIFH == null) && !OPatchEnv.isLogDisabled())
            {
                try
                {
                    initOUICheckerLogFile(OPatchEnv.getOracleHome());
                }
                catch (IOException e1)
                {
                    OUIFH = null;
                }
                catch (Exception e)
                {
                    OUIFH = null;
                }
            }
            if (OPatchChecks.inDebugMode())
                setLogFileLevel(OLogger.FINEST);
            else
                setLogFileLevel(OLogger.INFO);
            justlog(level, message);
        }
        else
            justlog(level, message);
    }

    /**
     * Builds "key:" followed by the resource text; for key "K1" with text "Done" it logs and
     * returns "K1:Done". If no matching resource is found, a diagnostic naming the level and key
     * follows the colon instead.
     */
    protected String logres(int level, String key)
    {
        StringBuffer result = new StringBuffer(key);
        result.append(":");
        try
        {
            result.append(OLogger.getString(key));
        }
        catch (IllegalArgumentException e)
        {
            result
            .append("Matching message not found in the Resource Bundle, logres(level, key): level=");
            result.append(level);
            result.append(", key=");
            result.append(key);
        }
        OLogger.log(level, result.toString());
        return result.toString();
    }

    /**
     * Same as logres(level, key), but the objs values are passed to the message lookup.
     */
    protected String logres(int level, String key, Object objs[])
    {
        StringBuffer result = new StringBuffer(key);
        result.append(":");
        try
        {
            result.append(OLogger.getString(key, objs));
        }
        catch (IllegalArgumentException e)
        {
            result
            .append("Matching message not found in the Resource Bundle, logres(level, key, objs): level=");
            result.append(level);
            result.append(", key=");
            result.append(key);
        }
        OLogger.log(level, result.toString());
        return result.toString();
    }

    /**
     * Looks up key in the resource named by sRes with objs. The fallback diagnostic also names
     * sRes.
     */
    protected String logres(int level, String sRes, String key, Object objs[])
    {
        StringBuffer result = new StringBuffer(key);
        result.append(":");

        try
        {
            result.append(OLogger.getString(sRes, key, objs));
        }
        catch (IllegalArgumentException e)
        {
            result
            .append("Matching message not found in the Resource Bundle, logres(level, sRes, key, objs): level=");
            result.append(level);
            result.append(", sRes=");
            result.append(sRes);
            result.append(", key=");
            result.append(key);
        }
        OLogger.log(level, result.toString());
        return result.toString();
    }

    /**
     * Resource-specific lookup without arguments; same "key:text" result and fallback as the other
     * logres overloads.
     */
    protected String logres(int level, String sRes, String key)
    {
        StringBuffer result = new StringBuffer(key);
        result.append(":");

        try
        {
            result.append(OLogger.getString(sRes, key));
        }
        catch (IllegalArgumentException e)
        {
            result
            .append("Matching message not found in the Resource Bundle, logres(level, sRes, key): level=");
            result.append(level);
            result.append(", sRes=");
            result.append(sRes);
            result.append(", key=");
            result.append(key);
        }
        OLogger.log(level, result.toString());
        return result.toString();
    }

    /**
     * Logs at WARNING and stores the same string in warningList, so the closing warning summary
     * repeats the full "key:message" text.
     */
    protected String warn(String key)
    {
        String message = logres(OLogger.WARNING, key);
        warningList.add(message);
        return (message);
    }

    protected String warn(String key, Object objs[])
    {
        String message = logres(OLogger.WARNING, key, objs);
        warningList.add(message);
        return (message);
    }

    protected String warn(String sRes, String key, Object objs[])
    {
        String message = logres(OLogger.WARNING, sRes, key,objs);
        warningList.add(message);
        return (message);
    }

    protected String warn(String sRes, String key) 
    {
        String message =logres(OLogger.WARNING, sRes, key);
        warningList.add(message);
        return (message);
    }

    /**
     * Format the stored date as a timestamp.
     * 
     * @return - Date String or empty string.
     */
    protected String getSafeFormatTimeStamp()
    {
        try
        {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd'_'HH-mm-ssa");
            return dateFormatter.format(date);
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    /**
     * Updates the console handler if one exists and always stores the value. initLogger later
     * recomputes logLevel from its own inputs.
     */
    protected void setLogLevel(int logLevel)
    {
        if(ch != null) {
            ch.setLevel(levelStrMap.get(logLevel));
        }
        this.logLevel = logLevel;
    }

    /**
     * Applies to fh, OUIFH and lsinvFH but not debugFH. Under common logging the logger's own
     * level comes from CommonLog.LOG_LEVEL if it parses, otherwise from logFileLevel, with a note
     * logged through justlog; without common logging the logger stays at ALL.
     */
    protected void setLogFileLevel(int logFileLevel)
    {
        if (fh != null)
            fh.setLevel(levelStrMap.get(logFileLevel));
        if (OUIFH != null)
            OUIFH.setLevel(levelStrMap.get(logFileLevel));
        if (lsinvFH != null)
            lsinvFH.setLevel(levelStrMap.get(logFileLevel));
        this.logFileLevel = logFileLevel;
        if(commonLoggingEnabled){
            String commonLogLevel = System.getProperty("CommonLog.LOG_LEVEL");
            if(commonLogLevel != null && !commonLogLevel.isEmpty()){
                try {
                    Level level =  Level.parse(commonLogLevel);
                    logger.setLevel(level);
                } catch (IllegalArgumentException iae) {
                    logger.setLevel(levelStrMap.get(logFileLevel));
                    justlog(logFileLevel, "Appropriate log level is not specified by CommonLog.LOG_LEVEL VM argument. Setting log level to  " 
                            + levelStrMap.get(logFileLevel));
                }
            } else {
                logger.setLevel(levelStrMap.get(logFileLevel));
            }    
        }
    }

    protected int getLogFileLevel()
    {
        return (logFileLevel);
    }

    protected void setCurrentLogLevel(int currentLogLevel)
    {
        this.currentLogLevel = currentLogLevel;
    }

    protected int getLogLevel()
    {
        return (logLevel);
    }

    protected void setLsInventoryFileHandler(FileHandler handler)
    {
        lsinvFH = handler;
    }

    protected String getLogFileLocation()
    {
        return (logFileLocation);
    }

    protected String getDebugLogFileLocation()
    {
        return (debugLogFileLocation);
    }

    protected int getWarningListLength()
    {
        return (warningList.size());
    }

    protected void addHandler(java.util.logging.Handler handler)
    {
        if (null != handler)
        {
            logger.addHandler(handler);
        }
    }

    protected void rmHandler(java.util.logging.Handler handler)
    {
        if (null != handler)
        {
            logger.removeHandler(handler);
        }
    }

    /**
     * True whenever any handler is attached, console or file. After closeLogFile detaches all of
     * them this returns false.
     */
    protected boolean isLoggerInitialized()
    {
        boolean loggerInitialized = false;

        Handler handlers[] = logger.getHandlers();
        if (handlers != null && handlers.length > 0)
        {
            loggerInitialized = true;
        }

        return loggerInitialized;
    }
    /**
     * Compares only against the names of the eight mapped levels, ignoring case: "finest" matches,
     * while "ALL" or a number such as "300" does not, even though Level.parse would accept them.
     */
    protected boolean isAvailableLogLevel(String customLogLevel){
        for(Level level : levelStrMap.values()) {
            if (level.getName().equalsIgnoreCase(customLogLevel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls URLClassLoader.addURL reflectively on the system class loader. The cast happens
     * outside the try, so a system loader that is not a URLClassLoader throws ClassCastException
     * rather than IOException. Reflection failures become an IOException that names only the file.
     */
    public static void addResourceToClassLoader(Path resource) throws IOException {
        URLClassLoader systemClassLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        Class<URLClassLoader> classLoaderClass = URLClassLoader.class;
        try{
            Method method = classLoaderClass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(systemClassLoader, new Object[] {resource.toUri().toURL()});
        }catch(Exception e){
            throw new IOException("Error while loading resource: " + resource.getFileName());
        }
    }

    /**
     * Copies the session id and command name into unprefixed system properties, then sets up
     * LogFactory in the default log file's directory at the file level's name. A bare file name
     * with no parent directory falls back to LogFactory's no-argument setup.
     */
    private String setupCommongLogging(String opatchDefaultLogFile, ConsoleHandler ch, String logSessionId,
            String cmdName) {
        //setup the log session id and command name for the common logging
        System.setProperty("LOG_SESSION_ID", logSessionId);
        System.setProperty("COMMAND_NAME", cmdName);

        String logFile = opatchDefaultLogFile;
        String loggingLevel = levelStrMap.get(logFileLevel).getName();
        String defaultLogDir = new File(opatchDefaultLogFile).getParent();
        if (defaultLogDir != null && loggingLevel != null && !defaultLogDir.isEmpty() && !loggingLevel.isEmpty()){
            LogFactory.getFactory().setupLogging(new File(defaultLogDir), loggingLevel);
        } else {
            LogFactory.getFactory().setupLogging();
        }
        // log level should be taken of Java logger, not common logging logger
        logger.setLevel(levelStrMap.get(logFileLevel));
        // When LogFactory reports a root destination, its name becomes the log file, and OPatchEnv
        // records it so the callers redirect stdout into that file.
        if(null != LogFactory.getFactory().getRootDestination()){
            logFile  = LogFactory.getFactory().getRootDestination().getDestName();
        }
        OPatchEnv.setLogFileLocationSpecified(true);
        OPatchEnv.setSpecifiedLogFileLocation(logFile);
        return logFile;
    }
}
