package oracle.opatch.opatchlogger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static logging facade of OPatch. It owns one OLoggerImpl; the levels are the int values of the
 * java.util.logging levels. Messages named by an "OUI-nnnnn" key come from the OPatchMsgs bundle,
 * or, for the keys it lacks, from OPatchUtilRuntimeRes (the OPatchUtilResID texts).
 * The protected members are reached through OPatchACL.invokeOLogger.
 */
public class OLogger
{
    /**
     * These are the int values of the java.util.logging levels, so they compare directly with the
     * console and file levels. A console level of OFF means console output is disabled.
     */
    public static final int OFF = Integer.MAX_VALUE;
    public static final int SEVERE = 1000;
    public static final int WARNING = 900;
    public static final int INFO = 800;
    public static final int CONFIG = 700;
    public static final int FINE = 500;
    public static final int FINER = 400;
    public static final int FINEST = 300;

    /** The message bundle read by getString(key, ...); RUNTIME_BUNDLE has the keys it lacks. */
    public static final String MESSAGE_BUNDLE = "oracle.opatch.opatchlogger.OPatchMsgs";

    /** The texts of the OPatchUtilResID keys (OUI-67301 ...). */
    private static final String RUNTIME_BUNDLE = "oracle.opatch.opatchutil.OPatchUtilRuntimeRes";

    /**
     * Created when the class loads; every static method delegates to this one instance.
     */
    private static final OLoggerImpl impl = new OLoggerImpl();

    /** Same name as the logger OLoggerImpl built on this thread. */
    private static final String loggerName = "oracle.opatch.OPatch." + Thread.currentThread().getName();

    /**
     * Set only through setDebug; isDebug also honours the OPatch.DEBUG property.
     */
    private static boolean debug = false;

    /** The text of the last error(), so that OPatch.main does not show a failure twice. */
    private static String lastError;

    /** The last line println() printed, which OPatch.main does not show again either. */
    private static String lastPrinted;

    /**
     * No instances: all state is static.
     */
    private OLogger()
    {
    }

    // ---- messages of the bundle ----

    public static String getString(String key)
    {
        return getString(MESSAGE_BUNDLE, key, null);
    }

    public static String getString(String key, Object[] objs)
    {
        return getString(MESSAGE_BUNDLE, key, objs);
    }

    public static String getString(String sRes, String key)
    {
        return getString(sRes, key, null);
    }

    /**
     * Text of key in bundle sRes, with {n} filled from objs. A key that MESSAGE_BUNDLE lacks is
     * read from RUNTIME_BUNDLE. A missing bundle or key gives IllegalArgumentException.
     */
    public static String getString(String sRes, String key, Object[] objs)
    {
        String text;
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(sRes);
            // Only the default bundle falls back. A key missing from any other named bundle fails
            // at once, and one missing from both bundles fails too.
            if (sRes.equals(MESSAGE_BUNDLE) && !bundle.containsKey(key))
                bundle = ResourceBundle.getBundle(RUNTIME_BUNDLE);
            text = bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // Callers such as isKey rely on this exception to tell a key from free text.
            throw new IllegalArgumentException("No message for key " + key + " in " + sRes, e);
        }
        // Without arguments the text is returned as it stands, so braces and quotes in it are left
        // alone. With arguments a single quote must be doubled. For example, "Patch {0} applied"
        // with {"123"} gives "Patch 123 applied".
        if (objs == null || objs.length == 0)
            return text;
        return MessageFormat.format(text, objs);
    }

    /**
     * This lets info, error and warn take either a key or ready text: anything that is not a key
     * of either bundle, null included, is logged as given.
     */
    private static boolean isKey(String key)
    {
        if (key == null)
            return false;
        try
        {
            // The text is loaded only to test the key and is then discarded.
            getString(key);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    // ---- console and log output ----

    private static Logger logger()
    {
        // The name was fixed when the class loaded, from the thread that loaded it.
        return Logger.getLogger(loggerName);
    }

    /**
     * Logs through the handlers of the logger: the console handler and the log file handler each
     * filter by their own level. Before initialisation only messages at the console level or
     * above are printed, on standard output.
     */
    public static void log(int level, String message)
    {
        if (!impl.isLoggerInitialized())
        {
            if (level >= impl.getLogLevel())
                System.out.println(message);
            return;
        }
        // A level that is not in levelStrMap, such as 850, is logged at INFO.
        Level l = OLoggerImpl.levelStrMap.get(level);
        logger().log(l == null ? Level.INFO : l, message + "\n");
    }

    /** Logs a MessageFormat pattern at INFO. */
    public static void log(String pattern, Object... args)
    {
        String message;
        // A null pattern logs the first argument, or "null". Without arguments the pattern is
        // logged verbatim, braces and quotes included. For example, log("Home {0}", "/u01") logs
        // "Home /u01".
        if (pattern == null)
            message = (args == null || args.length == 0) ? "null" : String.valueOf(args[0]);
        else if (args == null || args.length == 0)
            message = pattern;
        else
            message = MessageFormat.format(pattern, args);
        log(INFO, message);
    }

    public static void println(String message)
    {
        impl.printlnOnConsole(message);
        impl.justlog(INFO, message);
        // Only whole lines are recorded; print() does not update this, so partial lines never
        // count for isErrorShown.
        lastPrinted = message;
    }

    public static void println(Object message)
    {
        println(String.valueOf(message));
    }

    public static void print(String message)
    {
        impl.printOnConsole(message);
        impl.justlog(INFO, message);
    }

    public static void printlnOnConsole(String message)
    {
        impl.printlnOnConsole(message);
    }

    public static void printlnOnLog(String message)
    {
        impl.printlnOnLog(INFO, message);
    }

    public static void printlnOnLog(int level, String message)
    {
        impl.printlnOnLog(level, message);
    }

    /** Always logged; printed on the console too in verbose mode (console level FINE or lower). */
    public static void printlnOnLogAndVerbose(String message)
    {
        impl.printlnOnLog(INFO, message);
        // The console level, not debug mode, decides here: FINER and FINEST print as well, INFO
        // (800) does not.
        if (impl.getLogLevel() <= FINE)
            impl.printlnOnConsole(message);
    }

    public static void justlog(int level, String message)
    {
        impl.justlog(level, message);
    }

    public static void justDebugLog(String message)
    {
        impl.justDebugLog(message);
    }

    /** Logged at FINE; in debug mode also printed on the console. */
    public static void debug(Object message)
    {
        // String.valueOf lets a null message log as "null" instead of failing.
        String text = String.valueOf(message);
        // Debug mode prints whatever the console level is; the log gets the message at FINE either
        // way.
        if (isDebug())
            impl.printlnOnConsole(text);
        impl.justlog(FINE, text);
    }

    /** Logged at FINE, which reaches the console when -verbose lowered the console level. */
    public static void verbose(Object caller, StringBuffer message)
    {
        // This goes through log(), so before initialisation it reaches stdout only if the console
        // level is FINE or lower.
        log(FINE, String.valueOf(message));
    }

    public static void verbose(Object caller, String message)
    {
        log(FINE, message);
    }

    /** Logs the message with the current time appended. */
    public static void logTime(StringBuffer message)
    {
        // No separator is added between the message and the time.
        impl.printlnOnLog(INFO, message.toString() + new java.util.Date().toString());
    }

    public static void printStackTrace(Throwable t)
    {
        if (t == null)
            return;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // The trace reaches the console only in debug mode, but always reaches the log at SEVERE.
        if (isDebug())
            impl.printlnOnConsole(sw.toString());
        impl.justlog(SEVERE, sw.toString());
    }

    // ---- keyed messages ----

    public static String info(String key)
    {
        return info(key, null);
    }

    public static String info(String key, Object[] objs)
    {
        // Free text that is no key is logged as it stands and returned unchanged.
        if (!isKey(key))
        {
            log(INFO, key);
            return key;
        }
        return impl.logres(INFO, key, objs);
    }

    public static String error(String key)
    {
        return error(key, null);
    }

    public static String error(String key, Object[] objs)
    {
        if (!isKey(key))
        {
            log(SEVERE, key);
            // Both paths record lastError, so isErrorShown sees keyed and plain errors alike.
            return lastError = key;
        }
        return lastError = impl.logres(SEVERE, key, objs);
    }

    /** True if the last error printed by error() holds the message, or println() printed it last. */
    public static boolean isErrorShown(String message)
    {
        // The message only has to be part of the last error's text, but must equal the last
        // println line. Only the most recent of each is remembered, and null is never shown.
        return message != null && (lastError != null && lastError.contains(message) || message.equals(lastPrinted));
    }

    public static String warn(String key)
    {
        return warn(key, null);
    }

    /** Keyed warnings are also kept for the warning list printed at the end. */
    public static String warn(String key, Object[] objs)
    {
        // Plain text is only logged; it never joins the warning list that closeLogFile prints.
        if (!isKey(key))
        {
            log(WARNING, key);
            return key;
        }
        return impl.warn(key, objs);
    }

    /** Prints the text of key (without the key) on the console and in the log. */
    public static void printlnres(String key)
    {
        // Unlike info(), a key found in neither bundle throws IllegalArgumentException here.
        println(getString(key));
    }

    public static void printlnres(String key, Object[] objs)
    {
        println(getString(key, objs));
    }

    /** Writes "key:text" to the log only. */
    public static void onlyLogInfo(String key)
    {
        onlyLogInfo(key, null);
    }

    public static void onlyLogInfo(String key, Object[] objs)
    {
        // This also throws for an unknown key. The "key:" prefix lets the log be searched by
        // message ID.
        impl.justlog(INFO, key + ":" + getString(key, objs));
    }

    // ---- state ----

    public static boolean isOPatchCmdLineMode()
    {
        return !OPatchEnv.isOPatchSDKMode();
    }

    public static boolean isConsoleOutputDisabled()
    {
        // Console output counts as disabled only when the level is exactly OFF.
        return impl.getLogLevel() == OFF;
    }

    public static void disableConsoleOutput()
    {
        impl.disableConsoleOutput(false);
    }

    public static void disableConsoleOutput(boolean force)
    {
        impl.disableConsoleOutput(force);
    }

    public static void enableConsoleOutput()
    {
        impl.enableConsoleOutput(false);
    }

    public static void enableConsoleOutput(boolean force)
    {
        impl.enableConsoleOutput(force);
    }

    public static void enableConsoleOutput(int level, boolean force)
    {
        impl.enableConsoleOutput(level, force);
    }

    public static void setLogLevel(int level)
    {
        impl.setLogLevel(level);
    }

    /** Debug is on by setDebug or the OPatch.DEBUG=true system property. */
    public static boolean isDebug()
    {
        // The property is read on every call, so setting it at runtime takes effect at once;
        // "TRUE" counts as well.
        return debug || "true".equalsIgnoreCase(System.getProperty("OPatch.DEBUG"));
    }

    public static String getFormatTimeStamp()
    {
        return impl.getSafeFormatTimeStamp();
    }

    /**
     * Log file of an SDK session: the home's log directory, then
     * "<keyword>_<patch ID>_<time stamp>.log".
     */
    public static String getSpecifiedLogFileLocation(String oracleHomePath, String cookedPatchID,
            String keyword)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getLogFileLocation(oracleHomePath));
        buff.append(File.separator);
        buff.append(keyword);
        // A null or empty patch ID drops the "_<ID>" part. For example, keyword "apply" gives
        // "apply_<stamp>.log", and with ID "123" it gives "apply_123_<stamp>.log".
        if (cookedPatchID != null && !cookedPatchID.equals(""))
            buff.append("_").append(cookedPatchID);
        buff.append("_").append(impl.getSafeFormatTimeStamp()).append(".log");
        return buff.toString();
    }

    // ---- reached through OPatchACL.invokeOLogger ----

    protected static void setDebug(boolean b)
    {
        debug = b;
    }

    protected static void setLogFileLevel(int level)
    {
        impl.setLogFileLevel(level);
    }

    protected static void initJavaLogger(String oracleHomePath, String consoleLevel, String fileLevel)
            throws Exception
    {
        impl.initJavaLogger(oracleHomePath, consoleLevel, fileLevel);
    }

    protected static void initJavaLogger(String oracleHomePath, String javaFileName, String consoleLevel,
            String fileLevel, boolean plainFileFormat) throws Exception
    {
        impl.initJavaLogger(oracleHomePath, javaFileName, consoleLevel, fileLevel, plainFileFormat);
    }

    protected static void initJavaLogger(String oracleHomePath, String cookedPatchID, String keyword,
            String consoleLevel, String fileLevel, boolean printLogFile, boolean plainFileFormat)
            throws Exception
    {
        impl.initJavaLogger(oracleHomePath, cookedPatchID, keyword, consoleLevel, fileLevel,
                printLogFile, plainFileFormat);
    }

    protected static void reInitJavaLogger(String logFileLocation, String consoleLevel, String fileLevel,
            boolean plainFileFormat) throws Exception
    {
        impl.reInitJavaLogger(logFileLocation, consoleLevel, fileLevel, plainFileFormat);
    }

    /** Name of the session log file: "opatch" plus the time stamp of this run. */
    protected static String getLogFileName()
    {
        return "opatch" + impl.getSafeFormatTimeStamp() + ".log";
    }

    protected static String getLogFileLocation()
    {
        return impl.getLogFileLocation();
    }

    /** "<log dir>/lsinv/lsinventory<time stamp>.txt", creating the lsinv directory. */
    protected static String getOutputFileNameForLsInv(String oracleHomePath, String sessionType)
            throws IllegalAccessException
    {
        String dir = lsInvDir(oracleHomePath);
        // A null or empty session type falls back to "lsinventory".
        String name = (sessionType == null || sessionType.equals("")) ? "lsinventory" : sessionType;
        return dir + File.separator + name + impl.getSafeFormatTimeStamp() + ".txt";
    }

    /** "<log dir>/lsinv/<base>_<time stamp>.<ext>" for the all-nodes listing files. */
    protected static String getOutputFileNameForLsInvAllNodes(String oracleHomePath, String fileName)
            throws IllegalAccessException
    {
        String dir = lsInvDir(oracleHomePath);
        // Only a dot after the first character splits off an extension. For example, "nodes.txt"
        // becomes "nodes_<stamp>.txt" and "a.b.txt" becomes "a.b_<stamp>.txt", while ".hidden" and
        // "nodes" get the stamp at the end.
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        return dir + File.separator + base + "_" + impl.getSafeFormatTimeStamp() + ext;
    }

    private static String lsInvDir(String oracleHomePath) throws IllegalAccessException
    {
        String dir = OPatchACL.getLsInvOutputFileLocation(impl, oracleHomePath);
        // With logging disabled nothing is created, but the path is still returned.
        if (!OPatchEnv.isLogDisabled())
        {
            Path p = WrapperFactory.getNioServiceWrapper().getPath(dir);
            try
            {
                Files.createDirectories(p);
            }
            catch (Exception e)
            {
                // A failure to create the directory is only logged at FINE; the path is returned
                // regardless.
                debug("Could not create " + dir + ": " + e.getMessage());
            }
        }
        return dir;
    }

    protected static void setLsInventoryFileHandler(FileHandler handler)
    {
        impl.setLsInventoryFileHandler(handler);
    }

    protected static void addHandler(Handler handler)
    {
        impl.addHandler(handler);
    }

    protected static void rmHandler(Handler handler)
    {
        impl.rmHandler(handler);
    }

    /** Install time as the inventory records it, e.g. "2024.Jan.02 14:05:09 UTC". */
    protected static String getOUIInstallTime()
    {
        // Locale.ENGLISH keeps month names such as "Jan" the same whatever the default locale is.
        return new SimpleDateFormat("yyyy.MMM.dd HH:mm:ss zzz", Locale.ENGLISH)
                .format(new java.util.Date());
    }

    /** Prints the collected warnings, then closes every log file. */
    protected static void closeLogFile()
    {
        // Warnings go out before the log files close, and the list is reset so a later close does
        // not print them again.
        if (impl.getWarningListLength() > 0)
        {
            impl.printWarningList();
            impl.resetWarningList();
        }
        impl.closeLogFile();
    }

    /** Closes the log files before a child process that writes to them runs. */
    protected static void closeDiskLogFile()
    {
        // Unlike closeLogFile, this leaves the warning list for the final close.
        impl.closeLogFile();
    }

    protected static boolean isLoggerInitialized()
    {
        return impl.isLoggerInitialized();
    }
}
