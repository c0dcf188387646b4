/*
 * Holds a host name and a command string, both set once by the constructor; ParallelExecution
 * turns each into one CommandExecutionThread.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

public class ExecutionCommand {
    private String hostname;
    private String command;
    
    public ExecutionCommand(String hostname, String command){
        this.hostname = hostname;
        this.command = command;
    }
    
    public String getCommand(){
        return command;
    }
    
    public String getHostname(){
        return hostname;
    }
}
