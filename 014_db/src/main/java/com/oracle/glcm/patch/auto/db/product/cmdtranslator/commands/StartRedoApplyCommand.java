/*
 * Builds the shell steps that restart managed recovery on a standby database. getShellCommands
 * takes the SID and home from the context's primary target, writes a two-line SQL script under the
 * home's temporary folder, and runs it through the home's sqlplus. The nested Builder hands out
 * this command only for a CommandAction whose type is StartRedoApply.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Starts the redo apply of a standby database again after its home was patched (sqlplus of the
 * home, as sysdba on the database's SID); a primary database gets no command.
 */
public class StartRedoApplyCommand extends SimpleShellCommand {

    public StartRedoApplyCommand(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();
        AbstractBaseTarget db = context.getPrimaryTarget();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // sid stays null unless the primary target is a standby single-instance database or an
        // instance of a standby cluster database. A null sid yields an empty list below.
        String sid = null;
        if (db instanceof SIDatabase && ((SIDatabase) db).getStandby()) {
            SIDatabase sidb = (SIDatabase) db;
            // The SID is preferred over the instance name, so a null SID with instance name orcl1
            // gives orcl1.
            sid = sidb.getSID() != null ? sidb.getSID() : sidb.getInstanceName();
            // A home already in the context (its first OracleHome target) is kept, and the
            // database's own home is only a fallback.
            if (oh == null) {
                oh = sidb.getRuns_from();
            }
        } else if (db instanceof RACDBInstance && ((RACDBInstance) db).getDbRAC() != null
            && ((RACDBInstance) db).getDbRAC().getStandby()) {
            sid = ((RACDBInstance) db).getInstanceName();
            if (oh == null) {
                oh = ((RACDBInstance) db).getRuns_from();
            }
        }
        if (oh == null || sid == null) {
            return cmds;
        }
        // The script name carries the SID, so standbys with different SIDs under one home get
        // separate files, for example redo_apply_stby1.sql after the home path and the
        // OPATCH_AUTO_DBTMP part.
        String sqlFile = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "redo_apply_" + sid + ".sql";
        cmds.add("rm -f " + sqlFile);
        cmds.add("echo 'alter database recover managed standby database disconnect from session;' > " + sqlFile);
        cmds.add("echo 'quit' >> " + sqlFile);
        // The variable assignments before the command apply only to this sqlplus run, and the
        // 'quit' line in the script ends the session so the step returns.
        cmds.add("ORACLE_HOME=" + oh.getPath() + " ORACLE_SID=" + sid + " " + oh.getPath() + "/bin/sqlplus / as sysdba @" + sqlFile);
        return cmds;
    }

    /** Makes the command of a StartRedoApply action. */
    public static class Builder implements CommandBuilder<StartRedoApplyCommand> {
        @Override
        public StartRedoApplyCommand getCommand(ActionType action, Strategy strategy) {
            // The type must equal the enum constant's name exactly, and any other action gives
            // null.
            if (action instanceof CommandAction && DBCommandActionType.StartRedoApply.toString().equals(action.getType())) {
                return new StartRedoApplyCommand(action);
            }
            return null;
        }
    }
}
