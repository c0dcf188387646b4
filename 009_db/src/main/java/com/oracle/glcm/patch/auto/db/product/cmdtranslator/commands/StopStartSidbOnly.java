/*
 * Builds the shell commands that stop or start one single-instance database through SQL*Plus,
 * choosing the direction by whether the action type is StopSIDBOnly or StartSIDBOnly. The nested
 * Builder turns a matching CommandAction into an instance. getShellCommands then reads the Oracle
 * home from the command context, the SID from the session singleton and the system instance from
 * the patch planner's config graph. It returns an ordered list: commands that write a SQL script
 * into the home's temporary area, then one sh call that runs that script as sysdba.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopStartSidbOnly extends SimpleShellCommand {

	Logger logger = Logger.getLogger(StopStartSidbOnly.class.getName());
	/**
	 * Kept alongside the superclass copy so getShellCommands can read the action type and pick the
	 * stop or start script.
	 */
	CommandAction automationAction;

	public StopStartSidbOnly(CommandAction automationAction) {
		super(automationAction);
		this.automationAction = automationAction;
	}

    /**
     * Delegates unchanged to the inherited SimpleShellCommand step generation; the list created
     * first is replaced by the superclass result.
     */
    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph, List<? extends AbstractBaseTarget> actsOnlyOnTargets){
        List<ExecutionStep> executionSteps = new ArrayList<>();

        executionSteps = super.generateExecutionSteps(configGraph, actsOnlyOnTargets);
        return executionSteps;
    }

    public static class Builder implements CommandBuilder<StopStartSidbOnly> {
        /**
         * Returns StopStartSidbOnly if ActionType is CommandAction and
         * type is StopSIDBOnly or StartSIDBOnly. Returns null otherwise.
         */
        @Override
        public StopStartSidbOnly getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction && (action.getType().equals(DBCommandActionType.StopSIDBOnly.toString())
                    || action.getType().equals(DBCommandActionType.StartSIDBOnly.toString())) ) {
                StopStartSidbOnly command = new StopStartSidbOnly((CommandAction) action);
                return command;
            }
            return null;
        }
    }

	@Override
    public List<String> getShellCommands(CommandContext context) {

		logger.log(Level.FINE, "Generating stopstartsidbOnly command.");
		OracleHome oh = context.getTarget(OracleHome.class);
		AbstractBaseTarget db = context.getPrimaryTarget();
		logger.log(Level.FINE, "context hostname " + db.getHostName());
		// The SID comes from session data rather than the target, and it both names the script
		// file and sets ORACLE_SID, so the two always agree.
		String sid = SessionData.getInstance().getSID();

		SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
        String dbName = "";
        String instName = "";
		// Scans every SIDatabase entity in the planner's system instance. When one satisfies both
		// comparisons below against the primary target's host name, its names are recorded and
		// logged at FINE, and a later match overwrites an earlier one.
		for ( BaseClass b : instance.getEntities() ) {
            if (b instanceof SIDatabase) {
            	SIDatabase sidb = (SIDatabase) b;
            	logger.log(Level.FINE, "sidb.getHost().getHostName() " + sidb.getHost().getHostName());
				logger.log(Level.FINE, "sidb.getRuns_from().getPath() " + sidb.getRuns_from().getPath());
               	if ( db.getHostName().equalsIgnoreCase(sidb.getHost().getHostName())
               			&& db.getHostName().equals(sidb.getRuns_from().getPath())) {
                	dbName = sidb.getDatabaseName();
					instName = sidb.getInstanceName();
					logger.log(Level.FINE, "SIDB database name: " + dbName);
					logger.log(Level.FINE, "SIDB instance name: " + instName);
                }
            }
        }

		String dbTmp = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
		List<String> cmds = new ArrayList<>();

		String sidbOnlyOperationFile;
		// Any type other than StopSIDBOnly takes the start branch. The Builder only creates
		// instances for the two SIDB-only types, so that branch means StartSIDBOnly.
		if (automationAction.getType().equals(DBCommandActionType.StopSIDBOnly.toString())) {
			sidbOnlyOperationFile = dbTmp + "stop_" + sid + ".sql";
			cmds.add("rm -f " + sidbOnlyOperationFile);
			// The first echo uses > to create the file and later lines use >>, so this order is
			// needed. Saving pluggable database state before the immediate shutdown keeps their
			// open state for the next startup.
			cmds.add("echo 'alter pluggable database all save state;' > " + sidbOnlyOperationFile);
			cmds.add("echo 'shutdown immediate;' >> " + sidbOnlyOperationFile);
		} else {
			sidbOnlyOperationFile = dbTmp + "start_" + sid + ".sql";
			cmds.add("rm -f " + sidbOnlyOperationFile);
			cmds.add("echo 'startup' > " + sidbOnlyOperationFile);
		}
		// Added in both branches so SQL*Plus exits after the script instead of waiting for input.
		cmds.add("echo 'quit' >> " + sidbOnlyOperationFile);

		// With home /u01/db and SID orcl, the final command is /bin/sh -c 'cd /u01/db;
		// ORACLE_HOME=/u01/db ORACLE_SID=orcl ./bin/sqlplus / as sysdba @<script>'. The cd makes
		// the relative ./bin/sqlplus path resolve inside the home.
		String sqlPlusCmd = "cd " + oh.getPath() + "; "
							+ "ORACLE_HOME=" + oh.getPath() + " "
							+ "ORACLE_SID=" + sid + " "
							+ "./bin/sqlplus / as sysdba"
							+ " @";
		sqlPlusCmd = "/bin/sh -c '" + sqlPlusCmd + sidbOnlyOperationFile + "'";
		cmds.add(sqlPlusCmd);
        return cmds;
    }
}
