/*
 * Runs the opatchauto core binary command against each database or Grid Infrastructure home, both
 * in the init goal (analysis) and in the binary_patching goal, and turns its outcome into a
 * PatchActionResult. generateSteps builds the commands and records a session result file per
 * target in sessionResultFileList. executeSteps creates the needed directories, substitutes the
 * patch location into each command and runs it as the home owner. It then reads the serialized
 * SessionResults from that file and attaches a summary and BinaryActionResultData. postExecute
 * hands that data to the patching information store, the patch ID processor, the out-of-place
 * session info and the summary creator, while the remote-preparation methods ship the file map and
 * the non-rolling option to remote hosts.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.FileUtils;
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
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingInformationStore;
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
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;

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
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Patch action that runs only on the local host, supports rollback, local parallel execution and
 * analysis (in init only), and is ordered with a fixed weight of 90.
 */
public class OPatchAutoBinaryAction extends DBCommonPatchAction
{
  /**
   * Container parameter key for the target-to-session-file map; prepareRemoteActionExecutionHost
   * and setupRemoteActionExecutionEnvironment use the same text as a literal.
   */
  private static final String APPLY_ROLLBACK_SESSION_RESULT_FILE = "APPLY_ROLLBACK_SESSION_RESULT_FILE";
  /**
   * Filled by createSummary in pairs (a status name, then summary text) and set as the result
   * details; retrieveSummaryDetails later reads the first entry as the status.
   */
  private List<String> executionSummary = null;

  /**
   * Builds the command steps and the session result file names for a target.
   */
  private BinaryPatchCommand binaryCommand = null;

  /**
   * Session result file path per target: written by generateSteps, read by executeSteps, and
   * replaced by the shipped map on remote hosts; a concurrent map because targets may run in
   * parallel locally.
   */
  private Map<PatchTarget, String> sessionResultFileList = new ConcurrentHashMap();

  public OPatchAutoBinaryAction()
  {
    // Registers the action for the init goal and the binary_patching goal.
    super(com.oracle.glcm.patch.auto.lifecycle.InitPhase.Goal.init, OfflinePhase.Goal.binary_patching);
    this.binaryCommand = new BinaryPatchCommand();
  }

  public Set<String> getSupportedProductTypes()
  {
    // Builds a new set on each call, so callers may modify it.
    HashSet targetList = new HashSet();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }

  public boolean isActionRequired(PatchTarget patchTarget)
    throws PatchActionException
  {
    // A false answer from the base class is final; the checks below can only turn true into false.
    boolean isActionRequired = super.isActionRequired(patchTarget);

    if (!isActionRequired) {
      return isActionRequired;
    }

    OPatchAutoOptions options = getPatchSession().getOptions();
    // Out-of-place switch sessions never run this action, and out-of-place sessions on a shared
    // home run it only on the first node, because the binaries are shared.
    if ((DBPatchingHelper.isOOPSwitchPatchingSession(options)) || ((DBPatchingHelper.isOOPPatchingSession(options)) && (patchTarget.getHome().isSharedHome()) && (!OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget))))
    {
      isActionRequired = false;
    }

    // Also skipped when the helper reports that the init session for deployment should be skipped
    // for the current goal.
    if ((isActionRequired) && (DBPatchingHelper.skipDeployInitSession(options, getPatchSession().getCurrentGoal())))
    {
      isActionRequired = false;
    }

    return isActionRequired;
  }

  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }

  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
    throws OPatchAutoException
  {
    // Runs before the generate-step-command check, so the AIX library unload happens even when
    // commands are only generated.
    prepareHomeForPatching(patchTarget);

    String type = patchTarget.getType();
    if ((patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())) || (patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())))
    {
      type = DBProductTypes.PRODUCT_TYPE_RAC.getValue();
    }
    type = type.toUpperCase();

    // In generate-step-command mode the base class handles the steps, so no result file is read
    // and no summary is built here.
    if (DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions()))
    {
      return super.executeSteps(executionSteps, patchTarget);
    }
    PatchActionResult returnobj = new PatchActionResult();

    int returnCode = 0;
    String errorMsg = "";
    // Also creates the storage and log directories in the home; the returned value replaces the
    // TEMP_PATCH_LOC token in each command.
    String patchInformation = getPatchInformation(executionSteps, patchTarget);

    SessionResults results = null;

    long startTime = System.currentTimeMillis();
    for (ExecutionStep executionStep : executionSteps) {
      List<ExecutionStep.Command> commands = executionStep.getCommand();
      for (ExecutionStep.Command cmd : commands) {
        // The session file is read again after every command, so results always reflect the most
        // recent command that produced one.
        GISystemCall.ExecReturn ret = executeCommand(patchTarget, patchInformation, cmd);
        returnCode = ret.getReturnCode();
        errorMsg = ret.getErrorMessage();

        this._logger.info("Opatchcore binary return code=" + returnCode);
        this._logger.info("Opatchcore binary output=" + ret.getNormalMessage());
        this._logger.info("Opatchcore binary error message=" + errorMsg);

        String sessionFile = (String)this.sessionResultFileList.get(patchTarget);
        results = readResult(sessionFile);

        // In analyze mode the status is success whatever the return code; failures show up only in
        // the summary built below.
        if (getPatchSession().isAnalyze())
        {
          returnobj = new PatchActionResult(PatchActionStatus.success);
        }
        else
        {
          StringBuilder builder = new StringBuilder();
          // The first command with a nonzero return code ends the loop with a failure, whose
          // detail is the parsed fail summary when a result file was read, otherwise the command's
          // standard output.
          if (returnCode == 0) {
            returnobj = new PatchActionResult(PatchActionStatus.success);
          }
          else
          {
            returnobj = new PatchActionResult(PatchActionStatus.failure);
            if (results == null)
              builder = generateErrorSummary(patchTarget, executionStep, cmd.getValue(), ret.getNormalMessage(), ret.getErrorMessage());
            else {
              builder = generateErrorSummary(patchTarget, executionStep, cmd.getValue(), results.collectFailSummary(), ret.getErrorMessage());
            }

            List details = new ArrayList();
            details.add(builder.toString());
            returnobj.setDetails(details);

            return returnobj;
          }
        }
      }

    }

    // After a successful init on a CRS or RAC target, the analyzed patches are checked against the
    // non-rolling option; the first FAILED validation turns the result into a failure carrying the
    // published message for its error code.
    if ((returnobj.isSuccess()) && (results != null) && (getCurrentGoal().equals(InitPhase.Goal.init)) && (isCrsOrRacTarget(patchTarget))) {
      List<ValidationResult> validationResultList = validatePatchExecutionMode(results.getAnalyzedOpatchPatchList());
      for (ValidationResult result : validationResultList) {
        if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
          returnobj = new PatchActionResult(PatchActionStatus.failure);

          returnobj.addDetail(OPatchAutoHelper.getPublishedMessage(Integer.toString(result.getFailureReason().getErrorCode()), new Object[] { result.getPayload() }));

          return returnobj;
        }
      }
    }

    long endTime = System.currentTimeMillis();
    if (this._logger.isLoggable(Level.FINEST)) {
      long duration = endTime - startTime;
      this._logger.finest("Time taken for execution of steps opatchauto binary step :: " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds");
    }
    // Result data is attached only for a zero return code; in analyze mode a nonzero code still
    // gives success but with no BinaryActionResultData, so postExecute receives null data.
    if (results != null) {
      this._logger.info(results.collectSessionSummary());

      if (returnCode == 0) {
        BinaryActionResultData resultData = new BinaryActionResultData();
        fillAdditionalPatchDetails(results, patchInformation, resultData);
        returnobj.setResultData(resultData);
      }
    }

    // A summary is recorded when either a result file was read or the command wrote error text.
    if ((results != null) || (!StringUtil.isNullOrEmpty(errorMsg))) {
      createSummary(returnCode, results, errorMsg);
    }

    if ((this.executionSummary != null) && (!this.executionSummary.isEmpty()))
    {
      returnobj.setDetails(this.executionSummary);
    }
    return returnobj;
  }

  private boolean isCrsOrRacTarget(PatchTarget patchTarget)
  {
    String type = patchTarget.getProductType().getType();

    return (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) || (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue()));
  }

  /**
   * Rewrites the command text in place, so the substituted location stays on the step object after
   * this call.
   */
  private GISystemCall.ExecReturn executeCommand(PatchTarget patchTarget, String patchInformation, ExecutionStep.Command cmd) {
    cmd.setValue(cmd.getValue().replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), patchInformation));

    // The command runs as the owner of oraInst.loc in the home, with credentials looked up through
    // the session's credential manager.
    String ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
    this._logger.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[] { ohOwner, cmd.getValue() }));
    GISystemCall.ExecReturn ret = DBPatchingHelper.process(cmd.getValue(), ohOwner, patchTarget, getPatchSession().getCredentialManager());
    return ret;
  }

  /**
   * Returns the patch ID for a rollback by patch ID, otherwise the patch location from the
   * session, possibly replaced by an updated location derived from the steps.
   */
  private String getPatchInformation(List<ExecutionStep> executionSteps, PatchTarget patchTarget) throws OPatchAutoException {
    boolean isRollbackPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
    String patchInformation = null;
    if (isRollbackPatchID)
      patchInformation = getPatchSession().getPatchId();
    else {
      patchInformation = DBPatchingHelper.getPatchLocation(getPatchSession());
    }

    // Directories are only created when commands are really executed; each is created with the
    // home owner's (or current user's) credential.
    if (!DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
      Home home = patchTarget.getHome(true);

      String patchStorageDirectoryPath = DBPatchingUtil.getPatchStorageDirectoryPath(home.getLocation());

      CredentialManager credentialMgr = getPatchSession().getCredentialManager();
      Credential credential = DBPatchingHelper.getOwnerOrCurrentUserCred(patchTarget, credentialMgr);

      // Patch storage directory, mode 700.
      DBPatchingHelper.createPatchDirectory(home.getLocation(), patchStorageDirectoryPath, credential, "700");

      String opatchauto_storage = home.getLocation() + File.separator + ".opatchauto_storage";
      // The .opatchauto_storage directory in the home, mode 750.
      DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchauto_storage, credential, "750");

      String opatchautoDB = home.getLocation() + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB;

      // opatchauto log directory under cfgtoollogs, mode 775.
      DBPatchingHelper.createPatchDirectory(home.getLocation(), opatchautoDB, credential, "775");

      // A rollback by patch ID keeps the ID, since no location applies.
      if ((!isRollbackPatchID) && (isUpdatedPatchLocationRequired(executionSteps)))
        patchInformation = findUpdatedPatchLocation(executionSteps, patchTarget);
    }
    return patchInformation;
  }

  /**
   * Only in the binary_patching goal on AIX: unloads shared libraries using the password of the
   * user running this JVM, and reports the slibclean command when the unload succeeds.
   */
  private void prepareHomeForPatching(PatchTarget target)
    throws OPatchAutoException
  {
    if ((getPatchSession().getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) && 
      (DBPatchingUtil.isAIXPlatform())) {
      boolean issuccessful = DBPatchingHelper.unloadAIXfiles(target, getPassword(target, System.getProperty("user.name")));
      if (issuccessful)
        Reporting.report(OPatchAutoHelper.getLocalizedString("BinaryAction.slbin.command.success", new Object[] { "/usr/sbin/slibclean" }));
    }
  }

  /**
   * Localized "rolling back" or "applying" wording, chosen from the session's rollback flag.
   */
  private String getSessionString()
  {
    String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rollingback.value") : getLocalizedString("applying.value");

    return sessionVal;
  }

  /**
   * Localized past-tense wording ("rolled back" or "applied") for completed sessions.
   */
  private String getCompletedSessionString() {
    String sessionVal = getPatchSession().isRollback() ? getLocalizedString("rolledback.session.value") : getLocalizedString("applied.session.value");

    return sessionVal;
  }

  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException
  {
    ArrayList executionList = new ArrayList();

    // For a shared home in binary_patching, the step may be needed on only one node; otherwise a
    // skip message is reported and an empty step list is returned.
    if ((patchTarget.getHome().isSharedHome()) && (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching))) {
      boolean isRequired = isStepExecutionRequiredForSharedHome(patchTarget);
      if (!isRequired) {
        Reporting.report(getLocalizedString("BinaryAction.binary.patching.skipped", new Object[] { patchTarget.getProductType().getType() }));
        return executionList;
      }
    }
    String sessionResultFile = null;
    // The init goal uses flag 1 and other goals flag 0; prepareRemoteActionExecutionHost makes the
    // same choice, and both must agree so remote hosts look for the same file.
    if (getCurrentGoal().equals(InitPhase.Goal.init))
      sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte)1);
    else {
      sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte)0);
    }

    executionList = this.binaryCommand.generateCommand(patchTarget, getCurrentGoal(), getPatchSession(), sessionResultFile);

    // Stored so executeSteps can find the file that this target's command writes.
    this.sessionResultFileList.put(patchTarget, sessionResultFile);
    return executionList;
  }

  public boolean isRollbackSupported()
  {
    return true;
  }

  /**
   * Analysis is offered only while the current goal is init.
   */
  public boolean isAnalyzeSupported()
  {
    boolean isAnalyzeSupported = false;

    if (getCurrentGoal().equals(InitPhase.Goal.init)) {
      isAnalyzeSupported = true;
    }
    return isAnalyzeSupported;
  }

  public boolean isLocalParallelExecutionSupported()
  {
    return true;
  }

  /**
   * The same weight for any goal.
   */
  public int getOrderingWeight(Goal goal)
  {
    return 90;
  }

  /**
   * Picks the init or binary message key for each status; binary messages also get the apply or
   * rollback wording. Other statuses fall back to the base class, and every message is passed
   * through addTag.
   */
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status)
  {
    String statusMsg = null;

    switch (status) {
    case incomplete:
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.start.message", new Object[] { patchTarget.toReportingString() });
      }
      else
      {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.start.message", new Object[] { getSessionString(), patchTarget.toReportingString() });
      }

      break;
    case failure:
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.failure.message", new Object[] { patchTarget.toReportingString() });
      }
      else
      {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.failure.message", new Object[] { getSessionString(), patchTarget.toReportingString() });
      }

      break;
    case warning:
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.warning.message", new Object[] { patchTarget.toReportingString() });
      }
      else
      {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.warning.message", new Object[] { getCompletedSessionString(), patchTarget.toReportingString() });
      }

      break;
    case success:
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.init.success.message", new Object[] { patchTarget.toReportingString() });
      }
      else
      {
        statusMsg = getLocalizedString("OPatchCoreBinaryAction.binary.success.message", new Object[] { getCompletedSessionString(), patchTarget.toReportingString() });
      }

      break;
    default:
      statusMsg = super.getStatusMessage(patchTarget, status);
    }

    statusMsg = addTag(statusMsg);
    return statusMsg;
  }

  /**
   * Runs on the coordinating host: computes each container target's session file name the same way
   * generateSteps does and ships the map, plus "true" for the non-rolling option when its switch
   * is enabled.
   */
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
    throws RemoteConnectionException, PatchActionException
  {
    super.prepareRemoteActionExecutionHost(handler, container);

    Map sessionResultFileList = new HashMap();
    for (PatchTarget patchTarget : container.getPatchTargets()) {
      String sessionResultFile = null;
      if (getCurrentGoal().equals(InitPhase.Goal.init))
        sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte)1);
      else {
        sessionResultFile = this.binaryCommand.getSessionFileName(patchTarget, (byte)0);
      }

      sessionResultFileList.put(patchTarget, sessionResultFile);
    }

    // The map is added only when the container has targets.
    if (!sessionResultFileList.isEmpty()) {
      container.addPatchActionParameter("APPLY_ROLLBACK_SESSION_RESULT_FILE", sessionResultFileList);
    }
    try
    {
      if (getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled())
      {
        container.addPatchActionParameter(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue(), Boolean.TRUE.toString());
      }
    }
    catch (OPatchAutoException e) {
      throw new PatchActionException(e);
    }
  }

  /**
   * Runs on the remote host: adopts the shipped file map in place of the local one and copies a
   * non-blank non-rolling value into this session's options.
   */
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container)
    throws PatchActionException
  {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
    this.sessionResultFileList = ((Map)container.getPatchActionParameterValue("APPLY_ROLLBACK_SESSION_RESULT_FILE"));

    String nonRollingVal = (String)container.getPatchActionParameterValue(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
    if (!StringUtil.isNullOrEmpty(nonRollingVal, true))
      try {
        patchSession.getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).setValue(nonRollingVal);
      }
      catch (OPatchAutoException e)
      {
        throw new PatchActionException(e);
      }
  }

  public PatchAction clone()
    throws CloneNotSupportedException
  {
    PatchAction patchAction = super.clone();
    ((OPatchAutoBinaryAction)patchAction).sessionResultFileList = this.sessionResultFileList;
    return patchAction;
  }

  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult)
    throws OPatchAutoException
  {
    super.postExecute(patchTarget, patchActionResult);
    // Failed results are not recorded in the patching information store.
    if (patchActionResult.isFailure()) {
      return;
    }
    // Bookkeeping runs only when the session has patch tracking.
    if (getPatchSession().getPatchTracking() != null) {
      BinaryActionResultData resultData = (BinaryActionResultData)patchActionResult.getTypedResultData(BinaryActionResultData.class);
      // In init, the target is marked skipped when the analysis found no patch to apply on a
      // non-shared home.
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        Boolean isSkipped = Boolean.FALSE;
        if (isPatchTargetToBeSkipped(resultData, patchTarget))
          isSkipped = Boolean.TRUE;
        this._logger.info("isSkipped: " + isSkipped);
        PatchingInformationStore.getInstance().updatePatchTargetStatus(patchTarget, isSkipped);
      }

      retrieveAdditionalInfo(patchTarget, resultData);

      // Summary storage relies on the status-first details that executeSteps set from
      // executionSummary.
      if (isPrintSummary(patchTarget))
        retrieveSummaryDetails(patchTarget, patchActionResult);
    }
  }

  /**
   * Example: non-null data with an empty successful list on a non-shared home gives true; null
   * data, as after a nonzero return code, gives false, as does any shared home.
   */
  private boolean isPatchTargetToBeSkipped(BinaryActionResultData resultData, PatchTarget patchTarget)
  {
    boolean isPatchTargetSkipped = false;
    if ((resultData != null) && ((resultData.getSuccessfulPatchList() == null) || (resultData.getSuccessfulPatchList().isEmpty())) && (!patchTarget.getHome().isSharedHome())) {
      isPatchTargetSkipped = true;
    }

    return isPatchTargetSkipped;
  }

  /**
   * The first detail entry is the status name (FAILURE maps to 1, anything else to 0). It is
   * removed from the result's own list, and the remaining entries are joined without separators.
   * Example: ["SUCCESS", "text"] stores status 0 with summary "text".
   */
  private void retrieveSummaryDetails(PatchTarget patchTarget, PatchActionResult patchActionResult) {
    List detailsList = patchActionResult.getDetailsList();
    if ((detailsList == null) || (detailsList.isEmpty())) {
      return;
    }
    // Uses the summary creator of the "db" product support for the session's command.
    DBPatchingSummaryCreator summaryCreator = ((DBProductSupport)getPatchSession().getProductSupportManager().getProductSupport("db")).getDBPatchingSummaryCreator(getPatchSession().getCommand());

    StringBuilder summary = new StringBuilder();
    // the first detail entry carries the execution status, the rest is the summary text
    String statusID = (String)detailsList.get(0);
    int status = 0;
    if (statusID.equals(ExecutionResult.ExecutionStatus.FAILURE.toString()))
      status = 1;
    detailsList.remove(statusID);
    for (String tmp : patchActionResult.getDetailsList()) {
      summary.append(tmp);
    }

    // Analyze sessions store under patching_analyze, all others under binary_patching.
    if (getPatchSession().isAnalyze())
      summaryCreator.storePatchingSummary(status, SummaryID.patching_analyze, patchTarget, summary.toString());
    else
      summaryCreator.storePatchingSummary(status, SummaryID.binary_patching, patchTarget, summary.toString());
  }

  /**
   * Null result data, as after a nonzero return code, records nothing.
   */
  private void retrieveAdditionalInfo(PatchTarget patchTarget, BinaryActionResultData resultData)
    throws OPatchAutoException
  {
    if (resultData != null) {
      // Only a rollback by patch ID in init passes the analyzed patch infos to the patch ID
      // processor.
      if ((getPatchSession().isRollback()) && (DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())))
        if (getCurrentGoal().equals(InitPhase.Goal.init)) {
          retrieveRollbackPatchIDDetails(patchTarget, resultData.getPatchInfoList());
        }
      // Successful patches are recorded only in the binary_patching goal.
      if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching))
        retrieveSuccessfulPatchList(patchTarget, resultData.getSuccessfulPatchList());
    }
  }

  private void retrieveRollbackPatchIDDetails(PatchTarget patchTarget, List<OPatchPatchInfo> patchInfoList)
    throws OPatchAutoException
  {
    if ((patchInfoList != null) && (patchInfoList.size() > 0))
      PatchIDProcessor.getInstance().updateAnalyzedPatchDetails(patchTarget, patchInfoList);
  }

  /**
   * A null or empty patch list gives an empty result list, which executeSteps treats as passing.
   */
  private List<ValidationResult> validatePatchExecutionMode(ArrayList<OPatchPatchInfo> patchInfoList)
    throws OPatchAutoException
  {
    List validationResultList = new ArrayList();

    if ((patchInfoList != null) && (!patchInfoList.isEmpty())) {
      PatchingExecutionModeValidator executionModeValidator = new PatchingExecutionModeValidator();

      ValidationParam param = new ValidationParam();
      param.set(ValidationParamKey.ANALYZED_PATCHINFO_LIST.ordinal(), patchInfoList);
      // The validator receives the analyzed patches and the current non-rolling option value,
      // keyed by the ordinals of ValidationParamKey.
      param.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getValue());

      MultipleValidationResult resultList = executionModeValidator.validate(param);
      validationResultList = resultList.getValidationResultList();
    }

    return validationResultList;
  }

  /**
   * Entries are patch IDs for a rollback by ID. Otherwise they are locations holding the
   * TEMP_PATCH_LOC token, which fillSuccessfulPatchDetails put there. The token is replaced by the
   * stored patch location without a trailing separator, and then matched exactly against each
   * planner patch location to collect its patch ID.
   */
  private void retrieveSuccessfulPatchList(PatchTarget patchTarget, List<String> successfulPatchList) {
    if ((successfulPatchList != null) && (successfulPatchList.size() > 0)) {
      PatchApplicableTarget target = new PatchApplicableTarget();
      target.setHost(patchTarget.getHost().getHost());
      target.setHome(patchTarget.getHome().getLocation());
      target.setTargetType(patchTarget.getType());
      PatchingInformationStore patchInfoStore = PatchingInformationStore.getInstance();
      ArrayList patchListToStore = new ArrayList();

      boolean isRollbackUsingID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
      List<GenericPatch> genericPatches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();

      for (String patch : successfulPatchList)
      {
        this._logger.finest("Applied Patch: " + patch);
        if (isRollbackUsingID) {
          patchListToStore.add(patch);
        } else {
          // Example: with a stored location of "/stage/p/", the token followed by "/123" becomes
          // "/stage/p/123", which must equal a planner patch location to yield that patch's ID.
          patch = patch.replaceAll(DBCommandParameters.TEMP_PATCH_LOC.getValue(), PatchPlanUtils.removeFileSeperatorAtEnd(patchInfoStore.getPatchLocation()));

          for (GenericPatch subPatch : genericPatches) {
            this._logger.finest("subPatch: " + subPatch.getPatchLocation());
            if (subPatch.getPatchLocation().equals(patch)) {
              patchListToStore.add(subPatch.getPatchID());
            }
          }
        }
      }
      // The collected IDs are persisted only for out-of-place sessions that are not rollbacks.
      if ((DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())) && (!getPatchSession().isRollback())) {
        persistPatchInformation(patchTarget, target, patchListToStore);
      }
    }
  }

  /**
   * Adds the applied patch infos to the clone home's list in this host's out-of-place session
   * info. The patch level must already hold a list for the clone home path.
   */
  private void persistPatchInformation(PatchTarget patchTarget, PatchApplicableTarget target, ArrayList<String> patchListToStore)
  {
    List OPatchPatchInfoList = updatePatchLevelInfo(patchTarget.getHost(), patchTarget.getHome(), patchListToStore);

    OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();

    OracleHomePatchLevel patchLevel = instance.getOOPSessionInfo(patchTarget.getHost().getHost()).getPatchLevelOnNodes();

    String cloneHome = FileUtils.getFile(patchTarget.getHome().getLocation()).getPath();

    ((List)patchLevel.getOracleHomePatchLevel().get(cloneHome)).addAll(OPatchPatchInfoList);

    String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
    // The session info file name carries this host's name without its domain.
    sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));

    // For a shared home, every node with session info gets the clone home's list and the list for
    // the home returned by getHome(true), so all nodes see the same patch level.
    if (patchTarget.getHome(true).isSharedHome())
      for (Home home : patchTarget.getHome(true).getSharedHomeList()) {
        OOPSessionInfo oopSessionInfo = instance.getOOPSessionInfo(home.getHost().getHost());

        if (oopSessionInfo != null) {
          oopSessionInfo.getPatchLevelOnNodes().addOracleHomePatchLevel(cloneHome, (List)patchLevel.getOracleHomePatchLevel().get(cloneHome));

          String location = patchTarget.getHome(true).getLocation();
          location = FileUtils.getFile(location).getPath();
          oopSessionInfo.getPatchLevelOnNodes().addOracleHomePatchLevel(location, (List)patchLevel.getOracleHomePatchLevel().get(location));
        }

      }
    // A failure to save the session file is only printed; the action result is not affected.
    try
    {
      String oopSessionFilePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
      instance.saveOOPSessionCookie(oopSessionFilePath);
    } catch (OPatchAutoException e) {
      e.printStackTrace();
    }
  }

  /**
   * Logs the inputs and matches the IDs against every patch known to the planner.
   */
  private List<OPatchPatchInfo> updatePatchLevelInfo(Host host, Home home, ArrayList<String> appliedPatches)
  {
    this._logger.info("host: " + host.getHost());
    this._logger.info("Home: " + home.getLocation());
    this._logger.info("appliedPatches: " + appliedPatches);

    List patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();

    return getAppliedPatchInfos(appliedPatches, patches);
  }

  /**
   * A matched singleton gives one info, and a matched composite gives one info per OPatchSingleton
   * subpatch. Each ID is removed after its first match, so a repeated bag entry is not counted
   * twice. Example: applied [A, C] with C a composite of C1 and C2 gives infos for A, C1 and C2.
   */
  private List<OPatchPatchInfo> getAppliedPatchInfos(List<String> appliedPatches, List<GenericPatch> patches)
  {
    List filterPatchIds = new ArrayList(appliedPatches);
    List patchInfos = new ArrayList();
    for (GenericPatch patch : patches) {
      if ((patch instanceof OPatchSingleton)) {
        OPatchSingleton singletonPatch = (OPatchSingleton)patch;
        if (filterPatchIds.contains(singletonPatch.getPatchID())) {
          OPatchPatchInfo patchInfo = new OPatchPatchInfo();
          patchInfo.setPatchID(singletonPatch.getPatchID());
          patchInfo.setUniquePatchID(singletonPatch.getUPI());
          patchInfo.setSQLPatch(singletonPatch.getSqlPatch());
          patchInfos.add(patchInfo);
          filterPatchIds.remove(singletonPatch.getPatchID());
        }
      } else if ((patch instanceof CompositePatch)) {
        CompositePatch compositePatch = (CompositePatch)patch;
        if (filterPatchIds.contains(compositePatch.getPatchID())) {
          List<GenericSingletonPatch> compositeSubPatches = compositePatch.getSubPatches();
          for (GenericSingletonPatch genericSingletonPatch : compositeSubPatches) {
            if ((genericSingletonPatch instanceof OPatchSingleton)) {
              OPatchSingleton singletonPatch = (OPatchSingleton)genericSingletonPatch;
              OPatchPatchInfo patchInfo = new OPatchPatchInfo();
              patchInfo.setPatchID(singletonPatch.getPatchID());
              patchInfo.setUniquePatchID(singletonPatch.getUPI());
              patchInfo.setSQLPatch(singletonPatch.getSqlPatch());
              patchInfos.add(patchInfo);
            }
          }
          filterPatchIds.remove(compositePatch.getPatchID());
        }
      }
    }
    return patchInfos;
  }

  /**
   * Deserializes the file through SessionResults.readExternal. A missing or unreadable file is
   * only logged and yields null, which callers treat as "no results", and the file is considered
   * for deletion only after a successful read.
   */
  private SessionResults readResult(String sessionResultFile) {
    this._logger.info("Reading session result from " + sessionResultFile);
    SessionResults results = null;
    try {
      FileInputStream inputStream = new FileInputStream(sessionResultFile);
      ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
      results = new SessionResults();
      results.readExternal(objectInputStream);
      objectInputStream.close();
      inputStream.close();
      deleteSesionFile(sessionResultFile);
    } catch (FileNotFoundException e) {
      this._logger.warning(e.getMessage());
    } catch (IOException e) {
      this._logger.warning(e.getMessage());
    } catch (ClassNotFoundException e) {
      this._logger.warning(e.getMessage());
    }
    return results;
  }

  /**
   * The file is deleted in analyze sessions and in binary_patching; in a non-analyze init it is
   * kept.
   */
  private void deleteSesionFile(String sessionFilePath) {
    if (getPatchSession().isAnalyze()) {
      File sessionFile = new File(sessionFilePath);
      sessionFile.delete();
    } else if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
      File sessionFile = new File(sessionFilePath);
      sessionFile.delete();
    }
  }

  /**
   * Appends a status name followed by the session summary on success or the fail summary on
   * failure; without parsed results the error text is used instead.
   */
  private void createSummary(int returnCode, SessionResults results, String errorMsg) {
    boolean createSummary = isCreateSummary();

    if (createSummary) {
      if (this.executionSummary == null) {
        this.executionSummary = new ArrayList();
      }
      if (returnCode == 0) {
        this.executionSummary.add(ExecutionResult.ExecutionStatus.SUCCESS.toString());
        // On success the session summary is used when a result file was read; otherwise the error
        // text.
        if (results == null)
          this.executionSummary.add(errorMsg);
        else
          this.executionSummary.add(results.collectSessionSummary());
      } else {
        this.executionSummary.add(ExecutionResult.ExecutionStatus.FAILURE.toString());
        if (results == null)
          this.executionSummary.add(errorMsg);
        else
          this.executionSummary.add(results.collectFailSummary());
      }
    }
  }

  /**
   * True for analyze sessions and for the init and binary_patching goals.
   */
  private boolean isCreateSummary() {
    boolean createSummary = false;

    if (getPatchSession().isAnalyze()) {
      createSummary = true;
    } else if ((getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) || (getCurrentGoal().equals(InitPhase.Goal.init)))
    {
      createSummary = true;
    }
    return createSummary;
  }

  /**
   * Differs from isCreateSummary in one case: in a non-analyze init, the summary is printed only
   * for targets the store reports as skipped.
   */
  private boolean isPrintSummary(PatchTarget patchTarget) {
    boolean createSummary = false;

    if (getPatchSession().isAnalyze()) {
      createSummary = true;
    } else if ((getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) || ((getCurrentGoal().equals(InitPhase.Goal.init)) && (PatchingInformationStore.getInstance().skipPatchTarget(patchTarget))))
    {
      createSummary = true;
    }
    return createSummary;
  }

  /**
   * Analyzed patch infos are kept only in init, and successful patches are kept for every goal.
   */
  private void fillAdditionalPatchDetails(SessionResults sessionResult, String patchInformation, BinaryActionResultData resultData)
  {
    if (getCurrentGoal().equals(InitPhase.Goal.init)) {
      fillAnalyzedPatchInfoDetails(sessionResult, resultData);
    }
    fillSuccessfulPatchDetails(sessionResult, patchInformation, resultData);
  }

  private void fillAnalyzedPatchInfoDetails(SessionResults sessionResult, BinaryActionResultData resultData) {
    // An empty analyzed list leaves the result data's patch info list unset.
    ArrayList patchList = sessionResult.getAnalyzedOpatchPatchList();
    if ((patchList != null) && (patchList.size() > 0))
      resultData.setPatchInfoList(patchList);
  }

  private void fillSuccessfulPatchDetails(SessionResults results, String patchLoc, BinaryActionResultData resultData)
  {
    // No successful patches leaves the successful list unset, which isPatchTargetToBeSkipped
    // treats as nothing applied.
    ArrayList<PatchResult> patchResultList = results.getSuccessfulPatches();

    if ((patchResultList != null) && (patchResultList.size() > 0)) {
      this._logger.finest("Patch Location:" + patchLoc);
      boolean isPatchIDBasedRollback = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
      ArrayList successfulPatches = new ArrayList();
      for (PatchResult result : patchResultList) {
        if (isPatchIDBasedRollback)
        {
          successfulPatches.add(result.getPatchID());
        } else {
          String tempPatchLoc = result.getPatchLocn();
          this._logger.finest("Applied patch location:" + tempPatchLoc);
          // Replaces the patch location (without its trailing separator) with the TEMP_PATCH_LOC
          // token, so the entry can be mapped back through the stored location later. Example: a
          // patchLoc of "/stage/p/" and a result location of "/stage/p/123" give the token
          // followed by "/123".
          tempPatchLoc = tempPatchLoc.replaceAll(PatchPlanUtils.removeFileSeperatorAtEnd(patchLoc), DBCommandParameters.TEMP_PATCH_LOC.getValue());
          successfulPatches.add(tempPatchLoc);
        }
      }
      if (successfulPatches.size() > 0)
        resultData.setSuccessfulPatchList(successfulPatches);
    }
  }
}
