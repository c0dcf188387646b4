/*
 * Log file formatter that prefixes each record with its time and level name before the message,
 * which PlainFileFormatter.line finishes.
 */
package oracle.opatch.opatchlogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log file format: "[time] [LEVEL] message", one record per line.
 */
public class FileFormatter extends Formatter
{
    /**
     * SimpleDateFormat is not thread-safe, so format is synchronized on this formatter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");

    @Override
    public synchronized String format(LogRecord record)
    {
        StringBuffer buff = new StringBuffer("[");
        buff.append(dateFormat.format(new Date(record.getMillis())));
        buff.append("] [").append(record.getLevel().getName()).append("] ");
        buff.append(PlainFileFormatter.line(formatMessage(record)));
        return buff.toString();
    }
}
