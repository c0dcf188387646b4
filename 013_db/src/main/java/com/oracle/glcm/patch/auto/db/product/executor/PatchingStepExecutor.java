/*
 * Runs the commands of one execution step in order, as the step owner, and turns each exit code
 * and its output into a SUCCESS, WARNING or FAILURE result. Each command may first be rewritten
 * through GISystemCall.formatSHCommand, then runs through GISystemCall.process with an optional
 * environment read from a test properties file. Several known exit codes and output messages are
 * then treated as success before the final status is chosen. In analyze mode a failed command is
 * only reported and the loop goes on; otherwise the first failure throws CommandFailureException.
 * A stop command that shows the single-instance database is already down sets a flag in the shared
 * SessionData.
 */
package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.GILogger;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.ApplySqlAction;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.OpatchAction;

/**
 * Executes the commands of a patching step.
 */
public class PatchingStepExecutor
{
  /**
   * One shared instance, created on the first getInstance call and returned by every later call.
   */
  private static PatchingStepExecutor _stepExecutor;

  private static final Logger _log =
    Logger.getLogger(PatchingStepExecutor.class.getName());

  private PatchingStepExecutor()
  {
  }

  public static PatchingStepExecutor getInstance()
  {
    if (_stepExecutor == null)
    {
      _stepExecutor = new PatchingStepExecutor();
    }
    return _stepExecutor;
  }

  /**
   * This method process step and execute the commands
   *
   * @param step
   * @return ExecutionResult
   * @throws CommandFailureException
   */
  public ExecutionResult processSteps(ExecutionStep step, PatchSession session,
    Credential credential, PatchTarget patchTarget)
    throws CommandFailureException
  {
    ExecutionResult result = null;

    // The analyze flag is the only value taken from the session; everything else is passed through
    // unchanged.
    result = runGenericShellCommands(step, session.isAnalyze(), credential, patchTarget);

    return result;
  }

  private ExecutionResult runGenericShellCommands(ExecutionStep step, boolean isAnalyzeMode,
    Credential credential, PatchTarget patchTarget)
    throws CommandFailureException
  {
    // Holds the status of the most recent command only; the returned result carries the
    // per-command statuses.
    ExecutionResult.ExecutionStatus status = ExecutionResult.ExecutionStatus.SUCCESS;
    String command = "";
    // The owner is both shown in the log message and used as the user the command runs as.
    String owner = DBPatchingHelper.getStepOwner(step);

    ActionType automationAction = step.getAutomationAction();

    ExecutionResult result = new ExecutionResult(new ArrayList<ExecutionResult.CommandExecutionResult>());

    // The cast requires the step's command list to be an ArrayList; any other List type fails here
    // with ClassCastException.
    ArrayList<ExecutionStep.Command> Commands = (ArrayList<ExecutionStep.Command>) step.getCommand();
    for (ExecutionStep.Command cmd : Commands)
    {
      command = cmd.getValue();

      // Formatting happens before logging, so the logged text is the command as it is actually
      // run.
      command = formatCommand(command, automationAction);

      _log.info(
        OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[]{
          owner,
          command
        }));

      _log.info("COMMAND Looks like this: " + command);

      //execute the command now
      ExecutionResult.CommandExecutionResult commandResult = runCommand(step, command, owner, credential, result, patchTarget);

      // The result is added before its status is checked, so in analyze mode failed commands stay
      // in the returned result next to the successful ones.
      result.addCommandResult(commandResult);

      status = commandResult.getStatus();

      String mode = isAnalyzeMode ? OPatchAutoHelper.getLocalizedString("analyzed.session.value", new Object[0])
        : OPatchAutoHelper.getLocalizedString("executed.value", new Object[0]);
      if (status == ExecutionResult.ExecutionStatus.SUCCESS)
      {
        _log.info(
          OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.success",
            new Object[]{
              mode
            }));
      }
      else if (status == ExecutionResult.ExecutionStatus.WARNING)
      {
        _log.info(
          OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.warning",
            new Object[]{
              mode
            }));
      }
      else
      {
        //if non success/warning message and mode is analyze, dont break, otherwise break at that point.
        if (isAnalyzeMode)
        {
          // Analyze mode reports the failure and moves on to the next command, so every command of
          // the step is attempted.
          Reporting.report(
            OPatchAutoHelper.getLocalizedString("StepExecutor.command.analyze.failure",
              new Object[]{
                command
              }));
        }
        else
        {
          _log.info("\nFailure in command execution:\n" + command);
          // Throwing here stops the loop, so the step's remaining commands are not run.
          CommandFailureException e =
            new CommandFailureException(command, commandResult.getMessage(),
              commandResult.getErrorMessage());
          throw e;
        }
      }
    }
    return result;
  }


  /**
   * Every echo command ends up wrapped, whichever branch it reaches. Every ApplySqlAction command
   * is also wrapped, either by the second branch or, for echo, by the last one. Any command that
   * matches no branch is returned as it was given.
   */
  private String formatCommand(String command, ActionType automationAction)
  {
    boolean useOraUserId = false;

    if (command.startsWith("ORACLE_HOME=") || command.startsWith("ORACLE_UNQNAME=")
      || (automationAction instanceof CommandAction
     && ((automationAction.getType().startsWith("SqlPatch")
       || automationAction.getType().equals(DBCommandActionType.SPFilePreReqForUpgradeMode.toString())))))
    {
      useOraUserId = true;
    }
    else if (automationAction instanceof ApplySqlAction && !command.startsWith("echo"))
    {
      useOraUserId = true;
    }
    else
    {
      if (command.startsWith("echo"))
        useOraUserId = true;
    }
    if (useOraUserId)
    {
      command = GISystemCall.formatSHCommand(command, true);
    }

    return command;
  }

  /**
   * This function executes the command and return the report
   *
   * @param step
   * @param command
   * @param owner
   * @param credential
   * @return CommandExecutionResult
   * @throws CommandFailureException
   */
  private ExecutionResult.CommandExecutionResult runCommand(ExecutionStep step, String command,
    String owner, Credential credential, ExecutionResult result, PatchTarget patchTarget)
    throws CommandFailureException
  {
    ActionType actionType = step.getAutomationAction();
    StringBuffer errorBuff = new StringBuffer();
    // The holder starts from the command alone, so its messages can still be read when the test
    // reboot path skips the real run.
    GISystemCall.ExecReturn er =
      new GISystemCall.ExecReturn(new String[]{
        command
      });
    int status = 0;
    boolean isWarning = false;
    boolean testRebootPatching = false;
    boolean isSIDBdown = false;
    boolean stopSIDB = false;

    try
    {
      // This is a test hook: when the system property is "true", a postpatch run of rootcrs.pl or
      // roothas.pl is not executed and its status is forced to 1. That status ends as FAILURE, but
      // it is reported with the test reboot message instead of being logged as a failure.
      if (((command.indexOf("rootcrs.pl") != -1) || (command.indexOf("roothas.pl") != -1))
        && command.indexOf("-postpatch") != -1 && "true".equals(System.getProperty(
          "OPatchauto.TEST_REBOOT_PATCHING")))
      {
        testRebootPatching = true;
      }
      // All three substrings must appear, for example a sqlplus call with ORACLE_SID set that runs
      // a stop_ script; only then is the output checked for ORA-01034.
      if (((command.indexOf("ORACLE_SID") != -1) && (command.indexOf("sqlplus") != -1)) && (command.indexOf("stop_") != -1))
      {
        stopSIDB = true;
        _log.log(Level.INFO, "StopSIDB " + stopSIDB);
      }

      if (testRebootPatching)
      {
        status = 1;
      }
      else
      {
        _log.log(Level.INFO, "Starting command execution...\n" + command);
        // getTestEnv can return null when no test environment file exists.
        er = GISystemCall.process(command, owner, credential, getTestEnv());
        status = er.getReturnCode();

        _log.log(Level.INFO, "status: " + status);
      }

      //Some exception list to override our checks
      if (command.indexOf("clone.pl") != -1 && status == 6)
      {
        // Exit code 6 from clone.pl counts as success only for homes at 12.2.0.2.0 or later. For
        // example, a 19.0.0.0.0 home turns 6 into 0, while a 12.1.0.2.0 home keeps 6 and the
        // command fails.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "12.2.0.2.0"))
        {
          status = 0;
        }
      }

      //To handle software-only home install/copy from 20.0.0.0.0 on
      if (command.indexOf("runInstaller") != -1)
      {
        // A runInstaller software-only install or -setupDBHomeAs run that exits with 6 counts as
        // success on 20.0.0.0.0 and later homes.
        if ((command.indexOf("oracle.install.option=INSTALL_DB_SWONLY") != -1 || command.indexOf(
          "-setupDBHomeAs") != -1) && status == 6)
        {
          if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "20.0.0.0.0"))
          {
            status = 0;
          }
        }
      }

    //To handle software-only home install/copy from 20.0.0.0.0 on
    if (command.indexOf("gridSetup.sh") != -1)
    {
      // This is the same rule as for runInstaller, applied to gridSetup.sh with the CRS
      // software-only option or -setupHomeAs.
      if ((command.indexOf("oracle.install.option=CRS_SWONLY") != -1 || command.indexOf("-setupHomeAs") != -1) && status == 6)
      {
          if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "20.0.0.0.0"))
          {
              status = 0;
          }
      }
    }

      //if PRCR-1191 is seen and status is 2, it is not treated as an error.
      if (command.indexOf("srvctl stop instance") != -1 && er.getNormalMessage().contains(
        "PRCR-1191"))
      {
        // Only exit code 2 is forgiven; other codes with PRCR-1191 in the output still fail.
        if (status == 2)
        {
          status = 0;
        }
      }

      if (status == 0)
      {
        String outputMsg = er.getNormalMessage();
        //if "OPATCH" step, check for following text in output:
        //"failed"
        if (actionType instanceof OpatchAction && command.indexOf("echo") < 0)
        {
          // For OPatch commands, a zero exit is overridden to 1 if the case-sensitive word
          // "failed" appears anywhere in stdout. Any stderr text marks a warning, which only takes
          // effect if the status is still 0.
          if (outputMsg.lastIndexOf("failed") != -1)
          {
            _log.info("\nOPATCH COMMAND FAILURE :\n" + outputMsg);
            status = 1;
          }
          if (!StringUtil.isNullOrEmpty(er.getErrorMessage()))
          {
            isWarning = true;
          }
        }
        _log.log(Level.INFO, "Successfully executed the above command.\n");
        _log.log(Level.INFO, "Output from the command:");
        _log.log(Level.INFO, outputMsg);

        // record in the session that the SIDB instance is down
        if (stopSIDB)
        {
          // The session flag is only ever set to true here and is never cleared by this class.
          if (er.getNormalMessage().contains("ORA-01034"))
          {
            _log.log(Level.INFO, "SIDB instance is down");
            isSIDBdown = true;
            SessionData.getInstance().setIsSIDBDown(isSIDBdown);
          }
        }
      }
      else //not successful, so just log the error
      {
        String normalMsg = er.getNormalMessage();
        String errorMsg = er.getErrorMessage();

        // When the output says a reboot is required, the failure is not logged, but the status
        // stays nonzero, so the command still ends as FAILURE.
        if (testRebootPatching || normalMsg.contains(
          "CLSRSC-400: A system reboot is required to continue installing."))
        {
          //a required "system reboot" is an expected error, hence dont log it.
          if (testRebootPatching)
          {
            Reporting.report(
              OPatchAutoHelper.getLocalizedString("StepExecutor.test.reboot.message", new Object[0]));
          }
        }
        else
        {
          //log error message
          // if error is "CRS-5702:" and message is "relocate service" its not consider as error
          if ((status != 0) && (command.indexOf("relocate service") != -1) && (normalMsg.contains(
            "CRS-5702")))
          {
            // A relocate service command whose output has CRS-5702 becomes a plain SUCCESS, since
            // isWarning is never set on this path.
            status = 0;
          }
          else
          {
            _log.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n" + normalMsg + "\nERROR:\n" + errorMsg);
          }
        }
      }
    }
    catch (Exception e)
    {
      GILogger.printStackTrace(e);
      _log.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n" + e.getMessage());
      _log.log(Level.INFO, "Failed to run this command :\n" + command);
      errorBuff.append("Failed to run the command :\n" + command + "\n");
      if (e.getMessage() != null && !e.getMessage().equals(""))
      {
        errorBuff.append(e.getMessage() + "\n");
      }
      // Any exception, including one from a version check, is rethrown with null output. The
      // caller does not catch it, so it ends the step even in analyze mode.
      throw new CommandFailureException(command, null, errorBuff.toString(), e);
    }

    // Status 0 with a warning maps to WARNING, status 0 alone to SUCCESS, and any other code to
    // FAILURE.
    ExecutionResult.ExecutionStatus executionStatus = ExecutionResult.ExecutionStatus.FAILURE;
    if (status == 0)
    {
      if (isWarning)
      {
        executionStatus = ExecutionResult.ExecutionStatus.WARNING;
      }
      else
      {
        executionStatus = ExecutionResult.ExecutionStatus.SUCCESS;
      }
    }

    ExecutionResult.CommandExecutionResult commandResult = result.new CommandExecutionResult(
      executionStatus, er.getNormalMessage(), er.getErrorMessage(), command);

    return commandResult;
  }

  /**
   * Returns null when the test file is missing. On a read error it logs a warning and returns
   * whatever was built so far, which is either null or an empty map.
   */
  private Map<String, String> getTestEnv()
  {
    File testEnvPropertiesFile;
    Map<String, String> envMap = null;
    try
    {
      testEnvPropertiesFile =
        new File(OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.TEST_ENV_PROP_FILE_PATH);

      if (testEnvPropertiesFile.exists())
      {
        envMap = new HashMap<String, String>();
        Properties properties = new Properties();
        properties.load(new FileInputStream(testEnvPropertiesFile));

        // Each property is copied unchanged into the environment map given to the process call.
        Set<String> keySet = properties.stringPropertyNames();

        for (String key : keySet)
        {
          String value = properties.getProperty(key);
          envMap.put(key, value);
        }
      }
    }
    catch (Exception e)
    {
      _log.log(Level.WARNING, "\nFailed to read test enviroment file." + "EXCEPTION CAUGHT:\n"
        + e.getMessage());
    }

    return envMap;
  }
}
