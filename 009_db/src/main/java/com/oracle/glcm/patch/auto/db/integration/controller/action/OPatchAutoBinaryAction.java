/*
 * Runs the binary step of database patching for each target, in two passes: under the init goal it
 * runs the binary analysis, and under the binary_patching goal it runs the apply or rollback.
 * generateSteps asks BinaryPatchCommand for the commands and records, per target, the session
 * result file those commands write. executeSteps runs the commands as the home owner, deserializes
 * that file into SessionResults, and turns it into a PatchActionResult carrying
 * BinaryActionResultData and summary lines. postExecute passes that data on to the session info
 * store, the patch ID processor and the summary creator. State moves between the two passes
 * through the SessionData singleton (analyzed patch list, per-host lspatches output), and to
 * remote executors through container parameters that prepareRemoteActionExecutionHost packs and
 * setupRemoteActionExecutionEnvironment unpacks.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.CommandExecutionThread;
import com.oracle.glcm.patch.auto.db.integration.controller.ExecutionCommand;
import com.oracle.glcm.patch.auto.db.integration.controller.ParallelExecution;
import com.oracle.glcm.patch.auto.db.integration.model.action.BinaryActionResultData;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.Host;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionResults;

public class OPatchAutoBinaryAction extends DBCommonPatchAction {
    /**
     * Container parameter keys under which the per-target result file maps travel to a remote
     * executor; setupRemoteActionExecutionEnvironment reads them back under the same keys, so both
     * sides must keep these strings equal.
     */
    private static final String APPLY_ROLLBACK_SESSION_RESULT_FILE = "APPLY_ROLLBACK_SESSION_RESULT_FILE";
    private static final String ANALYZED_SESSION_RESULT_FILE = "ANALYZED_SESSION_RESULT_FILE";
    /**
     * Pieces of the remote command home/OPatch/opatch lspatches -oh home that executeSteps builds
     * for each other node after a successful RAC or CRS analysis.
     */
    private static final String LSPATCHES = "lspatches";
    private static final String OPATCH = "opatch";
    private static final String SSH = "ssh";
    private static final String OPATCH_FOLDER = "OPatch";
    /**
     * A status string followed by summary text, appended by createSummary and handed to the result
     * as details; retrieveSummaryDetails relies on the first entry being the status string.
     */
    private List<String> executionSummary = null;
    private BinaryPatchCommand binaryCommand = null;
    /**
     * Maps a target to the result file path of the command generated in the current goal;
     * generateSteps fills it and executeSteps reads it after each command for the same target.
     * clone hands this same map to copies, so every copy sees the entries any of them adds.
     */
    private Map<PatchTarget, String> sessionResultFileList = new ConcurrentHashMap<PatchTarget, String>();
    /**
     * Maps a target to the result file of its init-pass analysis; entries are added only in
     * binary_patching, so that a successful apply or rollback can delete the leftover analysis
     * file.
     */
    private Map<PatchTarget, String> analyzedResultFileList = new ConcurrentHashMap<PatchTarget, String>();
    /**
     * The home's owner:group, cached by preOperation before it changes the home's ownership and
     * used by postOperation to restore it; it is null until preOperation has made a change.
     */
    private String homeAttributes = null;
    /**
     * OOP flag received from the container in setupRemoteActionExecutionEnvironment;
     * fillAdditionalPatchDetails keeps it in action sessions and recomputes it from the options
     * otherwise.
     */
    private boolean oopPatchingSession;

    /**
     * Registers the action for the init goal (binary analysis) and the binary_patching goal (apply
     * or rollback); most methods below branch on getCurrentGoal between these two.
     */
    public OPatchAutoBinaryAction() {
        super(InitPhase.Goal.init, OfflinePhase.Goal.binary_patching);
        this.binaryCommand = new BinaryPatchCommand();
    }

    /**
     * Product types this action is offered for: single-instance HA, single-instance database, RAC
     * and CRS.
     */
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    /**
     * Starts from the parent's answer and can only turn it to false. Each case returns false: an
     * OOP rollback with no patch location or ID in either goal; any OOP rollback in
     * binary_patching; a rollback by patch ID in an OOP switchback session; an enabled
     * switch-clone option; a non-first node of a shared home in an OOP session; and a deploy-init
     * session marked to be skipped for the current goal.
     */
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        OPatchAutoOptions options = getPatchSession().getOptions();
        boolean isRollbackPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
        String patchInformation = null;
        if (isRollbackPatchID) {
            patchInformation = getPatchSession().getPatchId();
        } else {
            // patch location provided by the user.
            patchInformation = DBPatchingHelper.getPatchLocation(getPatchSession());
        }
        // If it is OOP rollback there is no need to generate commands at init phase and on same node of binary
        if (DBPatchingHelper.isOOPPatchingSession(options) && getPatchSession().isRollback() && StringUtil.isNullOrEmpty(patchInformation)) {
            return false;
        } else if (isRollbackPatchID) {
            if (DBPatchingHelper.isOOPSwitchbackSession(options)) {
                return false;
            }
        }

        // If it is OOP rollback we don't need to generate commands at binary phase
        if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching) && DBPatchingHelper.isOOPPatchingSession(options) && getPatchSession().isRollback()) {
            return false;
        }

        // if switchclone is specified, then skip binary patching/rollback
        boolean isOOPApplySwitch = false;
        // A missing or unreadable switch-clone option counts as switched off, so the check does
        // not fail the action.
        try {
            isOOPApplySwitch = options.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled();
        } catch (OPatchAutoException e) {
            isOOPApplySwitch = false;
        }
        if (isOOPApplySwitch) {
            isActionRequired = false;
        } else if (DBPatchingHelper.isOOPPatchingSession(options) && patchTarget.getHome().isSharedHome()) {

            // On a shared home in an OOP session the work is done once, on the node that
            // OOPSessionInfoHandler reports as first; every other node is skipped.
            boolean isFirstNode = OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget);
            if (!isFirstNode) {
                isActionRequired = false;
            }
        }
        // skip if the deploy init session is to be skipped
        if (isActionRequired && DBPatchingHelper.skipDeployInitSession(options, getPatchSession().getCurrentGoal())) {
            isActionRequired = false;
        }
        return isActionRequired;
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    /**
     * In generate-step-command mode this only fills the placeholder and lets the parent handle the
     * steps. Otherwise every command of every step runs in order, and the first non-zero return
     * code ends the loop with a failure result that holds an error summary. After a successful run
     * the method records follow-up data: under init, the analyzed patch list and, for RAC and CRS,
     * each remote node's lspatches output; under binary_patching, the mode_info entries.
     */
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        // unload the AIX shared libraries before the binary patching
        prepareHomeForPatching(patchTarget);

        // Makes the tracking session file reachable through the SessionData singleton before any
        // command runs.
        if (getPatchSession().getPatchTracking() != null) {
            File sessionFile = getPatchSession().getPatchTracking().getSessionFile();
            _logger.info("Saving session xml path to session data " + sessionFile);
            SessionData.getInstance().setSessionFile(sessionFile);
        }

        String type = !patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
            && !patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()) ? patchTarget.getType() : DBProductTypes.PRODUCT_TYPE_RAC
            .getValue();

        type = type.toUpperCase();

        // In generate-step-command mode the commands are only produced by the parent class and not
        // run here; they carry the patch location, as a run puts it in (executeCommand).
        if (DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
            // getPatchInformation skips directory creation and the location update in this mode,
            // so this is only the user's patch location or the rollback patch ID.
            String patchInformation = getPatchInformation(executionSteps, patchTarget);
            for (ExecutionStep executionStep : executionSteps) {
                for (ExecutionStep.Command cmd : executionStep.getCommand()) {
                    cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), patchInformation));
                }
            }
            return super.executeSteps(executionSteps, patchTarget);
        } else {
            PatchActionResult patchActionResult = new PatchActionResult();

            // Both keep the last command's values after the loop; the summary and result data
            // below depend on them.
            int returnCode = 0;
            String errorMsg = "";
            // Obtain the patch location or patch ID to be used in the commands
            String patchInformation = getPatchInformation(executionSteps, patchTarget);

            SessionResults results = null;

            // The logged duration covers the command runs and all of the follow-up work below, and
            // it is written only when INFO is loggable.
            long startTime = System.currentTimeMillis();
            for (ExecutionStep executionStep : executionSteps) {
                List<ExecutionStep.Command> commands = executionStep.getCommand();
                for (ExecutionStep.Command cmd : commands) {
                    // Fills the placeholder in cmd and runs it as the owner of the home; see
                    // executeCommand.
                    GISystemCall.ExecReturn ret = executeCommand(patchTarget, patchInformation, cmd);

                    returnCode = ret.getReturnCode();
                    errorMsg = ret.getErrorMessage();
                    _logger.info("Opatchcore binary return code=" + returnCode);
                    _logger.info("Opatchcore binary output=" + ret.getNormalMessage());
                    _logger.info("Opatchcore binary error message=" + errorMsg);
                    // The command wrote its outcome to the file that generateSteps chose for this
                    // target. readResult returns null when that file cannot be read, and the code
                    // below then falls back to the command's own output.
                    String sessionFile = this.sessionResultFileList.get(patchTarget);
                    results = readResult(sessionFile);

                    // store missed rollback patch ids in the session data
                    if (results != null) {
                        _logger.info("Getting auto rollback IDs from the results object\n");
                        // The auto-rollback patch list from the latest command's results is handed
                        // to SessionData after each command.
                        ArrayList<String> autoList = results.getAutoRollbackPaches();
                        _logger.info("Size : " + autoList.size() + "\n" + autoList.toString());
                        SessionData.getInstance().setAutoRollbackPatchIDs(autoList);
                    }

                    // Analysis never fails the action. A non-zero code only marks the session XML
                    // for deletion, and the loop goes on to the next command instead of returning.
                    if (getPatchSession().isAnalyze()) {
                        if (returnCode != 0) {
                            SessionData.getInstance().setDeleteSessionXML(true);
                            _logger.info("Session failed in analyze : true");
                        }
                        // Set the analyze result as success irrespective of
                        // result status
                        patchActionResult = new PatchActionResult(PatchActionStatus.success);
                        continue;
                    }

                    StringBuilder builder = new StringBuilder();
                    if (returnCode == 0) {
                        patchActionResult = new PatchActionResult(PatchActionStatus.success);

                        // The analysis file is no longer needed after a successful apply or
                        // rollback. This map has entries only in binary_patching, and it is null
                        // on a remote executor when no map was sent, which the null check covers.
                        if (analyzedResultFileList != null && !analyzedResultFileList.isEmpty()) {
                            String analyzedResultFile = analyzedResultFileList.get(patchTarget);
                            _logger.info("Analyze file to be deleted::" + analyzedResultFile);
                            if (!StringUtil.isNullOrEmpty(analyzedResultFile)) {
                                new File(analyzedResultFile).delete();
                            }
                        }
                    } else {
                        // Failure returns at once, skipping the remaining commands and all
                        // follow-up work, with one detail holding the error summary. postExecute
                        // returns early on failure, so this detail is never parsed as a status
                        // line.
                        patchActionResult = new PatchActionResult(PatchActionStatus.failure);

                        // In Init phase during failure in binary analyze
                        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                            SessionData.getInstance().setDeleteSessionXML(true);
                            _logger.info("Session failed in binary analyze : true");
                        }
                        // Without a readable result file, the command's standard output goes into
                        // the summary; otherwise the failure summary from SessionResults is used.
                        if (results == null) {
                            builder = generateErrorSummary(patchTarget, executionStep, cmd.getValue(), ret.getNormalMessage(), ret.getErrorMessage());
                        } else {
                            builder = generateErrorSummary(patchTarget, executionStep, cmd.getValue(), results.collectFailSummary(), ret.getErrorMessage());
                        }
                        List<String> details = new ArrayList<String>();
                        details.add(builder.toString());
                        patchActionResult.setDetails(details);

                        return patchActionResult;
                    }
                }
            }
            // Store the details of a successful command execution
            if (patchActionResult.isSuccess() && results != null && getCurrentGoal().equals(InitPhase.Goal.init)) {
                ArrayList<OPatchPatchInfo> patchSuccessList = results.collectSuccessfulPatchList();
                for (OPatchPatchInfo info : patchSuccessList) {
                    // a patch rolled back by id: what it says of itself is in its copy in the home's inventory
                    if (StringUtil.isNullOrEmpty(info.getPatchLocation())) {
                        // Reads the metadata from home/inventory/oneoffs/patchID, for example
                        // home/inventory/oneoffs/30000 for patch 30000.
                        SessionResults.readPatchMetadata(info, new File(patchTarget.getHome(true).getLocation(),
                                "inventory/oneoffs/" + info.getPatchID()).getPath());
                    }
                }
                SessionData.getInstance().addToAnalyzedResultsMap(patchTarget.getHome(true).getLocation(), patchSuccessList);

                // Update the patch info list to patch storage cache if OOP pathcing session
                DBPatchingHelper.updateOOPIncomingPatches(getPatchSession().getOptions(), patchTarget.getHome(true).getLocation(), patchSuccessList);
            }

            // Owner used for the remote commands and mode_info cleanup: the owner of
            // home/oraInst.loc, or the user running this process for a static configuration.
            String ohOwner = null;
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            } else {
                ohOwner = System.getProperty("user.name");
            }

            // For RAC and CRS after a successful init run, lspatches runs on the other nodes, so
            // that binary_patching can later tell which node is the last one for each patch.
            if ((patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
                || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
                || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue()) 
                || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
                && patchActionResult.isSuccess() 
                && getCurrentGoal().equals(InitPhase.Goal.init)) {
                
                // Maps a host name to the comma-separated patch IDs that extractPatchIDs takes
                // from that host's lspatches output.
                HashMap<String, String> hostPatchData = new HashMap<String, String>();
                ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

                // Prepare some information needed for running lspatches on
                // remote hosts
                Credential cred = null;
                List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
                Set<String> hosts = new HashSet<String>();
                ArrayList<ExecutionCommand> commandList = new ArrayList<ExecutionCommand>();
                String home = patchTarget.getHome(true).getLocation();
                File oraInstLocFile = new File(home, "oraInst.loc");
                String invPtrLoc = null;
                if (oraInstLocFile.exists()) {
                    invPtrLoc = home + File.separator + "oraInst.loc";
                }

                // Prepare remote commands
                if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                    List<Host> hostList = configGraph.getTargets(Host.class);
                    for (Host host : hostList) {
                        if (DBPatchingHelper.isRemoteHost(host)) {
                            String hostname = host.getHostName();
                            // Form the ssh command for remote lspatches
                            // and add them to a list
                            StringBuilder remoteCommand = new StringBuilder();
                            // Example: with owner grid, host node2, home /u01/gi and / as
                            // separator, the command is ssh grid@node2 "/u01/gi/OPatch/opatch
                            // lspatches -oh /u01/gi".
                            remoteCommand.append("ssh " + ohOwner + "@" + hostname + " \"");
                            remoteCommand.append(home);
                            remoteCommand.append(File.separator + OPATCH_FOLDER + File.separator + OPATCH + " " + LSPATCHES);
                            remoteCommand.append(" -oh ").append(home);
                            remoteCommand.append("\"");
                            _logger.info("remote command: " + remoteCommand.toString());

                            ExecutionCommand ec = new ExecutionCommand(hostname, remoteCommand.toString());
                            commandList.add(ec);
                        }
                    }
                } else {
                    for (RACDatabase racDB : racDBs) {
                        _logger.info("racDB.getOracleHome(): " + racDB.getOracleHome());
                        _logger.info("racDB.getDatabaseName(): " + racDB.getDatabaseName());

                        if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                            List<RACDBInstance> instances = racDB.getDbInstances();
                            for (RACDBInstance inst : instances) {
                                String hostname = inst.getHost().getHostName();
                                // The hosts set stops the same node from being queued twice when
                                // several databases or instances run on it.
                                if (!patchTarget.getHost().getHost().equals(hostname) && !hosts.contains(hostname)) {
                                    // Form the ssh command for remote lspatches
                                    // and add them to a list
                                    StringBuilder remoteCommand = new StringBuilder();
                                    remoteCommand.append("ssh " + ohOwner + "@" + hostname + " \"");
                                    remoteCommand.append(home);
                                    remoteCommand.append(File.separator + OPATCH_FOLDER + File.separator + OPATCH + " " + LSPATCHES);
                                    remoteCommand.append(" -oh ").append(home);
                                    remoteCommand.append("\"");
                                    _logger.info("remote command: " + remoteCommand.toString());

                                    ExecutionCommand ec = new ExecutionCommand(hostname, remoteCommand.toString());
                                    commandList.add(ec);
                                    hosts.add(hostname);
                                }
                            }
                        }
                    }
                }
                // Runs all queued commands in parallel as ohOwner, then collects each thread's
                // exit code and output.
                ParallelExecution pe = new ParallelExecution(commandList, ohOwner);
                pe.execute();
                for (CommandExecutionThread cet : pe.getResults()) {

                    GISystemCall.ExecReturn er = cet.er;
                    int exit_code = er.getReturnCode();
                    _logger.info("Lspatches exit code is " + exit_code);

                    // A failed lspatches is only logged. That host gets no entry in the map, and
                    // the action does not fail.
                    if (exit_code == 0) {
                        String patchList = extractPatchIDs(cet.er.getNormalMessage().trim());
                        _logger.info("PatchList on home " + home + " of host " + cet.host + " : " + patchList);

                        hostPatchData.put(cet.host, patchList);
                    } else {
                        _logger.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n" + er.getNormalMessage() + "\nERROR:\n" + er.getErrorMessage());
                    }
                }
                
                // Stored under the home path; binary_patching reads it back through
                // getHostPatchDataMap(home) when deciding the last node.
                SessionData.getInstance().addToHomePatchDataMap(patchTarget.getHome(true).getLocation(), hostPatchData);

            }
            
            PatchPlanner.getInstance().getPrimaryPatchVersion();
            // In binary_patching of a non-OOP session, each analyzed patch gets a mode_info line
            // such as "30000 : APPLY ROLLING" or "30000 : ROLLBACK NONROLLING". On nodes that are
            // not the last for a patch, the lines are appended to mode_info; on the last node they
            // go to cleanRemoteNodePatchEntries instead. Any exception is logged and leaves the
            // result unchanged.
            if (patchActionResult.isSuccess() && getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)
                    && !DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())) {
                try {
                    _logger.info("Handling the mode_info file across all nodes ...");
                    String home = patchTarget.getHome(true).getLocation();
                    // Depends on the list stored for this home by the init pass above; when there
                    // is none, no mode_info work is done.
                    ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
                    List<String> lastNodeEntries = new ArrayList<String>();
                    StringBuffer entries = new StringBuffer();
                    if (patchList != null && !patchList.isEmpty()) {
                        for (OPatchPatchInfo individualPatchInfo : patchList) {
                            String patchID = individualPatchInfo.getPatchID();
                            StringBuffer line = new StringBuffer();
                            line.append(patchID).append(" : ");
                            if (getPatchSession().isRollback()) {
                                line.append("ROLLBACK ");
                            } else {
                                line.append("APPLY ");
                            }
                            if (DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())) {
                                line.append("NONROLLING");
                            } else {
                                line.append("ROLLING");
                            }
                            // The last node is decided from the home, the patch ID, the per-host
                            // lspatches data gathered in init, and whether this is a rollback.
                            boolean lastNode = DBPatchingHelper.identifyNodeOfPatching(home, patchID, SessionData.getInstance().getHostPatchDataMap(home),
                                    getPatchSession().isRollback()) == DBPatchingHelper.NodeOfPatching.LAST;
                            if (!lastNode) {
                                _logger.info("This is not the last node, adding entry to the mode_info.");
                                entries.append(line.append(System.lineSeparator()));
                            } else {
                                _logger.info("This is the last node of binary patching.");
                                lastNodeEntries.add(line.toString());
                            }
                        }
                        // editModeInfo is called once, with the lines of all non-last patches
                        // joined by line separators.
                        if (!StringUtil.isNullOrEmpty(entries.toString(), true)) {
                            DBPatchingUtil.editModeInfo(home, entries.toString());
                        }
                        if (!lastNodeEntries.isEmpty()) {
                            _logger.info("This is the last node for some patches, entries will be deleted from the mode_info files.");
                            DBPatchingUtil.cleanRemoteNodePatchEntries(home, ohOwner, lastNodeEntries);
                        }
                    }
                } catch (Exception e) {
                    _logger.info("Unable to edit mode info : " + e.getMessage());
                }
            }
            long endTime = System.currentTimeMillis();
            if (_logger.isLoggable(Level.INFO)) {
                long duration = endTime - startTime;
                _logger.info("Time taken for execution of steps opatchauto binary step :: "
                    + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds"));
            }

            // Result data is attached only when the result file was read and the last return code
            // is 0. In analysis, a non-zero code leaves the action successful but without result
            // data.
            if (results != null) {
                _logger.info(results.collectSessionSummary());
                if (returnCode == 0) {
                    BinaryActionResultData resultData = new BinaryActionResultData();
                    fillAdditionalPatchDetails(patchTarget, results, patchInformation, resultData);
                    patchActionResult.setResultData(resultData);
                }
            }
            // A summary is built when there is parsed output or an error message to report;
            // executionSummary then becomes the details that retrieveSummaryDetails parses.
            if ((results != null || !StringUtil.isNullOrEmpty(errorMsg))) {
                createSummary(returnCode, results, errorMsg);
            }
            if (executionSummary != null && !executionSummary.isEmpty()) {
                patchActionResult.setDetails(executionSummary);
            }
            return patchActionResult;
        }
    }

    /**
     * Extract patch IDs from lspatches output
     * 
     * @param output
     *            String
     * @return patchIDList String
     */
    private String extractPatchIDs(String output) {
        // Keeps the text before the first ';' on each line that starts with a digit. Example:
        // "30000;Database RU\n30100;OJVM\nOPatch succeeded." gives "30000,30100". Output with no
        // such line gives null, as does null or empty output.
        String patchIDList = null;
        if (output != null && !output.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            String[] lines = output.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                // The ';' test comes first, so an empty line, which has no ';', never reaches
                // charAt(0).
                if (lines[i].indexOf(";") != -1 && Character.isDigit(lines[i].charAt(0))) {
                    sb.append(lines[i].substring(0, lines[i].indexOf(";"))).append(",");
                }
            }
            // Drops the trailing comma; when no line matched, sb is empty and the result stays
            // null.
            if (sb.toString().endsWith(",")) {
                patchIDList = sb.toString().substring(0, sb.toString().length() - 1);
            }
            return patchIDList;
        }
        return null;
    }

    // Command to obtain the remote command on crs homes
    private String getRemoteCommand(String homePath) {
        StringBuilder perlPath = new StringBuilder();
        perlPath.append(homePath).append(File.separator).append(ProductDriverConstants.PERL_PATH);

        StringBuilder remoteCommand = new StringBuilder();
        remoteCommand.append(perlPath);
        remoteCommand.append(homePath);
        remoteCommand.append(ProductDriverConstants.OPATCHAUTO_BIN);
        remoteCommand.append("RemoteHostExecutor.pl ");
        remoteCommand.append(" -oh=").append(homePath);
        remoteCommand.append(" -CRS_ACTION=").append(LSPATCHES);
        remoteCommand.append(" -JVM_HANDLER=com/oracle/glcm/patch/auto/db/product/OPatchBinaryUtil ");

        _logger.info("remote command: " + remoteCommand.toString());
        return remoteCommand.toString();
    }

    /**
     * Determine whether the target type is CRS or RAC.
     * 
     * @param patchTarget
     *            the patch target
     * @return true if the target type is CRS or RAC
     */
    private boolean isCrsOrRacTarget(PatchTarget patchTarget) {
        String type = patchTarget.getProductType().getType();
        return type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    }

    /**
     * Runs one binary command on the local node: pre-steps first, then placeholder substitution,
     * then execution as the owner of home/oraInst.loc with OPATCHAUTO_PERL_PATH in the
     * environment. The substituted value is written back into cmd, so anything that reads the step
     * later sees the real location.
     */
    private GISystemCall.ExecReturn executeCommand(PatchTarget patchTarget, String patchInformation, ExecutionStep.Command cmd) throws OPatchAutoException {
        // adjust the oui-patch.xml permissions for 19c patches
        preBinarySteps(patchTarget);
        cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), patchInformation));
        String ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
        _logger.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[] { ohOwner, cmd.getValue() }));
        Map<String, String> envVarList = new HashMap<String, String>();
        // Falls back to the Perl under the target home, that is the home path followed by
        // PERL_RELATIVE_PATH, when no Perl executable path is found.
        String perlPath = DBPatchingUtil.getPerlExecutablePath();
        if (StringUtil.isNullOrEmpty(perlPath)) {
            perlPath = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.PERL_RELATIVE_PATH;
        }
        _logger.info("Updating perl path as " + perlPath);
        envVarList.put("OPATCHAUTO_PERL_PATH", perlPath);
        GISystemCall.ExecReturn ret = DBPatchingHelper.process(cmd.getValue(), ohOwner, patchTarget, getPatchSession().getCredentialManager(), envVarList);
        return ret;
    }

    // to handle pre-steps before binary prepatching
    private void preBinarySteps(PatchTarget patchTarget) {
        // Acts only outside analysis, and only when the first two characters of the primary patch
        // version parse to 19. For example, "19.3.0.0.0" gives 19 and proceeds, while "21.3" gives
        // 21 and does nothing. The central inventory's ContentsXML/oui-patch.xml, if it exists, is
        // then set to mode 664 as root; a failed chmod is only logged as a warning.
        String type = patchTarget.getProductType().getType();
        PatchSession session = getPatchSession();
        OPatchAutoOptions options = session.getOptions();
        if (!getPatchSession().isAnalyze()) {
            String version = PatchPlanner.getInstance().getPrimaryPatchVersion();
            if (!StringUtil.isNullOrEmpty(version) && Integer.parseInt(version.substring(0, 2)) == 19) {
                PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
                String invPtrLoc = env.getInvPtrLocation();
                String ctrInvLoc = env.getCentralInvLoc(invPtrLoc);
                String ouiPatchXmlPath = ctrInvLoc + File.separator + "ContentsXML" + File.separator + "oui-patch.xml";
                File ouiPatchXml = new File(ouiPatchXmlPath);
                if (ouiPatchXml.exists()) {
                    String invLocCommand = "chmod 664 " + ouiPatchXml.getAbsolutePath();
                    byte[] pwd = null;
                    GISystemCall.ExecReturn ret = null;
                    _logger.info("Change the permission of the file " + ouiPatchXmlPath + " to 664");
                    ret = GISystemCall.process(invLocCommand, "root", pwd);
                    if (!ret.isOK()) {
                        _logger.log(Level.WARNING, ret.getErrorMessage());
                    }
                }
            }
        }

    }

    /**
     * Returns the patch ID for a rollback by ID, and the user's patch location otherwise. Outside
     * generate-step-command mode it also creates the needed directories, as the owner or the
     * current user: patch storage with mode 700, home/.opatchauto_storage with 750, and the
     * cfgtoollogs and config directories found through detectOraBaseHome and detectOraBaseConfig
     * with 775. For an apply, it switches to findUpdatedPatchLocation's result when
     * isUpdatedPatchLocationRequired says so.
     */
    private String getPatchInformation(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
        // Obtain patch information
        boolean isRollbackPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
        String patchInformation = null;
        if (isRollbackPatchID) {
            //No need of moving the patches in rollback patching session
            patchInformation = getPatchSession().getPatchId();
        } else {
            // patch location provided by the user.
            patchInformation = DBPatchingHelper.getPatchLocation(getPatchSession());
        }

        if (!DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
            Home home = patchTarget.getHome(true);
            String patchStorageDirectoryPath = DBPatchingUtil.getPatchStorageDirectoryPath(home.getLocation());
            CredentialManager credentialMgr = getPatchSession().getCredentialManager();
            Credential credential = DBPatchingHelper.getOwnerOrCurrentUserCred(patchTarget, credentialMgr);
            DBPatchingHelper.createPatchDirectory(home.getLocation(), patchStorageDirectoryPath, credential, "700");
            String opatchauto_storage = home.getLocation() + File.separator + ".opatchauto_storage";
            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchauto_storage, credential, "750");
            String opatchautoDB = HelperUtility.detectOraBaseHome(home.getLocation()) + DBCommonPatchingConstants.CFGTOOLLOGS + File.separator
                + "opatchautodb";
            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchautoDB, credential, "775");
            String opatchauto = HelperUtility.detectOraBaseHome(home.getLocation()) + DBCommonPatchingConstants.CFGTOOLLOGS + File.separator
                + "opatchauto";
            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchauto, credential, "775");
            String sessioninfo = HelperUtility.detectOraBaseConfig(home.getLocation()) + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
            DBPatchingHelper.createPatchDirectory(home.getLocation(), sessioninfo, credential, "775");
            String dbtmp = HelperUtility.detectOraBaseConfig(home.getLocation()) + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
            DBPatchingHelper.createPatchDirectory(home.getLocation(), dbtmp, credential, "775");
            if (!isRollbackPatchID) {
                if (isUpdatedPatchLocationRequired(executionSteps)) {
                    patchInformation = findUpdatedPatchLocation(executionSteps, patchTarget);
                }
            }
        }
        return patchInformation;
    }

    private void prepareHomeForPatching(PatchTarget target) throws OPatchAutoException {
        // Acts only in binary_patching on AIX. It calls unloadAIXfiles with the current user's
        // password and reports the slibclean command only on success; a false result is not
        // reported and does not stop patching.
        if (getPatchSession().getCurrentGoal().equals(OfflinePhase.Goal.binary_patching) && DBPatchingUtil.isAIXPlatform()) {
            boolean issuccessful = DBPatchingHelper.unloadAIXfiles(target, getPassword(target, System.getProperty("user.name")));
            if (issuccessful) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("BinaryAction.slbin.command.success",
                        new Object[] { "/usr/sbin/slibclean" }));
            }
        }
    }

    private String getSessionString() {
        // Localized verb for the running session, rollback or apply, used in the binary_patching
        // start and failure messages; getCompletedSessionString gives the past-tense form for end
        // messages.
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rollingback.value") : getLocalizedString("applying.value");
        return sessionVal;
    }

    private String getCompletedSessionString() {
        String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");
        return sessionVal;
    }

    /**
     * A shared home in binary_patching may need no steps; then a skip is reported and an empty
     * list is returned without recording any result file. Otherwise init uses the file name built
     * with flag 0x01 and binary_patching the name built with flag 0x00. binary_patching also
     * records the 0x01 name as the analysis file to delete after success. executeSteps later looks
     * up sessionResultFileList by the same target.
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        if (patchTarget.getHome().isSharedHome() && getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
            // Do not generate steps for a shared home that doesn't need the step execution.
            boolean isRequired = isStepExecutionRequiredForSharedHome(patchTarget);
            if (!isRequired) {
                Reporting.report(getLocalizedString("BinaryAction.binary.patching.skipped", patchTarget.getProductType().getType()));
                return executionList;
            }
        }
        String sessionResultFile = null;
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
            sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x01);
        } else {
            sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x00);
            // add analyzed session result file in the map
            String analyzedResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x01);
            this.analyzedResultFileList.put(patchTarget, analyzedResultFile);
        }

        executionList = this.binaryCommand.generateCommand(patchTarget, getCurrentGoal(), getPatchSession(), sessionResultFile);

        // add apply rollback result file in the map
        this.sessionResultFileList.put(patchTarget, sessionResultFile);
        return executionList;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        // Analysis is offered only in the init goal, where the commands produce the analyzed
        // result file.
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
            isAnalyzeSupported = true;
        }
        return isAnalyzeSupported;
    }

    public boolean isLocalParallelExecutionSupported() {
        // We need to preserve the binary sequential as the host commands are
        // remotely executed prior to per node binary and hence the order
        // matters.
        return false;
    }

    public int getOrderingWeight(Goal goal) {
        if (goal.equals(InitPhase.Goal.init)) {
            return 20;
        }
        return 90;
    }

    /**
     * incomplete gives the start message, and success, warning and failure give the end message.
     * In init the analysis wording is used; otherwise the apply or rollback wording comes from
     * getSessionString or getCompletedSessionString. Other statuses go to the parent, and every
     * message passes through addTag.
     */
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        String formatStr = "\n********************\n";
        switch (status) {
        case incomplete:
            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.start.message", patchTarget.toReportingString());
                _logger.info(formatStr + "Begin binary analyze on " + patchTarget.toReportingString() + formatStr);
            } else {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.start.message", getSessionString(), patchTarget.toReportingString());
                _logger.info(formatStr + "Begin binary patch on  " + patchTarget.toReportingString() + formatStr);
            }
            break;
        case failure:
            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.failure.message", patchTarget.toReportingString());
            } else {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.failure.message", getSessionString(), patchTarget.toReportingString());
            }
            break;
        case warning:
            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.warning.message", patchTarget.toReportingString());
                _logger.info(formatStr + "End binary analyze on " + patchTarget.toReportingString() + formatStr);
            } else {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.warning.message", getCompletedSessionString(), patchTarget.toReportingString());
                _logger.info(formatStr + "End binary patch on  " + patchTarget.toReportingString() + formatStr);
            }
            break;
        case success:
            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.success.message", patchTarget.toReportingString());
                _logger.info(formatStr + "End binary analyze on " + patchTarget.toReportingString() + formatStr);
            } else {
                statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.success.message", getCompletedSessionString(), patchTarget.toReportingString());
                _logger.info(formatStr + "End binary patch on  " + patchTarget.toReportingString() + formatStr);
            }
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }

    /**
     * For each target in the container, computes the same result file names that generateSteps
     * would, and attaches them as container parameters, together with the non-rolling switch as
     * the string "true" when it is enabled. Empty maps are not attached, so in init no analyzed
     * map is sent and the receiver gets null for it.
     */
    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException,
        PatchActionException {
        super.prepareRemoteActionExecutionHost(handler, container);

        // prepare session result file list map
        Map<PatchTarget, String> sessionResultFileList = new HashMap<PatchTarget, String>();

        // prepare analyzed result file list map, used during rollback
        Map<PatchTarget, String> analyzedResultFileList = new HashMap<PatchTarget, String>();

        for (PatchTarget patchTarget : container.getPatchTargets()) {
            String sessionResultFile = null;
            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x01);
            } else {
                sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x00);
                // add analyzed session result file in the map
                String analyzedResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte) 0x01);
                analyzedResultFileList.put(patchTarget, analyzedResultFile);
            }

            // add apply rollback result file in the map
            sessionResultFileList.put(patchTarget, sessionResultFile);
        }

        if (!sessionResultFileList.isEmpty()) {
            container.addPatchActionParameter(APPLY_ROLLBACK_SESSION_RESULT_FILE, sessionResultFileList);
        }

        if (!analyzedResultFileList.isEmpty()) {
            container.addPatchActionParameter(ANALYZED_SESSION_RESULT_FILE, analyzedResultFileList);
        }

        try {
            if (getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled()) {
                container.addPatchActionParameter(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue(), Boolean.TRUE.toString());
            }
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
        // Reads back what prepareRemoteActionExecutionHost attached. The result file fields are
        // replaced by the received maps and become null when a map was not sent. A missing OOP
        // flag counts as false, and a non-blank non-rolling value is copied into this session's
        // option.
        super.setupRemoteActionExecutionEnvironment(patchSession, container);

        this.sessionResultFileList = (Map<PatchTarget, String>) container.getPatchActionParameterValue(APPLY_ROLLBACK_SESSION_RESULT_FILE);

        this.analyzedResultFileList = (Map<PatchTarget, String>) container.getPatchActionParameterValue(ANALYZED_SESSION_RESULT_FILE);
        String nonRollingVal = (String) container.getPatchActionParameterValue(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
        Boolean oopPatching = (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.OOP_PATCHING_SESSION.getValue());
        this.oopPatchingSession = oopPatching == null ? false : oopPatching;
        if (!StringUtil.isNullOrEmpty(nonRollingVal, true)) {
            try {
                patchSession.getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).setValue(nonRollingVal);
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            }
        }
    }

    public PatchAction clone() throws CloneNotSupportedException {
        // Copies share the result file maps with this instance, so the entries that one copy's
        // generateSteps adds are visible to executeSteps on any copy.
        PatchAction patchAction = super.clone();
        ((OPatchAutoBinaryAction) patchAction).sessionResultFileList = this.sessionResultFileList;
        ((OPatchAutoBinaryAction) patchAction).analyzedResultFileList = this.analyzedResultFileList;
        ((OPatchAutoBinaryAction) patchAction).oopPatchingSession = this.oopPatchingSession;
        return patchAction;
    }

    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
        // Nothing beyond the parent happens on failure or without patch tracking. Otherwise init
        // records whether the target is skipped, then patch ID details and successful patches are
        // stored, and the summary is stored when isPrintSummary allows it.
        super.postExecute(patchTarget, patchActionResult);

        if (patchActionResult.isFailure()) {
            return;
        }

        if (getPatchSession().getPatchTracking() != null) {
            BinaryActionResultData resultData = (BinaryActionResultData) patchActionResult.getTypedResultData(BinaryActionResultData.class);

            if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                Boolean isSkipped = Boolean.FALSE;
                if (isPatchTargetToBeSkipped(resultData, patchTarget)) {
                    isSkipped = Boolean.TRUE;
                }
                _logger.info("isSkipped: " + isSkipped);
                PatchingSessionInfoStore.getInstance().updatePatchTargetStatus(patchTarget, isSkipped);
            }

            retrieveAdditionalInfo(patchTarget, resultData);
            if (isPrintSummary(patchTarget)) {
                retrieveSummaryDetails(patchTarget, patchActionResult);
            }
        }
    }

    private boolean isPatchTargetToBeSkipped(BinaryActionResultData resultData, PatchTarget patchTarget) {
        // A target is skipped when result data exists but lists no successful patch and its home
        // is not shared. Null result data, as when the result file could not be read, never marks
        // a skip.
        boolean isPatchTargetSkipped = false;
        if (resultData != null && (resultData.getSuccessfulPatchList() == null || resultData.getSuccessfulPatchList().isEmpty())) {
            if (!patchTarget.getHome().isSharedHome()) {
                isPatchTargetSkipped = true;
            }
        }
        return isPatchTargetSkipped;
    }

    private void retrieveSummaryDetails(PatchTarget patchTarget, PatchActionResult patchActionResult) {
        // Expects the layout that createSummary builds: the first entry is a status string, where
        // FAILURE gives status 1 and anything else 0, and the remaining entries are joined without
        // separators. Analysis stores the summary under patching_analyze, and everything else
        // under binary_patching.
        List<String> detailsList = patchActionResult.getDetailsList();
        if (detailsList == null || detailsList.isEmpty()) {
            return;
        }

        DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession().getProductSupportManager().getProductSupport("db"))
            .getDBPatchingSummaryCreator(getPatchSession().getCommand());
        StringBuilder summary = new StringBuilder();

        String statusID = detailsList.get(0);
        int status = 0;

        if (statusID.equals(ExecutionResult.ExecutionStatus.FAILURE.toString())) {
            status = 1;
        }
        // remove(Object) drops the first entry equal to the status string, which is the first
        // entry itself.
        detailsList.remove(statusID);
        // detailsList is List<String>, converted it to appropriate format for
        // BLOB type
        for (String tmp : patchActionResult.getDetailsList()) {
            summary.append(tmp);
        }
        if (getPatchSession().isAnalyze()) {
            summaryCreator.storePatchingSummary(status, SummaryID.patching_analyze, patchTarget, summary.toString());
        } else {
            summaryCreator.storePatchingSummary(status, SummaryID.binary_patching, patchTarget, summary.toString());
        }
    }

    private void retrieveAdditionalInfo(PatchTarget patchTarget, BinaryActionResultData resultData) throws OPatchAutoException {
        // Without result data nothing happens. A rollback by patch ID in init passes the analyzed
        // patch info to PatchIDProcessor, and binary_patching stores the successful patch list.
        if (resultData != null) {
            if (getPatchSession().isRollback() && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())) {
                if (getCurrentGoal().equals(InitPhase.Goal.init)) {
                    retrieveRollbackPatchIDDetails(patchTarget, resultData.getPatchInfoList());
                }
            }
            if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
                retrieveSuccessfulPatchList(patchTarget, resultData);
            }
        }
    }

    private void retrieveRollbackPatchIDDetails(PatchTarget patchTarget, List<OPatchPatchInfo> patchInfoList) throws OPatchAutoException {
        if (patchInfoList != null && patchInfoList.size() > 0) {
            PatchIDProcessor.getInstance().updateAnalyzedPatchDetails(patchTarget, patchInfoList);
        }
    }

    @SuppressWarnings("unused")
    private List<ValidationResult> validatePatchExecutionMode(List<OPatchPatchInfo> patchInfoList) throws OPatchAutoException {
        List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();
        if (patchInfoList != null && !patchInfoList.isEmpty()) {
            PatchingExecutionModeValidator executionModeValidator = new PatchingExecutionModeValidator();
            ValidationParam param = new ValidationParam();
            param.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(), patchInfoList);
            param.set(ValidationParamKey.NONROLLING_OPTION.ordinal(),
                getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled());
            MultipleValidationResult resultList = executionModeValidator.validate(param);
            validationResultList = resultList.getValidationResultList();
        }
        return validationResultList;
    }

    private void retrieveSuccessfulPatchList(PatchTarget patchTarget, BinaryActionResultData resultData) throws OPatchAutoException {
        // Entries are patch IDs for a rollback by ID. Otherwise they are placeholder-based
        // locations from fillSuccessfulPatchDetails, which are turned back into real paths with
        // the stored patch location and matched against the planned patches' locations.
        List<String> successfulPatchList = resultData.getSuccessfulPatchList();
        if (successfulPatchList != null && successfulPatchList.size() > 0) {
            PatchApplicableTarget target = new PatchApplicableTarget();
            target.setHost(patchTarget.getHost().getHost());
            target.setHome(patchTarget.getHome().getLocation());
            target.setTargetType(patchTarget.getType());
            PatchingSessionInfoStore patchInfoStore = PatchingSessionInfoStore.getInstance();
            List<String> patchListToStore = new ArrayList<String>();
            boolean isRollbackUsingID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
            List<GenericPatch> genericPatches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();
            for (String patch : successfulPatchList) {
                _logger.info("Applied Patch: " + patch);
                if (isRollbackUsingID) {
                    patchListToStore.add(patch);
                } else {
                    patch = patch.replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), PatchPlanUtils.removeFileSeperatorAtEnd(patchInfoStore.getPatchLocation()));

                    for (GenericPatch subPatch : genericPatches) {
                        _logger.info("subPatch: " + subPatch.getPatchLocation());
                        if (subPatch.getPatchLocation().equals(patch)) {
                            patchListToStore.add(subPatch.getPatchID());
                        }
                    }
                }
            }
            // Invoked for storing Node patch level for all nodes
            if (DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions()) && !getPatchSession().isRollback()) {
                // Uses resultData's patches inventory, which fillAdditionalPatchDetails sets only
                // for OOP applies.
                OOPPatchLevelUpdater oopPatchLevelUpdater = new OOPPatchLevelUpdater();
                oopPatchLevelUpdater.persistPatchInformation(getPatchSession(), patchTarget, resultData.getPatchesInventory());
            }
        }
    }

    private SessionResults readResult(String sessionResultFile) {
        // Deserializes SessionResults through readExternal. A missing file, an I/O error or a
        // class error is logged as a warning and gives null; a null path is not caught here.
        _logger.info("Reading session result from " + sessionResultFile);
        SessionResults results = null;
        try {
            FileInputStream fsi = new FileInputStream(sessionResultFile);
            ObjectInputStream si = new ObjectInputStream(fsi);

            results = new SessionResults();
            results.readExternal(si);
            si.close();
            fsi.close();
            // Delete the session result file
            deleteSesionFile(sessionResultFile);
        } catch (FileNotFoundException e) {
            _logger.warning(e.getMessage());
        } catch (IOException e) {
            _logger.warning(e.getMessage());
        } catch (ClassNotFoundException e) {
            _logger.warning(e.getMessage());
        }
        return results;
    }

    private void deleteSesionFile(String sessionFilePath) {
        // After a successful read the file is deleted in analysis and in binary_patching, but kept
        // after a plain init run; binary_patching later deletes that init file through
        // analyzedResultFileList.
        if (getPatchSession().isAnalyze()) {
            File sessionFile = new File(sessionFilePath);
            sessionFile.delete();
        } else {
            if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
                File sessionFile = new File(sessionFilePath);
                sessionFile.delete();
            }
        }
    }

    private void createSummary(int returnCode, SessionResults results, String errorMsg) {
        // Appends two entries: SUCCESS or FAILURE, then text. On success the text is the session
        // summary, or the error message when no result was read. On failure it is the error
        // message without results, the session summary in analysis, and the failure summary
        // otherwise.
        boolean createSummary = isCreateSummary();
        if (createSummary) {
            if (executionSummary == null) {
                executionSummary = new ArrayList<String>();
            }
            if (returnCode == 0) {
                executionSummary.add(ExecutionResult.ExecutionStatus.SUCCESS.toString());
                executionSummary.add(results == null ? errorMsg : results.collectSessionSummary());
            } else {
                executionSummary.add(ExecutionResult.ExecutionStatus.FAILURE.toString());
                if (results == null) {
                    executionSummary.add(errorMsg);
                } else {
                    if (getPatchSession().isAnalyze()) {
                        executionSummary.add(results.collectSessionSummary());
                    } else {
                        executionSummary.add(results.collectFailSummary());
                    }
                }
            }
        }
    }

    private boolean isCreateSummary() {
        // True in analysis, and in the init and binary_patching goals.
        boolean createSummary = false;
        if (getPatchSession().isAnalyze()) {
            createSummary = true;
        } else {
            if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching) 
                    || getCurrentGoal().equals(InitPhase.Goal.init)) {
                createSummary = true;
            }
        }
        return createSummary;
    }

    /**
     * Decides whether the patching summary is stored for the target
     * 
     * @param patchTarget
     * @return true if the summary is to be stored
     */
    private boolean isPrintSummary(PatchTarget patchTarget) {
        // By Java precedence the condition reads as binary_patching OR (init AND skipPatchTarget):
        // in init the summary is stored only for targets that the session info store reports as
        // skipped.
        boolean createSummary = false;
        if (getPatchSession().isAnalyze()) {
            createSummary = true;
        } else {
            if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching) || (getCurrentGoal().equals(InitPhase.Goal.init))
                && PatchingSessionInfoStore.getInstance().skipPatchTarget(patchTarget)) {
                createSummary = true;
            }
        }
        return createSummary;
    }

    private void fillAdditionalPatchDetails(PatchTarget patchTarget, SessionResults sessionResult, String patchInformation, BinaryActionResultData resultData)
        throws OPatchAutoException {
        // Analyzed patch info is kept only in init; successful patches are kept in both goals.
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
            fillAnalyzedPatchInfoDetails(sessionResult, resultData);
        }
        
        fillSuccessfulPatchDetails(sessionResult, patchInformation, resultData);

        // In an action session, the flag received in setupRemoteActionExecutionEnvironment is
        // kept; elsewhere it is read from the options. The field keeps the result either way.
        oopPatchingSession = getPatchSession().isActionSession() ? oopPatchingSession : DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());

        // OOP Patching
        if (oopPatchingSession && !getPatchSession().isRollback()) {
            OOPPatchLevelUpdater oopPatchLevelUpdater = new OOPPatchLevelUpdater();
            List<OPatchPatchInfo> patchInfoList = oopPatchLevelUpdater.getPatchList(patchTarget);
            resultData.setPatchesInventory(patchInfoList);
        }
    }

    private void fillAnalyzedPatchInfoDetails(SessionResults sessionResult, BinaryActionResultData resultData) {
        List<OPatchPatchInfo> patchList = sessionResult.getAnalyzedOpatchPatchList();
        if (patchList != null && patchList.size() > 0) {
            resultData.setPatchInfoList(patchList);
        }
    }

    private void fillSuccessfulPatchDetails(SessionResults results, String patchLoc, BinaryActionResultData resultData) {
        // Records patch IDs for a rollback by ID. Otherwise it records each patch location with
        // the user's location replaced by the TEMP_PATCH_LOC placeholder; for example, with
        // location /stage/p1 the entry /stage/p1/30000 becomes the placeholder followed by /30000.
        // The list is set only when it is non-empty.
        ArrayList<PatchResult> patchResultList = results.getSuccessfulPatches();
        if (patchResultList != null && patchResultList.size() > 0) {
            String tempPatchLoc = null;
            _logger.info("Patch Location:" + patchLoc);
            boolean isPatchIDBasedRollback = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
            ArrayList<String> successfulPatches = new ArrayList<String>();
            for (PatchResult result : patchResultList) {
                if (isPatchIDBasedRollback) {
                    successfulPatches.add(result.getPatchID());
                } else {
                    tempPatchLoc = result.getPatchLocn();
                    _logger.info("Applied patch location:" + tempPatchLoc);
                    tempPatchLoc = tempPatchLoc.replaceAll(PatchPlanUtils.removeFileSeperatorAtEnd(patchLoc), DBCommandParameters.TEMP_PATCH_LOC.getValue());
                    successfulPatches.add(tempPatchLoc);
                }
            }
            if (successfulPatches.size() > 0) {
                resultData.setSuccessfulPatchList(successfulPatches);
            }
        }
    }

    /**
     * When ifUpdateHome holds, caches the home's owner:group and changes the home, as root, to the
     * owner and group of its oraInst.loc; postOperation restores the cached pair. If any of the
     * four owner or group lookups is empty, nothing is changed. A failed chown throws an
     * OPatchAutoException naming the home.
     */
    @Override
    protected void preOperation(PatchTarget patchTarget) throws OPatchAutoException {
        PatchSession patchSession = getPatchSession();
        // verify if the ORACLE_HOME needs to be updated
        if (ifUpdateHome(patchTarget.getType(), patchSession.isAnalyze())) {
            String home = patchTarget.getHome().getLocation();
            File sourceFile = new File(home + File.separator + "oraInst.loc");
            File homeLocation = new File(patchTarget.getHome().getLocation());
            String homeOwner = OUIDriver.checkFileOwner(homeLocation);
            String homeGroup = OUIDriver.checkFileGroup(homeLocation);
            String sourceOwner = OUIDriver.checkFileOwner(sourceFile);
            String sourceGroup = OUIDriver.checkFileGroup(sourceFile);

            if (!StringUtil.isNullOrEmpty(homeOwner) && !StringUtil.isNullOrEmpty(homeGroup) && !StringUtil.isNullOrEmpty(sourceOwner)
                && !StringUtil.isNullOrEmpty(sourceGroup)) {
                homeAttributes = homeOwner + ":" + homeGroup;
                String changeOwnerCommand = "chown " + sourceOwner + ":" + sourceGroup + " " + home;
                _logger.info("Cached home attribute " + homeAttributes);
                GISystemCall.ExecReturn ret = DBPatchingHelper.process(changeOwnerCommand, "root", patchTarget, patchSession.getCredentialManager(), null);
                if (!ret.isOK()) {
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72155), new Object[] { home }),
                        new Object[] {});
                }
            }
        }
    }

    /**
     * verify if the ORACLE_HOME needs to be updated, 
     * if yes run, command to restore the cached home owner and group
     */
    @Override
    protected void postOperation(PatchTarget patchTarget) throws OPatchAutoException {
        PatchSession patchSession = getPatchSession();
        // Does nothing when homeAttributes is null, that is when preOperation made no change. A
        // failed restore throws the same exception as preOperation.
        if (ifUpdateHome(patchTarget.getType(), patchSession.isAnalyze()) &&  null != homeAttributes) {
            String home = patchTarget.getHome().getLocation();
            String changeOwnerCommand = "chown " + homeAttributes + " " + home;
            _logger.info("Executing postOperation command " + changeOwnerCommand);
            GISystemCall.ExecReturn ret = DBPatchingHelper.process(changeOwnerCommand, "root", patchTarget, patchSession.getCredentialManager(), null);
            if (!ret.isOK()) {
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72155), new Object[] { home }),
                    new Object[] {});
            }
        }
    }
    
    /**
     * This method would return true if - CAS is enabled and its
     * init patching (not analyze) and given target is CRS or SIHA
     * 
     * @param type
     * @param isAnalyze
     * @return boolean
     */
    private boolean ifUpdateHome(String type, boolean isAnalyze) {
        // Example: with CAS enabled, goal init, no analysis and type CRS, the result is true; the
        // same case in binary_patching, or for a RAC home, gives false.
        if (OPatchAutoBinaryUtil.isCASEnabled() && getCurrentGoal().equals(InitPhase.Goal.init) && !isAnalyze
            && (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))) {
            return true;
        }
        return false;
    }
}
