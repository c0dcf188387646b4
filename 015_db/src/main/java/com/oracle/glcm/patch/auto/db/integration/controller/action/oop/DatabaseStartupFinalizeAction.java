/*
 * Builds the out-of-place patching steps that move databases from the original Oracle home onto
 * its clone once the product has been patched. isActionRequired decides whether the action runs,
 * and generateSteps then branches on the target home kind: an SI home, a RAC home with SI
 * databases attached, or a RAC home's cluster databases. For each database it emits srvctl steps
 * in a fixed order: confirm config, point the database at the clone home (and its spfile), confirm
 * config again, then stop on the original home and start on the clone. Every step comes from an
 * ActionTypeParams map that getSteps turns into MANUAL-strategy commands in the MIGRATE phase,
 * read from the PatchPlanner config graph.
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

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.HAS;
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

/**
 * Patch action that runs during the product_patching goal for SIDB and RAC product types and
 * produces shell and RAC One relocate steps rather than running srvctl itself.
 */
public class DatabaseStartupFinalizeAction extends DBCommonPatchAction {
    /**
     * Database name token for stop/start and relocate commands, written in the same
     * %Type.attribute% form as %OracleHome.path%, so one command text can cover every matching
     * database.
     */
    private static final String RAC_DATABASE_TYPE = "%RACDatabase.databaseName%";

    private static final String SI_DATABASE_TYPE = "%SIDatabase.databaseName%";

    /**
     * srvctl command texts rooted at %OracleHome.path%; whether that resolves to the original home
     * or the clone depends on the ACTS_ON_CLONE flag of the step that carries the command.
     */
    private static String CONFIG_DATABASE = "%OracleHome.path%" + "/bin/srvctl config database";
    private static String MODIFY_DATABASE = "%OracleHome.path%" + "/bin/srvctl modify database";
    private static String STOP_DATABASE = "%OracleHome.path%" + "/bin/srvctl stop database";
    private static String START_DATABASE = "%OracleHome.path%" + "/bin/srvctl start database";
    
    /**
     * Instance stop is forced with -f; the trailing space separates it from the -db and -instance
     * arguments that follow.
     */
    private static String STOP_RAC_DATABASE_INSTANCE = "%OracleHome.path%" + "/bin/srvctl stop instance -f ";
    private static String START_RAC_DATABASE_INSTANCE = "%OracleHome.path%" + "/bin/srvctl start instance";

    /**
     * Used only for RAC One databases in rolling mode, where the database is relocated between
     * hosts instead of its instances being stopped.
     */
    private static String RELOCATE_RAC_ONE_DATABASE_INSTANCE = "%OracleHome.path%" + "/bin/srvctl relocate database";
    
    private static final Logger logger = Logger.getLogger(DatabaseStartupFinalizeAction.class.getName());

    /**
     * Ties this action to the product_patching goal.
     */
    public DatabaseStartupFinalizeAction() {
        super(OnlinePhase.Goal.product_patching);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

        // A false answer from the parent check ends the decision here, before any session option
        // is read.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if ( !isActionRequired) {
            return isActionRequired;
        }

        // The action only applies to single out-of-place sessions or out-of-place switch sessions.
        isActionRequired = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions())
                            || DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
        try {
            if (isActionRequired) {
                // When the SIDB option switch is enabled the action is turned off even in an
                // out-of-place session; getOption failures surface as OPatchAutoException and are
                // wrapped below.
                isActionRequired = !getPatchSession().getOptions()
                                       .getOption(DBProductParameterConstants.SIDB.getValue())
                                       .isSwitchEnabled();
            }

            String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
            // On a RAC home the action still runs when SI databases live in that home, even if
            // this node may not run the cluster database steps (the REMOTE_KEY switch is passed to
            // that check).
            if (isActionRequired && targetHome.equals("rac")) {
                boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();
                boolean lastNodeDBTarget = OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
                                                             getPatchSession()
                                                                 .getOptions()
                                                                 .getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled());
                // Example: a RAC home with no SI databases on a node where canExecuteDBSteps is
                // false gives false, so no steps are generated for that node.
                isActionRequired = (lastNodeDBTarget || hasSingleInstanceDBs);
            }
            return isActionRequired;
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
    }

    /**
     * Always true, whatever the target.
     */
    public boolean isActionRequiredLocalOnly() {
        return true ;
    }

    @Override
    public int getOrderingWeight(Goal goal) {

        // Fixed weight of 20 for every goal.
        return 20;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }

    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        List<ExecutionStep> generatedSteps = new ArrayList<>();
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        logger.fine("targetHome: " + targetHome);

        if (targetHome.equals("sidb")) {
            handleSIDatabase(patchTarget, generatedSteps);

        } else if (targetHome.equals("rac")) {
            // Single instance is attached to RAC home.
            boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();
            if (hasSingleInstanceDBs) {
                logger.fine("Found single instance DB for home: " + targetHome);
                // A temporary target with the SI product type is built over the same home so the
                // SI path can be reused. The clone home and the usingHomeClone flag are copied so
                // clone-side steps resolve the same way as for the RAC target.
                PatchTarget tempTarget = new PatchTargetImpl(new SIDBProductType() , patchTarget.getHome(true));
                ((MutablePatchTarget)tempTarget).setHomeClone(patchTarget.getHomeClone());
                ((MutablePatchTarget)tempTarget).setUsingHomeClone(patchTarget.isUsingHomeClone());
                handleSIDatabase(tempTarget, generatedSteps);
            }

            // The same canExecuteDBSteps check as in isActionRequired, so the RAC database steps
            // are only produced on the node where that check passes.
            if (OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
                                  getPatchSession()
                                      .getOptions()
                                      .getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled())) {
                handleRACDatabase(patchTarget, generatedSteps);


            }

        }


        return generatedSteps;
    }

    /**
     * Selects the SI databases in the config graph whose Oracle home equals this target's home,
     * compared as case-insensitive exact strings. An empty list means no SI databases are
     * attached.
     */
    private List<SIDatabase> getSingleInstanceDB(PatchTarget patchTarget){
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<SIDatabase> siDBs = configGraph.getTargets(SIDatabase.class);

        List<SIDatabase> singleInstances = new ArrayList<>();
        for (SIDatabase sidb : siDBs) {
            if (sidb.getOracleHome().equalsIgnoreCase(patchTarget.getHome(true).getLocation())) {
               singleInstances.add(sidb);
            }

        }
        return singleInstances;
    }
    /**
     * Appends SI steps for the home: confirm config, one modify step per database pointing it at
     * the clone, confirm config again, then a stop/start pair for each running database. Databases
     * that are not running get a warning summary instead of stop/start steps.
     */
    private void handleSIDatabase(PatchTarget patchTarget, List<ExecutionStep> generatedSteps) throws  OPatchAutoException{

        // The config steps carry no ACTS_ON_CLONE flag. They run once before and once after the
        // modify steps, so the configuration is shown both before and after it is changed.
        generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, SI_DATABASE_TYPE));
        // Each database keeps the modify step made for it, with the clone path of its own spfile.
        for (SIDatabase db : PatchPlanner.getInstance().getConfigGraph().getTargets(SIDatabase.class)) {
            String spfileLoc = getNewSpfileForSIDB(patchTarget, db);
            generatedSteps.addAll(getStepsForDatabase(getModifyDatabaseSteps(patchTarget, SI_DATABASE_TYPE, spfileLoc), db));
        }
        generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, SI_DATABASE_TYPE));

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);

        for (SIDatabase sidb : sidbs) {
            // Uses compareFilePath here rather than the case-insensitive string match in
            // getSingleInstanceDB.
            if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {


                // Only an availability of exactly "yes" counts as running; any other value takes
                // the warning branch.
                if (sidb.getAvailability().equals("yes")) {

                    // Stop runs on the original home (actsOnClone false) before start runs on the
                    // clone (actsOnClone true). The reverse order would try to start a database
                    // that is still up under the old home.
                    generatedSteps.addAll(getStepsForDatabase(getStopStartDatabase(patchTarget, SI_DATABASE_TYPE, false,
                                                               true), sidb));
                    generatedSteps.addAll(getStepsForDatabase(getStopStartDatabase(patchTarget, SI_DATABASE_TYPE, true,
                                                               false), sidb));
                } else {
                    // Print Warning for not running databases
                    String summary = "[Warning] Following database is not running " +
                            sidb.getInstanceName() + ". Please start the database manually from the new home " +
                            patchTarget.getHome().getLocation() + ".\n" + "Execute the following command: " +
                            patchTarget.getHome().getLocation() + "/bin/srvctl start database -db " +
                            sidb.getInstanceName();

                    // The warning is stored under patching_warning with 0 as its first argument,
                    // and only when the target's product type is one this action supports.
                    DBPatchingSummaryCreator summaryCreator =
                        getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
                    if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
                        summaryCreator.storePatchingSummary(0,
                                                            SummaryID.patching_warning,
                                                            patchTarget,
                                                            summary);
                    }

                }
            }
        }

    }
    /**
     * Returns the clone-side spfile path for the given database, or null when the database is not
     * under this home, has no spfile, or keeps its spfile outside its Oracle home.
     */
    private String getNewSpfileForSIDB(PatchTarget patchTarget, SIDatabase db){

        String filePath = null;
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
        for (SIDatabase sidb : sidbs) {
            // Matches by object identity, so only the very instance passed in is considered; a
            // null spfile is rejected before contains is called.
            if (sidb == db && DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation()) &&
               sidb.getSpFileLoc() != null && sidb.getSpFileLoc().contains(sidb.getOracleHome())) {
                // Only the given database counts; null is returned when it does not keep its
                // spfile inside the home, and then no -spfile argument is passed.
                filePath = getNewSPFileLoc(sidb.getSpFileLoc(), sidb.getOracleHome());
            }
        }
        return filePath;
    }

    /**
     * The steps among the given ones that act on the given database.
     */
    private List<ExecutionStep> getStepsForDatabase(Collection<? extends ExecutionStep> steps, SIDatabase db) {
        List<ExecutionStep> dbSteps = new ArrayList<>();
        for (ExecutionStep step : steps) {
            // Matches by reference identity with the database object, not by name or equals.
            if (step.getActsOnTarget() == db) {
                dbSteps.add(step);
            }
        }
        return dbSteps;
    }
    
    /**
     * Swaps the original home prefix for the clone path recorded by OOPSessionInfoHandler.
     * Example: spfile /u01/db/dbs/spfileX.ora, home /u01/db, clone /u01/db_c gives
     * /u01/db_c/dbs/spfileX.ora. String.replace changes every occurrence of the home string, not
     * just the first.
     */
    public String getNewSPFileLoc(String spfileloc, String originalHome) {
        String clonePath = OOPSessionInfoHandler.getInstance().getCloneHomePath(originalHome);
        return spfileloc.replace(originalHome, clonePath);
    }
    
    /**
     * Handles every RAC database in the graph whose home matches the target. Each one gets
     * config/modify/config steps with its literal database name, then one of three restart
     * strategies: whole-database stop/start, RAC One relocation, or a per-instance stop/start.
     */
    private void handleRACDatabase(PatchTarget patchTarget, List<ExecutionStep> generatedSteps) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
        
        for (RACDatabase racDB : racDBs) {
            logger.fine("racDB.getOracleHome(): " + racDB.getOracleHome());
            logger.fine("racDB.getDatabaseName(): " + racDB.getDatabaseName());
            if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget,
                                                                racDB.getDatabaseName()));
                // spfile stays null unless the spfile sits inside the database's Oracle home, and
                // then the modify command gets no -spfile argument.
                String spfile = null;
                if (racDB.getSpFileLoc() != null && racDB.getSpFileLoc().contains(racDB.getOracleHome())) {
                    spfile = getNewSPFileLoc(racDB.getSpFileLoc(), racDB.getOracleHome());
                }
                generatedSteps.addAll(getModifyDatabaseSteps(patchTarget,
                                                             racDB.getDatabaseName(),
                                                             spfile));

                generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget,
                                                                racDB.getDatabaseName()));
                // Non-rolling mode stops the whole database on the original home and starts it on
                // the clone, with the same commands and README titles used for SI databases.
                boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
                if (isNonRollingMode) {
                    generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, false,
                                                               true));
                    generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, true,
                                                               false));

                } else {
                    // In rolling mode a RAC One database is relocated rather than restarted per
                    // instance.
                    boolean isRacOneDB = DBPatchingHelper.isRacOneDatabase(racDB, patchTarget);
                    if (isRacOneDB) {
                        // The first relocate runs on the original home with service status DOWN
                        // and target "newHostname". The second runs on the clone with status UP
                        // and target "oldHostname", which moves the database back.
                        generatedSteps.addAll(getRACOneDBSteps(patchTarget, false, false));
                        generatedSteps.addAll(getRACOneDBSteps(patchTarget, true, true));  
                    } else {
                        // Running and stopped instances are joined into comma lists and the last
                        // comma is cut off. Example: inst1 running, inst2 stopped, inst3 running
                        // gives "inst1,inst3" and "inst2".
                        String instanceList = "";
                        String inactiveInstanceList = "";
                        StringBuffer activeInstance = new StringBuffer();
                        StringBuffer inactiveInstance = new StringBuffer();
                        List<RACDBInstance> instances = racDB.getDbInstances();
                        for (RACDBInstance inst : instances) {
                            if (inst.getIsRunning().equals("yes")) {
                                activeInstance.append(inst.getInstanceName());
                                activeInstance.append(",");
                            } else {
                                inactiveInstance.append(inst.getInstanceName());
                                inactiveInstance.append(",");
                            }
                        }
                        // The isEmpty guard is needed because lastIndexOf returns -1 on an empty
                        // buffer, and substring(0, -1) would throw.
                        if (!activeInstance.toString().isEmpty()) {
                            instanceList = activeInstance.toString();
                            instanceList = instanceList.substring(0, instanceList.lastIndexOf(","));
                        }

                        if (!inactiveInstance.toString().isEmpty()) {
                            inactiveInstanceList = inactiveInstance.toString();
                            inactiveInstanceList =
                                    inactiveInstanceList.substring(0, inactiveInstanceList.lastIndexOf(","));
                        }

                        logger.fine("instanceList: " + instanceList);
                        // With no running instances, no stop/start steps are made for this
                        // database; stopped instances only get the warning below.
                        if (!instanceList.isEmpty()) {
                            generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget,
                                                                                            false,
                                                                                            true,
                                                                                            racDB.getDatabaseName(),
                                                                                            instanceList));
                            generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget,
                                                                                            true,
                                                                                            false,
                                                                                            racDB.getDatabaseName(),
                                                                                            instanceList));
                        }
                        // The warning tells the user to start the listed instances by hand from
                        // the new home with the srvctl start instance command it quotes.
                        if (!inactiveInstanceList.isEmpty()) {
                            String summary =
                                "[Warning] Following instance(s) are not running on database " + racDB.getDatabaseName() +
                                ": " + inactiveInstanceList +
                                ". Please start the instance(s) manually from the new home " +
                                patchTarget.getHome().getLocation() + ".\n" +
                                "Execute the following command: " +
                                patchTarget.getHome().getLocation() + "/bin/srvctl start instance -db " +
                                racDB.getDatabaseName() + " -instance " + inactiveInstanceList;

                            DBPatchingSummaryCreator summaryCreator =
                                getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
                            if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
                                summaryCreator.storePatchingSummary(0,
                                                                    SummaryID.patching_warning,
                                                                    patchTarget,
                                                                    summary);
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Builds a whole-database stop or start for a database token. The isStop flag picks both the
     * command and the README title, and actsOnClone picks the home the step runs against.
     */
    private Collection<? extends ExecutionStep> getStopStartDatabase(PatchTarget patchTarget,
                                                                     String dbType,
                                                                     boolean actsOnClone,
                                                                     boolean isStop) throws OPatchAutoException {

        
        String command = null;
        String readMeTitle = null;

        List<String> params = new ArrayList<String>();
        params.add("-db");
        params.add(dbType);

        readMeTitle = isStop ? "Stop-SIDB-Title" : "Start-SIDB-Title";
        command = isStop ? STOP_DATABASE : START_DATABASE;

        return getStopStartDBInstanceSteps(patchTarget, actsOnClone, params,
                                           command, readMeTitle);
    }

    /**
     * Builds a stop or start for the given comma-separated instance list of one named RAC
     * database. Stopping uses the forced instance stop command.
     */
    private Collection<? extends ExecutionStep> getStopStartDBInstanceStepsForRACDatabase(PatchTarget patchTarget,
                                                                                          boolean actsOnClone,
                                                                                          boolean isStop,
                                                                                          String dbName,
                                                                                          String instanceName) throws OPatchAutoException {


        String command = null;
        String readMeTitle = null;

        List<String> params = new ArrayList<String>();
        params.add("-db");
        params.add(dbName);
        
        params.add("-instance");
        params.add(instanceName);

        readMeTitle = isStop ? "Stop-Database-Instance-Title" : "Start-Database-Instance-Title";
        command = isStop ? STOP_RAC_DATABASE_INSTANCE: START_RAC_DATABASE_INSTANCE;

        return getStopStartDBInstanceSteps(patchTarget, actsOnClone, params,
                                           command, readMeTitle);
    }

    /**
     * Shared builder for shell stop/start steps. It puts the command and a copy of its arguments
     * into a one-entry COMMAND_DETAILS map, adds the common target parameters, and hands the map
     * to getSteps.
     */
    private Collection<? extends ExecutionStep> getStopStartDBInstanceSteps(PatchTarget patchTarget,
                                                                            boolean actsOnClone,
                                                                            List<String> params,
                                                                            String command,
                                                                            String readMeTitle) throws OPatchAutoException{

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        HashMap<ActionTypeParams, Object> argList = new HashMap();
        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        // Decides whether the generated step runs against the clone home or the original home.
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);

        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        argList.put(ActionTypeParams.README_TITLE_KEY, readMeTitle);
        // The third argument is true for RAC homes. ACTS_ON is still chosen inside
        // setCommonActionParams from the home kind.
        setCommonActionParams(argList, patchTarget, targetHome.equals("rac"));


        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();

        List<String> paramList = new ArrayList<String>();
        paramList.addAll(params);

        commandDetails.put(command, paramList);

        argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);

        return steps;
    }

    /**
     * Builds a RAC One relocate step of type racOneDBshell that acts on RACDBInstance and sets
     * ORACLE_HOME for the command. isRelocateBack chooses both the service status and the host
     * argument.
     */
    private Collection<? extends ExecutionStep> getRACOneDBSteps(PatchTarget patchTarget, boolean actsOnClone, boolean isRelocateBack) throws OPatchAutoException{
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        HashMap<ActionTypeParams, Object> argList = new HashMap();
        
        argList.put(ActionTypeParams.TYPE, DBCommandActionType.racOneDBshell.toString());
        argList.put(ActionTypeParams.ACTS_ON, "RACDBInstance");
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        // Moving away runs with the service marked DOWN; relocating back marks it UP.
        argList.put(ActionTypeParams.SERVICE_STATUS, isRelocateBack?ServiceStatus.UP:ServiceStatus.DOWN);
        
        argList.put(ActionTypeParams.README_TITLE_KEY, "Relocate-Database-Title");
        
        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        String command = RELOCATE_RAC_ONE_DATABASE_INSTANCE;
        
        List<String> paramList = new ArrayList<String>();
        paramList.add("-db");
        paramList.add(RAC_DATABASE_TYPE);
        paramList.add("-n");
        // The host is given as the literal argument "oldHostname" or "newHostname", not as a
        // resolved host name; -w 30 and -v are fixed arguments.
        paramList.add(isRelocateBack?"oldHostname":"newHostname");
        paramList.add("-w");
        paramList.add("30");
        paramList.add("-v");
        commandDetails.put(command, paramList);
        
        Map<String, Map<String, String>> commandEnvDetails = new HashMap<String, Map<String, String>>();
        // ORACLE_HOME is set from the same home token as the command path, so the relocate runs
        // with the environment of the home chosen by ACTS_ON_CLONE.
        Map<String, String> envVariables = new HashMap<>();
        envVariables.put("ORACLE_HOME", "%OracleHome.path%");
        commandEnvDetails.put(command, envVariables);

        argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);
        argList.put(ActionTypeParams.COMMAND_ENV_DETAILS, commandEnvDetails);
        
        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
        return steps;
    }
    
    

    /**
     * Builds the "srvctl config database -d <name> -a" shell step with the Confirm-Config README
     * title and message. No ACTS_ON_CLONE is set here.
     */
    private List<ExecutionStep> getConfigureDatabaseSteps(PatchTarget patchTarget, String dbName) throws OPatchAutoException{


        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        HashMap<ActionTypeParams, Object> argList = new HashMap();
        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,
                    "Confirm-Config-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");

        setCommonActionParams(argList, patchTarget, false);

        argList.put(ActionTypeParams.COMMAND_DETAILS,
                    getConfigDatabaseCommand(dbName));
        
        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);

        return steps;
    }

    /**
     * The map has a single entry keyed by the command text, with "-d <name> -a" as its arguments.
     */
    private Map<String, List<String>> getConfigDatabaseCommand(String dbName) {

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
     * Builds the step that points a database at the clone home. It always acts on the clone and
     * reuses the Confirm-Config README keys.
     */
    private List<ExecutionStep> getModifyDatabaseSteps(PatchTarget patchTarget,
                                                       String dbName,
                                                       String spfileLoc) throws OPatchAutoException{
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, true);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");
        setCommonActionParams(argList, patchTarget, false);
    
        // getModifyDatabaseCommand may add RUN_AS to argList, so it must run before getSteps reads
        // the map.
        argList.put(ActionTypeParams.COMMAND_DETAILS,
                    getModifyDatabaseCommand(dbName, spfileLoc,
                                             patchTarget, argList));

        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
        return steps;
    }
   
    /**
     * Produces "srvctl modify database -d <name> -o %OracleHome.path%", plus -spfile <loc> when a
     * location is given. For an SI target whose config graph root is HAS, it instead runs srvctl
     * from the GI home, as that home's owner.
     */
    private Map<String, List<String>> getModifyDatabaseCommand(String dbName, String spfileLoc, PatchTarget patchTarget, HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList) throws OPatchAutoException {
    
        List<String> params = new ArrayList<String>();
        params.add("-d");
        params.add(dbName);
        params.add("-o");
        params.add("%OracleHome.path%");
        // A null spfile location leaves out the -spfile pair entirely, so the database keeps its
        // current spfile setting.
        if (spfileLoc != null) {
            params.add("-spfile");
            params.add(spfileLoc);
        }
        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();

        List<String> paramList = new ArrayList<String>();
        paramList.addAll(params);

        String cmd = MODIFY_DATABASE;
        // in OOP session, when single instance DB is configured with CRS, modify command must be performed as GRID.
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        AbstractBaseTarget crs = configGraph.getRootVertex();
        // The GI home comes from the OPatchauto.GI_HOME_PATH system property and its owner becomes
        // RUN_AS. Only the srvctl path is changed, so the -o argument still names
        // %OracleHome.path%.
        if (targetHome.equals("sidb") && crs instanceof HAS) {
            // get GRID_HOME and RUNASUSER
            String giHomePath = System.getProperty("OPatchauto.GI_HOME_PATH");
            String owner = DBPatchingHelper.getHomeOwner(giHomePath);
            argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, owner);
            cmd = MODIFY_DATABASE.replace("%OracleHome.path%", giHomePath);
        }
        commandDetails.put(cmd, paramList);

        return commandDetails;
        
    }

    /**
     * Fills the parameters shared by every step: both stripe keys get the home kind string.
     * ACTS_ON is "OracleHome" for RAC homes and "SIDatabase" otherwise; the actsOnInstance
     * argument does not change either value.
     */
    private void setCommonActionParams(HashMap<ActionTypeParams, Object> argList, PatchTarget patchTarget, boolean actsOnInstance) {
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        argList.put(ActionTypeParams.STRIPE_HOMETYPE, targetHome);

        String actsOn = "SIDatabase";
        if (targetHome.equals("rac")) {
            actsOn = "OracleHome";
        }
        argList.put(ActionTypeParams.ACTS_ON, actsOn);
    }

    /**
     * Turns a parameter map into steps: it generates a COMMAND_ACTION action type, gets a
     * MANUAL-strategy command for the migrate phase from the PatchPlanner command factory, and
     * expands it over the config graph for this target.
     */
    private List<ExecutionStep> getSteps(PatchTarget patchTarget, ConfigGraph configGraph, HashMap<CommandDetailsGenerator.ActionTypeParams,Object> argList) throws OPatchAutoException{
        ActionType actionType =
            CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getpatchingPhase();

        Command clonePLCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,
                                                                      phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);

        return steps;
    }

    /**
     * Every step made here uses the MIGRATE phase with service status UP.
     */
    private PatchingPhase getpatchingPhase() {


        PatchingPhase phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.UP);
        return phase;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {

        String statusMsg = null;
        switch (status) {

        case incomplete:
            statusMsg =
                getLocalizedString("DatabaseStartupFinalizeAction.start.message", patchTarget.toReportingString());
            break;
        case success:
            statusMsg =
                    getLocalizedString("DatabaseStartupFinalizeAction.success.message", patchTarget.toReportingString());
            break;
        case failure:
            statusMsg =
                getLocalizedString("DatabaseStartupFinalizeAction.failure.message", patchTarget.toReportingString());

            break;
        default:

            statusMsg = super.getStatusMessage(patchTarget, status);
        }
        return statusMsg;
    }

    /**
     * Always reports rollback as supported.
     */
    public boolean isRollbackSupported() {
        return true;
    }

}
