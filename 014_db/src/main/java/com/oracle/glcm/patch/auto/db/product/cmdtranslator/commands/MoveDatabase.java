/*
 * getShellCommands first fixes the clone context, then takes the clone and its original home and
 * the SID. It emits, in order, a sqlplus shutdown from the original home, a sqlplus startup from
 * the clone and, when oratab exists, an oratab rewrite. The stop has to run before the start,
 * since both use the same SID.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Moves a single-instance database (its SID, else the session's) to the clone of its home: the instance is
 * shut down from the original home and started from the clone, each through the home's sqlplus
 * with a script in the home's OPatch/auto/dbtmp. The database's oratab entry then names the clone, where a
 * second move of the same switch finds it (SIDBSwitchAction.runCommand).
 */
public class MoveDatabase extends SimpleShellCommand {

    public MoveDatabase(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        // Fixing the context first makes the first OracleHome read next the clone that the
        // database moves to.
        new CRSContextPopulator().fixCloneContext(context);
        OracleHome clone = context.getFirstTarget(OracleHome.class);
        // A home with no original home serves for both the stop and the start.
        OracleHome original = clone.getOriginalOracleHome() != null ? clone.getOriginalOracleHome() : clone;
        // The session's SID is the default; an SIDatabase target replaces it with its SID, or with
        // its instance name when the SID is null.
        String sid = SessionData.getInstance().getSID();
        if (context.getPrimaryTarget() instanceof SIDatabase) {
            SIDatabase db = (SIDatabase) context.getPrimaryTarget();
            sid = db.getSID() != null ? db.getSID() : db.getInstanceName();
        }
        List<String> cmds = new ArrayList<String>();
        addSqlplus(cmds, original.getPath(), sid, "stop_", "shutdown immediate;");
        addSqlplus(cmds, clone.getPath(), sid, "start_", "startup");
        String oratab = DBPatchingUtil.getOratabLocation();
        // The oratab check is made while the commands are built, not when they run.
        if (new File(oratab).exists()) {
            String copy = clone.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "oratab";
            // With SID orcl and clone /u01/clone, the line "orcl:/u01/db:N" becomes
            // "orcl:/u01/clone:N". The sed output goes to a copy in the clone's dbtmp, and cat
            // writes it back into the existing oratab file; because of the "&&", oratab is not
            // touched if sed fails.
            cmds.add("/bin/sh -c 'sed \"s|^" + sid + ":[^:]*:|" + sid + ":" + clone.getPath() + ":|\" " + oratab + " > " + copy
                    + " && cat " + copy + " > " + oratab + "'");
        }
        return cmds;
    }

    /**
     * Writes the script as home + dbtmp + prefix + sid + ".sql", for example stop_orcl.sql: the
     * first echo truncates it and the second adds quit so that sqlplus exits. It then runs the
     * script as sysdba from that home, with ORACLE_HOME and ORACLE_SID set.
     */
    private static void addSqlplus(List<String> cmds, String home, String sid, String prefix, String statement) {
        String file = home + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + prefix + sid + ".sql";
        cmds.add("echo '" + statement + "' > " + file);
        cmds.add("echo 'quit' >> " + file);
        cmds.add("/bin/sh -c 'cd " + home + "; ORACLE_HOME=" + home + " ORACLE_SID=" + sid
                + " ./bin/sqlplus / as sysdba @" + file + "'");
    }

    /**
     * Makes a command only for a command action of type moveDB and returns null for every other
     * action.
     */
    public static class Builder implements CommandBuilder<MoveDatabase> {
        @Override
        public MoveDatabase getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction && DBCommandActionType.moveDB.toString().equals(action.getType())) {
                return new MoveDatabase(action);
            }
            return null;
        }
    }
}
