package oracle.opatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Drains one output stream of a child process into outputString, line by line, optionally
 * echoing each line to the log and the console.
 */
public class ReaderThread extends Thread
{
    /** Set by SystemCall.setOPatchLogOutput: each line also goes to the log. */
    static boolean printOnLog = false;

    /** Set by SystemCall.setConsoleOutput: each line is also printed on the console. */
    static boolean printConsole = false;

    private final BufferedReader reader;

    public String outputString = "";

    public ReaderThread(InputStreamReader stream, String name)
    {
        super(name);
        reader = new BufferedReader(stream);
    }

    @Override
    public void run()
    {
        StringBuffer buff = new StringBuffer();
        try
        {
            String line;
            // The loop reads until the child closes the stream. If this thread stopped early, a
            // child writing more than the pipe holds would block.
            while ((line = reader.readLine()) != null)
            {
                buff.append(line).append("\n");
                if (printConsole)
                    OLogger.printlnOnConsole(line);
                if (printOnLog)
                    OLogger.printlnOnLog(line);
            }
        }
        catch (IOException e)
        {
            // A read failure ends the output with the exception message instead of a line.
            buff.append(e.getMessage());
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                // nothing to do
            }
        }
        // outputString is set only once the stream has ended. Read it after join(); before that it
        // is still empty.
        outputString = buff.toString();
    }
}
