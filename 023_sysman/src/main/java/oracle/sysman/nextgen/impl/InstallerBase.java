package oracle.sysman.nextgen.impl;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * The base of the installer programs run from the command line: it reads the options (-name
 * [value]) and variables (NAME=VALUE) of the command line into the process inputs.
 */
public abstract class InstallerBase {
  /**
   * Static, so every installer program logs under InstallerBase's name.
   */
  private static final Logger _logger = Logger.getLogger(InstallerBase.class.getName());
  private final String _name;

  protected InstallerBase(String name) {
    _name = name;
  }

  /**
   * Reads the command line; false, after printing what was wrong, when it cannot be read.
   */
  public boolean initialize(String[] args) throws NextGenInstallerException {
    // The name is used only for this log line.
    _logger.info("Starting " + _name);
    Inputs inputs = InputHandler.getInputs();
    // On success the inputs hold the options and variables; on failure they hold the error
    // messages read below.
    if (inputs.parseCommandLineArgs(args, false)) {
      return true;
    }
    // Each error goes both to the log and to the console, so a command-line user sees it.
    for (String msg : inputs.getErrorMessages()) {
      _logger.severe(msg);
      OiiolTextLogger.writeMessageToConsole(msg);
    }
    return false;
  }
}
