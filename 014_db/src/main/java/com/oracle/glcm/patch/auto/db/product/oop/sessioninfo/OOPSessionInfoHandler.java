/*
 * Holds one process-wide handler for an out-of-place patching session, kept in a cookie that maps
 * each host name to its session info: original and clone homes, patch info and recorded patch
 * levels. initializeSessionInfo builds a new session, with clone paths from a finder or a
 * properties file, or rebuilds from a cookie the creator returns. initializeCookie loads a saved
 * cookie before a switch or rollback, and initializeSwitchSession then checks that patch levels
 * have not changed. The handler saves the cookie to a file, distributes it to other nodes and
 * answers queries such as clone paths, first node and whether every node has finished. The shared
 * state is the cookie, the cached local host entry and a credential manager that callers must set
 * first.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.product.DBMessageID;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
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

public class OOPSessionInfoHandler {

	/**
	 * Created lazily by getInstance and then reused, so every caller in the process shares one
	 * cookie and one credential manager.
	 */
	private static OOPSessionInfoHandler _instance = null;
	private static final Logger logger = Logger.getLogger(OOPSessionInfoHandler.class.getName());
	/**
	 * Null until initializeSessionInfo or initializeCookie runs. Only getOOPSessionInfo(),
	 * distributeSessionFile, isFirstNode and getCurrentOperationType check it for null; the other
	 * methods need it set.
	 */
	private OOPSessionCookie cookie;
	/**
	 * The local host's entry in the cookie, matched by short host name. It is set in
	 * createOOPSessionInfo or initializeCookie and read by isSessionCompletedOnAllNode.
	 */
	private OOPSessionInfo oopSessionInfo;
	/**
	 * Set through setCredentialManager. The initialize and distribute methods call it without a
	 * null check, so it must be set before them; only saveOOPSessionCookie allows it to be null.
	 */
	private CredentialManager credentialManager;

	private OOPSessionInfoHandler() {
	}

	public static OOPSessionInfoHandler getInstance() {
		if (_instance == null)
			_instance = new OOPSessionInfoHandler();
		return _instance;
	}

	/**
	 * A non-null cookie from the creator means an existing session is being continued, and its
	 * first host's home pairs give the clone map. Otherwise a fresh cookie is made and clone paths
	 * are chosen. Either way, createOOPSessionInfo then rebuilds the per-host entries from the
	 * topology.
	 */
	public void initializeSessionInfo(String systemInstanceFilePath, String patchDirName, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, String cloneHomePathPropertiesFile,
			boolean isRemotePatchingRequested, String patchLocation, String sessionId) throws OPatchAutoException {

		logger.finest("Initializing OOP Session");
		List<String> requestedHomeList = getRequestHomeList(topology);
		OOPSessionCookieCreator creator = new OOPSessionCookieCreator();
		// The credential is looked up by the OPatchAuto host's name without its domain, the same
		// key used everywhere else in this class.
		cookie = creator.create(operationType, requestedHomeList,credentialManager.getCredential(
				DBPatchingHelper.getHostNameWithoutDomain(
						OPatchAutoHelper.getOPatchAutoHost())),
				isRemotePatchingRequested);
		Map<String, String> cloneHomeMap = null;
		// A fresh session: clone paths come from the finder, either unaided or checked against the
		// properties file.
		if (cookie == null) {
			cookie = new OOPSessionCookie();
			CloneHomePathFinder pathFinder = new CloneHomePathFinder();
			if (cloneHomePathPropertiesFile == null)
			{
				Reporting.report("Please press ENTER button to accept system generated default clone path. ");
				cloneHomeMap = pathFinder.findNFillClonePath(requestedHomeList, credentialManager.getCredential(
						DBPatchingHelper.getHostNameWithoutDomain(
								OPatchAutoHelper.getOPatchAutoHost())));
			}else
				cloneHomeMap = pathFinder.findNFillClonePath(requestedHomeList,
						loadCloneProperties(cloneHomePathPropertiesFile, requestedHomeList, operationType)
								,credentialManager.getCredential(
										DBPatchingHelper.getHostNameWithoutDomain(
												OPatchAutoHelper.getOPatchAutoHost())));

			// Only newly chosen clone paths are checked for space; a continued session reuses its
			// paths without this check.
			validateSpaceForCloneHome(cloneHomeMap, patchLocation);
		}
		else
			cloneHomeMap = fillCloneHomePathMap();
		// This must follow the cookie assignment above, because createOOPSessionInfo adds each
		// host's info to this.cookie.
		createOOPSessionInfo(systemInstanceFilePath, patchDirName, topology, operationType, cloneHomeMap);
		cookie.setOperationType(operationType);
		cookie.setRemotePatching(isRemotePatchingRequested);
		logger.fine(cookie.toString());
	}	
	/**
	 * Packs the config graph, clone map and patch location into slots indexed by
	 * ValidationParamKey ordinals. The first FAILED result throws, with the published message for
	 * its error code; an empty or all-passing result list returns normally.
	 */
	public void validateSpaceForCloneHome(Map<String, String> cloneHomeMap , String patchLocation)
					throws OPatchAutoException
	{
		ValidationParam params = new ValidationParam();
		params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(),
				PatchPlanner.getInstance().getConfigGraph());
		params.set(ValidationParamKey.CLONE_HOME_MAP.ordinal(), cloneHomeMap);
		params.set(ValidationParamKey.PATCH_LOC.ordinal(), patchLocation);
		CloneHomeSpaceValidator validator = new CloneHomeSpaceValidator();
		// This empty list is only a placeholder; it is replaced by the validator's list two lines
		// below.
		List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();
		MultipleValidationResult result = validator.validate(params);
		validationResultList = result.getValidationResultList();
		for (ValidationResult validationResult : validationResultList)
		{
		if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
					Integer.toString(validationResult.getFailureReason().getErrorCode()), new Object[] {validationResult.getErrorMessage()}),
					new Object[] {});
		     }
		}
	}

	
	/**
	 * Properties keys are original home paths and values are clone paths. Keys are normalized for
	 * comparison only. Example: requested [/u01/a] with keys /u01/a and /u01/b gives 1 < 2, so
	 * 72128 lists [/u01/b]. Requested [/u01/a] with only key /u01/c passes the size test, but the
	 * leftover [/u01/a] raises 72136. An unreadable file raises 72127.
	 */
	private  Map<String, String> loadCloneProperties(String clonePropertiesFilePath, List<String> requestedHomeList, OOPSessionCookie.OOPOperationType operationType) throws OPatchAutoException 
	{
		logger.fine("clonePropertiesFilePath : " + clonePropertiesFilePath);
		Map<String,String> cloneHomePathMap = new HashMap<String,String>();
		try
		{
			Properties properties = new Properties();
			properties.load(new FileInputStream(clonePropertiesFilePath));
			Set<String> keySet = properties.stringPropertyNames();
			List<String> keyList = getUpdatedFilePathList(new ArrayList<String>(keySet));
			ArrayList<String> tempRequestedHomeList = new ArrayList<String>(requestedHomeList);
			// Sorting only orders the paths shown in the error messages; removeAll does not depend
			// on order.
			Collections.sort(keyList);
			Collections.sort(tempRequestedHomeList);
			// More keys than requested homes means the file names homes that are not requested, so
			// the extras are found by removing the requested homes from the keys.
			if(requestedHomeList.size() < keySet.size())
			{
				keyList.removeAll(tempRequestedHomeList);
				throw new OPatchAutoException(Integer.toString(72128),
						 new Object[] {operationType.name().toLowerCase(), clonePropertiesFilePath, 
										Arrays.toString(keyList.toArray())});
			}
			else
			{
				// With no more keys than homes, any requested home that is left over has no clone
				// path in the file.
				tempRequestedHomeList.removeAll(keyList);
				if(!tempRequestedHomeList.isEmpty())
					throw new OPatchAutoException(Integer.toString(72136),
							 new Object[] {operationType.name().toLowerCase(), clonePropertiesFilePath, 
											Arrays.toString(tempRequestedHomeList.toArray())});

			}
			// The returned map keeps the keys exactly as written in the file, not the normalized
			// forms used in the checks above.
			for(String key : keySet)
			{	
				String value = properties.getProperty(key);
				cloneHomePathMap.put(key, value);
			}
		}catch(IOException e)
		{
			logger.fine("Failed to load " + clonePropertiesFilePath +" file :: " + e.getMessage());
			throw new OPatchAutoException(Integer.toString(72127),
					new Object[] {operationType.name().toLowerCase(), clonePropertiesFilePath});
		}
		return cloneHomePathMap;
	}

	/**
	 * Normalizes each path through FileUtils.getFile(...).getPath(), the same form that
	 * getRequestHomeList produces, so removeAll compares like with like.
	 */
	private List<String> getUpdatedFilePathList(List<String> filePathList)
	{
		List<String> tmpFilePathList = new ArrayList<String>();
		for(String filePath : filePathList)
			tmpFilePathList.add(FileUtils.getFile(filePath).getPath());
		return tmpFilePathList;
	}

	/**
	 * Needs a cookie already loaded, for example by initializeCookie, with an entry for every host
	 * in the topology. The order is: mark active, set each requested home's operation, merge, then
	 * check patch levels. The last step may end the process.
	 */
	public void initializeSwitchSession(String systemInstanceFilePath, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, boolean isRemotePatchingRequested)
					throws OPatchAutoException {
		cookie.setOperationType(operationType);
		cookie.sessionActive();
		OOPSessionCookieCreator creator = new OOPSessionCookieCreator();
		List<String> requestedHomeList = getRequestHomeList(topology);
		Iterator<Host> hostList = topology.getHosts().iterator();
		while (hostList.hasNext()) {
			OOPSessionInfo info = cookie.getOOPSessionInfo(hostList.next().getHost());
			List<OOPHomeInfo> homeInfoList = info.getHomeInfoList();
			// On rollback, roles are reversed first for homes whose clone path is requested,
			// before the loop below matches requested homes against original paths.
			if (operationType.equals(OOPSessionCookie.OOPOperationType.ROLLBACK))
				reverseHomeInfo(homeInfoList, requestedHomeList);
			for (OOPHomeInfo homeInfo : homeInfoList) {
				if(requestedHomeList.contains(FileUtils.getFile(homeInfo.getOriginalHome()).getPath()))
					homeInfo.setHomeOperationType(OOPSessionInfoHelper.getHomeOperationType(operationType));
			}
		}
		// The merge receives the cookie after its home operation types are updated, along with the
		// same requested list and host credential.
		creator.merge(operationType, cookie, requestedHomeList, 
						credentialManager.getCredential(
								DBPatchingHelper.getHostNameWithoutDomain(
										OPatchAutoHelper.getOPatchAutoHost())),
						isRemotePatchingRequested);
		validatePatchApplicability(topology) ;
		// The system instance path is changed only when one is given, and only on the local host's
		// entry.
		if(!StringUtil.isNullOrEmpty(systemInstanceFilePath))
			getOOPSessionInfo().setSystemInstanceFilePath(systemInstanceFilePath);
	}

	/**
	 * Builds a second topology in which each home's location is replaced by its clone path, merges
	 * it with the given topology, and reports patch levels for all hosts. Each host's result must
	 * equal the level stored in its session info; a mismatch or failed query ends the process.
	 */
	private void validatePatchApplicability(Topology topology) throws OPatchAutoException {

		Topology cloneTopology = new TopologyImpl();
		List<Topology> topologyList = new ArrayList<Topology>();
		topologyList.add(topology);

		Set<Host> hostSet = new HashSet<Host>();
		for (Host host : topology.getHosts()) {
			// Shallow copies are made so that setting the clone location below leaves the original
			// topology's homes unchanged.
			Host cloneHost = host.getShallowCopy();
			for (Home home : host.getHomes()) {
				Home cloneHome = home.getShallowCopy();
				// Clone paths come from the local host's session info for every host; a home not
				// recorded there gets a null location.
				cloneHome.setLocation(getCloneHomePath(home.getLocation()));
				cloneHost.addHome(cloneHome);
			}
			hostSet.add(cloneHost);
		}
		cloneTopology.setHosts(hostSet);
		topologyList.add(cloneTopology);

		Topology mergedTopology = TopologyFactory.mergeTopologies(topologyList);


		// Get patches on original and clone.
		OracleHomePatchLevelReporter patchLevelReporter = new OracleHomePatchLevelReporter();
		patchLevelReporter.report(new ArrayList<Host>(mergedTopology.getHosts()),new PatchLevelReportingListener() {
			@Override
			public void notifyResult(int resultID, int messageID, String message, Object payload) {
				// Result ID 0 is success, with a map from host to its patch level as the payload.
				if (resultID == 0) 
				{
					Map<Host,OracleHomePatchLevel> hostOHMap = (Map<Host, OracleHomePatchLevel>) payload;
					Iterator<Map.Entry<Host, OracleHomePatchLevel>> patchInfoIterator = hostOHMap.entrySet().iterator();
					while(patchInfoIterator.hasNext())
					{
						Map.Entry<Host,OracleHomePatchLevel> entry = patchInfoIterator.next();
						OOPSessionInfo tmpSessionInfo = getOOPSessionInfo(entry.getKey().getHost());
						// The stored level was built by updatePatchLevelInSessionInfo with both
						// original and clone entries, which matches the merged topology queried
						// here.
						OracleHomePatchLevel oracleHomePatchLevel = tmpSessionInfo.getPatchLevelOnNodes();
						if(!oracleHomePatchLevel.equals(entry.getValue())) 
						{	
							Reporting.report(OPatchAutoHelper.getPublishedMessage(
									Integer.toString(72137), new Object[] {cookie.getOperationType().toString().toLowerCase()}));
							Reporting.report("\nHost :: " + entry.getKey().getHost());
							Reporting.report("\nOriginal Patch Level ::" + 
												getFormattedPatchInfo(oracleHomePatchLevel.getOracleHomePatchLevel()) + "\n");
							Reporting.report("\nCurrent Patch Level ::" + 
									getFormattedPatchInfo(entry.getValue().getOracleHomePatchLevel()) + "\n");
							// The JVM stops with status 106, so no exception reaches the caller.
							System.exit(106);
						}
					}
				} 
				else 
				 	handlePatchQueryFailure(messageID, message);
			}

			private void handlePatchQueryFailure(int messageID, String message) {
				// getDBMessageID returns the same ID whatever messageID is; the reporter's text
				// becomes the message argument.
				int dbmessageID = PatchLevelQuery.getDBMessageID(messageID);
				Reporting.report(OPatchAutoHelper.getPublishedMessage(
						Integer.toString(dbmessageID), new Object[] { message }));
				// The exit status is the reporter's messageID.
				System.exit(messageID);
			}
		});
	}

	/**
	 * Each home becomes one segment, for example {"/u01/a": [1, 2]} gives "\n Oracle Home /u01/a:
	 * Patch ID: 1 Patch ID: 2". Homes appear in the map's iteration order. The separator line is
	 * reported as a side effect, before the caller reports the returned text.
	 */
	public String getFormattedPatchInfo(Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel)
	{
		StringBuilder builder = new StringBuilder();
		Iterator<String> ohItr = oracleHomePatchLevel.keySet().iterator();
		while(ohItr.hasNext())
		{
				String oh = ohItr.next();
				List<OPatchPatchInfo> patchInfos = oracleHomePatchLevel.get(oh);
				builder.append("\n Oracle Home " + oh + ": ");
				for(OPatchPatchInfo info : patchInfos)
						builder.append(" Patch ID: " +info.getPatchID());
		}
		Reporting.report("\n==============================================");
		return builder.toString();
	}

	private void reverseHomeInfo(List<OOPHomeInfo> homeInfoList, List<String> requestedHomeList) {
		for (OOPHomeInfo homeInfo : homeInfoList) {
			// Homes are matched on their clone path here, unlike the original-path match in
			// initializeSwitchSession.
			if(requestedHomeList.contains(FileUtils.getFile(homeInfo.getCloneHome()).getPath()))
				homeInfo.reverseRole();
		}
	}

	/**
	 * Only homes on hosts where isRemote() is false are collected. Paths are normalized so that
	 * they compare equal to normalized properties keys and cookie paths.
	 */
	private List<String> getRequestHomeList(Topology topology) throws OPatchAutoException {
		List<String> requestedHomeList = new ArrayList<String>();
		Iterator<Home> homeListItr = topology.getHomes().iterator();
		while (homeListItr.hasNext()) {
			Home localHome = homeListItr.next();
			if (!localHome.getHost().isRemote())
				requestedHomeList.add(FileUtils.getFile(localHome.getLocation()).getPath());
		}
		return requestedHomeList;
	}

	/**
	 * For each host it records the current OS user, the home pairs and the primary patch's info,
	 * then adds the entry to the cookie. After the loop, the patch level query fills each host's
	 * recorded level. A failed query becomes an exception instead of ending the process.
	 */
	private void createOOPSessionInfo(String systemInstanceFilePath, String patchDirName, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, Map<String, String> cloneHomeMap)
					throws OPatchAutoException {
		Iterator<Host> hostList = topology.getHosts().iterator();
		while (hostList.hasNext()) {
			Host host = hostList.next();
			OOPSessionInfo info = new OOPSessionInfo(host.getHost(), System.getProperty("user.name"));
			Iterator<Home> homeItr = host.getHomes().iterator();
			List<OOPHomeInfo> homeInfos = new ArrayList<OOPHomeInfo>();
			while (homeItr.hasNext()) {
				String originalHome = homeItr.next().getLocation();
				// The lookup uses the topology location exactly as given, so a map key written
				// differently leaves the clone home null.
				String cloneHome = cloneHomeMap.get(originalHome);
				OOPHomeInfo homeInfo = new OOPHomeInfo(originalHome, cloneHome);
				homeInfo.setHomeOperationType(OOPSessionInfoHelper.getHomeOperationType(operationType));
				homeInfos.add(homeInfo);
			}
			info.getHomeInfoList().addAll(homeInfos);

			info.setSystemInstanceFilePath(systemInstanceFilePath);

			String primaryPatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
			PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
			// Only an EngineeredSystemPatch primary package is typed ENGG_SYS_PATCH; every other
			// package type is typed OTHERS.
			if(patch instanceof EngineeredSystemPatch)
				info.setPatchInfo(info.new PatchInfo(primaryPatchVersion, OOPSessionInfo.PatchType.ENGG_SYS_PATCH,patchDirName, DBCommandUtils.isSQLPatchUpgradeMode()));
			else
				info.setPatchInfo(info.new PatchInfo(primaryPatchVersion, OOPSessionInfo.PatchType.OTHERS,patchDirName, DBCommandUtils.isSQLPatchUpgradeMode()));

			cookie.addSessionInfo(host.getHost(), info);
			// Host names are compared without domain and ignoring case, so "node1.example" and
			// "NODE1" both match the local host "node1".
			if (DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost())
					.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(host.getHost())))
				oopSessionInfo = info;
		}

		cookie.setOperationType(operationType);
		OracleHomePatchLevelReporter patchLevelReporter = new OracleHomePatchLevelReporter();
		PatchLevelQuery reportingListener =  new PatchLevelQuery();
		// This runs after the loop because PatchLevelQuery writes into each host's entry through
		// updatePatchLevelInSessionInfo, so every entry must already be in the cookie.
		patchLevelReporter.report(new ArrayList<Host>(topology.getHosts()),reportingListener);
		if(!StringUtil.isNullOrEmpty(reportingListener.getFailureMessage(), true))
			throw new OPatchAutoException(reportingListener.getFailureMessage(), new Object[]{});
		PatchPlanner.getInstance().getMakeCloneHome();
	}

	/**
	 * Returns null with no cookie; otherwise returns the entry for the local host's short name,
	 * which may also be null.
	 */
	public OOPSessionInfo getOOPSessionInfo() {
		if (cookie == null)
			return null;
		return cookie.getOOPSessionInfo(
				DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()));
	}

	public OOPSessionInfo getOOPSessionInfo(String host) {
		return cookie.getOOPSessionInfo(host);
	}
	/**
	 * Reads only the first host entry in the cookie's set, so homes recorded only on other hosts
	 * are left out. For a repeated original home the first clone path wins. An empty cookie makes
	 * next() throw NoSuchElementException.
	 */
	public Map<String, String> fillCloneHomePathMap() {
		Map<String, String> cloneHomeMap = new HashMap<>();
		Set<Map.Entry<String, OOPSessionInfo>> oopSessionInfoEntrySet = cookie.getOOPSessionInfoList();
		Map.Entry<String, OOPSessionInfo> hostOOPSessionInfoEntry = oopSessionInfoEntrySet.iterator().next();
		OOPSessionInfo oopSessionInfo = hostOOPSessionInfoEntry.getValue();
		for (OOPHomeInfo oopHomeInfo : oopSessionInfo.getHomeInfoList()) {
			if (!cloneHomeMap.containsKey(oopHomeInfo.getOriginalHome()))
				cloneHomeMap.put(oopHomeInfo.getOriginalHome(), oopHomeInfo.getCloneHome());
		}
		return cloneHomeMap;
	}

	/**
	 * Replaces the host's stored level with one that has an added entry for each home's clone
	 * path.
	 */
	public void updatePatchLevelInSessionInfo(Host host, OracleHomePatchLevel homePatchLevel) {
		OOPSessionInfo oopSessionInfo = cookie.getOOPSessionInfo(host.getHost());
		OracleHomePatchLevel updatePatchLevel = initializeCloneHomePatchLevel(homePatchLevel) ;
		oopSessionInfo.setPatchLevelOnNodes(updatePatchLevel);
	}

	/**
	 * Each reported home keeps its own patch list and gains a clone-path entry. Example: {/u01/a:
	 * [p1]} with clone /u01/a_c gives {/u01/a_c: [p1], /u01/a: [p1]}. For a shared home, if
	 * another host already recorded /u01/a_c as [p1, p2], the clone entry takes [p1, p2] instead.
	 */
	private OracleHomePatchLevel initializeCloneHomePatchLevel(OracleHomePatchLevel patchLevel)
	{
		OracleHomePatchLevel newPatchLevel = new OracleHomePatchLevel();
		List<OracleHome> ohList = PatchPlanner.getInstance().getConfigGraph().getTargets(OracleHome.class);
		Set<Map.Entry<String,List<OPatchPatchInfo>>> entrySet = patchLevel.getOracleHomePatchLevel().entrySet();
		String originalHome = null;
		for(Map.Entry<String,List<OPatchPatchInfo>> entry : entrySet)
		{
			originalHome = FileUtils.getFile(entry.getKey()).getPath();
			String clonePath = getCloneHomePath(originalHome);
			List<OPatchPatchInfo> patchList = entry.getValue();
			List<OPatchPatchInfo> tmpPatchList = null;
			String localhost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()) ;
			for(OracleHome oh : ohList)
			{
				String ohPath = FileUtils.getFile(oh.getPath()).getPath();
				// Config graph homes are matched on normalized paths; only the first match is
				// used, because of the break below.
				if(!ohPath.equals(originalHome))
					continue;
				if(oh.getIsShared())
				{
					for(dbmodel.common.Host modelhost : oh.getHosts())
					{
						// Only other hosts are consulted, because the local host's level is the
						// one being built here.
						if(!localhost.equalsIgnoreCase(modelhost.getHostName()))
						{
							OOPSessionInfo oopSessionInfo = cookie.getOOPSessionInfo(modelhost.getHostName());
							if(oopSessionInfo != null)
							{
								OracleHomePatchLevel patchLevelOnNodes = oopSessionInfo.getPatchLevelOnNodes();
								if(patchLevelOnNodes == null)
								{
									// An empty level is created and stored so that the lookup
									// below works and later updates land on that host's entry.
									patchLevelOnNodes = new OracleHomePatchLevel();
									oopSessionInfo.setPatchLevelOnNodes(patchLevelOnNodes);
								}
								tmpPatchList = patchLevelOnNodes.getOracleHomePatchLevel().get(clonePath);
								// The first other host that has session data decides the list,
								// even if its clone entry is missing.
								break;
							}else
							{
								logger.fine("Host session data is not available : " + modelhost.getHostName());
							}
						}
					}
				}
				// A missing or empty list from the other host keeps the locally reported patches.
				if(tmpPatchList != null && !tmpPatchList.isEmpty())
					patchList = tmpPatchList;
				break;
			}	
			// A null clone path means the home is not recorded in the local session info, so no
			// clone entry is added.
			if(clonePath != null)
			{
				if(patchList != null && !patchList.isEmpty())
					patchList = new ArrayList<OPatchPatchInfo>(patchList);
				else
					patchList = new ArrayList<OPatchPatchInfo>();
				newPatchLevel.addOracleHomePatchLevel(clonePath,patchList);	
			}
			// patchList is null only when the reported list was null and no clone entry was added;
			// the original home then gets an empty list.
			if(patchList == null)
				newPatchLevel.getOracleHomePatchLevel().put(entry.getKey(),new ArrayList<OPatchPatchInfo>());
			else
				newPatchLevel.addOracleHomePatchLevel(entry.getKey(),entry.getValue());	

		}
		logger.fine("Current patch level: " + newPatchLevel);
		return newPatchLevel;
	}

	/**
	 * Reads the cookie without storing it in the handler. A filter rejection or a missing class
	 * becomes an OPatchAutoException. A close failure in finally throws, and that replaces any
	 * exception already in flight.
	 */
	public OOPSessionCookie getOOPSessionCookie(File oopSessionCookieFile) throws OPatchAutoException {
		logger.fine("Deserialize oopSessionCookieFile: " + oopSessionCookieFile.getAbsolutePath());
		OOPSessionCookie cookie = null;
		FileInputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			inputStream = new FileInputStream(oopSessionCookieFile);
			objectInputStream = new ObjectInputStream(inputStream);
			// A copied cookie is written by the home owner, so only the classes of a cookie are read.
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.*;com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;"
					+ "oracle.opatchauto.core.binary.OPatchPatchInfo;java.util.*;java.util.concurrent.*;java.util.concurrent.locks.*;java.lang.Enum;java.lang.Object;java.lang.String;!*"));
			// A stream whose object is not a cookie fails this cast with a ClassCastException,
			// which the catch below does not wrap.
			cookie = (OOPSessionCookie) objectInputStream.readObject();

		} catch (IOException | ClassNotFoundException e) {
			throw new OPatchAutoException(e);
		} finally {
			try {
				if (objectInputStream != null)
					objectInputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				throw new OPatchAutoException(e);
			}
		}
		logger.fine(cookie.toString());
		return cookie;
	}

	/**
	 * Replaces the handler's cookie and caches the local host's entry, which is null if the file
	 * has no entry for this host.
	 */
	public OOPSessionCookie initializeCookie(File oopSessionCookieFile) throws OPatchAutoException {
		cookie = getOOPSessionCookie(oopSessionCookieFile);
		oopSessionInfo = cookie
				.getOOPSessionInfo(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()));
		return cookie;
	}

	/**
	 * Synchronized so that two concurrent saves do not write the same file at once. The cookie is
	 * written with the OPatchAuto home's owner, and then the file is given that owner. A null
	 * credential is passed when no manager is set.
	 */
	public synchronized void saveOOPSessionCookie(String oopSessionFilePath)
			throws OPatchAutoException {
		logger.finest("Saving cookie oopSessionFilePath: " + oopSessionFilePath);
		logger.finest(cookie.toString());
		Credential credential = null;

		if(credentialManager != null)
			credential = credentialManager.getCredential(
					DBPatchingHelper.getHostNameWithoutDomain(
							OPatchAutoHelper.getOPatchAutoHost()));

		OOPSessionInfoHelper.serializeFile(oopSessionFilePath, cookie, 
				DBPatchingHelper.getHomeOwner(OPatchAutoHelper.getOPatchAutoHome()), 
				credential);

		DBPatchingHelper.changeOwner(OPatchAutoHelper.getOPatchAutoHome(), credential,
				new File (oopSessionFilePath));
	}

	/**
	 * Does nothing before a cookie exists. The cookie goes out with the local host's credential.
	 * System info is sent only in non-rolling mode for a session that is not remote.
	 */
	public void distributeSessionFile(boolean nonrollingMode) throws OPatchAutoException {

		if (cookie == null)
			return;

		OOPSessionCookieTransferHandler transferHandler = new OOPSessionCookieTransferHandler();

		transferHandler.distribute(cookie, 
				credentialManager.getCredential(
						DBPatchingHelper.getHostNameWithoutDomain(
								DBPatchingHelper.getLocalHost())));

		if(nonrollingMode && !cookie.isRemotePatching())
		{
			transferHandler.distributeSystemInfo(cookie, 
					credentialManager.getCredential(
							DBPatchingHelper.getHostNameWithoutDomain(
									OPatchAutoHelper.getOPatchAutoHost())));
		}
	}

	/**
	 * Records the target's clone location on the matching home pair; a target whose home is not
	 * recorded is ignored.
	 */
	public void updateCloneHomePath(PatchTarget patchTarget) {
		OOPHomeInfo info = getOOPHomeInfo(patchTarget);
		if (info != null)
			info.setCloneHome(patchTarget.getHomeClone().getLocation());
	}

	/**
	 * The template's $HOST_NAME is replaced by the OPatchAuto host's short name, and the result is
	 * appended directly to the OPatchAuto home with no separator added.
	 */
	public String getSessionFilePath() throws OPatchAutoException {

		String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
		sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", 
				DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
		sessionInfoFile = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
		return sessionInfoFile;
	}

	/**
	 * Matches homes by File equality of the recorded original path and the target's home location.
	 * Returns null if nothing matches. The cookie must have an entry for the target's host.
	 */
	private OOPHomeInfo getOOPHomeInfo(PatchTarget patchTarget) {
		OOPHomeInfo info = null;
		Host host = patchTarget.getHost();
		OOPSessionInfo sessionInfo = cookie.getOOPSessionInfo(host.getHost());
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
	 * Remote sessions count as done. Otherwise the expected host count must equal the cookie size.
	 * An unfinished SWITCH or ROLLBACK session is done when it has a single host, or when every
	 * home on each other host is SWITCH or ROLLBACK and completed. Example: two hosts, and the
	 * other host has one home still incomplete, gives false.
	 */
	public boolean isSessionCompletedOnAllNode() {

		if (cookie.isRemotePatching())
			return true;
		boolean isSessionCompletedOnAllNode = false;
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<dbmodel.common.Host> dbModelHostList = configGraph.getTargets(dbmodel.common.Host.class);
		logger.fine("dbModelHostListSize: " + dbModelHostList.size());
		logger.fine("cookieSize: " + cookie.getCookieSize());
		// The local entry must have at least one home, because get(0) seeds the host list below.
		List<OOPHomeInfo> homeInfos = oopSessionInfo.getHomeInfoList();
		// Use the largest host list among the session's homes, if smaller than all model hosts.
		List<dbmodel.common.Host> tmpHostList = 
				OOPSessionInfoHelper.getHostListForRequestedHome(
						homeInfos.get(0).getOriginalHome()); 
		for (OOPHomeInfo homeInfo : homeInfos) {
			String oh = homeInfo.getOriginalHome();
			List<dbmodel.common.Host> hostListForOH = 
										OOPSessionInfoHelper.getHostListForRequestedHome(oh);
			if(hostListForOH.size() > tmpHostList.size())
				tmpHostList = hostListForOH;
		}
		// The count can only shrink, to the hosts serving the session's homes.
		if(tmpHostList.size() < dbModelHostList.size())
			dbModelHostList = tmpHostList;

		// A count that differs from getCookieSize() leaves the result false: not every host's
		// entry has reached this cookie.
		if (dbModelHostList.size() == cookie.getCookieSize()) {
			logger.fine("cookieSession: " + cookie.isSessionCompleted());
			logger.fine("cookieOperation: " + cookie.getOperationType().name());
			if (!cookie.isSessionCompleted()
					&& (cookie.getOperationType().equals(OOPSessionCookie.OOPOperationType.SWITCH)
							|| cookie.getOperationType().equals(OOPSessionCookie.OOPOperationType.ROLLBACK))) {
				isSessionCompletedOnAllNode = dbModelHostList.size() == 1;
				if (!isSessionCompletedOnAllNode) {
					for (dbmodel.common.Host host : dbModelHostList) {
						logger.fine("hostName: " + host.getHostName());
						if (!host.getHostName().equalsIgnoreCase(
								DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
							OOPSessionInfo sessionInfo = cookie.getOOPSessionInfo(host.getHostName());
							List<OOPHomeInfo> homeInfoList = sessionInfo.getHomeInfoList();
							for (OOPHomeInfo homeInfo : homeInfoList) {
								logger.fine("homeInfoSession: " + homeInfo.isSessionCompleted());
								logger.fine("homeInfoOperation: " + homeInfo.getHomeOperationType().name());
								if (!(homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH)
										|| homeInfo.getHomeOperationType().equals(
												OOPHomeInfo.HomeOperationType.ROLLBACK))
										|| !homeInfo.isSessionCompleted()) {
									isSessionCompletedOnAllNode = false;
									break;
								}
								// The flag is set true only per completed home, so a host with no
								// homes leaves it false and the loop stops at the check below.
								isSessionCompletedOnAllNode = true;

							}
							if (!isSessionCompletedOnAllNode)
								break;
						}
					}

				}
			} else
				isSessionCompletedOnAllNode = true;
		}
		logger.info("isSessionCompletedOnAllNode: " + isSessionCompletedOnAllNode);
		return isSessionCompletedOnAllNode;
	}

	/**
	 * Marks the cookie itself; isSessionCompletedOnAllNode reads this flag through
	 * isSessionCompleted.
	 */
	public void setSessionCompleted() {
		logger.info("Cookie session marked completed");
		cookie.sessionCompleted();
	}

	/**
	 * Marks the session as patching in non-rolling mode (kept in the cookie, which other nodes check).
	 */
	public void setNonRolling() {
		cookie.setNonRolling(true);
	}

	/**
	 * Initializes the session info as above; a non-rolling session is marked so in the cookie.
	 */
	public void initializeSessionInfo(String systemInstanceFilePath, String patchDirName, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, String cloneHomePathPropertiesFile,
			boolean isRemotePatchingRequested, boolean nonrollingMode, String patchLocation, String sessionId)
					throws OPatchAutoException {
		initializeSessionInfo(systemInstanceFilePath, patchDirName, topology, operationType,
				cloneHomePathPropertiesFile, isRemotePatchingRequested, patchLocation, sessionId);
		if (nonrollingMode) {
			setNonRolling();
		}
	}

	/**
	 * Initializes the switch session as above; a non-rolling session is marked so in the cookie.
	 */
	public void initializeSwitchSession(String systemInstanceFilePath, Topology topology,
			OOPSessionCookie.OOPOperationType operationType, boolean isRemotePatchingRequested,
			boolean nonrollingMode) throws OPatchAutoException {
		initializeSwitchSession(systemInstanceFilePath, topology, operationType, isRemotePatchingRequested);
		if (nonrollingMode) {
			setNonRolling();
		}
	}

	/**
	 * Keeps in the session cookie the session info read from another host's cookie.
	 */
	public void updateRemoteSessionInfo(OOPSessionInfo remoteSessionInfo) {
		cookie.addSessionInfo(remoteSessionInfo.getHost(), remoteSessionInfo);
	}

	/**
	 * A target whose home is not recorded in its host's entry is ignored.
	 */
	public void updateHomeSessionStatus(PatchTarget patchTarget, boolean isCompleted) {
		logger.fine("location: " + patchTarget.getHome(true).getLocation());
		logger.fine("isCompleted: " + isCompleted);
		OOPHomeInfo info = getOOPHomeInfo(patchTarget);
		if (info != null)
			info.setSessionCompleted(isCompleted);
	}

	public boolean isFirstNode(PatchTarget patchTarget) {
		return isFirstNode(patchTarget.getHost().getHost());
	}

	/**
	 * With no cookie the caller counts as first. In a remote session only the local host is first,
	 * matched by short name and ignoring case. Otherwise a host is first when the cookie size is
	 * 1.
	 */
	public boolean isFirstNode(String hostName) {
		boolean isFirstNode = false;
		if (cookie != null) {
			if (cookie.isRemotePatching()) {
				if (DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost())
						.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(hostName)))
					isFirstNode = true;
			} else
				isFirstNode = (cookie.getCookieSize() == 1);
		} else
			isFirstNode = true;

		return isFirstNode;
	}

	/**
	 * Searches only the local host's entry, so a cookie must exist with an entry for this host.
	 * Paths are compared by compareFilePath, and the clone path is returned normalized, or null if
	 * no original home matches.
	 */
	public String getCloneHomePath(String homePath) {

		String cloneHomePath = null;

		List<OOPHomeInfo> homeInfoList = getOOPSessionInfo().getHomeInfoList();
		for (OOPHomeInfo homeInfo: homeInfoList) {
			if(DBPatchingHelper.compareFilePath(homeInfo.getOriginalHome(),homePath)){
				cloneHomePath = homeInfo.getCloneHome();
				cloneHomePath = FileUtils.getFile(cloneHomePath).getPath();
				break;
			}
		}

		logger.fine("Supplied Home Path : " + homePath);
		logger.fine("Clone Home Path : " + cloneHomePath);

		return cloneHomePath;

	}

	/**
	 * Must be called before the initialize and distribute methods, which use the manager without a
	 * null check.
	 */
	public void setCredentialManager(CredentialManager credentialManager) {
		this.credentialManager = credentialManager ;
	}

	/**
	 * Returns null before any cookie has been loaded or created.
	 */
	public OOPSessionCookie.OOPOperationType getCurrentOperationType()
	{
		if(cookie != null)
			return cookie.getOperationType();
		return null;
	}
	/**
	 * Stores the patch level found on each host in that host's session info; keeps the text of a
	 * failed query for the caller.
	 */
	class PatchLevelQuery implements PatchLevelReportingListener {
		/**
		 * Null until a failed result arrives; a later success does not clear it, so
		 * createOOPSessionInfo still throws.
		 */
		private String failureMessage;

		/** The message of a failed patch query (OracleHomePatchLevelReporter's result). */
		static int getDBMessageID(int messageID) {
			// Every failure maps to the same ID, whatever messageID the reporter gives.
			return DBMessageID.ID_72143;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void notifyResult(int resultID, int messageID, String message, Object payload) {
			// On success, each host's level is stored with its clone entries added, through the
			// outer handler's updatePatchLevelInSessionInfo.
			if (resultID == 0) {
				for (Map.Entry<Host, OracleHomePatchLevel> entry : ((Map<Host, OracleHomePatchLevel>) payload).entrySet()) {
					updatePatchLevelInSessionInfo(entry.getKey(), entry.getValue());
				}
			} else {
				failureMessage = OPatchAutoHelper.getPublishedMessage(Integer.toString(getDBMessageID(messageID)),
						new Object[] { message });
			}
		}

		String getFailureMessage() {
			return failureMessage;
		}
	}
}
