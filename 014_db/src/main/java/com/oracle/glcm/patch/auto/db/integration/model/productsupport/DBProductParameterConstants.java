/*
 * Option keys the DB product passes to OPatchAutoOptions.getOption; each constant carries the
 * string key, so DATABASE_KEY stands for "database".
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

public enum DBProductParameterConstants {
	
	/**
	 * Read as a switch in DBCommonSupport.initialize to set the non-rolling flag.
	 */
	NONROLLING_MODE_KEY("nonrolling"),
	SYSTEM_SNAPSHOT_FILE_PATH_KEY("systemsnapshotfilepath"),
	GENERATE_STEPS_KEY("generatesteps"),
	STEPS_GENERATED_KEY("stepsgenerated"),
	CUSTOM_CONFIG_DIR("customconfigdir"),
	NORESTART_KEY("norestart"),
	/**
	 * When this option has a non-empty value, DBCommonSupport.updateOptions clears the home
	 * option's default value resolver.
	 */
	DATABASE_KEY("database"),
	OH_DATABASE_GROUP_KEY("oh.database.group"), 
	NORESTART_REMOTE_GROUP_KEY("norestart.remote.group"),  
	OCMRF_KEY("ocmrf"),
	PATCH_WITH_FILES_FROM_LOC("patchwithfiles"),
	GRID_HOME("gridhome"),
	SKIP_GRID_HOME("skipgridhome"),
	PATCH_ZIP_FILE_LOC("patch.zip.location"),
	PATCH_ZIP_FILE_OWNER("patch.zip.owner"),
	
	/**
	 * Its value, not a switch state, is parsed with Boolean.valueOf to set the remote-session
	 * flag.
	 */
	REMOTE_KEY("shardremote"), 
	
	SID("sid"),

	PORT("port"),

	DG("dg"),

	SDB("sdb"),

	SIDB_ONLY("sidbonly"),
	
	REPORT_ANALYZE_FAILURE("report.analyze.failure"),
	
	DEPLOY_ONLY("deployonly"),

	SHARD_GROUP("shardgroup"),

	SHARD_SPACE("shardspace"),
	
	//General DBPatching Options
	ROLLING_MODE_KEY("rolling"),
	PARENTID("parentid"),
	FAMILY("family"),
	DG_SHARDGROUP_SHARDSPACE_GROUP_KEY("dg.shardgroup.shardspace"), 
	
	SERVICE("service"),
	SID_SERVICE_GROUP_KEY("sid.service"),
	
	//Inplace options
	IN_PLACE_KEY("in.place.key"),
	PREPARE_CLONE_KEY("prepare-clone"), 
	SWITCH_CLONE_KEY("switch-clone"),     
	
	PREPARE_SWITCH_INPLACE_GROUP_KEY("prepare.switch.inplace.group"),
	PREPARE_CLONE_INVALID_OPT_GROUP_KEY("prepare.clone.invalid.opt.group"),
	SWITCH_CLONE_INVALID_OPT_GROUP_KEY("switch.clone.invalid.opt.group"),

	OOP_SESSION_INFO_KEY("oop.sessioninfo.file"), 
    
	// OOP Options 
    
    OUT_OF_PLACE_KEY("out.of.place.key"),
    OUT_OF_PLACE_SILENT("silent.key"),
    PREPARE_APPLY_OOP_SILENT_MODE_GROUP_KEY("prepare.apply.silent.mode.group"),
    
    
    OOP_SWITCH_SESSION("oop-switch-session"),
    OUTOFPLACE_INVALID_OPT_GROUP_KEY("outofplace.invalid.opt.group"),

    OOP_PATCHING_SESSION("oop-patching-session"),
    
    HAS_CRS_PATCHING("has-crs-patching"),

    REQUIRE_OOP_BOOTSTRAPPING("require-oop-bootstrapping"),
    
    SIDB("sidb"),

	SIDB_INPLACE_GROUP_KEY("sidb.inplace.mutual.group");
    
    
	/**
	 * Holds the option key string for each constant.
	 */
	private String key;
	
	DBProductParameterConstants(String key){
		this.key = key;
	}
	
	/**
	 * Returns the option key, not the constant name: NONROLLING_MODE_KEY gives "nonrolling".
	 */
	public String getValue(){
		return this.key;
	}
	

}
