package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public abstract class OnlineAction extends DBCommonPatchAction{

	public OnlineAction(Goal goal) {
		super(goal);
	}

	@Override
	public boolean isActionRequired(PatchTarget patchTarget)
			throws PatchActionException {
		boolean isActionRequired = super.isActionRequired(patchTarget);
		
		if(!isActionRequired)
			return isActionRequired;
		
		// Checked before the session options, so a GIMR home is skipped even when the base action
		// would otherwise run.
		if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
			//Skip Online Action for GimrHomeS
			return false;
		}
		
		OPatchAutoOptions optAutoOptions = this.getPatchSession().getOptions();
		try {
			// For an out-of-place session the online action is skipped during the prepare phase,
			// or when the session info says DB steps cannot run on this target; the remote switch
			// is passed to that check.
			if (DBPatchingHelper.isOOPPatchingSession(optAutoOptions) && 
					(DBPatchingHelper.isOOPPreparePatchingSession(optAutoOptions) || 
					!OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
					getPatchSession().getOptions().getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled()))
					)
			{
				isActionRequired = false;
			}
		} catch (OPatchAutoException e) {
			// Option lookups may throw OPatchAutoException; it is wrapped so callers only see
			// PatchActionException.
			throw new PatchActionException(e);
		}
		
		return isActionRequired;
	}

	/**
	 * Always true for this action.
	 */
	public boolean isActionRequiredLocalOnly()
	{
		return true;
	}
	/**
	 * Execute commands of Online action.
	 * This is using common runCommand() of DBCommonPatchAction
	 * @param patchTarget the PatchTarget
	 * @param executionStep Execution step which has the details of the command, run as owner, host etc
	 * @return the Status of the command execution
	 */
	@Override
	protected ExecutionResult runCommand(PatchTarget patchTarget,
			ExecutionStep executionStep) throws CommandFailureException {
		ExecutionResult result = null;
		
		try
		{
			result = super.runCommand(patchTarget, executionStep);
		}
		catch (CommandFailureException e)
		{
			String command = e.getCommand();
			// Any failing command whose text contains "datapatch" or ".sql" is reported as a
			// warning and turned into a SUCCESS result carrying the failure message as output, so
			// the session continues. Every other failure is rethrown unchanged.
			if ((command.indexOf("datapatch") != -1)
					|| (command.indexOf(".sql") != -1))
			{
				//OPatch auto will not fail if there is any failure in execution of datapatch utility
				String session = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");
				Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", command, session));
				// The result starts from an empty list and holds exactly one command result, the
				// one built from the caught exception.
				result = new ExecutionResult(new ArrayList<>());
				ExecutionResult.CommandExecutionResult cmdExecResult = result.new CommandExecutionResult(ExecutionResult.ExecutionStatus.SUCCESS, e.getMessage(), e.getMessage(), e.getCommand());
				result.addCommandResult(cmdExecResult);
			}
			else
			{
				//rethrow the exception
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Generate the Execution Steps for running the command "StartRedoApply"
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param commandTag the command tag
	 * @param actsOn the involved Database resource name like RACInstance, Database etc
	 * @return the list of execution steps
	 */
	protected List<ExecutionStep> getStartRedoApplyCommandExecutionSteps(
			ConfigGraph configGraph, PatchTarget patchTarget,
			String commandTag, String actsOn) throws OPatchAutoException {
		HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE,
				DBCommandActionType.StartRedoApply.toString());
		argList.put(ActionTypeParams.ACTS_ON, actsOn);

		// The command tag is optional; without it the key is left out of the map rather than
		// stored as null.
		if (commandTag != null) {
			argList.put(ActionTypeParams.COMMAND_TAG, commandTag);
		}

		// Set readme title
		argList.put(ActionTypeParams.README_TITLE_KEY,
				"Start-Recover-Managed-Title");

		// Set readme message
		argList.put(ActionTypeParams.README_MSG_KEY,
				"Start-Recover-Managed-Message");

		ActionType actionType = CommandDetailsGenerator.generateActionType(
				CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

		PatchingPhase phase = getPatchingPhase();

		// The MANUAL strategy is used for all commands built in this class.
		Command startRedoApplyCommand = PatchPlanner.getInstance()
				.getCommandFactory()
				.getCommand(actionType, Strategy.MANUAL, phase);

		// Get the execution steps from the start redo apply command
		List<ExecutionStep> steps = getsteps(configGraph, patchTarget,
				actionType, startRedoApplyCommand);

		return steps;
	}
	
	/**
	 * Calls the other getSQLpatchCommandExecutionSteps API with a readme title chosen by the command type.
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param commandType the command type like SqlPatchApply/stdbySqlPatchApply/SqlPatchSwitchback
	 * @param acts_on the involved Database resource name like RACInstance, RacDatabase, SIDatabase
	 * @param actsOnClone whether the command acts on the cloned home
	 * @return the list of execution steps
	 */
	protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph,
			PatchTarget patchTarget, String commandType, String acts_on, boolean actsOnClone)
			throws OPatchAutoException {	
		String readMeTitle = "SQL-Step-Title";
		// Readme title by command type: rollback gets its own title, switchback gets the
		// cloned-home title, and every other type, apply included, uses the generic SQL title.
		if(DBCommandActionType.SqlPatchRollback.toString().equals(commandType)) {
			readMeTitle = "SQL-Rollback-Step-Title";
		} else if(DBCommandActionType.SqlPatchSwitchback.toString().equals(commandType)) {
			readMeTitle = "SQL-Rollback-ClonedHome";
		}
		return getSQLpatchCommandExecutionSteps(configGraph, patchTarget, commandType, acts_on, readMeTitle, actsOnClone);
	}
	
	/**
	 * Generate the Execution Steps for running the command "SQLPatchCommand".
	 * 
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param commandType the command type like SqlPatchApply/stdbySqlPatchApply/SqlPatchSwitchback
	 * @param acts_on the involved Database resource name like RACInstance, RacDatabase, SIDatabase
	 * @param readmeTitle the readme title key of the step
	 * @param actsOnClone whether the command acts on the cloned home
	 * @return the list of execution steps
	 */
	protected List<ExecutionStep> getSQLpatchCommandExecutionSteps(ConfigGraph configGraph,
			PatchTarget patchTarget, String commandType, String acts_on, String readmeTitle, boolean actsOnClone)
			throws OPatchAutoException {
		HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, commandType);
		argList.put(ActionTypeParams.ACTS_ON, acts_on);
		// ACTS_ON_CLONE is always set, even when false.
		argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
		argList.put(ActionTypeParams.README_TITLE_KEY, readmeTitle);
			
		ActionType actionType = CommandDetailsGenerator
				.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
		// SQL patch steps are planned in the post-apply or post-rollback phase with services UP,
		// unlike the redo-apply and stop/start steps, which use the LIMITED phase from
		// getPatchingPhase.
		PatchingPhase phase = getPostPatchingPhase();
		Command sqlPatchApplyCommand = PatchPlanner.getInstance()
				.getCommandFactory()
				.getCommand(actionType, Strategy.MANUAL, phase);
		
		// Get the execution steps from the sql patching command
		List<ExecutionStep> steps = getsteps(configGraph, patchTarget,
				actionType, sqlPatchApplyCommand);

		// If there is no need to run datapatch then clear out the commands of the SqlPatch step.
		for (ExecutionStep step: steps) {
			// Only steps whose automation action type starts with "SqlPatch" are filtered; other
			// steps returned by getsteps are left untouched.
			if (step.getAutomationAction().getType().startsWith("SqlPatch")) {
				for (ExecutionStep.Command command : step.getCommand()) {
					// The version is read per command although it depends only on the step; it is
					// passed through to the database-up checks.
					String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
					//If the command doesn't have db details in it then its not to be checked for datapatch requirement.
					if (isCommandContainsDBInformation(command.getValue())) {
						if(!isDataPatchRequired(patchTarget, step.getRunsOnOracleHome().getPath(), step.getHost().getName(), step.getUser().getValue(), command.getValue(), acts_on, version)) {
							// Clearing the command list of the step keeps the step but leaves
							// nothing to run, which isSQLCOmmandAvailable later reads as "no SQL
							// command". The break is needed because the list being iterated has
							// just been emptied.
							step.getCommand().clear();
							break;
						}
					} 
				}
			}
		}

		return steps;
	}
	
	private boolean isCommandContainsDBInformation(String command){
		if (command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID=")){
			return true;
		} 
		return false;
	}
	/**
	 * Get the patching phase details
	 * @return the PatchingPhase
	 */
	protected PatchingPhase getPostPatchingPhase() {
		PatchingPhase phase = null;
		if (getPatchSession().isRollback()) {
			phase = CommandDetailsGenerator.generatePatchingPhase(
					PhaseType.POST_ROLLBACK, ServiceStatus.UP);
		} else {
			phase = CommandDetailsGenerator.generatePatchingPhase(
					PhaseType.POST_APPLY, ServiceStatus.UP);
		}
		return phase;
	}


	protected PatchingPhase getPatchingPhase() {
		PatchingPhase phase = null;
		if (getPatchSession().isRollback()) {
			phase = CommandDetailsGenerator.generatePatchingPhase(
					PhaseType.ROLLBACK, ServiceStatus.LIMITED);
		} else {
			phase = CommandDetailsGenerator.generatePatchingPhase(
					PhaseType.APPLY, ServiceStatus.LIMITED);
		}
		return phase;
	}
	
	/**
	 * Return true if the action supports roll back
	 */
	public boolean isRollbackSupported()
	{
		// Online actions always report rollback support.
		return true;
	}
	/**
	 * Checks whether a sql command is available to execute in the given execution steps.
	 * @param steps - List of ExecutionSteps 
	 * @return false if the steps are empty or the first SqlPatch step has no commands, else true. 
	 */
	protected boolean isSQLCOmmandAvailable(List<ExecutionStep> steps)
	{
		boolean isAvailable = true;
		if (steps != null && !steps.isEmpty())
		{
			for (ExecutionStep step : steps)
			{
				// Only the first SqlPatch step found is inspected; the loop stops there. With no
				// SqlPatch step in a non-empty list the result stays true.
				if (step.getAutomationAction().getType().startsWith("SqlPatch")) {
					List<ExecutionStep.Command> commandList = step.getCommand();
					if ((commandList == null) || commandList.isEmpty()) {
						isAvailable = false;
					}
					break;
				}
			}
		}
		else
			isAvailable = false;
			
		return isAvailable;
	}
	
	@Override
	public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status ) {
		String statusMsg = null;
		switch(status) {
			case incomplete :
				statusMsg = getLocalizedString("OnlineAction.start.message", getSessionString(), patchTarget.toReportingString());
				break;
			case failure :
				statusMsg = getLocalizedString("OnlineAction.failure.message", getSessionString(), patchTarget.toReportingString());
				break;
			case warning :
				// Warning and success use the completed-tense session word; start and failure use
				// the present form.
				statusMsg = getLocalizedString("OnlineAction.warning.message", getCompletedSessionString(), patchTarget.toReportingString());
				break;
			case success: 
				statusMsg = getLocalizedString("OnlineAction.success.message", getCompletedSessionString(), patchTarget.toReportingString());
				break;
			default:
				statusMsg = super.getStatusMessage(patchTarget,status);
		}
		// The tag is added for every status, including those handled by the superclass.
		statusMsg = addTag(statusMsg);
		return statusMsg;
	}
	/*
	 * Determines what session we are in
	 */
	private String getSessionString() {
		String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rollback.value") : getLocalizedString("apply.value");
		return sessionVal;
	}
	
	/*
	 * Determines what session we are in
	 */
	private String getCompletedSessionString() {
		String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");
		return sessionVal;
	}
	
	/***
	 * Determines if the datapatch commands have to be executed or not.
	 * This will return false for standby databases, when the database is not running
	 * or when the norestart option is enabled.
	 * @param host -for logging the message
	 * @param version -the database version
	 * @return true if datapatch commands have to be executed for the db attached to that home.
	 */
	private  boolean isDataPatchRequired(PatchTarget target, String homePath, String host, String user, String command, String actOn, String version) {
		
		boolean isRequired = true;
		
		String instName = DBPatchingUtil.getInstNameUsingCommand(command);
		boolean isDBUp = true;
		boolean isNoRestart;
		String dbname = "";
		if (actOn.equals("SIDatabase"))  {
			dbname = DBPatchingUtil.getSIDBNameFromInstancename(instName,target);
			// With a static configuration no live check is made and isDBUp stays true, so only
			// norestart can stop datapatch.
			if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
				isDBUp = DBPatchingUtil.isDBUpOnSIHA(homePath,dbname,user,target,version);
		}
		else  {
			dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName,target);
			if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
				// RAC One databases are checked with their own up test; other RAC databases use
				// the instance check on the target host.
				if (DBPatchingUtil.isRACOneDB(dbname)) {
					isDBUp = DBPatchingUtil.isRACOneDBUp(homePath,dbname,target.getHost().getHost(),user,target,version);
				}
				else {
					isDBUp = DBPatchingUtil.isDBInstanceUp(homePath,dbname,target.getHost().getHost(),user,target,version);
				}
			}
		}
		
		 isNoRestart = DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions());
		try {
             //irrespective of dbup check if the db is stanby and skip all sql commands to be run on stby databases.
            if( DBPatchingHelper.isStandByDatabase(dbname,getPatchSession().getOptions(),actOn) ) {
                Reporting.report( addTag(getLocalizedString("PrereqAction.command.standby.skipped",dbname)) );
                return false;
            }
			
			// With the SIDB-only option, the up state comes solely from the shard property of the
			// first SIDatabase in the system instance, replacing the result of the earlier live
			// check. With only the SIDB switch, the database is treated as up.
			Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
			if (isSidbOnly)  {
				SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
				// Assumes at least one SIDatabase target exists; get(0) fails on an empty list.
				SIDatabase siDatabase = (SIDatabase)(systemInstance.getTargetsOfType(SIDatabase.class).get(0));
				String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
				if ("Y".equalsIgnoreCase(sidbDbUp))   {
					//override dbup flag.
					isDBUp = true;
				}	else	{
					isDBUp = false;
				}
			} else if (getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled()) {
					//override dbup flag.
					isDBUp = true;
			}
        } catch (OPatchAutoException ex)   {
			_logger.warning("Exception while reading opatchauto options :  " + ex.getMessage());
        }

		// Datapatch runs only when the database is up and norestart is off. If both conditions
		// fail, two warnings are stored, one for each.
		isRequired = (isDBUp && !isNoRestart);
		
		_logger.info("Is SQL patching required = " + isRequired );
		
		if (!isDBUp) {
			 // Generate the warning
			 generateSqlPatchWarning(target,1,command, homePath, host, user, instName, dbname);
		}
		
		if(isNoRestart) {
			// Generate the warning
			generateSqlPatchWarning(target,0,command, homePath, host, user, instName, dbname);
		}
		
		return isRequired;	
	}
	
	/*
	 * Generates the warning message when the datapatch command has to be executed but the db is down or norestart option is enabled.
	 */
	private void generateSqlPatchWarning( PatchTarget patchTarget, int warnType, String command, String oh, String host, String owner, String instName,String dbname) {

		StringBuilder buff = new StringBuilder("[WARNING] ");
		if(warnType == 0)
			buff.append("The database instances will not be brought up under the 'norestart' option. ");
		_logger.log(Level.INFO, "Executing command:\n" + command);
		// For RAC One the message points to srvctl to find the running node instead of naming the
		// instance, because the instance may be on another node.
		if(DBPatchingUtil.isRACOneDB(dbname)){
			buff.append("This is a RACOne Database.");
			buff.append(" After completing patching on all the nodes, " +
					"apply the datapatch " +
					"step manually on the node where database instance is running.");
		    buff.append(" Please refer to the log file for more details.\n");
			buff.append(" To find out the node where database instance is running, " +
					"execute the following command,\n");
			buff.append("$ORACLE_HOME/bin/srvctl status database -d ");
			buff.append(dbname);
		}
		
		else {
			buff.append("The database instance '").append(instName);
			buff.append("' from '").append(oh).
			append("', in host'").append(host);
			buff.append("' is not running. SQL changes, if any,  will not be " + (getPatchSession().isAnalyze() ? "analyzed." : (getPatchSession().isRollback() ? "rolled back." : "applied.")));
			// When not analyzing, the verb inside the parentheses carries its own period, for
			// example "To apply. the SQL changes", and the trailing instruction text is joined to
			// that branch only.
			buff.append("\nTo " + (getPatchSession().isAnalyze() ? "analyze" : (getPatchSession().isRollback() ? "roll back." : "apply.") + " the SQL changes, bring up the database instance and run the command manually from any one node "));
			buff.append("(run as ").append(owner).append(").\n");
			buff.append("Refer to the readme to get the correct steps for applying the sql changes.\n");
		}
		
		DBPatchingSummaryCreator summaryCreator = getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
		
		// The warning is only stored in the summary for product types this action supports;
		// otherwise it is built and dropped.
		if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
			summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, buff.toString());
		}
	}
	
	/**
	 * This Api will generate the action type from the stripe and the corresponding commands.
	 * The actions corresponding to the stripes will be stop a targethome and start at target home.  
	 * The commands will be related to the OracleHome dependency type.
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param commandType The command type , ApplyTime, RollbackTime etc
	 * @param targetHome The targetHome on which the binary operation is performed
	 * @param status the service status
	 * @param acts_on the involved Database resource name like RACInstance, RacDatabase, SIDatabase
	 * @param readMeTitleKey the readme title key
	 * @param readMeMsgKey the readme message key
	 * @return a list of execution steps containing the action and corresponding commands.
	 */
	protected List<ExecutionStep> getStopStartOracleHomeCommandExecutionSteps(ConfigGraph configGraph,
			PatchTarget patchTarget, String commandType, String targetHome, ServiceStatus status, String acts_on,
			String readMeTitleKey, String readMeMsgKey) throws OPatchAutoException {
		HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, commandType);
		argList.put(ActionTypeParams.ACTS_ON, acts_on);
		argList.put(ActionTypeParams.SERVICE_STATUS, status);
		// The stripe is fixed to "oracle.server", and dependencies are limited to OracleHome, so
		// only commands tied to the Oracle home are produced.
		argList.put(ActionTypeParams.STRIPE_NAME, "oracle.server");
		argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
		List<String> dependency_type = new ArrayList<>();
		dependency_type.add("OracleHome");
		argList.put(ActionTypeParams.DEPENDENCY_TYPE, dependency_type);
		argList.put(ActionTypeParams.README_TITLE_KEY, readMeTitleKey);

		// Set readme message
		argList.put(ActionTypeParams.README_MSG_KEY, readMeMsgKey);

		// Built as a LIFECYCLE_ACTION, unlike the SQL and redo-apply steps, which are
		// COMMAND_ACTIONs.
		ActionType actionType = CommandDetailsGenerator.generateActionType(
				CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION, argList);

		PatchingPhase phase = getPatchingPhase();
		Command stopStartOracleHomeCommand = PatchPlanner.getInstance()
				.getCommandFactory()
				.getCommand(actionType, Strategy.MANUAL, phase);

		// Get the execution steps from the stop/start oracle home command
		List<ExecutionStep> steps = getsteps(configGraph, patchTarget,
				actionType, stopStartOracleHomeCommand);

		return steps;
	}
	
	
	/**
	 * Generate the Execution Steps for the start pdb state command
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param acts_on the involved Database resource name like RACInstance, RacDatabase, SIDatabase
	 * @return the list of execution steps
	 */
	protected List<ExecutionStep> getStartPDBStateCommandExecutionSteps(
			ConfigGraph configGraph, PatchTarget patchTarget, String acts_on)
			throws OPatchAutoException {

		PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
		PDBActions.PDBCOmmandModel startPDBCommandModel = pdbAction.getStartPDBStateCommand(
				configGraph, patchTarget, acts_on);


		// Get the execution steps from the start pdb state command
		List<ExecutionStep> steps = getPDBStateCommand( configGraph,
				patchTarget, startPDBCommandModel.getActionType() ,startPDBCommandModel.getPdbCommand());

		return steps;
	}
	
	/**
	 * Generate the Execution Steps for the upgrade pdb state command
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param acts_on the involved Database resource name like RACInstance, RacDatabase, SIDatabase
	 * @return the list of execution steps
	 */
	protected List<ExecutionStep> getUpgradePDBStateCommandExecutionSteps(
			ConfigGraph configGraph, PatchTarget patchTarget,
			String acts_on) throws OPatchAutoException {

		PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
		PDBActions.PDBCOmmandModel startPDBCommandModel = pdbAction.getUpgradePDBStateCommand(
				configGraph, patchTarget, acts_on);

		// Get the execution steps from the upgrade pdb state command
		List<ExecutionStep> steps = getPDBStateCommand( configGraph,
				patchTarget, startPDBCommandModel.getActionType() ,startPDBCommandModel.getPdbCommand());

		return steps;
	}
	
	/**
	 * This will check whether the steps contain commands to be executed or not.
	 * @param steps
	 * @return true if any of the steps has commands to be executed else false.
	 */
	protected boolean isSQLUpgrdeModeCommandRequired(List<ExecutionStep> steps) {
		boolean isRequired = false;
		if(steps !=null)  {
			for (ExecutionStep step : steps) {
				// True if any step still has commands, that is, a step not emptied by
				// getPDBStateCommand.
				if (step.getCommand() != null
						&& step.getCommand().size() > 0) {
					isRequired = true;
				}
			}
		}
		_logger.info("Is sql upgrde mode commands required: " + isRequired);
		return isRequired;

	}
	/**
	 * This API will generate execution steps for the pdb state command provided.
	 * This will skip execution of pdb states commands for those PDB's which not need to be
	 * executed on the given targetHome.
	 * @param configGraph the ConfigGraph. The command detail generator uses the config graph
	 * @param patchTarget the PatchTarget. Command is triggered on which patch target
	 * @param actionType the action type of the pdb state command
	 * @param pdbStateCommand - the pdb state command  
	 * @return the list of execution steps
	 * @throws OPatchAutoException
	 */
	protected List<ExecutionStep> getPDBStateCommand(
			ConfigGraph configGraph, PatchTarget patchTarget,
			ActionType actionType,Command pdbStateCommand) throws OPatchAutoException {

		// Get the execution steps from the pdb state command
		List<ExecutionStep> steps = getsteps( configGraph,
				patchTarget, actionType ,pdbStateCommand);

		for (ExecutionStep step : steps) {
			boolean isRequired = true;
			for (ExecutionStep.Command command : step.getCommand()) {
				String version = DBPatchingHelper.getDBVersion(step.getActsOnTarget());
				// Commands starting with "echo" are not checked. They keep the previous isRequired
				// value, which is true at the start of each step.
				if(!command.getValue().startsWith("echo")) {
					// A new PDBActions is built per command with the session's rollback flag.
					PDBActions pdbAction = new PDBActions(getPatchSession().isRollback());
					isRequired = pdbAction.isPDBCommandNeedToBeExecuted(getPatchSession(), patchTarget, step.getRunsOnOracleHome().getPath(), step.getUser().getValue(), command.getValue(), actionType.getActsOn(), version);
				}
				// One command that does not need to run empties the whole step, and the break
				// stops the loop over the list just cleared.
				if (!isRequired) {
					step.getCommand().clear();
					break;
				}
			}

		}
		return steps;
	}
}
