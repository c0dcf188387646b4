/*
 * Copies the out-of-place session info file from the OPatchAuto home into the Oracle homes on this
 * node. Once every node reports completion, it pushes the file to the same homes on the other
 * hosts. A separate path lets only the first node push the non-rolling topology file. Both paths
 * share an owner-to-homes map built from the patch planner's config graph. Local copies run as
 * shell commands under each home's owner, while remote copies become one Request per owner and
 * host, serialized and run through the owner's first home's perl RemoteHostExecutor.
 */
package com.oracle.glcm.patch.auto.db.product.oop;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie.OOPOperationType;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.OPeration.OPerationType;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;

public class OOPSessionCookieTransferHandler {

    static final Logger logger = Logger.getLogger(OOPSessionCookieTransferHandler.class.getName());

    /**
     * Local round: copies the session info file to the homes of this node and, for switch and
     * apply operations, the switchback session file as well.
     *
     * Remote round: once the session is completed on all nodes, pushes the file to the other nodes.
     *
     * @param cookie
     * @param credential
     * @throws OPatchAutoException
     */
    public void distribute(final OOPSessionCookie cookie, final Credential credential) throws OPatchAutoException {
        // The entry keys are host names, and they serve only as the target hosts for the remote
        // round.
        Set<Entry<String, OOPSessionInfo>> oopsEntries = cookie.getOOPSessionInfoList();
        // Built once so that the local and remote rounds walk the same owners and homes.
        Map<String, List<String>> ownerHomeMap = getHomeOwnerMap(cookie.getOperationType());
        // The local round reads the handler singleton's own session info rather than the cookie's,
        // and it runs on every call.
        handleLocalTransfer(OOPSessionInfoHandler.getInstance().getOOPSessionInfo(), ownerHomeMap,
                cookie.getOperationType(), credential);
        // Runs after the local copies and does nothing until the session has completed on all
        // nodes.
        handleRemoteTranfer(oopsEntries, ownerHomeMap, cookie.getOperationType(), credential);

    }


    /**
     * Distribute only non-rolling topology information.
     * @param cookie
     * @param credential
     * @throws OPatchAutoException
     */
    public void distributeSystemInfo(OOPSessionCookie cookie, Credential credential) throws OPatchAutoException {
        OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
        // Switch operations and every node other than the first return without copying anything.
        if(cookie.getOperationType().equals(OOPSessionCookie.OOPOperationType.SWITCH)
                || !instance.isFirstNode(DBPatchingHelper.getLocalHost())){
            return;
        }
        Map<String, List<String>> ownerHomeMap = getHomeOwnerMap(cookie.getOperationType());

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        //copy file to all nodes.
        List<Host> hostList = configGraph.getTargets(Host.class);
        // Every Host in the graph is visited, including this one; pushNonrollingFile skips the
        // local host itself.
        for (Host host : hostList) {
            pushNonrollingFile(ownerHomeMap, credential, host.getHostName());
        }
    }


    private void handleLocalTransfer(final OOPSessionInfo oopSessionInfo,
            final Map<String, List<String>> ownerHomeMap, final OOPOperationType oopOperationType,
            final Credential credential) throws OPatchAutoException {
        // The map keys are home owners, so each copy below runs as the user who owns that home.
        Iterator<String> ownerItr = ownerHomeMap.keySet().iterator();
        String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
        // The $HOST_NAME placeholder gets the OPatchAuto host name with its domain removed, so the
        // source is this node's own session file.
        sessionInfoFile = sessionInfoFile.replace("$HOST_NAME",
                DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
        String src = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
        logger.info("Copying file : " + src + " to other homes.");
        while (ownerItr.hasNext()) {
            String owner = ownerItr.next();
            List<String> homes = ownerHomeMap.get(owner);
            for (String home : homes) {
                logger.info("Data transfer for home : " + home);
                // The OPatchAuto home already holds the source file, so no copy is made into it,
                // though the switchback step below still applies to it.
                if (!DBPatchingHelper.compareFilePath(home, OPatchAutoHelper.getOPatchAutoHome())) {
                    copySessionInfo(src, owner, home, credential);
                }
                // A home with no clone path registered is taken to be a clone home, and only such
                // homes receive the switchback file.
                boolean isCloneHome = OOPSessionInfoHandler.getInstance().getCloneHomePath(home) == null;
                if (isCloneHome) {
                    //Copy switchback file only in this case.
                    //this is to support switch back functionality
                    copySwitchbackSessionFile(oopOperationType, src, owner, home, credential);
                }
            }

        }
    }


    private void copySessionInfo(final String src, final String owner,
            final String home, final Credential credential) throws OPatchAutoException {
        // A home without oraInst.loc is skipped silently: no directory, no copy and no error.
        File oraInstLocFile = new File(home, "oraInst.loc");
        if (oraInstLocFile.exists()) {
            //Prepare for actual destination
            StringBuffer buff = new StringBuffer(home);
            buff.append(File.separator);
            buff.append(".opatchauto_storage");
            buff.append(File.separator);
            // The parent storage directory is created first, then the host-specific directory
            // below it, both with mode 750, giving home/.opatchauto_storage/<short host> as the
            // copy target.
            DBPatchingHelper.createPatchDirectory(home, buff.toString(), credential, "750");
            buff.append(DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
            DBPatchingHelper.createPatchDirectory(home, buff.toString(), credential, "750");
            // The copy goes into that directory and overwrites an earlier copy; it runs as the
            // owner, and ownership of the directory is then reset for the home.
            String cmd = "cp -rf " + src + " " + buff.toString();
            logger.info("Copying session info . Command : " + cmd);
            GISystemCall.process(cmd, owner, credential);
            logger.info("Changing file owner for folder : " + buff.toString());
            DBPatchingHelper.changeOwner(home, credential, new File(buff.toString()));
        }
    }


    private void copySwitchbackSessionFile(final OOPOperationType oopOperationType, final String src, final String owner,
            final String cloneHomePath, final Credential credential) throws OPatchAutoException {
        // For any operation type other than switch or apply, nothing is copied.
        if (oopOperationType.equals(OOPOperationType.SWITCH) || oopOperationType.equals(OOPOperationType.APPLY)) {
            //Switch back file
            String sbSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
            sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME",
                    DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
            // The switchback file path is appended directly to the home path, so any separator
            // comes from the constant.
            String switchbackFileHomePath = cloneHomePath + sbSessionInfoFile;
            String cmd = "cp -rf " + src + " " + switchbackFileHomePath;
            logger.info("Copying switchback session info . Command : " + cmd);
            GISystemCall.process(cmd, owner, credential);
            logger.info("Changing file owner for folder : " + switchbackFileHomePath);
            File switchbackFile = new File(switchbackFileHomePath);
            // The cp result is not checked here; whether the file exists is what decides if
            // ownership is changed.
            if (switchbackFile.exists()) {
                DBPatchingHelper.changeOwner(cloneHomePath, credential, switchbackFile);
            }
        }
    }


    /**
     * copies to only roling session info file.
     * @param oopsEntries
     * @param ownerHomeMap
     * @param oopOperationType
     * @param credential
     * @throws OPatchAutoException
     */
    private void handleRemoteTranfer(final Set<Entry<String, OOPSessionInfo>> oopsEntries,
            final Map<String, List<String>> ownerHomeMap,
            final OOPOperationType oopOperationType, final Credential credential)
            throws OPatchAutoException {
        OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
        // The check is repeated on each call, so the push happens on the first call made after
        // every node has finished.
        if (instance.isSessionCompletedOnAllNode()) {
            //Copy to all nodes
            for (Entry<String, OOPSessionInfo> entry : oopsEntries) {
                // The host name from the cookie is used as-is in the Request and in the request
                // and response file names.
                String host = entry.getKey();
                pushSessionInfo(ownerHomeMap, oopOperationType, credential, host);
            }
        }
    }


    private void pushSessionInfo(final Map<String, List<String>> ownerHomeMap,
            final OOPOperationType oopOperationType, final Credential credential, final String host)
        throws OPatchAutoException {
        // The comparison is case-insensitive against the short local host name, so this node never
        // sends to itself.
        if (!host.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
            //since we are not copying to local host, no need to consider the home in the cookie.
            Request request = null;
            Iterator<String> ownerItr = ownerHomeMap.keySet().iterator();
            while (ownerItr.hasNext()) {
                //one request per owner
                request = new Request(host);
                String owner = ownerItr.next();
                List<String> homes = ownerHomeMap.get(owner);
                for (String home : homes) {
                    OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
                    String cloneHomePath = null;
                    // The clone path handed on is the home itself, and only for switch or apply on
                    // clone homes; a null value means no switchback transfer is added.
                    boolean isCloneHome = instance.getCloneHomePath(home) == null;
                    if ((oopOperationType.equals(OOPOperationType.SWITCH)
                        || oopOperationType.equals(OOPOperationType.APPLY)) && isCloneHome) {
                        cloneHomePath = home;
                    }
                    fillCopyOperation(home, request, cloneHomePath);
                }
                // Runs once per owner, after all of that owner's homes have been added to the
                // request.
                executeRequest(credential, host, request, owner, homes);
            }
        }
    }


    private void pushNonrollingFile(final Map<String, List<String>> ownerHomeMap,
            final Credential credential, final String host) throws OPatchAutoException {
        if (!host.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
            //since we are not copying to local host, no need to consider the home in the cookie.
            Request request = null;
            Iterator<String> ownerItr = ownerHomeMap.keySet().iterator();
            while (ownerItr.hasNext()) {
                //one request per owner
                request = new Request(host);
                String owner = ownerItr.next();
                List<String> homes = ownerHomeMap.get(owner);
                for (String home : homes) {
                    OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
                    // This is the reverse of the switchback rule: the topology file goes only to
                    // homes that have a clone path registered.
                    boolean isCloneHome = instance.getCloneHomePath(home) == null;
                    if(!isCloneHome){
                        String srcPath = OOPSessionInfoHandler.getInstance().getOOPSessionInfo().getSystemInstanceFilePath();
                    // The source is this node's system instance file, and the destination is the
                    // topology path under the same home on the remote host.
                    TransferOPeration op = new TransferOPeration(home + DBCommonPatchingConstants.OOP_NONROLLING_TOPOLOGY_FILE_PATH, srcPath, OPeration.OPerationType.TRANSFER);
                        request.addOperation(op);
                    }
                }
                // A request is executed for each owner even when none of that owner's homes added
                // an operation.
                executeRequest(credential, host, request, owner, homes);
            }
        }
    }

    private void executeRequest(Credential credential, String host, Request request, String owner, List<String> homes) throws OPatchAutoException {
        //Now execute the Remote Host Executor
        String objLoc = homes.get(0) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "request_" + host + ".ser";
        String responseObjLoc = homes.get(0) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "response_" + host
                + ".ser";

        // The request is written as the owner so the remote executor, also run as that owner, can
        // read it.
        OOPSessionInfoHelper.serializeFile(objLoc, request, owner, credential);
        // Only the returned OK flag is used, and it is just logged; the response file is never
        // read, and a failed run throws nothing here.
        GISystemCall.ExecReturn er = GISystemCall.process(getRemoteCommand(homes.get(0), objLoc, responseObjLoc), owner,
                credential);

        logger.info("Execution result for cookie distribution: " + er.isOK());
        // Both object files are deleted whatever the outcome, so the next request for the same
        // host starts without stale files.
        new File(responseObjLoc).delete();
        new File(objLoc).delete();
    }


    /**
     * Maps each home owner to its homes and their clone home paths.
     * @param oopOperationType
     * @return
     */
    private Map<String, List<String>> getHomeOwnerMap(
            OOPSessionCookie.OOPOperationType oopOperationType) {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<OracleHome> ohList = configGraph.getTargets(OracleHome.class);
        Map<String, List<String>> homeOwnerMap = new HashMap<String, List<String>>();
        String version = PatchPlanner.getInstance().getPrimaryPatchVersion();
        for (OracleHome oh : ohList) {

            // Homes that the primary patch version check excludes get neither local nor remote
            // copies.
            if (!DBPatchingUtil.canIncludeTargetByVersion(configGraph, oh, version)) {
                continue;
            }
            String homeOwner = oh.getOwner();
            // Paths are normalized through FileUtils.getFile before the duplicate check, so a home
            // listed twice for one owner is added only once.
            if (homeOwnerMap.containsKey(homeOwner)) {
                String value = FileUtils.getFile(oh.getPath()).getPath();
                if (!homeOwnerMap.get(homeOwner).contains(value)) {
                    homeOwnerMap.get(homeOwner).add(value);
                    // Each clone path goes right after its home, so an owner's list runs home,
                    // clone, home, clone.
                    homeOwnerMap.get(homeOwner).add(
                            OOPSessionInfoHandler.getInstance().getCloneHomePath(oh.getPath()));
                }
            } else {
                // The first home of a new owner starts its list, and this path is what
                // executeRequest later uses as homes.get(0).
                List<String> homeList = new ArrayList<String>();
                homeList.add(FileUtils.getFile(oh.getPath()).getPath());
                homeList.add(OOPSessionInfoHandler.getInstance().getCloneHomePath(oh.getPath()));
                homeOwnerMap.put(homeOwner, homeList);
            }
        }
        return homeOwnerMap;
    }

    private void fillCopyOperation(String location, Request request, String cloneHomePath) {
        String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
        // The same file name is resolved twice: the source uses this node's short host name, and
        // the destination below uses the target host's name.
        String localsessionInfoFile = sessionInfoFile.replace("$HOST_NAME",
                DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
        String remotesessionInfoFile = sessionInfoFile.replace("$HOST_NAME", request.getHost());
        String localCookie = location + localsessionInfoFile;
        String remoteCookie = location + remotesessionInfoFile;
        // The constructor takes the destination first and the source second, as the log line below
        // shows.
        TransferOPeration op = new TransferOPeration(remoteCookie, localCookie, OPerationType.TRANSFER);
        request.addOperation(op);
        logger.info("Transfer is triggered from source: "+localCookie+" to destination: "+remoteCookie+" on "+request.getHost());
        // The switchback transfer also reads the local session file, but it is named with the
        // target host and written under the clone home.
        if (cloneHomePath != null) {
            String sbSessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;
            sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME", request.getHost());
            String remoteSwitchbackCookie = cloneHomePath + sbSessionInfoFile;
            op = new TransferOPeration(remoteSwitchbackCookie, localCookie, OPerationType.TRANSFER);
            request.addOperation(op);
            logger.info("Transfer is triggered from source: "+localCookie+" to destination: "+remoteSwitchbackCookie+" on "+request.getHost());
        }
    }


    private static String getRemoteCommand(final String homePath, final String objLoc, final String responseLoc) {
        //Get the perl bin information from the home path
        StringBuilder perlPath = new StringBuilder();
        // The perl path is home + separator + PERL_PATH, and the script path is appended straight
        // after it, so any space or separator between them comes from the constants.
        perlPath.append(homePath).append(File.separator).append(ProductDriverConstants.PERL_PATH);

        StringBuilder remoteCommand = new StringBuilder();
        remoteCommand.append(perlPath);
        remoteCommand.append(homePath);
        remoteCommand.append(ProductDriverConstants.OPATCHAUTO_BIN);
        remoteCommand.append("RemoteHostExecutor.pl ");
        // The executor receives the request and response object paths plus the handler class name
        // as its arguments.
        remoteCommand.append(" -OBJECTLOC=").append(objLoc);
        remoteCommand.append(" -RESPONSEOBJECTLOC=").append(responseLoc);
        remoteCommand
                .append(" -JVM_HANDLER=com.oracle.helper.remote.exec.RemoteRequestHandler ");
        logger.info("remote command: " + remoteCommand.toString());
        return remoteCommand.toString();
    }


}
