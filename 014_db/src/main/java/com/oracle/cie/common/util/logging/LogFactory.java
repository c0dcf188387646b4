package com.oracle.cie.common.util.logging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up java.util.logging for a program run: the root loggers (the root logger, or the named
 * ones) write at a level to one destination, a log file or standard output.
 */
public class LogFactory
{
    /**
     * There is one factory per JVM; each setup replaces the previous one rather than adding to it.
     */
    private static final LogFactory FACTORY = new LogFactory();

    private final List<Logger> rootLogs = new ArrayList<Logger>();
    private Destination rootDestination;
    private Level rootLevel = Level.INFO;

    private LogFactory()
    {
    }

    public static LogFactory getFactory()
    {
        return FACTORY;
    }

    /** Logs at INFO into a file in the working directory. */
    public void setupLogging()
    {
        setupLogging(new File(System.getProperty("user.dir")), Level.INFO.getName());
    }

    /**
     * Logs into a file in logDir named after the COMMAND_NAME and LOG_SESSION_ID system
     * properties, or after the time when they are not set.
     */
    public void setupLogging(File logDir, String level)
    {
        String cmd = System.getProperty("COMMAND_NAME");
        String session = System.getProperty("LOG_SESSION_ID");
        String name;
        // Both properties must be non-empty: COMMAND_NAME=config with LOG_SESSION_ID=42 gives
        // "config_42.log".
        if (cmd != null && !cmd.isEmpty() && session != null && !session.isEmpty())
            name = cmd + "_" + session + ".log";
        else
            name = "log_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log";
        setupLogging(new File(logDir, name).getPath(), level, true, new String[0]);
    }

    public void setupLogging(String log, String level)
    {
        setupLogging(log, level, true, new String[0]);
    }

    public void setupLogging(String log, String level, boolean append)
    {
        setupLogging(log, level, append, new String[0]);
    }

    /**
     * log is a file path or "stdout"; a null level means INFO. loggerNames are the root loggers;
     * none means the root logger. Their earlier handlers (a console handler, a previous setup) are removed.
     */
    public synchronized void setupLogging(String log, String level, boolean append, String[] loggerNames)
    {
        // Level.parse takes names such as "FINE" or numbers such as "500". Anything else throws
        // IllegalArgumentException before any handler is touched.
        Level l = (level == null || level.isEmpty()) ? Level.INFO : Level.parse(level);
        // The new destination is opened before the old one is detached, so a log file that cannot
        // be opened leaves the previous setup working.
        Destination dest = (log == null || log.equals(Destination.STDOUT))
                ? Destination.createSystemOutDestination() : Destination.createFileDestination(log, append);
        // The previous handler is detached from every logger of the last setup, including loggers
        // not named this time.
        for (Logger logger : rootLogs)
        {
            if (rootDestination != null)
                logger.removeHandler(rootDestination.getHandler());
        }
        rootLogs.clear();
        if (loggerNames == null || loggerNames.length == 0)
            loggerNames = new String[] { "" };
        for (String name : loggerNames)
        {
            Logger logger = Logger.getLogger(name);
            // Every handler is removed, the console handler too, so records are not written twice.
            for (java.util.logging.Handler h : logger.getHandlers())
                logger.removeHandler(h);
            logger.setLevel(l);
            logger.addHandler(dest.getHandler());
            rootLogs.add(logger);
        }
        // The handler filters on its own level as well; without this the stdout handler would keep
        // its default of INFO and drop finer records.
        dest.getHandler().setLevel(l);
        rootDestination = dest;
        rootLevel = l;
    }

    public Destination getRootDestination()
    {
        return rootDestination;
    }

    public Level getRootLevel()
    {
        return rootLevel;
    }

    public List<Logger> getRootLogs()
    {
        return Collections.unmodifiableList(rootLogs);
    }

    public void addDestination(Logger logger, Destination destination)
    {
        // An added destination takes the level of the latest setup; a later setup does not change
        // it.
        destination.getHandler().setLevel(rootLevel);
        logger.addHandler(destination.getHandler());
    }
}
