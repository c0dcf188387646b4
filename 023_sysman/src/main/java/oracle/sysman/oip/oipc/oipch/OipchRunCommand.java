package oracle.sysman.oip.oipc.oipch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.osd.unix.OiipuUnixOps;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPathOps;

/**
 * Runs commands of this host for the creators.
 */
class OipchRunCommand
{
  private static final Logger _logger = Logger.getLogger(OipchRunCommand.class.getName());

  private OipchRunCommand()
  {
  }

  /**
   * Runs the Unix command line (English messages), its output written to the named file in the
   * scratch folder, and returns the lines of that output; null when the command cannot be run.
   * A command that is missing or fails gives no lines.
   */
  static String[] runLocalUnixCommand(String sCommand, String sFile)
  {
    String sOutFile = OiixPathOps.concatPath(OiicSystemPropertyOps.getScratchPath(), sFile);
    // Creates the scratch folder first, because the shell redirect needs the folder to exist.
    OiixFileOps.mkdirs(new File(sOutFile).getParentFile());
    try
    {
      // Stderr is dropped, so a failing command leaves an empty or partial file rather than an
      // exception.
      OiipuUnixOps.sysFunctionEnglish(sCommand + " > '" + sOutFile + "' 2>/dev/null");
      return Files.readAllLines(Paths.get(sOutFile)).toArray(new String[0]);
    }
    catch (OiilNativeException | IOException e)
    {
      _logger.fine("Could not run " + sCommand + ": " + e.getMessage());
      return null;
    }
  }
}
