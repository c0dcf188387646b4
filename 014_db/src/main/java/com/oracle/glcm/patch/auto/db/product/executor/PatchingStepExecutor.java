/*
 * Runs the shell commands of a patching step and turns their exit codes and output into execution
 * statuses. processSteps passes the step to runGenericShellCommands, which goes through the
 * commands in list order. Each command is wrapped by formatCommand when needed and executed by
 * runCommand as the step owner, with an optional test environment from getTestEnv. runCommand
 * adjusts some known exit codes, checks OPatch output, and maps the result to SUCCESS, WARNING or
 * FAILURE. All results collect in one ExecutionResult, and outside analyze mode the first failure
 * throws, so the remaining commands are not run.
 */
package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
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

public class PatchingStepExecutor {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PatchingStepExecutor _stepExecutor;

    private static final Logger _log = Logger.getLogger(
            PatchingStepExecutor.class.getName());

    /**
     * Private, so instances are only obtained through getInstance.
     */
    private PatchingStepExecutor(){}

    public static PatchingStepExecutor getInstance() {
        if(_stepExecutor == null) {
            _stepExecutor = new PatchingStepExecutor();
        }
        return _stepExecutor;
    }

    /**
     *
     * @param step	step object
     * @param session	Current session
     * @return ExecutionResult
     * @throws CommandFailureException
     */
    public ExecutionResult processSteps(ExecutionStep step, PatchSession session, Credential credential, PatchTarget patchTarget)
            throws CommandFailureException {
        ExecutionResult result = null;

        // From the session, only the analyze flag is used.
        result = runGenericShellCommands(step, session.isAnalyze(), credential, patchTarget);

        return result;
    }

    /**
     * Runs the shell commands of the step as the step owner and collects
     * the result of each command. A failed command throws an exception,
     * except in analyze mode, where the failure is only reported.
     *
     * @param step	step object to get the action type
     * @param isAnalyzeMode	running in analyse mode or not
     * @return ExecutionResult	results of the executed commands
     * @throws CommandFailureException
     */
    private ExecutionResult runGenericShellCommands(ExecutionStep step, boolean isAnalyzeMode, Credential credential, PatchTarget patchTarget)
            throws CommandFailureException {

        ExecutionResult.ExecutionStatus status = ExecutionResult.ExecutionStatus.SUCCESS;
        String command = "";

        String owner = DBPatchingHelper.getStepOwner(step);

        ActionType automationAction = step.getAutomationAction();
        ExecutionResult result = new ExecutionResult(new ArrayList<ExecutionResult.CommandExecutionResult>());

        // The step's command list is cast to ArrayList, and its commands are run in list order.
        ArrayList<ExecutionStep.Command> commands = (ArrayList<ExecutionStep.Command>) step.getCommand();
        for (ExecutionStep.Command cmd : commands) {
            command = cmd.getValue();
            // Every command in the step is formatted against the same action type.
            command = formatCommand(command, automationAction);

            _log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info",owner, command));
            _log.info("COMMAND Looks like this: "+command);
            ExecutionResult.CommandExecutionResult commandResult = runCommand(step, command, owner, credential, result, patchTarget);
            result.addCommandResult(commandResult);
            // status holds only the latest command's result; in analyze mode a failure is reported
            // and the loop goes on to the next command.
            status = commandResult.getStatus();
            String mode = isAnalyzeMode ?
                    OPatchAutoHelper.getLocalizedString("analyzed.session.value") :
                    OPatchAutoHelper.getLocalizedString("executed.value");
            if (status == ExecutionResult.ExecutionStatus.SUCCESS) {
                _log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.success", mode));
            }
            else if (status == ExecutionResult.ExecutionStatus.WARNING) {
                _log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.warning", mode));
            }
            else {
                if (isAnalyzeMode) {
                    Reporting.report(OPatchAutoHelper.getLocalizedString(
                        "StepExecutor.command.analyze.failure",command));
                }
                else {
                    _log.info("\nFailure in command execution:\n" + command);
                    // The exception carries the command and both of its outputs; results gathered
                    // for earlier commands are not returned.
                    CommandFailureException e = new CommandFailureException(command, commandResult.getMessage(), commandResult.getErrorMessage());
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Wraps the command through formatSHCommand(command, true) when it starts with ORACLE_HOME=,
     * ORACLE_UNQNAME= or echo, or when the action is a CommandAction of a SqlPatch type or of type
     * SPFilePreReqForUpgradeMode. Together with the echo test, every command of an ApplySqlAction
     * is wrapped too. All other commands pass through unchanged.
     */
    private String formatCommand(String command, ActionType automationAction) {
        if (command.startsWith("ORACLE_HOME=")||command.startsWith("ORACLE_UNQNAME=")||
                (automationAction instanceof CommandAction && (automationAction.getType().startsWith("SqlPatch") || automationAction.getType().equals(DBCommandActionType.SPFilePreReqForUpgradeMode.toString())))
        || (automationAction instanceof ApplySqlAction && !command.startsWith("echo"))||
                command.startsWith("echo")){
            command = GISystemCall.formatSHCommand(command, true);
        }
        return command;
    }

    private ExecutionResult.CommandExecutionResult runCommand(ExecutionStep step, String command, String owner, Credential credential, ExecutionResult result, PatchTarget patchTarget) throws CommandFailureException {

        ActionType actionType = step.getAutomationAction();
        // Only filled in the catch block, to build the failure message.
        StringBuffer errorBuff = new StringBuffer();
        // Preset with the command so that its message getters can still be read when the command
        // is not actually run in test-reboot mode.
        GISystemCall.ExecReturn er = new GISystemCall.ExecReturn(new String[] { command });
        int status = 0;
        boolean isWarning = false;
        boolean testRebootPatching = false;

        try {
            // When a rootcrs.pl or roothas.pl -postpatch command runs with the system property
            // OPatchauto.TEST_REBOOT_PATCHING set to "true", the command is skipped and treated as
            // failed with status 1.
            if ((command.indexOf("rootcrs.pl") != -1
                    || command.indexOf("roothas.pl") != -1)
                    && command.indexOf("-postpatch") != -1
                    && "true".equals(System.getProperty("OPatchauto.TEST_REBOOT_PATCHING"))) {
                testRebootPatching = true;
            }

            if (testRebootPatching) {
                status = 1;
            }
            else {
                _log.log(Level.FINE, "Starting command execution...\n" + command);
                // getTestEnv returns null when no test environment file exists.
                er = GISystemCall.process(command, owner, credential, getTestEnv());
                status = er.getReturnCode();
                _log.log(Level.INFO, "status: "+status);
            }


            // Exit code 6 from clone.pl counts as success for homes at version 12.2.0.2.0 or
            // later; for example, status 6 on a 19.0.0.0.0 home becomes 0, while on a 12.1.0.2.0
            // home it stays 6 and maps to FAILURE.
            if (command.indexOf("clone.pl") != -1) {
                if(status == 6 && DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(),"12.2.0.2.0")) {
                    status = 0;
                }
            }

            // The same exit-code-6 rule applies to software-only runInstaller runs, but only from
            // home version 20.0.0.0.0.
            if (command.indexOf("runInstaller") != -1 && command.indexOf("oracle.install.option=INSTALL_DB_SWONLY") != -1) {
                if (status == 6 && DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(),"20.0.0.0.0")) {
                    status = 0;
                }
            }

            // The same rule applies to software-only gridSetup.sh runs, also from home version
            // 20.0.0.0.0.
            if (command.indexOf("gridSetup.sh") != -1 && command.indexOf("oracle.install.option=CRS_SWONLY") != -1) {
                if (status == 6 && DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(),"20.0.0.0.0")) {
                    status = 0;
                }
            }

            // On a zero exit of an OpatchAction command that is not an echo, any "failed" in the
            // standard output turns the result into a failure, and any error output turns it into
            // a warning. Since status is then nonzero, the failure wins over the warning.
            if (status == 0) {
                String outputMsg = er.getNormalMessage();
                if (actionType instanceof OpatchAction && command.indexOf("echo") < 0) {
                    //for OPatch commands fail them if output contains "... failed"
                    if (outputMsg.lastIndexOf("failed") != -1) {
                        _log.info("\nOPATCH COMMAND FAILURE :\n" + outputMsg);
                        status = 1;
                    }
                    if (!StringUtil.isNullOrEmpty(er.getErrorMessage())) {
                        isWarning = true;
                    }
                }
                _log.log(Level.INFO, "Successfully executed the above command.\n");
                _log.log(Level.INFO, "Output from the command:");
                _log.log(Level.INFO, outputMsg);
            }
            else {
                // do not log the standard and error output when a reboot is
                // required, as those errors only confuse users
                String normalMsg = er.getNormalMessage();
                String errorMsg = er.getErrorMessage();
                // Output of a failed command is logged unless it is the test-reboot case or the
                // standard output contains the CLSRSC-400 reboot notice. The test-reboot case
                // reports a localized message instead, and a real reboot notice logs nothing.
                if (!testRebootPatching
                        && !normalMsg
                        .contains("CLSRSC-400: A system reboot is required to continue installing.")) {
                    _log.log(Level.INFO,
                            "\nCOMMAND EXECUTION FAILURE :\n" + normalMsg + "\nERROR:\n"
                                    + errorMsg);
                }
                else if (testRebootPatching) {
                    Reporting.report(OPatchAutoHelper.getLocalizedString(
                        "StepExecutor.test.reboot.message"));
                }
            }
        }
        catch (Exception e) {
            // Any exception raised while running or checking the command is wrapped in a
            // CommandFailureException, which propagates even in analyze mode because the caller
            // doesn't catch it.
            GILogger.printStackTrace(e);
            _log.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n" + e.getMessage());
            _log.log(Level.FINE, "Failed to run this command :\n" + command);
            errorBuff = new StringBuffer("Failed to run the command :\n" + command + "\n");
            if (e.getMessage() != null && !(e.getMessage().equals(""))) {
                errorBuff.append(e.getMessage() + "\n");
            }

            throw new CommandFailureException(command, null, errorBuff.toString(), e);
        }

        // map the return code to the execution status
        ExecutionResult.ExecutionStatus executionStatus = ExecutionResult.ExecutionStatus.FAILURE;
        // A zero status maps to WARNING or SUCCESS depending on isWarning, and any nonzero status,
        // including the forced 1 of test-reboot mode, stays FAILURE.
        if (status == 0) {
            if (isWarning) {
                executionStatus = ExecutionResult.ExecutionStatus.WARNING;
            }
            else {
                executionStatus = ExecutionResult.ExecutionStatus.SUCCESS;
            }
        }

        // The result is created as an inner instance of result, but it is the caller that adds it
        // to that result.
        ExecutionResult.CommandExecutionResult commandResult = result.new CommandExecutionResult(executionStatus, er.getNormalMessage(),er.getErrorMessage(), command);
        return commandResult;
    }

    /**
     * Returns null when the test environment file under the OPatchAuto home is missing, and
     * otherwise a map of all its properties. A read error is logged, and the map already created
     * is returned, which may still be empty.
     */
    private Map<String, String> getTestEnv() {
        Map<String, String> envMap = null;
        try{
            File testEnvPropertiesFile = new File(OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.TEST_ENV_PROP_FILE_PATH);
            if(testEnvPropertiesFile.exists()){
                envMap = new HashMap<>();
                Properties properties = new Properties();
                try (FileInputStream in = new FileInputStream( testEnvPropertiesFile )) {
                    properties.load(in);
                }
                Set<String> keySet = properties.stringPropertyNames();
                for(String key : keySet){
                    String value = properties.getProperty(key);
                    envMap.put(key, value );
                }
            }
        }catch (Exception e){
            _log.log(Level.WARNING, "\nFailed to read test enviroment file.EXCEPTION CAUGHT:\n" + e.getMessage());
        }
        return envMap;
    }
}
