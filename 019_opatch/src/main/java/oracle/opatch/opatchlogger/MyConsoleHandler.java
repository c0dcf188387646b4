package oracle.opatch.opatchlogger;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Console handler writing to the current System.out (System.err for SEVERE). When System.out is
 * the command-line tee, only its console side is written, since the file handler logs the record.
 */
public class MyConsoleHandler extends ConsoleHandler
{
    @Override
    public void publish(LogRecord record)
    {
        if (record == null || !isLoggable(record))
            return;
        String msg = getFormatter() != null ? getFormatter().format(record) : record.getMessage();
        // SEVERE and higher count as errors.
        boolean error = record.getLevel().intValue() >= Level.SEVERE.intValue();
        // System.out is read on every call, so a stream swapped in after setup is used.
        PrintStream out = System.out;
        if (out instanceof CmdLinePrintStream)
        {
            CmdLinePrintStream cmd = (CmdLinePrintStream) out;
            if (error)
                cmd.printlnError(msg.endsWith("\n") ? msg.substring(0, msg.length() - 1) : msg);
            else
                cmd.printPrimary(msg);
            return;
        }
        // When System.err is the SDK stream, errors go to System.out as well.
        PrintStream target = (error && !(System.err instanceof SDKPrintStream)) ? System.err : out;
        target.print(msg);
        target.flush();
    }

    @Override
    public void flush()
    {
        System.out.flush();
    }
}
