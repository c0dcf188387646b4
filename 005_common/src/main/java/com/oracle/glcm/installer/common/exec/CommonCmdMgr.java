package com.oracle.glcm.installer.common.exec;

import com.oracle.glcm.installer.common.util.NativeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs the host commands of the installer by name. Each name stands for a shell command line in
 * the resource commands.properties beside this class, in which $1, $2 ... are the arguments; it
 * runs as /bin/sh -c line sh args..., so arguments are never split or interpreted. The exit code
 * of the command is returned.
 */
public class CommonCmdMgr
{
    private static final String SHELL = "/bin/sh";
    /**
     * Created on first use, under the lock of getInstance.
     */
    private static CommonCmdMgr _instance;

    private final Properties _commands = new Properties();

    private CommonCmdMgr()
    {
        // A missing or unreadable resource leaves no commands, and then every exec throws "Unknown
        // command".
        try (InputStream in = CommonCmdMgr.class.getResourceAsStream("commands.properties"))
        {
            if (in != null)
            {
                _commands.load(in);
            }
        }
        catch (IOException e)
        {
            // no commands: every exec fails with a NativeException
        }
    }

    public static synchronized CommonCmdMgr getInstance()
    {
        if (_instance == null)
        {
            _instance = new CommonCmdMgr();
        }
        return _instance;
    }

    public boolean hasCommand(String name)
    {
        return _commands.containsKey(name);
    }

    /** Runs the command; its output is dropped. */
    public int exec(String name, String... args) throws NativeException
    {
        return exec(name, null, null, null, null, null, args);
    }

    /** Runs the command, writing its output to out. */
    public int exec(String name, OutputStream out, String... args) throws NativeException
    {
        return exec(name, null, null, null, out, null, args);
    }

    /** Runs the command in the folder cwd, writing its output and errors to out and err. */
    public int exec(String name, File cwd, OutputStream out, OutputStream err, String... args) throws NativeException
    {
        return exec(name, null, cwd, null, out, err, args);
    }

    /**
     * Runs the command with the environment env (null: this process's) in the folder cwd (null:
     * this process's), feeding it in and writing its output and errors to out and err (null:
     * none, dropped).
     */
    public int exec(String name, Map<String, String> env, File cwd, InputStream in, OutputStream out,
                    OutputStream err, String... args) throws NativeException
    {
        String line = _commands.getProperty(name);
        if (line == null)
        {
            throw new NativeException("Unknown command " + name);
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(SHELL);
        cmd.add("-c");
        cmd.add(line);
        // "sh" becomes $0, so the first argument is $1.
        cmd.add("sh");
        for (String arg : args)
        {
            cmd.add(arg);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (env != null)
        {
            // env replaces the inherited environment rather than adding to it. A map without PATH
            // leaves the command with no PATH.
            pb.environment().clear();
            pb.environment().putAll(env);
        }
        if (cwd != null)
        {
            pb.directory(cwd);
        }
        if (in == null)
        {
            // A command that reads input then sees end of file at once instead of waiting.
            pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        }
        if (out == null)
        {
            // Output nobody reads is discarded, so a full pipe cannot block the process.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        if (err == null)
        {
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        try
        {
            Process p = pb.start();
            Thread feeder = null;
            if (in != null)
            {
                // Input is fed on its own thread so the process can write output at the same time.
                // Closing the stream afterwards signals the end of input.
                feeder = copy(in, p.getOutputStream(), true);
            }
            // Errors are copied on another thread while this thread reads the output. Reading both
            // pipes on one thread could stall once the unread pipe fills.
            Thread errCopier = err == null ? null : copy(p.getErrorStream(), err, false);
            if (out != null)
            {
                // Blocks until the process closes its output.
                p.getInputStream().transferTo(out);
                out.flush();
            }
            if (errCopier != null)
            {
                // Waits so that all error output is written before the exit code is returned.
                errCopier.join();
            }
            int rc = p.waitFor();
            if (feeder != null)
            {
                // The process has ended, so its input is no longer read.
                feeder.interrupt();
            }
            return rc;
        }
        catch (IOException e)
        {
            throw new NativeException("Cannot run " + name + ": " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            throw new NativeException("Interrupted while running " + name, e);
        }
    }

    private static Thread copy(final InputStream from, final OutputStream to, final boolean close)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Read or write failures are dropped. The exit code is still returned.
                    from.transferTo(to);
                    to.flush();
                    if (close)
                    {
                        to.close();
                    }
                }
                catch (IOException e)
                {
                    // the process ended or the stream closed
                }
            }
        };
        // A daemon thread, so a copy that stays blocked does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
