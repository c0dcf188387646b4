/*
 * For in-place, non-rolling patching of a database home in a cluster, fails when hosts of the
 * session report databases running from this home. validate returns early with SUCCESS for a
 * software-only grid install, when a crs or siha home is in the config graph, when OOP is enabled,
 * or when this is not the first node for all patches. Otherwise isDBRunningOnAnyNode runs a home
 * status command over ssh on each host in parallel. Any host reporting output triggers a
 * REMOTE_DB_RUNNING_IN_NONROLLING failure. Results build up in one object held by the instance.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.CommandExecutionThread;
import com.oracle.glcm.patch.auto.db.integration.controller.ExecutionCommand;
import com.oracle.glcm.patch.auto.db.integration.controller.ParallelExecution;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class RACNonRollingValidator implements IValidator {

	Logger logger = Logger.getLogger(RACNonRollingValidator.class.getName());
	/**
	 * Shared by every call on this instance, and each return hands back this same object, so
	 * entries from earlier calls remain in it.
	 */
	private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
		
	@Override
	public MultipleValidationResult validate(ValidationParam params) {
		
		logger.log(Level.INFO, "Running validation of remote node status for RAC nonrolling patching.");
				
		//Check if DB is running on remote node.
		ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);
        // Checked before any parameter is read, so a software-only install returns SUCCESS even
        // without a config graph or target.
        if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
        	logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
                                         null,"RAC NonRolling validation is not required for a software-only installation."));
            return multipleValidationResult;
        }
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);        
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        boolean isCRS = false;
        boolean isSiha = false;
        
        // The scan stops at the first crs or siha home. Either kind ends the validation with
        // SUCCESS, because grid is being patched as well.
        for (OracleHome oh : oracleHomes) {
            if(oh.getHomeType().equals("crs")) {
            	isCRS = true;
                break;
            } else if (oh.getHomeType().equals("siha")) {
            	isSiha = true;
                break;
            } 
        }
        
        if (isSiha || isCRS) {
        	//we are patching CRS - don't do this validation
 
        	 multipleValidationResult.addValidationResult(
                     new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
                     		null,"RAC Non-rolling validator is not required if CRS is also being patched."));
			return multipleValidationResult;
        }
        
        boolean isOOPEnabled = false;
		// When the OOP_ENABLED value is present, it must be a Boolean. An absent or false value
		// continues with the in-place checks.
		if(params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null){
			isOOPEnabled = (boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());				
		    if(isOOPEnabled) {
		    	//Validator is currently not required for out of place patching.				    	
		    	multipleValidationResult.addValidationResult(
			            new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
			            		null,"RAC Non-rolling validator is not required for OOP patching."));
			    return multipleValidationResult;
		    }				    
		}
		
		boolean isAnyRemoteDBRunning = false;
		OPatchAutoCommand operation = (OPatchAutoCommand) params.get(ValidationParamKey.OPERATION.ordinal());				
        PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());		
        String home = patchTarget.getHome().getLocation();
        
        //One home can have more than one patch. We should check
        // only if this is the FIRST node for ALL the patches we are applying.
        boolean firstNodeForAllPatches = DBPatchingHelper.isFirstNodeForAllPatches(
        		home, SessionData.getInstance().getHostPatchDataMap(home), operation.isRollback());
        
        if (!firstNodeForAllPatches) {
        	multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
                    		null,"This is not the first node of patching for ALL patches."));
			return multipleValidationResult;
        }
        
		// Any exception from the remote check is logged and treated as no database running, so the
		// validator then returns with no entry added.
		try {
			if(isDBRunningOnAnyNode(home)) {
				isAnyRemoteDBRunning=true;
			}
		} catch (Exception e) {
			logger.info("Unable to verify DB status for remote home "+ home);			
		}

        
        if(isAnyRemoteDBRunning) {
           multipleValidationResult.addValidationResult(
		           		new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
		           				DBValidationFailureReason.REMOTE_DB_RUNNING_IN_NONROLLING, null));
           return multipleValidationResult;
        } else {
			// When no running database is found, the result is returned without a SUCCESS entry.
			return multipleValidationResult;
        }
			
	}
	
	/**
	 * Builds one command for each host key in the session's host patch data map for this home. It
	 * runs them together through ParallelExecution as the owner of the home's oraInst.loc file,
	 * then reads each exit code and standard output.
	 */
	private boolean isDBRunningOnAnyNode(String home) {
		ArrayList<String> hosts = new ArrayList<String>(SessionData.getInstance().getHostPatchDataMap(home).keySet());
		logger.info("Set of Hosts for the selected home " + home + 
				" is : "+hosts.toString());
		String owner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
		ArrayList<ExecutionCommand> remoteStatusCmds = new ArrayList<ExecutionCommand>();

		String statusCmd = home + File.separator + DBCommonPatchingConstants.HOME_STATUS_COMMAND;
		String statfile = home + File.separator + DBCommonPatchingConstants.HOME_STATUS_FILE;

		for (String host: hosts) {			
			StringBuilder remoteCommand = new StringBuilder();
			// For owner dbuser, host node2 and home /u01/db this yields: ssh dbuser@node2 "bash -c
			// 'ORACLE_HOME=/u01/db /u01/db/<status command> -o /u01/db -s /u01/db/<status file> -n
			// node2' ". The double quotes pass the whole script to the remote shell, and the
			// single quotes keep it one argument to bash.
			remoteCommand.append("ssh "+ owner +"@"+ host +" \"");
			
			remoteCommand.append("bash -c '"+ "ORACLE_HOME="+home+" ");
			remoteCommand.append(statusCmd).append(" -o ");
			remoteCommand.append(home).append(" -s ");
			remoteCommand.append(statfile).append(" -n ");
			remoteCommand.append(host);
			remoteCommand.append("' \"");
			
			logger.info("Remote command to check home status: " + remoteCommand.toString());
			ExecutionCommand e = new ExecutionCommand(host, remoteCommand.toString());
			remoteStatusCmds.add(e);
		}			
		ParallelExecution pe = new ParallelExecution(remoteStatusCmds, owner);
		pe.execute();
		
		boolean isRunning = false;
		
		for (CommandExecutionThread cet : pe.getResults()) {
			GISystemCall.ExecReturn er = cet.er;
			int exit_code = er.getReturnCode();
			// A nonzero exit is only logged, and that host counts as having no running database,
			// so an unreachable host does not fail the validation.
			if (0!=exit_code) {
				logger.info("Unable to detect home status on remote host " + cet.host);
		    } else {										
		    	// Any output that StringUtil.isNullOrEmpty does not reject marks the home as
		    	// running. The loop still visits every host, so each host's databases are logged.
		    	if(!StringUtil.isNullOrEmpty(er.getNormalMessage(), true)) {
		    		logger.info("Following databases are running on the remote host "+ cet.host +" : \n"+ er.getNormalMessage().trim());
		    		isRunning =true;
		    	}
		    }			
		}
		return isRunning;
		
	}

}
