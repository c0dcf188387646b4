/*
 * Chooses and runs the database patching validators for one validation phase. invoke reads the
 * phase from the shared ValidationParam, asks the matching list builder for validators in a fixed
 * order, runs each against the same params and returns only the FAILED results. The topology-build
 * builder inspects the configuration graph's Oracle homes and hands off to the CRS or SIHA
 * builder, which may also write a METHOD_VALIDATION_FILTER into params. Because validators run
 * only after the whole list is built, that filter is already set when they execute. Mode flags in
 * params, read as false when absent, decide which validators join each list.
 */
package com.oracle.glcm.patch.auto.db.product.validation;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidationController;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.validation.data.CRSValidationFilterForPatching;
import com.oracle.glcm.patch.auto.db.product.validation.data.SIHAValidationFilterForPatching;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSExecutionModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSLogicalStandbyNotUsedValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSObjectValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSPlatformAsRequestedValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSRACsConfigValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSversionGreaterValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogDataValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogHomeConnectionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CheckForNullValuesValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.DBStatusValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.DatabaseHomeOptionValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.GIAppplicabilityValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.GIHomeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.GIMRhomevalidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.NonRollingOracleHomeValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OOPPatchTargetValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OPatchVersionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OracleHomePathValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OracleHomeTypeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchApplicableValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACOneVersionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACVersionGreaterValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACversionCRSValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RemoteGIStatusValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.SDBOptionsValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.TargetRootSessionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.UserCredentialValidator;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class DBValidationController implements IValidationController {


    /**
     * Instance logger: each result's status and failure reason are logged at fine, and each
     * failure's published message at info.
     */
    Logger logger = Logger.getLogger(DBValidationController.class.getName());

    @Override
    public List<ValidationResult> invoke(ValidationParam params) {
        // The phase entry must be present, since a switch on a null enum throws
        // NullPointerException. A phase with no case leaves the list empty, so invoke returns an
        // empty list.
        ValidationPhase validationPhase = (ValidationPhase) params.get(ValidationParamKey.VALIDATION_PHASE.ordinal());

        List<IValidator> validationList = new ArrayList<IValidator>();
        switch (validationPhase) {
            case PRODUCT_INITIALISATION:
                validationList.addAll(getProductInitialiationValidatorList(params));
                break;
            case BUILD_TOPOLOGY:
                validationList.addAll(getTopologyBuildValidatorList(params));
                break;
            case POST_TOPOLOGY:
                validationList.addAll(getPostTopologyValidatorList(params));
                break;

            default:
                break;
        }
        // Only FAILED results are collected; results with any other status are logged and dropped,
        // so an empty return means no validator reported a failure.
        List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
        MultipleValidationResult multipleValidationResult = null;
        for (IValidator validator : validationList) {
			// Validators run in list order with the same params object, so a value a builder
			// stored in params, such as the method filter, is visible to every validator.
			multipleValidationResult = validator.validate(params);
        	// Add to failed list if any of the validation has failed
        	if (!multipleValidationResult.getValidationResultList().isEmpty()) {
				for (ValidationResult validationResult : multipleValidationResult.getValidationResultList()) {
					logger.fine("Validation status :: " + validationResult.getStatus());
					if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
						logger.fine("Validation failed with reason  :: "
								+ validationResult.getFailureReason());
						// The failure reason's numeric error code is turned into a string key for
						// the published message, with the result's payload as its single argument.
						logger.info("Validation failed due to :"
								+ OPatchAutoHelper.getPublishedMessage(Integer
										.toString(validationResult
												.getFailureReason()
												.getErrorCode()),
										new Object[] { validationResult.getPayload() }));
						failedValidations.add(validationResult);
					}
				}
        	}
        }
        return failedValidations;
    }

	/**
	 * Post-topology checks are the same four validators in a fixed order, whatever params holds.
	 */
	private Collection<? extends IValidator> getPostTopologyValidatorList(ValidationParam params) {
		List<IValidator> validationList = new ArrayList<>();
		validationList.add(new UserCredentialValidator());
		validationList.add(new OPatchVersionValidator());
		validationList.add(new TargetRootSessionValidator());
		validationList.add(new OOPPatchTargetValidator());
		return validationList;
	}

    private Collection<? extends IValidator> getProductInitialiationValidatorList(ValidationParam params) {
        List<IValidator> validationList = new ArrayList<IValidator>();
    	// Each mode flag stays false when its entry is absent; a present entry must be a Boolean
    	// or the cast throws.
    	boolean isSdbMode = false;
    	if (params.get(ValidationParamKey.SDB_OPTION.ordinal()) != null){
    		isSdbMode = (Boolean)params.get(ValidationParamKey.SDB_OPTION.ordinal());
    	}
        
        boolean isDgMode = false;
        if (params.get(ValidationParamKey.DG_OPTION.ordinal()) != null){
            isDgMode = (Boolean)params.get(ValidationParamKey.DG_OPTION.ordinal());
        }

        boolean isShardGrpMode = false;
        boolean isShardSpcMode = false;
        // SHARD_SPACE is read only when SHARD_GROUP is absent, so a present SHARD_GROUP of false
        // leaves isShardSpcMode false even if SHARD_SPACE is true.
        if(params.get(ValidationParamKey.SHARD_GROUP.ordinal())!=null) {
            isShardGrpMode = (Boolean)params.get(ValidationParamKey.SHARD_GROUP.ordinal());
        } else if(params.get(ValidationParamKey.SHARD_SPACE.ordinal())!=null) {
            isShardSpcMode = (Boolean)params.get(ValidationParamKey.SHARD_SPACE.ordinal());
        }

    	if (isSdbMode) {
    		validationList.add(new CatalogHomeConnectionValidator());
    	}
    	boolean isSidbOnlyMode = false;
        if (params.get(ValidationParamKey.SIDB_ONLY.ordinal())!=null) {
        	isSidbOnlyMode = (Boolean)params.get(ValidationParamKey.SIDB_ONLY.ordinal());
        }
        // The four home-level validators run only when all five mode flags are false. Example: DG
        // true with the other flags false and SDB off yields an empty list.
        if (!isSidbOnlyMode && !isSdbMode && !isDgMode && !isShardGrpMode && !isShardSpcMode) {
            validationList.add(new OracleHomePathValidation());
            validationList.add(new DatabaseHomeOptionValidation());
            validationList.add(new GIAppplicabilityValidation());
            validationList.add(new NonRollingOracleHomeValidation());
        }
        return validationList;
    }

    private List<IValidator> getTopologyBuildValidatorList(ValidationParam params) {
        // Platform identifiers handed to CRSPlatformAsRequestedValidator; the set is rebuilt on
        // every call.
        Set<String> platforms = new HashSet<String>();
        platforms.add("267");
        platforms.add("226");
        platforms.add("23");
        platforms.add("212");
        platforms.add("197");
        platforms.add("209");
       
    	boolean isSdbMode = false;
    	if (params.get(ValidationParamKey.SDB_OPTION.ordinal()) != null){
    		isSdbMode = (Boolean)params.get(ValidationParamKey.SDB_OPTION.ordinal());
    	}
        // In SDB mode the config graph is never read, and only the catalog data and SDB options
        // validators run.
        List<IValidator> validationList = null;
        if (!isSdbMode) {
           ConfigGraph graph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
           List<OracleHome> homes = graph.getTargets(OracleHome.class);
           boolean hasCrs = false;
		   for (OracleHome home : homes) {
                // Home type is compared case-insensitively, and the first crs home is enough to
                // choose the CRS list.
                if (home.getHomeType().equalsIgnoreCase("crs")) {
                    hasCrs = true;
                    break;
                }
		   }

           if (hasCrs) {
           	   validationList = getCRSValidatorList(params);
           	   // Inserting at index 0 makes the platform check the first validator to run, and its
           	   // boolean tells it whether a CRS home was found. PatchApplicableValidator is then
           	   // appended, so it runs last in both branches.
           	   validationList.add(0, new CRSPlatformAsRequestedValidator(platforms, true));
           } else {
           	   validationList = getSIHAValidatorList(params);
           	   validationList.add(0,new CRSPlatformAsRequestedValidator(platforms, false));
             }
           validationList.add(new PatchApplicableValidator());
        } else {
        	validationList = new ArrayList<IValidator>();
        	validationList.add(new CatalogDataValidator());
        	validationList.add(new SDBOptionsValidator());
        }
        return validationList;
    }

	private List<IValidator> getCRSValidatorList(ValidationParam params) {
		List<IValidator> validationList = new ArrayList<IValidator>();
		// HOME_KEY_OPTION must be present here, since unboxing a null Boolean throws. When it is
		// false, the null-value check goes first and the CRS filter is stored in params for
		// validators to read later.
		if (!(Boolean) params.get(ValidationParamKey.HOME_KEY_OPTION.ordinal())) {
			validationList.add(new CheckForNullValuesValidator());
			params.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(),
					CRSValidationFilterForPatching.getObjectsToValidate());
		}
    	boolean isSidbOnlyMode = false;
    	if (params.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
    		isSidbOnlyMode = (Boolean)params.get(ValidationParamKey.SIDB_ONLY.ordinal());
    	}
        
        validationList.add(new OracleHomeTypeValidator());
        ConfigGraph graph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<OracleHome> homes = graph.getTargets(OracleHome.class);
        boolean hasCrs = false;
        boolean hasRac = false;
        // Every home is scanned without breaking, because both crs and rac presence are needed.
        for (OracleHome home : homes) {
            if (home.getHomeType().equalsIgnoreCase("crs")) {
                hasCrs = true;
            } else if (home.getHomeType().equalsIgnoreCase("rac")){
        		hasRac = true;
            }
        }

        if (hasCrs) {
        	//validation for execution mode for 12c or later, or for 11g in remote patching
            if (DBPatchingUtil.isDBVersionTweleveOrLater(graph.getRootVertex().getVersion()) ||
            	(graph.getRootVertex().getVersion().startsWith("11") && 
            					(Boolean) params.get(ValidationParamKey.REMOTE_PATCHING.ordinal()))) {
        		validationList.add(new CRSExecutionModeValidator());
        	}
        	//do remote session only when !isSidbOnly
            if (!isSidbOnlyMode && DBPatchingUtil.isDBVersionTweleveOrLater(graph.getRootVertex().getVersion()) &&
            		!((Boolean)params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal()))){
        		//Dont check remote gi status for prepare operation
            	OOPSessionCookie.OOPOperationType operationType = (OOPSessionCookie.OOPOperationType)params.get(ValidationParamKey.OOP_OPERATION_TYPE.ordinal());
        		// A null operation type counts as not PREPARE, so only an explicit PREPARE skips
        		// the remote GI status check. GENERATE_STEP_OPTION must be present to reach this
        		// point when not in sidb-only mode on 12c or later.
        		if (operationType == null || operationType != OOPSessionCookie.OOPOperationType.PREPARE) {
        			validationList.add(new RemoteGIStatusValidation());
        		}
            }        	
        	validationList.add(new CRSObjectValidator());
        	validationList.add(new GIHomeValidator());
        	// Version strings are passed to the validators as constructor arguments. The RAC
        	// validators that follow are added only when a rac home was also found.
        	validationList.add(new CRSversionGreaterValidator("11.2.0.2"));
        	if (hasRac) {
        		validationList.add(new CRSRACsConfigValidator());
        		validationList.add(new RACversionCRSValidator());
        		//Call with RAC One Minimum version
        		validationList.add(new RACOneVersionValidator("12.1.0.1.0"));
        		validationList.add(new CRSLogicalStandbyNotUsedValidator());
        		validationList.add(new GIMRhomevalidator());
        	}
        } else if (hasRac) {
        	validationList.add(new RACVersionGreaterValidator("11.2.0.2"));
        	//Call with RAC One Minimum version
        	validationList.add(new RACOneVersionValidator("12.1.0.1.0"));
    		validationList.add(new CRSLogicalStandbyNotUsedValidator());
    		validationList.add(new GIMRhomevalidator());
        }
        
        if (!isSidbOnlyMode) {
            // Database status check, given the "crs" home type, is appended last unless sidb-only
            // mode is set.
            validationList.add(new DBStatusValidation("crs"));
        }
        return validationList;
	}

	private List<IValidator> getSIHAValidatorList(ValidationParam params) {

		List<IValidator> validationList = new ArrayList<IValidator>();
        ConfigGraph graph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<OracleHome> homes = graph.getTargets(OracleHome.class);
        boolean hasSIHA = false;
        boolean hasSIDB = false;
        for (OracleHome home : homes) {
			if (home.getHomeType().equalsIgnoreCase("siha")) {
				hasSIHA = true;
			} else if (home.getHomeType().equalsIgnoreCase("sidb")) {
				hasSIDB = true;
			}
        }
        // The filter depends on which single-instance home types exist: both siha and sidb store
        // the filter built with true, and sidb alone stores the one built with false. With
        // neither, no filter is stored and the null-value check is skipped.
        if (hasSIHA && hasSIDB) {
			params.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(),
					SIHAValidationFilterForPatching.getObjectsToValidate(true));
			validationList.add(new CheckForNullValuesValidator());
        } else if (hasSIDB) {
			params.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(),
					SIHAValidationFilterForPatching.getObjectsToValidate(false));
			validationList.add(new CheckForNullValuesValidator());
        }
        // Home type validation is added in every SIHA case, after any null-value check.
        validationList.add(new OracleHomeTypeValidator());
        
    	boolean isSidbOnlyMode = false;
    	if (params.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
    		isSidbOnlyMode = (Boolean)params.get(ValidationParamKey.SIDB_ONLY.ordinal());
    	}
        // GENERATE_STEP_OPTION and OOP_ENABLED are unboxed here, so both must be present when
        // sidb-only mode is off; && short-circuits, so in sidb-only mode neither is read. Example:
        // sidb-only false, generate false, OOP true gives no remote GI check.
        if (!isSidbOnlyMode && !((Boolean)params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal())) &&
        		!((Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal()))) {
        	//do remote session when !isSidbOnly, not generating steps and not out-of-place
        	validationList.add(new RemoteGIStatusValidation());
        }
        if (!isSidbOnlyMode) {
        	// Appended last with "siha" as the home type, and skipped in sidb-only mode.
        	validationList.add(new DBStatusValidation("siha"));
        }

		return validationList;

	}

}
