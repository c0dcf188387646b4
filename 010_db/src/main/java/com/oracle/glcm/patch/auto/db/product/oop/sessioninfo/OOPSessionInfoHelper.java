/*
 * Static helpers for an OOP patching session that spans the hosts of the PatchPlanner config
 * graph. They choose the hosts that hold a home, decide whether this node may run database steps
 * or is the first to roll back, and check progress on remote nodes. Remote progress is read by
 * copying each remote host's oopsessioninfo.ser into local storage under a host-prefixed name and
 * parsing it; deleteLocalCopyOfRemoteCookies later removes those copies. A transfer.lock file on a
 * station host collects host names, and getSelectedHost reads back its first line. Shared state
 * lives in the OOPSessionInfoHandler and SessionData singletons and in the config graph.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;

/**
 * Every member is static, and the class holds no state apart from its logger.
 */
public class OOPSessionInfoHelper {
	private static final Logger logger = Logger.getLogger(OOPSessionInfoHelper.class.getName());
	
	/**
	 * Serialize obj into file
	 * 
	 * @param filePath
	 * @param obj
	 * @param owner
	 * @param credential
	 * @throws OPatchAutoException
	 */
	public static void serializeFile(String filePath, Object obj, String owner, Credential credential) throws OPatchAutoException {
		// The file and any missing storage directories are created first, so they exist with the
		// given owner before the stream opens and overwrites the file's contents.
		createFile(filePath, owner, credential);
		
		FileOutputStream out = null;
		ObjectOutputStream outputStream = null;
		try {
			out = new FileOutputStream(filePath);
			outputStream = new ObjectOutputStream(out);
			outputStream.writeObject(obj);
		} catch (IOException e) {
			throw new OPatchAutoException(e);
		} finally {
			// Flush and close run whether or not the write succeeded, and an IOException while
			// closing is also wrapped in OPatchAutoException.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new OPatchAutoException(e);
			}
		}
	}
	
	/**
	 * Returns at once if the file exists. If the parent directory is missing, it creates two
	 * levels with mode 750. For example, /a/b/c/f.ser creates /a/b and then /a/b/c, both passing
	 * /a as the base, before the file itself is created for owner.
	 */
	private static void createFile(String filePath,String owner, Credential credential) throws OPatchAutoException {
		if (new File(filePath).exists()) {
			return;
		} else {
			File patchStorageFile = new File(filePath).getParentFile();
			if (!patchStorageFile.exists()) {
				File storageFile = patchStorageFile.getParentFile();
				DBPatchingHelper.createPatchDirectory(
						storageFile.getParent(), 
						storageFile.getAbsolutePath(), credential, "750");
				DBPatchingHelper.createPatchDirectory(storageFile.getParent(), 
						patchStorageFile.getAbsolutePath(), credential, "750");
			}
			DBPatchingUtil.createNewFile(filePath, owner, credential);
		}
	}
	
	/**
	 * Get HomeOperationType by OOPOperationType
	 * 
	 * @param operationType
	 */
	public static OOPHomeInfo.HomeOperationType getHomeOperationType(OOPSessionCookie.OOPOperationType operationType) {
		// Maps the four session operation types one to one and returns null for any other value. A
		// null operationType makes the switch throw NullPointerException.
		OOPHomeInfo.HomeOperationType homeOperationType = null;
		switch (operationType) {
			case PREPARE:
				homeOperationType = OOPHomeInfo.HomeOperationType.PREPARE;
			break;
			case SWITCH:
				homeOperationType = OOPHomeInfo.HomeOperationType.SWITCH;
			break;
			case APPLY:
				homeOperationType = OOPHomeInfo.HomeOperationType.APPLY;
			break;
			case ROLLBACK:
				homeOperationType = OOPHomeInfo.HomeOperationType.ROLLBACK;
			break;
		default:
			break;
		}
		return homeOperationType;
	}
	
	/**
	 * Identify if the given node is the first one to be rolled back
	 * @param requestedHome 
	 */
	public static boolean isFirstRollbackNode(String requestedHome) {
		// Returns false outside a ROLLBACK session. Otherwise it scans every remote host that
		// holds requestedHome and returns false as soon as a matching home info is in a
		// non-SWITCH/APPLY state, or is SWITCH/APPLY but not yet completed. An empty host list, or
		// hosts without session info, give true.
		logger.info("Identifying rollback stage for home "+ requestedHome+" ...");
		
		if (!OOPSessionInfoHandler.getInstance().getCurrentOperationType().equals(OOPSessionCookie.OOPOperationType.ROLLBACK)) {
			logger.info("Curent session is not a rollback session");
			return false;
		}
		
		List<Host> hostList = getHostListForRequestedHome(requestedHome);
		if (!hostList.isEmpty() ) {
			for (Host host : hostList) {
        		String hostName = host.getHostName();
        		logger.info("hostName: " + hostName);
        		// The local host is skipped, comparing both names without their domain.
        		if (DBPatchingHelper.getHostNameWithoutDomain(hostName).equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
        			continue;
        		} else {
        			OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(hostName);
        			// A remote host with no recorded session info does not block this node; it is
        			// only logged and skipped.
        			if (oopSessionInfo == null) {
        				logger.info("Session Info not found for the remote host "+hostName);
        			} else {
        			
        			List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
        			for (OOPHomeInfo homeInfo : homeInfoList) {
        				logger.info("homeInfo.getOriginalHome(): "+ homeInfo.getOriginalHome());
        				// Only home infos whose original home is the requested home are
        				// considered; the others on that host are ignored.
        				if (DBPatchingHelper.compareFilePath(requestedHome, homeInfo.getOriginalHome())) {
        					logger.info("homeInfo.isSessionCompleted(): "+ homeInfo.isSessionCompleted());
        					// The remote home operation has to be SWITCH or APPLY
        					if (homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH) || 
        						homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.APPLY)) {
        						
        						// If session has not been completed on a remote node, then it means it is NOT the first node to be rolled back!
        						if (!homeInfo.isSessionCompleted()) {							
        							logger.info("Operation on host "+hostName+" is "+homeInfo.getHomeOperationType());
        							return false;
        						}
        					} else {
        						logger.info("Operation on host "+hostName+" is "+homeInfo.getHomeOperationType());
        						return false;
        					}
        				}
        			}
        			}

        		}
			}
		}
		
		logger.info("This is the first rollback node.");
		return true;
	}
	
	
	/**
	 * Decides whether this node runs the database steps.
	 */
	public static boolean canExecuteDBSteps(PatchTarget patchTarget, boolean isRemotePatching) {
		boolean canExecuteAction = true;
		
		// if it is a remote patch, only local session has to be executed. Remote one needs to be skipped
		if (isRemotePatching){
			try {
				if (patchTarget.isRemote()) { 
					canExecuteAction = false;
				}
			} catch (OPatchAutoException e) {
				canExecuteAction = false;
			}
			
			logger.info("canExecuteAction: "+canExecuteAction);
			return canExecuteAction;
		}
		
		// Condition to check if current host is selected host or not
		String requestedHome = patchTarget.getHome(true).getLocation();
		boolean is_shared_rac = patchTarget.getHome(true).isSharedHome();
		boolean no_crs = no_crs(requestedHome);
		List<Host> hostList = getHostListForRequestedHome(requestedHome);
		// With no hosts found for the home, canExecuteAction keeps its initial true.
		if (!hostList.isEmpty() ) {
			
			// For a shared home in a graph with no crs or siha home, only the node the handler
			// reports as first runs the steps. In every other case the SessionData
			// selected-final-host flag decides.
			if ( is_shared_rac && no_crs) {
				if(OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)){
					canExecuteAction = true;
				}else {
					canExecuteAction = false;
				}
			} else {
			
			canExecuteAction = SessionData.getInstance().isSelectedFinalHost();
			}
		} 
		
		logger.info("canExecuteAction: "+canExecuteAction);
		return canExecuteAction;
	}

	/**
	 * Returns true only when no OracleHome in the config graph has type "crs" or "siha", including
	 * when the graph has no homes. requestedHome is only logged and does not narrow the check.
	 */
	public static boolean no_crs(String requestedHome) {
		logger.info("requestedHome for checking no crs : "+requestedHome);
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

		List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
		for (OracleHome oh : ohList) {
			if (oh.getHomeType().equals("crs") || oh.getHomeType().equals("siha")) {
				return false;
				}
		}
		return true;
	}
	/**
	 * Pieces are appended with no separators between the perl path, homePath and OPATCHAUTO_BIN,
	 * so any spacing or path separators come from those constants. For objLoc /tmp/o and
	 * responseLoc /tmp/r, the command ends with "-OBJECTLOC=/tmp/o -RESPONSEOBJECTLOC=/tmp/r
	 * -JVM_HANDLER=com.oracle.helper.remote.exec.RemoteRequestHandler ".
	 */
	public static String getRemoteCommand(String homePath, String objLoc, String responseLoc) {
		StringBuilder perlPath = new StringBuilder();
		perlPath.append(homePath).append(File.separator).append(ProductDriverConstants.PERL_PATH);

		StringBuilder remoteCommand = new StringBuilder();
		remoteCommand.append(perlPath);
		remoteCommand.append(homePath);
		remoteCommand.append(ProductDriverConstants.OPATCHAUTO_BIN);
		remoteCommand.append("RemoteHostExecutor.pl ");
		remoteCommand.append(" -OBJECTLOC=").append(objLoc);
		remoteCommand.append(" -RESPONSEOBJECTLOC=").append(responseLoc);
		remoteCommand.append(" -JVM_HANDLER=com.oracle.helper.remote.exec.RemoteRequestHandler ");

		logger.info("remote command: "+remoteCommand.toString());

		return remoteCommand.toString();
	}

	
	/**
	 * Collects the hosts that hold requestedHome, trying each source in order and moving on only
	 * while the list is still empty: a crs or siha home gives every Host in the config graph, then
	 * the instance hosts of matching RAC databases, then the host of the first matching
	 * single-instance database, then every Host if a GIMR home path is set. It returns an empty
	 * list when nothing matches or when looking up the GIMR home throws.
	 */
	public static List<Host> getHostListForRequestedHome(String requestedHome){
		
		logger.info("requestedHome: "+ requestedHome);
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

		List<Host> hostList = new ArrayList<Host>();
		ArrayList<String> identifiedHosts = new ArrayList<String>();
		
		List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
		for (OracleHome oh : ohList) {
			if  (DBPatchingHelper.compareFilePath(requestedHome, oh.getPath())){
				if (oh.getHomeType().equals("crs") || oh.getHomeType().equals("siha")) {
					// The first matching crs or siha home is enough to take every host, so the
					// loop stops there.
					hostList.addAll(configGraph.getTargets(Host.class));
					break;
				}
			}
		}
		
		if (hostList.isEmpty()) {
			
			List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
			for (RACDatabase racDB : racDBs) {
			    String dbname = racDB.getDatabaseName();
				logger.info("oh: "+ racDB.getOracleHome());
				if  (DBPatchingHelper.compareFilePath(requestedHome, racDB.getOracleHome())){
					// This lookup only logs the node list reported by the database API, and any
					// failure is logged and ignored.
					try {
						DatabaseFactory fact = DatabaseFactory.getInstance();
						try {
							Database sdb = fact.getDatabase(dbname);
							logger.info("hostlist as per srvctl  API is:"+sdb.nodes());
						} catch (Exception e) {
							logger.info("exception in sdb");
						}
					} catch (Exception e) {
						logger.info("exception in gettingg db fact");
					}
					List<RACDBInstance> instances = racDB.getDbInstances();
					for (RACDBInstance instance : instances) {
						
						// identifiedHosts holds the names already added, compared
						// case-insensitively across all matching RAC databases, so an instance
						// host shared by several databases is listed once.
						if (!hostSelected(instance.getHost(), identifiedHosts)) {
							hostList.add(instance.getHost());
							identifiedHosts.add(instance.getHost().getHostName());
						}
					}
                    try {
						DatabaseFactory fact = DatabaseFactory.getInstance();
						try {
							Database sdb = fact.getDatabase(dbname);
							// The size test counts hosts gathered so far from all matching
							// databases. A failure in isAdminManagedDB or the factory lands in the
							// catch blocks, and the collected instance hosts are kept.
							if (hostList.size() == 1 && !isAdminManagedDB(sdb)) {
								// Not admin managed: select all nodes from configGraph instead of the single instance host
								logger.info("Selecting all hosts from ConfigGraph");
								// Removing the list from itself empties it before it is refilled.
								// Example: a three-host graph where a database that is not admin
								// managed has one instance, on host1, goes from [host1] to all
								// three hosts.
								hostList.removeAll(hostList);
								hostList.addAll(configGraph.getTargets(Host.class));
							}					
                    	} catch (Exception e) {
							logger.info("Exception in sdb");
                    	}    
                    } catch (Exception e) {
					logger.info("Exception in gettingg db fact");
                  	}
				}
			}
		}
		if(hostList.isEmpty()){
			List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
			for(SIDatabase sidb : sidbs){
				logger.info("oh: "+ sidb.getOracleHome());
				if  (DBPatchingHelper.compareFilePath(requestedHome, sidb.getOracleHome())){	
					// Only the first single-instance database on this home adds its host.
					hostList.add(sidb.getHost());
					break;
				}	
			}
		}
		
		if (hostList.isEmpty()) {
			try {
				String gimrHome = DBPatchingHelper.getGIMRHomePath();
				// A non-empty GIMR home path selects every host in the graph; null or an empty
				// string leaves the list empty.
				if(null != gimrHome && gimrHome.length() > 0){
					logger.info("gimrHome: "+gimrHome);
					hostList.addAll(configGraph.getTargets(Host.class));
				}
			} catch (Exception e) {
				logger.info("Exception in getting GIMR home");
			}
		}
		logger.info("Host list size: "+hostList.size());
		return hostList;
	}
	
	/**
	 * Case-insensitive name match; a null or empty list always gives false.
	 */
	private static boolean hostSelected(Host host, ArrayList<String> list ){
		
		if (list == null || list.isEmpty())
			return false;
		for (String currhost : list) {
			if (host.getHostName().equalsIgnoreCase(currhost))
				return true;
		}
		
		return false;
	}

	/**
	 * Identify if Clone path already exists or not
	 * 
	 * @param requestedHomeList
	 * @param cookie
	 * @throws OPatchAutoException
	 */
	public static boolean isClonePathExists(List<String> requestedHomeList, OOPSessionCookie cookie) throws OPatchAutoException {
		// Take the first OOPSessionInfo entry from the cookie
		Map.Entry<String, OOPSessionInfo> oopSessionInfoEntry = (Map.Entry<String, OOPSessionInfo>) cookie.getOOPSessionInfoList().iterator().next();
		OOPSessionInfo oopSessionInfo = oopSessionInfoEntry.getValue();
		for(OOPHomeInfo oopHomeInfo : oopSessionInfo.getHomeInfoList()) {
			// Check if the clone path exists or not
			if (requestedHomeList.contains(FileUtils.getFile(oopHomeInfo.getCloneHome()).getPath())) {
				if (new File(oopHomeInfo.getCloneHome()).exists()){
					// Clone path already exists on disk
					throw new OPatchAutoException(Integer.toString(72124), new Object[] {cookie.getOperationType().name().toLowerCase(), oopHomeInfo.getCloneHome()});	
				}
			}
		}
		
		return true;
	}

	/**
	 * Returns true if the database is admin managed, i.e. it has a single
	 * server group that is not a server pool
	 * 
	 * @param sdb
	 * @throws ServerGroupException
	 */
	private static boolean isAdminManagedDB(Database sdb) throws ServerGroupException {
		// Exactly one server group that is not a server pool means admin managed; zero groups,
		// several groups, or a pool give false.
		boolean isAdminManaged = false;

		List<ServerGroup> serverGrp = sdb.serverGroups();
		if (serverGrp.size() == 1 && !serverGrp.get(0).isServerPool()) {
			isAdminManaged = true;
		}
		logger.info("isAdminManaged: "+isAdminManaged);
		return isAdminManaged;
	}
	
	
	/**
	 * Iterates through the hosts in the topology, and returns the list of hosts
	 * and their respective homes on which OOP session is still in progress
	 * 
	 * @param osi
	 */
	public static HashMap<String,String> identifyParallelSessions(OOPSessionInfo osi) {
		// Keys are host names. Remote hosts are keyed as the graph spells them, while the local
		// host uses its name without domain and maps to the OPatchAuto home.
		HashMap<String,String> parallel_sessions = new HashMap<String,String>();
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<Host> dbModelHostList = configGraph.getTargets(Host.class);
		String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()); 
		for (Host host : dbModelHostList) {
			String remote_host = host.getHostName();
			if (!DBPatchingHelper.getHostNameWithoutDomain(localhost).equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(remote_host))) {
				List<OOPHomeInfo> hil = osi.getHomeInfoList();
				for (OOPHomeInfo home_info : hil) {
					String home = home_info.getOriginalHome();
					// A remote host is listed with the first original home of osi whose
					// active_oop.lock exists on that host.
					if(isSessionActive(remote_host, home)) {
						parallel_sessions.put(remote_host, home);
						break; // one home is sufficient
					}
				}
			} else {
				String localhome;
				try {
					localhome = OPatchAutoHelper.getOPatchAutoHome();
					parallel_sessions.put(localhost, localhome);
				} catch (OPatchAutoException e) {
					// If the OPatchAuto home cannot be read, the local node is left out and the
					// loop continues.
					logger.info("Failed to add local node to active session list");
				}
			}
		}
		
		logger.info("Active sessions in progress on the following hosts : "+parallel_sessions.keySet());
		return parallel_sessions;
	}

	private static boolean isSessionActive(String remote_host, String home) {
		// The owner is read from oraInst.loc in the home on this machine, and the lock is then
		// looked for in that host's OPatchAuto storage for the home.
		String owner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
		String file = DBPatchingHelper.getOPatchAutoStorage(home, remote_host) + File.separator + "active_oop.lock";
		return(DBPatchingHelper.remoteFileExists(remote_host, owner, file));
	}

	
	/**
	 * Check if current session has been completed on all remote nodes
	 * at runtime and return boolean.
	 * Preference is given to remote session and patch operation on remote
	 * host will proceed only when existing session has been completed.
	 */
	public static boolean isSessionCompletedOnAllNodesAtRuntime() {
		// The OPatchAuto home is the reference home for choosing hosts and matching sessions. The
		// local host is skipped, and the first remote host not completed gives false.
		try {
			String ref_home = OPatchAutoHelper.getOPatchAutoHome();
		
			List<Host> hostList = getHostListForRequestedHome(ref_home);
			String localhost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());
			OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
			OOPSessionCookie.OOPOperationType oper =  instance.getCurrentOperationType();
			logger.info("Home map will be compared for home "+ref_home);
			for (Host host : hostList) {
        		String remote_host = DBPatchingHelper.getHostNameWithoutDomain(host.getHostName());
        		if (localhost.equalsIgnoreCase(remote_host)) {
        			continue;
        		} else {
        			if(isSessionCompletedOnRemoteNode(remote_host, localhost, ref_home, oper)){
        				logger.info("OOP Session already completed on host "+remote_host);
        			} else{
        				logger.info("OOP Session NOT completed on host "+remote_host);
        				return false;
        			}
        		}
			}
			logger.info("OOP Session already completed on ALL hosts.");
			return true;
		} catch (Exception e) {
			logger.info("Hit an Exception while trying to read remote cookies : \n" + e.getMessage());
			return false;
		}
	}
			
	/**
	 * The remote host name given here is also the prefix of the local copy, which
	 * deleteLocalCopyOfRemoteCookies rebuilds from the same domainless names.
	 */
	public static boolean isSessionCompletedOnRemoteNode(String remote_host,String localhost, String home, OOPSessionCookie.OOPOperationType oper) {
		
		String owner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
		String remote_cookie = DBPatchingHelper.getOPatchAutoStorage(home, remote_host)+File.separator+"oopsessioninfo.ser";
		String local_copy = DBPatchingHelper.getOPatchAutoStorage(home, localhost)+File.separator+remote_host+"_oopsessioninfo.ser";
		
		if(DBPatchingHelper.remoteFileExists(remote_host, owner, remote_cookie)) {
			// The remote cookie is copied into local storage as <host>_oopsessioninfo.ser and
			// parsed from there.
			DBPatchingHelper.copyRemoteFileToLocal(remote_host, owner, remote_cookie, local_copy);
				try {
					OOPSessionCookie rc = OOPSessionInfoHandler.getInstance().getOOPSessionCookie(new File(local_copy));
					
					// check if remote operation is same as current operation. If not, return false
					if (rc.getOperationType() != null && oper.equals(rc.getOperationType())){
						logger.info("Same operation identified on remote node "+remote_host);
					} else {
						logger.info("OOP operation does not match on host "+remote_host);
						return false;
					}

					OOPSessionInfo rosi = rc.getOOPSessionInfo(remote_host);
					if (rosi == null) {
						logger.info("OOP session info not found on remote node "+remote_host);
						return false;
					}
					
					if (rosi.getHomeInfoList() == null){
						logger.info("HomeInfo list not available on this host");
						return false;
					}
					
					// Match original and cloned homes of the current session with the remote HomeInfo
					String clone_path = OOPSessionInfoHandler.getInstance().getCloneHomePath(home);
					logger.info("Matching original and cloned home on remote node.");
					boolean matches = false;
					for (OOPHomeInfo rohi : rosi.getHomeInfoList()){
			        	String path = rohi.getOriginalHome();
						String clone = rohi.getCloneHome();
						if(path != null && home.equals(path) && clone_path.equals(clone)){
							logger.info("Original and clone home paths match on remote node.");
							matches = true;
							break;
						}
					}
					if(!matches) {
						logger.info("Original/Clone home does not match on remote node.");
						return false;
					}
					
			        // Every home on the remote node must be completed, not just the matching one.
			        for (OOPHomeInfo rohi : rosi.getHomeInfoList()){
			        	if(!rohi.isSessionCompleted()){
			        		logger.info("Session not completed for home "+rohi.getOriginalHome());
							return false;
						}
					}
			        
			        // Store the remote session info locally
			        OOPSessionInfoHandler.getInstance().updateRemoteSessionInfo(rosi);
			        return true;
					
				} catch (OPatchAutoException e) {
					logger.info("Unable to read cookie " + local_copy + "\n " + e.getMessage());
					return false;
				}
			} else {
				return false;
			}
	}
	
	public static void deleteLocalCopyOfRemoteCookies() {
		try {
			String ref_home = OPatchAutoHelper.getOPatchAutoHome();
			List<Host> hostList = getHostListForRequestedHome(ref_home);
			String localhost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());
			for (Host host : hostList) {
				String remote_host = DBPatchingHelper.getHostNameWithoutDomain(host.getHostName());
				if (localhost.equalsIgnoreCase(remote_host)) {
					continue;
				} else {
					// Retrieve local copy of remote cookie and remove it
					String remote_cookie = DBPatchingHelper.getOPatchAutoStorage(ref_home, localhost)+File.separator+remote_host+"_oopsessioninfo.ser";
					File rc = new File(remote_cookie);
					
					if(rc.exists()) {
						rc.delete();
						logger.info("Deleted file "+remote_cookie);
					}
				}
			}
		} catch (OPatchAutoException e) {
			logger.info("Failed to delete local copy of cookie "+e.getMessage());
		}
	}
	
	/**
	 * Registers localhost in the station host's transfer.lock: the file is created locally or
	 * remotely, and then localhost is appended as a line. The local branch is chosen by exact,
	 * case-sensitive equality of the two host names.
	 */
	public static void registerWithStationHost(String localhost, String station_host, String home){
		String owner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
		String file = DBPatchingHelper.getOPatchAutoStorage(home, station_host) + File.separator + "transfer.lock";
		
		if(localhost.equals(station_host)){
			Credential credential = null;
			DBPatchingUtil.createNewFile(file, owner, credential);
		} else {
			DBPatchingHelper.createFileOnRemote(station_host, owner, file);
		}
		
		if (localhost.equals(station_host)){
			DBPatchingHelper.appendLineToLocalFile(owner, file, localhost);
		} else {
			DBPatchingHelper.appendLineToFileOnRemote(station_host, owner, file, localhost);
		}
		
	}
	
	/**
	 * Removes the transfer.lock that registerWithStationHost writes, directly when this node is
	 * the station host and through a remote delete otherwise.
	 */
	public static void deleteTransferLock(String localhost, String station_host, String station_home) {
		String owner = FileUtility.checkFileOwner(new File(station_home, "oraInst.loc"));
		String file = DBPatchingHelper.getOPatchAutoStorage(station_home, station_host) + File.separator + "transfer.lock";
		if(localhost.equals(station_host)){
			File tl = new File(file);
			tl.delete();
		} else {
			DBPatchingHelper.deleteRemoteFile(station_host, owner, file);
		}
	}
	
	/**
	 * Returns the first line of the station host's transfer.lock, the file that
	 * registerWithStationHost fills by appending host names.
	 */
	public static String getSelectedHost(String localhost, String station_host, String home) {
		String owner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
		String file = DBPatchingHelper.getOPatchAutoStorage(home, station_host) + File.separator + "transfer.lock";
		
		if(localhost.equals(station_host))
			return(DBPatchingHelper.readFirstLineFromLocalFile(owner,file));
		else
			return(DBPatchingHelper.readFirstLineFromRemoteFile(station_host,owner,file));
				
	}
	
}
