/*
 * A worker thread that runs every command of one execution step, in order, as the step's user
 * through GISystemCall. Some commands are first wrapped as shell commands, and test environment
 * properties are passed along when the properties file exists. At the first failing command it
 * stops and sets successfull to false. On failure it keeps that command's output in normalMsg and
 * errorMsg. The public fields er and command hold the last command run and its result, for the
 * code that started the thread.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.ApplySqlAction;
import oracle.opatch.system.db.automation.jaxb.CommandAction;

/**
 * This class represents a worker thread, in which the commands of one
 * execution step will be executed.
 * 
 * 
 */

class ExecutionThread extends Thread {

    ExecutionStep step;
    Logger _log;
    Credential cred;
    /**
     * Holds the result of the most recent command; it stays null if the step has no commands.
     */
    public GISystemCall.ExecReturn er;
    public String normalMsg = "";
    public String errorMsg = "";
    public String command = "";
    /**
     * Starts true and becomes false only when a command fails, so a step with no commands counts
     * as successful.
     */
    public boolean successfull = true;

    /**
     * Constructor for ExecutionThread object
     */
    ExecutionThread(ExecutionStep step, Credential cred, Logger logger) {
        this.step = step;
        this._log = logger;
        this.cred = cred;
    }

    @Override
    public void run() {
        ActionType automationAction = step.getAutomationAction();
        for (ExecutionStep.Command cmd : step.getCommand()) {

            // Because the field is overwritten for each command, after a failure it names the
            // command that failed.
            command = cmd.getValue();

            // some commands have to be formatted as shell commands first.
            command = formatCommand(command, automationAction);

            _log.info(OPatchAutoHelper.getLocalizedString(
                    "StepExecutor.command.info", step.getUser().getValue(),
                    command));

            _log.log(Level.INFO, "Starting command execution...\n" + command
                    + "\n");

            // The test environment file is read again for each command and passed with the
            // command, user and credential.
            er = GISystemCall.process(command, step.getUser().getValue(), cred,
                    getTestEnv());
            _log.log(Level.INFO, "status: " + er.getReturnCode());

            if (er.isOK()) {
                _log.info("Successfully executed the command:\n" + command
                        + "\n");
            } else {
                successfull = false;
                this.normalMsg = er.getNormalMessage();
                this.errorMsg = er.getErrorMessage();
                _log.info("Failed in executing the command:\n" + command
                        + "\n");
                _log.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n"
                        + normalMsg + "\nERROR:\n" + errorMsg);
                // Returning here skips the step's remaining commands.
                return;
            }
        }
    }

    public ExecutionStep getStep() {
        return this.step;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Wraps a command with GISystemCall.formatSHCommand when it starts with ORACLE_HOME=,
     * ORACLE_UNQNAME= or echo. It also wraps every command of an ApplySqlAction, and CommandAction
     * commands whose type starts with SqlPatch or equals SPFilePreReqForUpgradeMode. Example: a
     * CommandAction of type SqlPatchApply is wrapped, but a plain command of any other action type
     * is returned unchanged.
     */
    private String formatCommand(String command, ActionType automationAction) {
        if (command.startsWith("ORACLE_HOME=")
                || command.startsWith("ORACLE_UNQNAME=")
                || ((automationAction instanceof CommandAction)
                        && (automationAction.getType().startsWith("SqlPatch") || automationAction
                                .getType().equals(
                                        DBCommandActionType.SPFilePreReqForUpgradeMode
                                                .toString())))
                || ((automationAction instanceof ApplySqlAction) && !command
                        .startsWith("echo")) || command.startsWith("echo")) {
            command = GISystemCall.formatSHCommand(command, true);
        }
        return command;
    }

    /**
     * Read automation test enviroment properties from the test environment
     * file under the OPatchAuto home.
     * 
     * @return the properties as a map, or null if the file does not exist
     */
    private Map<String, String> getTestEnv() {
        Map<String, String> envMap = null;
        try {
            File testEnvPropertiesFile = new File(
                    OPatchAutoHelper.getOPatchAutoHome()
                            + DBCommonPatchingConstants.TEST_ENV_PROP_FILE_PATH);
            if (testEnvPropertiesFile.exists()) {
                // The map is created before the file is loaded, so if loading fails the method
                // returns an empty map, not null.
                envMap = new HashMap<>();
                Properties properties = new Properties();
                // The try-with-resources closes the stream even when load throws.
                try (FileInputStream in = new FileInputStream(testEnvPropertiesFile)) {
                    properties.load(in);
                }
                Set<String> keySet = properties.stringPropertyNames();
                // Copies each string property into a plain map to pass to GISystemCall.process.
                for (String key : keySet) {
                    String value = properties.getProperty(key);
                    envMap.put(key, value);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the command still runs, with whatever map was built.
            _log.log(Level.WARNING,
                    "\nFailed to read test enviroment file.EXCEPTION CAUGHT:\n"
                            + e.getMessage());
        }
        return envMap;
    }
}
