/*
 * A worker thread that runs a list of execution steps in order, executing only the first command
 * of each step as that step's user, with no shell formatting and no test environment. A failing
 * step is logged but does not stop the loop, so successfull is false if any step failed, and er
 * holds the last step's result.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a worker thread, in which each command execution will
 * be executed.
 * 
 * 
 */

class ExecutionThread2 extends Thread {

    Credential cred = null;
    List<ExecutionStep> steps;
    Logger _log;
    public GISystemCall.ExecReturn er;
    public String normalMsg = "";
    public String errorMsg = "";
    public String command = "";
    public boolean successfull = true;

    /**
     * Constructor for ExecutionThread2 object
     */
    ExecutionThread2(List<ExecutionStep> steps, Credential cred, Logger logger) {
        this.steps = steps;
        this._log = logger;
        this.cred = cred;
    }

    @Override
    public void run() {
        for (ExecutionStep step : steps) {
            // Only the first command is used; a step with an empty command list makes get(0) throw
            // IndexOutOfBoundsException.
            command = step.getCommand().get(0).getValue();
            _log.log(Level.INFO, "Starting command execution...\n" + command
                    + "");

            er = GISystemCall.process(command, step.getUser().getValue(), cred);
            _log.log(Level.INFO, "status: " + er.getReturnCode());
            if (er.isOK()) {
                _log.info("Successfully executed the above command.\n");
                _log.log(Level.INFO, "Output from the command:");
                _log.log(Level.INFO, er.getNormalMessage());
            } else {
                // Unlike a failure in ExecutionThread, this does not stop the loop, and the output
                // is only logged, not stored in normalMsg or errorMsg.
                successfull = false;
                _log.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n"
                        + er.getNormalMessage() + "\nERROR:\n"
                        + er.getErrorMessage());
            }
        }
    }
}
