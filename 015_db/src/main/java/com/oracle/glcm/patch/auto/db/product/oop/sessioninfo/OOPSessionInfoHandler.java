package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.oop.CloneHomePathFinder;
import com.oracle.glcm.patch.auto.db.product.oop.OOPSessionCookieTransferHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.validators.OOPSessionCookieCreator;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevelReporter;
import com.oracle.glcm.patch.auto.db.product.patchlevel.PatchLevelReportingListener;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CloneHomeSpaceValidator;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.topology.TopologyImpl;

import dbmodel.common.OracleHome;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * OOPSessionInfoHandler handles out of place patching sessions. It also
 * provides information for the on-going out of place patching session.
 */
public class OOPSessionInfoHandler {

	private static OOPSessionInfoHandler _instance;

	private static final Logger logger = Logger.getLogger(OOPSessionInfoHandler.class.getName());
	private OOPSessionCookie cookie;

	/**
	 * Provide details about OOP information of current node which is being
	 * patched
	 */
	private OOPSessionInfo oopSessionInfo;

	private CredentialManager credentialManager;

	private OOPSessionInfoHandler() {
	}

	/**
	 * getInstance to provide singleton instance of OOPSessionInfoHandler
	 * 
	 * @return _instance
	 */
	public static OOPSessionInfoHandler getInstance() {
		if (_instance == null) {
			_instance = new OOPSessionInfoHandler();
		}
		return _instance;
	}

	/**
	 * This method initialize OOP session information for provided topology. It
	 * create submitted operation type OOP cookie and OOP sessions information
	 * for each node.
	 * 
	 * @param systemInstanceFilePath
	 * @param patchDirName
	 * @param topology
	 * @param operationType
	 * @param cloneHomePathPropertiesFile
	 * @param isRemotePatchingRequested
	 * @param patchLocation
	 * @throws OPatchAutoException
	 */
	public void initializeSessionInfo(String systemInstanceFilePath, String patchDirName, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, String cloneHomePathPropertiesFile,
			boolean isRemotePatchingRequested, String patchLocation) throws OPatchAutoException {
		logger.finest("Initializing OOP Session");

		Map<String, String> cloneHomeMap = null;
		List<String> requestedHomeList = getRequestHomeList(topology);

		OOPSessionCookieCreator creator = new OOPSessionCookieCreator();
		this.cookie = creator.create(operationType, requestedHomeList, credentialManager.getCredential(
				DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())), isRemotePatchingRequested);

		if (this.cookie == null) {
			this.cookie = new OOPSessionCookie();
			CloneHomePathFinder pathFinder = new CloneHomePathFinder();
			if (cloneHomePathPropertiesFile == null) {
				Reporting.report(
						"Please press ENTER button to accept system generated default clone path. ");
					cloneHomeMap = pathFinder.findNFillClonePath(requestedHomeList, credentialManager.getCredential(DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())));
	
			} else {
				cloneHomeMap = pathFinder.findNFillClonePath(
						requestedHomeList, loadCloneProperties(cloneHomePathPropertiesFile,
								requestedHomeList, operationType),  credentialManager.getCredential(DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())));	
			}		

			// validate space for clone homes
			validateSpaceForCloneHome(cloneHomeMap, patchLocation);
		} else {
			// This block is executed when the cookie already exists
			cloneHomeMap = fillCloneHomePathMap();
		}

		createOOPSessionInfo(systemInstanceFilePath, patchDirName, topology, operationType, cloneHomeMap);

		this.cookie.setOperationType(operationType);
		this.cookie.setRemotePatching(isRemotePatchingRequested);
		logger.finest(this.cookie.toString());
	}

	/**
	 * Validate whether provided clone home map has enough space for target
	 * homes.
	 * 
	 * @param cloneHomeMap
	 * @param patchLocation
	 * @throws OPatchAutoException
	 */
	public void validateSpaceForCloneHome(Map<String, String> cloneHomeMap, String patchLocation)
			throws OPatchAutoException {
		ValidationParam params = new ValidationParam();
		params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner.getInstance().getConfigGraph());
		params.set(ValidationParamKey.CLONE_HOME_MAP.ordinal(), cloneHomeMap);
		params.set(ValidationParamKey.PATCH_LOC.ordinal(), patchLocation);
		CloneHomeSpaceValidator validator = new CloneHomeSpaceValidator();
		List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();
		MultipleValidationResult result = validator.validate(params);
		validationResultList = result.getValidationResultList();
		for(ValidationResult validationResult : validationResultList) {
		if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(validationResult.getFailureReason().getErrorCode()), new Object[] {}), new Object[] {});
		}
		}
	}

	private Map<String, String> loadCloneProperties(String clonePropertiesFilePath,
			List<String> requestedHomeList, OOPSessionCookie.OOPOperationType operationType) throws OPatchAutoException {
		logger.finest("clonePropertiesFilePath : " + clonePropertiesFilePath);
		Properties properties = null;
		Map<String, String> cloneHomePathMap = new HashMap<String, String>();
		try {
			properties = new Properties();
			try (FileInputStream in = new FileInputStream(clonePropertiesFilePath)) {
				properties.load(in);
			}
			Set<String> keySet = properties.stringPropertyNames();
			List<String> keyList = getUpdatedFilePathList(new ArrayList<String>(keySet));
			ArrayList<String> tempRequestedHomeList = new ArrayList<String>(requestedHomeList);

			Collections.sort(keyList);
			Collections.sort(tempRequestedHomeList);

			// properties file has more entries than requested homes
			if (requestedHomeList.size() < keySet.size()) {
				keyList.removeAll(tempRequestedHomeList);

				throw new OPatchAutoException(Integer.toString(72128),
						new Object[] { operationType.name().toLowerCase(), clonePropertiesFilePath,
								Arrays.toString(keyList.toArray()) });
			}

			// requested homes which have no entry in the properties file
			tempRequestedHomeList.removeAll(keyList);

			if (!tempRequestedHomeList.isEmpty()) {
				throw new OPatchAutoException(Integer.toString(72136),
						new Object[] { operationType.name().toLowerCase(), clonePropertiesFilePath,
								Arrays.toString(tempRequestedHomeList.toArray()) });
			}

			for (String key : keySet) {
				String value = properties.getProperty(key);
				cloneHomePathMap.put(key, value);
			}
			return cloneHomePathMap;
		} catch (IOException e) {
			logger.finest("Failed to load " + clonePropertiesFilePath + " file :: " + e.getMessage());
			throw new OPatchAutoException(Integer.toString(72127),
					new Object[] { operationType.name().toLowerCase(), clonePropertiesFilePath });
		}
	}

	private List<String> getUpdatedFilePathList(List<String> filePathList) {
		List<String> tmpFilePathList = new ArrayList<String>();

		for (String filePath : filePathList) {
			tmpFilePathList.add(FileUtils.getFile(filePath).getPath());
		}
		return tmpFilePathList;
	}

	public void initializeSwitchSession(Topology topology,
			OOPSessionCookie.OOPOperationType operationType, boolean isRemotePatchingRequested) throws OPatchAutoException {
		this.cookie.setOperationType(operationType);
		this.cookie.sessionActive();

		// Initialize Home Operation type in existing cookie
		OOPSessionCookieCreator creator = new OOPSessionCookieCreator();

		List<String> requestedHomeList = getRequestHomeList(topology);

		for (Iterator<Host> hostList = topology.getHosts().iterator(); hostList.hasNext();) {
			OOPSessionInfo info = cookie.getOOPSessionInfo(hostList.next().getHost());
			List<OOPHomeInfo> homeInfoList = info.getHomeInfoList();

			// Reverse requested home details in case of rollback as primary and
			// clone role is different
			if (operationType.equals(OOPSessionCookie.OOPOperationType.ROLLBACK)) {
				reverseHomeInfo(homeInfoList, requestedHomeList);
			}

			for (OOPHomeInfo homeInfo : homeInfoList) {
				if (requestedHomeList.contains(FileUtils.getFile(homeInfo.getOriginalHome()).getPath())) {
					homeInfo.setHomeOperationType(OOPSessionInfoHelper.getHomeOperationType(operationType));
				}
			}
		}
		// merge information in old cookie
		creator.merge(operationType, this.cookie, requestedHomeList, credentialManager.getCredential(
				DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())), isRemotePatchingRequested);
		// validate patching applicability prior to actual online patching
		validatePatchApplicability(topology);
	}

	/**
	 * Validate online patching applicability by comparing original and clone
	 * home patch levels.
	 * 
	 * @throws OPatchAutoException
	 */
	private void validatePatchApplicability(Topology topology) throws OPatchAutoException {
		List<Topology> topologyList = null;
		Set<Host> hostSet = null;
		Host cloneHost = null;
		Home cloneHome = null;

		Topology cloneTopology = new TopologyImpl();
		topologyList = new ArrayList<Topology>();
		topologyList.add(topology);
		hostSet = new HashSet<Host>();

		for (Host host : topology.getHosts()) {
			cloneHost = host.getShallowCopy();
			for (Home home : host.getHomes()) {
				cloneHome = home.getShallowCopy();
				cloneHome.setLocation(getCloneHomePath(home.getLocation()));
				cloneHost.addHome(cloneHome);
			}
			hostSet.add(cloneHost);
		}
		cloneTopology.setHosts(hostSet);
		topologyList.add(cloneTopology);
		Topology mergedTopology = TopologyFactory.mergeTopologies(topologyList);
		OracleHomePatchLevelReporter patchLevelReporter = new OracleHomePatchLevelReporter();
		patchLevelReporter.report(new ArrayList<Host>(mergedTopology.getHosts()),
				new PatchLevelReportingListener() {
					@Override
					public void notifyResult(int resultID, int messageID, String message, Object payload) {
						if (resultID == 0) {
							Map<Host, OracleHomePatchLevel> hostOHMap = (Map<Host, OracleHomePatchLevel>) payload;
							Iterator<Map.Entry<Host, OracleHomePatchLevel>> patchInfoIterator = hostOHMap.entrySet()
									.iterator();
							while (patchInfoIterator.hasNext()) {
								Map.Entry<Host, OracleHomePatchLevel> entry = patchInfoIterator
										.next();

								OOPSessionInfo tmpSessionInfo = OOPSessionInfoHandler.this
										.getOOPSessionInfo(entry.getKey().getHost());
								OracleHomePatchLevel oracleHomePatchLevel = tmpSessionInfo.getPatchLevelOnNodes();
								if (!oracleHomePatchLevel.equals(entry.getValue())) {
									Reporting.report(
											OPatchAutoHelper.getPublishedMessage(
													Integer.toString(72137),
													new Object[] { OOPSessionInfoHandler.this.cookie.getOperationType()
															.toString().toLowerCase() }));
									Reporting.report("\nHost :: " + entry.getKey().getHost());
									Reporting.report("\nOriginal Patch Level ::"
											+ getFormattedPatchInfo(oracleHomePatchLevel.getOracleHomePatchLevel())
											+ "\n");
									Reporting.report("\nCurrent Patch Level ::" + getFormattedPatchInfo(
											entry.getValue().getOracleHomePatchLevel()) + "\n");
									System.exit(106);
								}
							}
						} else {
							handlePatchQueryFailure(messageID, message);
						}
					}

					private void handlePatchQueryFailure(int messageID, String message) {
						int dbmessageID = PatchLevelQuery.getDBMessageID(messageID);
						Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(dbmessageID),
								new Object[] { message }));
						System.exit(messageID);
					}
				});

	}

	/**
	 * Create formatted patch level string using oracleHome and Id details
	 * 
	 * @param oracleHomePatchLevel
	 * @return formatted patch level
	 */
	public String getFormattedPatchInfo(Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel) {
		StringBuilder builder = new StringBuilder();
		Iterator<String> ohItr = oracleHomePatchLevel.keySet().iterator();
		while (ohItr.hasNext()) {
			String oh = ohItr.next();
			List<OPatchPatchInfo> patchInfos = oracleHomePatchLevel.get(oh);
			builder.append("\n Oracle Home " + oh + ": ");
			for (OPatchPatchInfo info : patchInfos) {
				builder.append(" Patch ID: " + info.getPatchID());
			}
		}
		Reporting.report("\n==============================================");
		return builder.toString();
	}

	/**
	 * reverse role of requested homes originalHome and cloneHome
	 * 
	 * @param homeInfoList
	 * @param requestedHomeList
	 */
	private void reverseHomeInfo(List<OOPHomeInfo> homeInfoList, List<String> requestedHomeList) {
		for (OOPHomeInfo homeInfo : homeInfoList) {
			if (requestedHomeList.contains(FileUtils.getFile(homeInfo.getCloneHome()).getPath())) {
				homeInfo.reverseRole();
			}
		}
	}

	/**
	 * Convert topology to list of home location
	 * 
	 * @param topology
	 * @return requestedHomeList
	 */
	private List<String> getRequestHomeList(Topology topology) throws OPatchAutoException {
		Home localHome;
		List<String> requestedHomeList = new ArrayList<String>();
		for (Iterator<Home> homeListItr = topology.getHomes().iterator(); homeListItr.hasNext();) {
			localHome = homeListItr.next();
			if (!localHome.getHost().isRemote()) {
				requestedHomeList.add(FileUtils.getFile(localHome.getLocation()).getPath());
			}
		}

		return requestedHomeList;
	}

	/**
	 * create OOPSessionInfo for each node. OOPHomeInfo will be created for each
	 * homes which are part of topology
	 * 
	 * @param systemInstanceFilePath
	 * @param patchDirName
	 * @param topology
	 * @param operationType
	 * @param cloneHomeMap
	 * @throws OPatchAutoException
	 */
	private void createOOPSessionInfo(String systemInstanceFilePath, String patchDirName, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, Map<String, String> cloneHomeMap)
			throws OPatchAutoException {
		List<OOPHomeInfo> homeInfos;
		Host host;

		for (Iterator<Host> hostList = topology.getHosts().iterator(); hostList.hasNext();) {
			host = hostList.next();
			OOPSessionInfo info = new OOPSessionInfo(host.getHost(), System.getProperty("user.name"));
			Iterator<Home> homeItr = host.getHomes().iterator();
			homeInfos = new ArrayList<OOPHomeInfo>();
			while (homeItr.hasNext()) {
				String originalHome = homeItr.next().getLocation();
				String cloneHome = cloneHomeMap.get(originalHome);
				OOPHomeInfo homeInfo = new OOPHomeInfo(originalHome, cloneHome);
				homeInfo.setHomeOperationType(OOPSessionInfoHelper.getHomeOperationType(operationType));
				homeInfos.add(homeInfo);
			}
			info.getHomeInfoList().addAll(homeInfos);
			info.setSystemInstanceFilePath(systemInstanceFilePath);
			String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
			PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
			if(patch instanceof EngineeredSystemPatch){
				info.setPatchInfo(info.new PatchInfo(primaryPatchVersion,OOPSessionInfo.PatchType.ENGG_SYS_PATCH,
						patchDirName,DBCommandUtils.isSQLPatchUpgradeMode()));
			} else {
				info.setPatchInfo(info.new PatchInfo(primaryPatchVersion,OOPSessionInfo.PatchType.OTHERS,
						patchDirName,DBCommandUtils.isSQLPatchUpgradeMode()));
			}
			this.cookie.addSessionInfo(host.getHost(), info);

			// setting oopSession on local host for future reference
			if (DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())
					.equals(DBPatchingHelper.getHostNameWithoutDomain(host.getHost()))) {
				this.oopSessionInfo = info;
			}
		}
		this.cookie.setOperationType(operationType);

		// query patch level on all hosts of the topology
		OracleHomePatchLevelReporter patchLevelReporter = new OracleHomePatchLevelReporter();
		PatchLevelQuery reportingListener = new PatchLevelQuery();
		patchLevelReporter.report(new ArrayList<Host>(topology.getHosts()), reportingListener);

		if (!StringUtil.isNullOrEmpty(reportingListener.getFailureMessage(), true)) {
			throw new OPatchAutoException(reportingListener.getFailureMessage(), new Object[] {});
		}

		PatchPlanner.getInstance().getMakeCloneHome();

	}

	/**
	 * Provide information for on-going out of place patching session for local
	 * host
	 * 
	 * @return OOPSessionInfo
	 */

	public OOPSessionInfo getOOPSessionInfo() {
		if (this.cookie == null) {
			return null;
		}
		return this.cookie.getOOPSessionInfo(
				DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
	}

	/**
	 * Provide information for on-going out of place patching session for
	 * provided host
	 * 
	 * @return OOPSessionInfo
	 */
	public OOPSessionInfo getOOPSessionInfo(String host) {
		return this.cookie.getOOPSessionInfo(host);
	}

	/**
	 * Provide map of original and clone homes mapping
	 * 
	 * @return Map<String,String>
	 */
	public Map<String, String> fillCloneHomePathMap() {
		Map<String, String> cloneHomeMap = new HashMap<String, String>();
		Set<Map.Entry<String, OOPSessionInfo>> oopSessionInfoEntrySet = this.cookie.getOOPSessionInfoList();

		Map.Entry<String, OOPSessionInfo> hostOOPSessionInfoEntry = oopSessionInfoEntrySet.iterator().next();
		OOPSessionInfo oopSessionInfo = hostOOPSessionInfoEntry.getValue();
		for (OOPHomeInfo oopHomeInfo : oopSessionInfo.getHomeInfoList()) {
			if (!cloneHomeMap.containsKey(oopHomeInfo.getOriginalHome())) {
				cloneHomeMap.put(oopHomeInfo.getOriginalHome(), oopHomeInfo.getCloneHome());
			}
		}
		return cloneHomeMap;
	}

	/**
	 * Updates patch level on cookie
	 * 
	 * @param host
	 * @param homePatchLevel
	 */
	public void updatePatchLevelInSessionInfo(Host host, OracleHomePatchLevel homePatchLevel) {
		// initialize clone home patch level using original home, so that we can
		// continue rollback for same node
		OOPSessionInfo oopSessionInfo = cookie.getOOPSessionInfo(host.getHost());
		initializeCloneHomePatchLevel(homePatchLevel);
		oopSessionInfo.setPatchLevelOnNodes(homePatchLevel);
	}

	/**
	 * Initializes clone home patch level using original homes patch level.
	 * This is done as follows : 1. map original home's patch level for each
	 * clone home entry 2. if shared oracle home then its patch level is taken
	 * from the session data of another host to which the oracle home is shared,
	 * when available 3. If clone home is not present for respective original
	 * home and it has no patch list, an empty patch list is set
	 * 
	 * @param patchLevel
	 */
	private void initializeCloneHomePatchLevel(OracleHomePatchLevel patchLevel) {
		List<OracleHome> ohList = PatchPlanner.getInstance().getConfigGraph().getTargets(OracleHome.class);
		Set<Map.Entry<String, List<OPatchPatchInfo>>> entrySet = patchLevel.getOracleHomePatchLevel().entrySet();
		Iterator<Map.Entry<String, List<OPatchPatchInfo>>> entryItr = entrySet.iterator();
		String originalHome = null;
		while (entryItr.hasNext()) {
			Map.Entry<String, List<OPatchPatchInfo>> entry = entryItr.next();
			originalHome = FileUtils.getFile(entry.getKey()).getPath();
			String clonePath = getCloneHomePath(originalHome);
			List<OPatchPatchInfo> patchList = entry.getValue();
			List<OPatchPatchInfo> tmpPatchList = null;
			String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
			for (OracleHome oh : ohList) {
				String ohPath = FileUtils.getFile(oh.getPath()).getPath();
				if (ohPath.equals(originalHome)) {
					if (oh.getIsShared()) {// check patch level collected from
											// another host
						for (dbmodel.common.Host modelhost : oh.getHosts()) {
							if (!localhost.equalsIgnoreCase(modelhost.getHostName())) {
								OOPSessionInfo oopSessionInfo2 = cookie
										.getOOPSessionInfo(modelhost.getHostName());
								if (oopSessionInfo2 != null) {
									tmpPatchList = oopSessionInfo2.getPatchLevelOnNodes()
											.getOracleHomePatchLevel().get(clonePath);
									break;
								} else {
									logger.finest(
											"Host session data is not available : " + modelhost.getHostName());
								}
							}
						}
					}
					if (tmpPatchList != null && !tmpPatchList.isEmpty()) {
						patchList = tmpPatchList;
					}
					break;
				}
			}
			if (clonePath != null) {
				if (patchList != null && !patchList.isEmpty()) {
					patchList = new ArrayList<OPatchPatchInfo>(patchList);
				} else {
					patchList = new ArrayList<OPatchPatchInfo>();
				}
				patchLevel.addOracleHomePatchLevel(clonePath, patchList);
			} else if (patchList == null) {
				patchLevel.getOracleHomePatchLevel().put(entry.getKey(), new ArrayList<OPatchPatchInfo>());
			}

		}
		logger.finest("Current patch level: " + patchLevel);
	}

	/**
	 * get out of place patching cookie
	 * 
	 * @param oopSessionCookieFile
	 * @return OOPSessionCookie OOP Session cookie object for out place patching
	 * @throws OPatchAutoException
	 */
	public OOPSessionCookie getOOPSessionCookie(File oopSessionCookieFile) throws OPatchAutoException {
		logger.finest("Deserialize oopSessionCookieFile: " + oopSessionCookieFile.getAbsolutePath());
		OOPSessionCookie cookie = null;
		ObjectInputStream objectInputStream = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(oopSessionCookieFile);
			objectInputStream = new ObjectInputStream(inputStream);
			// A copied cookie is written by the home owner, so only the classes of a cookie are read.
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.*;com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;"
					+ "oracle.opatchauto.core.binary.OPatchPatchInfo;java.util.*;java.util.concurrent.*;java.util.concurrent.locks.*;java.lang.Enum;java.lang.Object;java.lang.String;!*"));
			cookie = (OOPSessionCookie) objectInputStream.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new OPatchAutoException(e);
		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				throw new OPatchAutoException(e);
			}
		}
		logger.finest(cookie.toString());
		return cookie;
	}

	/**
	 * get out of place patching cookie and initialize local host oop session
	 * information
	 * 
	 * @param oopSessionCookieFile
	 * @return OOPSessionCookie revive cookie object
	 * @throws OPatchAutoException
	 */
	public OOPSessionCookie initializeCookie(File oopSessionCookieFile) throws OPatchAutoException {
		this.cookie = getOOPSessionCookie(oopSessionCookieFile);
		this.oopSessionInfo = this.cookie
				.getOOPSessionInfo(DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
		return this.cookie;
	}

	/**
	 * Save out of place patching cookie to oopSessionFilePath OOP uses same
	 * cookie for the time of patching, rollback and clean up. Hence if cookie
	 * is modified than it should be saved using this API
	 * 
	 * @param oopSessionFilePath
	 * @throws OPatchAutoException
	 */
	public synchronized void saveOOPSessionCookie(String oopSessionFilePath) throws OPatchAutoException {
		logger.finest("Saving cookie oopSessionFilePath: " + oopSessionFilePath);
		logger.finest(this.cookie.toString());
		Credential credential = null;
		if (this.credentialManager != null) {
			credential = this.credentialManager.getCredential(
					DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
		}
		OOPSessionInfoHelper.serializeFile(oopSessionFilePath, this.cookie,
				DBPatchingHelper.getHomeOwner(OPatchAutoHelper.getOPatchAutoHome()), credential);
		// change ownership of the saved file to the home owner
		DBPatchingHelper.changeOwner(OPatchAutoHelper.getOPatchAutoHome(), credential,
				new File(oopSessionFilePath));
	}

	/**
	 * distribute OOP cookie to all hosts under patching
	 * 
	 * @throws OPatchAutoException
	 */
	public void distributeSessionFile() throws OPatchAutoException {
		if (this.cookie != null) {
			OOPSessionCookieTransferHandler transferHandler = new OOPSessionCookieTransferHandler();

			transferHandler.distribute(this.cookie, credentialManager.getCredential(
					DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())));
		}
	}

	/**
	 * updates clone home location in OOP cookie
	 * 
	 * @param patchTarget
	 */
	public void updateCloneHomePath(PatchTarget patchTarget) {

		OOPHomeInfo info = getOOPHomeInfo(patchTarget);
		if (info != null) {
			info.setCloneHome(patchTarget.getHomeClone().getLocation());
		}
	}

	/**
	 * Get OOP cookie home information for given patch target
	 * 
	 * @param patchTarget
	 * @return OOPHomeInfo
	 */
	private OOPHomeInfo getOOPHomeInfo(PatchTarget patchTarget) {
		OOPHomeInfo info = null;
		Host host = patchTarget.getHost();
		OOPSessionInfo sessionInfo = this.cookie.getOOPSessionInfo(host.getHost());
		for (OOPHomeInfo tmpHomeInfo : sessionInfo.getHomeInfoList()) {
			if (FileUtils.getFile(tmpHomeInfo.getOriginalHome())
					.equals(FileUtils.getFile(patchTarget.getHome(true).getLocation()))) {
				info = tmpHomeInfo;
				break;
			}
		}
		return info;
	}

	/**
	 * Checks whether OOP session are completed across the nodes
	 * 
	 * @return boolean true if session completed else false
	 */
	public boolean isSessionCompletedOnAllNode() {

		// If remote patching is requested, oopSessionInfo is only maintained
		// for local host. Hence returning true for remote patching
		if(cookie.isRemotePatching()) {
			return true;
		}		

		boolean isSessionCompletedOnAllNode = false;
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

		// the initially planned patching hosts
		List<dbmodel.common.Host> dbModelHostList = configGraph.getTargets(dbmodel.common.Host.class);

		logger.finest("dbModelHostListSize: " + dbModelHostList.size());
		logger.finest("cookieSize: " + cookie.getCookieSize());

		List<OOPHomeInfo> homeInfos = oopSessionInfo.getHomeInfoList();

		// Among all RAC/SI nodes, the modsependent patching performed on a diff
		// node.
		// For example Node1 has homes(h1,h2,h3 ..h10) and then Node2 has
		// homes(h11,h2,,h3..h10).
		// Only one RAC node is patching in case of RAC modsependent, whereas
		// SI and modindependent all nodes are patching
		// Find the shared home which has all hosts assoc with it

		List<dbmodel.common.Host> tmpHostList = OOPSessionInfoHelper
				.getHostListForRequestedHome(homeInfos.get(0).getOriginalHome());

		for (OOPHomeInfo homeInfo : homeInfos) {
			String oh = homeInfo.getOriginalHome();
			List<dbmodel.common.Host> hostListForOH = OOPSessionInfoHelper.getHostListForRequestedHome(oh);
			// Get the OH with maximal list of hosts associated with it
			if (hostListForOH.size() > tmpHostList.size()) {
				tmpHostList = hostListForOH;
			}

		}

		// if the tmpHostList is less than initially planned patching hosts(all)
		// then consider tmpHostList for further processing
		// isRac modsependent is an example
		if (tmpHostList.size() < dbModelHostList.size()) {
			dbModelHostList = tmpHostList;
		}

		// Verify the common host list item count is matching to the patched
		// cookie count
		if (dbModelHostList.size() == cookie.getCookieSize()) {
			logger.finest("cookieSession: " + cookie.isSessionCompleted());
			logger.finest("cookieOperation: " + cookie.getOperationType().name());
			if (!cookie.isSessionCompleted() && (cookie.getOperationType().equals(OOPSessionCookie.OOPOperationType.SWITCH)
					|| cookie.getOperationType().equals(OOPSessionCookie.OOPOperationType.ROLLBACK))) {
				// For SI, host list will be1, that will be same as active host
				// session.
				isSessionCompletedOnAllNode = dbModelHostList.size() == 1;
				if (!isSessionCompletedOnAllNode) {
					for (dbmodel.common.Host host : dbModelHostList) {
						logger.fine("hostName: " + host.getHostName());
						if (host.getHostName()
								.equals(DBPatchingHelper.getHostNameWithoutDomain(
										OPatchAutoHelper.getOPatchAutoHost()))) {
							continue;
						}
						OOPSessionInfo sessionInfo = cookie.getOOPSessionInfo(host.getHostName());
						List<OOPHomeInfo> homeInfoList = sessionInfo.getHomeInfoList();
						for (OOPHomeInfo homeInfo : homeInfoList) {
							logger.finest("homeInfoSession: " + homeInfo.isSessionCompleted());
							logger.finest("homeInfoOperation: " + homeInfo.getHomeOperationType().name());
							if ((homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH)
									|| homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.ROLLBACK))
									&& homeInfo.isSessionCompleted()) {
								isSessionCompletedOnAllNode = true;
							} else {
								isSessionCompletedOnAllNode = false;
								break;
							}
						}
						// one incomplete host is enough to report false
						if (!isSessionCompletedOnAllNode) {
							break;
						}
					}
				}
			} else {
				isSessionCompletedOnAllNode = true;
			}

		}
		logger.info("isSessionCompletedOnAllNode: " + isSessionCompletedOnAllNode);
		return isSessionCompletedOnAllNode;
	}

	/**
	 * Marks OOP session of local node is completed
	 */
	public void setSessionCompleted() {
		logger.info("Cookie session marked completed");
		this.cookie.sessionCompleted();
	}

	/**
	 * updates session completion status on given home for local host
	 * 
	 * @param patchTarget
	 * @param isCompleted
	 */
	public void updateHomeSessionStatus(PatchTarget patchTarget, boolean isCompleted) {
		logger.finest("location: " + patchTarget.getHome(true).getLocation());
		logger.finest("isCompleted: " + isCompleted);
		OOPHomeInfo info = getOOPHomeInfo(patchTarget);
		if (info != null) {
			info.setSessionCompleted(isCompleted);
		}
	}

	/**
	 * check whether current host is first host and cookie is not created till
	 * now
	 * 
	 * @param patchTarget
	 * @return boolean true if first node else false
	 */
	public boolean isFirstNode(PatchTarget patchTarget) {
		boolean isFirstNode = false;

		if (cookie != null) {
			if (cookie.isRemotePatching()) {
				if (DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()).equals(
						DBPatchingHelper.getHostNameWithoutDomain(patchTarget.getHost().getHost()))) {
					isFirstNode = true;
				}
			} else {
				isFirstNode = cookie.getCookieSize() == 1 ? true : false;
			}
		} else {
			isFirstNode = true;
		}

		return isFirstNode;
	}

	/**
	 * Find the clone home path of the given original home on the local host
	 * 
	 * @param homePath
	 * @return clone home path, or null if none is mapped
	 */
	public String getCloneHomePath(String homePath) {
		String cloneHomePath = null;

		List<OOPHomeInfo> homeInfoList = getOOPSessionInfo().getHomeInfoList();

		for (OOPHomeInfo homeInfo : homeInfoList) {
			if (DBPatchingHelper.compareFilePath(homeInfo.getOriginalHome(), homePath)) {
				cloneHomePath = homeInfo.getCloneHome();
				cloneHomePath = FileUtils.getFile(cloneHomePath).getPath();
				break;
			}
		}

		logger.finest("Supplied Home Path : " + homePath);
		logger.finest("Clone Home Path : " + cloneHomePath);

		return cloneHomePath;
	}

	/**
	 * Set required credential information
	 * 
	 * @param credentialManager
	 */
	public void setCredentialManager(CredentialManager credentialManager) {
		this.credentialManager = credentialManager;
	}
}
