/*
 * Builds the shell lines for a StopDbConsole or StartDbConsole action. getShellCommands reads the
 * context's first OracleHome and the database name of its primary target, and returns one emctl
 * line or an empty list. The nested Builder makes a command only for those two types.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Stops or starts the database console of a database with the home's emctl, named by the
 * database's unique name (ORACLE_UNQNAME). Homes without emctl (no console) get no command.
 */
public class DbConsoleCommand extends SimpleShellCommand {

    public DbConsoleCommand(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();
        // The list is empty when the context has no home, the target gives no name, or the home
        // has no bin/emctl on the machine that builds the commands.
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String dbName = getDatabaseName(context.getPrimaryTarget());
        if (oh == null || dbName == null || !new File(oh.getPath(), "bin/emctl").exists()) {
            return cmds;
        }
        // Every type other than StopDbConsole, so StartDbConsole here, runs "start".
        String op = DBCommandActionType.StopDbConsole.toString().equals(automationAction.getType()) ? "stop" : "start";
        // For name orcl and home /u01/db, a stop gives "ORACLE_UNQNAME=orcl ORACLE_HOME=/u01/db
        // /u01/db/bin/emctl stop dbconsole".
        cmds.add("ORACLE_UNQNAME=" + dbName + " ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/emctl " + op + " dbconsole");
        return cmds;
    }

    /**
     * The checks run in order: a single-instance database, a RAC instance whose database is set
     * (that database's name is used), a RAC database, then any other DBInstance, which gives its
     * instance name; every other target gives null.
     */
    private static String getDatabaseName(AbstractBaseTarget target) {
        if (target instanceof SIDatabase) {
            return ((SIDatabase) target).getDatabaseName();
        }
        if (target instanceof RACDBInstance && ((RACDBInstance) target).getDbRAC() != null) {
            return ((RACDBInstance) target).getDbRAC().getDatabaseName();
        }
        if (target instanceof RACDatabase) {
            return ((RACDatabase) target).getDatabaseName();
        }
        if (target instanceof DBInstance) {
            return ((DBInstance) target).getInstanceName();
        }
        return null;
    }

    /** Makes the command of a StopDbConsole or StartDbConsole action. */
    public static class Builder implements CommandBuilder<DbConsoleCommand> {
        @Override
        public DbConsoleCommand getCommand(ActionType action, Strategy strategy) {
            // Returns null for a lifecycle action or any other type, so this builder makes nothing
            // for those.
            if (action instanceof CommandAction
                && (DBCommandActionType.StopDbConsole.toString().equals(action.getType())
                    || DBCommandActionType.StartDbConsole.toString().equals(action.getType()))) {
                return new DbConsoleCommand(action);
            }
            return null;
        }
    }
}
