/*
 * Base for tasks run by the silent wizard: configure keeps the context and its namespace for
 * subclasses, and unconfigure does nothing.
 */
package com.oracle.cie.wizard.silent.tasks;

import com.oracle.cie.wizard.tasks.Task;
import com.oracle.cie.wizard.tasks.TaskContext;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.util.logging.Logger;

/**
 * Base of the tasks of a silent (no user interface) wizard.
 */
public abstract class AbstractSilentTask implements Task
{
    protected final Logger _logger = Logger.getLogger(getClass().getName());
    /**
     * Null until configure runs; the controller configures each task before execute.
     */
    protected TaskContext _context;
    protected String _namespace;

    public void configure(TaskContext context) throws TaskExecutionException
    {
        _context = context;
        _namespace = context.getNamespace();
    }

    public void unconfigure()
    {
    }
}
