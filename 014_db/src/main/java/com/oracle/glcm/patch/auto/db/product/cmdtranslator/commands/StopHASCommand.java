/*
 * Turns a StopHAS command action into one shell step. getShellCommands reads the first OracleHome
 * target of the context and runs that home's crsctl to force a stop of the high availability
 * stack. With no home in the context, the list comes back empty. The nested Builder returns the
 * command only for a CommandAction of type StopHAS, and null otherwise.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Stops the stack of a Restart home with the home's crsctl (run as root), before its root script
 * prepares the home for patching.
 */
public class StopHASCommand extends SimpleShellCommand {

    public StopHASCommand(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        if (oh != null) {
            // The -f flag asks crsctl to force the stop instead of failing on resources that are
            // still running.
            cmds.add(oh.getPath() + "/bin/crsctl stop has -f");
        }
        return cmds;
    }

    /** Makes the command of a StopHAS action. */
    public static class Builder implements CommandBuilder<StopHASCommand> {
        @Override
        public StopHASCommand getCommand(ActionType action, Strategy strategy) {
            // The type is compared by exact string against the enum constant's name, so a
            // different case means no match.
            if (action instanceof CommandAction && DBCommandActionType.StopHAS.toString().equals(action.getType())) {
                return new StopHASCommand(action);
            }
            return null;
        }
    }
}
