/*
 * Runs one ExecutionStep on its own thread, executing the step's commands in order through
 * GISystemCall.process as the step's user, with the given credential and any test environment map.
 * Before each run, formatCommand may wrap the command as an sh command, depending on the command
 * prefix and the step's automation action type. The public fields er, command, normalMsg, errorMsg
 * and successfull are written only inside run. They hold their final values only once the thread
 * has ended, so callers should read them after that point.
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

class ExecutionThread extends Thread {

    /**
     * Result of the most recent GISystemCall.process call; it stays null until the first command
     * has run.
     */
    public GISystemCall.ExecReturn er;
    ExecutionStep step;
    Logger _log;
    Credential cred;
    /**
     * normalMsg and errorMsg are filled only when a command fails; after a fully successful run
     * they stay empty strings.
     */
    public String normalMsg = "";
    public String errorMsg = "";
    /**
     * Holds the formatted form of the last command attempted, so after a failure it names the
     * command that failed.
     */
    public String command = "";
    /**
     * Starts true, so a step with no commands reports success; the first failing command sets it
     * false.
     */
    public boolean successfull = true;

    ExecutionThread(ExecutionStep step, Credential cred, Logger log) {
        this.step = step;
        this._log = log;
        this.cred = cred;
    }

    public void run() {

        ActionType automationAction = step.getAutomationAction();

        // Commands run strictly in list order, and the break on failure means no later command in
        // the step is attempted.
        for (ExecutionStep.Command cmd : step.getCommand()) {
            command = cmd.getValue();
            command = formatCommand(command, automationAction);
            _log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[]{step
                    .getUser().getValue(), command}));
            _log.log(Level.INFO, "Starting command execution..." + "\n" + command + "\n");
            // The test environment map is re-read for every command and is null when the
            // properties file does not exist.
            er = GISystemCall.process(command, step.getUser().getValue(), cred, getTestEnv());
            _log.log(Level.INFO, "status: " + er.getReturnCode());
            if (er.isOK()) {
                _log.info("Successfully executed the command:\n" + command + "\n");
                _log.log(Level.INFO, "Output from the command:" + command + "\n");
                _log.log(Level.INFO, er.getNormalMessage());
            } else {
                successfull = false;
                normalMsg = er.getNormalMessage();
                errorMsg = er.getErrorMessage();
                _log.info("Failed in executing the command:\n" + command + "\n");
                _log.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :" + "\n" + normalMsg + "\n"
                        + "ERROR:" + "\n" + errorMsg);
                break;
            }
        }

    }

    public ExecutionStep getStep() {
        return step;
    }
    
    public String getCommand() {
        return command;
    }

    /**
     * Returns the command unchanged unless a wrapping case matches; for example
     * "ORACLE_HOME=/u01/db cmd" is wrapped whatever the action type, while a plain command under a
     * bare ActionType is left as is.
     */
    private String formatCommand(String command, ActionType automationAction) {
        // Environment-prefixed, SqlPatch/SPFile prerequisite, ApplySql and echo commands
        // are wrapped as sh commands.
        if (command.startsWith("ORACLE_HOME=") || command.startsWith("ORACLE_UNQNAME=") ||
                (((automationAction instanceof CommandAction)
                                && ((automationAction.getType().startsWith("SqlPatch") || automationAction
                                                .getType().equals(DBCommandActionType.SPFilePreReqForUpgradeMode
                                                        .toString()))))
                                                || (automationAction instanceof ApplySqlAction
                                                                && !command.startsWith("echo"))
                                                || (command.startsWith("echo")))) {
            command = GISystemCall.formatSHCommand(command, true);
        }
        return command;
    }
    
    /**
     * Copies every property of the optional test environment file under the OPatchAuto home into a
     * map; returns null when the file is absent.
     */
    private Map<String, String> getTestEnv() {
        Map<String, String> envMap = null;
        try {
            File testEnvPropertiesFile = new File(
                    OPatchAutoHelper.getOPatchAutoHome()
                    + DBCommonPatchingConstants.TEST_ENV_PROP_FILE_PATH);
            if (testEnvPropertiesFile.exists()) {
                envMap = new HashMap<String, String>();
                Properties properties = new Properties();
                properties.load(new FileInputStream(testEnvPropertiesFile));
                Set<String> keySet = properties.stringPropertyNames();
                for (String key : keySet) {
                    String value = properties.getProperty(key);
                    envMap.put(key, value);
                }
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, "\nFailed to read test enviroment file."
                        + "EXCEPTION CAUGHT:\n" + e.getMessage());
        }
        return envMap;
    }
}
