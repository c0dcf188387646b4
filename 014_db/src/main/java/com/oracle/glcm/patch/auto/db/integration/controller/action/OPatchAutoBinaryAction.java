/*
 * Runs the core patching binary against each database or cluster home during the init goal and the
 * binary_patching goal, then turns its serialized session results into action status, summaries
 * and stored patch state. generateSteps builds the commands and records a session result file per
 * target; executeSteps runs each command, reads that file back and fills BinaryActionResultData;
 * postExecute hands that data to the session info store, the patch-id processor and the summary
 * creator. For remote execution the per-target file maps and the nonrolling flag travel through
 * the executor container, and clone shares the maps with its copies. preOperation and
 * postOperation bracket a home ownership change that postOperation undoes.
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
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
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
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Keeps per-target state between calls: generateSteps must have run for a target on this instance
 * or one of its clones, or the container maps must have been installed by
 * setupRemoteActionExecutionEnvironment, before executeSteps looks up that target's session result
 * file.
 */
public class OPatchAutoBinaryAction extends DBCommonPatchAction {

    /**
     * Container parameter key under which prepareRemoteActionExecutionHost publishes the
     * per-target session result file map and setupRemoteActionExecutionEnvironment reads it back;
     * both sides must use the same key string.
     */
    private static final String APPLY_ROLLBACK_SESSION_RESULT_FILE = "APPLY_ROLLBACK_SESSION_RESULT_FILE";

    /**
     * Container parameter key for the per-target analyzed result file map; the map is only
     * published when it is non-empty, which only happens outside the init goal.
     */
    private static final String ANALYZED_SESSION_RESULT_FILE = "ANALYZED_SESSION_RESULT_FILE";

    /**
     * Entries appended by createSummary in pairs, a status name first and then the summary text;
     * created lazily, handed to the result as its details, and parsed by retrieveSummaryDetails,
     * which expects the status name as the first entry.
     */
    private List<String> executionSummary = null;

    /**
     * Builds the command steps and the session result file names; created once per instance in the
     * constructor.
     */
    private BinaryPatchCommand binaryCommand = null;

    /**
     * Session result file per target, filled by generateSteps (or replaced from the container on a
     * remote host) and read back by executeSteps; a ConcurrentHashMap since
     * isLocalParallelExecutionSupported returns true and clones share this map.
     */
    private Map<PatchTarget, String> sessionResultFileList = new ConcurrentHashMap<PatchTarget, String>();

    /**
     * Result file of the init goal per target, filled only outside the init goal; executeSteps
     * deletes the named file after a zero return code. It can become null after
     * setupRemoteActionExecutionEnvironment when the host published no such map, hence the null
     * check in executeSteps.
     */
    private Map<PatchTarget, String> analyzedResultFileList = new ConcurrentHashMap<PatchTarget, String>();

    /**
     * Home owner:group cached by preOperation before it changes the home ownership and restored by
     * postOperation; while it is null postOperation does nothing.
     */
    private String homeAttributes = null;

    /**
     * OOP flag received from the container on a remote host, false when absent;
     * fillAdditionalPatchDetails keeps it only in an action session and otherwise overwrites it
     * from the session options.
     */
    private boolean oopPatchingSession;

    public OPatchAutoBinaryAction() {
        // Registers the action for both the init goal and the binary_patching goal; most methods
        // below branch on getCurrentGoal to tell the two apart.
        super(InitPhase.Goal.init, OfflinePhase.Goal.binary_patching);

        binaryCommand = new BinaryPatchCommand();
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // Only the four base types are listed; targets whose type is RAC_NONSHARED or RAC_SHARED
        // are folded into RAC inside executeSteps.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    @Override
    public boolean isActionRequired(final PatchTarget patchTarget) throws PatchActionException {
        // The base class decides first; a false from it is final, and every check below can only
        // turn true into false.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        final OPatchAutoOptions options = this.getPatchSession().getOptions();

        // In case of oop patch session rollback need not be done
        // based on patch-id .so the patch location is checked

        boolean isRollbackPatchID =
                DBPatchingHelper.isRollbackUsingPatchId(this.getPatchSession());
        // Patch id when rolling back by id, otherwise the patch location; the same choice
        // getPatchInformation makes, but without creating any directories.
        String patchInformation = null;
        if (isRollbackPatchID) {
            patchInformation = this.getPatchSession().getPatchId();
        } else {
            patchInformation = DBPatchingHelper.getPatchLocation(this.getPatchSession());
        }

        // An OOP rollback with neither a patch id nor a patch location has nothing to act on, so
        // it is skipped in every goal, not only in binary_patching.
        if (DBPatchingHelper.isOOPPatchingSession(options)
                && this.getPatchSession().isRollback() && StringUtil.isNullOrEmpty(patchInformation)) {
            return false;
        }

        // For an OOP rollback session, binary patching is not done in the patching goal

        if (this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)
                && DBPatchingHelper.isOOPPatchingSession(options)
                && this.getPatchSession().isRollback()) {
            return false;
        }

        // Check if current session is CCLONE SESSION . If yes no need for home patching

        boolean isOOPApplySwitch = false;
        // getOption throws when the switch option is not defined, which is treated the same as the
        // switch being off.
        try {
            isOOPApplySwitch =
                    options.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue())
                            .isSwitchEnabled();
        } catch (OPatchAutoException e) {
            isOOPApplySwitch = false;
        }

        // In case of OOP session, if HOME is shared home, for updated nodes no need for patching
        if (isOOPApplySwitch
                || (DBPatchingHelper.isOOPPatchingSession(options)
                        && patchTarget.getHome().isSharedHome() && !OOPSessionInfoHandler
                            .getInstance().isFirstNode(patchTarget))) {
            // Either the switch is on, or this is an OOP session on a shared home and
            // OOPSessionInfoHandler says this target is not the first node, so a shared home is
            // only patched through its first node.
            isActionRequired = false;
        }

        // Not required when the deploy init session is to be skipped
        if (isActionRequired && DBPatchingHelper.skipDeployInitSession(options, this.getPatchSession().getCurrentGoal())) {
            // Uses the goal the session reports as current, and only runs when no earlier check
            // already said false.
            isActionRequired = false;
        }

        return isActionRequired;
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    /**
     * Executes the patching steps {@inheritDoc}
     * 
     */

    @Override
    protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
            PatchTarget patchTarget) throws OPatchAutoException {

        // Runs before the generate-step check, so the AIX library unload in binary_patching still
        // happens when commands are only generated.
        prepareHomeForPatching(patchTarget);

        String type = patchTarget.getType();
        if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
                || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            type = DBProductTypes.PRODUCT_TYPE_RAC.getValue();
        }
        type = type.toUpperCase();

        // When only generating step commands, the base class handles the steps and nothing below
        // runs: no session file is read, no summary is built and no result data is attached.
        if (DBPatchingHelper.isGenerateStepCommand(this.getPatchSession().getOptions())) {
            return super.executeSteps(executionSteps, patchTarget);
        }

        PatchActionResult patchActionResult = new PatchActionResult();

        // returnCode, errorMsg and results are overwritten for each command, so after the loop
        // they describe only the last command that ran.
        int returnCode = 0;
        String errorMsg = "";
        // Besides choosing the patch id or location, this creates the storage, log and config
        // directories, so it must run before the first command.
        String patchInformation = getPatchInformation(executionSteps, patchTarget);
        SessionResults results = null;
        long startTime = System.currentTimeMillis();
        for (ExecutionStep executionStep : executionSteps) {
            List<ExecutionStep.Command> commands = executionStep.getCommand();
            for (ExecutionStep.Command cmd : commands) {
                // Runs the command after substituting the patch information into it; the return
                // holds the exit code, standard output and error text.
                GISystemCall.ExecReturn ret = executeCommand(patchTarget, patchInformation, cmd);
                // get binary call return code
                returnCode = ret.getReturnCode();
                errorMsg = ret.getErrorMessage();
                _logger.info("Opatchcore binary return code=" + returnCode);
                _logger.info("Opatchcore binary output=" + ret.getNormalMessage());
                _logger.info("Opatchcore binary error message=" + errorMsg);
                // read session result from session file location
                String sessionFile = sessionResultFileList.get(patchTarget);
                // The file name comes from generateSteps for this target; readResult returns null
                // when the file is missing or unreadable, and deletes it after a good read in
                // analyze sessions or the binary_patching goal.
                results = readResult(sessionFile);
                // In an analyze session every command counts as success whatever its return code;
                // failures then show up only in the summary built by createSummary.
                if (this.getPatchSession().isAnalyze()) {
                    patchActionResult  = new PatchActionResult(PatchActionStatus.success);
                } else {
                    StringBuilder builder = new StringBuilder();
                    if (returnCode == 0) {
                        patchActionResult = new PatchActionResult(PatchActionStatus.success);
                        // Once a non-init goal succeeds, the result file the init goal left for
                        // this target is deleted; the null check covers a remote host that
                        // received no analyzed map.
                        if(analyzedResultFileList!= null && !analyzedResultFileList.isEmpty()){
                            String analyzedResultFile = analyzedResultFileList
                                    .get(patchTarget);

                            _logger.fine(
                                    "Analyze file to be deleted::" + analyzedResultFile);
                            if (!StringUtil.isNullOrEmpty(analyzedResultFile)) {
                                new File(analyzedResultFile).delete();
                            }
                        }
                    } else {
                        // get the error message
                        patchActionResult = new PatchActionResult(PatchActionStatus.failure);
                        // Without session results the error summary is built from the binary's
                        // standard output; with them, from collectFailSummary. The error text is
                        // passed in both cases.
                        if (results == null) {
                            builder = generateErrorSummary(patchTarget, executionStep,
                                    cmd.getValue(), ret.getNormalMessage(), ret.getErrorMessage());
                        } else {
                            builder =
                                    generateErrorSummary(patchTarget, executionStep, cmd.getValue(),
                                            results.collectFailSummary(), ret.getErrorMessage());
                        }

                        List<String> details = new ArrayList<String>();
                        details.add(builder.toString());
                        patchActionResult.setDetails(details);

                        // The first failing command ends the whole action: remaining commands,
                        // timing, result data and the summary below are skipped, and the details
                        // hold only the error summary.
                        return patchActionResult;
                    }
                }
            }
        }
        // After a successful init goal the successful patch list is stored in SessionData under
        // the home location, so other steps of the session can look up what was reported for that
        // home.
        if (patchActionResult.isSuccess() && results != null
                && this.getCurrentGoal().equals(InitPhase.Goal.init)) {
            ArrayList<OPatchPatchInfo> patchSuccessList = results.collectSuccessfulPatchList();
            SessionData.getInstance().addToAnalyzedResultsMap(patchTarget.getHome(true).getLocation(), patchSuccessList);
        }

        long endTime = System.currentTimeMillis();
        // Duration is only computed when FINEST logging is on; toSeconds truncates, so 125400 ms
        // is logged as 125 seconds.
        if (_logger.isLoggable(Level.FINEST)) {
            long duration = endTime - startTime;
            _logger.finest("Time taken for execution of steps opatchauto binary step :: "
                   + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds");
        }
        // Result data is attached only when the last command returned zero; in an analyze session
        // a non-zero code still yields success but without result data.
        if (results != null) {
            _logger.info(results.collectSessionSummary());
            if (returnCode == 0) {
                BinaryActionResultData resultData = new BinaryActionResultData();
                fillAdditionalPatchDetails(patchTarget ,  results, patchInformation, resultData);
                patchActionResult.setResultData(resultData);
            }
        }
        // The result can be null even when the return code is 0,
        // a summary is still created from the error message
        if (results != null || !StringUtil.isNullOrEmpty(errorMsg)) {
            createSummary(returnCode, results, errorMsg);
        }

        // Replaces the details with the status and summary pairs; retrieveSummaryDetails later
        // reads the first entry as the status.
        if (executionSummary != null && !executionSummary.isEmpty()) {
            patchActionResult.setDetails(executionSummary);   
        }

        return patchActionResult;
    }

    /**
     * Compares the target's product type, not getType(), against CRS and RAC and returns true only
     * for those two.
     */
    private boolean isCrsOrRacTarget(PatchTarget patchTarget) {

        String type = patchTarget.getProductType().getType();
        return (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || type
                .equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue()));
    }

    private GISystemCall.ExecReturn executeCommand(PatchTarget patchTarget, String patchInformation,
            ExecutionStep.Command cmd) throws OPatchAutoException {
        // Replaces the TEMP_PATCH_LOC token with the patch id or location; setValue writes back
        // into cmd, so the step keeps the substituted text afterwards.
        cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(),
                patchInformation));
        // The command runs as the owner of oraInst.loc inside the home, and that owner is logged
        // together with the command.
        String ohOwner =
                OUIDriver.checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
        _logger.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[] {ohOwner,
                cmd.getValue()}));
        Map<String, String> envVarList = new HashMap<String, String>();
        String perlPath = DBPatchingUtil.getPerlExecutablePath();
        // Falls back to the perl under the target home when DBPatchingUtil returns null or an
        // empty path.
        if (StringUtil.isNullOrEmpty(perlPath)) {
            perlPath =
                    patchTarget.getHome().getLocation() + DBCommonPatchingConstants.PERL_RELATIVE_PATH;
        }
        _logger.fine("Updating perl path as " + perlPath);
        
        // The chosen perl path reaches the binary only through the OPATCHAUTO_PERL_PATH
        // environment variable.
        envVarList.put("OPATCHAUTO_PERL_PATH", perlPath);
        // Runs the command as the oraInst.loc owner, using the session credential manager to
        // switch users where needed.
        GISystemCall.ExecReturn ret =
                DBPatchingHelper.process(cmd.getValue(), ohOwner, patchTarget,
                    this.getPatchSession().getCredentialManager(), 
                    envVarList);
        return ret;
    }

    private String getPatchInformation(List<ExecutionStep> executionSteps,
            PatchTarget patchTarget) throws OPatchAutoException {
        // Starts from the patch id for a rollback by id, or the patch location otherwise; the
        // location may be replaced at the end.
        boolean isRollbackPatchID =
                DBPatchingHelper.isRollbackUsingPatchId(this.getPatchSession());
        String patchInformation = null;
        if (isRollbackPatchID) {
            patchInformation = this.getPatchSession().getPatchId();
        } else {
            patchInformation = DBPatchingHelper.getPatchLocation(this.getPatchSession());
        }

        // Directory creation and location updates happen only when commands are really executed,
        // not when they are only generated.
        if (!DBPatchingHelper.isGenerateStepCommand(this.getPatchSession().getOptions())) {
            Home home = patchTarget.getHome(true);

            // Create patch storage directory first.
            // 700 permission
            String patchStorageDirectoryPath =
                    DBPatchingUtil.getPatchStorageDirectoryPath(home.getLocation());

            // Credential of the home owner or, failing that, the current user; every directory
            // below is created with it.
            CredentialManager credentialMgr = this.getPatchSession().getCredentialManager();
            Credential credential =
                    DBPatchingHelper.getOwnerOrCurrentUserCred(patchTarget, credentialMgr);
            // Patch storage directory gets mode 700, .opatchauto_storage gets 750, and the log and
            // config directories get 775.
            DBPatchingHelper.createPatchDirectory(home.getLocation(), patchStorageDirectoryPath,
                    credential, "700");

            // Creating .opatchauto_storage

            String opatchauto_storage = home.getLocation() + File.separator + ".opatchauto_storage";
            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchauto_storage, credential,
                    "750");

            // Create the cfgtoollogs folders
            String opatchautoDB =
                    HelperUtility.detectOraBaseHome(home.getLocation())
                            + DBCommonPatchingConstants.CFGTOOLLOGS + File.separator
                            + "opatchautodb";

            // Both log directories sit under the base home found by detectOraBaseHome, below the
            // CFGTOOLLOGS path.
            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchautoDB, credential,
                    "775");

            String opatchauto =
                    HelperUtility.detectOraBaseHome(home.getLocation())
                            + DBCommonPatchingConstants.CFGTOOLLOGS + File.separator + "opatchauto";

            DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchauto, credential, "775");

            // Create sessioninfo dir
            String sessioninfo =
                    HelperUtility.detectOraBaseConfig(home.getLocation())
                            + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                            + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;

            // sessioninfo and dbtmp sit under the base config found by detectOraBaseConfig, below
            // the OATCHAUTOCFG_DB_DIR path.
            DBPatchingHelper.createPatchDirectory(home.getLocation(), sessioninfo, credential, "775");

            // Create dbtmp dir
            String dbtmp =
                    HelperUtility.detectOraBaseConfig(home.getLocation())
                            + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                            + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
            DBPatchingHelper.createPatchDirectory(home.getLocation(), dbtmp, credential, "775");

            // Only location-based sessions can switch to an updated location, and only when
            // isUpdatedPatchLocationRequired says the steps need it.
            if (!isRollbackPatchID && isUpdatedPatchLocationRequired(executionSteps)) {
                patchInformation = findUpdatedPatchLocation(executionSteps, patchTarget);
            }
        }
        return patchInformation;
    }

    private void prepareHomeForPatching(final PatchTarget target) throws OPatchAutoException {

        // Only the binary_patching goal prepares the home; init does nothing here.
        if (this.getPatchSession().getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {

            // The unload runs with the password of the user named by the JVM's user.name property.
            if (DBPatchingUtil.isAIXPlatform()) {
                boolean issuccessful =
                        DBPatchingHelper.unloadAIXfiles(target, getPassword(target, System
                                .getProperty("user.name")));

                // Only a successful unload is reported; a false result passes silently and
                // patching continues.
                if (issuccessful) {
                    Reporting.report(OPatchAutoHelper.getLocalizedString(
                            "BinaryAction.slbin.command.success", new Object[] {"/usr/sbin/slibclean"}));
                }
            }
        }

    }

    /**
     * Progress wording for a rollback or an apply session, used in the start and failure messages.
     */
    private String getSessionString() {
        String sessionVal =
                this.getPatchSession().isRollback() ? getLocalizedString("rollingback.value")
                        : getLocalizedString("applying.value");
        return sessionVal;
    }

    /**
     * Completed wording for a rollback or an apply session, used in the warning and success
     * messages.
     */
    private String getCompletedSessionString() {
        String sessionVal =
                this.getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value")
                        : getLocalizedString("applied.session.value");
        return sessionVal;
    }

    @Override
    protected List<ExecutionStep> generateSteps(final PatchTarget patchTarget)
            throws OPatchAutoException {
        // Returned empty when binary patching of a shared home is skipped, so executeSteps then
        // runs no command.
        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

        // The shared-home check applies only in the binary_patching goal; init always generates
        // steps.
        if (patchTarget.getHome().isSharedHome()
                && this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
            boolean isRequired = this.isStepExecutionRequiredForSharedHome(patchTarget);

            if (!isRequired) {
                Reporting.report(getLocalizedString("BinaryAction.binary.patching.skipped",
                        patchTarget.getProductType().getType()));
                return executionList;
            }
        }

        String sessionResultFile = null;
        // Init uses the (byte) 1 file name; the other goal uses (byte) 0 for its own results and
        // records the (byte) 1 name, the same call the init goal makes, as the file executeSteps
        // deletes after success.
        if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
            sessionResultFile = binaryCommand.getSessionFileName(patchTarget, (byte) 1);
        } else {
            sessionResultFile = binaryCommand.getSessionFileName(patchTarget, (byte) 0);
            String analyzedResultFile = binaryCommand.getSessionFileName(patchTarget , (byte) 1);
            analyzedResultFileList.put(patchTarget, analyzedResultFile);
        }
        // The file name is passed into the command so the binary writes its session results there
        // for readResult.
        executionList =
                binaryCommand.generateCommand(patchTarget, this.getCurrentGoal(),
                        this.getPatchSession(), sessionResultFile);

        // for the remote commands
        sessionResultFileList.put(patchTarget, sessionResultFile);
        return executionList;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Analyze is supported only in the init goal
     * 
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
            isAnalyzeSupported = true;
        }
        return isAnalyzeSupported;
    }

    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    /**
     * get the ordering weight, controlling patching order within the sub goal
     * 
     */
    @Override
    public int getOrderingWeight(final Goal goal) {
        if (goal.equals(InitPhase.Goal.init)) {
            return 20;
        } else {
            return 90;
        }
    }

    /**
     * get the status message for start/success/failure {@inheritDoc}
     * 
     */

    @Override
    public String getStatusMessage(final PatchTarget patchTarget, final PatchActionStatus status) {
        String statusMsg = null;
        // Each status picks an init-specific key or a binary key; binary keys also take the
        // session wording from getSessionString or getCompletedSessionString.
        switch (status) {
            case incomplete:
                if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.init.start.message",
                                    patchTarget.toReportingString());
                } else {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.binary.start.message",
                                    getSessionString(), patchTarget.toReportingString());
                }
                break;
            case failure:
                if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.init.failure.message",
                                    patchTarget.toReportingString());
                } else {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.binary.failure.message",
                                    getSessionString(), patchTarget.toReportingString());
                }
                break;
            case warning:
                if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.init.warning.message",
                                    patchTarget.toReportingString());
                } else
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.init.warning.message",
                                    getCompletedSessionString(), patchTarget.toReportingString());
                break;
            case success:
                if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.init.success.message",
                                    patchTarget.toReportingString());
                } else {
                    statusMsg =
                            getLocalizedString("OPatchCoreBinaryAction.binary.success.message",
                                    getCompletedSessionString(), patchTarget.toReportingString());
                }
                break;
            default:
                // Any other status uses the base class message.
                statusMsg = super.getStatusMessage(patchTarget, status);
        }
        // Every message, including the base class one, is passed through addTag.
        statusMsg = addTag(statusMsg);
        return statusMsg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareRemoteActionExecutionHost(final RemoteConnectionHandler handler,
            final PatchActionExecutorContainer container) throws RemoteConnectionException,
            PatchActionException {
        // Base class preparation runs first.
        super.prepareRemoteActionExecutionHost(handler, container);
        // Local maps shadow the fields, so this host's own maps are untouched; names are computed
        // the same way generateSteps computes them, for every target in the container.
        Map<PatchTarget, String> sessionResultFileList = new HashMap<PatchTarget, String>();
        Map<PatchTarget, String> analyzedResultFileList = new HashMap<PatchTarget , String>();

        for (PatchTarget patchTarget : container.getPatchTargets()) {

            String sessionResultFile = null;
            if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                sessionResultFile = binaryCommand.getSessionFileName(patchTarget, (byte) 1);
            } else {
                sessionResultFile = binaryCommand.getSessionFileName(patchTarget, (byte) 0);
                String analyzedResultFile = binaryCommand.getSessionFileName(patchTarget, (byte) 1);
                analyzedResultFileList.put(patchTarget, analyzedResultFile);
            }
            sessionResultFileList.put(patchTarget, sessionResultFile);
        }

        // Only non-empty maps are published; in the init goal the analyzed map stays empty and is
        // not added, so the remote side reads null for it.
        if(!sessionResultFileList.isEmpty()){
            container.addPatchActionParameter(APPLY_ROLLBACK_SESSION_RESULT_FILE,sessionResultFileList);
        }
        if(!analyzedResultFileList.isEmpty()){
            container.addPatchActionParameter(ANALYZED_SESSION_RESULT_FILE,analyzedResultFileList);
        }
        try {
            // The nonrolling switch is passed as the string "true" only when enabled; otherwise no
            // parameter is added and the remote option is left as is.
            if (this.getPatchSession().getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue())
                    .isSwitchEnabled()) {
                container.addPatchActionParameter(
                        DBProductParameterConstants.NONROLLING_MODE_KEY.getValue(),
                        Boolean.TRUE.toString());
            }
        } catch (OPatchAutoException e) {
            // An undefined option is wrapped so the method can throw its declared exception type.
            throw new PatchActionException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupRemoteActionExecutionEnvironment(final MutablePatchSession patchSession,
            final PatchActionExecutorContainer container) throws PatchActionException {
        // Base class setup runs first.
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
        // Unchecked casts of the maps published by prepareRemoteActionExecutionHost; assigning
        // them replaces the fields, so entries recorded earlier on this instance are dropped.
        sessionResultFileList =
                (Map<PatchTarget, String>) container
                        .getPatchActionParameterValue(APPLY_ROLLBACK_SESSION_RESULT_FILE);
        analyzedResultFileList =
                (Map<PatchTarget, String>) container
                        .getPatchActionParameterValue(ANALYZED_SESSION_RESULT_FILE);
        
        // The nonrolling value arrives as a string, or null when the host did not enable it.
        String nonRollingVal =
                (String) container
                        .getPatchActionParameterValue(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
        
        Boolean oopPatching = (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.OOP_PATCHING_SESSION.getValue());
        // An absent OOP parameter counts as false.
        this.oopPatchingSession = oopPatching==null?false:oopPatching.booleanValue();   
        
        // The value is applied to the session options only when it passes
        // StringUtil.isNullOrEmpty(nonRollingVal, true).
        if (!StringUtil.isNullOrEmpty(nonRollingVal, true)) {
            try {
                patchSession.getProductSupportManager().getOptions()
                        .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue())
                        .setValue(nonRollingVal);
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            }
        }
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        // The clone receives the same map references, so file names recorded through either object
        // are visible to both; the OOP flag is copied by value.
        PatchAction patchAction = super.clone();
        ((OPatchAutoBinaryAction) patchAction).sessionResultFileList = sessionResultFileList;
        ((OPatchAutoBinaryAction) patchAction).analyzedResultFileList = analyzedResultFileList;
        ((OPatchAutoBinaryAction) patchAction).oopPatchingSession = oopPatchingSession;
        return patchAction;
    }

    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
        // Base post-processing runs first, even for a failed result.
        super.postExecute(patchTarget, patchActionResult);

        // Failed results stop here: no info store update and no stored summary, so
        // retrieveSummaryDetails never sees the error-summary details set on failure.
        if( patchActionResult.isFailure()){
            return;
        }

        // Everything below needs patch tracking; without it nothing is stored.
        if (this.getPatchSession().getPatchTracking() != null) {

            // Null when executeSteps attached no result data, for example when the last command
            // returned non-zero in an analyze session.
            BinaryActionResultData resultData =
                    (BinaryActionResultData) patchActionResult
                            .getTypedResultData(BinaryActionResultData.class);

            /* Update patchSession Info store */
            if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {

                // In init, a target is marked skipped when nothing was applied and its home is not
                // shared.
                Boolean isSkipped = Boolean.FALSE;
                if (isPatchTargetToBeSkipped(resultData, patchTarget)) {
                    isSkipped = Boolean.TRUE;
                }
                _logger.info("isSkipped: " + isSkipped);
                PatchingSessionInfoStore.getInstance()
                        .updatePatchTargetStatus(patchTarget, isSkipped);
            }

            /*
             * Retrieve additional details from resultData and store them for the patch target
             */
            retrieveAdditionalInfo(patchTarget, resultData);

            // Summaries are stored only when isPrintSummary allows it for this goal and target.
            if (isPrintSummary(patchTarget)) {
                retrieveSummaryDetails(patchTarget, patchActionResult);
            }
        }
    }

    private boolean isPatchTargetToBeSkipped(BinaryActionResultData resultData, PatchTarget patchTarget) {

        // Null resultData gives false; an empty or null successful list gives true on a non-shared
        // home and false on a shared home.
        boolean isPatchTargetSkipped = false;
        if (resultData != null
                && (resultData.getSuccessfulPatchList() == null || resultData
                        .getSuccessfulPatchList().isEmpty())) {
            if (!patchTarget.getHome().isSharedHome()) {
                isPatchTargetSkipped = true;
            }
        }
        return isPatchTargetSkipped;
    }

    private void retrieveSummaryDetails(PatchTarget patchTarget, PatchActionResult patchActionResult) {

        // Without details there is no status and no text, so nothing is stored.
        List<String> detailsList = patchActionResult.getDetailsList();
        if ((detailsList == null) || (detailsList.isEmpty())) {
            return;
        }

        final DBProductSupport productSupport =
                (DBProductSupport) this.getPatchSession().getProductSupportManager()
                        .getProductSupport("db");

        final DBPatchingSummaryCreator summaryCreator =
                productSupport.getDBPatchingSummaryCreator(this.getPatchSession().getCommand());

        StringBuilder summary = new StringBuilder();
        // The first detail is the status name added by createSummary; FAILURE maps to 1, anything
        // else to 0. For details ["FAILURE", "text"], status is 1 and the summary is "text".
        String statusID = (String) detailsList.get(0);
        int status = 0;
        if (statusID.equals(ExecutionResult.ExecutionStatus.FAILURE.toString())) {
            status = 1;
        }
        // The status entry is removed from detailsList before the entries of getDetailsList() are
        // joined into the summary text.
        detailsList.remove(statusID);
        for (String tmp : patchActionResult.getDetailsList()) {
            summary.append(tmp);
        }

        // Analyze sessions store under patching_analyze; every other session, init included,
        // stores under binary_patching.
        if (this.getPatchSession().isAnalyze()) {
            summaryCreator.storePatchingSummary(status, SummaryID.patching_analyze, patchTarget,
                    summary.toString());
        } else {
            summaryCreator.storePatchingSummary(status, SummaryID.binary_patching, patchTarget,
                    summary.toString());
        }

    }

    private void retrieveAdditionalInfo(PatchTarget patchTarget,
            BinaryActionResultData resultData) throws OPatchAutoException {

        // Null result data means no successful command data to record.
        if (resultData != null) {

            // Rollback by id in the init goal: the analyzed patch info goes to PatchIDProcessor.
            if (this.getPatchSession().isRollback()
                    && DBPatchingHelper.isRollbackUsingPatchId(this.getPatchSession()) && this.getCurrentGoal().equals(InitPhase.Goal.init)) {
                retrieveRollbackPatchIDDetails(patchTarget, resultData.getPatchInfoList());
            }

            // The successful patch list is recorded only in the binary_patching goal.
            if (this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
                retrieveSuccessfulPatchList(patchTarget, resultData);
            }
        }
    }

    private void retrieveRollbackPatchIDDetails(final PatchTarget patchTarget,
            List<OPatchPatchInfo> patchInfoList) throws OPatchAutoException {

        // A null or empty list leaves PatchIDProcessor untouched.
        if ((patchInfoList != null) && (patchInfoList.size() > 0)) {
            PatchIDProcessor.getInstance().updateAnalyzedPatchDetails(patchTarget, patchInfoList);
        }
    }

    private List<ValidationResult> validatePatchExecutionMode(List<OPatchPatchInfo> patchInfoList)
            throws OPatchAutoException {

        // Returns an empty list when there is no patch info, without running the validator.
        List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();
        if ((patchInfoList != null) && (!patchInfoList.isEmpty())) {

            PatchingExecutionModeValidator executionModeValidator =
                    new PatchingExecutionModeValidator();

            ValidationParam param = new ValidationParam();
            // Parameters are stored by the ordinal of their ValidationParamKey, with the
            // nonrolling switch as the second input.
            param.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(), patchInfoList);
            param.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), this.getPatchSession()
                    .getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue())
                    .isSwitchEnabled());
            MultipleValidationResult resultList = executionModeValidator.validate(param);
            validationResultList = resultList.getValidationResultList();
        }
        return validationResultList;
    }

    private void retrieveSuccessfulPatchList(PatchTarget patchTarget,
            BinaryActionResultData resultData) throws OPatchAutoException {

        // A null or empty list means nothing was applied, so nothing is stored.
        List<String> successfulPatchList = resultData.getSuccessfulPatchList();
        if ((successfulPatchList != null) && (successfulPatchList.size() > 0)) {
            // Identifies the target by host, home location and type.
            PatchApplicableTarget target = new PatchApplicableTarget();
            target.setHost(patchTarget.getHost().getHost());
            target.setHome(patchTarget.getHome().getLocation());
            target.setTargetType(patchTarget.getType());

            PatchingSessionInfoStore patchInfoStore = PatchingSessionInfoStore.getInstance();
            ArrayList<String> patchListToStore = new ArrayList<String>();

            // Read once before the loop, since it decides for every entry whether it holds an id
            // or a location.
            boolean isRollbackUsingID =
                    DBPatchingHelper.isRollbackUsingPatchId(this.getPatchSession());
            // All patches known to the planner, used to map locations back to patch ids.
            List<GenericPatch> genericPatches =
                    PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();
            
            // Reverses fillSuccessfulPatchDetails: the token is replaced with the stored patch
            // location and the id of every planner patch at exactly that location is added. By-id
            // rollbacks store the entry as is.
            for (String patch : successfulPatchList) {
                _logger.finest("Applied Patch: " + patch);
                if(isRollbackUsingID){
                    patchListToStore.add(patch);
                } else {
                    patch =
                            patch.replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(),
                                    PatchPlanUtils.removeFileSeperatorAtEnd(patchInfoStore
                                            .getPatchLocation()));
                    for (GenericPatch subPatch : genericPatches) {
                        _logger.finest("subPatch: " + subPatch.getPatchLocation());
                        if (subPatch.getPatchLocation().equals(patch)) {
                            patchListToStore.add(subPatch.getPatchID());
                        }
                    }
                }
            }

            // Only OOP apply sessions persist the inventory collected by
            // fillAdditionalPatchDetails.
            if (DBPatchingHelper.isOOPPatchingSession(this.getPatchSession().getOptions()) && !this.getPatchSession().isRollback()) {
                // In case of OOP patching session, the patches binary patched should be persisted
                // on the target node
                OOPPatchLevelUpdater oopPatchLevelUpdater = new OOPPatchLevelUpdater();
                oopPatchLevelUpdater.persistPatchInformation(this.getPatchSession(),
                        patchTarget, resultData.getPatchesInventory());
            }
        }
    }

    /**
     * Read the session result from session result file
     * 
     */
    private SessionResults readResult(final String sessionResultFile) {
        // Returns null when the file is missing or cannot be read, and logs a warning in that
        // case.
        _logger.info("Reading session result from " + sessionResultFile);

        FileInputStream inputStream = null;
        SessionResults results = null;
        try {
            // The results are read through SessionResults.readExternal from an object stream over
            // the file.
            inputStream = new FileInputStream(sessionResultFile);
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            results = new SessionResults();
            results.readExternal(objectInputStream);
            objectInputStream.close();
            inputStream.close();
            // The file is deleted only after a complete read; on any exception it is left in
            // place.
            deleteSesionFile(sessionResultFile);
        } catch (FileNotFoundException ex) {
            _logger.warning(ex.getMessage());
        } catch (IOException e) {
            _logger.warning(e.getMessage());
        } catch (ClassNotFoundException e) {
            _logger.warning(e.getMessage());
        }

        return results;
    }

    private void deleteSesionFile(final String sessionFilePath) {

        // Deleted in analyze sessions and in the binary_patching goal; the file of a non-analyze
        // init goal is kept, since the binary_patching goal deletes it through
        // analyzedResultFileList after success.
        if (this.getPatchSession().isAnalyze()) {

            File sessionFile = new File(sessionFilePath);
            sessionFile.delete();
        } else if (this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
            File sessionFile = new File(sessionFilePath);
            sessionFile.delete();
        }
    }

    private void createSummary(int returnCode, SessionResults results, String errorMsg) {
        // Each call appends exactly two entries when enabled, a status then a text.
        boolean createSummary = isCreateSummary();
        if (createSummary) {
            if (executionSummary == null) {
                executionSummary = new ArrayList<String>();
            }
            // get return code
            if (returnCode == 0) {
                executionSummary.add(ExecutionResult.ExecutionStatus.SUCCESS.toString());
                executionSummary.add(results == null ? errorMsg : results.collectSessionSummary());
            } else {
                executionSummary.add(ExecutionResult.ExecutionStatus.FAILURE.toString());
                if (results == null) {
                    executionSummary.add(errorMsg);
                } else {
                    if (this.getPatchSession().isAnalyze()) {
                        // For Analyze session , the error details are not important
                        executionSummary.add(results.collectSessionSummary());
                    } else {
                        executionSummary.add(results.collectFailSummary());
                    }
                }
            }
        }

    }

    private boolean isCreateSummary() {
        boolean createSummary = false;

        // if this is binary patch for analyze, always do it.
        if (this.getPatchSession().isAnalyze()) {
            createSummary = true;
        }
        // OPatch core handles analyze & apply, carefully check different split session .
        else if (this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)
                || this.getCurrentGoal().equals(InitPhase.Goal.init))
        {
            createSummary = true;
        }
        return createSummary;
    }

    private boolean isPrintSummary(PatchTarget patchTarget) {
        boolean createSummary = false;

        // Analyze and binary_patching always print; a non-analyze init prints only when the info
        // store marks the target skipped.
        if (this.getPatchSession().isAnalyze()) {
            // Print only if it's analyze
            createSummary = true;
        } else if (this.getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)
                || (this.getCurrentGoal().equals(InitPhase.Goal.init) && PatchingSessionInfoStore
                        .getInstance().skipPatchTarget(patchTarget))) {
            // Print only if it's binary patching or
            // [ If it's init with nothing to apply. ]
            // [ If it has nothing to apply mark it as skipped in patchsession. ]
            createSummary = true;
        }

        return createSummary;
    }

    private void fillAdditionalPatchDetails(final PatchTarget patchTarget , SessionResults sessionResult,
            String patchLoc, BinaryActionResultData resultData) throws OPatchAutoException {

        // Analyzed patch info is only collected in the init goal.
        if (this.getCurrentGoal().equals(InitPhase.Goal.init)) {
            fillAnalyzedPatchInfoDetails(sessionResult, resultData);
        }
        // Method will fill resultData object with successfulPatchList only if patch is applied

        fillSuccessfulPatchDetails(sessionResult, patchLoc, resultData);

        // In an action session the value set up from the container parameters is kept
        oopPatchingSession = this.getPatchSession().isActionSession()?oopPatchingSession:DBPatchingHelper.isOOPPatchingSession(this.getPatchSession().getOptions());
        // For OOP apply sessions the inventory from OOPPatchLevelUpdater is stored in resultData,
        // which retrieveSuccessfulPatchList later passes to persistPatchInformation in the
        // binary_patching goal.
        if (oopPatchingSession && !this.getPatchSession().isRollback()) {
            // Update ResultData with OPatch pathInfo details for OOP Patching Session, so that same
            // can be used
            // for updating PatchInformation.txt on target node
            OOPPatchLevelUpdater oopPatchLevelUpdater = new OOPPatchLevelUpdater();
            List<OPatchPatchInfo> patchInfoList =
                    oopPatchLevelUpdater.getPatchList(patchTarget);
            resultData.setPatchesInventory(patchInfoList);
        }
    }

    private void fillAnalyzedPatchInfoDetails(final SessionResults sessionResult,
            final BinaryActionResultData resultData) {

        // A null or empty analyzed list leaves the patch info list of resultData unset.
        List<OPatchPatchInfo> patchList = sessionResult.getAnalyzedOpatchPatchList();
        if ((patchList != null) && (patchList.size() > 0)) {
            resultData.setPatchInfoList(patchList);
        }
    }

    private void fillSuccessfulPatchDetails(final SessionResults results, final String patchLoc,
            final BinaryActionResultData resultData) {
        // An empty list means nothing was applied
        ArrayList<PatchResult> patchResultList = results.getSuccessfulPatches();
        // Null or empty means nothing succeeded, and the successful list of resultData stays
        // unset.
        if (patchResultList != null && patchResultList.size() > 0) {

            _logger.finest("Patch Location:" + patchLoc);
            // By-id rollbacks store patch ids; otherwise each location has the patch location
            // replaced by the TEMP_PATCH_LOC token. If the trimmed location is /stage/p1,
            // /stage/p1/sub2 becomes the token followed by /sub2.
            boolean isPatchIDBasedRollback =
                    DBPatchingHelper.isRollbackUsingPatchId(this.getPatchSession());
            ArrayList<String> successfulPatches = new ArrayList<String>();
            String tempPatchLoc = null;
            for (PatchResult result : patchResultList) {
                if (isPatchIDBasedRollback) {
                    successfulPatches.add(result.getPatchID());
                } else {
                    tempPatchLoc = result.getPatchLocn();
                    _logger.finest("Applied patch location:" + tempPatchLoc);
                    tempPatchLoc =
                            tempPatchLoc.replaceAll(
                                    PatchPlanUtils.removeFileSeperatorAtEnd(patchLoc),
                                    DBCommandParameters.TEMP_PATCH_LOC.getValue());
                    successfulPatches.add(tempPatchLoc);
                }
            }
            // Set only when at least one entry was collected.
            if (successfulPatches.size() > 0) {
                resultData.setSuccessfulPatchList(successfulPatches);
            }
        }
    }

    @Override
    protected void preOperation(PatchTarget patchTarget) throws OPatchAutoException {

        PatchSession patchSession = this.getPatchSession();

        // Changes ownership only when ifUpdateHome agrees for this target type in a non-analyze
        // session.
        if (ifUpdateHome(patchTarget.getType(), patchSession.isAnalyze())) {

            String home = patchTarget.getHome().getLocation();
            // The home's oraInst.loc supplies the owner and group the home is given for the
            // duration of the operation.
            File sourceFile = new File(home + File.separator + "oraInst.loc");
            File homeLocation = new File(patchTarget.getHome().getLocation());

            String homeOwner = OUIDriver.checkFileOwner(homeLocation);
            String homeGroup = OUIDriver.checkFileGroup(homeLocation);
            String sourceOwner = OUIDriver.checkFileOwner(sourceFile);
            String sourceGroup = OUIDriver.checkFileGroup(sourceFile);

            // All four lookups must be non-empty; otherwise nothing is changed and homeAttributes
            // keeps its previous value.
            if (!StringUtil.isNullOrEmpty(homeOwner) && !StringUtil.isNullOrEmpty(homeGroup)
                    && !StringUtil.isNullOrEmpty(sourceOwner) && !StringUtil.isNullOrEmpty(sourceGroup)) {
                // The home's attributes are cached before the chown runs.
                homeAttributes = homeOwner + ":" + homeGroup;
                String changeOwnerCommand =
                        "chown " + sourceOwner + ":" + sourceGroup + " " + home;

                _logger.fine("Cached home attribute " + homeAttributes);

                // Runs chown as root so the home takes the owner and group of oraInst.loc. With
                // the home owned by a:b and oraInst.loc by c:d, homeAttributes is "a:b" and the
                // command is "chown c:d" on the home.
                GISystemCall.ExecReturn ret =
                        DBPatchingHelper.process(changeOwnerCommand, "root", patchTarget,
                                patchSession.getCredentialManager(), null );
                // A failed chown aborts the operation with published message 72155 naming the
                // home.
                if (!ret.isOK()) {
                    throw new OPatchAutoException(
                            OPatchAutoHelper.getPublishedMessage(Integer.toString(72155),
                                    new Object[] {home}), new Object[0]);
                }
            }
        }
    }

    @Override
    protected void postOperation(PatchTarget patchTarget) throws OPatchAutoException {

        PatchSession patchSession = this.getPatchSession();

        // Restores the cached owner and group only when the same conditions hold and preOperation
        // cached them; in the earlier example this runs "chown a:b" on the home.
        if (ifUpdateHome(patchTarget.getType(), patchSession.isAnalyze()) && null != homeAttributes) {
            String home = patchTarget.getHome().getLocation();
            String changeOwnerCommand = "chown " + homeAttributes + " " + home;

            _logger.fine("Executing postOperation command " + changeOwnerCommand);

            GISystemCall.ExecReturn ret =
                    DBPatchingHelper.process(changeOwnerCommand, "root", patchTarget,
                            patchSession.getCredentialManager(), null);
            // A failed restore aborts with the same published message as preOperation.
            if (!ret.isOK()) {
                throw new OPatchAutoException(
                        OPatchAutoHelper.getPublishedMessage(Integer.toString(72155),
                                new Object[] {home}), new Object[0]);
            }
        }
    }

    private boolean ifUpdateHome(String type, boolean isAnalyze) {
        // True only with CAS enabled, in the init goal, outside analyze, and for CRS or SIHA
        // types; since the goal is checked, preOperation and postOperation pair up only within one
        // goal.
        if (OPatchAutoBinaryUtil.isCASEnabled() && this.getCurrentGoal().equals(InitPhase.Goal.init) && !isAnalyze) {

            if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
                    || type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
                return true;
            }
        }
        return false;
    }

}
