package com.oracle.cie.wizard.gui.tasks;

import com.oracle.cie.wizard.gui.GUITaskContext;
import com.oracle.cie.wizard.tasks.Task;
import com.oracle.cie.wizard.tasks.TaskContext;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Base of the tasks of a wizard with a user interface. Such a task works through its page: the
 * wizard shows createUI(), and asks okNext() or okPrev() when the user leaves it (true lets the
 * user go), so executing it does nothing more.
 */
public abstract class AbstractGUITask implements Task
{
    /**
     * getClass() names the logger after the concrete task, not this base class.
     */
    protected final Logger _logger = Logger.getLogger(getClass().getName());
    protected TaskContext _context;
    protected String _namespace;

    public void configure(TaskContext context) throws TaskExecutionException
    {
        // A context without a user interface fails here with a task error, before any cast.
        if (!(context instanceof GUITaskContext))
        {
            throw new TaskExecutionException(this, "The task " + getClass().getName() + " needs a user interface.");
        }
        configure((GUITaskContext) context);
    }

    /**
     * Subclasses that override this must call it, or _context and _namespace stay null.
     */
    public void configure(GUITaskContext context) throws TaskExecutionException
    {
        _context = context;
        _namespace = context.getNamespace();
    }

    public TaskContext getContext()
    {
        return _context;
    }

    public abstract JComponent createUI();

    public boolean okNext()
    {
        return true;
    }

    public boolean okPrev()
    {
        return true;
    }

    /**
     * Empty: the page's work is done through its user interface and okNext().
     */
    public void execute() throws TaskExecutionException
    {
    }

    public void unconfigure()
    {
    }
}
