/*
 * Writes session objects to disk, maps session operation types to home operation types, and
 * decides which hosts and nodes take part in patching a given home. Host selection reads the
 * configuration graph from the PatchPlanner singleton, and its result feeds isFirstRollbackNode
 * and canExecuteDBSteps. Those two checks then read the OOPHomeInfo records of every other host
 * from the OOPSessionInfoHandler singleton. serializeFile calls createFile first, so the target
 * file and its directories exist with the requested owner before any bytes are written.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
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
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;

/**
 * OOPSessionInfoHelper class is helper for the session information.
 *
 */
public class OOPSessionInfoHelper {
    private static final Logger logger = Logger.getLogger(OOPSessionInfoHelper.class.getName());

	/**
	 * This method serializes the object in passed file path.
	 * 
	 * @param fileName File path for the object
	 * @param obj Object to serialize
	 * @param owner Owner of the created file. It should be oracle user
	 * @param doAs Credential
	 * @throws OPatchAutoException
	 */
	public static void serializeFile(String fileName, Object obj, String owner, Credential doAs) throws OPatchAutoException {
		// createFile returns at once for an existing file, so the owner and directories are only
		// set up the first time a path is written.
		createFile(fileName, owner, doAs);
		
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {

			// FileOutputStream truncates an existing file, so each call replaces the whole
			// previous serialized content instead of appending to it.
			fos = new FileOutputStream(fileName);

			out = new ObjectOutputStream(fos);

			// The object and everything it references must be Serializable, otherwise writeObject
			// throws NotSerializableException, an IOException, which is rethrown as
			// OPatchAutoException.
			out.writeObject(obj);

		} catch (IOException ex) {
			throw new OPatchAutoException(ex);
		}
		finally {
			// Closing the ObjectOutputStream also closes the wrapped FileOutputStream, so the
			// second close acts on an already closed stream. An exception thrown from this finally
			// block replaces any exception raised in the try block.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				throw new OPatchAutoException(ex);
			}
		}
	}
	
	/**
	 * This method creates file.Also create parent directory if required.
	 * 
	 * @param fileName
	 * @param owner
	 * @param doAs
	 * @throws OPatchAutoException
	 */
	private static void createFile(String fileName, String owner, Credential doAs) throws OPatchAutoException{
		// An existing file is left untouched: no directory is created and its ownership is not
		// changed.
		if(new File(fileName).exists()){
			return;
		}
		
		// The path is expected to have at least two parent levels, for example
		// /base/host1/data/f.ser, where dirOfData is /base/host1/data and dirOfHost is
		// /base/host1.
		File dirOfData = new File(fileName).getParentFile();
		if(!dirOfData.exists()){
			File dirOfHost = dirOfData.getParentFile();
			// When the data directory is missing, the host directory and then the data directory
			// are created with mode 750, both with /base as the first argument in the example
			// above. The order matters because the data directory sits inside the host directory.
			DBPatchingHelper.createPatchDirectory(dirOfHost.getParent(), dirOfHost.getAbsolutePath(), doAs
					, "750");
			DBPatchingHelper.createPatchDirectory(dirOfHost.getParent(), dirOfData.getAbsolutePath(), doAs
					, "750");
		}
		
		// The empty file is created as the given owner through doAs before serializeFile opens it
		// for writing.
		DBPatchingUtil.createNewFile(fileName, owner, doAs);
	}
	
	/**
	 * This method fetches home operation type for the OOP session operation type.
	 * 
	 * @param operationType OOP session operation type
	 * @return HomeOperationType
	 */
	public static OOPHomeInfo.HomeOperationType getHomeOperationType(OOPSessionCookie.OOPOperationType operationType) {
        // Each session operation maps to the home operation of the same name. A constant added to
        // OOPOperationType without a matching case here makes this method return null.
        OOPHomeInfo.HomeOperationType type = null;
        switch (operationType) {
            case PREPARE:
                type = OOPHomeInfo.HomeOperationType.PREPARE;
                break;
            case SWITCH:
                type = OOPHomeInfo.HomeOperationType.SWITCH;
                break;
            case APPLY:
                type = OOPHomeInfo.HomeOperationType.APPLY;
                break;
            case ROLLBACK:
                type = OOPHomeInfo.HomeOperationType.ROLLBACK;
                break;
            default:
        }
        return type;
    }
    
    /**
     * This method checks if current home is being rollbacked on first node.
     * @param requestedHome
     * @return boolean
     */
    public static boolean isFirstRollbackNode(String requestedHome) {        
        logger.info("Identifying rollback stage for home " + requestedHome + " ...");
        // Any session that is not a ROLLBACK session gives false before any host is examined.
        if (!OOPSessionInfoHandler.getInstance().getCurrentOperationType().equals(OOPSessionCookie.OOPOperationType.ROLLBACK)) {
            logger.info("Curent session is not a rollback session");
            return false;
        }
        // An empty host list skips the loop entirely, so the method returns true.
        List<Host> hostList = OOPSessionInfoHelper.getHostListForRequestedHome(requestedHome);
        if (!hostList.isEmpty()){
            for(Host host: hostList){
                String hostName = host.getHostName();
                logger.info("hostName: " + hostName);
                // The local host is skipped by comparing short names without case, so node1.x.y
                // and NODE1 count as the same host.
                if (!DBPatchingHelper.getHostNameWithoutDomain(hostName).equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
                    OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(hostName);
                    // A remote host with no recorded session info is only logged and does not stop
                    // this node from being the first.
                    if (oopSessionInfo != null) {
                        List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
                        for (OOPHomeInfo homeInfo : homeInfoList) {
                            logger.info("homeInfo.getOriginalHome(): " + homeInfo.getOriginalHome());
                            if (DBPatchingHelper.compareFilePath(requestedHome, homeInfo.getOriginalHome())) {
                                logger.info("homeInfo.isSessionCompleted(): " + homeInfo.isSessionCompleted());
                                // Only records whose original home matches are checked. A record
                                // that is not a completed SWITCH or APPLY, for example a completed
                                // ROLLBACK on another host, means that host has already acted, so
                                // this node is not first.
                                if ((!homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH) && !homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.APPLY)) 
                                        || !homeInfo.isSessionCompleted()) {
                                    logger.info("Operation on host " + hostName + " is " + homeInfo.getHomeOperationType());
                                    return false;
                                }
                            }
                        }
                    } else {
                        logger.info("Session Info not found for the remote host " + hostName);
                    }

                }
            }
        }
        logger.info("This is the first rollback node.");
        return true;
    }
    
    /**
     * This method checks if prepost steps can run on the node.Assumption here is that database homes
     * are also shared non-rac homes
     * 
     * @param patchTarget
     * @param isRemotePatching
     * @return boolean
     */
    public static boolean canExecuteDBSteps(PatchTarget patchTarget, boolean isRemotePatching){
    	boolean canExecuteAction = true;
    	
    	// With remote patching, the host records are ignored. The step runs only on a target that
    	// is not remote, and an exception from isRemote blocks it.
    	if(isRemotePatching){
    		
    		try {
				if(patchTarget.isRemote()){
					canExecuteAction = false;
				}
			} catch (OPatchAutoException e) {
				canExecuteAction = false;
			} 
    		
			logger.info("canExecuteAction: " + canExecuteAction);
			return canExecuteAction;
    	}
    	
    	String requestedHome = patchTarget.getHome(true).getLocation();
    	boolean is_shared_rac = patchTarget.getHome(true).isSharedHome();
    	
    	// no_crs looks at every home in the configuration graph, not just the requested one.
    	boolean no_crs = no_crs(requestedHome);
    	
    	List<Host> hostList = OOPSessionInfoHelper.getHostListForRequestedHome(requestedHome);

    	// An empty host list leaves canExecuteAction at true, so the step runs on this node.
    	if(!hostList.isEmpty()){
    		
    		// This is for non-rac single home.Assuming that only
    		// first node is condition for this 
    		if(is_shared_rac && no_crs){
    		    // A shared home with no crs or siha home anywhere in the graph runs the step only
    		    // on the node that the handler reports as the first node.
    		    if(OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)){
    				canExecuteAction = true;
    			}
    			else{
    				canExecuteAction = false;
    			}
    		}
    		else{
    		         for(Host host : hostList){
    	                String hostName = host.getHostName();
    	                
    	                logger.info("hostName: " + hostName);
    	                
    	                // The local host is skipped using the same case-insensitive short-name
    	                // comparison as isFirstRollbackNode.
    	                if (!DBPatchingHelper.getHostNameWithoutDomain(hostName).equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
    	                    OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(hostName);
    	                    
    	                    if (oopSessionInfo != null) {
    	                        
    	                        List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
    	                        for (OOPHomeInfo homeInfo : homeInfoList) {
    	                            logger.info("homeInfo.getOriginalHome(): " + homeInfo.getOriginalHome());
    	                            if (DBPatchingHelper.compareFilePath(requestedHome, homeInfo.getOriginalHome())) {                                
    	                                logger.info("homeInfo.isSessionCompleted(): " + homeInfo.isSessionCompleted());                                
    	                                // Unlike isFirstRollbackNode, a completed ROLLBACK also
    	                                // allows the step here. The !canExecuteAction term keeps
    	                                // an earlier false result false, so true needs every
    	                                // matching record on every remote host to be a completed
    	                                // SWITCH, APPLY or ROLLBACK.
    	                                if ((!homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH) 
    	                                		&& !homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.APPLY)
    	                                		&& !homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.ROLLBACK)) ||
    	                                		!homeInfo.isSessionCompleted() || !canExecuteAction) {
    	                                    canExecuteAction = false;
    	                                    // The break leaves only the loop over this host's
    	                                    // homes; later hosts are still visited, but their
    	                                    // result stays false.
    	                                    break;
    	                                }
    	                                else{
    	                                	canExecuteAction = true;
    	                                }
    	                            }
    	                        }
    	                    } else {
    	                    	// no session info recorded for the remote host
    	                    	canExecuteAction = false;
    	                    }
    	                }
    	            }
    		}
    	}
    	logger.info("canExecuteAction: " + canExecuteAction);
    	return canExecuteAction;
    }
    
    
    /**
     * This method checks if crs is not configured
     * 
     */
    public static boolean no_crs(String requestedHome){
    	
    	// Returns false as soon as any home in the graph has type "crs" or "siha", compared with
    	// exact case. A graph with no homes returns true.
    	logger.info("requestedHome for checking no crs : " + requestedHome);
    	ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
    	
        for (OracleHome oh : ohList) {
        	
        	if(oh.getHomeType().equals("crs") || oh.getHomeType().equals("siha")){
        		return false;
        	}
        	
        }
        
        return true;
    }
    
    
    /**
     * This method forms command to run RemoteHostExecutor on remote host
     * 
     * @param homePath path of home on which patching is planned
     * @param objLoc path of object location
     * @param responseLoc path of response location
     */
    public static String getRemoteCommand(String homePath, String objLoc, String responseLoc) {
        // No space or separator is added between the perl path, homePath and OPATCHAUTO_BIN, so
        // any that are needed have to come from those constants.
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
     * This method creates host list that needs to be involved in patching session.
     * @param requestedHome
     * @return List<Host>
     */
     public static List<Host> getHostListForRequestedHome(String requestedHome){
         
         // Four lookups are tried in order, and a later one runs only while the list is still
         // empty: a crs or siha home adds all hosts, then the hosts of matching RAC databases,
         // then the single host of a matching single-instance database, then all hosts when a GIMR
         // home exists.
         logger.info("requestedHome: " + requestedHome);         
         ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
         
         List<Host> hostList = new ArrayList<Host>();
         ArrayList<String> identifiedHosts = new ArrayList<String>();
         
         List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
         
         for (OracleHome oh : ohList) {
             if (DBPatchingHelper.compareFilePath(requestedHome, oh.getPath()) && 
                     ( oh.getHomeType().equals("crs") || 
                     oh.getHomeType().equals("siha") )){
                 // A matching crs or siha home adds every host in the graph, and the loop stops at
                 // the first such match.
                 hostList.addAll(configGraph.getTargets(Host.class));
                 break;
             }
         }
         
         if (hostList.isEmpty()) {
             List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
             for (RACDatabase racDB : racDBs) {
            	 String dbname  = racDB.getDatabaseName();
                 logger.info("oh: " + racDB.getOracleHome());
                 if (DBPatchingHelper.compareFilePath(requestedHome, racDB.getOracleHome())) {
                	 try
                	 {
                		 // This lookup only logs the node list that the database API reports. Any
                		 // failure is logged and does not change the result.
                		 DatabaseFactory fact = DatabaseFactory.getInstance();
                	 	 try
                	 	 {
                	 		 Database sdb = fact.getDatabase(dbname);
                	 		 logger.info("hostlist as per srvctl  API is:"+sdb.nodes());
                	 	 }
                	 	 catch (Exception e)
                	 	 {
                	 		 logger.info("exception in sdb");
                	 	 }
                	 }
                	 catch(Exception e)
                	 {
                		 logger.info("exception in gettingg db fact");
                	 }
                	
                     List<RACDBInstance> instances = racDB.getDbInstances();
                     for (RACDBInstance instance : instances) {
                         // Each instance host is added once, compared by name without case. The
                         // identifiedHosts list is shared by all matching RAC databases, so a host
                         // is not repeated across them.
                         if (!hostSelected(instance.getHost(), identifiedHosts)) {
                             hostList.add(instance.getHost());
                             identifiedHosts.add(instance.getHost().getHostName());                            
                         }
                     }
                     
                     try
                     {
                    	DatabaseFactory fact = DatabaseFactory.getInstance();
                    	try
	                  	 {
	                  		 Database sdb = fact.getDatabase(dbname);
	                  		 // a single instance found for a database that is not admin managed: take all hosts
	                  		 if(hostList.size()==1 && (!isAdminManagedDB(sdb)))
	                  		 {
	                  			 logger.info("Selecting all hosts from ConfigGraph");
	                  			 hostList.removeAll(hostList);
	                  			 hostList.addAll(configGraph.getTargets(Host.class));
	                  		 }
	                  	 }
	                   	 catch (Exception e)
	                   	 {
	                   		 logger.info("Exception in sdb");
	                   	 }
                     }
                     catch(Exception e)
                     {
                    	 logger.info("Exception in gettingg db fact");
                     }
                     
                 }
             }
         }
         
         if(hostList.isEmpty()){
             List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
             for(SIDatabase sidb: sidbs){
                 logger.info("oh: " + sidb.getOracleHome());
                 if(DBPatchingHelper.compareFilePath(requestedHome, sidb.getOracleHome())){
                     // Only the first matching single-instance database is used, which gives
                     // exactly one host.
                     hostList.add(sidb.getHost());
                     break;
                 }
             }
         }
         
         if(hostList.isEmpty()) {
             try {
                 // A non-empty GIMR home path selects all hosts; an exception here is logged
                 // and leaves the list empty.
                 String gimrHome = DBPatchingHelper.getGIMRHomePath();
                 if (null != gimrHome && gimrHome.length() > 0) {
                     logger.info("gimrHome: " + gimrHome);
                     hostList.addAll(configGraph.getTargets(Host.class));
                     
                 }
            } catch (Exception e) {
                logger.info("Exception in getting GIMR home: " + e.getMessage());
            }
         }
         
         // The list may be empty when nothing matches, and callers then treat the home as needing
         // no check against other hosts.
         logger.info("Host list size: " + hostList.size());
         return hostList;
     }
     
     private static boolean hostSelected(Host host, ArrayList<String> hosts){
         // A null or empty list means no host is selected yet, so the host is not a duplicate.
         if(hosts == null || hosts.isEmpty()){
             return false;
         }
         for(String hostFromList: hosts){
             if(host.getHostName().equalsIgnoreCase(hostFromList)) return true;
         }
         return false;
     }
     
    /**
     * This method checks if clone directory exists.
     * 
     * @param requestedHomeList
     * @param cookie
     * @return boolean
     * @throws OPatchAutoException 
     */
     public static boolean isClonePathExists(List<String> requestedHomeList, OOPSessionCookie cookie) throws OPatchAutoException {
         // Only the first entry of the cookie is read. ConcurrentHashMap gives no iteration order,
         // so that host is arbitrary, and an empty cookie makes next() throw
         // NoSuchElementException.
         Map.Entry<String, OOPSessionInfo> oopSessionInfoEntry = cookie.getOOPSessionInfoList().iterator().next();
         OOPSessionInfo oopSessionInfo = oopSessionInfoEntry.getValue();
         List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
         for (OOPHomeInfo oopHomeInfo : homeInfoList) {
             // The method never returns false. It throws error 72124, with the lowercase operation
             // name and the clone path, when a requested home equals a clone home path that
             // already exists on disk, and otherwise returns true.
             if (requestedHomeList.contains(FileUtils.getFile(oopHomeInfo.getCloneHome()).getPath())
                     && new File(oopHomeInfo.getCloneHome()).exists()) {
                 throw new OPatchAutoException(Integer.toString(72124), new Object[] {cookie.getOperationType().name()
                         .toLowerCase(), oopHomeInfo.getCloneHome() });
             }
         }
         return true;
     }
     
     private static boolean isAdminManagedDB(Database sdb) throws ServerGroupException
     {
    	 // A database counts as admin managed only when it has exactly one server group and that
    	 // group is not a server pool. Any other number of groups gives false.
    	 boolean isAdminManaged = false;
    	 List<ServerGroup> serverGrp = sdb.serverGroups();
    	 if(serverGrp.size()==1 && (!serverGrp.get(0).isServerPool()))
    		 isAdminManaged = true;
    	 logger.info("isAdminManaged: " + isAdminManaged);
    	 return isAdminManaged;
     }
}
