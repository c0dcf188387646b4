package oracle.opatch.opatchlogger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log file format without time or level: the message, ending with one line end.
 */
public class PlainFileFormatter extends Formatter
{
    @Override
    public String format(LogRecord record)
    {
        return line(formatMessage(record));
    }

    static String line(String msg)
    {
        // Examples: null gives "\n", "a" gives "a\n", and "a\n" is unchanged.
        if (msg == null)
            return "\n";
        return msg.endsWith("\n") ? msg : msg + "\n";
    }
}
