/*
 * Runs a patch's own custom scripts against a single-instance database target: prepatch.sh in the
 * prepare goal and postpatch.sh in the finalize goal. isActionRequired uses the base checks and
 * turns the action off in out-of-place switch sessions. generateSteps walks the analyzed patch
 * list for the source home, works out each patch's root directory (differently on rollback) and,
 * for each script that exists as a regular file, builds one step that runs it with "-dbhome
 * <target home>" as the home owner on the target host. The script name and status message keys
 * come from the goal current at call time.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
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
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * This class will do following:
 * 
 * <ul>
 * <li>Execute script <Patch Location>/custom/scripts/prepatch.sh in the prepare goal
 * <li>Execute script <Patch Location>/custom/scripts/postpatch.sh in the finalize goal
 * <li>If either script does not exist in <Patch Location>/custom/scripts/, do nothing
 * </ul>
 */
public class SIDBPrePostScriptAction extends DBCommonPatchAction {

  Logger logger = Logger.getLogger(SIDBPrePostScriptAction.class.getName());
  private static final String POSTPATCH_SH = "postpatch.sh";
  private static final String PREPATCH_SH = "prepatch.sh";

  public SIDBPrePostScriptAction() {
    // Registered for two goals; getScriptName and the status keys pick their text from whichever
    // one is current.
    super(OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired) {
      return isActionRequired;
    }

    // The rollback-by-id flag only causes the patch id to be logged here and does not change the
    // result.
    boolean isRollbackPatchID = SessionData.getInstance().isRollbackPatchID();
    String patchInformation = null;
    if (isRollbackPatchID) {
      patchInformation = getPatchSession().getPatchId();
      logger.info("Rollback patch ids ::" + patchInformation);
    }

    // Out-of-place switch sessions disable the action even when every base check passed.
    if (isActionRequired && DBPatchingHelper
            .isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
      isActionRequired = false;
    }

    return isActionRequired;
  }

  protected String getScriptName() {
    String prePostScriptCommandStr;

    // Any goal other than prepare, which given the constructor is finalize, selects postpatch.sh.
    if (OfflinePhase.Goal.prepare.equals(getCurrentGoal())) {
      prePostScriptCommandStr = PREPATCH_SH;
    } else {
      prePostScriptCommandStr = POSTPATCH_SH;
    }
    return prePostScriptCommandStr;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

    String sourceHome = patchTarget.getHome(true).getLocation();
    logger.info("sourceHome ::" + sourceHome);
    String targetHome = patchTarget.getHome().getLocation();
    logger.info("targetHome ::" + targetHome);

    // Strips trailing slashes from the source home, for example "/u01/db//" becomes "/u01/db",
    // before it is used as the lookup key and path prefix.
    sourceHome = sourceHome.replaceAll("/+$", "");

    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    List<String> filePath = new ArrayList<String>();

    StringBuilder patchID = new StringBuilder();
    String mainPatchLoc = "";
    // The bundle location is read only when not rolling back by id; otherwise mainPatchLoc stays
    // empty and is not used.
    boolean isRollbackPatchID = SessionData.getInstance().isRollbackPatchID();
    if (!isRollbackPatchID) {
      mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();
    }

    List<OPatchPatchInfo> currList =
            SessionData.getInstance().getAnalyzedPatchList(sourceHome);

    for (OPatchPatchInfo patchInfo : currList) {

      String patchLocation = patchInfo.getPatchLocation();
      String patchId = patchInfo.getPatchID();

      // On rollback without ids the root is <bundle>/<patchId>, falling back to the bundle root if
      // that is missing; with ids, scripts are copied into the source home first.
      if (getPatchSession().isRollback()) {
        if (!isRollbackPatchID) {
          patchLocation = mainPatchLoc + File.separator + patchId;
          File f = new File(patchLocation);
          if (!f.exists()) {
            patchLocation = mainPatchLoc;
          }
        } else {
          try {
            // If the copy throws, the exception is swallowed and patchLocation keeps the value
            // from the patch info, because the assignment below is skipped.
            DBPatchingHelper.copyLatestPatchScripts(patchId, sourceHome);
            patchLocation = sourceHome + "/opatchautocfg/db/dbtmp" + File.separator + patchId;
          } catch (Exception e) { }
        }
      }

      Logger.getLogger(SIDBPrePostScriptAction.class.getName())
              .info("PatchRoot: " + patchLocation);
      // Builds <patch root>/custom/scripts/<script name> with the platform separator.
      String path = patchLocation + File.separator + "custom" + File.separator
              + "scripts" + File.separator + getScriptName();

      File f = new File(path);
      // A missing script, or a directory with that name, skips the patch, so the list can end up
      // empty.
      if (!f.exists() || f.isDirectory())
      {
        continue;
      }

      Logger.getLogger(SIDBPrePostScriptAction.class.getName())
              .info("path: " + path);
      filePath.add(path);
      // For example, "/p/123/custom/scripts/prepatch.sh -dbhome /u01/db" when the target home is
      // /u01/db.
      StringBuilder cmd = new StringBuilder(path);
      cmd.append(" ");
      cmd.append("-dbhome");
      cmd.append(" ");
      cmd.append(targetHome);

      logger.info("SIDB PrePost script command generated ::" + cmd);

      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(cmd.toString()));
      String ohOwner = null;
      // Without a static configuration the step runs as the owner of oraInst.loc in the source
      // home; with one, it runs as the JVM's user.name.
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
        ohOwner = OUIDriver
                .checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
      } else {
        ohOwner = System.getProperty("user.name");
      }
      User user = new User();
      user.setValue(ohOwner);
      executionStep.setUser(user);
      // Both the host's name and its display name are set to the target's host string.
      Host host = new Host();
      host.setDisplayName(patchTarget.getHost().getHost());
      host.setName(patchTarget.getHost().getHost());
      executionStep.setHost(host);

      executionList.add(executionStep);
    }
    return executionList;
  }
  
  @Override
  public Set<String> getSupportedProductTypes(){
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }

  public boolean isAnalyzeSupported() {
    // Analyze is reported as unsupported, so this action offers no analyze-mode behaviour.
    boolean isAnalyzeSupported = false;
    return isAnalyzeSupported;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }
  
  public boolean isRollbackSupported() {
    return true;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;
    // Keys are formed as "PrePostScriptAction." + goal name + ".start.message" (or failure or
    // success), so every goal needs its own entries.
    switch (status) {
      case incomplete:
        statusMsg = getLocalizedString(
                "PrePostScriptAction." + getCurrentGoal().getName() + ".start.message",
                patchTarget.toReportingString());
        break;
      case failure:
        statusMsg = getLocalizedString(
                "PrePostScriptAction." + getCurrentGoal().getName() + ".failure.message",
                patchTarget.toReportingString());
        break;
      case warning:
        // A warning status gives an empty message instead of a localized one.
        statusMsg = "";
        break;
      case success:
        statusMsg = getLocalizedString(
                "PrePostScriptAction." + getCurrentGoal().getName() + ".success.message",
                patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);

    }
    return statusMsg;
  }
}
