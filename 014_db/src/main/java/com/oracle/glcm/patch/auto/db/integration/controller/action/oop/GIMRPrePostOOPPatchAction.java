/*
 * Defines a startup-phase action that runs mgmtca applyDatapatch after an out-of-place patch or
 * rollback, for RAC targets whose home is a GIMR home. isActionRequired combines the base check,
 * the GIMR-home test and the session mode. For a rollback it also requires the session info to
 * report completion on all nodes. generateSteps trims trailing slashes from the home and its clone
 * and collects the analyzed patch IDs recorded for the home. If any exist, it builds one command
 * step, run as the home owner on the target's host. The direction flips with rollback: on rollback
 * mgmtca runs from the home with the clone as source, and on apply it runs from the clone with the
 * home as source.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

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
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

public class GIMRPrePostOOPPatchAction extends DBCommonPatchAction{
  // Set up logger instance.
  Logger logger =
      Logger.getLogger(GIMRPrePostOOPPatchAction.class.getName());

  /**
   * Ties the action to the startup goal, where getOrderingWeight gives it weight 60.
   */
  public GIMRPrePostOOPPatchAction() {
    super(StartupPhase.Goal.startup);
  }
  @Override
  public Set<String> getSupportedProductTypes() {
    // A new set is built on each call with the RAC, shared RAC and non-shared RAC product type
    // values; single-instance types are not included.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    return targetList;
  }
  
  /**
   * Returns an empty list when no analyzed patch IDs are recorded for the home; otherwise it
   * returns exactly one step.
   */
  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    // toHome is the target's home and fromHome is its clone; on apply the clone's mgmtca reads
    // from toHome, and on rollback the roles are swapped.
    String toHome = patchTarget.getHome(true).getLocation();
    String fromHome = patchTarget.getHomeClone().getLocation();
    
    //Trimming fromHome and toHome to remove trailing "/" characters
    fromHome = fromHome.replaceAll("/+$", "");
    // The trimmed toHome is the key used to look up the analyzed patch list, and both paths are
    // joined with '/bin/mgmtca'. For example, '/u01/gi//' becomes '/u01/gi'.
    toHome = toHome.replaceAll("/+$", "");
    
    getPatchSession();
    // DBPatchingHelper turns the analyzed patch list for the trimmed home into an ID string; a
    // null or blank result ends the method with no steps.
    String idList = DBPatchingHelper.
          getPatchIDList(SessionData.getInstance()
              .getAnalyzedPatchList(toHome));
    
    /* 
     * If list of applied patches is empty, avoid generating command  
     */
    if(StringUtil.isNullOrEmpty(idList, true)){
      logger.info("Skipping action to run GIMR OOP Postpatch command since no patch got applied.");
      return executionList;
    }
    /*
     * Construct the command based on rollback and patching requirement
     */
    StringBuilder postPatchGIMRcmd = new StringBuilder();
    // Example: home /u01/gi and clone /u01/gi_new give '/u01/gi/bin/mgmtca applyDatapatch
    // -postPatchRollback -sourceHome /u01/gi_new' on rollback, and '/u01/gi_new/bin/mgmtca
    // applyDatapatch -postPatchApply -sourceHome /u01/gi' on apply, each followed by ' -id ' and
    // the ID string.
    if (getPatchSession().isRollback()) {
      postPatchGIMRcmd.
          append(toHome + 
              "/bin/mgmtca applyDatapatch -postPatchRollback " 
                 + "-sourceHome " + fromHome);      
    } else {
      postPatchGIMRcmd.append(fromHome + 
          "/bin/mgmtca applyDatapatch -postPatchApply " 
              + "-sourceHome " + toHome);
    }
    if (idList != null) {
        postPatchGIMRcmd.append(" -id " + idList);
    }
    String ohOwner = null;
    // The owner chosen here is shared by the single step built below.
    if (!DBPatchingHelper
        .isStaticConfiguration(getPatchSession().getOptions())) {
      /*
       * Each target home can be owned by different users . Hence, we
       * need to set the user attributes appropriately.
       */
      ohOwner =
          OUIDriver.checkFileOwner(new File(patchTarget.
              getHome(true).getLocation(),
              "oraInst.loc"));
    } else {
      /*
       * For static configurations, the fnd framework need not do the
       * su based command execution.
       */
      ohOwner = System.getProperty("user.name");
    }
    
    // The user and host are built before the command check but are attached only when a step is
    // actually created.
    User user = new User();
    user.setValue(ohOwner);

    Host host = new Host();
    host.setDisplayName(patchTarget.getHost().getHost());
    host.setName(patchTarget.getHost().getHost());
    
    /*
     * Adding postpatch step to executionStep list
     */
    String cmd = postPatchGIMRcmd.toString();
    if (!StringUtil.isNullOrEmpty(cmd, true)) {
      logger.fine("Command generated ::" + cmd);
      ActionType actionTypePost = new ActionType();
      ExecutionStep postpatch =
          new ExecutionStep(actionTypePost);
      postpatch.getCommand().add(
          new ExecutionStep.Command(cmd));
      
      postpatch.setUser(user);
      postpatch.setHost(host);
      executionList.add(postpatch);
    } else {
      logger.fine("Skipping postpatch action on GIMR since no step got generated");
    }

    return executionList;
  }
  
  /**  
   * This method validates the action need to execute or not
   * 
   * preconditions for this framework class - 
   * 1. It should be session of type OOP Patching 
   * 2. It should not be a session for analyzing 
   * 3. It should be GIMR home
   * 4. If it is rollback, the current session should be completed on all
   * nodes. This info can get from session_info file.
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
      throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);
    /*
     * If the base checks fail, this action is not required.
     */
    if (!isActionRequired) {
      return isActionRequired;
    }
    // The cast requires the home to be a HomeImpl; a non-GIMR home returns false before the
    // session options are read.
    if (!((HomeImpl)patchTarget.getHome()).isGIMRHome()) {
      return false;
    }
    OPatchAutoOptions options = getPatchSession().getOptions();
    OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
 
    // Here the rollback flag is read from the options' command, while generateSteps reads it from
    // the session. An out-of-place apply that is not analyze is always required.
    if (DBPatchingHelper.isOOPPatchingSession(options)
        && !(getPatchSession().isAnalyze())) {
      if (options.getCommand().isRollback()) {
        // For rollback, if any node has not yet completed the session according to the session
        // info file, the result is false.
        if (oopSessionInfoHandler.isSessionCompletedOnAllNode()) {
          isActionRequired = true;
        } else {
          isActionRequired = false;
        }
      } else {
        isActionRequired = true;
      }
    } else {
      isActionRequired = false;
    }
    return isActionRequired;
  }
  /**
   * Analyze is never supported, in line with the analyze exclusion in isActionRequired.
   */
  public boolean isAnalyzeSupported() {
    return false;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }
   
  /**
   * The weight of 60 applies only to the startup goal; any other goal falls back to the base class
   * weight.
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    if(goal.equals(StartupPhase.Goal.startup)){
      return 60;
    }
    
    return super.getOrderingWeight(goal);
  }
  
  /**
   * These keys are given no target reporting string, so the messages don't name the target;
   * statuses other than the four listed use the base class message.
   */
  @Override
  public String getStatusMessage(PatchTarget patchTarget,
      PatchActionStatus status) {
    String statusMsg = null;
    switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("GIMRPrePostOOPPatchAction.start.message");
        break;
      case success:
        statusMsg =
            getLocalizedString("GIMRPrePostOOPPatchAction.success.message");
        break;
      case warning:
        statusMsg =
            getLocalizedString("GIMRPrePostOOPPatchAction.warning.message");
        break;
      case failure:
        statusMsg =
            getLocalizedString("GIMRPrePostOOPPatchAction.failure.message");
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
    }
    return statusMsg;
  }  

  /**
   * Rollback support matches the rollback branch of generateSteps, which builds the
   * -postPatchRollback command.
   */
  public boolean isRollbackSupported() {
    return true;
  }
  public boolean isLocalParallelExecutionSupported() {
    return true;
  }
  
  /**
   * Adds nothing beyond the base class host preparation; environment setup and clone below
   * likewise only delegate.
   */
  @Override
  public void prepareRemoteActionExecutionHost(
      RemoteConnectionHandler connHandler,
      PatchActionExecutorContainer patchActionExecutorContainer)
          throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(connHandler, patchActionExecutorContainer);
    
  }
 
  @Override
  public void setupRemoteActionExecutionEnvironment(
      MutablePatchSession masterPatchSession,
      PatchActionExecutorContainer currentRemoteExecutor)
          throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(masterPatchSession, currentRemoteExecutor);
  }

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction = super.clone();
    return patchAction;
  }

}
