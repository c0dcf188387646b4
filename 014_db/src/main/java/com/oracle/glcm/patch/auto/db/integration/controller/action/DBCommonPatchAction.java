/*
 * Turns a patch target into execution steps and runs them, either on the local host or on a remote
 * host that receives the work through an executor container. execute reuses steps already held for
 * the target or calls the subclass's generateSteps, then wraps executeSteps between the
 * preOperation and postOperation hooks. executeSteps either writes the steps to the readme for the
 * generate-step option or runs each one through runCommand, which chooses a credential from the
 * current user and the step owner. On the sending side, prepareRemoteActionExecutionHost creates
 * config directories on the remote host, copies files there and fills the container with the
 * system instance, the pre-generated steps and option values. On the receiving side,
 * setupRemoteActionExecutionEnvironment reads those values back into the planner, the session and
 * a fresh credential manager, and the steps map travels to clones.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.ReadmeFactory;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler.DeleteStatus;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBFamily;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBBaseTargetModel;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.PatchingStepExecutor;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Abstract class common to all DB patching actions. It has abstract method for
 * executing steps which need to be implemented by subclasses.
 */
public abstract class DBCommonPatchAction extends CommonPatchAction {
    /**
     * Steps per target, read from the container in setupRemoteActionExecutionEnvironment and
     * copied into clones. When it is null or has no entry for a target, execute generates the
     * steps again.
     */
    private Map<PatchTarget, List<ExecutionStep>> generatedStepsMap;

    /**
     * Constructor which takes all the actionable phases.
     *
     * @param goals
     */
    public DBCommonPatchAction(Goal... goals) {
        // The goals are handed unchanged to the parent action.
        super(goals);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.glcm.patch.auto.action.CommonPatchAction#isActionRequired
     * (com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget)
            throws PatchActionException {
        // A report command never runs this action, whatever the target.
        if (getPatchSession().getCommand().isReport()) {
            return false;
        }

        // The session info store is asked whether to skip the target only when the subclass keeps
        // the applicability check on. A subclass that returns false from the hook makes every
        // target required outside report runs.
        if (isPatchApplicabilityCheckRequired(patchTarget)) {
            if (PatchingSessionInfoStore.getInstance().skipPatchTarget(
                    patchTarget)) {
                return false;
            }
        }

        // Reached when no skip rule applied.
        return true;

    }

    /**
     * 
     * Override this if "isActionRequired" check is not required. By default, it
     * returns true
     * 
     * @param patchTarget
     * @return
     */
    protected boolean isPatchApplicabilityCheckRequired(PatchTarget patchTarget) {
        // Subclasses override this to return false when the session info store must not be asked
        // whether to skip the target.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.oracle.glcm.patch.auto.action.PatchAction#execute(com.oracle.glcm.
     * patch.auto.session.PatchTarget)
     */
    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        // This default result is replaced on every path below except the generate-step path inside
        // executeSteps.
        PatchActionResult patchActionResult = new PatchActionResult();
        List<ExecutionStep> generatedSteps = null;
        // Steps already generated for this target are reused. Otherwise they are generated now,
        // and a generation failure is returned as the result.
        if (generatedStepsMap != null && generatedStepsMap.get(patchTarget) != null) {
            generatedSteps = generatedStepsMap.get(patchTarget);
        } else {
            try {
                // A generation failure is returned at once, so neither preOperation nor
                // postOperation runs for it.
                generatedSteps = generateSteps(patchTarget);
            } catch (OPatchAutoException e) {
                _logger.info(e.getMessage());
                return new PatchActionResult(e);
            }
        }
        // A null or empty step list gives a skipped result and a report message, and neither hook
        // is called.
        if (generatedSteps != null && !generatedSteps.isEmpty()) {
            try {
                // When preOperation throws, executeSteps does not run, but postOperation still
                // runs in the finally block.
                preOperation(patchTarget);
                patchActionResult = executeSteps(generatedSteps, patchTarget);
            } catch (OPatchAutoException e) {
                _logger.info(e.getMessage());
                patchActionResult = new PatchActionResult(e);
            } finally {
                try {
                    // A postOperation failure replaces any earlier result, a success included,
                    // with a failure built from its exception.
                    postOperation(patchTarget);
                } catch (OPatchAutoException e) {
                    _logger.info(e.getMessage());
                    patchActionResult = new PatchActionResult(e);
                }
            }
        } else {
            // getStatusMessage later turns this skipped status into a single space.
            patchActionResult = new PatchActionResult(PatchActionStatus.skipped);
            displayNoStepMessage(patchTarget);
        }
        return patchActionResult;
    }

    /**
     * The default message ignores the target, so the same localized text is reported for every
     * target.
     */
    protected void displayNoStepMessage(PatchTarget target) {
        Reporting.report(OPatchAutoHelper.getLocalizedString(
                "PatchAction.no.step.execution"));
    }

    /**
     * @param patchTarget
     * @return The steps generated in the process of checking whether the patch
     *         action is required or not
     * @throws OPatchAutoException
     */
    protected abstract List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException;

    /**
     * Runs the steps in order and returns the result of the last command processed, or a failure
     * that stops the loop early. On the generate-step path nothing runs and the default result is
     * returned.
     */
    protected PatchActionResult executeSteps(
            List<ExecutionStep> executionSteps, PatchTarget patchTarget)
            throws OPatchAutoException {

        PatchActionResult patchActionResult = new PatchActionResult();
        // With the generate-step option the steps are only written to the readme file, and a
        // summary naming that file's absolute path is stored for the target.
        if (DBPatchingHelper.isGenerateStepCommand(getPatchSession()
                .getOptions())) {
            // patching is trigger with -generate_step command-line option.
            // log generate steps in readme.txt
            ReadmeFactory.getInstance().logExecutionStep(executionSteps);

            // get SummaryCreator
            DBPatchingSummaryCreator summaryCreator = getProductSupport()
                    .getDBPatchingSummaryCreator(getPatchSession().getCommand());
            StringBuilder summary = new StringBuilder();
            summary.append(getLocalizedString("Generate.step.message"));
            summary.append(getLocalizedString("Generate.step.file.loc",
                    PatchPlanner.getInstance().getLogInfo().getReadmeTxt().getAbsolutePath()));

            summaryCreator.storePatchingSummary(0,
                    SummaryID.generate_step, patchTarget, summary.toString());
        } else {
            // Each step runs through runCommand; a null execution result leaves the current result
            // as it is.
            for (ExecutionStep executionStep : executionSteps) {
                try {
                    ExecutionResult result = runCommand(patchTarget,
                            executionStep);
                    if (result != null) {
                        // The result is reassigned for every command. In analyze mode a step whose
                        // commands come back as SUCCESS then FAILURE ends with a success result,
                        // and the planner's analyze-failed flag is set only when the
                        // report-analyze-failure option has a value.
                        List<ExecutionResult.CommandExecutionResult> results = result.getResultList();
                        for (ExecutionResult.CommandExecutionResult commandStatus : results) {
                            ExecutionResult.ExecutionStatus status = commandStatus.getStatus();
                            // Outside analyze mode the first failed command ends the action with a
                            // failure result, and later steps do not run.
                            if (!getPatchSession().isAnalyze() && status == ExecutionResult.ExecutionStatus.FAILURE) {
                                patchActionResult = new PatchActionResult(PatchActionStatus.failure);
                                return patchActionResult;
                            } else {
                                // This option lookup runs for every command that does not end the
                                // loop, including successful ones outside analyze mode.
                                String reportAnalyzeFailOption = getPatchSession()
                                        .getProductSupportManager().getOptions()
                                        .getOption(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue()).getValue();
                                if (!StringUtil.isNullOrEmpty(reportAnalyzeFailOption)
                                        && getPatchSession().isAnalyze() && status == ExecutionResult.ExecutionStatus.FAILURE) {
                                    PatchPlanner.getInstance().setAnalyzeFailed(true);
                                }
                                patchActionResult = new PatchActionResult(PatchActionStatus.success);
                            }
                        }
                    }
                } catch (CommandFailureException e) {
                    // A command failure is turned into one detail string holding the home, host,
                    // command and output, and the remaining steps are not run.
                    _logger.info(e.getLocalizedMessage());
                    StringBuilder builder = generateErrorSummary(patchTarget, executionStep, e.getCommand(), e.getCommandOutput(), e.getLocalizedMessage());
                    List<String> details = new ArrayList<String>();
                    details.add(builder.toString());
                    patchActionResult = new PatchActionResult(PatchActionStatus.failure);
                    patchActionResult.setDetails(details);
                    return patchActionResult;
                }
            }
        }
        // When no step returned any command result, the default result created at the start is
        // returned.
        return patchActionResult;
    }

    /**
     * Builds the failure text from four localized parts: a header, the target's home location and
     * host name, the command, and its output.
     */
    protected StringBuilder generateErrorSummary(PatchTarget target, ExecutionStep step, String command, String commandOutPut, String errorMessage) {
        StringBuilder builder = new StringBuilder();
        builder.append(getLocalizedString("PatchAction.command.failure.header"));
        builder.append(getLocalizedString("PatchAction.command.failure.body", target.getHome().getLocation(), target.getHost().getHost()));
        builder.append(getLocalizedString("PatchAction.command.failure.commanddetails", command));
        // Output that is only whitespace is replaced by the error message. For example, output "
        // " trims to empty, so the exception message is shown instead.
        if (StringUtil.isNullOrEmpty(commandOutPut.trim())) {
            commandOutPut = errorMessage;
        }
        // The output is trimmed again before it is formatted into the last part.
        builder.append(getLocalizedString("PatchAction.command.failure.commandoutput", commandOutPut.trim()));
        return builder;
    }

    /**
     * Picks a credential and hands the step to the shared step executor. When the process runs as
     * root no credential is looked up and null is passed on.
     */
    protected ExecutionResult runCommand(PatchTarget patchTarget,
            ExecutionStep executionStep) throws CommandFailureException {

        long startTime = System.currentTimeMillis();
        CredentialManager credentialMgr = getPatchSession()
                .getCredentialManager();
        Credential cred = null;
        try {
            String currentUser = System.getProperty("user.name");
            // For any other user, a step whose command text contains "echo" anywhere, even as part
            // of a longer word, skips the owner lookup and uses the current user's credential.
            if (!"root".equals(currentUser)) {
                boolean echoCmd = false;
                for (ExecutionStep.Command cmd : executionStep.getCommand()) {
                    String command = cmd.getValue();
                    if (command.indexOf("echo") != -1) {
                        echoCmd = true;
                        break;
                    }
                }
                if (!echoCmd) {
                    String owner = DBPatchingHelper
                            .getStepOwner(executionStep);
                    // A named owner other than root gets that owner's credential on the target
                    // host. A missing owner or root falls through to the current user below.
                    if (null != owner && !"root".equals(owner)) {
                        // step executes with user $owner
                        cred = credentialMgr.getCredential(
                                patchTarget.getHost().getHost(), null,
                                owner);
                    }
                }
                if (cred == null) {
                    // Use current loggedin user for all steps except
                    // $rootscript steps user not specified and command
                    // does not have echo
                    cred = credentialMgr.getCredential(
                            patchTarget.getHost().getHost(), null,
                            currentUser);
                }
            }
        } catch (OPatchAutoException e) {
            // A failed lookup is only logged, so the executor may still be called with a null
            // credential.
            _logger.severe("No credential available for host "
                    + patchTarget.getHost().getHost());
        }
        ExecutionResult result = PatchingStepExecutor.getInstance()
                .processSteps(executionStep, getPatchSession(), cred, patchTarget);

        long endTime = System.currentTimeMillis();
        // The elapsed time is only computed for FINEST logging and is shown in whole seconds, so
        // 2500 ms is logged as 2 seconds.
        if (_logger.isLoggable(Level.FINEST)) {
            long duration = (endTime - startTime);
            _logger.finest("Time taken for execution of steps "
                    + executionStep.getAutomationAction().getType()
                    + " :: "
                    + (TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds"));
        }

        return result;
    }

    /**
     * Prefers the password stored on the target's host and otherwise asks the credential manager
     * for the host name alone. Returns null when neither source gives one or the lookup fails.
     */
    protected byte[] getPassword(PatchTarget target) {
        char[] hostPass = target.getHost().getPassword();
        // The characters become bytes through String.getBytes, which uses the platform default
        // charset.
        byte[] pass = hostPass == null ? null : new String(hostPass).getBytes();
        if (pass == null) {
            CredentialManager credentialMgr = getPatchSession()
                    .getCredentialManager();
            try {
                Credential credential = credentialMgr
                        .getCredential(target.getHost()
                                .getHost());
                if (credential != null) {
                    pass = new String(credential.getPassword()).getBytes();
                }
            } catch (OPatchAutoException e) {
                _logger.severe("No credential available for host "
                        + target.getHost().getHost());
            }
        }
        return pass;
    }

    /**
     * Looks up the password for the given user on the target's host. There is no fallback to the
     * host's stored password, so a failed lookup returns null.
     */
    protected byte[] getPassword(PatchTarget target, String username) {
        byte[] pass = null;
        CredentialManager credentialMgr = getPatchSession()
                .getCredentialManager();
        try {
            Credential credential = credentialMgr
                    .getCredential(target.getHost()
                            .getHost(), null, username);
            if (credential != null) {
                pass = new String(credential.getPassword()).getBytes();
            }
        } catch (OPatchAutoException e) {
            _logger.severe("No credential available for host "
                    + username + "@" + target.getHost().getHost());
        }
        return pass;
    }

    /**
     * Casts whatever product support is registered under "db"; callers assume it is the database
     * product support.
     */
    protected DBProductSupport getProductSupport() {
        return (DBProductSupport) getPatchSession()
                .getProductSupportManager()
                .getProductSupport("db");
    }

    @Override
    public boolean isRemoteExecutionHandled(PatchTarget patchTarget)
            throws OPatchAutoException {

        boolean isRemoteExcutionHandled = false;
        if (DBPatchingHelper.isGenerateStepCommand((getPatchSession()
                .getOptions()))) {
            // if command is -generate_step, then it won't be put on remote
            // executor.
            isRemoteExcutionHandled = true;
        } else {
            // Without the generate-step option, the parent action decides whether remote execution
            // is handled.
            isRemoteExcutionHandled = super.isRemoteExecutionHandled(patchTarget);
        }
        return isRemoteExcutionHandled;
    }

    /**
     * Scans every planned target of the same type. It returns false as soon as another target
     * reports its home as shared, has the same home location and already ran this action with
     * success for the current goal.
     */
    protected boolean isStepExecutionRequiredForSharedHome(
            PatchTarget currentTarget) {
        boolean isRequired = true;
        PatchPlanManager patchPlanManager = getPatchSession()
                .getPatchPlanManager();
        // get all patchTargets from plan manager
        Set<PatchTarget> patchTargetList = patchPlanManager
                .getPatchTargets(currentTarget.getType());
        if (patchTargetList != null && !patchTargetList.isEmpty()) {
            for (PatchTarget target : patchTargetList) {
                // if currentTarget is not same as target
                // It will mean it is a separate tuple of hosts and home
                // if home are shared between both, then step execution is not required
                // if local home is already patched then do not execute step
                if (!currentTarget.equals(target)) {
                    // The shared flag is read from the other target's home, not from the current
                    // one. Example: two hosts share one home location and the first already
                    // succeeded, so the second gets false and can skip its steps.
                    if (target.getHome().isSharedHome()
                            && target.getHome().getLocation()
                                    .equals(currentTarget.getHome().getLocation())) {
                        PatchActionStatus status = getPatchSession().getPatchTracking().getPreviousActionExecutionStatus(
                                this, target, getCurrentGoal());
                        if (status == PatchActionStatus.success) {
                            isRequired = false;
                            break;
                        }
                    }
                }
            }
        }
        return isRequired;
    }

    /**
     * Asks the command for steps over the base targets that match this patch target, and only when
     * the matching model is valid.
     */
    protected List<ExecutionStep> getsteps(ConfigGraph configGraph,
            PatchTarget patchTarget, ActionType actionType, Command command)
            throws OPatchAutoException {
        List<ExecutionStep> steps = null;
        DBBaseTargetModel targetModel = findBaseTargetAndHost(configGraph,
                actionType, patchTarget);
        if (targetModel.isValid()) {
            steps = command.getExecutionSteps(
                    targetModel.getAbstractBaseTargetList(), configGraph,
                    targetModel.getTargetHost());
        }
        // Callers always get a list, empty when nothing matched or the command returned null.
        if (steps == null) {
            // to avoid npe
            steps = new ArrayList<ExecutionStep>();
        }
        return steps;
    }

    /**
     * True only when the process does not run as root and the first step's user differs from the
     * current user. A null or empty list gives false.
     */
    protected boolean isUpdatedPatchLocationRequired(List<ExecutionStep> executionSteps) {
        boolean isRequired = false;
        String currentUser = System.getProperty("user.name");
        if ("root".equals(currentUser)) {
            isRequired = false;
        } else if (executionSteps != null && executionSteps.size() > 0) {
            // Only the first step's user is compared; later steps are not checked.
            String ohOwner = executionSteps.get(0).getUser().getValue();
            if (!currentUser.equals(ohOwner)) {
                isRequired = true;
                _logger.info("Patch location update required");
            }
        }

        return isRequired;
    }

    /**
     * Precondition: the list has at least one step, since the home owner is read from the first
     * step's user.
     */
    protected String findUpdatedPatchLocation(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
            throws OPatchAutoException {
        String patchLocation = null;
        String ohOwner = executionSteps.get(0).getUser().getValue();
        CredentialManager credentialMgr = getPatchSession()
                .getCredentialManager();
        // use credential based on current home shared status
        Credential credential = DBPatchingHelper.getOwnerOrCurrentUserCred(patchTarget, credentialMgr);

        // The patch location is worked out from that owner, the target's home location and the
        // chosen credential.
        patchLocation = DBPatchingUtil.getUpdatePatchLocation(ohOwner, patchTarget.getHome(true)
                        .getLocation(),
                credential);

        return patchLocation;
    }

    /**
     * Maps the action type's acts-on value to the system model class whose targets the action
     * applies to.
     */
    protected Class<? extends AbstractBaseTarget> getApplicableTargetHome(
            ActionType actionType) {
        Class<? extends AbstractBaseTarget> type = SystemModelUtils
                .getClassForType(actionType.getActsOn());
        return type;
    }

    /**
     * Collects the graph targets of the action's class and stripe that run from this patch
     * target's home on this patch target's host.
     */
    protected DBBaseTargetModel findBaseTargetAndHost(ConfigGraph graph,
            ActionType actionType, PatchTarget patchTarget)
            throws OPatchAutoException {
        DBBaseTargetModel targetModel = new DBBaseTargetModel();
        Class<? extends AbstractBaseTarget> type = getApplicableTargetHome(actionType);
        // For each target, an OracleHome matches through its host list, DBInstance and SIDatabase
        // through their own host and home, and RACDatabase through its instances.
        List<? extends AbstractBaseTarget> targets = graph.getTargets(type, actionType.getStripe());

        Host targetHost = null;
        OracleHome oh = null;
        for (AbstractBaseTarget target : targets) {
            // Both values are reset for each target so that a match found for an earlier target is
            // not carried over to this one.
            targetHost = null;
            oh = null;
            // iterate over all targets and set host from
            if (target instanceof OracleHome) {
                oh = ((OracleHome) target);
                // Home paths are compared exactly against the target's home location, read with
                // the same true argument in every branch.
                if (oh.getPath().equals(patchTarget.getHome(true).getLocation())) {
                    targetHost = findHostFromHome(patchTarget, oh);
                }
            } else if (target instanceof DBInstance) {
                oh = ((DBInstance) target).getRuns_from();
                if (oh.getPath().equals(patchTarget.getHome(true).getLocation())
                        && ((DBInstance) target).getHost().getHostName()
                                .equals(patchTarget.getHost().getHost())) {
                    targetHost = ((DBInstance) target).getHost();
                }
            } else if (target instanceof SIDatabase) {
                oh = ((SIDatabase) target).getRuns_from();
                // For a single-instance database without a home, nothing matches and the target is
                // left out.
                if (oh != null && oh.getPath().equals(patchTarget.getHome(true).getLocation())
                        && ((SIDatabase) target).getHost().getHostName()
                                .equals(patchTarget.getHost().getHost())) {
                    targetHost = ((SIDatabase) target).getHost();
                }
            } else if (target instanceof RACDatabase) {
                List<RACDBInstance> dbInstances = ((RACDatabase) target).getDbInstances();
                for (RACDBInstance racdbInstance : dbInstances) {
                    oh = ((DBInstance) racdbInstance).getRuns_from();
                    // Here the host name comparison ignores case, unlike the OracleHome,
                    // DBInstance and SIDatabase branches.
                    if (racdbInstance.getHost().getHostName().equalsIgnoreCase(patchTarget.getHost().getHost())
                            && oh.getPath().equals(patchTarget.getHome(true).getLocation())) {

                        targetHost = racdbInstance.getHost();

                    }
                    // The first matching instance ends the search. When no instance matches, the
                    // home of the last instance is kept but the host stays null, so the database
                    // is not added.
                    if (oh != null && targetHost != null) {
                        break;
                    }
                }
            }
            // if target is valid add it into list
            if (oh != null && targetHost != null) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("Target type=" + target.getType());
                    _logger.fine("Target display name="
                            + target.getDisplayName());
                    _logger.fine("Target host=" + targetHost.getHostName());
                }
                targetModel.addAbstractBaseTarget(target);
                // Every match overwrites the host, so the model keeps the host of the last
                // matching target.
                targetModel.setTargetHost(targetHost);
            }
        }
        return targetModel;
    }

    /**
     * Returns the home's host whose name equals the target's host name exactly, or null when none
     * does.
     */
    private Host findHostFromHome(PatchTarget patchTarget, OracleHome oh) {
        Host targetHost = null;
        for (Host host : oh.getHosts()) {
            if (host.getHostName().equals(patchTarget.getHost().getHost())) {
                targetHost = host;
                break;
            }
        }
        return targetHost;
    }

    /**
     * Used only by clone, so that a copy holds the same map instance.
     */
    private void setGeneratedStepsMap(
            Map<PatchTarget, List<ExecutionStep>> generatedStepsMap) {
        this.generatedStepsMap = generatedStepsMap;
    }

    /**
     * @param name
     * @param messageFormatting
     * @return utility method to get localized string
     */
    protected String getLocalizedString(String name,
            Object... messageFormatting) {
        // Uses the same message lookup as OPatchAutoHelper, with the arguments formatted into the
        // message.
        return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
    }

    /**
     * Method to override to make sure that pre remote step execution directory
     * setup is proper.
     * 
     * @throws PatchActionException
     *
     */
    @Override
    public void prepareRemoteActionExecutionHost(
            RemoteConnectionHandler handler, PatchActionExecutorContainer container)
            throws RemoteConnectionException, PatchActionException {

        // first prepare default directory.
        super.prepareRemoteActionExecutionHost(handler, container);

        // For each target, the config base of its home is found through the remote handler, and
        // the config directories are created under it.
        for (PatchTarget patchTarget : container.getPatchTargets()) {

            String home = patchTarget.getHome().getLocation();
            _logger.fine("Preparing remote home for target :" + patchTarget);

            String oraBaseConfig;
            try {
                // A failure to detect the config base is raised as a remote connection failure.
                oraBaseConfig = HelperUtility.detectOraBaseConfig(home, handler);
            } catch (OPatchAutoException e) {
                throw new RemoteConnectionException(e);
            }
            // The top config directory is made differently for grid homes and database homes; the
            // subdirectories below are the same for both.
            String opatchautoCfg = oraBaseConfig + File.separator + "opatchautocfg";

            // if it grid home or database home?
            if (ClusterInformationLoader.isGridHome(home)) {
                // For a grid home, the owner of the home's oraInst.loc file picks the credential,
                // looked up with the host name stripped of its domain. The directory is created
                // with "root", then its owner and mode are set through the transfer handler.
                _logger.finest("Working on grid home :" + home);
                String host = DBPatchingHelper.getHostNameWithoutDomain(handler.getHost().getHost());
                // write on grid home
                String homeOwner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
                Credential credential;
                try {
                    credential = getPatchSession().getCredentialManager().getCredential(host, null, homeOwner);
                } catch (OPatchAutoException e) {
                    // A missing credential for the home owner stops the preparation.
                    throw new PatchActionException(e);
                }
                RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(
                        opatchautoCfg,
                        handler,
                        DeleteStatus.NONE,
                        "root",
                        credential);

                RemoteContentTransferHandler.getInstance().chown(opatchautoCfg, home, handler, "root", credential);
                RemoteContentTransferHandler.getInstance().chmod(opatchautoCfg, 775, handler);
            } else {
                // For a database home, the directory is created with the handler's default user.
                _logger.finest("Working on a database home :" + home);
                // write on db home
                RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchautoCfg, handler, DeleteStatus.NONE);
            }

            // The db directory, then its session info directory, then its dbtmp directory are
            // created in that order, each under the previous one, and none is marked for deletion.
            String opatchautoCfgDB = oraBaseConfig + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR;
            RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchautoCfgDB, handler, DeleteStatus.NONE);
            String opatchautoCfgSession = oraBaseConfig + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                    + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
            RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchautoCfgSession, handler, DeleteStatus.NONE);
            String opatchautoCfgdbTmpLocation = oraBaseConfig + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                    + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
            RemoteContentTransferHandler.getInstance().mkDirOnRemoteHost(opatchautoCfgdbTmpLocation, handler, DeleteStatus.NONE);
        }

        // add all DB patch action required information in containe
        copyPerlLibPathFile(handler, container);
        // the remote run builds no system of its own: it takes this run's
        container.addPatchActionParameter("system.instance", PatchPlanner.getInstance().getConfigGraph().getSystemInstance());
        // The remote run uses this run's session id and primary patch version rather than working
        // them out itself.
        container.addPatchActionParameter("session", getPatchSession().getPatchTracking().getSessionId());
        container.addPatchActionParameter("patch.version", PatchPlanner.getInstance().getPrimaryPatchVersion());

        // Steps are generated here for every target in the container and sent along, so the remote
        // side takes them from generatedStepsMap instead of generating them.
        persistStepsInRemote(container);

        // A rollback by patch id sends the id and the patch package and copies no patch. An
        // out-of-place switch session sends no patch either. Every other session copies the patch
        // to the remote host.
        if (getPatchSession().isRollback()
                && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())) {
            container.addPatchActionParameter("id", getPatchSession().getPatchId());
            // the patch as read before the rollback removes its copy from the homes' inventory
            container.addPatchActionParameter("patch.package", PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage());
        } else if (!DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
            copyPatchToRemote(handler, container);
        }

        // The switch flag stays null outside out-of-place sessions. It is false for out-of-place
        // sessions and true only for an out-of-place apply with the switch option. The remote side
        // treats null and false differently.
        Boolean isOOPApplySwitch = null;
        Boolean hasCRSPatching = false;
        boolean isOOPPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
        container.addPatchActionParameter(DBProductParameterConstants.OOP_PATCHING_SESSION.getValue(),
                new Boolean(isOOPPatchingSession));
        if (isOOPPatchingSession) {
            isOOPApplySwitch = false;
            if (getPatchSession().getCommand().isApply() && DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
                isOOPApplySwitch = true;
            }
        }

        PatchPlanManager patchPlanManager = getPatchSession()
                .getPatchPlanManager();
        // get all patchTargets from plan manager
        Set<PatchTarget> patchTargetList = patchPlanManager
                .getPatchTargets();
        // The CRS flag looks at every planned target, not only those in this container.
        hasCRSPatching = DBPatchingHelper.hasCRSPatching(patchTargetList);
        container.addPatchActionParameter(DBProductParameterConstants.OOP_SWITCH_SESSION.getValue(), isOOPApplySwitch);
        container.addPatchActionParameter(DBProductParameterConstants.HAS_CRS_PATCHING.getValue(), hasCRSPatching);
        // The session info file goes to each target home's config directory created above.
        persistSessionIDOnRemote(handler, container);
        String patchWithFiles = System.getProperty("OPatchauto.PATCH_WITH_FILES_FROM_LOC");
        // The property value is added even when it is null.
        container.addPatchActionParameter(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue(), patchWithFiles);
        String giHomePath = System.getProperty("OPatchauto.GI_HOME_PATH");
        // The grid home is added only when the property is set and not blank.
        if (!StringUtil.isNullOrEmpty(giHomePath, true)) {
            container.addPatchActionParameter(DBProductParameterConstants.GRID_HOME.getValue(), giHomePath);
        }
        // The wallet goes under a dbtmp location that depends on the session kind, worked out in
        // getDBTmpLocation.
        String homePath = getProductSupport().getLibPathFromHost(handler.getHost().getHost());
        String dbTmpLocation = getDBTmpLocation(homePath, handler);
        writeWalletToContainer(handler, container, dbTmpLocation);
        try {
            // The family option is sent only when it has a value; a failed option lookup stops the
            // preparation.
            String family = getPatchSession().getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.FAMILY.getValue()).getValue();
            if (!StringUtil.isNullOrEmpty(family)) {
                container.addPatchActionParameter(DBProductParameterConstants.FAMILY.getValue(),
                        getPatchSession().getProductSupportManager().getOptions()
                                .getOption(DBProductParameterConstants.FAMILY.getValue()).getValue());
            }
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
    }

    /**
     * Writes the perl library path for this host, or the first target's home when none is known,
     * to a local file named after the host. The file is then sent to the remote home's session
     * info directory as perllibpath.txt.
     */
    private void copyPerlLibPathFile(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
        String homePath = getProductSupport().getLibPathFromHost(handler.getHost().getHost());
        try {
            // Only the first target in the container decides the home used for the path and its
            // fallback.
            String oracleHomePath = container.getPatchTargets().iterator().next().getHome().getLocation();
            String sessionTemp = oracleHomePath + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;

            String filePath = OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO +
                "perllibpath_" + handler.getHost().getHost() + ".txt";
            if (homePath == null) {
                homePath = oracleHomePath;
            }
            File f = new File(filePath);
            // createNewFile does nothing when the file already exists, and the content written
            // below replaces what is there.
            f.createNewFile();
            DBPatchingUtil.writeContent(f, homePath, false, false);
            String remoteSessionInfoLocation = sessionTemp + "perllibpath.txt";
            RemoteContentTransferHandler.getInstance().transferFileToRemoteHost(remoteSessionInfoLocation,
                    new File(filePath), handler, DeleteStatus.DELETE_ON_EXIT);
            // The local copy is kept until the JVM exits, and the remote copy is marked for
            // deletion.
            f.deleteOnExit();
        } catch (IOException e) {
            throw new PatchActionException(e);
        } catch (OPatchAutoException e) {
            throw new PatchActionException(e);
        }
    }

    /**
     * Picks the remote dbtmp directory. Because && binds tighter than ||, the config base path is
     * used for a rollback by patch id or for any out-of-place switch session.
     */
    private String getDBTmpLocation(String home, RemoteConnectionHandler handler)
            throws RemoteConnectionException {
        String dbTmpLocation = null;
        if (getPatchSession().isRollback()
                && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())
                || DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
            String oraBaseConfig;
            try {
                oraBaseConfig = HelperUtility.detectOraBaseConfig(home, handler);
            } catch (OPatchAutoException e) {
                throw new RemoteConnectionException(e);
            }
            dbTmpLocation = oraBaseConfig + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                    + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
        } else {
            // Otherwise the directory hangs off the grandparent of the patch zip location.
            // Example: a zip in directory a/b gives a followed by the dbtmp constant.
            String remotePatchLocation = System.getProperty("patch.zip.location");
            File remotePatchLocationFile = new File(remotePatchLocation);
            dbTmpLocation = remotePatchLocationFile.getParentFile().getParent() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_DIR;
        }
        return dbTmpLocation;
    }

    /**
     * Does nothing when the credential manager has no wallet; the remote side then ends up with a
     * credential manager that has no wallet.
     */
    private void writeWalletToContainer(RemoteConnectionHandler handler, PatchActionExecutorContainer container, String dbTmpLocation)
            throws RemoteConnectionException, PatchActionException {
        RemoteContentTransferHandler contentTransferHandler = RemoteContentTransferHandler
                .getInstance();
        File wallet = getPatchSession().getCredentialManager()
                .getWalletLocation();
        if (wallet != null) {
            String remoteWalletDir = dbTmpLocation + "wallet";
            String remoteWalletLocation = remoteWalletDir
                    + File.separator + wallet.getName();
            // The remote path is put in the container before the directory is created and the file
            // is copied there.
            container.addPatchActionParameter("wallet", remoteWalletLocation);
            // The wallet directory is marked for deletion, while the wallet file itself is
            // transferred with no delete status.
            contentTransferHandler.mkDirOnRemoteHost(remoteWalletDir,
                    handler,
                    DeleteStatus.DELETE_ON_EXIT);
            contentTransferHandler.transferFileToRemoteHost(
                    remoteWalletLocation, wallet, handler,
                    DeleteStatus.NONE);
            try {
                // The value holder goes with the wallet so that the remote side can open it.
                container.addPatchActionParameter("value.holder",
                        getPatchSession().getCredentialManager()
                                .getValueHolder());
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            }
        }
    }

    /**
     * Setup all environments required for remote step execution.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setupRemoteActionExecutionEnvironment(
            MutablePatchSession patchSession,
            PatchActionExecutorContainer container)
            throws PatchActionException {
        // The parent setup runs first, then the steps sent by persistStepsInRemote become this
        // action's map for execute.
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
        generatedStepsMap = (Map<PatchTarget, List<ExecutionStep>>) container
                .getPatchActionParameterValue(DBProductParameterConstants.STEPS_GENERATED_KEY.getValue());
        SystemInstance system = (SystemInstance) container.getPatchActionParameterValue("system.instance");
        // The received system instance is installed only when the planner has no config graph yet.
        // A graph is built for each host that is not remote, so with several local hosts the last
        // one wins.
        if (system != null && PatchPlanner.getInstance().getConfigGraph() == null) {
            PatchPlanner.getInstance().setSystemInstance(system);
            for (Host host : system.getTargetsOfType(Host.class)) {
                if (!DBPatchingHelper.isRemoteHost(host)) {
                    PatchPlanner.getInstance().setConfigGraph(new ConfigGraph(system, host));
                }
            }
        }

        String patchId = null;
        // The patch id is read only for a rollback, so it stays null otherwise.
        if (patchSession.isRollback()) {
            patchId = (String) container.getPatchActionParameterValue("id");
        }
        Boolean isOOPSwitch = (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION.getValue());

        // A null switch flag, or a false flag in a session that is not a rollback, sets the patch
        // information. A true flag only sets the patch version. An out-of-place rollback, which
        // sends false, takes neither branch.
        if (isOOPSwitch == null || (!isOOPSwitch && !patchSession.isRollback())) {
            try {
                // With a patch id, the session is identified by the id alone and no location is
                // set.
                if (!StringUtil.isNullOrEmpty(patchId, true)) {
                    patchSession.setPatchInfo(null,
                            null, patchId);
                } else {
                    // now set patch location
                    String zipLocation = (String) container.getPatchActionParameterValue(
                            DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue());
                    // The zip location, when sent, is also published as a system property.
                    if (zipLocation != null) {
                        System.setProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue(), zipLocation);
                    }

                    // Only one of the two values is present, whichever key copyPatchToRemote used;
                    // the other is null.
                    patchSession
                            .setPatchInfo(
                                    (String) container
                                            .getPatchActionParameterValue("patch.location"),
                                    (String) container
                                            .getPatchActionParameterValue("patch.base.directory"),
                                    null);
                }
                // the patches of the session: where the patch was put on this host, or the copy of a
                // patch rolled back by id in the home's inventory
                PatchingSessionInfoStore.getInstance().initialize((String) container.getPatchActionParameterValue("session"),
                        !StringUtil.isNullOrEmpty(patchId, true) ? new File(container.getPatchTargets().iterator().next().getHome()
                                .getLocation(), "inventory/oneoffs/" + patchId).getPath()
                        : patchSession.getPatchLocation() != null ? patchSession.getPatchLocation() : patchSession.getPatchBaseDirectory());
                // The rolled-back package is added only when the planner's patch bag has no
                // primary package yet, so a package already loaded is kept.
                PatchPackage rolledBack = (PatchPackage) container.getPatchActionParameterValue("patch.package");
                if (rolledBack != null && PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage() == null) {
                    PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().addPatchPackage(rolledBack);
                }
                // The family sent from the other side is written back into the product options.
                String family = (String) container.getPatchActionParameterValue(DBProductParameterConstants.FAMILY.getValue());
                if (!StringUtil.isNullOrEmpty(family)) {
                    getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.FAMILY.getValue()).setValue(family);
                }
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            }
        } else if (isOOPSwitch) {
            // a switch sends no patch: the version of the session's patch comes with the container
            PatchPlanner.getInstance().setPrimaryPatchVersion((String) container.getPatchActionParameterValue("patch.version"));
        }

        // The wallet is read on every path, including the switch branch.
        readWalletFromContainer(patchSession, container);

    }

    /**
     * Always installs a new credential manager in the session, configured with the wallet only
     * when a wallet path was sent.
     */
    private void readWalletFromContainer(MutablePatchSession patchSession,
            PatchActionExecutorContainer container) throws PatchActionException {
        CredentialManager credentialManager = new CredentialManager();
        String wallet = (String) container.getPatchActionParameterValue("wallet");
        if (!StringUtil.isNullOrEmpty(wallet, true)) {
            try {
                ValueHolder valueHolder = (ValueHolder) container
                        .getPatchActionParameterValue("value.holder");
                credentialManager.setWallet(new File(wallet),
                        (valueHolder != null) ? valueHolder.getValue() : null);
            } catch (OPatchAutoException e) {
                throw new PatchActionException(
                        "Unable to configure wallet in credential manager.", e);
            }
        }
        patchSession.setCredentialManager(credentialManager);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        // The copy shares the same map instance rather than a copy of it.
        PatchAction patchAction = super.clone();
        ((DBCommonPatchAction) patchAction)
                .setGeneratedStepsMap(generatedStepsMap);
        return patchAction;
    }

    /**
     * Generates steps for every container target on the sending side; any failure stops the
     * preparation with a PatchActionException.
     */
    private void persistStepsInRemote(PatchActionExecutorContainer container)
            throws PatchActionException {
        Map<PatchTarget, List<ExecutionStep>> generatedStepsMap = new HashMap<PatchTarget, List<ExecutionStep>>();
        for (PatchTarget patchTarget : container.getPatchTargets()) {
            try {
                List<ExecutionStep> generatedSteps = generateSteps(
                        patchTarget);
                generatedStepsMap.put(patchTarget, generatedSteps);
            } catch (OPatchAutoException e) {
                throw new PatchActionException(e);
            }
        }

        container.addPatchActionParameter(DBProductParameterConstants.STEPS_GENERATED_KEY.getValue(),
                generatedStepsMap);
    }

    /**
     * Sends the patch zip to the same directory path on the remote host and unzips it there. The
     * container gets the zip location and the unzip directory under whichever key matches the
     * session's patch setting.
     */
    private void copyPatchToRemote(RemoteConnectionHandler handler,
            PatchActionExecutorContainer container) throws PatchActionException, RemoteConnectionException {
        String patchLocation = getPatchSession()
                .getPatchLocation();
        String parameterKey = "patch.location";
        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
            patchLocation = getPatchSession().getPatchBaseDirectory();
            parameterKey = "patch.base.directory";
        }
        // When both the location and the base directory are blank, nothing is transferred.
        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
            throw new PatchActionException(
                    "The patch location or patch base location were not set.");
        }

        String patchZipLocation = System.getProperty("patch.zip.location");
        File remotePatchZipLocationFile = new File(patchZipLocation);

        RemoteContentTransferHandler.getInstance().transferFileToRemoteHost(
                remotePatchZipLocationFile.getParent(),
                remotePatchZipLocationFile, handler,
                DeleteStatus.DELETE_ON_EXIT);

        // The patch name is the file name up to its first dot. For example, "p1.zip" gives "p1",
        // and "p1.a.zip" also gives "p1".
        String patchName = remotePatchZipLocationFile.getName().split(
                "\\.")[0];
        String remotePatchLocation = remotePatchZipLocationFile
                .getParentFile().getParent() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_DIR +
                patchName;

        // The unzip directory is removed when the connection closes.
        handler.deleteOnClose(remotePatchLocation);

        container.addPatchActionParameter(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue(),
                patchZipLocation);
        container.addPatchActionParameter(parameterKey, remotePatchLocation);

        String perlLibPath = getProductSupport().getLibPathFromHost(handler.getHost().getHost());
        // The first target's home is used for the unzip, together with the host's perl library
        // path.
        String oracleHomePath = container.getPatchTargets().iterator()
                .next().getHome().getLocation();

        RemoteContentTransferHandler.getInstance()
                .unzipPatchOnRemote(handler, oracleHomePath,
                        patchZipLocation, remotePatchLocation, perlLibPath);
    }

    /**
     * Sends the same local session info file, named after the OPatchauto.HOSTNAME property, to the
     * session info directory of each target home.
     */
    private void persistSessionIDOnRemote(RemoteConnectionHandler handler,
            PatchActionExecutorContainer container) throws PatchActionException, RemoteConnectionException {
        String currentHostName = System.getProperty("OPatchauto.HOSTNAME");
        String localFilePath = SessionData.getConfigDir()
                + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "localSessionInfoFile_"
                + currentHostName + ".txt";
        File localSessionInfoFile = new File(localFilePath);
        Set<PatchTarget> targets = container.getPatchTargets();

        for (PatchTarget target : targets) {
            String oracleHome = target.getHome(true).getLocation();
            // This config base lookup takes only the home path, unlike the handler-based lookup
            // used when the directories were created.
            String sessionTemp = HelperUtility
                    .detectOraBaseConfig(oracleHome)
                    + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
                    + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
            String remoteSessionInfoLocation = sessionTemp
                    + "sessioninfo.txt";
            RemoteContentTransferHandler.getInstance().transferFileToRemoteHost(
                    remoteSessionInfoLocation, localSessionInfoFile, handler,
                    DeleteStatus.DELETE_ON_EXIT);
        }

    }

    /**
     * Merges the failure details into one string and, unless OPATCH_SPACE_AUTO parses as true,
     * appends the session id. An unset variable parses as false, so the id is appended.
     */
    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult)
            throws OPatchAutoException {
        String opatchSpaceAuto = System.getenv("OPATCH_SPACE_AUTO");
        if (patchActionResult.isFailure()) {
            // add session id string to error message
            if (patchActionResult.getDetailsList() != null
                    && !patchActionResult.getDetailsList().isEmpty()
                    && getPatchSession().getPatchTracking() != null) {
                StringBuilder builder = new StringBuilder();
                List<String> detailsList = patchActionResult.getDetailsList();
                for (String detail : detailsList) {
                    builder.append(detail);
                }
                if (!Boolean.parseBoolean(opatchSpaceAuto)) {
                    builder.append(getLocalizedString("PatchAction.command.failure.sessionid",
                            getPatchSession().getPatchTracking().getSessionId()));
                }
                // The original list is emptied in place before the merged single-entry list
                // replaces it.
                detailsList.removeAll(detailsList);
                ArrayList<String> modifedList = new ArrayList<String>();
                modifedList.add(builder.toString());
                patchActionResult.setDetails(modifedList);
            }
        }
    }

    /**
     * Method to apply xml tag to String sent as input parameter
     * 
     * @param statusMsg String for which tag has to be applied
     * @return tagged string
     */
    protected String addTag(String statusMsg) {
        // Wraps the message in sharding tags when the family option equals the sharding value,
        // ignoring case. A null or empty message, a missing option or any exception returns the
        // message as given.
        String updatedMsg = statusMsg;
        try {
            if (!StringUtil.isNullOrEmpty(statusMsg)
                    && getPatchSession().getProductSupportManager().getOptions()
                            .getOption(DBProductParameterConstants.FAMILY.getValue()) != null) {
                String dbproduct = getPatchSession().getProductSupportManager().getOptions()
                        .getOption(DBProductParameterConstants.FAMILY.getValue()).getValue();
                if (!StringUtil.isNullOrEmpty(dbproduct)
                        && dbproduct.equalsIgnoreCase(DBFamily.SHARDING.getValue())) {
                    updatedMsg = "<sharding>" + statusMsg
                            + "</sharding>";
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return updatedMsg;
    }

    /**
     * Hook that runs before the steps; when it throws, the steps are skipped but postOperation
     * still runs.
     */
    protected void preOperation(PatchTarget patchTarget) throws OPatchAutoException {
        // no op

    }

    /**
     * Hook that runs after the steps even when they fail; when it throws, its failure becomes the
     * action's result.
     */
    protected void postOperation(PatchTarget patchTarget) throws OPatchAutoException {
        // no op
    }

    /**
     * A skipped target gets a single space as its status message; every other status uses the
     * parent's message.
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        switch (status) {
        case skipped:
            statusMsg = " ";
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }
        return statusMsg;
    }

}
