/*
 * Pairs a logging Handler with the name it writes to. The stdout factory builds a handler that
 * flushes after each record, and the file factory opens a FileHandler on the absolute path.
 * LogFactory installs the handler on its loggers.
 */
package com.oracle.cie.common.util.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Where log records go: standard output or a file, by name.
 */
public class Destination
{
    static final String STDOUT = "stdout";

    private final String destName;
    private final Handler handler;

    private Destination(String destName, Handler handler)
    {
        this.destName = destName;
        this.handler = handler;
        // Replaces whatever formatter the handler had, so a FileHandler also writes plain text
        // rather than its default XML.
        handler.setFormatter(new SimpleFormatter());
    }

    public static Destination createSystemOutDestination()
    {
        return new Destination(STDOUT, new StreamHandler(System.out, new SimpleFormatter())
        {
            @Override
            public synchronized void publish(LogRecord record)
            {
                super.publish(record);
                // StreamHandler buffers its output; flushing here makes each record appear at
                // once.
                flush();
            }
        });
    }

    /** A log file, its directory created when missing. */
    static Destination createFileDestination(String file, boolean append)
    {
        try
        {
            // Made absolute so that a bare name such as run.log has a parent directory to create
            // and the recorded name is the full path.
            Path p = Paths.get(file).toAbsolutePath();
            if (p.getParent() != null)
                Files.createDirectories(p.getParent());
            return new Destination(p.toString(), new FileHandler(p.toString(), append));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot open log file " + file, e);
        }
    }

    /** "stdout" or the path of the log file. */
    public String getDestName()
    {
        return destName;
    }

    Handler getHandler()
    {
        return handler;
    }
}
