/*
 * Builds the manual execution steps that, in an out-of-place patching session, point each database
 * in an Oracle home at that home's clone and restart it there. generateSteps splits on the target
 * home kind. Single-instance databases get confirm, modify, confirm, then a stop on the original
 * and a start on the clone. RAC databases get steps picked by non-rolling mode, RAC One Node, or a
 * per-instance restart. Every step builder fills an ActionTypeParams map, and getSteps turns that
 * map into a command with MANUAL strategy and a MIGRATE phase. Databases that are not running get
 * a warning summary instead of start steps.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class DatabaseStartupFinalizeAction extends DBCommonPatchAction {

	//Merged Database Action constants
	private static final String RAC_DATABASE_TYPE = "%RACDatabase.databaseName%";
	private static final String SI_DATABASE_TYPE = "%SIDatabase.databaseName%";

	/**
	 * srvctl command templates rooted at %OracleHome.path%. They are used as keys of
	 * COMMAND_DETAILS maps, each paired with its argument list.
	 */
	private static String CONFIG_DATABASE =
			"%OracleHome.path%/bin/srvctl config database";
	private static String MODIFY_DATABASE =
			"%OracleHome.path%/bin/srvctl modify database";
	private static String RELOCATE_RAC_ONE_DATABASE_INSTANCE = 
			"%OracleHome.path%/bin/srvctl relocate database";

	private static final Logger logger = Logger.getLogger(DatabaseStartupFinalizeAction.class.getName());
	
	/**
	 * Registers the action under the product_patching goal of the online phase.
	 */
	public DatabaseStartupFinalizeAction() {
		super(OnlinePhase.Goal.product_patching);
	}


	/**
	 * Four gates in order: the parent's decision, exclusion of GIMR homes, then the session must
	 * be single out-of-place or out-of-place switch with the SIDB switch off. For a rac home it
	 * must also either pass canExecuteDBSteps or hold single-instance databases.
	 * OPatchAutoException is rewrapped as PatchActionException.
	 */
	@Override
	public boolean isActionRequired(PatchTarget patchTarget)
			throws PatchActionException {

		boolean isActionRequired = super.isActionRequired(patchTarget);

		if (!isActionRequired) {
			return isActionRequired;
		}

		// The cast assumes the home is a HomeImpl; any other implementation throws
		// ClassCastException here.
		if(((HomeImpl)patchTarget.getHome()).isGIMRHome()) {
			return false;
		}

		try {

			isActionRequired = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions()) || DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());

			if (isActionRequired) {
				isActionRequired = ! getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();	
			}

			String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

			// Example: a rac home with no single-instance databases where canExecuteDBSteps
			// returns false yields false, so this node generates no database steps.
			if (isActionRequired &&  targetHome.equals("rac")) {
				boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();
				boolean lastNodeDBTarget = OOPSessionInfoHelper.canExecuteDBSteps(patchTarget, getPatchSession().getOptions().getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled());
				isActionRequired = lastNodeDBTarget || hasSingleInstanceDBs;
			}

			return isActionRequired;
		} catch (OPatchAutoException e) {
			throw new PatchActionException(e);
		}
	}


	/**
	 * Unconditionally true.
	 */
	public boolean isActionRequiredLocalOnly() {

		return true;
	}

	@Override
	public int getOrderingWeight(Goal goal) {

		// Returns 20 whatever the goal.
		return 20;
	}

	@Override
	public Set<String> getSupportedProductTypes() {

		// A fresh set on each call. handleSIDatabase and handleRACDatabase check the target's
		// product type against it before storing warning summaries.
		HashSet<String> targetList = new HashSet<String>();
		targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());

		return targetList;
	}

	@Override
	public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
		// Order of the list is the order of execution: in a rac home, single-instance steps come
		// before RAC database steps. A target home other than "sidb" or "rac" returns an empty
		// list.
		List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();

		String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
		logger.fine("targetHome: " + targetHome);

		if (targetHome.equals("sidb")) {
			handleSIDatabase(patchTarget, generatedSteps);
		} else if (targetHome.equals("rac")) {

			//Check if there are single instance databases and if so
			//then prepare these first

			boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();

			// The same home is rewrapped as an SIDB product type, with its clone settings copied.
			// setCommonActionParams then sees "sidb" and sets acts-on to SIDatabase for these
			// steps, instead of the OracleHome stripe used for rac.
			if (hasSingleInstanceDBs) {
				logger.fine("Found single instance DB for home: " + targetHome);

				//Override the target to be SIDB type
				PatchTarget tempTarget = new PatchTargetImpl(new SIDBProductType(), patchTarget.getHome(true));
				((MutablePatchTarget)tempTarget).setHomeClone(patchTarget.getHomeClone());
				((MutablePatchTarget)tempTarget).setUsingHomeClone(patchTarget.isUsingHomeClone());

				handleSIDatabase(tempTarget, generatedSteps);
			}

			//Generate RAC database steps only if DB steps can be executed for this target
			if (OOPSessionInfoHelper.canExecuteDBSteps(patchTarget, getPatchSession().getOptions().getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled())) {
				// Same gate as in isActionRequired, so RAC steps appear only on targets where
				// database steps may run, while single-instance steps above do not depend on it.
				handleRACDatabase(patchTarget, generatedSteps);
			}

		}

		return generatedSteps;
	}
	/**
	 * Returns a list of Single Instance databases for the target home
	 * that is passed with the patch target
	 * @param patchTarget
	 * @return
	 */
	private List<SIDatabase> getSingleInstanceDB(PatchTarget patchTarget) {

		// The config graph is read from the PatchPlanner singleton on each call; the filtered list
		// is rebuilt each time.
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<SIDatabase> siDBs =  configGraph.getTargets(SIDatabase.class);

		List<SIDatabase> singleInstances = new ArrayList<SIDatabase>();

		for (SIDatabase sidb : siDBs ) {
			// Case-insensitive exact string match of the home path, unlike the compareFilePath
			// check used by the step builders.
			if (sidb.getOracleHome().equalsIgnoreCase(patchTarget.getHome(true).getLocation())) {
				singleInstances.add(sidb);
			}
		}

		return singleInstances;

	}


	/**
	 * Steps for each single-instance database whose home matches the target home: confirm config,
	 * modify to the clone home (and spfile), confirm again, then restart if the database is
	 * available. Matches must pass both the case-insensitive equality and compareFilePath;
	 * otherwise only the config and modify steps are added, without spfile or restart.
	 */
	private void handleSIDatabase(PatchTarget patchTarget,
			List<ExecutionStep> generatedSteps) throws OPatchAutoException {

		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<SIDatabase> sidbs =  configGraph.getTargets(SIDatabase.class);
		String spfileLoc = null;
		logger.finest("list of databases is "+sidbs);
		for (SIDatabase sidb : sidbs) {
			if (sidb.getOracleHome().equalsIgnoreCase(patchTarget.getHome(true).getLocation())) {
				// Reset for each database so a rewritten spfile from an earlier database is not
				// reused for this one.
				spfileLoc = null;
				logger.finest("current database is "+sidb);
				if(DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {
					logger.finest("Original spfile location is "+sidb.getSpFileLoc());
					// Rewritten only when the spfile path contains the home path. Example: home
					// /u01/db with spfile /u01/db/dbs/spfileorcl.ora becomes the clone path plus
					// /dbs/spfileorcl.ora. An spfile elsewhere stays null, so the modify command
					// omits -spfile.
					if (sidb.getSpFileLoc() != null && sidb.getSpFileLoc().contains(sidb.getOracleHome())) {
						spfileLoc = getNewSPFileLoc(sidb.getSpFileLoc(), sidb.getOracleHome());
						logger.finest("Location of the new spfile "+spfileLoc);
					}
				}
				generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, sidb.getDatabaseName()));
				generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, sidb.getDatabaseName(), spfileLoc));

				generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, sidb.getDatabaseName()));
				if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {
					// Only the exact value "yes" triggers the restart pair: stop acting on the
					// original home, then start acting on the clone.
					if(sidb.getAvailability().equals("yes")) {
						generatedSteps.addAll(getStopStartDatabase(patchTarget, SI_DATABASE_TYPE, sidb.getDatabaseName(), false, true));
						generatedSteps.addAll(getStopStartDatabase(patchTarget, SI_DATABASE_TYPE, sidb.getDatabaseName(), true, false));
					} else {
						// The message and the suggested command both use the instance name as the
						// -db value.
						String summary = "[Warning] Following database is not running "+ sidb.getInstanceName() + ". Please start the database manually from the new home "+ patchTarget.getHome().getLocation()+".\nExecute the following command: " + patchTarget.getHome().getLocation() + "/bin/srvctl start database -db " + sidb.getInstanceName();						
						//Store patching summary for this target.
						DBPatchingSummaryCreator summaryCreator = this.getProductSupport().getDBPatchingSummaryCreator(this.getPatchSession().getCommand());
						// Warnings are stored only for SIDB or RAC product types. The temporary
						// SIDB target built in generateSteps passes this check.
						if (this.getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
							summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, summary);
						}
					}
				}
			}
		}	
	}

	/**
	 * Returns the rewritten spfile path for a database in the target home, or null if none
	 * qualifies. Because the loop keeps overwriting filePath, the last matching database wins when
	 * several match.
	 */
	private String getNewSpfileForSIDB(PatchTarget patchTarget) {

		//Get single instance DBs for the target home
		//Get a list of all configured database from config graph
		String filePath = null;
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<SIDatabase> sidbs =  configGraph.getTargets(SIDatabase.class);
		
		//Match the path
		for (SIDatabase sidb : sidbs) {
			if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(),patchTarget.getHome(true).getLocation())
					&& (sidb.getSpFileLoc() != null && sidb.getSpFileLoc().contains(sidb.getOracleHome()))) {
						filePath = getNewSPFileLoc(sidb.getSpFileLoc(), sidb.getOracleHome());
			}
			
		}
		return filePath;
	}

	/**
	 * String.replace swaps every occurrence of the original home path in the spfile path for the
	 * clone path that OOPSessionInfoHandler records for that home.
	 */
	public String getNewSPFileLoc(String spfileloc, String originalHome) {
		String clonePath = OOPSessionInfoHandler.getInstance().getCloneHomePath(originalHome);
		return spfileloc.replace(originalHome, clonePath);

	}
	

	/**
	 * This method generates the steps that will be performed on RAC databases 
	 * configured in the target home
	 * @param patchTarget
	 * @param generatedSteps
	 * @throws OPatchAutoException
	 */
	private void handleRACDatabase(PatchTarget patchTarget, List<ExecutionStep> generatedSteps) throws OPatchAutoException {

		// Steps are produced only for RAC databases whose home matches the target via
		// compareFilePath. Each such database starts with a config confirmation.
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<RACDatabase> racDBs =  configGraph.getTargets(RACDatabase.class);

		for (RACDatabase racDB : racDBs) {
			logger.fine("racDB.getOracleHome(): " + racDB.getOracleHome());
			logger.fine("racDB.getDatabaseName(): " + racDB.getDatabaseName());
			if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
				generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
				//condition to check for spfile.
				String spfile = null;
				// Same spfile rule as for single-instance databases: only an spfile under the home
				// is moved to the clone path.
				if (racDB.getSpFileLoc() != null && racDB.getSpFileLoc().contains(racDB.getOracleHome())) {
					spfile = getNewSPFileLoc(racDB.getSpFileLoc(), racDB.getOracleHome());
				}
				// Non-rolling mode stops the whole database on the original home, modifies it,
				// starts it on the clone and confirms. The modify step sits between the stop and
				// the start.
				boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
				//Add non-rolling mode steps for RAC DB
				if(isNonRollingMode) {
					generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, racDB.getDatabaseName(), false, true));
					generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
					generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, racDB.getDatabaseName(), true, false));
					generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
				} else {
					boolean isRacOneDB = DBPatchingHelper.isRacOneDatabase(racDB, patchTarget); 
					// RAC One Node path: modify first. Then relocate to newHostname while acting
					// on the original with service status DOWN, then relocate back to oldHostname
					// acting on the clone with status UP.
					if (isRacOneDB) {
						generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
						generatedSteps.addAll(getRACOneDBSteps(patchTarget, false, false));
						generatedSteps.addAll(getRACOneDBSteps(patchTarget, true, true));
						generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
					} else {
						String instanceList = "";
						String inactiveInstanceList = "";
						StringBuffer activeInstance = new StringBuffer(); 
						StringBuffer inactiveInstance = new StringBuffer();

						List<RACDBInstance> instances = racDB.getDbInstances();
						for (RACDBInstance inst : instances) {
							// Any value other than "yes", including other spellings, counts as
							// inactive.
							if(inst.getIsRunning().equals("yes")) {
								activeInstance.append(inst.getInstanceName());
								activeInstance.append(",");
							} else {
								inactiveInstance.append(inst.getInstanceName());
								inactiveInstance.append(",");
							}
						}
						// Drops the trailing comma: "orcl1,orcl2," becomes "orcl1,orcl2". An empty
						// buffer leaves the list as "".
						if(!activeInstance.toString().isEmpty()) {
							instanceList = activeInstance.toString();
							instanceList = instanceList.substring(0, instanceList.lastIndexOf(","));
						}
						if(!inactiveInstance.toString().isEmpty()) {
							inactiveInstanceList = inactiveInstance.toString();
							inactiveInstanceList = inactiveInstanceList.substring(0, inactiveInstanceList.lastIndexOf(","));
						}

						logger.fine("instanceList: " + instanceList);

						// The modify runs once before any instance restarts. Each running instance
						// is then stopped on the original and started on the clone before the next
						// instance is touched.
						if (!instanceList.isEmpty()) {
							generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
							String[] instanceArr = instanceList.split(",");
							for(String instance : instanceArr) {
								generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget, false, true, racDB.getDatabaseName(), instance));
								generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget, true, false, racDB.getDatabaseName(), instance));
							}
							generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
						} else {
							// With no running instances there are no restarts: the database is
							// only modified and its config confirmed.
							generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
							generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
						}
						if(!inactiveInstanceList.isEmpty()) {
							// The inactive list, still comma-joined, is used as the -instance
							// value in the suggested manual start command.
							String summary = "[Warning] Following instance(s) are not running on database " + racDB.getDatabaseName()+ ": " + inactiveInstanceList +". Please start the instance(s) manually from the new home "+ patchTarget.getHome().getLocation()+".\nExecute the following command: " + patchTarget.getHome().getLocation() + "/bin/srvctl start instance -db " + racDB.getDatabaseName() + " -instance " + inactiveInstanceList;
							//Store patching summary for this target.
							DBPatchingSummaryCreator summaryCreator = this.getProductSupport().getDBPatchingSummaryCreator(this.getPatchSession().getCommand());
							if (this.getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
								summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, summary);
							}
						}
					}
				}
			}

		}

	}


	/**
	 * Builds "-db <name>" and picks the stop or start action type. The readme title depends on
	 * whether dbType is the single-instance tag, compared case-insensitively.
	 */
	private Collection<? extends ExecutionStep> getStopStartDatabase(PatchTarget patchTarget, String dbType,
			String dbName, boolean actsOnClone, boolean isStop) throws OPatchAutoException {
		String command = null;
		String readMeTitle = null;
		List<String> params = new ArrayList<String>();
		params.add("-db");
		params.add(dbName);

		if(dbType.equalsIgnoreCase(SI_DATABASE_TYPE)) {
			readMeTitle = isStop ? "Stop-SIDB-Title" :"Start-SIDB-Title";
		} else {
			readMeTitle = isStop ?  "Stop-Database-Title" : "Start-Database-Title";
		}
		
		command = isStop ? DBCommandActionType.StopDB.toString() : DBCommandActionType.StartDB.toString();
		List<ExecutionStep> stopStartDBInstanceSteps = getStopStartDBInstanceSteps(
				patchTarget, actsOnClone, params, command, readMeTitle);
		return stopStartDBInstanceSteps;
	}


	/**
	 * Like getStopStartDatabase but scoped to one instance with "-instance <name>", always using
	 * the instance readme titles.
	 */
	private Collection<? extends ExecutionStep> getStopStartDBInstanceStepsForRACDatabase(
			PatchTarget patchTarget, boolean actsOnClone, boolean isStop, String dbName,
			String instanceName) throws OPatchAutoException {
		String command = null;
		String readMeTitle = null;
		List<String> params = new ArrayList<String>();
		params.add("-db");
		params.add(dbName);
		params.add("-instance");
		params.add(instanceName);
		readMeTitle = isStop ? "Stop-Database-Instance-Title" :
			"Start-Database-Instance-Title";
		command = isStop ? DBCommandActionType.StopDBInst.toString() : DBCommandActionType.StartDBInst.toString();
		List<ExecutionStep> stopStartDBInstanceSteps = getStopStartDBInstanceSteps(
				patchTarget, actsOnClone, params, command, readMeTitle);
		return stopStartDBInstanceSteps;
	}

	/**
	 * The command name is both the TYPE value and the single key of COMMAND_DETAILS, mapped to a
	 * copy of the given params.
	 */
	private List<ExecutionStep> getStopStartDBInstanceSteps(
			PatchTarget patchTarget, boolean actsOnClone,
			List<String> params, String command,	String readMeTitle)
			throws OPatchAutoException {
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		HashMap<ActionTypeParams, Object> argList =  new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, command);
		argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);

		String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
		argList.put(ActionTypeParams.README_TITLE_KEY, readMeTitle);

		setCommonActionParams(argList, patchTarget, (targetHome.equals("rac")));
		// Must follow setCommonActionParams: this put overwrites the acts-on value that call set,
		// so every stop/start step acts on OracleHome even for SIDB targets.
		argList.put(ActionTypeParams.ACTS_ON, "OracleHome");

		Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
		List<String> paramList = new ArrayList<String>();
		paramList.addAll(params);
		commandDetails.put(command, paramList);
		argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);
		List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
		return steps;
	}

	/**
	 * Builds one relocate step. Stripe parameters are not set here because setCommonActionParams
	 * is not called. ORACLE_HOME is supplied through COMMAND_ENV_DETAILS under the same command
	 * key as the arguments.
	 */
	private Collection<? extends ExecutionStep> getRACOneDBSteps(
			PatchTarget patchTarget, boolean actsOnClone, boolean isRelocateBack) throws OPatchAutoException {
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		HashMap<ActionTypeParams, Object> argList =  new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, DBCommandActionType.racOneDBshell.toString());
		argList.put(ActionTypeParams.ACTS_ON, "RACDBInstance");
		argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
		argList.put(ActionTypeParams.SERVICE_STATUS, isRelocateBack ? ServiceStatus.UP : ServiceStatus.DOWN);
		argList.put(ActionTypeParams.README_TITLE_KEY, "Relocate-Database-Title");
		Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
		String command = RELOCATE_RAC_ONE_DATABASE_INSTANCE;

		List<String> paramList = new ArrayList<String>();
		paramList.add("-db");
		paramList.add(RAC_DATABASE_TYPE);
		paramList.add("-n");
		// The hostname tokens are passed as literal strings; isRelocateBack selects which one.
		paramList.add(isRelocateBack ? "oldHostname" : "newHostname");
		paramList.add("-w");
		paramList.add("30");
		paramList.add("-v"); 

		commandDetails.put(command, paramList);
		Map<String, Map<String, String>> commandEnvDetails = new HashMap<String, Map<String, String>>();
		Map<String, String> envVariables = new HashMap<String, String>();
		envVariables.put("ORACLE_HOME", "%OracleHome.path%");
		commandEnvDetails.put(command, envVariables);
		argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);
		argList.put(ActionTypeParams.COMMAND_ENV_DETAILS, commandEnvDetails);
		List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
		return steps;
	}


	/**
	 * srvctl config database -d <name> -a. ACTS_ON_CLONE is not put here, unlike the modify step,
	 * so this step carries no clone flag.
	 */
	private List<ExecutionStep> getConfigureDatabaseSteps(PatchTarget patchTarget,
			String dbName) throws OPatchAutoException {
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		HashMap<ActionTypeParams, Object> argList =  new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
		argList.put(ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
		argList.put(ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");
		setCommonActionParams(argList, patchTarget, false);
		argList.put(ActionTypeParams.COMMAND_DETAILS, getConfigDatabaseCommand(dbName));
		List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
		return steps;
	}


	private Map<String, List<String>> getConfigDatabaseCommand(
			String dbName) {
		List<String> params = new ArrayList<String>();
		params.add("-d");
		params.add(dbName);
		params.add("-a");

		Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
		List<String> paramList = new ArrayList<String>();
		paramList.addAll(params);
		commandDetails.put(CONFIG_DATABASE, paramList);
		return commandDetails;
	}


	/**
	 * The modify step is always flagged to act on the clone home, with the same readme title and
	 * message keys as the config confirmation.
	 */
	private List<ExecutionStep> getModifyDatabaseSteps(PatchTarget patchTarget,
			String dbName, String spfileLoc) throws OPatchAutoException {
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		HashMap<ActionTypeParams, Object> argList =  new HashMap<ActionTypeParams, Object>();
		argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
		argList.put(ActionTypeParams.ACTS_ON_CLONE, true);
		argList.put(ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
		argList.put(ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");
		setCommonActionParams(argList, patchTarget, false);
		argList.put(ActionTypeParams.COMMAND_DETAILS, getModifyDatabaseCommand(dbName, spfileLoc));
		List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
		return steps;
	}


	private Map<String, List<String>> getModifyDatabaseCommand(
			String dbName, String spfileLoc) {
		List<String> params = new ArrayList<String>();
		params.add("-d");
		params.add(dbName);
		params.add("-o");
		params.add("%OracleHome.path%");
		// With a null spfileLoc the command carries only -d and -o, leaving the spfile setting as
		// it is.
		if (spfileLoc != null) {
			params.add("-spfile");
			params.add(spfileLoc);
		}
		Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
		List<String> paramList = new ArrayList<String>();
		paramList.addAll(params);
		commandDetails.put(MODIFY_DATABASE, paramList);
		return commandDetails;
	}

	/**
	 * Both stripe keys get the same target-home value. Acts-on defaults to SIDatabase and becomes
	 * OracleHome only for "rac". The third parameter is not read here.
	 */
	private void setCommonActionParams(HashMap<ActionTypeParams, Object> argList, PatchTarget patchTarget, boolean actsOnInstance) {

		String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
		argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
		argList.put(ActionTypeParams.STRIPE_HOMETYPE, targetHome);

		String actsOn = "SIDatabase";

		if(targetHome.equals("rac")) {
			actsOn = "OracleHome";
		}

		argList.put(ActionTypeParams.ACTS_ON, actsOn);

	}

	/**
	 * Every step from this class passes through here, so all share the MANUAL strategy and the
	 * phase from getpatchingPhase. The parent's getsteps expands the command against the config
	 * graph.
	 */
	private List<ExecutionStep> getSteps(PatchTarget patchTarget,
			ConfigGraph configGraph,
			HashMap<ActionTypeParams, Object> argList)
			throws OPatchAutoException {
		ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);
		PatchingPhase phase = getpatchingPhase();
		Command clonePLCommand = PatchPlanner.getInstance().getCommandFactory().
				getCommand(actionType, Strategy.MANUAL, phase);
		List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);
		return steps;
	}

	private PatchingPhase getpatchingPhase() {
		// Fixed MIGRATE phase with service status UP for every step.
		PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.UP);
		return phase;
	}

	/**
	 * incomplete, success and failure map to this action's own localized keys with the target's
	 * reporting string; any other status falls back to the parent's message.
	 */
	@Override
	public String getStatusMessage(PatchTarget patchTarget,
			PatchActionStatus status) {

		String statusMsg = null;
		switch(status) {
		case incomplete:
			statusMsg = getLocalizedString("DatabaseStartupFinalizeAction.start.message", patchTarget.toReportingString());
			break;
		case success:
			statusMsg = getLocalizedString("DatabaseStartupFinalizeAction.success.message", patchTarget.toReportingString());
			break;
		case failure:
			statusMsg = getLocalizedString("DatabaseStartupFinalizeAction.failure.message", patchTarget.toReportingString());
			break;
		default:
			statusMsg = super.getStatusMessage(patchTarget, status);
		}

		return statusMsg;
	}

	/**
	 * Unconditionally true.
	 */
	public boolean isRollbackSupported() {

		return true;	
	}

}
