/*
 * Builds shell commands that stop or start a single-instance database through SQL*Plus. It writes
 * a short SQL script under the home's temporary directory and runs it as sysdba with ORACLE_HOME
 * and ORACLE_SID set. The Builder creates this command only for StopSIDBOnly and StartSIDBOnly
 * actions. getShellCommands then chooses the script contents from the action type.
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

/**
 *
 * This class will generate the stopstartsidbonly cmd along with the arguments for that
 * Used to generate command to start/stop sidbonly targets 
 *
 */
public class  StopStartSidbOnly extends SimpleShellCommand
{
  Logger                       logger = Logger.getLogger(StopStartSidbOnly.class.getName());
  /**
   * Kept with its concrete type so getShellCommands can read the action type that chooses stop or
   * start.
   */
  CommandAction automationAction;

  public StopStartSidbOnly(CommandAction automationAction)
  {
    super(automationAction);
	this.automationAction = automationAction;
  }

/**
   * Generate ExecutionStep for the given target list
   *
   * @param configGraph
   * @param actsOnlyOnTargets - It is the target on which this command should run.
   *                            This command will run only on given target.
   * @return List<ExecutionStep>
   */
  @Override
  public List<ExecutionStep> generateExecutionSteps(final ConfigGraph configGraph,
                                                    final List<? extends AbstractBaseTarget> actsOnlyOnTargets)
  {
    List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();

    // Step generation is left entirely to SimpleShellCommand, and its list replaces the empty one
    // created above.
    executionSteps = super.generateExecutionSteps(configGraph, actsOnlyOnTargets);         

    return executionSteps;
  }
  
  /**
   * Generate the stopstartsidbOnly command
   */
  @Override
  public List<String> getShellCommands(CommandContext context)
  {
    logger.log(Level.FINE, "Generating stopstartsidbOnly command.");
	OracleHome oh = context.getTarget(OracleHome.class);
    AbstractBaseTarget db = context.getPrimaryTarget();
    logger.log(Level.FINE, "context hostname " + db.getHostName());
    // The session SID both names the SQL file and sets ORACLE_SID. With SID orcl, the stop script
    // is stop_orcl.sql in dbTmp.
    String sid = SessionData.getInstance().getSID();
    SystemInstance instance = PatchPlanner.getInstance().getConfigGraph().getSystemInstance();
    String dbName = "";
    String instName = "";
    // Each matching SIDatabase overwrites dbName and instName, so the last match is the one
    // logged. These values feed only the log lines.
    for (BaseClass b : instance.getEntities())
    {
        if (b instanceof SIDatabase)
        {
            SIDatabase sidb = (SIDatabase) b;
            logger.log(Level.FINE, "sidb.getHost().getHostName() " + sidb.getHost().getHostName());
            logger.log(Level.FINE, "sidb.getRuns_from().getPath() " + sidb.getRuns_from().getPath());
            if(db.getHostName().equalsIgnoreCase(sidb.getHost().getHostName()) && db.getHostName().equals(sidb.getRuns_from().getPath()))
            {
                dbName = sidb.getDatabaseName();
                instName = sidb.getInstanceName();
                logger.log(Level.FINE, "SIDB database name: " + dbName);
                logger.log(Level.FINE, "SIDB instance name: " + instName);
            }
        }
    }
	
	
	String dbTmp = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
	
    List<String> cmds = new ArrayList<String>();
	String sidbOnlyOperationFile;
    // Any type other than StopSIDBOnly takes the start branch. The Builder lets only StopSIDBOnly
    // and StartSIDBOnly through.
    if (automationAction.getType().equals(DBCommandActionType.StopSIDBOnly.toString()))
    {
		sidbOnlyOperationFile = dbTmp + "stop_" + sid + ".sql";
		cmds.add("rm -f "+ sidbOnlyOperationFile);
		// The stop script saves the state of all pluggable databases before shutdown immediate.
		// The first echo uses > to start the file fresh, and later echoes append.
		cmds.add("echo 'alter pluggable database all save state;' > " + sidbOnlyOperationFile);
		cmds.add("echo 'shutdown immediate;' >> " + sidbOnlyOperationFile);
	}
	else
	{
		sidbOnlyOperationFile = dbTmp + "start_" + sid + ".sql";
		cmds.add("rm -f "+ sidbOnlyOperationFile);
		cmds.add("echo 'startup' > " + sidbOnlyOperationFile);
	}
	// Both scripts end with quit so SQL*Plus exits after running them instead of waiting for more
	// input.
	cmds.add("echo 'quit' >> " + sidbOnlyOperationFile);
	String sqlPlusCmd = "cd " + oh.getPath() + "; ORACLE_HOME=" + oh.getPath() + " ORACLE_SID=" + sid + " " + "./bin/sqlplus / as sysdba @";
	
	// Wrapped in /bin/sh -c so the cd, the environment assignments and sqlplus run in one shell.
	// The result reads like /bin/sh -c 'cd <home>; ORACLE_HOME=<home> ORACLE_SID=orcl
	// ./bin/sqlplus / as sysdba @<dbTmp>stop_orcl.sql'.
	sqlPlusCmd = "/bin/sh -c '" + sqlPlusCmd + sidbOnlyOperationFile + "'";
	cmds.add(sqlPlusCmd);
    return cmds;
  }

  public static class Builder implements CommandBuilder<StopStartSidbOnly>
  {
    public StopStartSidbOnly getCommand(final ActionType actionType, final Strategy strategy)
    {
      // Returns null for anything that is not a CommandAction of one of these two types.
      if (actionType instanceof CommandAction &&
		    (actionType.getType().equals(DBCommandActionType.StopSIDBOnly.toString()) ||
			 actionType.getType().equals(DBCommandActionType.StartSIDBOnly.toString())))
        return new StopStartSidbOnly((CommandAction )actionType);
      else
        return null;
    }
  }
}
