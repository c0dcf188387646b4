/*
 * Validates one patch target at the start of a patching session and records session-wide state
 * once the checks pass. execute gathers session options, planner data and the patch target into a
 * ValidationParam, with each value stored at a ValidationParamKey ordinal. invokeInitPhase then
 * picks validators by product type, primary patch version, rollback, OOP and non-rolling settings,
 * runs them all and returns only the FAILED results. If none failed, execute writes the drain
 * timeout, rollback-by-id flag, multi-node flag, OOP session cookie and active lock into the
 * SessionData singleton, then marks validation completed. invokeInitPhase expects PATCH_TARGET,
 * VALIDATION_PHASE and ANALYZE_OPTION to be set already, so params must be filled first.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CluvfyValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.ConsistentPatchingModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchApplicableValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchListOOPValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACNonRollingValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.TwoStageAutoRollbackValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.TwoStageRollbackValidator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Patch action bound to the init goal that validates a target before patching and reports
 * localized status messages for it.
 */
public class ValidationPatchAction extends DBCommonPatchAction {

    Logger logger = Logger.getLogger(ValidationPatchAction.class.getName());

    /**
     * Fixing the goal to init here is what lets isAnalyzeSupported return true.
     */
    public ValidationPatchAction() {
        super(InitPhase.Goal.init);
    }

    /**
     * Returns a failure result at the first failed option read, failed validation or failed state
     * update. Otherwise it returns the default result after setting the validation-completed flag.
     */
    @Override
    public final PatchActionResult execute(PatchTarget patchTarget) {

        // This default-constructed result is what reaches the caller when every step succeeds.
        // Each failure path replaces it before returning.
        PatchActionResult patchActionResult = new PatchActionResult();

        OPatchAutoOptions options = this.getPatchSession().getOptions();

        // Validators read values back by the same key ordinals, so each set call here must use the
        // key the reading validator expects.
        ValidationParam params = new ValidationParam();
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
        params.set(ValidationParamKey.PATCH_TARGET.ordinal(), patchTarget);
        // The phase is always POST_TOPOLOGY for this action, whatever kind of session is running.
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.POST_TOPOLOGY);

        try {
            // Any option read in this block can throw OPatchAutoException, which skips validation
            // entirely. Boolean.valueOf yields true only for the text "true" in any case, so a
            // null or other value means local patching.
            OPatchAutoOption option = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
            boolean isRemote = Boolean.valueOf(option.getValue());

            params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), isRemote);

            boolean isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
            params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), isAnalyzeSession);

            params.set(ValidationParamKey.OOP_ENABLED.ordinal(), DBPatchingHelper.isOOPPatchingSession(options));

            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), DBPatchingHelper.isOHOrDatabaseOptionSpecified(options));

            // Non-rolling mode is read here from the product support manager's option set, not
            // from the session options used elsewhere in this block.
            boolean isNonRollingSession = this.getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled();
            params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), isNonRollingSession);
            // The analyzed patch list is looked up by the location of the target's home, so
            // validators see only the patches analyzed for that home.
            params.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(), SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome(true).getLocation()));
            params.set(ValidationParamKey.OOP_OPERATION_TYPE.ordinal(), DBPatchingHelper.getOperationType(options));

            params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));
            
            params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(), DBPatchingHelper.isGenerateStepCommand(options));

            SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
            params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);

            // OPERATION records which command validators are checking: rollback or apply.
            if (this.getPatchSession().isRollback()) {
                params.set(ValidationParamKey.OPERATION.ordinal(), OPatchAutoCommand.rollback);
            } else {
                params.set(ValidationParamKey.OPERATION.ordinal(), OPatchAutoCommand.apply);
                // This sits in the apply branch, so isRollback is false and the test comes down to
                // not being an OOP switch session. Only those sessions get PATCHPACKAGESBAG; OOP
                // switch apply sessions leave that key unset.
                if ((!(this.getPatchSession().isRollback()) || (StringUtil.isNullOrEmpty(options.getOption("id").getValue())))
                    && (!DBPatchingHelper.isOOPSwitchPatchingSession(options))) {
                    PatchPlanner planner = PatchPlanner.getInstance();
                    PatchPackagesBag packagesBag = planner.getOPlanEnv().getPatchesBag();
                    params.set(ValidationParamKey.PATCHPACKAGESBAG.ordinal(), packagesBag);
                }
            }

            boolean sidb = false;
            if (Boolean.valueOf(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue()) || options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled()) {
                sidb = true;
            }
            
        } catch (OPatchAutoException e) {
            // Returning here means the exception becomes the action result and no validator runs.
            e.printStackTrace();
            patchActionResult = new PatchActionResult(e);
            return patchActionResult;
        }
        // Runs only when the option reads above succeeded; a failed read ends the action with
        // that exception as its result.
        List<ValidationResult> failedValidations = invokeInitPhase(params);

        // Only the first FAILED result is reported, in the order the validators ran. For example,
        // if the second and fourth validators fail, the detail carries the second one's error
        // code. The session XML is marked for deletion before returning.
        for (ValidationResult result : failedValidations) {
            if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
                patchActionResult = new PatchActionResult(PatchActionStatus.failure);
                SessionData.getInstance().setDeleteSessionXML(true);
                _logger.info("Session failed in ValidationPatchAction : true");
                // The published message is found by the failure reason's error code as a string,
                // with the result payload as its single argument.
                patchActionResult.addDetail(OPatchAutoHelper.getPublishedMessage(Integer.toString(result.getFailureReason().getErrorCode()), new Object[]{result.getPayload()}));
                return patchActionResult;
            }
        }

        // The drain timeout option text is built only when the primary patch version is 12.2.0.1.0
        // or later. For example, 19.0.0.0.0 gives "-drain_timeout " followed by the configured
        // value, while 12.1.0.2.0 leaves it empty.
        String drainTimeout = "";
        String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        if (DBPatchingUtil.isVersionEqalOrlater(primaryVersion, "12.2.0.1.0")) {
            drainTimeout = "-drain_timeout " + DBPatchingHelper.getDrainTimeout(options);
        }
        SessionData.getInstance().setDrainTimeout(drainTimeout);

        // The rollback-by-patch-id flag is only ever set to true here, never cleared.
        boolean isRollbackPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
        if (isRollbackPatchID) {
            SessionData.getInstance().setRollbackPatchID(true);
        }

        try {
            // Analyze sessions and generate-step sessions skip this setup, so they record no
            // multi-node flag, write no cookie and take no lock.
            if (!this.getPatchSession().isAnalyze()) {
                if (!DBPatchingHelper.isGenerateStepCommand(options)) {
                    PatchPlanManager patchPlanManager = this.getPatchSession().getPatchPlanManager();

                    Set<PatchTarget> patchTargetList = patchPlanManager.getPatchTargets();
                    // The multi-node decision comes from the whole set of targets in the patch
                    // plan, not just the current target.
                    boolean multipleNodes = DBPatchingHelper.isMultiNodeEnv(patchTargetList);

                    SessionData.getInstance().setMultiNodeEnv(multipleNodes);

                    // OOP sessions save a per-host session cookie. Non-OOP multi-node sessions
                    // only create the active lock, passing false instead of true.
                    if (DBPatchingHelper.isOOPPatchingSession(options)) {
                        logger.info("Updating cookie files after validations.");
                        String oopSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
                        SessionData.getInstance().setOOPPatchingSession(true);
                        // one session info file per host
                        oopSessionInfoFile = oopSessionInfoFile.replace("$HOST_NAME", DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
                        String sessionFile = OPatchAutoHelper.getOPatchAutoHome() + oopSessionInfoFile;
                        // The non-rolling mark must be set on the handler before
                        // saveOOPSessionCookie so the saved cookie includes it.
                        if (options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled()) {
                            OOPSessionInfoHandler.getInstance().setNonRolling();
                        }
                        OOPSessionInfoHandler.getInstance().saveOOPSessionCookie(sessionFile);
                        // The active lock is created only when more than one node is involved; on
                        // a single node no lock is taken.
                        if (multipleNodes) {
                            DBPatchingHelper.createActiveLock(true);
                        }

                        // An OOP rollback removes any switchback session file for this host.
                        // File.delete returns false without throwing when the file is absent, and
                        // that result is ignored.
                        if (this.getPatchSession().isRollback()) {
                            // one switchback session info file per host
                            String sessionInfoFileSwitchBack = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
                            sessionInfoFileSwitchBack = sessionInfoFileSwitchBack.replace("$HOST_NAME", DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
                            File switchBackSessionFile = new File(OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFileSwitchBack);
                            switchBackSessionFile.delete();
                        }
                    } else {
                        if (multipleNodes) {
                            DBPatchingHelper.createActiveLock(false);
                        }
                    }
                }
            }
        } catch (OPatchAutoException e) {
            // A failure during state setup deletes the session XML and returns without setting the
            // validation-completed flag.
            SessionData.getInstance().setDeleteSessionXML(true);
            _logger.info("Session failed exception in ValidationPatchAction : true");
            patchActionResult = new PatchActionResult(e);
            return patchActionResult;
        }

        // Reached only when no validator failed and every state update succeeded.
        SessionData.getInstance().setValidationCompleted(true);
        return patchActionResult;
    }

    /**
     * Builds the validator list for the target in params, runs every validator in list order and
     * collects each FAILED result in that order. An empty list means all checks passed.
     */
    public List<ValidationResult> invokeInitPhase(ValidationParam params) {

        // The RAC, RAC shared and RAC non-shared types all count as RAC when deciding which
        // RAC-only validators to add.
        HashSet<String> RACTypes = new HashSet<String>();
        RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());

        PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());

        boolean racType = RACTypes.contains(patchTarget.getProductType().getType());
        boolean sidbOnlyOption = DBPatchingHelper.isSidbOnlyMode(getPatchSession().getOptions());

        boolean skipRRPatch = false;
        try {
            // skip.rrpatch is read from the product support manager's options. If the read fails,
            // it is treated as not set.
            skipRRPatch = getPatchSession().getProductSupportManager().getOptions().getOption("skip.rrpatch").isSwitchEnabled();
            logger.info("Skip RRPatch :: " + skipRRPatch);
        } catch (OPatchAutoException e) {
            skipRRPatch = false;
            e.printStackTrace();
        }

        ValidationPhase validationPhase = (ValidationPhase) params.get(ValidationParamKey.VALIDATION_PHASE.ordinal());

        // Unboxing throws NullPointerException if the caller stored no ANALYZE_OPTION.
        boolean isAnalyzeMode = (Boolean) (params.get(ValidationParamKey.ANALYZE_OPTION.ordinal()));

        List<IValidator> validationList = new ArrayList<IValidator>();

        // These two validators run in every session; the rest depend on the conditions below.
        validationList.add(new PatchingExecutionModeValidator());
        validationList.add(new PatchApplicableValidator());
        String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // From primary version 23.0.0.0.0 on, rolling RAC sessions add a two-stage check unless
        // sidb-only or skip.rrpatch is set. For example, a rolling rollback on RAC gets
        // TwoStageRollbackValidator and the matching apply gets TwoStageAutoRollbackValidator.
        if (DBPatchingUtil.isVersionEqalOrlater(primaryVersion, "23.0.0.0.0")) {
            if (this.getPatchSession().isRollback()) {
                if (!DBPatchingHelper.isNonRollingMode(this.getPatchSession().getOptions()) && !sidbOnlyOption && racType && !skipRRPatch) {
                    validationList.add(new TwoStageRollbackValidator());
                }
            } else {
                if (!DBPatchingHelper.isNonRollingMode(this.getPatchSession().getOptions()) && !sidbOnlyOption && racType && !skipRRPatch) {
                    validationList.add(new TwoStageAutoRollbackValidator());
                }
            }
            if (DBPatchingHelper.isOOPSwitchbackSession(this.getPatchSession().getOptions())) {
                // no extra validation for OOP switchback
            } else if (DBPatchingHelper.isOOPApplySwitchCloneSession(this.getPatchSession().getOptions())) {
                // no extra validation for OOP switch clone
            } else {
                // no extra validation for other sessions
            }
        }

        // Outside OOP sessions, patching-mode consistency is checked unless sidb-only is set. The
        // RAC non-rolling check is added only for non-rolling, non-analyze sessions on a RAC
        // target.
        if (!(DBPatchingHelper.isOOPPatchingSession(this.getPatchSession().getOptions()))) {
            if (!sidbOnlyOption) {
                validationList.add(new ConsistentPatchingModeValidator());
            }

            if (DBPatchingHelper.isNonRollingMode(this.getPatchSession().getOptions())) {
                if (!isAnalyzeMode) {
                    if (racType) {
                        validationList.add(new RACNonRollingValidator());
                    }
                }
            }
        }

        if (!(DBPatchingHelper.isOOPPatchingSession(this.getPatchSession().getOptions()))) {
            // Here the CRS test uses the target's own type, while racType above uses its product
            // type's type.
            if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                validationList.add(new CluvfyValidator());
            }
        }

        // For OOP apply sessions that are neither switchback nor switch clone, the first node runs
        // the cluster check on CRS targets. Every other node instead checks its patch list.
        if (DBPatchingHelper.isOOPPatchingSession(this.getPatchSession().getOptions())) {
            if (DBPatchingHelper.isOOPSwitchbackSession(this.getPatchSession().getOptions())) {
                // no extra validation for OOP switchback
            } else if (DBPatchingHelper.isOOPApplySwitchCloneSession(this.getPatchSession().getOptions())) {
                // no extra validation for OOP switch clone
            } else {
                if (OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)) {
                    if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                        validationList.add(new CluvfyValidator());
                    }
                } else {
                    validationList.add(new PatchListOOPValidator()); // Validate patch list
                }
            }
        }

        List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
        MultipleValidationResult multipleValidationResult = null;
        // A failed validator does not stop the loop, so every listed validator runs and all
        // failures are gathered.
        for (IValidator validator : validationList) {
            multipleValidationResult = validator.validate(params);
            for (Iterator iterator = multipleValidationResult.getValidationResultList().iterator(); iterator.hasNext(); ) {
                ValidationResult validationResult = (ValidationResult) iterator.next();
                logger.info("Validation status :: " + validationResult.getStatus());
                if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
                    logger.info("Validation failed with reason  :: " + validationResult.getFailureReason());
                    // The same published message that execute puts in the result detail is logged
                    // here for each failure.
                    logger.info("Validation failed due to :" + OPatchAutoHelper.getPublishedMessage(Integer.toString(validationResult.getFailureReason().getErrorCode()), new Object[]{validationResult.getPayload()}));
                    failedValidations.add(validationResult);
                }
            }
        }

        return failedValidations;
    }

    /**
     * Maps the incomplete, success, warning and failure statuses to this action's localized
     * messages built from the target's reporting string. Any other status uses the superclass
     * message.
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;

        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("ValidationPatchAction.start.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("ValidationPatchAction.success.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("ValidationPatchAction.warning.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("ValidationPatchAction.failure.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;
    }

    /**
     * Builds a new set on each call with four types. RAC shared and RAC non-shared are not among
     * them, although invokeInitPhase counts them as RAC.
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    /**
     * This action contributes no execution steps; its work is done directly in execute.
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        return null;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * The same weight is returned for every goal.
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        return 30;
    }

    /**
     * True only while the current goal equals the init goal set in the constructor.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
            isAnalyzeSupported = true;
        }
        return isAnalyzeSupported;
    }

    /**
     * Adds nothing to the superclass clone beyond narrowing the declared return to PatchAction.
     */
    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }
}
