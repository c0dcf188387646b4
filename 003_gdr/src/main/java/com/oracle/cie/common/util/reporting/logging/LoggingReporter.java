package com.oracle.cie.common.util.reporting.logging;

import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports messages to the log, at a given level, instead of to a stream.
 */
public class LoggingReporter extends Reporter
{
    private static final Logger _log = Logger.getLogger(LoggingReporter.class.getName());

    private final Level _level;

    public LoggingReporter(Level level)
    {
        // Messages never go to this stream; report below sends them to the log instead.
        super(null, OutputStream.nullOutputStream());
        _level = level;
    }

    @Override
    public void report(Message message)
    {
        // Only the message text is logged, at the level fixed when the reporter was made.
        _log.log(_level, message.getMessage());
    }
}
