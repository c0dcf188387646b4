/*
 * Builds the host-and-home patching topology for sharded and Data Guard database deployments.
 * createSystemInstance reads the sharding options and then does one of three things: reloads a
 * saved system instance on resume, composes a new one for a sharded database, or reads a user
 * topology file and gathers its Data Guards, shard groups or shard spaces. buildTopology takes the
 * system instance held by PatchPlanner, validates options when sharded, and passes database
 * targets and then GI/HAS targets through collectTopology and identifyAndCollectTargets. Those
 * methods filter targets with isShardNeeded and isTargetsComplete and merge homes per host through
 * createHost. The host map, target map and OGG name list build up across these calls within one
 * build.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.SDBOptionsAuthorizer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.SDBSysInstComposer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler.DataGuardAssembler;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler.ShardGroupAssembler;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler.ShardSpaceAssembler;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator.CRSHomeFormulator;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator.HASHomeFormulator;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator.RACHomeFormulator;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator.SIDBHomeFormulator;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardSpace;
import dbmodel.db_crs.ShardedDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class SDBTopologyBuilder extends AbstractTopologyBuilder {
	/**
	 * Parsed from the SDB option. It selects the composer path in createSystemInstance and
	 * switches the validation, filtering and de-duplication rules used during collection.
	 */
	private boolean isShardedDatabase = false;
	/**
	 * Each of the three option lists stays null when its option is absent, and later code reads
	 * null as "not requested"; collectTopology checks them in the order shard group, shard space,
	 * data guard.
	 */
	private List<String> dataGuardOptions = null;
	private List<String> shardGroupOptions = null;
	private List<String> shardSpaceOptions = null;
	/**
	 * When non-empty, isTargetsComplete performs no de-duplication; the value is also handed to
	 * every DataGuardAssembler.
	 */
	private String parentid = null;
	/**
	 * Filled from the topology file in createSystemInstance, or read lazily from the system
	 * instance in the non-OGG shard-space path of collectTopology.
	 */
	private List<DataGuard> dataGuards = null;
	private List<ShardGroup> shardGroups = null;
	private List<ShardSpace> shardSpaces = null;
	/**
	 * Reset at the start of each buildTopology; holds the shard space or shard group names already
	 * chosen, so OGG patching picks one target per name.
	 */
	private List<String> oggTargetList = null;
	/**
	 * Set by buildTopology or pseudoInit; getHost, collectTopology and isTargetsComplete read it,
	 * so one of those must run before them.
	 */
	private SystemInstance systemInstance = null;
	/**
	 * Keyed by host name, so every target on one host adds its home to a single HostImpl; it
	 * persists between the database pass and the GI/HAS pass, so cluster homes join the hosts
	 * created for databases.
	 */
	private Map<String, HostImpl> currentHostMap = new HashMap<String, HostImpl>();
	/**
	 * Maps a de-duplication key (an option value or target name) to the first target that claimed
	 * it; a later target with the same key stops the current collection loop.
	 */
	private Map<String, String> targetMap = new HashMap<String, String>();

	/*****************************************************************************
	 * This is the Constructor for the SDBTopologyBuilder Class
	 */
	public SDBTopologyBuilder(OPatchAutoCommand command, OPatchAutoOptions options) {
		super(command, options);
	}

	/*****************************************************************************
	 * This method is used to create System Instance for Sharded Databases.
	 */
	@Override
	public void createSystemInstance() throws OPatchAutoException {

		// Only consulted in the non-sharded branch below, where a topology file is required
		// whenever a filter option is given.
		OPatchAutoOption topologyFileOption = options.getOption("topology");
		// Boolean.parseBoolean yields false for anything except "true" in any letter case, so an
		// unset value selects the non-sharded path.
		isShardedDatabase = Boolean
				.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue());

		if (options.getOption(DBProductParameterConstants.DG.getValue()) != null) {
			dataGuardOptions = PatchActionUtil
					.convertStringToList(options.getOption(DBProductParameterConstants.DG.getValue()).getValue());
		}
		if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()) != null) {
			shardGroupOptions = PatchActionUtil.convertStringToList(
					options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue());
		}
		if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()) != null) {
			shardSpaceOptions = PatchActionUtil.convertStringToList(
					options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue());
		}
		if (options.getOption(DBProductParameterConstants.PARENTID.getValue()) != null) {
			parentid = options.getOption(DBProductParameterConstants.PARENTID.getValue()).getValue();
		}

		File systemInstanceFile = null;
		logger.finer("command.isResumed() : " + command.isResumed());
		// A resumed session must reuse the system instance file written by the earlier run; if
		// that file is gone, the session cannot continue.
		if (command.isResumed()) {
			File file = readSystemInstanceXML();
			if (!file.exists()) {
				logger.log(Level.WARNING, "File not found " + file.getAbsolutePath());
				throw new OPatchAutoException(Integer.toString(72035), 245);
			}
			try {
				systemInstanceFile = file;
				SystemInstance topologySystemInstance = new SystemInstance();
				// readFile returns the parsed instance, and the freshly constructed object only
				// serves as the receiver of that call.
				topologySystemInstance = topologySystemInstance.readFile(systemInstanceFile);
				// The PatchPlanner singleton is where buildTopology and isShardNeeded later read
				// the instance from.
				PatchPlanner.getInstance().setSystemInstance(topologySystemInstance);
			} catch (FileNotFoundException e) {
				logger.log(Level.WARNING, "File not found : " + file.getAbsolutePath() + "   " + e.getMessage());
				throw new OPatchAutoException(Integer.toString(72035), 245 + e.getMessage());
			}
			logger.finer("System instance file is : " + systemInstanceFile);
		} else { // not Resume
			// For a sharded database the config file is first created empty with the Oracle home
			// owner as owner, and SDBSysInstComposer then fills it from the options.
			if (isShardedDatabase) {
				try {
					File configFile = createSystemInstanceXML();
					SDBSysInstComposer sdbSysInstComposer = new SDBSysInstComposer(options, configFile);
					sdbSysInstComposer.createShardedSystemInstance();
				} catch (OPatchAutoException ex) {
					// The rethrown exception carries only the message of the caught one.
					throw new OPatchAutoException(ex.getMessage());
				}

			} else if (dataGuardOptions != null || shardGroupOptions != null || shardSpaceOptions != null) {
				if (topologyFileOption != null && topologyFileOption.getValue() != null) {
					File file = new File(topologyFileOption.getValue());
					if (!file.exists()) {
						throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
								Integer.toString(72097), file.getAbsolutePath()));
					}
					systemInstanceFile = file;
					SystemInstance topologySystemInstance = new SystemInstance();
					if (systemInstanceFile.exists()) {
						try {
							topologySystemInstance = topologySystemInstance.readFile(systemInstanceFile);
							PatchPlanner.getInstance().setSystemInstance(topologySystemInstance);

							// Only the first ShardedDatabase of the file is used, and only the
							// list of the first option present, checked as data guard, then shard
							// group, then shard space, is filled from its shard spaces.
							List<ShardedDatabase> shardedDatabases = topologySystemInstance
									.getTargetsOfType(ShardedDatabase.class);
							ShardedDatabase shardedDatabase = shardedDatabases.get(0);

							List<ShardSpace> shardspaces = shardedDatabase.getShardSpaces();
							if (dataGuardOptions != null) {
								dataGuards = new ArrayList<DataGuard>();
								if (null != shardspaces) {
									for (ShardSpace shardSpace : shardspaces) {
										dataGuards.addAll(shardSpace.getDataGuards());
									}
								}
							} else if (shardGroupOptions != null) {
								shardGroups = new ArrayList<ShardGroup>();
								if (null != shardspaces) {
									for (ShardSpace shardSpace : shardspaces) {
										shardGroups.addAll(shardSpace.getShardGroups());
									}
								}
							} else if (shardSpaceOptions != null) {
								shardSpaces = new ArrayList<ShardSpace>();
								shardSpaces.addAll(shardspaces);
							}
						} catch (Exception e) {
							// Any failure while parsing or walking the file is logged and rethrown
							// as a published message built around the original message.
							logger.throwing("Detailed Execption while creating SystemInstance : ", e.getMessage(), e);
							logger.log(Level.SEVERE, e.getMessage());
							throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(e.getMessage(), Integer.valueOf(72063)));
						}
					}
					logger.finer("System instance file is : " + systemInstanceFile);
				} else {
					// A filter option was given without a topology file to resolve it against.
					throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
							Integer.toString(72098)));
				}
			}
		}
	}

	/*****************************************************************************
	 * This method is used to validate the system instance if some validations are
	 * present.
	 * 
	 * @return Returns list of ValidationResults
	 */
	@Override
	public List<ValidationResult> validate(SystemInstance systemInstance, ConfigGraph configGraph) {
		// No checks run here, so the result is always empty; option checks for sharded databases
		// run inside buildTopology instead.
		List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
		return failedValidations;
	}

	/*****************************************************************************
	 * This method is used to create topology tree based on SystemInstance.
	 */
	@Override
	public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException {
		systemInstance = PatchPlanner.getInstance().getSystemInstance();
		List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
		// Only sharded deployments have their options validated; otherwise the empty list lets
		// collection proceed.
		if (this.isShardedDatabase) {
			failedValidations = new SDBOptionsAuthorizer().validate(systemInstance, options);
		}

		if (failedValidations.isEmpty()) {
			logger.log(Level.FINE, "Topology creation started...");
			this.credentialManager = credentialManager;
			List<Host> hostList = new ArrayList<Host>();
			List<AbstractBaseTarget> dbShardingTargets = new ArrayList<AbstractBaseTarget>();
			List<AbstractBaseTarget> hasShardingTargets = new ArrayList<AbstractBaseTarget>();
			List<RACDatabase> racDatabases = systemInstance.getTargetsOfType(RACDatabase.class);
			List<SIDatabase> siDatabases = systemInstance.getTargetsOfType(SIDatabase.class);
			List<CRSCluster> cRSClusters = systemInstance.getTargetsOfType(CRSCluster.class);
			List<HAS> hases = systemInstance.getTargetsOfType(HAS.class);
			// SI databases are added before RAC databases, and HAS before CRS clusters; this order
			// decides which target first claims a key in targetMap and which home is attached to a
			// host first.
			dbShardingTargets.addAll(siDatabases);
			dbShardingTargets.addAll(racDatabases);

			hasShardingTargets.addAll(hases);
			hasShardingTargets.addAll(cRSClusters);

			boolean isOgg = PatchActionUtil.isOgg(systemInstance);
			String shardingType = PatchActionUtil.getShardingType(systemInstance);
			// Cleared per build, so OGG name de-duplication does not carry over from a previous
			// topology.
			oggTargetList = new ArrayList<String>();

			// Database targets are collected first with isHas false; cluster-ware targets follow
			// with isHas true, which turns off the targetMap de-duplication for them.
			collectTopology(hostList, dbShardingTargets, isOgg, shardingType, false);
			if (null != hasShardingTargets && !hasShardingTargets.isEmpty()) {
				collectTopology(hostList, hasShardingTargets, isOgg, shardingType, true);
			}

			// An empty host list means no target passed the filters, and that is reported as an
			// error.
			if (hostList == null || hostList.size() == 0) {
				throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68036"));
			} else {
				logger.finer("hostList " + hostList.size());
				// The collected hosts are turned into the builder's topology by the inherited
				// getTopology.
				this.topology = getTopology(hostList);
				logger.finer("topology " + topology);
			}

		} else {
			// Failure case: option validation failed
			int errorCode = failedValidations.get(0).getFailureReason().getErrorCode();
			String arguments = "";
			if (null != failedValidations.get(0).getPayload()) {
				arguments = (String) failedValidations.get(0).getPayload();
			}
			// Printing other failure messages
			for (int i = 1; i < failedValidations.size(); i++) {
				int other_failures = failedValidations.get(i).getFailureReason().getErrorCode();
				Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(other_failures)));
			}
			throw new OPatchAutoException("\n" + OPatchAutoHelper.getPublishedMessage(Integer.toString(errorCode), arguments));
		}

	}

	/**
	 * Chooses one filter by precedence: shard group, then shard space, then data guard, else all
	 * targets. In the non-OGG shard-space case it maps a shard space to the names of the primary
	 * databases of matching Data Guards and collects by those names. Example: option "ss1" and a
	 * DataGuard whose SIDatabase primary "db1" has shard space "SS1" give a call with
	 * dataGuardOption "db1", because the comparison ignores case.
	 */
	private void collectTopology(List<Host> hostList, List<AbstractBaseTarget> shardingTargets, boolean isOgg,
			String shardingType, boolean isHas) throws OPatchAutoException {

		if (shardGroupOptions != null) {
			for (String shardGroupOption : shardGroupOptions) {
				logger.finer("Collecting " + (isHas ? "GI/HAS" : "database") + " targets of shardGroupOption : "
						+ shardGroupOption);
				identifyAndCollectTargets(hostList, isOgg, isHas, shardingType, shardingTargets, shardGroupOption, null,
						null);
			}
		} else if (shardSpaceOptions != null) {
			for (String shardSpaceOption : shardSpaceOptions) {
				logger.finer("Collecting " + (isHas ? "GI/HAS" : "database") + " targets of shardSpaceOption : "
						+ shardSpaceOption);
				if (isOgg) {
					identifyAndCollectTargets(hostList, isOgg, isHas, shardingType, shardingTargets, null,
							shardSpaceOption, null);
				} else {
					if (dataGuards == null) {
						// Falls back to every DataGuard in the system instance when no list was
						// gathered from a topology file.
						dataGuards = systemInstance.getTargetsOfType(DataGuard.class);
					}
					for (DataGuard dataguard : dataGuards) {
						// Primaries that are neither SIDatabase nor RACDatabase leave both names
						// null and are skipped by the empty check below.
						String primDbName = null;
						String primShardSpcName = null;
						if (dataguard.getPrimary() instanceof SIDatabase) {
							SIDatabase sidbPrimary = (SIDatabase) dataguard.getPrimary();
							primDbName = sidbPrimary.getName();
							primShardSpcName = sidbPrimary.getShardProperty().getShardSpaceName();
						} else if (dataguard.getPrimary() instanceof RACDatabase) {
							RACDatabase racdbPrimary = (RACDatabase) dataguard.getPrimary();
							primDbName = racdbPrimary.getName();
							primShardSpcName = racdbPrimary.getShardProperty().getShardSpaceName();
						}
						logger.finer("Comparing primShardSpcName : " + primShardSpcName + " and shardSpaceOption : "
								+ shardSpaceOption);
						if (!StringUtil.isNullOrEmpty(primShardSpcName)
								&& primShardSpcName.equalsIgnoreCase(shardSpaceOption)) {
							identifyAndCollectTargets(hostList, isOgg, isHas, shardingType, shardingTargets, null, null,
									primDbName);
						}
					}
				}
			}
		} else if (dataGuardOptions != null) {
			for (String dataGuardOption : dataGuardOptions) {
				logger.finer("Collecting " + (isHas ? "GI/HAS" : "database") + " targets of dataGuardOption : "
						+ dataGuardOption);
				identifyAndCollectTargets(hostList, isOgg, isHas, shardingType, shardingTargets, null, null,
						dataGuardOption);
			}
		} else {
			logger.finer("Collecting all " + (isHas ? "GI/HAS" : "database") + " targets.");
			identifyAndCollectTargets(hostList, isOgg, isHas, shardingType, shardingTargets, null, null, null);
		}
	}

	/**
	 * Exactly one of the three option arguments is non-null, or none is, matching the branch in
	 * collectTopology that called this method.
	 */
	private void identifyAndCollectTargets(List<Host> hostList, boolean isOgg, boolean isHas, String shardingType,
			List<AbstractBaseTarget> shardingTargets, String shardGroupOption, String shardSpaceOption,
			String dataGuardOption) throws OPatchAutoException {
		for (AbstractBaseTarget shardingTarget : shardingTargets) {
			// Filtering runs before the completeness check, so only needed targets are recorded in
			// targetMap. The completeness check uses break rather than continue, so the first
			// already-claimed key ends the scan of the remaining targets too.
			if (!isShardNeeded(shardingTarget, isOgg, shardingType, shardGroupOption, shardSpaceOption,
					dataGuardOption)) {
				continue;
			} else if (isTargetsComplete(isHas, shardGroupOption, shardSpaceOption, dataGuardOption, shardingTarget)) {
				break;
			}

			// The host model is looked up by exact name in the system instance; a target whose
			// host is not modelled aborts the build.
			dbmodel.common.Host hostModel = getHost((shardingTarget.getHostName()));
			if (hostModel == null) {
				throw new OPatchAutoException(OPatchAutoHelper
						.getPublishedMessage("68149", shardingTarget.getHostName()));
			}
			logger.fine("hostModel created for : " + hostModel.getHostName());
			HostImpl host = null;
			// A host already seen, in this pass or the database pass, gets the new home added to
			// its existing HostImpl; a new host is created, remembered and added to hostList only
			// once.
			if (currentHostMap.size() != 0 && currentHostMap.keySet().contains(hostModel.getHostName())) {
				host = createHost(shardingTarget, currentHostMap.get(hostModel.getHostName()), true, isOgg,
						shardingType);
			} else {
				host = createHost(shardingTarget, new HostImpl(), false, isOgg, shardingType);
				currentHostMap.put(hostModel.getHostName(), host);
				hostList.add(host);
			}
		}
	}

	/**
	 * Returns true when the key of this target was already claimed during a database pass of a
	 * sharded build without a parent id; otherwise it returns false and claims the key. The key is
	 * the first non-null option; when there is none, it is the target name for non-OGG, and for
	 * OGG the shard space name under user-defined sharding or the shard group name otherwise.
	 * Example: non-OGG with no options, the first target "db1" stores db1 and returns false, and a
	 * later target also named "db1" returns true.
	 */
	private boolean isTargetsComplete(boolean isHas, String shardGroupOption, String shardSpaceOption,
			String dataGuardOption, AbstractBaseTarget abt) {
		boolean isTargetsComplete = false;
		String option = null;
		if (this.isShardedDatabase && StringUtil.isNullOrEmpty(parentid) && !isHas) {
			if (shardGroupOption != null) {
				option = shardGroupOption;
			} else if (dataGuardOption != null) {
				option = dataGuardOption;
			} else if (shardSpaceOption != null) {
				option = shardSpaceOption;
			} else {
				String shardSpace = null;
				String shardGroup = null;
				if (abt instanceof SIDatabase) {
					SIDatabase sidb = (SIDatabase) abt;
					shardSpace = sidb.getShardProperty().getShardSpaceName();
					shardGroup = sidb.getShardProperty().getShardGroupName();
				} else if (abt instanceof RACDatabase) {
					RACDatabase racdb = (RACDatabase) abt;
					shardSpace = racdb.getShardProperty().getShardSpaceName();
					shardGroup = racdb.getShardProperty().getShardGroupName();
				}
				if (PatchActionUtil.isOgg(systemInstance)) {
					if (PatchActionUtil.getShardingType(systemInstance).equalsIgnoreCase("user-defined")) {
						option = shardSpace;
					} else {
						option = shardGroup;
					}
				} else {
					option = abt.getName();
				}
			}

			if (targetMap.containsKey(option)) {
				isTargetsComplete = true;
			} else {
				targetMap.put(option, abt.getName());
			}
		}
		logger.finest("Is targets collection complete : " + isTargetsComplete);

		return isTargetsComplete;
	}

    /**
     * Fixed file name that createSystemInstanceXML joins to the system instance directory.
     */
    @Override
    protected String getSystemInstanceFileName() throws OPatchAutoException {

        return "opatch_sdb_config.xml";
    }

	/*******************************************************************************
	 * This method verified if a shard is needed to be patched or not
	 */
	private boolean isShardNeeded(AbstractBaseTarget shard, boolean isOgg, String shardingType,
			String shardGroupOption, String shardSpaceOption, String dataGuardOption) {
		logger.finer("Verifying shard " + shard.getName());
		// This local variable reads the planner's instance and hides the field of the same name.
		SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
		// Sharded: each option picks its assembler; shard space uses the Data Guard rules unless
		// OGG is in use. With no option, databases go through isShardRequired and CRS clusters and
		// HAS are always needed.
		if (this.isShardedDatabase) {
			if (!StringUtil.isNullOrEmpty(dataGuardOption)) {
				DataGuardAssembler dgAssembler = new DataGuardAssembler(dataGuards, parentid);
				return dgAssembler.isShardRequired(shard, systemInstance, dataGuardOption);
			} else if (!StringUtil.isNullOrEmpty(shardGroupOption)) {
				ShardGroupAssembler shdGrpAssembler = new ShardGroupAssembler(shardGroups);
				return shdGrpAssembler.isShardRequired(shard, systemInstance, shardGroupOption);
			} else if (!StringUtil.isNullOrEmpty(shardSpaceOption)) {
				if (!isOgg) {
					DataGuardAssembler dgAssembler = new DataGuardAssembler(dataGuards, parentid);
					return dgAssembler.isShardRequired(shard, systemInstance, dataGuardOption);
				} else {
					ShardSpaceAssembler shdSpcAssembler = new ShardSpaceAssembler(shardSpaces);
					return shdSpcAssembler.isShardRequired(shard, systemInstance, shardSpaceOption);
				}
			} else {
				if (shard instanceof RACDatabase) {
					RACDatabase racDatabase = (RACDatabase) shard;
					return isShardRequired(isOgg, shardingType, racDatabase.getShardProperty().getShardGroupName(),
							racDatabase.getShardProperty().getShardSpaceName(), racDatabase.getPrimary());
				} else if (shard instanceof SIDatabase) {
					SIDatabase siDatabase = (SIDatabase) shard;
					return isShardRequired(isOgg, shardingType, siDatabase.getShardProperty().getShardGroupName(),
							siDatabase.getShardProperty().getShardSpaceName(), siDatabase.getPrimary());
				} else if (shard instanceof CRSCluster || shard instanceof HAS) {
					return true;
				}
			}
		} else {
			// Non-sharded: cluster-ware targets are never patched, and a database is patched only
			// when one of the options selects it; with no option it falls through to false.
			if (shard instanceof CRSCluster || shard instanceof HAS) {
				return false;
			} else {
				if (!StringUtil.isNullOrEmpty(dataGuardOption)) {
					DataGuardAssembler dgAssembler = new DataGuardAssembler(dataGuards, parentid);
					return dgAssembler.isShardRequired(shard, systemInstance, dataGuardOption);
				} else if (!StringUtil.isNullOrEmpty(shardGroupOption)) {
					ShardGroupAssembler shdGrpAssembler = new ShardGroupAssembler(shardGroups);
					return shdGrpAssembler.isShardRequired(shard, systemInstance, shardGroupOption);
				} else if (!StringUtil.isNullOrEmpty(shardSpaceOption)) {
					ShardSpaceAssembler shdSpcAssembler = new ShardSpaceAssembler(shardSpaces);
					return shdSpcAssembler.isShardRequired(shard, systemInstance, shardSpaceOption);
				}
			}
		}
		logger.finer("Shard " + shard.getName() + " is not added to to patch target");
		return false;
	}

	/**
	 * OGG keeps only the first target per shard space under user-defined sharding, or per shard
	 * group otherwise, using oggTargetList. Non-OGG keeps only primaries. Example: OGG,
	 * system-managed, two SIDatabases in group "g1": the first adds "g1" and returns true, and the
	 * second returns false.
	 */
	private boolean isShardRequired(boolean isOgg, String shardingType, String shgGrpName, String shdSpcName,
			boolean isPrimary) {
		if (isOgg) {
			if (shardingType.equalsIgnoreCase("user-defined")) {
				if (!oggTargetList.contains(shdSpcName)) {
					oggTargetList.add(shdSpcName);
					return true;
				}
			} else {
				if (!oggTargetList.contains(shgGrpName)) {
					oggTargetList.add(shgGrpName);
					return true;
				}
			}
			return false;
		} else {
			return isPrimary;
		}
	}

	/*****************************************************************************
	 * This method is used to create the paths to be set home with "paths to be
	 * patched" value.
	 */
	public HostImpl createHost(AbstractBaseTarget shard, HostImpl host, boolean addHomeToHost, boolean isOgg,
			String shardingType) throws OPatchAutoException {
		OracleHome oracleHome = new OracleHome();
		DBHomeImpl targetHome = new DBHomeImpl();
		host.setHost(shard.getHostName());
		// The credential is first looked up for the target owner on this host, then for the host
		// alone when that lookup returns nothing.
		if (this.credentialManager != null) {
			Credential credential = this.credentialManager.getCredential(host.getHost(), null, shard.getOwner());
			// fall back to the host credential
			if(null == credential) {
				credential = this.credentialManager.getCredential(host.getHost());
			}
			host.setCredential(credential);
		}
		// A formulator chosen by target type builds the home from the home the target runs from.
		// RAC uses the first instance's home, or the empty OracleHome when it has no instances;
		// CRS uses the home of its first HAS.
		if (shard instanceof SIDatabase) {
			SIDBHomeFormulator SIDBHostFormulator = new SIDBHomeFormulator(isShardedDatabase, shardGroupOptions,
					shardSpaceOptions);
			SIDatabase siDatabase = (SIDatabase) shard;
			oracleHome = siDatabase.getRuns_from();
			targetHome = SIDBHostFormulator.createHome(shard, host, isOgg, shardingType, oracleHome);
		} else if (shard instanceof RACDatabase) {
			RACHomeFormulator racHostFormulator = new RACHomeFormulator(isShardedDatabase, shardGroupOptions,
					shardSpaceOptions);
			RACDatabase racDatabase = (RACDatabase) shard;
			if (!racDatabase.getDbInstances().isEmpty()) {
				oracleHome = ((RACDBInstance) racDatabase.getDbInstances().get(0)).getRuns_from();
			}
			targetHome = racHostFormulator.createHome(shard, host, isOgg, shardingType, oracleHome);
		} else if (shard instanceof CRSCluster) {
			CRSHomeFormulator crsHostFormulator = new CRSHomeFormulator();
			CRSCluster crsCluster = (CRSCluster) shard;
			oracleHome = ((HAS) crsCluster.getHAS().get(0)).getRuns_from();
			targetHome = crsHostFormulator.createHome(shard, host, isOgg, shardingType, oracleHome);
		} else if (shard instanceof HAS) {
			HASHomeFormulator hasHostFormulator = new HASHomeFormulator();
			HAS has = (HAS) shard;
			oracleHome = has.getRuns_from();
			targetHome = hasHostFormulator.createHome(shard, host, isOgg, shardingType, oracleHome);
		}

		// The home credential is looked up by the home owner only, with no host fallback.
		if (this.credentialManager != null) {
			Credential credential = this.credentialManager.getCredential(host.getHost(), null, targetHome.getOwner());
			targetHome.setCredential(credential);
		}

		// Each added home overwrites the patch location, so on a shared host the last home added
		// decides it.
		host.setPatchLocation(targetHome.getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB);
		host.addHome(targetHome);
		return host;
	}

	@Override
	protected File createSystemInstanceXML() throws OPatchAutoException {
		// The ORACLE_HOME system property locates the script file whose owner becomes the owner of
		// the new directory and config file.
		File file = new File(System.getProperty("ORACLE_HOME"), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT);
		String ohOwner = OUIDriver.checkFileOwner(file);

		String path = this.getSystemInstanceFilePath();
		DBPatchingUtil.mkdirs(path, ohOwner, null);

		// An empty file is created here, ready for SDBSysInstComposer to fill.
		String filePath = path + File.separator + getSystemInstanceFileName();
		DBPatchingUtil.createNewFile(filePath, ohOwner, null);

		File configXML = new File(filePath);
		return configXML;
	}

	/**
	 * Linear search of the host targets with exact, case-sensitive name matching; it returns null
	 * when none matches, which the caller turns into an error.
	 */
	public dbmodel.common.Host getHost(String hostname) {
		List<dbmodel.common.Host> hostModelList = systemInstance.getTargetsOfType(dbmodel.common.Host.class);
		for (dbmodel.common.Host hostModel : hostModelList) {
			logger.fine("Comparing hosts: " + hostModel.getName() + " and " + hostname);
			if (hostModel.getName().equals(hostname))
				return hostModel;
		}
		return null;
	}

	/**
	 * Sets the sharded flag, system instance, shard group and shard space options and credential
	 * manager directly, leaving the Data Guard lists, parent id and oggTargetList at their current
	 * values.
	 */
	public void pseudoInit(boolean isShardedDatabase, SystemInstance systemInstance, List<String> shardGroupOptions,
			List<String> shardSpaceOptions, CredentialManager credentialManager) {
		this.isShardedDatabase = isShardedDatabase;
		this.systemInstance = systemInstance;
		this.shardGroupOptions = shardGroupOptions;
		this.shardSpaceOptions = shardSpaceOptions;
		this.credentialManager = credentialManager;
	}

}
