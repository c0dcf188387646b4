/*
 * During out-of-place patching, compares the incoming patch level recorded for this node's OOP
 * session with the levels recorded for the other cluster hosts, and fails with
 * PATCH_LIST_INCONSISTENT on a mismatch. validate first rules out software-only grid installs,
 * SIHA setups, in-place mode and the first OOP node, each with an early return. Only after that
 * does it call validatePatchListConsistency with the config graph's hosts. Both methods add to one
 * result object held as an instance field. An exception in the OOP path becomes a SUCCESS result
 * saying the validation was skipped.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class PatchListOOPValidator implements IValidator {

	Logger logger = Logger.getLogger(PatchListOOPValidator.class.getName());
	/**
	 * Created once per validator instance, and every return in both methods hands back this same
	 * object, so entries added by earlier calls on the instance stay in it.
	 */
	private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

	@Override
	public MultipleValidationResult validate(ValidationParam params) {
		
		logger.log(Level.INFO, "Running validation for the consistency of patch list while preparing homes.");
				
		// Checked before any parameter is read, so a software-only install returns SUCCESS even
		// when the config graph or the target is absent.
		ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);
        if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
        	logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
                            null,"Patch list validations are not required for a software-only installation."));
            return multipleValidationResult;
        }
        
        PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list is : "+hostModelList.size());
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        ArrayList<OracleHome> dbhomes = new ArrayList<OracleHome>();
        String crsHome = null;
        String crsOwner = null;
        boolean isSiha = false;
        // Scans homes in graph order and stops at the first crs or siha home; homes seen before it
        // are gathered into dbhomes. Of the values set here, only the siha flag changes the
        // outcome below.
        for (OracleHome oh : oracleHomes) {
            if(oh.getHomeType().equals("crs")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                break;
            } else if (oh.getHomeType().equals("siha")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                isSiha = true;
                break;
            } else {
                dbhomes.add(oh);
            }
        }
        
        logger.fine("Is SIHA: "+isSiha);        
        if (isSiha) {
        	logger.info("This is a SIHA environment.");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
                    		null,"Patch List Validation will be skipped on a SIHA environment."));                
			return multipleValidationResult;
        }
        
        boolean isOOPEnabled = false;
		// A missing OOP_ENABLED key means in-place mode. When the key is present, its value must
		// be a Boolean, which the cast unboxes.
		if(params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null){
			isOOPEnabled = (boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());				    
		}
		
		String home = patchTarget.getHome().getLocation(); 
		logger.info("Validator is being run on home "+ home);
		
		// Catches failures from the OOP session lookups, including any that escape
		// validatePatchListConsistency, and turns them into a SUCCESS result with a skip message.
		try{
			//Handle OOP separately.
		    if(isOOPEnabled) {
		    	//Nothing to compare against on the first node.
		    	if(OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)) {
		    		logger.info("This is the first node of OOP Patching. Hence, the validator will be skipped.\n");
		    		// The first node returns the result object with no entry added, rather than
		    		// with a SUCCESS entry.
		    		return multipleValidationResult;
		    	}
		    	
		    	return validatePatchListConsistency(patchTarget, hostModelList);
		    } else {
	           multipleValidationResult.addValidationResult(
	           		new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
		           		null,"OOP Patch List Validation will be skipped for in-place mode of patching."));
		       return multipleValidationResult;	           
		    } 
		} catch (Exception e) {
				logger.fine("Error hit : "+e.getMessage());
				//SKip the validator
				logger.warning("Tool hit an exception trying to determine the consistency of patch list.");
	            multipleValidationResult.addValidationResult(
	                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
	                    		null,"Patch List Validation will be skipped."));
				return multipleValidationResult;
		}		
	}
	
	/**
	 * Reads the local session info once, then visits the hosts in list order. It can end the loop
	 * early with no entry, or collect one FAILED entry per mismatching host.
	 */
	public MultipleValidationResult validatePatchListConsistency(PatchTarget patchTarget, 
			List<Host> hostModelList) {
		//Perform host validations only for OOP patching		
		String home = patchTarget.getHome().getLocation();		
		String host = patchTarget.getHost().getHost();		
		
		logger.info("Performing patch list consistency validation for home "+home);
		
		try{
			OOPSessionInfo localInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
			for (Host remote : hostModelList) {
	    		String remotehost = remote.getName();    		
	    		// Host names are compared ignoring case, so the target's own host is skipped
	    		// whatever its case.
	    		if (host.equalsIgnoreCase(remotehost)) {
	    			continue;
	    		}
	    		logger.info("Checking Patch list on remote node "+remotehost);
	    		OOPSessionInfo remoteInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(remotehost);	    		
	    		// Hosts without OOP session info, or without a remote patch level, are skipped. If
	    		// no other host has data, the result comes back with no entry.
	    		if(null == remoteInfo) {	    			
	                logger.info("OOP Session info not available for host "+remotehost);
	    			continue;
	    		}
	    		
	    		OracleHomePatchLevel localPatchLevel =  localInfo.getIncomingPatchesOnNodes();
	    		OracleHomePatchLevel remotePatchLevel =  remoteInfo.getIncomingPatchesOnNodes();
	    		//Error State
	    		
	    		if (null == localPatchLevel) {
	    			logger.info("Local incoming patch list is null.");
	    			return multipleValidationResult;
	    		}
	    		
	    		if (null == remotePatchLevel) {
	    			logger.info("Incoming patch list on remote node "+remotehost+" is null. Hence, ignoring the host.");
	    			continue;
	    		}
	    		
	    		// The first remote host whose patch level equals the local one, per
	    		// OracleHomePatchLevel.equals, ends the loop with no entry added. A mismatch adds
	    		// FAILED and keeps going. For example, host B differing and then host C matching
	    		// leaves one FAILED entry, while C before B leaves none.
	    		if(localPatchLevel.equals(remotePatchLevel)) {
	    			logger.info("Incoming patch list is consistent with the list on remote node."); 
	    		    return multipleValidationResult;
	    		} else {
	    			logger.info("Incoming patch list is NOT consistent with the list on remote node.");

		            multipleValidationResult.addValidationResult(
		                    new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
		                    		DBValidationFailureReason.PATCH_LIST_INCONSISTENT,null));
	    		}
	    	}
			
		} catch (Exception e) {
			logger.fine("Error hit : "+e.getMessage());
			//SKip the validator
			logger.warning("Tool hit an exception trying to determine the consistency of patch list.");
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, 
                    		null,"Patch List Validation will be skipped."));
			return multipleValidationResult;
		}

		return multipleValidationResult;				
	}
	
}
