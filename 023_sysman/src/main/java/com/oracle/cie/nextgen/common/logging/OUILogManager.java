/*
 * Attaches one FileHandler to the loggers of both package roots and turns off their parent
 * handlers, so their records go only to that file. The no-argument and name-only forms build a
 * timestamped path and delegate to setupLogging(level, fileName), which swaps the new handler in
 * for the previous one. populatePermLogProperties needs logFile from an earlier setup and runs the
 * default setup first when there was none.
 */
package com.oracle.cie.nextgen.common.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.sysman.nextgen.config.OUIConfig;
import oracle.sysman.nextgen.config.impl.OUIConfigFactoryImpl;

/**
 * Sends the log records of the installer libraries (loggers under "oracle.sysman" and
 * "com.oracle.cie") to one log file, and keeps permLog.properties beside it.
 */
public class OUILogManager
{
    private static final String[] LOGGERS = { "oracle.sysman", "com.oracle.cie" };

    /**
     * The handler now attached; kept so the next setup can detach and close it.
     */
    private Handler handler;
    /**
     * Absolute path of the current log; null until a setup succeeds.
     */
    private String logFile;

    OUILogManager()
    {
    }

    /**
     * Logs into installActions<time>.log in the log path of the installer's configuration, at its
     * log level (INFO if none); without a log path, as setupLogging("installActions").
     */
    public void setupLogging() throws LoggingException
    {
        OUIConfig config = OUIConfigFactoryImpl.getInstance().getOUIConfig();
        if (config.getLogPath() == null)
        {
            setupLogging("installActions");
            return;
        }
        // Two setups within the same second get the same name; the handler opens in append mode,
        // so both write one file.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        setupLogging(config.getLogLevel() == null ? Level.INFO.getName() : config.getLogLevel(),
                     new File(config.getLogPath(), "installActions" + stamp + ".log").getPath());
    }

    /** Logs at INFO into <name><time>.log in the temporary directory. */
    public void setupLogging(String name) throws LoggingException
    {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        setupLogging(Level.INFO.getName(), new File(System.getProperty("java.io.tmpdir"), name + stamp + ".log").getPath());
    }

    public synchronized void setupLogging(String level, String fileName) throws LoggingException
    {
        try
        {
            // Accepts names such as "FINE" or numbers such as "500"; an unknown name throws
            // IllegalArgumentException, reported as LoggingException before any logger is changed.
            Level l = Level.parse(level);
            Path p = Paths.get(fileName).toAbsolutePath();
            // Creates missing parent folders so a fresh log path can be opened.
            if (p.getParent() != null)
                Files.createDirectories(p.getParent());
            FileHandler fh = new FileHandler(p.toString(), true);
            fh.setFormatter(new SimpleFormatter());
            fh.setLevel(l);
            for (String name : LOGGERS)
            {
                Logger logger = Logger.getLogger(name);
                // The old handler is detached first, or each record would be written to both
                // files.
                if (handler != null)
                    logger.removeHandler(handler);
                logger.addHandler(fh);
                logger.setLevel(l);
                logger.setUseParentHandlers(false);
            }
            // Closed only after every logger has switched, so no logger is left pointing at a
            // closed handler.
            if (handler != null)
                handler.close();
            handler = fh;
            logFile = p.toString();
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new LoggingException("Cannot set up logging to " + fileName, e);
        }
    }

    /** Records key=value in permLog.properties next to the current log file. */
    public synchronized void populatePermLogProperties(String key, String value) throws LoggingException
    {
        if (logFile == null)
            setupLogging();
        // The properties file sits in the folder of the current log.
        Path props = Paths.get(logFile).getParent().resolve("permLog.properties");
        Properties p = new Properties();
        try
        {
            // Existing keys are loaded first so each call adds or replaces one key and keeps the
            // rest; the file is then rewritten whole.
            if (Files.exists(props))
            {
                try (InputStream in = Files.newInputStream(props))
                {
                    p.load(in);
                }
            }
            p.setProperty(key, value);
            try (OutputStream out = Files.newOutputStream(props))
            {
                p.store(out, null);
            }
        }
        catch (IOException e)
        {
            throw new LoggingException("Cannot write " + props, e);
        }
    }
}
