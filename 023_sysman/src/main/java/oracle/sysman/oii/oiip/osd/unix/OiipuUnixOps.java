package oracle.sysman.oii.oiip.osd.unix;

import java.io.IOException;

import oracle.sysman.oii.oiil.OiilNativeException;

/**
 * Unix operations of the installer.
 */
public class OiipuUnixOps
{
    /**
     * Runs the command line through /bin/sh with English messages (LC_ALL=C) and waits for it; its
     * own output goes only where the command line redirects it. Returns its exit code.
     */
    public static int sysFunctionEnglish(String command) throws OiilNativeException
    {
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
        // LC_ALL overrides every other locale setting; LANG is set too, for programs that read
        // only that.
        pb.environment().put("LC_ALL", "C");
        pb.environment().put("LANG", "C");
        // Output is discarded so the child cannot block on a full pipe while waitFor waits.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        try
        {
            return pb.start().waitFor();
        }
        catch (IOException e)
        {
            throw new OiilNativeException(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt status that waitFor cleared, so callers still see it.
            Thread.currentThread().interrupt();
            throw new OiilNativeException(e.getMessage(), e);
        }
    }
}
