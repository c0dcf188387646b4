/*
 * Prepares a cloned Oracle home during the offline prepare goal of out-of-place patching by
 * relinking its binaries and then running root.sh as the root user. isActionRequired limits the
 * action to OOP prepare or single OOP sessions. generateSteps stores the planner's config graph in
 * a field that the private step builders read, so those builders only work after it has run. Each
 * builder fills an argument map, turns it into an ActionType, asks the planner's command factory
 * for a MANUAL-strategy command in the APPLY phase with services UP, and expands it into execution
 * steps. After a successful run, postExecute marks the target as using its home clone.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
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
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class PostCloneOracleHomeAction extends DBCommonPatchAction {
    /**
     * Placeholder path resolved later against the Oracle home; the root.sh builder uses it as the
     * command key.
     */
    private static final String ROOT_SH = "%OracleHome.path%/root.sh";
    /**
     * Null until generateSteps assigns it; both step builders pass it to getsteps.
     */
    private ConfigGraph configGraph = null;
    
    
    public PostCloneOracleHomeAction() {
        super(OfflinePhase.Goal.prepare);
    }
    
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // If the base check already says no, session options are never consulted.
        boolean actionRequired = super.isActionRequired(patchTarget);
        if (!actionRequired) {
           return actionRequired; 
        }
            
        return DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions()) ||
               DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());

    }
    
    public boolean isActionRequiredLocalOnly() {
        return true;
    }
    
    @Override
    public Set<String> getSupportedProductTypes(){
        HashSet<String> ProductList = new HashSet<String>();
        ProductList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        ProductList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        ProductList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        ProductList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        
        return ProductList;
        
    }
    
       
    /**
     * The same weight of 50 is returned for every goal.
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        return 50;
    }

    public boolean isLocalParallelExecutionSupported() {
        return false;
    }
    
    @Override
    public boolean isRemoteParallelExecutionSupported() {
        return true;
    }    
    
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    	configGraph = PatchPlanner.getInstance().getConfigGraph();
    	List<ExecutionStep> generatedSteps  = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        // The flag is only ever set to true here, never reset, so an enabled switch stays recorded
        // in SessionData for the session.
        if(getPatchSession().getProductSupportManager().getOptions().getOption("relink.extreme.performance").isSwitchEnabled()){
            SessionData.getInstance().setExtremePerf(true);
        }
        // For example, a RAC target gets three step groups (RAC-on relink, plain relink, root.sh)
        // while SIDB, SIHA or CRS targets get the last two; targetHome must be non-null for
        // equals.
        if(targetHome.equals("rac")){
        	steps = getRelinkBinaryExecutionStep(patchTarget, targetHome,
                    DBCommandActionType.RelinkBinaryRacOn.toString(),
                    "Relink-Binary-Rac-On-Title","Relink-Binary-Rac-On-Message");
        	generatedSteps.addAll(steps);
        }
        
        // The plain relink always follows the optional RAC-on relink, and root.sh is appended
        // last.
        steps = getRelinkBinaryExecutionStep(patchTarget, targetHome,
                DBCommandActionType.RelinkBinary.toString(),
                "Relink-Binary-Title","Relink-Binary-Message");                 
        generatedSteps.addAll(steps);
        steps = getRootSHExecutionStep(patchTarget,targetHome);
        generatedSteps.addAll(steps);
        
        
        
        return generatedSteps;
    }

    /**
     * Builds one relink command; only the action type and the readme title/message keys vary
     * between the RAC-on and plain relink calls.
     */
    private List<ExecutionStep> getRelinkBinaryExecutionStep(
			PatchTarget patchTarget, String targetHome,
			String commandActionType, String readMeTitle, String readMeMsg)
			throws OPatchAutoException {
    	Map<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,commandActionType);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME,targetHome);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, readMeTitle);
        argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, readMeMsg);    	
    	// The stripe name and target home identify which home the command is planned for.
    	String stripeName = DBPatchingHelper.getStripeName(patchTarget);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);
    	ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getpatchingPhase();
        Command relinkBinary;
        relinkBinary = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType,Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, relinkBinary);
        return steps;
	}	
     
     /**
      * Unlike the relink builder, this marks the command as acting on the clone, runs it as the
      * global root user and sets only a readme title key.
      */
     private List<ExecutionStep> getRootSHExecutionStep(
    		 PatchTarget patchTarget, String targetHome) throws OPatchAutoException {
             Map<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
             argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,CommandActionType.shell.toString());
             argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);
             argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue()); 
             argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Run-Rootscript-Title");
             argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME,targetHome);
             
             String stripeName = DBPatchingHelper.getStripeName(patchTarget);
             argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);
             // params stays empty, so the single command-details entry maps the root.sh
             // placeholder to an empty argument list.
             List<String> params = new ArrayList<String>();
             String rootSHScript = ROOT_SH;
            
             Map<String,List<String>> commandDetails = new HashMap<String,List<String>>();
     	 	 List<String> paramList = new ArrayList<String>();
     	 	 paramList.addAll(params);
     	 	 commandDetails.put(rootSHScript, paramList);
     	 	 
     	 	 argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails); 
             ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
             PatchingPhase phase = getpatchingPhase();
             Command rootSHCommand;
             rootSHCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType,Strategy.MANUAL, phase);
             List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, rootSHCommand);
             return steps;
     	}
     
     /**
      * Both builders share this phase: APPLY with services UP.
      */
     private PatchingPhase getpatchingPhase() {
         PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.UP);
         return phase;
     }

	@Override
	public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
        //perform the base action
        super.postExecute(patchTarget, patchActionResult);
        // On failure the method returns after the base handling, so the target is not switched to
        // its clone.
        if (patchActionResult.isFailure()) {
            return; 
        }

        // The clone flag is set only when patch tracking is active and the target actually has a
        // home clone.
        if(getPatchSession().getPatchTracking() != null){
            if(patchTarget.getHomeClone() != null) {
            		patchTarget.setUsingHomeClone(true);
            }
        }
    }    
    
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // Start and failure messages use the target's current reporting string, while success uses
        // toOrigReportingString; other statuses fall back to the parent's message.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("PostCloneOracleHomeAction.start.message", patchTarget.toReportingString());
            	break;
            case success:
                statusMsg = getLocalizedString("PostCloneOracleHomeAction.success.message", patchTarget.toOrigReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("PostCloneOracleHomeAction.failure.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        
        return statusMsg;
    }
    
   
}
