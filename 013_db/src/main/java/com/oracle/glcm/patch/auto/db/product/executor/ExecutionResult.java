package com.oracle.glcm.patch.auto.db.product.executor;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of running the commands of one execution step: one result per command, in the order
 * the commands ran.
 */
public class ExecutionResult
{
  /**
   * How a command ended.
   */
  public enum ExecutionStatus
  {
    SUCCESS,
    WARNING,
    FAILURE
  }

  private final List<CommandExecutionResult> resultList;

  public ExecutionResult(List<CommandExecutionResult> resultList)
  {
    // A given list is used as is, not copied: addCommandResult adds to the caller's list as well.
    this.resultList = resultList == null ? new ArrayList<CommandExecutionResult>() : resultList;
  }

  public void addCommandResult(CommandExecutionResult commandResult)
  {
    resultList.add(commandResult);
  }

  public List<CommandExecutionResult> getResultList()
  {
    return resultList;
  }

  /**
   * True when no command of the step failed (warnings count as success).
   */
  public boolean isSuccessful()
  {
    // A step with no command results counts as successful.
    for (CommandExecutionResult r : resultList)
    {
      if (r.getStatus() == ExecutionStatus.FAILURE)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The result of one command: its status, its output, its error output and the command line.
   */
  public class CommandExecutionResult
  {
    /**
     * An inner class: each instance is created through an ExecutionResult, as result.new
     * CommandExecutionResult(...).
     */
    private final ExecutionStatus status;
    private final String message;
    private final String errorMessage;
    private final String command;

    public CommandExecutionResult(ExecutionStatus status, String message, String errorMessage,
      String command)
    {
      this.status = status;
      this.message = message;
      this.errorMessage = errorMessage;
      this.command = command;
    }

    public ExecutionStatus getStatus()
    {
      return status;
    }

    public String getMessage()
    {
      return message;
    }

    public String getErrorMessage()
    {
      return errorMessage;
    }

    public String getCommand()
    {
      return command;
    }
  }
}
