package oracle.sysman.oii.oiix;

import com.oracle.glcm.installer.common.exec.UnixOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Environment and user lookups. A variable set here overrides the process environment for later
 * lookups through this class (the JVM keeps its own copy of the environment from its start).
 */
public class OiixEnvironmentOps
{
    private static final Map<String, String> setVars = new HashMap<String, String>();

    public static String getEnv(String varName)
    {
        synchronized (setVars)
        {
            // containsKey lets a variable set to null here hide the process value instead of
            // falling back to it.
            if (setVars.containsKey(varName))
            {
                return setVars.get(varName);
            }
        }
        // System.getenv is the JVM's copy from its start and never sees what setEnv sets.
        return System.getenv(varName);
    }

    /** The C library's setenv, so that programs started later inherit what is set here. */
    private interface CLibrary extends Library
    {
        int setenv(String name, String value, int overwrite);
    }

    /**
     * Sets the variable for later lookups here and in the process environment (through the C
     * library where it has setenv), which the programs this process starts inherit.
     */
    public static void setEnv(String varName, String varValue)
    {
        synchronized (setVars)
        {
            // Stored first, so lookups through getEnv see the value even when setenv below fails.
            setVars.put(varName, varValue);
        }
        try
        {
            // Overwrite 1 replaces an existing value. The library is loaded on every call.
            Native.load("c", CLibrary.class).setenv(varName, varValue, 1);
        }
        catch (UnsatisfiedLinkError | RuntimeException e)
        {
            // no setenv here (Windows): only lookups through this class see the variable
        }
    }

    /**
     * The numeric user id of this process (Unix).
     */
    public static int ssgetUidux() throws IOException
    {
        try
        {
            // /proc/self with the unix:uid attribute works only on Linux-like systems; elsewhere
            // the id command is asked. Output that is not a number throws NumberFormatException.
            return ((Number) Files.getAttribute(Paths.get("/proc/self"), "unix:uid")).intValue();
        }
        catch (UnsupportedOperationException | IOException e)
        {
            return Integer.parseInt(run("id", "-u"));
        }
    }

    /**
     * The name of the user running this process.
     */
    public static String ssgetUidNameux() throws IOException
    {
        return run("id", "-un");
    }

    /**
     * The name of the current primary group of the given user (Unix).
     */
    public static String ssgetCurrentActiveUserGroupux(String userName) throws IOException
    {
        return run("id", "-gn", userName);
    }

    /**
     * The name of the primary group of the given user (Unix), as the installer's Unix operations
     * find it ("ErrorException" when they cannot).
     */
    public static String ssgetCurrentGroupOfUserux(String userName)
    {
        return UnixOps.ssgetCurrentGroupOfUserux(userName);
    }

    private static String run(String... cmd) throws IOException
    {
        // stderr is merged into stdout; a failed command is caught by its exit code.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            // Only the first line is taken, and it is read before waitFor.
            String line = in.readLine();
            if (p.waitFor() != 0 || line == null)
            {
                throw new IOException("Command failed: " + String.join(" ", cmd));
            }
            return line.trim();
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }
}
