package com.oracle.cie.wizard.tasks;

/**
 * A step of a wizard: configured with its context, executed, then unconfigured.
 */
public interface Task
{
    void configure(TaskContext context) throws TaskExecutionException;

    void execute() throws TaskExecutionException;

    /**
     * The controller calls this even when configure or execute threw.
     */
    void unconfigure();
}
