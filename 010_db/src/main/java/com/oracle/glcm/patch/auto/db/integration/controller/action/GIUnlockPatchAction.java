/*
 * Builds the shutdown-phase steps that prepare a CRS or SIHA home for JDK patching: it stops RHP
 * and, for a "crs" target, CVU, then chowns the home directory and its jdk tree to the owner and
 * group of the home's oraInst.loc. isActionRequired enables the action only when the primary patch
 * version is 19 or later, the session is neither out-of-place nor analyze, and the home's analyzed
 * patch list makes this a JDK patching session. A shared home also requires the first GI node. The
 * steps come out in a fixed order: the RHP stop as the owner, then the CVU stop, the home chown
 * and the recursive jdk chown, all as root.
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
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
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

/**
 * GIUnlockPatchAction
 * PatchAction to unlock the GI home and its jdk directory
 */
public class GIUnlockPatchAction extends DBCommonPatchAction
{
  /**
   * Instance field; Logger.getLogger returns the same named logger for every instance.
   */
  Logger logger = Logger.getLogger(GIUnlockPatchAction.class.getName());

  public GIUnlockPatchAction() {
    // Binds the action to the shutdown goal, which getOrderingWeight also checks.
    super(ShutdownPhase.Goal.shutdown);
  }

  /**
   * @inheritDoc
   */
  @Override
  public Set<String> getSupportedProductTypes()
  {
    HashSet<String> targetList = new HashSet<String>();

    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());

    return targetList;
  }

  /**
   * @inheritDoc
   */
  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
    throws OPatchAutoException
  {
    // Steps are appended in execution order, and callers receive them in that order.
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

    String sourceHome = patchTarget.getHome(true).getLocation();
    // All trailing slashes are stripped, so "/u01/grid/" becomes "/u01/grid" and the chown and
    // srvctl paths join cleanly.
    sourceHome = sourceHome.replaceAll("/+$", "");

    // Owner and group are always read from oraInst.loc in the source home; unlike
    // GIOnlinePrePatchAction, there is no user.name fallback for static configurations.
    File src = new File(sourceHome, "oraInst.loc");
    String ohOwner = OUIDriver.checkFileOwner(src);
    String group = OUIDriver.checkFileGroup(src);
    // Only the exact value "crs" adds the CVU stop step below.
    String targetHome=DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
    User user = new User();
    user.setValue(ohOwner);
    // Two run-as users: the home owner for the RHP stop, and root for the CVU stop and both chown
    // steps.
    User root = new User();
    root.setValue("root");
    Host host = new Host();
    host.setDisplayName(patchTarget.getHost().getHost());
    host.setName(patchTarget.getHost().getHost());
    // Unlike GIOnlinePrePatchAction, these checks ask whether an RHP instance is up on this
    // target's host name.
    boolean isRHPServerRunning = DBPatchingHelper.isRHPServerInstanceUp(patchTarget.getHost().getHost());
    boolean isRHPClientRunning = DBPatchingHelper.isRHPClientInstanceUp(patchTarget.getHost().getHost());
    StringBuilder srvctlRHPCmd = new StringBuilder();
    StringBuilder StopCVUCmd = new StringBuilder();
    srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
    srvctlRHPCmd.append(" stop ");
    // The server takes precedence over the client, and only the flag for the stopped resource is
    // stored in SessionData.
    if (isRHPServerRunning)
    {
      SessionData.getInstance().setRHPServerRunning(isRHPServerRunning);
      srvctlRHPCmd.append("rhpserver");
    } else if (isRHPClientRunning)
    {
      SessionData.getInstance().setRHPClientRunning(isRHPClientRunning);
      srvctlRHPCmd.append("rhpclient");
    } else
    {
      // The builder is replaced so the "<home>/<SRVCTL_COMMAND> stop " prefix never becomes a step
      // when no RHP resource is up.
      srvctlRHPCmd = new StringBuilder();

      logger.info("" + "RHP resources are not configured and running on this node");
    }
    String RHPCmd = srvctlRHPCmd.toString();

    if (!StringUtil.isNullOrEmpty(RHPCmd, true))
    {
      logger.info("" + "RHP stop command generated :: " + RHPCmd);

      ActionType actionType=new ActionType();
      ExecutionStep executionStep=new ExecutionStep(actionType);


      executionStep.getCommand().add(new ExecutionStep.Command(RHPCmd));
      executionStep.setUser(user);
      executionStep.setHost(host);
      executionList.add(executionStep);
    }
    if(targetHome.equals("crs")){
      // Built from the literal "/bin/srvctl" path, for example "/u01/grid/bin/srvctl stop cvu",
      // and run as root.
      StopCVUCmd.append(sourceHome + "/bin/srvctl stop cvu");
      logger.info("" + "Stop cvu command generated : " + StopCVUCmd);

      ActionType actionType1=new ActionType();
      ExecutionStep executionStep1=new ExecutionStep(actionType1);

      executionStep1.getCommand().add(new ExecutionStep.Command(StopCVUCmd.toString()));
      executionStep1.setUser(root);
      executionStep1.setHost(host);
      executionList.add(executionStep1);

      }

    StringBuilder GIUnlockCmd = new StringBuilder();
    // Non-recursive chown of the home directory itself, added in every case; for example, owner
    // oracle and group oinstall give "chown oracle:oinstall /u01/grid".
    GIUnlockCmd.append("chown " + ohOwner + ":" + group + " " + sourceHome);
    logger.info("" + "GI Home unlock command generated : " + GIUnlockCmd);

    ActionType actionType2=new ActionType();
    ExecutionStep executionStep2=new ExecutionStep(actionType2);

    executionStep2.getCommand().add(new ExecutionStep.Command(GIUnlockCmd.toString()));
    executionStep2.setUser(root);
    executionStep2.setHost(host);
    executionList.add(executionStep2);

    StringBuilder JDKUnlockCmd = new StringBuilder();
    // Recursive chown limited to the jdk subtree, for example "chown -R oracle:oinstall
    // /u01/grid/jdk/"; with an RHP resource up and a "crs" target, the list ends with four steps.
    JDKUnlockCmd.append("chown -R " + ohOwner + ":" + group + " " + sourceHome + "/jdk/");
    logger.info("" + "GI/jdk directory unlock command generated : " + JDKUnlockCmd);

    ActionType actionType3=new ActionType();
    ExecutionStep executionStep3=new ExecutionStep(actionType2);

    executionStep3.getCommand().add(new ExecutionStep.Command(JDKUnlockCmd.toString()));
    executionStep3.setUser(root);
    executionStep3.setHost(host);
    executionList.add(executionStep3);


    return executionList;
  }

  /**
   * Checks whether for this action type to be called.
   * isActionRequired=false if
   * a. primary patch version is less than 19c
   * b. out-of-place patching session
   * c. analyze session
   * d. when JDK is not a component of the analyzed patch list
   *
   * @param patchTarget
   * @return
   * @throws com.oracle.glcm.patch.auto.action.PatchActionException
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
  {

    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired)
    {
      return isActionRequired;
    }

    // The primary patch version comes from the PatchPlanner singleton and is checked before any
    // session check, so versions below 19.0.0.0.0 return false without reading SessionData.
    String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    if (!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "19.0.0.0.0"))
    {
      // skip for primary patch versions earlier than 19
      return false;
    }

    OPatchAutoOptions options = this.getPatchSession().getOptions();
    String home_loc = patchTarget.getHome().getLocation();

    if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze())
    {
      // skip out-of-place and analyzer session
      isActionRequired = false;
    }
    else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null &&
      !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty())
    {
      // Here JDK patching alone decides, the reverse of GIOnlinePrePatchAction's
      // Tomcat-without-JDK test; a list holding both Tomcat and JDK patches enables this action
      // and disables that one.
      isActionRequired = DBPatchingHelper
        .isJDKPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(),
          SessionData.getInstance().getAnalyzedPatchList(home_loc));
      logger.info("" + "OH/jdk unlock action needed : " + isActionRequired);
    }
    else
    {
      // A null or empty analyzed patch list for this home location turns the action off.
      isActionRequired = false;
    }

    if (patchTarget.getHome().isSharedHome())
    {
      // On a shared home, isFirstNodeGIPatching must also be true; this can only turn a true
      // result into false.
      isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
    }

    return isActionRequired;
  }

  /**
   * Returns a boolean if the action is aware
   * of the analyze session.
   *
   * @return
   */

  public boolean isAnalyzeSupported()
  {
    // Always false, which matches isActionRequired returning false in analyze sessions.
    boolean isAnalyzeSupported = false;

    return isAnalyzeSupported;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOrderingWeight(Goal goal)
  {
    if (goal.equals(ShutdownPhase.Goal.shutdown))
    {
      // Weight 58 applies only to the shutdown goal, next to GIOnlinePrePatchAction's 57; any
      // other goal gets the base-class weight.
      return 58;
    }
    return super.getOrderingWeight(goal);
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status)
  {
    String statusMsg = null;
    // Delimiter written before and after the begin and end log messages below.
    String formatStr = "\n********************\n";

    switch (status)
    {
      case incomplete:
      {
        statusMsg = getLocalizedString(
          "GIUnlockPatchAction.start.message",
          patchTarget.toReportingString());
        // Only the incomplete and success statuses also write a begin or end banner through
        // _logger; warning and failure just return the localized text from
        // "GIUnlockPatchAction.<status>.message".
        _logger.info(
          formatStr + "Begin GI home unlocking on " + patchTarget.toReportingString() +
            formatStr);
        break;
      }
      case success:
      {
        statusMsg = getLocalizedString(
          "GIUnlockPatchAction.success.message",
          patchTarget.toReportingString());
        _logger.info(
          formatStr + "End GI home unlocking on " + patchTarget.toReportingString() +
            formatStr);
        break;
      }
      case warning:
      {
        statusMsg = getLocalizedString(
          "GIUnlockPatchAction.warning.message",
          patchTarget.toReportingString());
        break;
      }
      case failure:
      {
        statusMsg = getLocalizedString(
          "GIUnlockPatchAction.failure.message",
          patchTarget.toReportingString());
        break;
      }
      default:
      {
        statusMsg = super.getStatusMessage(patchTarget, status);
      }
    }
    return statusMsg;
  }


  public boolean isRollbackSupported()
  {
    // Rollback is reported as supported; this class defines no rollback-specific steps.
    return true;
  }

  /**
   * @return whether this action supports local parallel execution.
   */
  public boolean isLocalParallelExecutionSupported()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
    PatchActionExecutorContainer container)
    throws RemoteConnectionException, PatchActionException
  {
    // Delegates unchanged to the base class, as do setupRemoteActionExecutionEnvironment and
    // clone.
    super.prepareRemoteActionExecutionHost(handler, container);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(
    MutablePatchSession patchSession,
    PatchActionExecutorContainer container)
    throws PatchActionException
  {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PatchAction clone() throws CloneNotSupportedException
  {
    PatchAction patchAction = super.clone();

    return patchAction;
  }

}
