package oracle.sysman.oii.oiip.oiipg;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Starts programs for the spawner, and the second try when a program cannot be started as given:
 * a script file that may not be executed runs through the shell.
 */
public class OiipgSpawn
{
    private static final String SHELL = "/bin/sh";

    // what the shell prints when it cannot run the script it was given
    private static final String[] KNOWN_ERRORS = { ": not found", "Permission denied", "Can't open",
        "cannot open", "No such file or directory" };

    /**
     * Starts the command line without waiting for it. Nobody reads its output or writes its input,
     * so its output is discarded and its input closed, leaving no pipe open.
     */
    public void asyncExec(String command) throws IOException
    {
        new ProcessBuilder(command.trim().split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
    }

    /**
     * The command line run through the shell when its program is a file that exists but may not
     * be executed; otherwise the command line unchanged.
     */
    public String modifyCmdLine(String command)
    {
        StringTokenizer st = new StringTokenizer(command);
        if (st.hasMoreTokens())
        {
            File program = new File(st.nextToken());
            if (program.isFile() && !program.canExecute() && new File(SHELL).canExecute())
            {
                return SHELL + " " + command.trim();
            }
        }
        return command;
    }

    /**
     * The command that opens a file of this kind; here, where files have no associated program,
     * the command itself.
     */
    public static String getAssociatedCommand(String command)
    {
        return command;
    }

    /**
     * True when the error output holds a message of the shell saying it could not run the program.
     */
    public boolean checkForErr(String errOutput)
    {
        if (errOutput != null)
        {
            for (String err : KNOWN_ERRORS)
            {
                if (errOutput.contains(err))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
