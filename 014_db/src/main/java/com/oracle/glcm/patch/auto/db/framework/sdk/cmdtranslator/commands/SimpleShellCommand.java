package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;

import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * A command whose step is a list of shell command lines made for the context.
 */
public abstract class SimpleShellCommand extends Command {

    public SimpleShellCommand(ActionType automationAction) {
        super(automationAction);
    }

    /** The shell command lines for the targets of the context, in the order they run. */
    public abstract List<String> getShellCommands(CommandContext context);

    @Override
    public ExecutionStep getExecutionStep(CommandContext context) {
        // the commands first (null: none): they may add the home they run from to the context
        List<String> cmds = getShellCommands(context);
        // Without a user, the step runs as root when the action asks for it, else as the home's
        // owner (see CommandUtils).
        ExecutionStep step = CommandUtils.getBasicExecutionStep(automationAction, context, null);
        for (String cmd : cmds == null ? List.<String>of() : cmds) {
            // The lines keep the order getShellCommands gives them.
            step.getCommand().add(new ExecutionStep.Command(cmd));
        }
        return step;
    }
}
