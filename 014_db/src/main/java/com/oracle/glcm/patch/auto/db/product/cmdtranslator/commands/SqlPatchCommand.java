package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * The SQL part of the patches for a database: datapatch from the home's OPatch, run with the
 * database's home and SID (apply, rollback and switchback alike: datapatch finds out what to do
 * from the home's inventory), and the startup in upgrade mode through sqlplus that some patches
 * need before it, and the check that such a database starts from an spfile. The commands start with ORACLE_HOME= and ORACLE_SID=, which the callers read
 * the instance name from.
 */
public class SqlPatchCommand extends SimpleShellCommand {
    private static final Logger logger = Logger.getLogger(SqlPatchCommand.class.getName());

    public SqlPatchCommand(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        // Only a step that acts on the clone switches the context to the clone's home.
        if (automationAction.isActsOnClone()) {
            new CRSContextPopulator().fixCloneContext(context);
        }
        AbstractBaseTarget db = context.getPrimaryTarget();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String sid = null;
        // The home comes from the context first; the target's runs_from home is used only when the
        // context has none.
        if (db instanceof SIDatabase) {
            SIDatabase sidb = (SIDatabase) db;
            sid = sidb.getSID() != null ? sidb.getSID() : sidb.getInstanceName();
            if (oh == null) {
                oh = sidb.getRuns_from();
            }
        } else if (db instanceof DBInstance) {
            sid = ((DBInstance) db).getInstanceName();
            if (oh == null) {
                oh = ((DBInstance) db).getRuns_from();
            }
        } else if (db instanceof RACDatabase) {
            // a cluster database: its instance on the host the step runs on
            Host host = context.getFirstTarget(Host.class);
            // Only the instance on the step's host is used, matched by host name ignoring case,
            // and its home is added to the context. No host, or no instance on it, leaves sid null
            // and gives no command.
            for (RACDBInstance inst : ((RACDatabase) db).getDbInstances()) {
                if (host != null && inst.getHost() != null && host.getHostName().equalsIgnoreCase(inst.getHost().getHostName())) {
                    sid = inst.getInstanceName();
                    if (oh == null) {
                        oh = inst.getRuns_from();
                        context.addTarget(oh);
                    }
                    break;
                }
            }
        }
        List<String> cmds = new ArrayList<String>();
        // Without a home or SID nothing runs: the step gets an empty command list and a log line.
        if (oh == null || sid == null) {
            logger.info("No home or SID for the SQL patch step of " + (db == null ? null : db.getDisplayName()));
            return cmds;
        }
        // The trailing space separates this prefix from the program path that follows it.
        String env = "ORACLE_HOME=" + oh.getPath() + " ORACLE_SID=" + sid + " ";
        String type = automationAction.getType();
        if (DBCommandActionType.SPFilePreReqForUpgradeMode.toString().equals(type)) {
            // Only a patch whose SQL runs in upgrade mode needs the database to start from an
            // spfile; the check divides by the number of spfiles set, so it fails without one.
            if (DBCommandUtils.isSQLPatchUpgradeMode()) {
                String sqlFile = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "spfile_check_" + sid + ".sql";
                // The script is removed and rebuilt with > and >>, so no text from an earlier run
                // remains; "whenever sqlerror exit failure" makes sqlplus exit nonzero when the
                // division fails.
                cmds.add("rm -f " + sqlFile);
                cmds.add("echo 'whenever sqlerror exit failure;' > " + sqlFile);
                cmds.add("echo 'select 1/count(value) from v$parameter where name = chr(115)||chr(112)||chr(102)||chr(105)||chr(108)||chr(101);' >> " + sqlFile);
                cmds.add("echo 'quit' >> " + sqlFile);
                // -S keeps sqlplus silent, so only the query result or error is printed.
                cmds.add(env + oh.getPath() + "/bin/sqlplus -S / as sysdba @" + sqlFile);
            }
        } else if (DBCommandActionType.SqlPatchStartupUpgradeMode.toString().equals(type)) {
            // The shutdown and startup upgrade run in one script, so the step leaves the database
            // open in upgrade mode for datapatch.
            String sqlFile = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "startup_upgrade_" + sid + ".sql";
            cmds.add("rm -f " + sqlFile);
            cmds.add("echo 'shutdown immediate;' > " + sqlFile);
            cmds.add("echo 'startup upgrade;' >> " + sqlFile);
            cmds.add("echo 'quit' >> " + sqlFile);
            cmds.add(env + oh.getPath() + "/bin/sqlplus / as sysdba @" + sqlFile);
        } else {
            // In the prerequisite phase datapatch only checks that the SQL can be applied.
            boolean prereq = getPatchingPhase() != null && getPatchingPhase().getType() == PhaseType.PRE_REQ;
            // No phase, or any phase but PRE_REQ, runs datapatch with -verbose.
            cmds.add(env + oh.getPath() + "/OPatch/datapatch " + (prereq ? "-prereq" : "-verbose"));
        }
        return cmds;
    }

    /** Makes the command of the SqlPatch action types it runs. */
    public static class Builder implements CommandBuilder<SqlPatchCommand> {
        @Override
        public SqlPatchCommand getCommand(ActionType action, Strategy strategy) {
            // SqlPatchEnableCluster and SqlPatchDisableCluster are not among these types, so this
            // builder returns null for them.
            if (action instanceof CommandAction
                && (DBCommandActionType.SqlPatchApply.toString().equals(action.getType())
                    || DBCommandActionType.SqlPatchRollback.toString().equals(action.getType())
                    || DBCommandActionType.SqlPatchSwitchback.toString().equals(action.getType())
                    || DBCommandActionType.SqlPatchStartupUpgradeMode.toString().equals(action.getType())
                    || DBCommandActionType.SPFilePreReqForUpgradeMode.toString().equals(action.getType()))) {
                return new SqlPatchCommand(action);
            }
            return null;
        }
    }
}
