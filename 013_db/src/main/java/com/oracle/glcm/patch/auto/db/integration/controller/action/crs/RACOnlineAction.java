/*
 * Plans and runs the SQL patch (datapatch) work for a RAC database home during the online
 * product-patching phase. execute builds three ordered step lists and runs them in order, stopping
 * at a failed stage. The pre-datapatch list starts redo apply, disables the cluster, stops the
 * home and starts upgrade mode. The datapatch list holds the apply or rollback steps plus matching
 * single-instance database steps. The post-datapatch list re-enables the cluster and restarts the
 * home and PDBs. For out-of-place (OOP) sessions, execute first records in the shared SessionData
 * singleton whether any incoming patch is a SQL patch, and skips datapatch when none is.
 * generateSteps builds the same sequence as one flat list without running it or consulting that
 * OOP state.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.TrackOOPSessions;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OnlineAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Online action that turns the configuration graph into sqlpatch execution steps for RAC
 * databases; it also covers single-instance databases that run from the same home.
 */
public class RACOnlineAction extends OnlineAction {
    /**
     * Binds the action to the product_patching goal of the online phase, so the lifecycle runs it
     * during that goal.
     */
    public RACOnlineAction() {
        super(OnlinePhase.Goal.product_patching);
    }


    

    /**
     * Returns false for sessions marked SIDB; otherwise it defers to the parent's decision for RAC
     * targets.
     */
    public boolean isActionRequired(PatchTarget target)
            throws PatchActionException {

        // Any exception raised while reading the SIDB option becomes a PatchActionException that
        // carries only the message text.
        try{
            // get sidb option value
            Boolean isSidb = Boolean.parseBoolean(getPatchSession().getOptions().
                    getOption(DBProductParameterConstants.SIDB.getValue()).getValue());

            // Boolean.parseBoolean yields true only for the text "true", ignoring case. Any other
            // value, including null, falls through to the parent check.
            if (isSidb != null && isSidb) {
                // This is sidb instance, don't need to execute RACOnlineAction.
                return false;
            }
        } catch (Exception e) {
            throw new PatchActionException("Exception : " + e.getMessage());
        }

        // carry on for RAC instance.
        return super.isActionRequired(target);
    }
    /**
     * Shared homes skip the patch applicability check; every other home keeps it.
     */
    @Override
	protected boolean isPatchApplicabilityCheckRequired(PatchTarget patchTarget) {
    	return !patchTarget.getHome().isSharedHome();
	}

    /**
     * Builds pre-datapatch, datapatch and post-datapatch step lists for the target, then runs them
     * in that order. The datapatch steps run in parallel. Planning errors return a failed result
     * before anything runs. A datapatch failure is reported as a warning and turned into success,
     * so the post-datapatch steps still run.
     */
    public PatchActionResult execute(PatchTarget target) {
        PatchActionResult result = new PatchActionResult();
        // Get list of pre-datapatch steps
        // start redo apply if necessary
        // set cluster level database parameters if necessary
        List<ExecutionStep> preDatapatchSteps = new ArrayList<ExecutionStep>();
        // Get list of datapatch steps
        List<ExecutionStep> datapatchSteps = new ArrayList<ExecutionStep>();
        // Get list of post-datapatch steps
        // reset cluster level database parameters.
        List<ExecutionStep> postDatapatchSteps = new ArrayList<ExecutionStep>();
        // The same graph is passed to every step generator below, so all lists are built against
        // one configuration snapshot.
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        OPatchAutoOptions options = getPatchSession().getOptions();
        // Defaults to false: when the switch-clone option cannot be read, the session is treated
        // as not switching.
        boolean switchSession = false;
        try {
            switchSession = options
                    .getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue())
                    .isSwitchEnabled();
        } catch (OPatchAutoException e) {
            switchSession = false;
        }

        // Stored in the SessionData singleton, so later actions in the same session see the switch
        // decision made here.
        SessionData.getInstance().setOOPApplySwitch(switchSession);
        _logger.info("OOP Apply Switch Patching session: " + switchSession);
        /*
         * For OOP related sessions, incoming patch data is read from the OOP session info.
         * If the incoming patches contain any SQL patch, datapatch steps are added;
         * otherwise they are skipped.
         * 
         * In case of shared homes, for oop sessions add all datapatch steps.
         */
        
        try {
            // The OOP block only sets SessionData's SQL-patch flag. That flag later decides
            // whether datapatch steps are kept for OOP sessions.
            if (DBPatchingHelper.isOOPPatchingSession(options)) {
                // Only a non-shared home inspects the incoming patch list. A shared home always
                // sets the flag in the else branch.
                if(!target.getHome().isSharedHome()){
                    // getHome(true) gives the home location used as the key into the OOP home
                    // mapping and the patch-level map.
                    String currentHome = target.getHome(true).getLocation();
                    // For apply switch clone home mapping would be like
                    // cloneBeingPatched : primaryBeingSwitched
                    // But, For switch back home mapping would be like
                    // primaryBeingPatched : cloneBeingSwitched                    
                    String switchHome = OOPSessionInfoHandler.getInstance().getCloneHomePath(currentHome);
                    // Session info comes from the OOPSessionInfoHandler singleton, which also
                    // supplied the home mapping above.
                    OOPSessionInfo info = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
                    // Incoming patches are keyed by Oracle home path, so the right list depends on
                    // which home the session is switching.
                    OracleHomePatchLevel ohpl = info.getIncomingPatchesOnNodes();
                    // Starts empty, so the scan below finds nothing when neither session type
                    // matches.
                    List<OPatchPatchInfo> citoList = new ArrayList<OPatchPatchInfo>();
                    

                    // If the session info has no patch level, this call throws. The catch below
                    // then treats the session as having SQL patches.
                    Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel = ohpl.getOracleHomePatchLevel();
                    // Apply-switch-clone and single OOP sessions read the patches recorded under
                    // the mapped switch home, not under the current home.
                    if(DBPatchingHelper.isOOPApplySwitchCloneSession(options) || DBPatchingHelper.isSingleOOPPatchingSession(options)){
                        // An empty list is treated the same as a missing entry: citoList stays
                        // empty and only a log line is written.
                        if (ohpl !=null && (ohpl.getOracleHomePatchLevel().get(switchHome) != null)  && ohpl.getOracleHomePatchLevel().get(switchHome).size() != 0) {
                            citoList = oracleHomePatchLevel.get(switchHome);
                        } else {
                            _logger.info("Incoming patch data not available from oop apply session cookie.");                       
                        }
                    }
                    // Switchback sessions key by the current home. If both conditions hold, this
                    // branch's list replaces the one chosen above.
                    if(DBPatchingHelper.isOOPSwitchbackSession(options)){
                        if (ohpl !=null && (ohpl.getOracleHomePatchLevel().get(currentHome) != null) && ohpl.getOracleHomePatchLevel().get(currentHome).size() != 0) {
                            citoList = oracleHomePatchLevel.get(currentHome);
                        } else {
                            _logger.info("Incoming patch data not available from oop switchback session cookie.");                            
                        }
                    }
                    // Stops at the first SQL patch. The flag is only ever set to true here, so a
                    // value already true in SessionData is never cleared.
                    if (citoList != null && citoList.size() > 0) {
                        for (OPatchPatchInfo eachPatch : citoList) {
                            if (eachPatch.isSQLPatch()) {
                                SessionData.getInstance().setOOPSQLPatch(true);
                                _logger.info("OOP SQL Patching session: true");
                                break;
                            }
                        }
                    }
            } else { // set this to true for shared Home.
                // For a shared home in an OOP session, datapatch steps are always kept.
                SessionData.getInstance().setOOPSQLPatch(true);
                _logger.info("OOP SQL Patching session for shared home: true");
            }
            }
        } catch (Exception e) {
            // When incoming patches cannot be determined, the code assumes SQL patches exist, so
            // datapatch runs rather than being skipped.
            SessionData.getInstance().setOOPSQLPatch(true);
            _logger.info("Unable to identify patches of previous session.");
        }

        try {
            // Every step below is generated only for version 12 or later. For older versions all
            // three lists stay empty, and the default result is returned without running anything.
            String primarypatchVersion = PatchPlanner.getInstance()
                    .getPrimaryPatchVersion();
            boolean isTwelveVersion = DBPatchingUtil
                    .isDBVersionTweleveOrLater(primarypatchVersion);
            List<ExecutionStep> steps = null;
            // Redo apply start is the first pre-datapatch step.
            if (isTwelveVersion) {
                steps = getStartRedoApplyCommandExecutionSteps(graph, target,
                        null, "RACDatabase");
                preDatapatchSteps.addAll(steps);
            }
            // Tells the sqlpatch generators whether the target runs from a home clone. It is
            // passed unchanged to every SQL step, including the SIDB ones.
            boolean actsOnClone = target.isUsingHomeClone();
            if (isTwelveVersion) {
                // Upgrade mode wraps datapatch in cluster disable, home stop and upgrade startup
                // before it, and the mirror steps after it.
                boolean isSQLPatchInUpgradeMode = DBCommandUtils
                        .isSQLPatchUpgradeMode();
                if (isSQLPatchInUpgradeMode) {
                    // The cluster is disabled first; its steps also decide below whether the home
                    // must be stopped.
                    steps = getSQLpatchCommandExecutionSteps(
                            graph,
                            target,
                            DBCommandActionType.SqlPatchDisableCluster
                                    .toString(),
                            "RACDatabase",
                            "SQL-Disable-Cluster-Step-Title" , actsOnClone);
                    preDatapatchSteps.addAll(steps);
                    // The home is stopped on all hosts only when the disable-cluster steps report
                    // that an upgrade-mode command is needed.
                    if (isSQLUpgrdeModeCommandRequired(steps)) {
                        steps = getStopStartOracleHomeCommandExecutionSteps(
                                graph,
                                target,
                                DBCommandActionType.stopOnAllHost.toString(),
                                "rac",
                                ServiceStatus.DOWN,
                                "OracleHome",
                                "Stop-Home-Title","Stop-Home-Message");
                        preDatapatchSteps.addAll(steps);
                    }
                    // Upgrade-mode startup follows the stop, so the database comes back in upgrade
                    // mode before datapatch.
                    steps = getSQLpatchCommandExecutionSteps(
                            graph,
                            target,
                            DBCommandActionType.SqlPatchStartupUpgradeMode
                                    .toString(),
                            "RACDatabase",
                            "SQL-Startup-Upgrade-Mode-Step-Title" , actsOnClone);
                    preDatapatchSteps.addAll(steps);
                    // PDB upgrade-state steps are added only when no service is configured for a
                    // PDB on this home and host, and the startup steps need them.
                    if (!DBPatchingUtil.isServiceConfiguredForPDB(target
                            .getHome(true).getLocation(), target
                            .getHost().getHost())
                            && isSQLUpgrdeModeCommandRequired(steps)) {
                        steps = getUpgradePDBStateCommandExecutionSteps(
                                graph,
                                target,
                                "RACDBInstance");
                        preDatapatchSteps.addAll(steps);
                    }
                }
                // Rollback chooses the rollback command for datapatch; otherwise apply is used.
                if (getPatchSession().isRollback()) {                	
                	// In OOP switch sessions, switchback runs for the RAC database and for each
                	// available SIDB. These steps go in the serial pre-datapatch list, so they
                	// finish before the parallel rollback.
                	if(DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())){                		
                		steps = getSQLpatchCommandExecutionSteps(
                				graph,
                				target,
                				DBCommandActionType.SqlPatchSwitchback
                				.toString(),
                				"RACDatabase", actsOnClone);
	                	preDatapatchSteps.addAll(steps);
	                	// execute sqlpatch -switchback for SIDB as well
	                    preDatapatchSteps.addAll(generateStepsForSIDatabase(target, DBCommandActionType.SqlPatchSwitchback.toString(), actsOnClone));
                	}
                	
                    // Rollback steps are generated for every RAC database; the branches below
                    // decide which of them are kept.
                    steps = getSQLpatchCommandExecutionSteps(
                            graph,
                            target,
                            DBCommandActionType.SqlPatchRollback.toString(),
                            "RACDatabase", actsOnClone);
                    
                    // OOP sessions keep all rollback steps unfiltered, and only when SessionData
                    // says a SQL patch is involved. Otherwise no datapatch step is added.
                    if (DBPatchingHelper.isOOPPatchingSession(options)) {
                        if(SessionData.getInstance().isOOPSQLPatch()){
                            datapatchSteps.addAll(steps);
                            datapatchSteps.addAll(generateStepsForSIDatabase(target, DBCommandActionType.SqlPatchRollback.toString(), actsOnClone));
                            _logger.info("All datapatch steps will be run for OOP.");
                        }else{
                            _logger.info("Datapatch steps will be skipped for OOP since there are no incoming SQL patches.");
                        }
                    } else {
                        // Non-OOP sessions pass the steps through filterLastNodeSteps with the
                        // rollback flag, then always add the SIDB rollback steps.
                        datapatchSteps.addAll(DBPatchingHelper.filterLastNodeSteps(
                                target,
                                steps,
                                getPatchSession().isRollback()));
                        // execute sqlpatch -rollback for SIDB as well
                        datapatchSteps.addAll(generateStepsForSIDatabase(target, DBCommandActionType.SqlPatchRollback.toString(), actsOnClone));
                    }
                } else {
                    // Apply path; it mirrors the rollback branch, with SqlPatchApply in place of
                    // SqlPatchRollback.
                    steps = getSQLpatchCommandExecutionSteps(
                            graph,
                            target,
                            DBCommandActionType.SqlPatchApply.toString(),
                            "RACDatabase", actsOnClone);

                    // Same OOP gating as rollback: without an incoming SQL patch, neither the RAC
                    // nor the SIDB apply steps are added.
                    if (DBPatchingHelper.isOOPPatchingSession(options)) {
                        if (SessionData.getInstance().isOOPSQLPatch()) {
                            _logger.info("All datapatch steps will be run for OOP.");
                            datapatchSteps.addAll(steps);
                         // execute sqlpatch -apply for SIDB as well
                            datapatchSteps.addAll(generateStepsForSIDatabase(target, DBCommandActionType.SqlPatchApply.toString(), actsOnClone));
                        } else {
                            _logger.info("Datapatch steps will be skipped for OOP since there are no incoming SQL patches.");
                        }
                    } else {
                        // Non-OOP apply steps are filtered the same way; SIDB steps are added
                        // unfiltered.
                        datapatchSteps.addAll(DBPatchingHelper.filterLastNodeSteps(
                                target,
                                steps,
                                getPatchSession().isRollback()));
                     // execute sqlpatch -apply for SIDB as well
                        datapatchSteps.addAll(generateStepsForSIDatabase(target, DBCommandActionType.SqlPatchApply.toString(), actsOnClone));
                    }
                }
                // An empty datapatch list sets the inherited sqlActionNotRequired flag, so the
                // parent can see that no SQL work was planned for this home.
                if (datapatchSteps.isEmpty()) {
                    // for the SQL steps do nothing.
                    this.sqlActionNotRequired = true;
                    String msg = "No sqlpatch operations are required on the local node for this home";
                    _logger.info(msg + " : " + target.getHome(true).getLocation());

                } else{
                	// The step count is logged as the number of instances, one step per instance.
                	_logger.info("datapatch will be run on "+datapatchSteps.size() + " instances.");
                }
				// Post-datapatch steps undo the upgrade-mode preparation in reverse: enable the
				// cluster, start the home, then start the PDBs.
				if (isSQLPatchInUpgradeMode) {
                    steps = getSQLpatchCommandExecutionSteps(
                            graph,
                            target,
                            DBCommandActionType.SqlPatchEnableCluster
                                    .toString(),
                            "RACDatabase",
                            "SQL-Startup-Enable-Cluster-Step-Title", actsOnClone);
                    postDatapatchSteps.addAll(steps);
                    // The home is restarted only when the enable-cluster steps require it,
                    // matching the stop condition used before datapatch.
                    if (isSQLUpgrdeModeCommandRequired(steps)) {
                        // Oracle Home Restart Task
                        steps = getStopStartOracleHomeCommandExecutionSteps(
                                graph,
                                target,
                                DBCommandActionType.startOnAllHost
                                        .toString(),
                                "rac",
                                ServiceStatus.UP,
                                "OracleHome",
                                "Start-Home-Title","Start-Home-Message");
                        postDatapatchSteps.addAll(steps);
                        // PDB start steps use the same service check as the PDB upgrade-state
                        // steps earlier.
                        if (!DBPatchingUtil.isServiceConfiguredForPDB(target
                                .getHome(true).getLocation(), target
                                .getHost().getHost())) {
                            steps = getStartPDBStateCommandExecutionSteps(
                                    graph,
                                    target,
                                    "RACDBInstance");
                            postDatapatchSteps.addAll(steps);
                        }
                    }
                }
            }
        } catch (OPatchAutoException e) {
            // Planning failed before preOperation, so no tracking or postOperation runs for this
            // return.
            _logger.info(e.getMessage());
            result = new PatchActionResult(e);
            return result;
        }
        // True when at least one list has a step. preOperation, session tracking and postOperation
        // all run only in that case.
        boolean stepsGenerated = false;
        if ((preDatapatchSteps != null && !preDatapatchSteps.isEmpty())
                || (datapatchSteps != null && !datapatchSteps.isEmpty())
                || (postDatapatchSteps != null && !postDatapatchSteps.isEmpty())) {
            stepsGenerated = true;
        }

        try {
            // execute pre-datapatch steps
            if (stepsGenerated) {
                // preOperation and startPatchAction are paired with postOperation and
                // endPatchAction in the finally block, which run even when a step throws.
                preOperation(target);
                TrackOOPSessions.startPatchAction(target.getHome().getLocation(), this.getClass().getName());
            }
            // result still holds the empty default here, so datapatch runs after a skipped pre
            // stage only if that default is not a failure.
            if ((preDatapatchSteps != null)
                    && (!preDatapatchSteps.isEmpty())) {
                result = executeSteps(preDatapatchSteps, target);
            }
            // execute datapatch steps in parallel
            if ((datapatchSteps != null)
                    && (!datapatchSteps.isEmpty())
                    && (!result.isFailure())) {
                // Datapatch steps run in parallel and only if the pre-datapatch stage did not
                // fail.
                result = executeStepsInParallel(datapatchSteps, target);
				// A datapatch failure is reported to the user as a warning, naming the rolled-back
				// or applied session. The result is then reset to success, so the post-datapatch
				// steps still run.
				if (result.isFailure()) {
					String session = getPatchSession().isRollback()? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value"); 
				    Reporting.report(getLocalizedString("SQLAction.sql.patch.warning", result.getDetails(), session));
				    result = new PatchActionResult(PatchActionStatus.success);
				}
            }
            // execute post-datapatch steps
            if ((postDatapatchSteps != null)
                    && (!postDatapatchSteps.isEmpty())
                    && (!result.isFailure())) {
                // Post-datapatch steps run only when no earlier stage left a failed result.
                result = executeSteps(postDatapatchSteps, target);
            }
        } catch (OPatchAutoException e) {
            _logger.info(e.getMessage());
            // An exception from any stage replaces the result with a failure built from that
            // exception.
            result = new PatchActionResult(e);
        } finally {
            // A postOperation failure overwrites the result, even after success. endPatchAction
            // then records success or failure from that final result.
            if (stepsGenerated) {
                try{
                    postOperation(target);
                }catch(OPatchAutoException e){
                    _logger.info(e.getMessage());
                    result = new PatchActionResult(e);
                }
                TrackOOPSessions.endPatchAction(target.getHome().getLocation(), this.getClass().getName(), !result.isFailure());
            }
        }

        return result;
    }

    /**
     * Find the sidb instances that runs from this RAC oracle home.
     * For the available SIDB instances, add datapatch steps for them.
     * @param target
     * @param commandType
     * @param actsOnClone
     * @return steps list to execute
     */
    private List<ExecutionStep> generateStepsForSIDatabase(PatchTarget target, String commandType, boolean actsOnClone) {
        // Holds every SIDB sqlpatch step the graph yields; only the entries matched to running
        // instances below are returned.
        List<ExecutionStep> sidbSteps = new ArrayList<ExecutionStep>();
        // The returned list; it stays empty when no available SIDB in this home matches a step.
        List<ExecutionStep> sidbRunning = new ArrayList<ExecutionStep>();

        // Planning errors are logged and not rethrown, so callers get the steps collected so far,
        // possibly none.
        try {
            // Takes the graph from the PatchPlanner singleton, the same source execute uses.
            ConfigGraph graph = PatchPlanner.getInstance()
                    .getConfigGraph();
            // get a list of steps applicable for SIDB instance for the sqlPatch command
            sidbSteps.addAll(getSQLpatchCommandExecutionSteps(graph, target, commandType,
                    "SIDatabase", actsOnClone));
            // Every SIDatabase target in the graph is checked, but only those in the target's home
            // are kept.
            List<SIDatabase> sidbs = graph.getTargets(SIDatabase.class);
            // for each sidb, find out if it is available
            for (SIDatabase sidb : sidbs) {
                // Paths are compared with compareFilePath, not plain string equality.
                if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(), target.getHome(true)
                        .getLocation())) {
                    // The comparison is case-sensitive: only the exact value "yes" counts as
                    // available; other instances are logged and skipped.
                    if (sidb.getAvailability().equals("yes")) {
                        // A step is tied to an instance by text in its commands. Instance orcl1
                        // gives the reference "ORACLE_SID=orcl1", and any step with a command
                        // containing that text by substring is kept.
                        for (ExecutionStep step : sidbSteps) {
                            for (ExecutionStep.Command cmd : step.getCommand()) {
                                String command = cmd.getValue();
                                String reference = "ORACLE_SID=" + sidb.getInstanceName();
                                if (command.contains(reference)) {
                                    // we found the sidb, so add it to the return list
                                    sidbRunning.add(step);
                                    // Leaves only the command loop, so a step is added at most
                                    // once per instance, and the next step is then checked.
                                    break;
                                }
                            }
                        }
                    } else {
                        // Inactive instances produce no steps, so datapatch does not run against
                        // them.
                        _logger.info("[Warning] Skipping steps for inactive database instance " + sidb.getInstanceName());
                    }
                }
            }
        } catch (OPatchAutoException e) {
            // The error is logged only; the loop stops and the list built so far is returned.
            _logger.info(e.getMessage());
        }

        return sidbRunning;
    }

    /**
     * Builds the same ordered sequence as execute into one flat list, without running it. Unlike
     * execute, it does no OOP SQL-patch gating, no last-node filtering and adds no SIDB steps.
     * Planning errors propagate to the caller.
     */
    public List<ExecutionStep> generateSteps(PatchTarget target) throws OPatchAutoException {
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // For versions before 12, an empty list is returned.
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        // Redo apply start comes first, as in execute.
        if(isTwelveVersion){
            steps = getStartRedoApplyCommandExecutionSteps(graph, target, null,
                                                                   "RACDatabase");
            generatedSteps.addAll(steps);
        }

        // Clone flag passed to every sqlpatch generator below.
        boolean actsOnClone = target.isUsingHomeClone();

        if (isTwelveVersion) {
            // Upgrade mode adds the disable, stop, upgrade-startup and PDB steps before the apply
            // or rollback steps, and their mirror steps after.
            boolean isSQLPatchInUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
            if (isSQLPatchInUpgradeMode) {
                steps = getSQLpatchCommandExecutionSteps(graph, target,
                                                              DBCommandActionType.SqlPatchDisableCluster.toString(),
                                                              "RACDatabase",
                                                              "SQL-Disable-Cluster-Step-Title", actsOnClone);
                generatedSteps.addAll(steps);

                // Home stop depends on the disable-cluster steps, as in execute.
                if (isSQLUpgrdeModeCommandRequired(steps)) {
                    steps = getStopStartOracleHomeCommandExecutionSteps(
                                                                             graph, target,
                                                                             DBCommandActionType.stopOnAllHost.toString(),
                                                                             "rac", ServiceStatus.DOWN,
                                                                             "OracleHome",
                                                                             "Stop-Home-Title", "Stop-Home-Message");
                    generatedSteps.addAll(steps);
                }


                steps = getSQLpatchCommandExecutionSteps(graph, target,
                                                              DBCommandActionType.SqlPatchStartupUpgradeMode.toString(),
                                                              "RACDatabase",
                                                              "SQL-Startup-Upgrade-Mode-Step-Title", actsOnClone);
                generatedSteps.addAll(steps);
                // PDB upgrade-state steps need both a missing PDB service and startup steps that
                // require an upgrade-mode command.
                if (! DBPatchingUtil.isServiceConfiguredForPDB(
                        target.getHome(true).getLocation(), target.getHost().getHost())
                    && isSQLUpgrdeModeCommandRequired(steps)) {
                    steps =
                    getUpgradePDBStateCommandExecutionSteps(graph, target, "RACDBInstance");
                    generatedSteps.addAll(steps);
                }
            }
            // Rollback in OOP switch sessions puts RAC switchback steps ahead of the rollback
            // steps; no SIDB switchback is added here.
            if (getPatchSession().isRollback()) {
            	if(DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())){                		
                    steps =
                    getSQLpatchCommandExecutionSteps(graph, target,
                                                            DBCommandActionType.SqlPatchSwitchback.toString(),
                                                            "RACDatabase", actsOnClone);
                    generatedSteps.addAll(steps);

            		}               
                steps =
                getSQLpatchCommandExecutionSteps(graph, target,
                                                        DBCommandActionType.SqlPatchRollback.toString(),
                                                        "RACDatabase", actsOnClone);
                
                generatedSteps.addAll(steps);
            } else {
                // Apply steps are added unfiltered, with no OOP or last-node selection.
                steps =
                getSQLpatchCommandExecutionSteps(graph, target,
                                                        DBCommandActionType.SqlPatchApply.toString(),
                                                        "RACDatabase", actsOnClone);

                generatedSteps.addAll(steps);
            }
            // Closing steps mirror the opening ones: enable the cluster, then restart the home and
            // PDBs when needed.
            if (isSQLPatchInUpgradeMode) {
                steps =
                getSQLpatchCommandExecutionSteps(graph, target,
                                                        DBCommandActionType.SqlPatchEnableCluster.toString(),
                                                        "RACDatabase",
                                                        "SQL-Startup-Enable-Cluster-Step-Title", actsOnClone);
                generatedSteps.addAll(steps);
                if (isSQLUpgrdeModeCommandRequired(steps)) {
                    //Oracle Home Restart Task
                    steps = getStopStartOracleHomeCommandExecutionSteps(
                                                                             graph, target,
                                                                             DBCommandActionType.startOnAllHost.toString(),
                                                                             "rac", ServiceStatus.UP,
                                                                             "OracleHome",
                                                                             "Start-Home-Title", "Start-Home-Message");
                    generatedSteps.addAll(steps);
                    if (! DBPatchingUtil.isServiceConfiguredForPDB(
                            target.getHome(true).getLocation(), target.getHost().getHost())) {
                        steps =
                        getStartPDBStateCommandExecutionSteps(graph, target, "RACDBInstance");
                        generatedSteps.addAll(steps);
                    }
                }
            }
        }
        // Returns the combined list in execution order; it is empty when no generator produced
        // steps.
        return generatedSteps;
    }
    
    /**
     * Returns a new set on each call naming the RAC and SIDB product types. SIDB targets still
     * reach this action, but isActionRequired turns them away when the SIDB option is set.
     */
    public Set<String> getSupportedProductTypes() {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }
}
