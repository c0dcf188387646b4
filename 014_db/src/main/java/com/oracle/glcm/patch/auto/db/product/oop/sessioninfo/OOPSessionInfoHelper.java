/*
 * Static helpers for session handling across hosts. They write session objects to disk, first
 * creating the owner-owned file and its two parent directories. They map session operation types
 * to home operation types and decide whether database steps may run on this host by checking other
 * hosts' session records. They work out which hosts serve a home from the planner's config graph,
 * build the remote executor command line, and reject requests whose clone home already exists.
 * canExecuteDBSteps relies on getHostListForRequestedHome, no_crs and the OOPSessionInfoHandler
 * singleton, while both graph helpers read the ConfigGraph held by the PatchPlanner singleton.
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

public class OOPSessionInfoHelper
{
    private static final Logger logger = Logger.getLogger(OOPSessionInfoHelper.class.getName());


    /**
     * Serializes the given object into the file, creating the file first if needed.
     *
     * @throws OPatchAutoException
     */
    public static void serializeFile(String filePath, Object obj, String owner, Credential credential) throws OPatchAutoException {
        // The file is created with the given owner before the stream opens; an existing file is
        // kept and then truncated by FileOutputStream, so the new object replaces its old content.
        createFile(filePath, owner, credential);
        FileOutputStream fileInstream = null;
        ObjectOutputStream objectOutstream = null;

        try {
            fileInstream = new FileOutputStream(filePath);
            objectOutstream = new ObjectOutputStream(fileInstream);
            objectOutstream.writeObject(obj);
        } catch (IOException e) {
            throw new OPatchAutoException(e);
        } finally {
            // An IOException while flushing or closing is rethrown wrapped, and it takes the place
            // of any exception already leaving the try block.
            try {
                if (objectOutstream != null) {
                    objectOutstream.flush();
                    objectOutstream.close();
                }
                // fileInstream is closed on its own so the file is released even when the
                // ObjectOutputStream constructor failed and objectOutstream stayed null.
                if (fileInstream != null) {
                    fileInstream.close();
                }
            } catch (IOException e) {
                throw new OPatchAutoException(e);
            }
        }
    }

    private static void createFile(String filePath, String owner, Credential credential)throws OPatchAutoException{
        // An existing file is left untouched, keeping its current owner and permissions.
        if (new File(filePath).exists()) {
            return;
        }
        // Example: for /a/b/host1/s.ser, hostDir is /a/b/host1 and pathName is /a/b; /a/b and then
        // /a/b/host1 are created with mode 750, each call getting /a as its first argument.
        File hostDir = new File(filePath).getParentFile();
        if (! hostDir.exists()) {
            File pathName = hostDir.getParentFile();
            DBPatchingHelper.createPatchDirectory(pathName.getParent(), pathName.getAbsolutePath(), credential, "750");
            DBPatchingHelper.createPatchDirectory(pathName.getParent(), hostDir.getAbsolutePath(), credential, "750");
        }
       // Runs whether or not the directories were just made, so the parent directory must exist by
       // this point.
       DBPatchingUtil.createNewFile(filePath,owner,credential);
    }

    /**
     * Maps a session operation type to the matching home operation type, or null if none matches.
     */
    public static OOPHomeInfo.HomeOperationType getHomeOperationType(OOPSessionCookie.OOPOperationType type) {
        // Only the four listed constants map; any other constant returns null, and a null type
        // throws NullPointerException at the switch.
        OOPHomeInfo.HomeOperationType optype = null;
        switch(type) {
        case PREPARE:
            optype = OOPHomeInfo.HomeOperationType.PREPARE;
            break;

        case SWITCH:
            optype =  OOPHomeInfo.HomeOperationType.SWITCH;
            break;

        case APPLY:
            optype =  OOPHomeInfo.HomeOperationType.APPLY;
            break;

        case ROLLBACK:
            optype =  OOPHomeInfo.HomeOperationType.ROLLBACK;
            break;
        default :
            break;
        }
        return optype;
    }

    /**
     *  Check if all oop actions are completed on remote host(s).
     *  Return true, If all the previously requested oop actions are completed on remote host(s). Otherwise, return false.
     */
    public static boolean canExecuteDBSteps(PatchTarget target, boolean isFirstRemoteSession) {
        boolean canExecuteAction = true;
        // On the first remote session the host list is never consulted: steps run only when the
        // target is not remote, and a failing remote check counts as "cannot run".
        if(isFirstRemoteSession)
        {
            try
            {
                if(target.isRemote())
                    canExecuteAction = false;
            }
            catch(OPatchAutoException e)
            {
                canExecuteAction = false;
            }
            logger.fine("canExecuteAction: "+canExecuteAction);
            return canExecuteAction;
        }

        String reqHome = target.getHome(true).getLocation();
        boolean is_shared_rac = target.getHome(true).isSharedHome();
        boolean no_crs = no_crs(reqHome);
        // This can be null when the GIMR lookup throws; null is treated the same as empty here.
        List<Host> hosts = getHostListForRequestedHome(reqHome);
        // A null or empty host list skips all checks, so steps are allowed.
        if(hosts != null && !hosts.isEmpty())
        {
            // A shared home with no crs or siha home in the graph is gated only by whether this
            // target is the first node.
            if(is_shared_rac && no_crs)
            {
                if(OOPSessionInfoHandler.getInstance().isFirstNode(target))
                    canExecuteAction = true;
                else
                    canExecuteAction = false;
            }
            else{

                // Every other host must have a session record, and each of its entries for this
                // home must be SWITCH, APPLY or ROLLBACK and completed. Once false, the flag never
                // turns true again because the condition also requires canExecuteAction. Example:
                // n2 has APPLY completed (true), n3 has PREPARE (false), so the result is false. A
                // host whose record has no entry for this home leaves the flag unchanged.
                for(Host host:hosts)
                {
                    String hostName = host.getHostName();
                    logger.fine("hostName: "+hostName);
                    //If local host, continue;
                    if(DBPatchingHelper.getHostNameWithoutDomain(hostName).equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost())))
                        continue;

                    OOPSessionInfo oopSessionInfo = null;
                    oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo(hostName);
                    if(oopSessionInfo != null)
                    {
                        List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
                        for(OOPHomeInfo homeinfo: homeInfoList)
                        {
                            logger.fine("homeInfo.getOriginalHome(): "+homeinfo.getOriginalHome());
                            if(DBPatchingHelper.compareFilePath(reqHome, homeinfo.getOriginalHome()))
                            {
                                logger.fine("homeInfo.isSessionCompleted(): "+homeinfo.isSessionCompleted());
                                if((homeinfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH)
                                        || homeinfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.APPLY)
                                        || homeinfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.ROLLBACK))
                                        && homeinfo.isSessionCompleted() && canExecuteAction)
                                {
                                    canExecuteAction = true;
                                }
                                else
                                {
                                    canExecuteAction = false;
                                    // The break leaves only this host's entry loop; the remaining
                                    // hosts are still visited, but the flag stays false.
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        canExecuteAction = false;
                    }
                }
            }
        }
        logger.fine("canExecuteAction: "+canExecuteAction);
        return canExecuteAction;
    }

    /**
     * Return true if no_crs, Ortherwise return false
     *
     * @param reqHome
     * @return
     */
    public static boolean no_crs(final String reqHome) {
        // reqHome is only logged; the answer covers the whole graph, true when no OracleHome has
        // type "crs" or "siha".
        logger.fine("requestedHome for checking no crs : "+reqHome);
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
        boolean no_crs = true;
        for (OracleHome oh : ohList) {
            if(oh.getHomeType().equals("crs") 
                || oh.getHomeType().equals("siha"))
            {
                no_crs = false;
                break;
            }
        }
        return no_crs;
    }

    public static String getRemoteCommand(String reqRemoteHome, String cookiePathActionEnvelope, String cookiePathResponseBuilder) {
        // perl command
        StringBuilder perlCommand = new StringBuilder();
        // The result is the perl path under the home, then the home again with OPATCHAUTO_BIN and
        // the script name, followed by the cookie file options. No separator is inserted between
        // these parts, so the constants' own values decide how they join.
        perlCommand.append(reqRemoteHome).append(File.separator).append(ProductDriverConstants.PERL_PATH);

        //remote call evelop 
        StringBuilder remCmd = new StringBuilder();
        remCmd.append(perlCommand);
        remCmd.append(reqRemoteHome).append(ProductDriverConstants.OPATCHAUTO_BIN);
        remCmd.append("RemoteHostExecutor.pl ");
        remCmd.append(" -OBJECTLOC=").append(cookiePathActionEnvelope);
        remCmd.append(" -RESPONSEOBJECTLOC=").append(cookiePathResponseBuilder);
        remCmd.append(" -JVM_HANDLER=com.oracle.helper.remote.exec.RemoteRequestHandler ");
        logger.fine("remote command: "+remCmd.toString());
        return remCmd.toString();
    }


    public static List<Host> getHostListForRequestedHome(String requestedHome) {
        // Sources are tried in order until one yields hosts: a matching crs/siha home gives every
        // graph host; a RAC database on the home gives its instance hosts; a single-instance
        // database gives its one host; a GIMR home gives every graph host. The result is empty
        // when nothing matches and null when the GIMR lookup throws.
        logger.fine("requestedHome: "+requestedHome);

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<Host> hostList = new ArrayList<Host>();

        List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);

        for (OracleHome oh : ohList) {
            if (DBPatchingHelper.compareFilePath(requestedHome, oh.getPath()) && (oh.getHomeType().equals("crs") || oh.getHomeType().equals("siha"))) 
            {
                hostList.addAll(configGraph.getTargets(Host.class));
                break;
            }
        }

        if(hostList.isEmpty())
        {
            List<RACDatabase> dbList = configGraph.getTargets(RACDatabase.class);
            for(RACDatabase rm:dbList)
            {
                String dbNaame = rm.getDatabaseName();
                logger.fine("oh: "+rm.getOracleHome());
                if(DBPatchingHelper.compareFilePath(requestedHome, rm.getOracleHome()))
                {
                    // This lookup only logs the nodes reported by the cluster API; its failures
                    // are logged and never change the list.
                    try {
                        DatabaseFactory fact = DatabaseFactory.getInstance();
                        try {
                            Database sdb= fact.getDatabase(dbNaame);
                            logger.fine("hostlist as per srvctl  API is:" +sdb.nodes());
                        }catch(Exception e){
                            logger.info("exception in sdb");
                        }
                    }catch(Exception e){
                        logger.info("exception in gettingg db fact");
                    }

                    List<RACDBInstance> racDBInstances = rm.getDbInstances();
                    for(RACDBInstance racDBInstance:racDBInstances)
                    {
                        Host host = racDBInstance.getHost();
                        hostList.add(host);
                    }
                        try {
                            DatabaseFactory fact = DatabaseFactory.getInstance();
                            try {
                            Database sdb = fact.getDatabase(dbNaame);
                            // A single instance host on a database that is not admin-managed
                            // widens the list to every graph host. Example: a policy-managed
                            // database with one instance on n1 gives all graph hosts. If
                            // isAdminManagedDB throws, the catch keeps the instance host list.
                            if(hostList.size()==1 && !isAdminManagedDB(sdb))
                            {
                                // removeAll with the list itself empties it before the graph hosts
                                // are added.
                                hostList.removeAll(hostList);
                                hostList.addAll(configGraph.getTargets(Host.class));
                            }
                            }catch(Exception e){
                                logger.info("Exception in sdb");
                        }
                    }catch(Exception e){
                        logger.info("Exception in gettingg db fact");
                        }
                        // Only the first RAC database whose home matches is used.
                        break;
                }
            }
        }

        if(hostList.isEmpty())
        {
            List<SIDatabase> singleInstancesDB = configGraph.getTargets(SIDatabase.class);
            for(SIDatabase si:singleInstancesDB)
            {
                logger.fine("oh: "+si.getOracleHome());
                if(DBPatchingHelper.compareFilePath(requestedHome, si.getOracleHome()))
                {
                    hostList.add(si.getHost());
                    break;
                }
            }
        }

        if(hostList.isEmpty())
        {
            //GI + GIMR
            try{
                String gimrHome = DBPatchingHelper.getGIMRHomePath();
                if(null != gimrHome && gimrHome.length()>0){
                    logger.fine("gimrHome: "+gimrHome);
                    hostList.addAll(configGraph.getTargets(Host.class));
                }
            }catch(Exception e){
                // A failing GIMR lookup returns null instead of an empty list, so callers must
                // check for null.
                return null;
            }
        }
        logger.fine("Host list size: "+hostList.size()); 
        return hostList;
    }

    /**
     * Throws if a clone home of the stored session is among the requested homes and already exists.
     */
    public static boolean isClonePathExists(List<String> requestedHomeList, OOPSessionCookie cookie)
            throws OPatchAutoException {
        // Only the first entry of the cookie's session info collection is examined; an empty
        // collection makes next() throw NoSuchElementException.
        @SuppressWarnings("rawtypes")
        Map.Entry entry = (Map.Entry) cookie.getOOPSessionInfoList().iterator().next();
        OOPSessionInfo oopSessionInfo = (OOPSessionInfo) entry.getValue();
        List<OOPHomeInfo> homeInfoList = oopSessionInfo.getHomeInfoList();
        for (OOPHomeInfo oopHomeInfo : homeInfoList) {
            // List.contains uses equals, so the path form from FileUtils.getFile must match a
            // requested string exactly. The clone home must also exist on disk before error 72124
            // is raised with the lowercase operation name and the clone path. The method returns
            // true whenever it does not throw.
            if (requestedHomeList.contains(FileUtils.getFile(oopHomeInfo.getCloneHome()).getPath()) && (new File(oopHomeInfo.getCloneHome()).exists())) {
                throw new OPatchAutoException(Integer.toString(72124), new Object[] { cookie.getOperationType().name().toLowerCase(), oopHomeInfo.getCloneHome()});
            }
        }
        return true;
    }


  private static boolean  isAdminManagedDB(Database sdb) throws ServerGroupException {
      boolean isadminManaged = false;
      List<ServerGroup> serverGrp =  sdb.serverGroups();
      // Admin-managed means exactly one server group that is not a server pool; zero groups or
      // several groups give false.
      if(serverGrp.size()==1 && !serverGrp.get(0).isServerPool()){
          isadminManaged = true;
       }
      logger.fine("isAdminManaged: "+isadminManaged);
      return isadminManaged;
   }
}
