package oracle.sysman.oii.oiio.oiiol;

import java.io.File;
import java.util.logging.Logger;

/**
 * Writes installer messages to the console and the installer log.
 */
public class OiiolTextLogger
{
    private static final Logger _logger = Logger.getLogger(OiiolTextLogger.class.getName());

    public static void writeMessageToConsole(String msg)
    {
        // Console only; use writeToLogAndConsole for messages that must also be kept in the log.
        System.out.println(msg);
    }

    public static void writeToLogAndConsole(String msg)
    {
        _logger.info(msg);
        writeMessageToConsole(msg);
    }

    /**
     * Where the installer logs are written (the log manager writes them to the temporary folder);
     * with fullPath false, only its name.
     */
    public static String getLogName(boolean fullPath)
    {
        // Only the folder is returned; the log file names are not part of it.
        File dir = new File(System.getProperty("java.io.tmpdir"));
        return fullPath ? dir.getAbsolutePath() : dir.getName();
    }

    /**
     * The strings as a list for the log: {a, b}.
     */
    public static StringBuffer StringArrayToStringBuf(String[] values)
    {
        // {"a", "b"} gives {a, b}, an empty array gives {}, and a null element prints as null.
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < values.length; i++)
        {
            sb.append(i > 0 ? ", " : "").append(values[i]);
        }
        return sb.append('}');
    }
}
