/*
 * Decides whether the RAC One Node databases in a home must be relocated to other nodes around
 * patching, and builds those relocation steps. isActionRequired narrows the base-class answer
 * using the home kind, the rolling mode, whether a RAC One database is configured, the
 * out-of-place session kind and the current goal. generateSteps picks relocate-out for the
 * shutdown and finalize_binary_patching goals and relocate-back for any other goal. Both paths
 * share getRACOneCommandExecutionSteps, which builds a lifecycle ActionType, takes a patching
 * phase from getPatchingPhase and asks the planner's command factory for a manual-strategy
 * command. Status messages come from keys built from the current goal's name.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RACOneAction extends DBCommonPatchAction {

    public RACOneAction() {
        // The three goals registered here are the only ones the later getCurrentGoal branches
        // distinguish.
        super(ShutdownPhase.Goal.shutdown, StartupPhase.Goal.startup, OfflinePhase.Goal.finalize_binary_patching);
    }

    @Override
    public Set<String> getSupportedProductTypes () {
        // A new set is built on each call, holding the shared, non-shared and plain RAC product
        // types.
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }
    
    @Override
    protected void displayNoStepMessage(PatchTarget patchTarget) {
        // Reported when no step is produced for the target; the message takes the home location as
        // its argument.
        Reporting.report(getLocalizedString("RACOneAction.no.step.message", patchTarget.getHome().getLocation()));
    }
    
    public boolean isRollbackSupported () {
        return true;
    }
    
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The base-class check runs first, and a false result there skips every check below.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if(!isActionRequired) return isActionRequired;

        // The home is cast to HomeImpl without a type check; GIMR homes never get this action.
        if ( (((HomeImpl)patchTarget.getHome()).isGIMRHome())) {
            return false;
        }
        // Non-rolling mode turns the action off even when a RAC One database is configured.
        isActionRequired = !DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions()) && 
                          DBPatchingHelper.isRacOneDatabaseConfigured(patchTarget);
        
        if(isActionRequired) {
            boolean oopPreparePatchingSession = DBPatchingHelper
                    .isOOPPreparePatchingSession(getPatchSession().getOptions());

          boolean oopSwitchPatchingSession = DBPatchingHelper
                    .isOOPSwitchPatchingSession(getPatchSession().getOptions());

          boolean oopSinglePatchingSession =
              DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
          
          Goal goal = getCurrentGoal();
            
          // Example: a prepare session never relocates; a switch or single out-of-place session
          // skips shutdown, so it runs at startup and finalize_binary_patching; any other session
          // skips finalize_binary_patching, so it runs at shutdown and startup.
          if (oopPreparePatchingSession) {
              isActionRequired = false;
          } else if (oopSwitchPatchingSession || oopSinglePatchingSession) {
              if (goal.equals(ShutdownPhase.Goal.shutdown)) {
                  isActionRequired = false;
              }
          } else {
              if (goal.equals(OfflinePhase.Goal.finalize_binary_patching)) {
                  isActionRequired = false;
              }
          }
      }
        

         return isActionRequired;
    }

    @Override
    protected List<ExecutionStep>generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // finalize_binary_patching also maps to relocate-out, so out-of-place switch and single
        // sessions, which skip shutdown in isActionRequired, relocate out at this goal instead.
        if ((getCurrentGoal().equals(ShutdownPhase.Goal.shutdown))
                || (getCurrentGoal().equals(OfflinePhase.Goal.finalize_binary_patching))) {
            generatedSteps = getRelocateOutRACOneCommandExecutionSteps(configGraph, patchTarget);
        } else {
            generatedSteps = getRelocateBackRACOneCommandExecutionSteps(configGraph, patchTarget);
        }
        return generatedSteps;
    }
    
    @Override
    public int getOrderingWeight(Goal goal) {
        // Every goal gets the same weight; RACShutDownAction returns 40 for
        // finalize_binary_patching.
        return 50;
    }
    
    public boolean isActionRequiredLocalOnly () {
        return true;
    }
    
    @Override
    protected Class<? extends AbstractBaseTarget> getApplicableTargetHome(ActionType actionType) {
      // Every action type resolves to an OracleHome target.
      return OracleHome.class;
    }
    
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
      String statusMsg = null;
      // prepare generic status message
      switch (status) {
        case incomplete:
          statusMsg = getLocalizedString("RACOneAction."+getCurrentGoal().getName()+".start.message", patchTarget.toReportingString());
        break;
        case failure:
          statusMsg = getLocalizedString("RACOneAction."+getCurrentGoal().getName()+".failure.message", patchTarget.toReportingString());
        break;
        case warning:
          statusMsg = getLocalizedString("RACOneAction."+getCurrentGoal().getName()+".warning.message", patchTarget.toReportingString());
        break;
        case success:
          statusMsg = getLocalizedString("RACOneAction."+getCurrentGoal().getName()+".success.message", patchTarget.toReportingString());
        break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        break;
      }
      statusMsg = addTag(statusMsg);
      return statusMsg;
    }
    
    private List<ExecutionStep> getRelocateBackRACOneCommandExecutionSteps(ConfigGraph configGraph,
                                                                               PatchTarget patchTarget) throws OPatchAutoException {
        // Relocate-back is paired with ServiceStatus.DOWN.
        List<ExecutionStep> steps =
            getRACOneCommandExecutionSteps(configGraph, patchTarget,
                                       DBCommandActionType.relocateback.toString(), ServiceStatus.DOWN);
        return steps;
    }

    private List<ExecutionStep> getRelocateOutRACOneCommandExecutionSteps(ConfigGraph configGraph,
                                                                          PatchTarget patchTarget) throws OPatchAutoException {
        // Relocate-out is paired with ServiceStatus.UP.
        List<ExecutionStep> steps =
            getRACOneCommandExecutionSteps(configGraph, patchTarget,
                                        DBCommandActionType.relocateout.toString(), ServiceStatus.UP);
        return steps;
    }


    private List<ExecutionStep> getRACOneCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget,
                                                               String commandType, ServiceStatus status) throws OPatchAutoException {

        // The descriptor fixes the target kind OracleHomeRACOne, stripe oracle.server with target
        // home rac, the DO_NOT_SKIP tag and the readme title and message keys; only the command
        // type and service status vary between the two callers.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>(); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, commandType); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, "OracleHomeRACOne"); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.SERVICE_STATUS, status);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.server"); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, "rac"); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.TAG, DBCommandParameters.DO_NOT_SKIP.getValue()); 
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Relocate-Home-Title");
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Relocate-Home-Message");
        ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.LIFECYCLE_ACTION, argList);

        // The phase is recomputed on each call from the current session options.
        PatchingPhase phase = getPatchingPhase();

        // The command is requested with the MANUAL strategy, and the inherited getsteps turns it
        // into the returned steps using the config graph and target.
        Command stopStartOracleHomeCommand =
            PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartOracleHomeCommand);
    
        return steps;
    }

    private PatchingPhase getPatchingPhase() {
        // Each branch assigns a phase, so the result is never null: rollback with an out-of-place
        // switch or single session gives SWITCHBACK, other rollbacks ROLLBACK, out-of-place apply
        // MIGRATE, otherwise APPLY, all with ServiceStatus.LIMITED.
        PatchingPhase phase = null;

        boolean oopSwitchPatchingSession =
          DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions());
  
        boolean oopSinglePatchingSession =
          DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
        
        if (getPatchSession().isRollback()) {
            if (oopSinglePatchingSession || oopSwitchPatchingSession) {
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.SWITCHBACK, ServiceStatus.LIMITED);
            } else {
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
            }

        } else {
            if (oopSinglePatchingSession || oopSwitchPatchingSession) {
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);
            } else {
                phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
            }

        }
        return phase;
    }
}
