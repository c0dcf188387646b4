/*
 * Restarts the RHP server or client resource with srvctl during the startup goal of CRS/SIHA
 * Tomcat or Micronaut patching. It reads the SessionData flags that GIOnlinePrePatchAction sets
 * when it stops one of those resources, so that action's shutdown-time step generation must come
 * first. generateSteps checks the server flag first and builds one step, run as the home owner on
 * the target's host. isActionRequired skips out-of-place and analyze sessions and homes with no
 * analyzed patch list. For shared homes it also skips every node but the first GI node. When
 * neither flag is set, no step is built and null is returned.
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
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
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

public class GIOnlinePostPatchAction extends DBCommonPatchAction {
  /**
   * Per-instance logger, not static, so each clone carries the same logger reference.
   */
  Logger logger = Logger.getLogger(GIOnlinePostPatchAction.class.getName());
  
  public GIOnlinePostPatchAction() {
      super(StartupPhase.Goal.startup);
  }

  public Set<String> getSupportedProductTypes() {
      HashSet targetList = new HashSet();
      targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
      targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
      return targetList;
  }

  @SuppressWarnings("unchecked")
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
      // These are the flags recorded in SessionData by the pre-patch action, not a live status
      // query.
      boolean isRHPServerRunning = SessionData.getInstance().isRHPServerRunning();
      boolean isRHPClientRunning = SessionData.getInstance().isRHPClientRunning();
      ArrayList<ExecutionStep> executionList = new ArrayList();   
       
      String sourceHome = patchTarget.getHome(true).getLocation();
      // Strips trailing slashes, e.g. "/u01/grid//" becomes "/u01/grid", so the separator join
      // does not produce a doubled slash.
      sourceHome = sourceHome.replaceAll("/+$", "");
      
      StringBuilder srvctlCmd= new StringBuilder();  
      srvctlCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
      srvctlCmd.append(" start ");
      
      // If both flags are set, only rhpserver is started, because the server branch is checked
      // first.
      if (isRHPServerRunning) {
    	  srvctlCmd.append("rhpserver");
      } else if (isRHPClientRunning) {
    	  srvctlCmd.append("rhpclient");
      } else {
    	  // Resets the builder to empty so the isNullOrEmpty check below takes the skip branch
    	  // instead of running a bare "srvctl start".
    	  srvctlCmd = new StringBuilder();
    	  logger.info("No RHP resources are configured and running");
      }
      
      String cmd = srvctlCmd.toString();
      if (!StringUtil.isNullOrEmpty(cmd, true)) {
    	  logger.info("Command generated ::" + cmd);
    	  // An empty ActionType is used; the command line is attached directly as an
    	  // ExecutionStep.Command.
    	  ActionType actionType = new ActionType();
          ExecutionStep executionStep = new ExecutionStep(actionType);
          executionStep.getCommand().add(new ExecutionStep.Command(cmd));
          String ohOwner = null;
          // Normally runs as the owner of oraInst.loc in the home. With a static configuration the
          // step runs as the JVM's current user instead.
          if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
              ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
          } else {
              ohOwner = System.getProperty("user.name");
          }
          
          User user = new User();
          user.setValue(ohOwner);
          executionStep.setUser(user);

          // The target's host string serves as both name and display name.
          Host host = new Host();
          host.setDisplayName(patchTarget.getHost().getHost());
          host.setName(patchTarget.getHost().getHost());
          executionStep.setHost(host);
          executionList.add(executionStep);

          return executionList;
      } else {
    	  logger.info("Skipping action to run GIOnline Postpatch command since no step got generated");
          // Returns null rather than an empty list when no RHP resource was recorded.
          return null;
      }
  }
            
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

      boolean isActionRequired = super.isActionRequired(patchTarget);
      if (!isActionRequired) {
          return isActionRequired;
      }
      
      /* RHP commands run only for Tomcat/Micronaut patching outside out-of-place and analyze sessions */
      OPatchAutoOptions options = this.getPatchSession().getOptions();
      String home_loc = patchTarget.getHome().getLocation();
      // Out-of-place and analyze sessions are rejected before the analyzed patch list is even
      // looked up.
      if(DBPatchingHelper.isOOPPatchingSession(options) || this.getPatchSession().isAnalyze()) {
    	  return false;
      } else if(SessionData.getInstance().getAnalyzedPatchList(home_loc) == null || SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
    	  return false;
      } else {
    	  boolean isTomcatPatchingSession = DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(), this.getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
    	  
    	  // From here on the result is whatever the Tomcat/Micronaut check returned.
    	  isActionRequired = isTomcatPatchingSession;
    	  logger.info("Tomcat/Micronaut Patching session RHP start : " + isTomcatPatchingSession);
      }
      
      // On a shared home, a true result stays true only on the first GI patching node; a false
      // result stays false.
      if (patchTarget.getHome().isSharedHome()) {
          isActionRequired = (isActionRequired ? DBPatchingHelper.isFirstNodeGIPatching() : isActionRequired);
      } 
      
      return isActionRequired;
  }
  
  /**
   * Analyze is not supported, which matches isActionRequired returning false for analyze sessions.
   */
  public boolean isAnalyzeSupported() {
      boolean isAnalyzeSupported = false;
       return isAnalyzeSupported;
  }


  /**
   * Weight 57 applies only under the startup goal; any other goal takes the superclass weight.
   */
  public int getOrderingWeight(Goal goal) {
      if (goal.equals(StartupPhase.Goal.startup))
          return 57;
      return super.getOrderingWeight(goal);
  }
  
  /**
   * Unlike the clone action, warning has its own message key here.
   */
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
      String statusMsg = null;
      switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("GIOnlinePostPatchAction.start.message", patchTarget.toReportingString());
        break;
      case success:
        statusMsg =
            getLocalizedString("GIOnlinePostPatchAction.success.message", patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =
          getLocalizedString("GIOnlinePostPatchAction.warning.message", patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =
            getLocalizedString("GIOnlinePostPatchAction.failure.message", patchTarget.toReportingString());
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
   * Pure pass-through to the superclass, as is the environment setup below.
   */
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
          PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
      super.prepareRemoteActionExecutionHost(handler, container);
  }


  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
          PatchActionExecutorContainer container) throws PatchActionException {
      super.setupRemoteActionExecutionEnvironment(patchSession, container);
  }

  /**
   * Delegates to the superclass clone and casts the result to PatchAction.
   */
  public PatchAction clone() throws CloneNotSupportedException
  {
     PatchAction patchAction = (PatchAction)super.clone();
     return patchAction;
  }
}
