/*
 * Turns a list of host and command pairs into CommandExecutionThreads that all run as the same
 * owner. It starts every thread before waiting on any, then exposes the finished threads through
 * getResults.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The ParallelExecution takes a list of ExecutionCommand and executes each
 * of them in parallel.  Results are collected.  
 */
public class ParallelExecution {
    protected final Logger _logger = Logger.getLogger(this.getClass().getName());
    private ArrayList<ExecutionCommand> commands = new ArrayList<ExecutionCommand>();
    private String owner;
    private ArrayList<CommandExecutionThread> results = new ArrayList<CommandExecutionThread>();  
    
    public ArrayList<CommandExecutionThread> getResults(){
        return results;
    }

    public ParallelExecution(ArrayList<ExecutionCommand> commands, String owner){
       this.commands = commands;
       this.owner = owner;
    }

    /**
     * Results keep the order of the commands list. results is never cleared, so a second call on
     * the same instance appends another full set of threads after the first.
     */
    public void execute(){
        List<CommandExecutionThread> cmdExecThreads = new ArrayList<CommandExecutionThread>();
        for (ExecutionCommand ec:commands){
            CommandExecutionThread cet = new CommandExecutionThread(ec.getCommand(),  owner, ec.getHostname());
            cmdExecThreads.add(cet);
        }
        _logger.info("\nStarting parallel execution of the steps\n");

        for (CommandExecutionThread cet: cmdExecThreads){
                cet.start();
        }
        
        for (CommandExecutionThread cet: cmdExecThreads){
            try {
                // An interrupted wait is ignored, and the loop moves on to join the next thread.
                cet.join();
            }catch (InterruptedException e){
            }
        }
        
        // copy the results
        for (CommandExecutionThread cet: cmdExecThreads)
            results.add(cet);
    }
}
