/*
 * Decides whether the RHP pre-patch script must run on a CRS home and, if so, builds one step that
 * runs it as root during the shutdown goal. isActionRequired starts from the base check and then
 * requires a primary patch version of 21.0.0.0.0 or later, an in-place non-analyze session and a
 * non-empty analyzed patch list for the home. A helper makes the final decision from that list,
 * and a shared home runs the script only on the first node. generateSteps builds the rootrhp.pl
 * command from the home location and the optional patch path, and targets the step at the patch
 * target's host. The action has ordering weight 55 within the shutdown goal.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

public class RHPPrePatchAction extends DBCommonPatchAction {
  private static final String ROOT_RHP_COMMAND =
      "%OracleHome.path%/rhp/patch/rootrhp.pl";

  Logger logger = Logger.getLogger(RHPPrePatchAction.class.getName());

  public RHPPrePatchAction() {
    super(ShutdownPhase.Goal.shutdown);
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

    String sourceHome = patchTarget.getHome(true).getLocation();
    // Trailing slashes are stripped so the appended suffixes do not produce doubled separators,
    // e.g. "/u01/gi//" becomes "/u01/gi" and the perl path becomes "/u01/gi/perl/bin/perl".
    sourceHome = sourceHome.replaceAll("/+$", "");
    StringBuilder prePatchRHPcmd = new StringBuilder();
    PatchSession patchSession = getPatchSession();
    // The patch path comes from the session's patch location and base directory. When it is null
    // or empty, the patchHome argument is left out of the command.
    String patchPath =
        DBPatchingHelper.getPatchPath(patchSession.getPatchLocation(),
            patchSession.getPatchBaseDirectory());

    // The home's own bundled perl runs the script. Example: home /u01/gi and patch path /stage/p1
    // give "/u01/gi/perl/bin/perl /u01/gi/rhp/patch/rootrhp.pl home=/u01/gi patchHome=/stage/p1
    // -pre -stop_rhp ".
    prePatchRHPcmd.append(sourceHome + "/perl/bin/perl " + sourceHome
        + "/rhp/patch/rootrhp.pl");

    prePatchRHPcmd.append(" home=" + sourceHome);
    if (!StringUtil.isNullOrEmpty(patchPath)) {
      prePatchRHPcmd.append(" patchHome=" + patchPath);
    }
    prePatchRHPcmd.append(" -pre -stop_rhp ");
    String cmd = prePatchRHPcmd.toString();
    // A step is produced only when the built command has text. Otherwise the method logs the skip
    // and returns null rather than an empty list.
    if (!StringUtil.isNullOrEmpty(cmd, true)) {
      logger.info("Command generated ::" + cmd);

      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);

      executionStep.getCommand().add(new ExecutionStep.Command(cmd));

      String ohOwner = null;
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
        ohOwner =
            OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(),
                "oraInst.loc"));
      } else {
        ohOwner = System.getProperty("user.name");
      }

      // The script runs as the root user.
      User user = new User();
      user.setValue("root");
      executionStep.setUser(user);

      // The target's host name is used as both the display name and the name, which binds the step
      // to that node.
      Host host = new Host();
      host.setDisplayName(patchTarget.getHost().getHost());
      host.setName(patchTarget.getHost().getHost());

      executionStep.setHost(host);

      executionList.add(executionStep);
      return executionList;
    } else {
      logger
          .info("Skipping action to run RHP Prepatch command since no step got generated");

      return null;
    }
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
      throws PatchActionException {
    // A false result from the base check is returned at once, and none of the RHP-specific checks
    // run.
    boolean isActionRequired = super.isActionRequired(patchTarget);

    if (!isActionRequired) {
      return isActionRequired;
    }
    String SKIP_RHP_VERSION = "21.0.0.0.0";
    String primarypatchVersion =
        PatchPlanner.getInstance().getPrimaryPatchVersion();
    // Only primary patch versions equal to or later than 21.0.0.0.0 continue. For example, a 19.x
    // primary version falls to the else branch and yields false.
    if (DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion,
        SKIP_RHP_VERSION)) {
      OPatchAutoOptions options = getPatchSession().getOptions();
      String home_loc = patchTarget.getHome().getLocation();
      // Out-of-place sessions and analyze runs never run the pre-patch script.
      if (DBPatchingHelper.isOOPPatchingSession(options)
          || this.getPatchSession().isAnalyze()) {
        isActionRequired = false;
      }

      else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) == null
          || SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
        // A null or empty analyzed patch list for this home means there is nothing to patch here,
        // so the action is skipped.
        isActionRequired = false;
      } else {
        // The helper decides from the home location, the session and the analyzed patches whether
        // this is an RHP patching session. Its answer becomes the result.
        isActionRequired =
            DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome()
                .getLocation(), getPatchSession(), SessionData.getInstance()
                .getAnalyzedPatchList(home_loc));
        logger.info("RHP Patching session RHP Pre : " + isActionRequired);
      }
      // For a shared home, the result can stay true only when this is the first node being
      // patched. This keeps the script from running once per node on the same home.
      if (patchTarget.getHome().isSharedHome()) {
        isActionRequired =
            isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
      }
    } else {
      isActionRequired = false;

    }
    return isActionRequired;
  }

  /**
   * Analyze is not supported here, which matches isActionRequired returning false for analyze
   * sessions.
   */
  public boolean isAnalyzeSupported() {
    boolean isAnalyzeSupported = false;
    return isAnalyzeSupported;
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    // The action sits at weight 55 in the shutdown goal. Any other goal uses the base class
    // weight.
    if (goal.equals(ShutdownPhase.Goal.shutdown)) {
      return 55;
    }
    return super.getOrderingWeight(goal);
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget,
      PatchActionStatus status) {
    String statusMsg = null;

    // The four reported statuses map to message keys prefixed with this class name, formatted with
    // the target's reporting string. Any other status falls back to the base class message.
    switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("RHPPrePatchAction.start.message",
                patchTarget.toReportingString());
        break;
      case success:
        statusMsg =
            getLocalizedString("RHPPrePatchAction.success.message",
                patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =
            getLocalizedString("RHPPrePatchAction.warning.message",
                patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =
            getLocalizedString("RHPPrePatchAction.failure.message",
                patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }
    return statusMsg;
  }

  public boolean isRollbackSupported() {
    return true;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  /**
   * The method is implemented to add any additional steps before the action
   * execution.
   *
   * @param handler The remote connection handler handling current action
   *          execution.
   * @param container The container handling current action.
   * @throws RemoteConnectionException Unable to handle remote connection.
   * @throws PatchActionException Any exception occurs during current action.
   */
  @Override
  public void prepareRemoteActionExecutionHost(
      RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, container);
  }

  /**
   * The method is implemented to setup environment for the remote execution or
   * execute some initial steps for setup on the remote agent.
   *
   * @param patchSession The current patch session.
   * @param container The container handling current action.
   * @throws PatchActionException
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(
      MutablePatchSession patchSession, PatchActionExecutorContainer container)
      throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
  }

  /**
   * Clones this {@code Action}
   *
   * @return A clone of this {@code Action}
   * @throws CloneNotSupportedException
   */
  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    final PatchAction patchAction = (PatchAction) super.clone();
    return patchAction;
  }
}
