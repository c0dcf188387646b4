/*
 * Runs the init-goal validation for one patch target. execute copies session options and planner
 * state into a ValidationParam, keyed by ValidationParamKey ordinals. invokeInitPhase then picks
 * the validators that fit this target and session and returns only their FAILED results. The first
 * failure makes the action fail and flags the session XML for deletion. Otherwise, OOP sessions
 * that are not analyze or generate-step runs save the OOP session cookie before validation is
 * marked complete. State is shared through the PatchPlanner, SessionData and OOPSessionInfoHandler
 * singletons.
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
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Bound to InitPhase.Goal.init by its constructor, and reports ordering weight 30 whatever goal is
 * passed.
 */
public class ValidationPatchAction extends DBCommonPatchAction {
	Logger logger = Logger.getLogger(ValidationPatchAction.class.getName());

	public ValidationPatchAction() {
		super(InitPhase.Goal.init);
	}

	@Override
	public final PatchActionResult execute(PatchTarget patchTarget) {
		PatchActionResult patchActionResult = new PatchActionResult();
		OPatchAutoOptions options = this.getPatchSession().getOptions();
		
		ValidationParam params = new ValidationParam();
		// VALIDATION_PHASE is always POST_TOPOLOGY here, so validators see this call as the
		// post-topology check.
		params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
		params.set(ValidationParamKey.PATCH_TARGET.ordinal(), patchTarget);
		params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.POST_TOPOLOGY);
		try {
			// The option's string value goes through Boolean.valueOf, so any value other than
			// "true" in any letter case, including null, gives false.
			OPatchAutoOption option = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
			boolean isRemote = Boolean.valueOf(option.getValue()).booleanValue();
			params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), Boolean.valueOf(isRemote));

			boolean isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
			params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), Boolean.valueOf(isAnalyzeSession));

			params.set(ValidationParamKey.OOP_ENABLED.ordinal(),
					Boolean.valueOf(DBPatchingHelper.isOOPPatchingSession(options)));
			params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(),
					Boolean.valueOf(DBPatchingHelper.isOHOrDatabaseOptionSpecified(options)));
			params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), Boolean.valueOf(
					getPatchSession().getProductSupportManager().getOptions()
							.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue())
							.isSwitchEnabled()));
			// The analyzed patch list is looked up by the location of the target's home, so each
			// home gets its own list.
			params.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(),
					SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome(true).getLocation()));
			params.set(ValidationParamKey.OOP_OPERATION_TYPE.ordinal(),
					DBPatchingHelper.getOperationType(options));
			params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));
			params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(),
					DBPatchingHelper.isGenerateStepCommand(options));
			SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
			params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);

			this.getPatchSession();
			// OPERATION is set to either rollback or apply. PATCHPACKAGESBAG is set only on the
			// apply branch and only when the session is not an OOP switch session, so validators
			// in those other sessions find no bag under that key.
			if (this.getPatchSession().isRollback()) {
				params.set(ValidationParamKey.OPERATION.ordinal(), OPatchAutoCommand.rollback);
			} else {
				params.set(ValidationParamKey.OPERATION.ordinal(), OPatchAutoCommand.apply);
				if ((!this.getPatchSession().isRollback())
						|| (StringUtil.isNullOrEmpty(options.getOption("id").getValue()))) {
					if (!DBPatchingHelper.isOOPSwitchPatchingSession(options)) {

						PatchPlanner patchPlanner = PatchPlanner.getInstance();
						PatchPackagesBag patchPackagesBag = patchPlanner.getOPlanEnv().getPatchesBag();
						params.set(ValidationParamKey.PATCHPACKAGESBAG.ordinal(), patchPackagesBag);

					}
				}
			}

			boolean sidbOnlyMode = (Boolean.valueOf(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue())
					.booleanValue())
					|| (options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled());

		} catch (OPatchAutoException e) {
			// If any option read throws, that exception becomes the result and no validator runs.
			e.printStackTrace();
			patchActionResult = new PatchActionResult(e);
			return patchActionResult;
		}
		// Runs only when building params above succeeded; a failed option read ends the action
		// with that exception as its result.
		List<ValidationResult> failedValidations = invokeInitPhase(params);
		// Only the first FAILED result becomes the action's detail and ends the method.
		// invokeInitPhase has already logged every failure.
		for (ValidationResult result : failedValidations) {
			if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
				patchActionResult = new PatchActionResult(PatchActionStatus.failure);
				// Marks the session XML for deletion, so a failed validation does not leave
				// session state for later steps.
				SessionData.getInstance().setDeleteSessionXML(true);
				_logger.info("Session failed in ValidationPatchAction : true");

				// The failure reason's error code, turned into a string, is the published-message
				// key, and the payload is its single argument.
				patchActionResult.addDetail(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(result.getFailureReason().getErrorCode()), new Object[] { result.getPayload() }));
				return patchActionResult;
			}
		}

		try {
			// The cookie update is skipped for analyze and generate-step runs, so those runs leave
			// the OOP session files untouched.
			if (DBPatchingHelper.isOOPPatchingSession(options)) {

				if ((getPatchSession().isAnalyze()) || (DBPatchingHelper.isGenerateStepCommand(options))) {

				} else {
					logger.info("Updating cookie files after validations.");
					String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
					// The $HOST_NAME placeholder in the file-name constant is replaced by the
					// domain-less host name, and the result is appended to the OPatchAuto home to
					// build the cookie path.
					sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
					String oopSessionFilePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;

					if (options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY
						.getValue()).isSwitchEnabled()) {
						// The non-rolling flag must be set on the handler before
						// saveOOPSessionCookie so that the saved cookie carries it.
						OOPSessionInfoHandler.getInstance().setNonRolling();
					}

					OOPSessionInfoHandler.getInstance().saveOOPSessionCookie(oopSessionFilePath);

					if (getPatchSession().isRollback()) {
						String sbSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
						sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME",
								DBPatchingHelper.getHostNameWithoutDomain(
										OPatchAutoHelper.getOPatchAutoHost()));
						// File.delete returns false instead of throwing when the file is absent,
						// and the result is ignored. A missing switchback file is therefore not an
						// error.
						File switchBackFile = new File(OPatchAutoHelper.getOPatchAutoHome() + sbSessionInfoFile);
						switchBackFile.delete();
					}
				}
			}

		} catch (OPatchAutoException e) {
			// A failure while saving the cookie is handled like a validation failure: session XML
			// is flagged for deletion and the exception becomes the result.
			SessionData.getInstance().setDeleteSessionXML(true);
			_logger.info("Session failed exception in ValidationPatchAction : true");
			patchActionResult = new PatchActionResult(e);
			return patchActionResult;
		}

		// Reached only after validation and cookie handling have both succeeded.
		SessionData.getInstance().setValidationCompleted(true);

		return patchActionResult;
	}

	/**
	 * Builds the validator list from the target type and session options, then runs every
	 * validator in order. It does not stop at the first failure, so the returned list holds all
	 * FAILED results and is empty when everything passes. params must hold PATCH_TARGET,
	 * VALIDATION_PHASE and ANALYZE_OPTION.
	 */
	public List<ValidationResult> invokeInitPhase(ValidationParam params) {
		// The plain, shared and non-shared RAC types all count as RAC for the two-stage and
		// non-rolling checks below.
		HashSet<String> RACTypes = new HashSet();
		RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
		RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
		RACTypes.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());

		PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());

		boolean racType = RACTypes.contains(patchTarget.getProductType().getType());
		boolean sidbOnlyOption = DBPatchingHelper.isSidbOnlyMode(getPatchSession().getOptions());

		boolean skipRRPatch = false;
		// skip.rrpatch is read from the product support manager's options. If reading it fails, it
		// counts as false, so the two-stage validators stay eligible.
		try {
			skipRRPatch = getPatchSession().getProductSupportManager().getOptions()
					.getOption("skip.rrpatch").isSwitchEnabled();
			logger.info("Skip RRPatch :: " + skipRRPatch);
		} catch (OPatchAutoException e) {
			skipRRPatch = false;
			e.printStackTrace();
		}

		ValidationPhase validationPhase = (ValidationPhase) params
				.get(ValidationParamKey.VALIDATION_PHASE.ordinal());
		// Unboxing throws NullPointerException if the caller stored no ANALYZE_OPTION.
		boolean isAnalyzeMode = ((Boolean) params.get(ValidationParamKey.ANALYZE_OPTION.ordinal())).booleanValue();

		List<IValidator> validationList = new ArrayList();
	

		// These two validators are added for every target and session, and they run first.
		validationList.add(new PatchingExecutionModeValidator());

		validationList.add(new PatchApplicableValidator());

		String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();

	

		// Two-stage validators apply only when the primary patch version is 23.0.0.0.0 or later,
		// and only for rolling RAC sessions that are neither SIDB-only nor skip.rrpatch. Rollback
		// adds TwoStageRollbackValidator and apply adds TwoStageAutoRollbackValidator. For
		// example, a rolling RAC apply at a lower primary version adds neither.
		if (DBPatchingUtil
				.isVersionEqalOrlater(primaryVersion, "23.0.0.0.0")) {
			if (this.getPatchSession().isRollback()) {
				if ((!DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())) && (!sidbOnlyOption)
						&& (racType) && (!skipRRPatch)) {
					validationList.add(new TwoStageRollbackValidator());
				}
			} else if ((!DBPatchingHelper.isNonRollingMode(this.getPatchSession().getOptions()))
					&& (!sidbOnlyOption) && (racType) && (!skipRRPatch)) {
				validationList.add(new TwoStageAutoRollbackValidator());
			}
			if ((!DBPatchingHelper.isOOPSwitchbackSession(getPatchSession().getOptions()))
					&& (!DBPatchingHelper.isOOPApplySwitchCloneSession(getPatchSession().getOptions()))) {
			}
		}

		// Outside OOP sessions, consistent-mode checking is skipped only in SIDB-only mode.
		// RACNonRollingValidator is added only for a non-rolling RAC target when not analyzing.
		if (!DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())) {
			if (!sidbOnlyOption) {
				validationList.add(new ConsistentPatchingModeValidator());
			}
			if ((DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions())) && (!isAnalyzeMode)
					&& (racType)) {
				validationList.add(new RACNonRollingValidator());
			}
		}

		// Outside OOP sessions, CRS targets get the cluvfy check here. The OOP branch below adds
		// it only on the first node, so the two branches never both add it.
		if (!DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())) {
			if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
				validationList.add(new CluvfyValidator());
			}
		}

		
		// OOP sessions that are neither switchback nor apply-switch-clone split by node. The first
		// node runs cluvfy when the target is CRS, and every other node runs PatchListOOPValidator
		// instead.
		if ((DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions()))
				&& (!DBPatchingHelper.isOOPSwitchbackSession(getPatchSession().getOptions())) && (
						(!DBPatchingHelper.isOOPApplySwitchCloneSession(getPatchSession().getOptions())))) {
			if (OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)) {

				if (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
					validationList.add(new CluvfyValidator());
				}
			} else {
				validationList.add(new PatchListOOPValidator());
			}
		}

		List<ValidationResult> failedValidations = new ArrayList();
		MultipleValidationResult multipleValidationResult = null;

		// A validator may return several results. Each one is logged, and each FAILED one is kept
		// in list order.
		for (IValidator validator : validationList) {
			multipleValidationResult = validator.validate(params);
			for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
				logger.info("Validation status :: " + validationResult.getStatus());
				if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
					logger.info("Validation failed with reason  :: " + validationResult.getFailureReason());
					logger.info("Validation failed due to :"+OPatchAutoHelper.getPublishedMessage(
									Integer.toString(validationResult.getFailureReason().getErrorCode()),
									new Object[]{ validationResult.getPayload() }));
					
					failedValidations.add(validationResult);
				}
			}
		}
		return failedValidations;
	}

	@Override
	public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
		String statusMsg = null;

		switch (status) {
		case incomplete:
			statusMsg = getLocalizedString("ValidationPatchAction.start.message",
					new Object[] { patchTarget.toReportingString() });
			break;
		case success:
			statusMsg = getLocalizedString("ValidationPatchAction.success.message",
					new Object[] { patchTarget.toReportingString() });

			break;
		case warning:
			statusMsg = getLocalizedString("ValidationPatchAction.warning.message",
					new Object[] { patchTarget.toReportingString() });

			break;
		case failure:
			statusMsg = getLocalizedString("ValidationPatchAction.failure.message",
					new Object[] { patchTarget.toReportingString() });

			break;
		default:
			statusMsg = super.getStatusMessage(patchTarget, status);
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

	@Override
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
		return null;
	}

	public boolean isRollbackSupported() {
		return true;
	}

	@Override
	public int getOrderingWeight(Goal goal) {
		return 30;
	}

	/**
	 * Analyze is supported only while the current goal is InitPhase's init goal.
	 */
	public boolean isAnalyzeSupported() {
		boolean isAnalyzeSupported = false;

		Goal curGoal = getCurrentGoal();

		if (curGoal.equals(InitPhase.Goal.init)) {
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
