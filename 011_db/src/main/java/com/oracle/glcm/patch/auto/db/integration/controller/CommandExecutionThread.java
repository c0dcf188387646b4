/*
 * Runs one command as a given owner through GISystemCall.process on its own thread and leaves the
 * outcome in public fields, which the starting thread reads after join.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandExecutionThread extends Thread {
    protected final Logger _logger = Logger.getLogger(this.getClass().getName());
    
    public GISystemCall.ExecReturn er; 
    Credential cred = null;
    public String normalMsg = "";
    public String errorMsg = "";
    public String command = "";
    /**
     * Starts true and is set false only when the call reports failure; normalMsg and errorMsg are
     * filled only in that case, while er holds the full result either way.
     */
    public boolean successfull = true;
    public String host = "";
    public String owner = "";

    CommandExecutionThread(String command,  String owner, String host) {
        this.command = command;
        this.owner = owner;
        this.host = host;
        
    }

    @Override
    public void run() {
        _logger.log(Level.INFO, "Starting command execution...\n" + command + "\n");

        // er is written on this thread, so readers must join first; join gives them a
        // happens-before edge that makes er and the failure fields visible.
        er = GISystemCall.process(command, owner, cred); 
        
        _logger.log(Level.INFO,"status: " + er.getReturnCode());
        if (er.isOK()){
            _logger.info("Successfully executed the command:\n" + command +"\n"); 
            _logger.log(Level.INFO,"Output from the command:" + command +"\n"); 
            _logger.log(Level.INFO,er.getNormalMessage());
        } else {
            successfull = false;
            normalMsg = er.getNormalMessage();
            errorMsg = er.getErrorMessage();
            _logger.info("Failed in executing the command:\n" + command +"\n");
            _logger.log(Level.INFO,"\nCOMMAND EXECUTION FAILURE :\n" + normalMsg +"\nERROR:\n" + errorMsg);
        }
    }
}
