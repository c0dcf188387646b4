/*
 * Checks that every targeted home on every host reports the same patch tool version as the home
 * the running process was started from, and adds the outcome to a result list it keeps as an
 * instance field. validate skips the check for generate-step or shard runs, for a topology with
 * exactly one home, and when the target filter returns no groups. Otherwise it loads optional
 * wallet credentials and runs the version command, over ssh for remote hosts, for each
 * system-instance home whose path is also a topology home. The version line from each run is
 * stored under a "host:path" key. Any failed run ends validate early; otherwise the running home's
 * key is located and every stored version is compared with it. Because results pile up in the same
 * field, a reused instance returns its earlier results as well.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.integration.PatchTargetFilter;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall.ExecReturn;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;

public class OPatchVersionValidator implements IValidator{

	/**
	 * Environment key that getEnvVariable sets to "false".
	 */
	private static final String OPATCH_DEBUG = "OPATCH_DEBUG";
	/**
	 * Parts of the command built by getCommandToExecute; for home /u01/db on a Unix host they give
	 * "/u01/db/OPatch/opatch version".
	 */
	private static final String VERSION = "version";
	private static final String OPATCH = "opatch";
	private static final String SSH = "ssh";
	private static final String OPATCH_FOLDER = "OPatch";
	
	/**
	 * Maps a "host:homePath" key to the version line taken from that home's command output; filled
	 * by findOpatchVersionOnAllHost and read by verifyOpatchVersions and findOutputKey.
	 */
	private Map<String, String> opatchOutPutMap = new ConcurrentHashMap<String, String>();
	/**
	 * Collects every result of this instance and is returned from each branch of validate, so
	 * results from earlier calls stay in it.
	 */
	private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
	private Logger logger = Logger.getLogger(OPatchVersionValidator.class.getName());
	/**
	 * Version-to-homes groups from PatchTargetFilter; validate only checks whether it is empty,
	 * and isHomeNeedsToValidated reads the groups.
	 */
	private Map<String, List<Home>> versionToHomeMap = null;
	/**
	 * Set only when a wallet location is given and loads without error; otherwise it stays null
	 * and is passed on as null when credentials are looked up.
	 */
	private CredentialManager credManager;
	private SystemInstance systemInstance = null;

	@SuppressWarnings("unchecked")
	@Override
	public MultipleValidationResult validate(ValidationParam params) {

		// GENERATE_STEP_OPTION is unboxed directly, so it must be present; SHARD is optional and
		// counts as false when absent.
		boolean isGenerateStep = (boolean) params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal());
		boolean isShard = false;
		if(params.get(ValidationParamKey.SHARD.ordinal()) != null) {
			isShard = (boolean) params.get(ValidationParamKey.SHARD.ordinal());
		}
		if(!isGenerateStep && !isShard){
			ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
			Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());
			// With exactly one home there is no second version to compare against.
			if(topology.getHomes() != null && topology.getHomes().size() == 1){
				multipleValidationResult.addValidationResult(new ValidationResult(
						ValidationStatus.SUCCESS, null,
						"Validation not required"));
				return multipleValidationResult;
			}
			PatchTargetFilter patchTargetFilter = new PatchTargetFilter();
			versionToHomeMap = patchTargetFilter.filter(topology, configGraph);
			if(versionToHomeMap.isEmpty()){
				multipleValidationResult.addValidationResult(new ValidationResult(
						ValidationStatus.SUCCESS, null,
						"Validation not required"));
				return multipleValidationResult;
			}else{
				// The wallet is opened with a null password; if setWallet throws, credManager is
				// reset to null rather than left half set up.
				char[] pwd = null;
				String wallet = (String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
				if(! StringUtil.isNullOrEmpty(wallet, true)){
					credManager = new CredentialManager();
					logger.fine("Using wallet file from "+wallet);
					try{
						credManager.setWallet(new File(wallet), pwd);
					}catch(OPatchAutoException oae){
						credManager = null;
					}
				}
			}
			
			// Gathers the location of every home on every topology host; the list is used only to
			// match system-instance homes by path, with the host ignored.
			List<String> topoHomeList = new ArrayList<String>();
			Set<Host> hosts = topology.getHosts();
			Iterator<Host> itr = hosts.iterator();
			while(itr.hasNext()){
				Host host = itr.next();
				Iterator<Home> HomeItr = host.getHomes().iterator();
				if(HomeItr.hasNext()){
					while(HomeItr.hasNext()){
						Home home = (Home) HomeItr.next();
						
							logger.fine(" home location : "+home.getLocation() + " in host:"+ host.getHost());
							topoHomeList.add(home.getLocation());
					}
				}
			}
			
			// Homes and hosts are taken from the planner's system instance, so a home is probed
			// once for each host the instance lists for it.
			SystemInstance systemInstance = (SystemInstance) PatchPlanner.getInstance().getSystemInstance();
			List<OracleHome> OHList = systemInstance.getTargetsOfType(OracleHome.class);
			List<String> sysInstHostList = new ArrayList<String>() ;
			logger.info(" System Instance OHList size "+ OHList.size() );
			if (OHList != null && !OHList.isEmpty()) {
				for(int i = 0; i< OHList.size(); i ++) {
					OracleHome OH = OHList.get(i);
					for(dbmodel.common.Host sysInstHost: OH.getHosts()) {
						logger.info(" OH  hostname "+ sysInstHost.getHostName() );
						String hostName = sysInstHost.getHostName() ;
						sysInstHostList.add(sysInstHost.getHostName());
						logger.log(Level.INFO, "OH path " + OH.getPath() );
						String ohLocation = OH.getPath();
						HostImpl topoHost = new HostImpl();
						// List.contains uses string equality, so a system-instance path that
						// differs from the topology location only by a trailing separator is not
						// probed.
						if ((! StringUtil.isNullOrEmpty(hostName, true)) && (topoHomeList.contains(OH.getPath()))) {
							logger.info(" OH  hostname  OH.getPath() "+ OH.getPath() );
							topoHost.setHost(hostName); 
							HomeImpl home = new HomeImpl();
							// The home owner is read from the owner of oraInst.loc inside the home
							// and is used to run the version command as that user.
							String homeOwner = FileUtility.checkFileOwner(new File(ohLocation, "oraInst.loc"));					
							home.setLocation(ohLocation);
							home.setHost(topoHost);
							home.setOwner(homeOwner);
							logger.fine("checking opatch version for home: "+ ohLocation + " in host:"+ hostName);
							findOpatchVersionOnAllHost(hostName, ohLocation, homeOwner);
						}
				     }
				}			
             }			
			// Comparison runs only if no FAILED result is present, so a single failed version
			// command ends validate with that failure.
			if(!multipleValidationResult.isEmpty()){
				List<ValidationResult> resultList = multipleValidationResult.getValidationResultList();
				for(ValidationResult result : resultList){
					if(result.getStatus() == ValidationStatus.FAILED){
						return multipleValidationResult;
					}
				}
			}
			//Compare the versions on all hosts with the version of the home which has opatchauto
			String CurrentOpatchHostHome = findCurrentOpatchHostHome(topology);
			verifyOpatchVersions(CurrentOpatchHostHome);
			return multipleValidationResult;
		}else{
			multipleValidationResult.addValidationResult(new ValidationResult(
					ValidationStatus.SUCCESS, null,
					"Validation not required"));
			return multipleValidationResult;

		}
	}

	/**
	 * Adds exactly one result: success when nothing was stored, when the key is null or empty, or
	 * when all versions match; otherwise a failure after reporting each mismatch. If the key is
	 * missing from the map, versionToCompare is null and compareString treats every home as
	 * matching.
	 */
	private void verifyOpatchVersions(
			String CurrentOpatchHostHome) {
		
		if(opatchOutPutMap.isEmpty()){
			multipleValidationResult.addValidationResult(new ValidationResult(
					ValidationStatus.SUCCESS, null, "No target to verify"));
		}else{
			if(CurrentOpatchHostHome == null || CurrentOpatchHostHome.isEmpty()){
				multipleValidationResult.addValidationResult(new ValidationResult(
						ValidationStatus.SUCCESS, null, "No target to verify"));
				return;
			}
			Set<String> hostHomeList = opatchOutPutMap.keySet();
			List<String> failedHostHomes = new ArrayList<>();
			String versionToCompare = opatchOutPutMap.get(CurrentOpatchHostHome);
			for(String hostHome : hostHomeList){
				String opatchVersion = opatchOutPutMap.get(hostHome);
				if(! compareString(versionToCompare,opatchVersion)){
					// Keys have the form host:path, so index 0 is the host and index 1 the home
					// path.
					logger.warning("OPatch Version Check failed for Home "+hostHome.split(":")[1]+" on host "+ hostHome.split(":")[0]);
					failedHostHomes.add(hostHome);  
				}
			}


			if(failedHostHomes.isEmpty()){
				multipleValidationResult.addValidationResult(new ValidationResult(
						ValidationStatus.SUCCESS, null,
						"All opatch version verified successfully"));
			}else{
				//Report the failed homes and hosts
				Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchVersionValidator.execution.failed"));
				for(String hostHome : failedHostHomes){
					Reporting.report("Host:"+hostHome.split(":")[0]+", Home:"+hostHome.split(":")[1]+"\n");	
				}
				ValidationResult validationResult = new ValidationResult(
						ValidationStatus.FAILED,
						DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED,
						"Different opatch version");
				multipleValidationResult.addValidationResult(validationResult);
			}
		}
	}

	/**
	 * Returns true if either side is null or empty; otherwise both sides are split on runs of line
	 * breaks and must have the same number of lines, equal pair by pair. For example, "OPatch
	 * Version: 12.2.0.1.21" against "OPatch Version: 12.2.0.1.22" is one line each, the lines
	 * differ, and the result is false.
	 */
	private boolean compareString(String baseString,
			String stringToCompare) {
		boolean isSame = true;
		logger.finest( "Base Version for comparing: "+baseString);	
		logger.finest("Home OPatch Version: "+ stringToCompare);	
		// Missing output on either side is not treated as a mismatch
		if(StringUtil.isNullOrEmpty(baseString) || StringUtil.isNullOrEmpty(stringToCompare)){
			return isSame;
		}
		
		String[] baseStringList = baseString.split("[\\r\\n]+");
		String[] stringListToCompare= stringToCompare.split("[\\r\\n]+");
		if(baseStringList.length != stringListToCompare.length)
			return false;
		for(int i = 0; i< baseStringList.length; i++){
			if(!baseStringList[i].equals(stringListToCompare[i])){
				isSame = false;
				break;
			}
		}		
		return isSame;
	}

	/**
	 * Returns the map key of the home the running process uses on its own host, or null. The host
	 * name is cut at its first dot, so "node1.dom" becomes "node1". If several homes match, the
	 * last one wins. An exception from resolving the running home or from canonicalising any home
	 * path returns the value found so far.
	 */
	private String findCurrentOpatchHostHome(Topology topology) {
		String currentOpatchHostHome = null;
		String currentHome = null;
		String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
		if(currentHostName != null && currentHostName.indexOf(".") != -1){
			currentHostName = currentHostName.substring(0,currentHostName.indexOf("."));
		}
		try {
			// The trailing separator is removed on both sides so that "/u01/db/" and "/u01/db"
			// compare equal.
			currentHome = PatchPlanUtils.removeFileSeperatorAtEnd(OPatchAutoHelper.getOPatchAutoHome());
		} catch (OPatchAutoException e) {
			return currentOpatchHostHome;
		}
		Set<Home> homeList = topology.getHomes();
		for(Home tmp : homeList){
			File homePath = new File(tmp.getLocation());	
				try {
					// Compares canonical paths, so symlinked or relative home locations still
					// match. The key is then taken from the stored keys for that home, falling
					// back to the absolute path when none is stored.
					if (PatchPlanUtils.removeFileSeperatorAtEnd(homePath.getCanonicalPath()).equals(currentHome) &&
							tmp.getHost().getHost().equalsIgnoreCase(currentHostName)) {
						String storedKey = findOutputKey(currentHostName, tmp.getLocation());
						currentOpatchHostHome = storedKey != null ? storedKey : currentHostName+":"+homePath.getAbsolutePath();
				}
			} catch (Exception e) {
				return currentOpatchHostHome;
			}
		}
		return currentOpatchHostHome;
	}

	/**
	 * Returns the stored "host:path" key whose host, without domain and ignoring case, and whose
	 * path match the given ones, or null if there is none.
	 */
	private String findOutputKey(String hostName, String homePath) {
		for (String key : opatchOutPutMap.keySet()) {
			// Keys are always built as hostName + ":" + homePath, so the first colon separates the
			// host from the path.
			int sep = key.indexOf(":");
			String keyHost = key.substring(0, sep);
			// Stored host names come from the system instance and may carry a domain, which is
			// removed here to match the short name from findCurrentOpatchHostHome.
			if (keyHost.indexOf(".") != -1) {
				keyHost = keyHost.substring(0, keyHost.indexOf("."));
			}
			if (keyHost.equalsIgnoreCase(hostName) && key.substring(sep + 1).equals(homePath)) {
				return key;
			}
		}
		return null;
	}

	private String getCommandToExecute(String hostname, String homePath) {
		String OH_Path = homePath;
		String sshCommand = "";
		// A host whose name equals the local host name without domain, ignoring case, runs the
		// command directly; any other host gets an "ssh host " prefix. For example, host node2
		// with home /u01/db gives "ssh node2 /u01/db/OPatch/opatch version".
		if (! hostname.equalsIgnoreCase(DBPatchingHelper
				.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
			sshCommand = SSH + " " + hostname + " ";
		}
		String command = sshCommand + OH_Path + File.separator
				+ OPATCH_FOLDER + File.separator + OPATCH + " "
				+ VERSION;
		return command;

	}

	/**
	 * On failure, reports the host, home and error text and adds a FAILED result with nothing
	 * stored. On success, stores the extracted version line under "hostName:homePath".
	 */
	private void findOpatchVersionOnAllHost(String hostName, String homePath,String Owner) {
		ExecReturn ret = executeCommand(hostName,homePath,Owner);		if(! ret.isOK()){
			Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchVersionValidator.version.command.execution.failed",hostName,homePath,ret.getErrorMessage()));
			multipleValidationResult.addValidationResult(new ValidationResult(
					ValidationStatus.FAILED, DBValidationFailureReason.OPATCH_VERSION_COMMAND_EXECUTION_FAILED,
					"Not able to retrieve version"));
		}else{
			logger.finest("OPatch version for home: "+ homePath+":"+ret.getNormalMessage());		
			opatchOutPutMap.put(hostName+":"+homePath, extractOPatchVersion(ret.getNormalMessage()));		
		}
	}
	
	/**
	 * Returns the first line containing "OPatch Version:"; if no line contains it, the whole
	 * output is returned and compared line by line later.
	 */
	private String extractOPatchVersion(String output) {
		String lines[] = output.split("\\r?\\n");
		for (int i = 0; i < lines.length; i++) {
			if(lines[i].indexOf("OPatch Version:") != -1){
				return lines[i];
			}
		}
		return output;
	}
		
	private ExecReturn executeCommand(String hostName,String homePath, String Owner) {
		String commandToExecute = getCommandToExecute(hostName, homePath);
		// The credential is chosen from the home owner or the current user for that host;
		// credManager may be null here.
		Credential credential = DBPatchingHelper.getOwnerOrCurrentUserCred(hostName,Owner,credManager);
		ExecReturn ret = GISystemCall.process(commandToExecute,Owner,credential);
		return ret;
	}

	@SuppressWarnings("unused")
	private Map<String, String> getEnvVariable() {
		Map<String, String> env = new HashMap<>();
		env.put(OPATCH_DEBUG, "false");
		return env;
	}
	
	/**
	 * True when the home belongs to a version group that holds more than one home.
	 */
	private boolean isHomeNeedsToValidated(Home home){
		boolean isRequired = false;
		Set<String> versionList = versionToHomeMap.keySet();
		for(String version : versionList ){
			List<Home> homeList = versionToHomeMap.get(version);
			logger.finest("home list size for version "+ version + ":"+ homeList.size());
			if(homeList.contains(home) && homeList.size() > 1){
				isRequired = true;
				break;
			}
		}
		logger.fine("Is home needs to be validated: "+ home.toString()+ ","+home.getHost().toString()+"="+isRequired);
		return isRequired;
	}
	
}
