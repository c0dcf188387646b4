/*
 * report writes one line per message to the stream and then flushes; it is synchronized so that
 * lines from concurrent callers do not interleave. For the jackson type the line is the indicator
 * followed by the message as JSON, the form Receiver looks for. Any other type, including null as
 * Reporting's default reporter uses, writes only the message text.
 */
package com.oracle.cie.common.util.reporting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes reported messages to a stream: as plain lines, or for the jackson type as JSON lines
 * that start with the message indicator. With a logging level set, each message is also logged.
 */
public class Reporter
{
    private static final Logger _log = Logger.getLogger(Reporter.class.getName());
    private static final ObjectMapper _mapper = new ObjectMapper();

    private final ReporterTypes _type;
    private final PrintStream _out;
    private String _messageIndicator = "";
    private Level _messageLoggingLevel;

    protected Reporter(ReporterTypes type, OutputStream out)
    {
        _type = type;
        // An existing PrintStream is used as given; any other stream is wrapped with autoflush on.
        _out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
    }

    public ReporterTypes getType()
    {
        return _type;
    }

    public String getMessageIndicator()
    {
        return _messageIndicator;
    }

    public void setMessageIndicator(String messageIndicator)
    {
        _messageIndicator = messageIndicator != null ? messageIndicator : "";
    }

    public void setMessageLoggingLevel(Level level)
    {
        _messageLoggingLevel = level;
    }

    public synchronized void report(Message message)
    {
        if (_type == ReporterTypes.jackson)
        {
            try
            {
                _out.println(_messageIndicator + _mapper.writeValueAsString(message));
            }
            catch (JsonProcessingException e)
            {
                // A message Jackson cannot serialize is logged as a warning and not written, yet
                // it is still logged below when a level is set.
                _log.log(Level.WARNING, "Failed to write message " + message, e);
            }
        }
        else
        {
            _out.println(message.getMessage());
        }
        _out.flush();
        if (_messageLoggingLevel != null)
        {
            _log.log(_messageLoggingLevel, message.getMessage());
        }
    }
}
