package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Readme;
import oracle.opatch.system.db.automation.jaxb.UserMessage;

/*
 * Copies the contents of the OBH of the home to the OBH of the cloned home.
 */

public class CopyOBHPatchAction extends DBCommonPatchAction {

  /*
   * OBH of old and new homes.
   */
  private String old_OBH;
  private String new_OBH;

  public CopyOBHPatchAction() {
    // Runs in the prepare goal of the offline phase, before the cloned home is patched.
    super(OfflinePhase.Goal.prepare);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
      throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);

    /*
     * If this action is not required such as for the wrong product type, simply
     * return.
     */
    if (!isActionRequired) {
      _logger.fine("Action is not required for this target");
      return isActionRequired;
    }

    /*
     * This action is required only for an OOP prepare session or a single
     * OOP patching session.
     */
    if (DBPatchingHelper
        .isOOPPreparePatchingSession(getPatchSession().getOptions())
        || DBPatchingHelper
        .isSingleOOPPatchingSession(getPatchSession().getOptions())) {

      // Get the OBH of old and new. If they are different,
      // and if the old OBH is not the same as the ORACLE_HOME
      // initiate the action. Else skip the action.

      old_OBH =
          HelperUtility
              .detectOraBaseHome(patchTarget.getHome().getLocation());

      _logger.fine("OBH of the original home is " + old_OBH);

      new_OBH =
          HelperUtility.detectOraBaseHome(patchTarget.
              getHomeClone().getLocation());

      _logger.fine("OBH for the cloned home is " + new_OBH);

      // When the two OBHs are the same location there is nothing to copy.
      if (OUIDriver.areLocationsSame(old_OBH,
        new_OBH)) {
        /*
         * OBH location has not changed. Simply return.
         */
        _logger.fine("Action will be skipped as the OBH location has not"
            + " changed.");
        isActionRequired = false;
      } else {
        // An OBH equal to the home itself means the base home sits inside the ORACLE_HOME, and
        // this action does not copy that case.
        if (OUIDriver.areLocationsSame(patchTarget.
            getHome().getLocation(), old_OBH)) {
          /*
           * Old OBH is the same as the home. Skip the action.
           */
          isActionRequired = false;

          _logger.fine("Action will be skipped as the old OBH is same as"
              + " the home.");
        } else {
          /*
           * OBH is not same and Old OBH is not the same as home,
           * this is the valid case.
           */
          return true;
        }
      }
    } else {
      _logger.fine("Action wil be skipped as there is no prepare phase"
          + " required");
      isActionRequired = false;
    }

    _logger.fine("Status will be set to skipped.");
    return isActionRequired;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  @Override
  public boolean isRemoteParallelExecutionSupported() {
    return true;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    return 45;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    // On a shared home only the first node copies, because every node sees the same files; the
    // other nodes get an empty step list.
    if (patchTarget.getHome().isSharedHome() &&
        (!OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget))) {
      /*
       * We will not add any command steps to run on this node of the shared
       * home.
       */
      _logger.fine("No command to be executed on this node of the shared"
          + " home");
      return executionList;
    }

    byte[] pass = getPassword(patchTarget);

    boolean isRSync = false;
    String ohOwner = null;
    String cmd = null;

    /*
     * Check if rsync command can be run?
     */
    GISystemCall.ExecReturn ret = GISystemCall.process("which rsync", null, pass);
    isRSync = ret.isOK();
    _logger.fine("Found rsync command: " + isRSync);

    cmd = getCopyOBHCommand(patchTarget, isRSync);

    if (!StringUtil.isNullOrEmpty(cmd, true)) {
      _logger.fine("Command generated ::" + cmd);
      ActionType actionType = new ActionType();
      UserMessage titleKey = new UserMessage();
      titleKey.setPropertyKey("Copy-OBH-Title");

      UserMessage msgKey = new UserMessage();
      msgKey.setPropertyKey("Copy-OBH-Message");

      Readme readMe = new Readme();
      readMe.setTitle(titleKey);
      readMe.setMessage(msgKey);
      actionType.setReadme(readMe);

      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(cmd));
      if (!DBPatchingHelper
          .isStaticConfiguration(getPatchSession().getOptions())) {

        ohOwner =
            OUIDriver.checkFileOwner(new File(patchTarget.
                getHome(true).getLocation(), "oraInst.loc"));

      } else {
        // For static configurations, the fnd framework need not do the su
        // based
        // command execution.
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
    } else {
      _logger.fine("Skipping action to copy contents to the new OBH.");
    }

    return executionList;
  }

  /*
   * Returns the copy OBH command.
   */
  private String getCopyOBHCommand(PatchTarget patchTarget, boolean isRSync)
      throws OPatchAutoException {
    StringBuilder copyOBHCmd = new StringBuilder();

    AbstractBaseTarget root =
        PatchPlanner.getInstance().getConfigGraph().getRootVertex();
    // True when the root of the config graph is neither a CRS cluster nor HAS. The value is
    // computed here but not used in the command.
    boolean isSidbPatching =
        (!(root instanceof CRSCluster) && !(root instanceof HAS));

    old_OBH = HelperUtility.detectOraBaseHome(patchTarget.
        getHome().getLocation());

    /*
     * All the locations are expected to end with a '/'. If it doesn't have,
     * then, add the same.
     */
    if (!old_OBH.endsWith(File.separator)) {
      old_OBH += File.separator;
    }

    /*
     * When only the step commands are generated, the new OBH is left to the
     * shell variable $NEW_ORACLEBASE_HOME.
     */
    if (DBPatchingHelper
        .isGenerateStepCommand(getPatchSession().getOptions())) {
      // In generate-step-command mode the destination is left to the shell variable, so no
      // trailing separator is added and the existence check below always sees a missing path and
      // prefixes mkdir -p.
      new_OBH = "$NEW_ORACLEBASE_HOME";
    } else {
      new_OBH =
          HelperUtility.detectOraBaseHome(patchTarget.
              getHomeClone().getLocation());

      /*
       * All the locations are expected to end with a '/'. If it doesn't have,
       * then, add the same.
       */
      if (!new_OBH.endsWith(File.separator)) {
        new_OBH += File.separator;
      }
    }
    _logger.fine("Destination OBH is " + new_OBH);

    // The existence check runs locally when the command is built, not on the host that runs it.
    File newOBHDir = new File(new_OBH);

    if (!newOBHDir.exists()) {
      copyOBHCmd.append("mkdir -p " + new_OBH + " ; ");
      _logger.info("Creating OBH directory " + new_OBH);
    }

    _logger.fine("Source OBH is " + old_OBH);

    if (isRSync) {
      copyOBHCmd
          .append("rsync -a --exclude 'cfgtoollogs' " + old_OBH
              + " " + new_OBH);
    } else {
      copyOBHCmd.
          append("cd " + old_OBH + "; cp -pR `ls -A | grep -v cfgtoollogs` "
              + new_OBH);
    }

    return copyOBHCmd.toString();
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget,
      PatchActionStatus status) {
    String statusMsg = null;
    switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("CopyOBHPatchAction.start.message",
              patchTarget.toReportingString());
        break;
      case success:
        statusMsg =
            getLocalizedString("CopyOBHPatchAction.success.message",
              patchTarget.toReportingString());
        break;
      // There is no warning case, so a warning status uses the message from the superclass.
      case failure:
        statusMsg =
            getLocalizedString("CopyOBHPatchAction.failure.message",
              patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);

    }
    return statusMsg;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());

    return targetList;
  }
}
