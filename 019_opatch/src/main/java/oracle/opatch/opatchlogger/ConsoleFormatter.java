package oracle.opatch.opatchlogger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console format: the message text as given; callers add their own line ends.
 */
public class ConsoleFormatter extends Formatter
{
    @Override
    public String format(LogRecord record)
    {
        // No line end is added; formatMessage only fills in the message parameters.
        return formatMessage(record);
    }
}
