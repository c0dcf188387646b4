/*
 * Generates the finalize steps of an out-of-place patching session, which repoint single-instance
 * and RAC databases to the cloned home and restart them there. isActionRequired decides whether
 * the action runs at all. generateSteps then routes on the target-home kind ("sidb" or "rac") to
 * handleSIDatabase and handleRACDatabase, which read databases from the PatchPlanner config graph
 * and keep those whose home matches the target home. Each step is built by filling an
 * ActionTypeParams map with srvctl command details keyed by the command string, then passing it to
 * getSteps, which fixes a MIGRATE phase with services UP and a MANUAL strategy. Steps are appended
 * to one shared list, and each start on the clone follows the matching stop on the original home.
 * Databases or instances that are not running are not restarted; a summary warning with the manual
 * srvctl start command is stored instead.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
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
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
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
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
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
    /**
     * Besides serving as placeholder tokens in command parameters, these strings act as type
     * selectors in getStopStartDatabase: only an equalsIgnoreCase match with SI_DATABASE_TYPE
     * picks the SIDB readme titles. RAC_DATABASE_TYPE also fills the -db value of the RAC One
     * relocate command, in place of a concrete database name.
     */
    private static final String RAC_DATABASE_TYPE = "%RACDatabase.databaseName%";
    private static final String SI_DATABASE_TYPE = "%SIDatabase.databaseName%";
    /**
     * Each srvctl command string is also used as the key of a one-entry command-details map whose
     * value is that command's parameter list, so the key text and the command text are the same
     * string.
     */
    private static String CONFIG_DATABASE = "%OracleHome.path%/bin/srvctl config database";
    private static String MODIFY_DATABASE = "%OracleHome.path%/bin/srvctl modify database";
    private static String RELOCATE_RAC_ONE_DATABASE_INSTANCE = "%OracleHome.path%/bin/srvctl relocate database";
    private final static Logger logger = Logger.getLogger(
        DatabaseStartupFinalizeAction.class.getName());
    List<RACDatabase> racDBsReady;

    /**
     * Registers the action under the product_patching goal; getOrderingWeight then places it among
     * the other actions of that goal.
     */
    public DatabaseStartupFinalizeAction() {
        super(OnlinePhase.Goal.product_patching);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // Every later check can only narrow the base-class verdict, so a false from super returns
        // at once without looking at options or topology.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        // GIMR homes never get these steps. The cast assumes the home object is a HomeImpl; any
        // other home type would raise ClassCastException here.
        if (((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
            return false;
        }

        // Only single out-of-place or out-of-place switch sessions qualify. If neither holds, the
        // result stays false, because the checks below only run while it is true.
        isActionRequired = DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions())
                || DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());

        try {
            if (isActionRequired) {
                // When the SIDB switch option is enabled, the action is skipped even in a
                // qualifying out-of-place session.
                isActionRequired = !getPatchSession().getOptions().getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
            }
            // For an "sidb" home the value computed so far is final; only a "rac" home gets the
            // extra test below.
            String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

            // A RAC home needs work if this node may run the database steps (canExecuteDBSteps,
            // told whether the remote-key option is on) or if single-instance databases live in
            // the same home. For example, a node that may not run database steps but has one SIDB
            // in its home still returns true.
            if (isActionRequired && targetHome.equals("rac")) {
                boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();
                boolean lastNodeDBTarget =
                    OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
                        getPatchSession().getOptions()
                                         .getOption(DBProductParameterConstants.REMOTE_KEY.getValue())
                                         .isSwitchEnabled());
                isActionRequired = lastNodeDBTarget || hasSingleInstanceDBs;
            }
        } catch (OPatchAutoException e) {
            // Framework failures from option lookups or the helper calls reach the caller only as
            // PatchActionException.
            throw new PatchActionException(e);
        }

        return isActionRequired;
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // The weight is the same for every goal and only matters relative to the weights of other
        // actions.
        return 20;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // A new set is built on each call, so a caller that changes it does not affect later
        // calls. The set holds exactly the SIDB and RAC product types, and the warning branches
        // below test membership in it.
        Set<String> targetList = new HashSet<String>();

        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());

        return targetList;
    }

    /*
     * Generate steps for the single instance and RAC databases of the target home
     */
    @Override
    public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // All helpers append to this one list, so the order of the returned steps is the order of
        // the append calls below.
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();

        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        logger.info("targetHome: " +  targetHome);

        // A target-home kind other than "sidb" or "rac" matches neither branch and yields an empty
        // list.
        if (targetHome.equals("sidb")) {
            handleSIDatabase(patchTarget, generatedSteps);
        } else if (targetHome.equals("rac")) {
            boolean hasSingleInstanceDBs = !getSingleInstanceDB(patchTarget).isEmpty();
            if (hasSingleInstanceDBs) {
                // Single instance databases running from a RAC home
                logger.info("Found single instance DB for home: " +  targetHome);
                // The SIDB-typed target over the same home lets handleSIDatabase and
                // setCommonActionParams treat these databases as single-instance ones. The clone
                // settings are copied so that steps acting on the clone see the same clone home as
                // the original target.
                PatchTarget tempTarget = new PatchTargetImpl(new SIDBProductType(), patchTarget.getHome(true));
                ((MutablePatchTarget) tempTarget).setHomeClone(patchTarget.getHomeClone());
                ((MutablePatchTarget) tempTarget).setUsingHomeClone(patchTarget.isUsingHomeClone());

                handleSIDatabase(tempTarget, generatedSteps);
            }

            // This is the same test that isActionRequired uses. A node may therefore produce SIDB
            // steps for its home but no RAC steps.
            if (OOPSessionInfoHelper.canExecuteDBSteps(patchTarget,
                    getPatchSession().getOptions().getOption(DBProductParameterConstants.REMOTE_KEY.getValue()).isSwitchEnabled())) {

                handleRACDatabase(patchTarget, generatedSteps);
            }
        }

        return generatedSteps;
    }

    /**
     * Returns every SIDatabase in the config graph whose home equals the target home location,
     * ignoring case. An empty list means the home has no single-instance databases; callers use
     * only whether the list is empty.
     */
    private List<SIDatabase> getSingleInstanceDB(PatchTarget patchTarget) {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> siDBs = configGraph.getTargets(SIDatabase.class);
        List<SIDatabase> singleInstances = new ArrayList<SIDatabase>();

        for (SIDatabase sidb: siDBs) {
            if (sidb.getOracleHome().equalsIgnoreCase(patchTarget.getHome(true).getLocation())) {
                singleInstances.add(sidb);
            }
        }

        return singleInstances;
    }

    private void handleSIDatabase(PatchTarget patchTarget, List<ExecutionStep> generatedSteps) throws OPatchAutoException  {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
        String spfileLoc = null;
        logger.info("list of databases is " + sidbs);

        // The case-insensitive match picks the databases to handle. compareFilePath is then
        // applied again, separately, to decide the spfile repointing and the restart.
        for (SIDatabase sidb: sidbs) {
            if (sidb.getOracleHome().equalsIgnoreCase(patchTarget.getHome(true).getLocation())) {
                logger.info("current database is " + sidb);
                spfileLoc = null;
                if (DBPatchingHelper.compareFilePath(
                        sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                    logger.info("Original spfile location is " + sidb.getSpFileLoc());
                    // The spfile is repointed only when its path lies inside the database's own
                    // Oracle home; otherwise spfileLoc stays null and the modify command omits
                    // -spfile. spfileLoc is reset for each database, so no value carries over
                    // from an earlier database in the same home.
                    if ((sidb.getSpFileLoc() != null) && (sidb.getSpFileLoc().contains(sidb.getOracleHome()))) {
                        spfileLoc = getNewSPFileLoc(sidb.getSpFileLoc(),sidb.getOracleHome());
                        logger.info("Location of the new spfile " + spfileLoc);
                    }
                }

                // The modify step, which acts on the clone, is placed between two configuration
                // dumps so that the list shows the configuration before and after the change. It
                // is emitted even when compareFilePath failed, in which case spfileLoc is null.
                generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, sidb.getDatabaseName()));
                generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, sidb.getDatabaseName(), spfileLoc));
                generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, sidb.getDatabaseName()));

                if (DBPatchingHelper.compareFilePath(
                        sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                    // Only a database whose availability is exactly "yes" is restarted: it is
                    // first stopped from the original home (actsOnClone false), then started from
                    // the clone. For example, an available database A gives config, modify,
                    // config, stop A, start A.
                    if (sidb.getAvailability().equals("yes")) {
                        generatedSteps.addAll(
                            getStopStartDatabase(patchTarget, SI_DATABASE_TYPE,
                                                 sidb.getDatabaseName(), false, true));
                        generatedSteps.addAll(
                            getStopStartDatabase(patchTarget, SI_DATABASE_TYPE,
                                                 sidb.getDatabaseName(), true, false));

                    } else {
                        // A database that is not available gets no stop or start. Instead, a
                        // warning naming the manual srvctl start command for the new home is
                        // stored, and only when the target's product type is one of the supported
                        // ones.
                        String summary = "[Warning] Following database is not running " + sidb.getInstanceName() + ". "
                                         + "Please start the database manually from the new home " + patchTarget.getHome().getLocation()
                                         + ".\nExecute the following command: "
                                         + patchTarget.getHome().getLocation() + "/bin/srvctl start database -db " + sidb.getInstanceName();
                        DBPatchingSummaryCreator summaryCreator = getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
                        if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
                            summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, summary);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the SIDBs of the target home and returns the clone spfile path of the last one whose
     * spfile lies inside its home, or null if none does; a later match overwrites an earlier one.
     */
    private String getNewSpfileForSIDB(PatchTarget patchTarget){
        String filePath = null;
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
        for (SIDatabase sidb: sidbs) {
            if ((DBPatchingHelper.compareFilePath(
                    sidb.getOracleHome(), patchTarget.getHome(true).getLocation()))
                    && (sidb.getSpFileLoc() != null) && (sidb.getSpFileLoc().contains(sidb.getOracleHome()))) {
                filePath = getNewSPFileLoc(sidb.getSpFileLoc(), sidb.getOracleHome());
            }
        }
        return filePath;
    }
    /**
     * Replaces the original home path in the spfile path with the clone path from
     * OOPSessionInfoHandler. For example, spfile /u01/db/dbs/spfileORCL.ora with home /u01/db and
     * clone path /u01/db2 gives /u01/db2/dbs/spfileORCL.ora. String.replace substitutes every
     * occurrence, not just the prefix, and throws NullPointerException if the clone path is null.
     */
    public String getNewSPFileLoc(String spfileloc, String originalHome) {
        String clonePath = OOPSessionInfoHandler.getInstance().getCloneHomePath(originalHome);
        return spfileloc.replace(originalHome, clonePath );
    }
    
    private void handleRACDatabase(PatchTarget patchTarget, List<ExecutionStep> generatedSteps) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        // Every RACDatabase in the graph is examined, but only those whose home passes
        // compareFilePath against the target home get steps.
        List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);

        for (RACDatabase racDB : racDBs) {
            logger.info("racDB.getOracleHome(): " +  racDB.getOracleHome());
            logger.info("racDB.getDatabaseName(): " +  racDB.getDatabaseName());

            if (DBPatchingHelper.compareFilePath(
                    racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                // Each matching database starts with a configuration dump, taken before any
                // change.
                generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
                // Reset for each database and set only when the spfile path lies inside the
                // database home; otherwise the modify command carries no -spfile.
                String spfile=null;
                if ((racDB.getSpFileLoc() != null) && (racDB.getSpFileLoc().contains(racDB.getOracleHome()))){
                    spfile = getNewSPFileLoc(racDB.getSpFileLoc(), racDB.getOracleHome());
                }
                /*
                 * Only stop the database if all the nodes are being patched,
                 * use srvctl modify database to update the CRS.
                 */
                boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions());
                // In non-rolling mode the whole database is stopped from the original home,
                // repointed with modify, and started from the clone; its configuration is then
                // shown again.
                if (isNonRollingMode) {
                    generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, racDB.getDatabaseName(), false, true));
                    generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
                    generatedSteps.addAll(getStopStartDatabase(patchTarget, RAC_DATABASE_TYPE, racDB.getDatabaseName(), true, false));
                    generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
                } else {
                    // For RAC One Node in rolling mode: repoint first, relocate away from the
                    // original home with services DOWN, then relocate back on the clone with
                    // services UP, then show the configuration. No stop or start step is issued.
                    boolean isRacOneDB = DBPatchingHelper.isRacOneDatabase(racDB, patchTarget);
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
                        // Splits instances on the exact string "yes" from getIsRunning into two
                        // comma-terminated lists. The trailing comma is stripped only when a list
                        // is non-empty, because lastIndexOf would return -1 on an empty one and
                        // substring would throw.
                        List<RACDBInstance> instances = racDB.getDbInstances();
                        for (RACDBInstance inst: instances) {
                            if (inst.getIsRunning().equals("yes")) {
                                activeInstance.append(inst.getInstanceName() + ",");
                            } else {
                                inactiveInstance.append(inst.getInstanceName() + ",");
                            }
                        }
                        if (!activeInstance.toString().isEmpty()) {
                            instanceList = activeInstance.toString();
                            instanceList = instanceList.substring(0, instanceList.lastIndexOf(","));
                        }
                        
                        if (!inactiveInstance.toString().isEmpty()) {
                            inactiveInstanceList = inactiveInstance.toString();
                            inactiveInstanceList = inactiveInstanceList.substring(0, inactiveInstanceList.lastIndexOf(","));
                        }

                        logger.info("instanceList: " +  instanceList);
                        // With running instances A and C, instanceList is "A,C". The steps are
                        // then modify, stop A on the original home, start A on the clone, stop C,
                        // start C, and config, so the instances restart one at a time.
                        if (!instanceList.isEmpty()) {
                            generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
                            String []instanceArr = instanceList.split(",");
                            for (String instance : instanceArr) {
                                generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget, false, true, racDB.getDatabaseName(), instance));
                                generatedSteps.addAll(getStopStartDBInstanceStepsForRACDatabase(patchTarget, true, false, racDB.getDatabaseName(), instance));
                            }
                            generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
                        } else {
                            // When no instance is running, the database is only repointed and its
                            // configuration shown; nothing is started.
                            generatedSteps.addAll(getModifyDatabaseSteps(patchTarget, racDB.getDatabaseName(), spfile));
                            generatedSteps.addAll(getConfigureDatabaseSteps(patchTarget, racDB.getDatabaseName()));
                        }

                        // Stopped instances are never started by these steps. A summary warning
                        // lists them, for example "B" or "B,D", together with the srvctl start
                        // instance command for the new home.
                        if (!inactiveInstanceList.isEmpty()) {
                            String summary = "[Warning] Following instance(s) are not running on database " + racDB.getDatabaseName() + ": " + inactiveInstanceList +". "
                                             + "Please start the instance(s) manually from the new home " + patchTarget.getHome().getLocation()
                                             + ".\nExecute the following command: "
                                             + patchTarget.getHome().getLocation() + "/bin/srvctl start instance -db " + racDB.getDatabaseName() + " -instance " + inactiveInstanceList ;
                            DBPatchingSummaryCreator summaryCreator = getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());
                            if (getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
                                summaryCreator.storePatchingSummary(0, SummaryID.patching_warning, patchTarget, summary);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds a whole-database srvctl stop or start, chosen by isStop, with -db dbName. On stops
     * only, a non-empty drain timeout from SessionData is appended as one token, exactly as
     * stored. dbType only picks the readme title.
     */
    private Collection<? extends ExecutionStep> getStopStartDatabase(PatchTarget patchTarget,
                                                                     String dbType,
                                                                     String dbName,
                                                                     boolean actsOnClone, boolean isStop)
            throws OPatchAutoException {
        String command = null;
        String readMeTitle = null;
        List<String> params = new ArrayList<String>();

        params.add("-db");
        params.add(dbName);

        //Stop the database with Drain timeout if its provided in the command
        if (isStop) {
            if(!StringUtil.isNullOrEmpty(SessionData.getInstance().getDrainTimeout())){
                params.add(SessionData.getInstance().getDrainTimeout());
            }
        }

        if (dbType.equalsIgnoreCase(SI_DATABASE_TYPE)) {
            readMeTitle = isStop? "Stop-SIDB-Title" : "Start-SIDB-Title";
        } else {
            readMeTitle = isStop? "Stop-Database-Title" : "Start-Database-Title";
        }

        command = isStop? DBCommandActionType.StopDB.toString(): DBCommandActionType.StartDB.toString();

        List<ExecutionStep> stopStartDBInstanceSteps = getStopStartDBInstanceSteps(patchTarget, actsOnClone, params, command, readMeTitle);
        return stopStartDBInstanceSteps;
    }

    /**
     * The per-instance variant always passes -db and -instance. On stops it appends the drain
     * timeout when one is set. It also adds -failover when hasCRSPatching finds no CRS patching in
     * the plan manager's full set of targets.
     */
    private Collection<? extends ExecutionStep> getStopStartDBInstanceStepsForRACDatabase(PatchTarget patchTarget,
                                                                     boolean actsOnClone, boolean isStop, String dbName, String instanceName)
            throws OPatchAutoException {
        String command = null;
        String readMeTitle = null;
        List<String> params = new ArrayList<String>();

        params.add("-db");
        params.add(dbName);
        params.add("-instance");
        params.add(instanceName);
        //Stop the database instance with Drain timeout if its provided in the command
        if (isStop) {
            if (!StringUtil.isNullOrEmpty(SessionData.getInstance().getDrainTimeout())) {
                params.add(SessionData.getInstance().getDrainTimeout());
            }

            PatchPlanManager patchPlanManager = getPatchSession().getPatchPlanManager();
            Set<PatchTarget> patchTargetList = patchPlanManager.getPatchTargets();
            boolean hasCRSPatching = DBPatchingHelper.hasCRSPatching(patchTargetList);
            if (!hasCRSPatching) {
                //Send -failover option if GI Home is not selected in the Patch list.
                params.add("-failover");
            }
        }

        readMeTitle = isStop? "Stop-Database-Instance-Title" : "Start-Database-Instance-Title";
        command = isStop? DBCommandActionType.StopDBInst.toString(): DBCommandActionType.StartDBInst.toString();

        List<ExecutionStep> stopStartDBInstanceSteps = getStopStartDBInstanceSteps(patchTarget, actsOnClone, params, command, readMeTitle);
        return stopStartDBInstanceSteps;
    }

    /**
     * Shared tail of both stop/start builders: it wraps one command and its parameters into an
     * ActionTypeParams map and expands the map through getSteps.
     */
    private List<ExecutionStep> getStopStartDBInstanceSteps(PatchTarget patchTarget, boolean actsOnClone, List<String> params,
                                                            String command, String readMeTitle) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

        argList.put(ActionTypeParams.TYPE, command);
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        argList.put(ActionTypeParams.README_TITLE_KEY, readMeTitle);

        // setCommonActionParams also sets ACTS_ON, so the put of "OracleHome" must come after it
        // to take effect. Moving it earlier would leave SIDatabase as the value for SIDB targets.
        setCommonActionParams(argList, patchTarget, (targetHome.equals("rac")) ? true : false);

        argList.put(ActionTypeParams.ACTS_ON, "OracleHome");

        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        // The parameters are copied into a new list, so later changes to the caller's list do not
        // reach the stored command details.
        List<String> paramList = new ArrayList<String>();
        paramList.addAll(params);

        commandDetails.put(command, paramList);
        argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);

        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
        return steps;
    }

    /**
     * Builds a relocate step for a RAC One Node database that acts on RACDBInstance targets. The
     * -n value is the literal token oldHostname or newHostname, chosen by isRelocateBack. Unlike
     * the other builders, it does not call setCommonActionParams, so no STRIPE keys are set.
     */
    private Collection<? extends ExecutionStep> getRACOneDBSteps(PatchTarget patchTarget, boolean actsOnClone, boolean isRelocateBack) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

        argList.put(ActionTypeParams.TYPE, DBCommandActionType.racOneDBshell.toString());
        argList.put(ActionTypeParams.ACTS_ON, RACDBInstance.class.getSimpleName());
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        argList.put(ActionTypeParams.SERVICE_STATUS, isRelocateBack ? ServiceStatus.UP : ServiceStatus.DOWN);
        argList.put(ActionTypeParams.README_TITLE_KEY, "Relocate-Database-Title");
 
        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        String command = RELOCATE_RAC_ONE_DATABASE_INSTANCE;
        List<String> paramList = new ArrayList<String>();

        paramList.add("-db");
        paramList.add(RAC_DATABASE_TYPE);
        paramList.add("-n");
        paramList.add(isRelocateBack ? "oldHostname" : "newHostname");
        //Relocate the database with Drain timeout if its provided in the command
        if(!StringUtil.isNullOrEmpty(SessionData.getInstance().getDrainTimeout())){
          paramList.add(SessionData.getInstance().getDrainTimeout());
        }
        paramList.add("-w");
        paramList.add("30");
        paramList.add("-v");

        commandDetails.put(command, paramList);

        // ORACLE_HOME for the relocate command is passed as the home-path placeholder through a
        // separate environment map, keyed by the same command string as the command details.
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
     * Builds a shell step running srvctl config database -d <name> -a, with the confirm-config
     * readme keys. ACTS_ON_CLONE is not set here, unlike in the modify builder.
     */
    private List<ExecutionStep> getConfigureDatabaseSteps(PatchTarget patchTarget, String dbName) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
        argList.put(ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");

        setCommonActionParams(argList, patchTarget, false);
        argList.put(ActionTypeParams.COMMAND_DETAILS, getConfigDatabaseCommand(dbName));

        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);

        return steps;
    }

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
     * Builds the srvctl modify database step that points dbName at the home placeholder. It acts
     * on the clone (ACTS_ON_CLONE true) and adds -spfile only when spfileLoc is non-null.
     */
    private List<ExecutionStep> getModifyDatabaseSteps(PatchTarget patchTarget, String dbName, String spfileLoc) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();

        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(ActionTypeParams.ACTS_ON_CLONE, true);
        argList.put(ActionTypeParams.README_TITLE_KEY, "Confirm-Config-Title");
        argList.put(ActionTypeParams.README_MSG_KEY, "Confirm-Config-Message");

        setCommonActionParams(argList, patchTarget, false);
        argList.put(ActionTypeParams.COMMAND_DETAILS, getModifyDatabaseCommand(dbName, spfileLoc));

        List<ExecutionStep> steps = getSteps(patchTarget, configGraph, argList);
        // Read once, before the loop; it is used only on rollback and only when non-empty.
        String newGridHome = java.lang.System.getProperty("NEW_GRID_HOME", null);
        // On rollback, each command containing "srvctl modify" is rewritten in place on the
        // generated step objects. The lib-path setting from NEW_GRID_HOME, if any, goes first,
        // then ORACLE_HOME=<target home location> before it, and the whole is wrapped in bash -c.
        // For example, with no NEW_GRID_HOME, cmd becomes bash -c "ORACLE_HOME=/h cmd".
        if (getPatchSession().isRollback()) {

            for (ExecutionStep step : steps) {
                for (ExecutionStep.Command command : step.getCommand()) {
                    if (command.getValue().indexOf("srvctl modify") != -1) {
                        String modifyCommand = command.getValue();
                        if (!StringUtil.isNullOrEmpty(newGridHome)) {
                            String ldLibPath = DBPatchingUtil.getLibPathEnv(newGridHome);
                            modifyCommand = ldLibPath + " " + modifyCommand;
                        }

                        logger.info("Setting ORACLE_HOME to " + patchTarget.getHome().getLocation() +
                                    " for modifying the database");
                        String setORACLEHOME =
                            "ORACLE_HOME=" + patchTarget.getHome().getLocation();
                        modifyCommand = setORACLEHOME + " " + modifyCommand;
                        // Add bash -c to run multiple commands
                        modifyCommand = "bash -c " + "\"" + modifyCommand + "\"";

                        command.setValue(modifyCommand);
                    }
                }
            }
         }

        return steps;
    }

    /**
     * Parameter order is -d name, -o home placeholder, then -spfile path when given. For example,
     * database ORCL with no spfile yields -d ORCL -o %OracleHome.path%.
     */
    private Map<String, List<String>> getModifyDatabaseCommand(String dbName, String spfileLoc) {
        List<String> params = new ArrayList<String>();

        params.add("-d");
        params.add(dbName);
        params.add("-o");
        params.add( "%OracleHome.path%");


        // Add spfileLoc to the modify command when it is given
        if (spfileLoc != null){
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
     * Both STRIPE keys receive the same target-home string. ACTS_ON is SIDatabase for every kind
     * except "rac", which gets OracleHome.
     */
    private void setCommonActionParams(HashMap<ActionTypeParams, Object> argList, PatchTarget patchTarget, boolean actsOnInstance) {
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        argList.put(ActionTypeParams.STRIPE_HOMETYPE, targetHome);

        String actsOn = SIDatabase.class.getSimpleName();
        if (targetHome.equals("rac")) {
            actsOn = "OracleHome";
        }
        argList.put(ActionTypeParams.ACTS_ON, actsOn);
    }

    /**
     * Every builder ends here: the map becomes a COMMAND_ACTION ActionType, the command factory
     * pairs it with a MANUAL strategy and the fixed phase, and the inherited getsteps expands it
     * against the config graph for the target.
     */
    private List<ExecutionStep> getSteps(PatchTarget patchTarget, ConfigGraph configGraph, HashMap<ActionTypeParams, Object> argList) throws OPatchAutoException {
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getpatchingPhase();
        Command clonePLCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,
                                                                      phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);
        return steps;
    }

    /**
     * All steps of this action share one phase: MIGRATE with services UP.
     */
    private PatchingPhase getpatchingPhase() {
        PatchingPhase phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.UP);
        return phase;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;

        // Only incomplete, success and failure have messages specific to this action, each
        // formatted with the target's reporting string; every other status falls back to the
        // base-class message.
        switch (status) {
        case incomplete:
            statusMsg =
                    getLocalizedString("DatabaseStartupFinalizeAction.start.message", new Object[]{patchTarget.toReportingString()});
            break;
        case success:
            statusMsg =
                    getLocalizedString("DatabaseStartupFinalizeAction.success.message",
                                           new Object[]{patchTarget.toReportingString()});
            break;
        case failure:
            statusMsg =
                    getLocalizedString("DatabaseStartupFinalizeAction.failure.message",
                                           new Object[]{patchTarget.toReportingString()});
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }
        return statusMsg;
    }

    /**
     * Returns true, and rollback sessions do produce steps: getModifyDatabaseSteps adjusts the
     * modify command when isRollback is set.
     */
    public boolean isRollbackSupported() {
        return true;
    }
}
