package oracle.opatch;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes lsinventory output to its file exactly as printed on the console: the message only, with
 * no date or level. Messages carry their own line ends.
 */
public class LsInventoryFileFormatter extends Formatter
{
    public String format(LogRecord record)
    {
        // formatMessage applies the record's parameters and localization. No date, level or line
        // end is added.
        return formatMessage(record);
    }
}
