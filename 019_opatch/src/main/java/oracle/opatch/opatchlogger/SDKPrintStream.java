package oracle.opatch.opatchlogger;

import java.io.PrintStream;

/**
 * Replaces System.out and System.err in SDK mode so console text goes into the log file.
 */
public class SDKPrintStream extends PrintStream
{
    public SDKPrintStream(PrintStream logStream)
    {
        // Autoflush on, so println and newline writes reach the log stream at once.
        super(logStream, true);
    }
}
