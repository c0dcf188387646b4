/*
 * Checked exception a task throws when it fails, keeping the failing task for getTask; the
 * controller wraps its message in a WizardException.
 */
package com.oracle.cie.wizard.tasks;

public class TaskExecutionException extends Exception
{
    private final Task _task;

    public TaskExecutionException(Task task, String message)
    {
        super(message);
        _task = task;
    }

    public TaskExecutionException(Task task, String message, Throwable cause)
    {
        super(message, cause);
        _task = task;
    }

    public Task getTask()
    {
        return _task;
    }
}
