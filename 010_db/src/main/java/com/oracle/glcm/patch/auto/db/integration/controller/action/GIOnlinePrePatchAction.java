/*
 * Builds the shutdown-phase steps that stop the RHP server or RHP client through srvctl and, for
 * homes earlier than 23, the QOSM server, before a CRS or SIHA home is patched. isActionRequired
 * decides whether the action runs: the base check must pass, out-of-place and analyze sessions are
 * excluded, and the home's analyzed patch list must make this a Tomcat patching session without
 * JDK patching. On a shared home only the first GI node runs it. generateSteps checks which
 * resources are running, records each running one in the SessionData singleton, and returns up to
 * two steps, RHP first, run on the target host.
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
 * GIOnlinePrePatchAction
 * PatchAction to execute srvctl stop commands for RHP server/RHP client and QOSM server
 */
public class GIOnlinePrePatchAction extends DBCommonPatchAction
{

  /**
   * Instance field; Logger.getLogger returns the same named logger for every instance, so clones
   * log through the same Logger.
   */
  Logger logger = Logger.getLogger(GIOnlinePrePatchAction.class.getName());

  public GIOnlinePrePatchAction() {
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

    // Only CRS and SIHA product types are returned, in a new set built on every call.
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());

    return targetList;
  }

  /**
   * @inheritDoc
   */
  @Override

  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException
  {
    // getHome(true) gives the source home; all trailing slashes are stripped, so "/u01/grid/"
    // becomes "/u01/grid" before the srvctl path is appended.
    String sourceHome = patchTarget.getHome(true).getLocation();
    sourceHome = sourceHome.replaceAll("/+$", "");
    boolean isQOSMServerRunning = false;
    // Both RHP checks always run, but the QOSM check runs only for homes below 23.0.0.0.0; on 23
    // or later isQOSMServerRunning stays false and no qosmserver step is built.
    boolean isRHPServerRunning = DBPatchingHelper.isRHPServerRunning();
    boolean isRHPClientRunning = DBPatchingHelper.isRHPClientRunning();

    if (!DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0"))// earlier than 23
    {
      isQOSMServerRunning = DBPatchingHelper.isQOSMServerRunning();
    }


    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

    //Create the Command

    StringBuilder srvctlRHPCmd = new StringBuilder();
    StringBuilder srvctlQOSCmd = new StringBuilder();
    // The "<home>/<SRVCTL_COMMAND> stop " prefix is written before it is known which resource is
    // running; if neither is, the builder is replaced below so the bare prefix never becomes a
    // step.
    srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
    srvctlRHPCmd.append(" stop ");
    // The server takes precedence: if both server and client report running, only "stop rhpserver"
    // is generated and only the server flag is set in SessionData.
    if (isRHPServerRunning)
    {
      // The flag goes into the SessionData singleton, where it stays for the rest of the session.
      SessionData.getInstance().setRHPServerRunning(isRHPServerRunning);
      srvctlRHPCmd.append("rhpserver");
    } else if (isRHPClientRunning)
    {
      SessionData.getInstance().setRHPClientRunning(isRHPClientRunning);
      srvctlRHPCmd.append("rhpclient");
    } else
    {
      srvctlRHPCmd = new StringBuilder();

      logger.info("" + "No RHP resources are configured and running");
    }

    if (isQOSMServerRunning)
    {
      SessionData.getInstance().setQOSMServerRunning(isQOSMServerRunning);
      srvctlQOSCmd.append(
        sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND + " stop qosmserver ");
    } else
    {
      logger.info("" + "No QOSMServer resources are configured and running");
    }

    String RHPCmd = srvctlRHPCmd.toString();
    String QosCmd = srvctlQOSCmd.toString();

    // If neither command was built, the method logs the skip and returns null instead of an empty
    // list.
    if (StringUtil.isNullOrEmpty(RHPCmd, true) && StringUtil.isNullOrEmpty(QosCmd, true))
    {
      logger.info("" + "Skipping action to run GIOnline Prepatch command since no step got generated");
      return null;
    }

    if (!StringUtil.isNullOrEmpty(RHPCmd, true))
    {
      logger.info("" + "RHP Command generated ::" + RHPCmd);

      // Each command gets its own ExecutionStep with a new ActionType.
      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(RHPCmd));

      // Run-as user: for a non-static configuration it is the owner of oraInst.loc in the source
      // home; for a static configuration it is the user running this JVM (user.name).
      String ohOwner = null;
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
      {
        ohOwner = OUIDriver
          .checkFileOwner(new File(patchTarget.getHome(true).getLocation(),
            "oraInst.loc"));
      } else
      {
        ohOwner = System.getProperty("user.name");
      }
      User user = new User();
      user.setValue(ohOwner);
      executionStep.setUser(user);

      // The display name and the name are both the target's host name, which places the step on
      // the node being patched.
      Host host = new Host();
      host.setDisplayName(patchTarget.getHost().getHost());
      host.setName(patchTarget.getHost().getHost());
      executionStep.setHost(host);

      executionList.add(executionStep);

    }
    // The QOSM step is appended after the RHP step, so when both exist the list is [RHP stop, QOSM
    // stop].
    if (!StringUtil.isNullOrEmpty(QosCmd, true))
    {
      logger.info("" + "QOS Command generated ::" + QosCmd);

      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(QosCmd));

      String ohOwner = null;
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
      {
        ohOwner = OUIDriver
          .checkFileOwner(new File(patchTarget.getHome(true).getLocation(),
            "oraInst.loc"));
      } else
      {
        ohOwner = System.getProperty("user.name");
      }
      User user = new User();
      user.setValue(ohOwner);
      executionStep.setUser(user);

      Host host = new Host();
      host.setDisplayName(patchTarget.getHost().getHost());
      host.setName(patchTarget.getHost().getHost());
      executionStep.setHost(host);

      executionList.add(executionStep);
    }
    return executionList;
  }

  /**
   * Checks whether the home needs patching for this tool's Action.
   * Skip the patch actions in an out-of-place patching session or an analyze session.
   * Run the RHP server/client stop command only for Tomcat/Micronaut patching without JDK patching.
   *
   * @param patchTarget
   * @return
   * @throws com.oracle.glcm.patch.auto.action.PatchActionException
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
  {

    // The base-class check runs first; if it returns false, that result is returned at once.
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired)
    {
      return isActionRequired;
    }

    OPatchAutoOptions options = this.getPatchSession().getOptions();
    String home_loc = patchTarget.getHome().getLocation();
    if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze())
    {
      // skip out-of-place and analyzer session
      isActionRequired = false;
    }
    // if Tomcat patching requested without JDK patching
    else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null &&
      !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty())
    {
      // True only for Tomcat patching without JDK patching; for example, an analyzed list with
      // both Tomcat and JDK patches gives false here, while GIUnlockPatchAction, which needs the
      // JDK case, is enabled.
      isActionRequired =
        (
          DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(),
            getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc)))
          &&
          (!DBPatchingHelper.isJDKPatchingSession(patchTarget.getHome().getLocation(),
            getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc)));
      logger.info("Tomcat/Micronaut Patching session. RHP stop : " + isActionRequired);
    } else
    {
      // A null or empty analyzed patch list for this home location leaves nothing to decide from,
      // so the action is turned off.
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
      // Weight 57 applies only to the shutdown goal, next to GIUnlockPatchAction's 58; any other
      // goal gets the base-class weight.
      return 57;
    }
    return super.getOrderingWeight(goal);
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status)
  {
    // Each of the four handled statuses maps to the key "GIOnlinePrePatchAction.<status>.message",
    // formatted with the target's reporting string; any other status goes to the base class.
    String statusMsg = null;

    switch (status)
    {
      case incomplete:
      {
        statusMsg = getLocalizedString("GIOnlinePrePatchAction.start.message",
          patchTarget.toReportingString());
        break;
      }
      case success:
      {
        statusMsg = getLocalizedString("GIOnlinePrePatchAction.success.message",
          patchTarget.toReportingString());
        break;
      }
      case warning:
      {
        statusMsg = getLocalizedString("GIOnlinePrePatchAction.warning.message",
          patchTarget.toReportingString());
        break;
      }
      case failure:
      {
        statusMsg = getLocalizedString("GIOnlinePrePatchAction.failure.message",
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
