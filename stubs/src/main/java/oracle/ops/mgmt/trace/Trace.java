// Stands in for the tracing of the cluster management API (another product), which is not
// available here: its settings are kept and trace lines are appended to the log file set.
package oracle.ops.mgmt.trace;

import java.io.FileWriter;
import java.io.IOException;

public class Trace
{
    private static boolean enabled;
    private static int level;
    private static String logFile;

    public static void traceEnabled(boolean on)
    {
        enabled = on;
    }

    public static void setTraceLevel(int traceLevel)
    {
        level = traceLevel;
    }

    public static boolean configure(boolean toConsole, boolean toStdErr, boolean toFile, boolean append,
                                    String fileName, boolean timestamps)
    {
        return configure(toConsole, toStdErr, toFile, append, fileName, timestamps, false);
    }

    /**
     * Takes the trace file; true when tracing to it can start.
     */
    public static boolean configure(boolean toConsole, boolean toStdErr, boolean toFile, boolean append,
                                    String fileName, boolean timestamps, boolean threadNames)
    {
        if (!toFile || fileName == null)
        {
            return false;
        }
        logFile = fileName;
        return true;
    }

    public static void enableLogging(String fileName)
    {
        enableLogging(fileName, true);
    }

    public static void enableLogging(String fileName, boolean append)
    {
        logFile = fileName;
        out("trace enabled at level " + level, append);
    }

    public static void out(String line)
    {
        out(line, true);
    }

    private static void out(String line, boolean append)
    {
        if (!enabled || logFile == null)
        {
            return;
        }
        try (FileWriter w = new FileWriter(logFile, append))
        {
            w.write(line + System.lineSeparator());
        }
        catch (IOException e)
        {
            // tracing never stops the caller
        }
    }
}
