/*
 * Decides whether a single-instance database home needs to be started again after patching, and
 * builds the steps that start it. isActionRequired checks the session options and shared
 * SessionData flags, and it stores the SID option in a field. generateSteps later uses that SID to
 * restart a stopped listener right away, then adds the home-start steps. SessionData flags for a
 * down database and a down listener link this class to the matching shutdown logic.
 * isActionRequired must run before generateSteps, or the SID used for the listener command is
 * still empty.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;

public class SIDBStartupAction extends DBShutDownStartupAction
{		
  Logger logger = Logger.getLogger(SIDBStartupAction.class.getName());
  /**
   * Set by isActionRequired and read by generateSteps; it stays "" if the super check returns
   * false first, because the method exits before assigning it.
   */
  private String strSID = "";

  public SIDBStartupAction()
  {
    super(StartupPhase.Goal.startup);
  }
  
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    
    // The base class check comes first, and a false result from it ends the method before any
    // option is read.
    boolean isRequired = super.isActionRequired(patchTarget);

    if(isRequired == false){
       return isRequired;
    }

    boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
    
    try {
      // Boolean.parseBoolean gives false for a missing or null value, so an unset option counts as
      // false.
      Boolean isSidbOnly = Boolean.parseBoolean(getPatchSession().getOptions()
            .getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
      Boolean isSidb = Boolean.parseBoolean(getPatchSession().getOptions()
            .getOption(DBProductParameterConstants.SIDB.getValue()).getValue());
      _logger.info("isSIDB "+isSidb);
      _logger.info("isSIDBonly "+isSidbOnly);
      strSID = getPatchSession().getOptions().getOption(DBProductParameterConstants.SID.getValue()).getValue();

      // In sidbonly mode the answer depends only on the first SIDatabase target's shard property.
      // "Y" or "y" means the database was up, so it must be started again; any other value,
      // including null, means no startup.
      if(isSidbOnly) {
	SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
	SIDatabase siDatabase = systemInstance.getTargetsOfType(SIDatabase.class).get(0);
	String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
	if("Y".equalsIgnoreCase(sidbDbUp)) {
	  isRequired = true;
	  return isRequired;
	} else {
	  isRequired = false;
	  return isRequired;
	}
      }
      
      String home = patchTarget.getHome().getLocation();

      //do not perform this action for OOP patching-session
      if (oopPatchingSession) {
	// Out-of-place sessions never start the database here, even though the shutdown-patch check
	// below would otherwise apply.
	return false;
      }

      // When the sidb option is false, a Grid Infrastructure stack that is not running means there
      // is nothing to start.
      if (isSidb != null && isSidb == false) {
	//validate if this GI run in SIDB only
	if (!ClusterInformationLoader.getInstance().isStackRunning()) {
	  return false;
	}
      }

      //perform this action for Shutdown-Instance patching-session only
      if ( !oopPatchingSession ) {
	if ( CommandUtils.isInstanceShutdownPatch(home) == false) {
	  isRequired = false;
	} else {
	  // If SessionData marks the database as already down, startup is needed only when the
	  // listener was also brought down; otherwise it is always needed.
	  isRequired = (SessionData.getInstance().getIsSIDBDown() == true) ? SessionData.getInstance().getListenerDown() : true;
	}
      }
    } catch (Exception e) {
      // wrapping and rethrowing any exceptions
	throw new PatchActionException("Exception : " + e.getMessage());
    }
    _logger.info("isRequired: " +isRequired);
    return isRequired;
  }
  
  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);
    Boolean isSidb = Boolean.parseBoolean(getPatchSession().getOptions()
                                          .getOption(DBProductParameterConstants.SIDB.getValue()).getValue());
    // The listener is started right away through a system call, not added as a step. It runs as
    // the owner of oraInst.loc in the patch target's home, and a failure is only logged, so step
    // generation goes on.
    if(isSidb != null && isSidb == true && SessionData.getInstance().getListenerDown()) {
      String cmd = getListenerCmd(patchTarget, patchTarget.getHome().getLocation(), strSID, true);
      String loc = patchTarget.getHome(true).getLocation();
      String owner = FileUtility.checkFileOwner(new File(loc, "oraInst.loc"));
      GISystemCall.ExecReturn ret = GISystemCall.process(cmd, owner, getPassword(patchTarget));
      if (!ret.isOK()) {
        _logger.info("Listener could not be started....");
      }
    }

    // The start steps are built every time but added only when norestart is off and SessionData
    // does not mark the database as down. With norestart on, only a warning is reported.
    List<ExecutionStep> steps =  getStartOracleHomeCommandExecutionSteps(configGraph, patchTarget, "sidb", "OracleHome");

    if(!DBPatchingHelper.isNoRestartEnable(getPatchSession().getOptions())){
      if(SessionData.getInstance().getIsSIDBDown() == false){
          generatedSteps.addAll(steps);
      }
    }
    else{
          Reporting.report(getLocalizedString("StartAction.norestart.database.warning", patchTarget.getHome().getLocation()));
    }
    
    return generatedSteps;
  }
  
  @Override
  public Set<String> getSupportedProductTypes() {
    // Builds a new set on each call that holds just the SIDB product type, so this action applies
    // only to that product.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }
}
