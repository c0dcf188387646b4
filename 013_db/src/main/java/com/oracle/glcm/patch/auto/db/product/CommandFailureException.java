package com.oracle.glcm.patch.auto.db.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;

/**
 * A command of an execution step failed: carries the command line, what it printed and its error
 * text.
 */
public class CommandFailureException extends OPatchAutoException
{
  /**
   * command may be null; only the output gets a default.
   */
  private final String command;
  private final String commandOutput;

  public CommandFailureException(String command, String commandOutput, String errorMessage)
  {
    super(errorMessage);
    this.command = command;
    // Null output becomes an empty string, so getCommandOutput never returns null.
    this.commandOutput = commandOutput == null ? "" : commandOutput;
  }

  public CommandFailureException(String command, String commandOutput, String errorMessage,
    Throwable cause)
  {
    super(errorMessage, cause);
    this.command = command;
    this.commandOutput = commandOutput == null ? "" : commandOutput;
  }

  public String getCommand()
  {
    return command;
  }

  public String getCommandOutput()
  {
    return commandOutput;
  }
}
