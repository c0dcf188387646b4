/*
 * Checks the patching execution mode for SIHA, SIDB, RAC and CRS targets during the init goal, and
 * produces no execution steps. execute reads session and product options into a ValidationParam
 * whose slots are the ordinals of ValidationParamKey, marks the phase as POST_TOPOLOGY and hands
 * the params to invokeInitPhase. invokeInitPhase runs PatchingExecutionModeValidator and keeps
 * only FAILED results. execute turns the first of those into a failure result, using the published
 * message for the error code. The ordering weight is 30 for every goal, and analyze is supported
 * only while the current goal is init.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Action responsible for validating the patching execution mode of the targets being patched,
 * using the post topology validation phase.
 */
public class ValidationPatchAction extends DBCommonPatchAction {

    Logger logger = Logger.getLogger(ValidationPatchAction.class.getName());

    /**
     * Registers the action under the init goal; isAnalyzeSupported also checks for this goal.
     */
    public ValidationPatchAction() {
        super(InitPhase.Goal.init);
    }

    @Override
    public final PatchActionResult execute(PatchTarget patchTarget) {

        // This default result is returned unchanged when no validation fails.
        PatchActionResult patchActionResult = new PatchActionResult();
        OPatchAutoOptions options = getPatchSession().getOptions();
        // Values are stored by enum ordinal, so each slot's meaning depends on the order in which
        // ValidationParamKey declares its constants.
        ValidationParam params = new ValidationParam();

        //set config graph and validation phase in params
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.POST_TOPOLOGY);

        // If any option lookup throws, the params after that point stay unset; validation still
        // runs afterwards with whatever was filled in.
        try {
            OPatchAutoOption option = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
            // Boolean.valueOf gives true only for "true" in any letter case; null or any other
            // text gives false.
            boolean isRemote = Boolean.valueOf(option.getValue());
            params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), isRemote);
            boolean isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
            params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), isAnalyzeSession);
            params.set(ValidationParamKey.OOP_ENABLED.ordinal(), DBPatchingHelper.isOOPPatchingSession(options));
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(),  DBPatchingHelper.isOHOrDatabaseOptionSpecified(options));
            
            // The non-rolling switch is read from the product support manager's options, not from
            // the session options used above.
            params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), getPatchSession().getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled());
            // The analyzed patch list for this target's home may be null when no analysis has
            // recorded patches for it.
            params.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(), SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome(true).getLocation()));
            params.set(ValidationParamKey.OOP_OPERATION_TYPE.ordinal(), DBPatchingHelper.getOperationType(options));
            params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));
            params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(), DBPatchingHelper.isGenerateStepCommand(options));
            boolean sidbOnlyOption = Boolean.valueOf(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue())
                    || options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();

        } catch (OPatchAutoException e) {
            e.printStackTrace();
        }
        // Only FAILED results come back, in the order the validators produced them.
        List<ValidationResult> failedValidations = invokeInitPhase(params);

        // Stops at the first failure: only that result's message goes into the detail, and later
        // failures appear only in the log written by invokeInitPhase.
        for (ValidationResult result : failedValidations) {
            if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
                patchActionResult = new PatchActionResult(PatchActionStatus.failure);

                // The error code, as a string, selects the published message, and the result's
                // payload is its only format argument.
                patchActionResult.addDetail(OPatchAutoHelper.getPublishedMessage(Integer.toString(result.getFailureReason().getErrorCode()), new Object[]{result.getPayload()}));
                return patchActionResult;
            }
        }
        return patchActionResult;
    }

    /**
     * Runs each validator in the list, which here is PatchingExecutionModeValidator alone. Every
     * result's status is logged at fine level, and each FAILED result is also logged at info level
     * and collected.
     */
    public List<ValidationResult> invokeInitPhase(ValidationParam params) {
        ValidationPhase validationPhase = (ValidationPhase) params.get(ValidationParamKey.VALIDATION_PHASE.ordinal());

        List<IValidator> validationList = new ArrayList<IValidator>();
        validationList.add(new PatchingExecutionModeValidator());

        List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();

        MultipleValidationResult multipleValidationResult = null;
        for (IValidator validator : validationList) {
            multipleValidationResult = validator.validate(params);

            for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
                logger.fine("Validation status :: " + validationResult.getStatus());

                if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
                    logger.fine("Validation failed with reason  :: " + validationResult.getFailureReason());

                    // The same message built here is built again by execute for the failure
                    // detail, so the log and the result show the same text.
                    logger.info("Validation failed due to :" + OPatchAutoHelper.getPublishedMessage(Integer.toString(validationResult.getFailureReason().getErrorCode()), new Object[]{validationResult.getPayload()}));
                    failedValidations.add(validationResult);
                }
            }
        }
        return failedValidations;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // Keys follow "ValidationPatchAction.<state>.message", formatted with the target's
        // reporting string; unlisted statuses use the parent's message.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("ValidationPatchAction" + ".start" + ".message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("ValidationPatchAction" + ".success" + ".message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("ValidationPatchAction" + ".warning" + ".message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("ValidationPatchAction" + ".failure" + ".message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());

        return targetList;
    }

    /**
     * No steps are generated, since all the work happens in the execute override.
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        return null;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // The weight is 30 for every goal, with no per-goal branch.
        return 30;
    }

    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        // Analyze is supported only while the current goal equals the init goal.
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
            isAnalyzeSupported = true;
        }
        return isAnalyzeSupported;
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }
}
