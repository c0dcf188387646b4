/*
 * Builds or merges an out-of-place patching session cookie through a subclass hook, then checks
 * that the unfinished session cookies found on every remote node use the same rolling or
 * non-rolling mode as the current run. Both entry points store the home list and credential in
 * fields, call validateAndMerge, and then call verifyPatchingMode, so the subclass sees those
 * fields already set. Remote cookies are collected per host: a serialized copy request is run
 * through a Perl remote executor as the home owner, the copied files are read back, and the
 * temporary files are deleted.
 */
package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.validators;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;

public abstract class CommonSessionCookieCreator {

    protected OOPSessionCookie cookie;
    protected List<String> requestedHomeList;
    protected Credential credential;
    /**
     * Subclass hook that must set or update the cookie field; it runs before the patching-mode
     * check, with requestedHomeList and credential already assigned.
     */
    protected abstract void validateAndMerge(boolean isRemotePatching) throws OPatchAutoException;

    /**
     * Keeps the caller's cookie in the field so validateAndMerge can merge into it; a mode
     * mismatch on any remote node surfaces as an exception after merging.
     */
    public void merge(OOPSessionCookie cookie, List<String> requestedHomeList,
        Credential credential, boolean isRemotePatching, boolean nonrolling) throws OPatchAutoException {
        this.cookie = cookie;
        this.requestedHomeList = requestedHomeList;
        this.credential = credential;

        validateAndMerge(isRemotePatching);
        verifyPatchingMode(nonrolling);
    }

    /**
     * Returns whatever validateAndMerge left in the cookie field, since this method never assigns
     * it itself.
     */
    public OOPSessionCookie create(List<String> requestedHomeList, Credential credential,
                                   boolean isRemotePatching, boolean nonrolling)
                                   throws OPatchAutoException {
        this.requestedHomeList = requestedHomeList;
        this.credential = credential;

        validateAndMerge(isRemotePatching);
        verifyPatchingMode(nonrolling);

        return cookie;
    }

    static final Logger logger = Logger.getLogger(CommonSessionCookieCreator.class.getName());

    /**
    * Gets remote command.
    *
    * @param homePath     the home path.
    * @param objLoc       the object location
    * @param responseLoc  the response location.
    * @return the remote command.
    */
    private static String getRemoteCommand(String homePath, String objLoc, String responseLoc) {

        // The command is the home's Perl interpreter followed by RemoteHostExecutor.pl under the
        // home's OPatchAuto bin path, with the request and response object locations and the Java
        // handler class as arguments.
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

        logger.info("remote command: " + remoteCommand.toString());

        return remoteCommand.toString();
    }

    /**
     * Keeps only the local host's entry: both sides are compared without domain and ignoring case,
     * so for local "node1.example.com" an entry keyed "NODE1" stays and "node2" is removed, using
     * the domain-stripped key.
     */
    protected void cleanSessionData(OOPSessionCookie cookie) {
        Set<Map.Entry<String, OOPSessionInfo>> oopSessionInfoEntrySet = cookie.getOOPSessionInfoList();
        String host = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());
        for (Map.Entry<String, OOPSessionInfo> entry : oopSessionInfoEntrySet) {
            String key = DBPatchingHelper.getHostNameWithoutDomain(entry.getKey());
            if (!(host.equalsIgnoreCase(key))) {
                cookie.removeSessionInfo(key);
            }
        }
    }

    /**
     * Returns, for each remote host, the cookies that are not yet completed; hosts with no such
     * cookie get no map entry. Any host whose remote call fails aborts the whole scan with error
     * 72158.
     */
    protected Map<String, List<OOPSessionCookie>> getRemoteNodeCookies(List<String> requestedHomeList) throws OPatchAutoException {

        Map<String, List<OOPSessionCookie>> remoteCookieMap = new ConcurrentHashMap<String, List<OOPSessionCookie>>();
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<Host> dbModelHostList = configGraph.getTargets(Host.class);
        for (Host host : dbModelHostList) {

            String hostName = host.getHostName();
            // Host names from the config graph are compared as given, while the local name has its
            // domain stripped first.
            if (hostName.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
                logger.info("Skipping the query from local host");
                continue;
            }

            List<OOPSessionCookie> remoteCookieList = new ArrayList<OOPSessionCookie>();
            logger.info("Creating request param for host: " + hostName);

            Request request = new Request(hostName);

            // Numbering gives each home its own local file, so the second home on host "n2" lands
            // in oopsessioninfo_n2_Home2.ser and copies never overwrite each other.
            int homeCount = 1;
            for (String home : requestedHomeList) {
                String tmpOOPSessionCookie = OPatchAutoHelper.getOPatchAutoHome() +
                        DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB +
                        "oopsessioninfo_" + hostName + "_Home" + homeCount + ".ser";

                homeCount++;                   
                String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
                // The remote cookie path is the home path followed by the session-info constant
                // with its $HOST_NAME placeholder replaced by this host.
                sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", hostName);

                String remoteOOPSessionCookie = home + sessionInfoFile;
                fillCopyOperation(remoteOOPSessionCookie, tmpOOPSessionCookie, request);
            }

            String objLoc = OPatchAutoHelper.getOPatchAutoHome() +
                    DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "request_" + hostName + ".ser";
            String responseObjLoc = OPatchAutoHelper.getOPatchAutoHome() +
                    DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "response_" + hostName + ".ser";

            // The request with all copy operations for this host is written to objLoc as the home
            // owner; the Perl executor reads it and writes its response to responseObjLoc.
            OOPSessionInfoHelper.serializeFile(objLoc, request, DBPatchingHelper.getHomeOwner(
                OPatchAutoHelper.getOPatchAutoHome()), credential);
            byte[] password = null;
            GISystemCall.ExecReturn er = GISystemCall.process(getRemoteCommand(OPatchAutoHelper.getOPatchAutoHome(), objLoc, responseObjLoc),
                DBPatchingHelper.getHomeOwner(OPatchAutoHelper.getOPatchAutoHome()), password);
            logger.info("Execution result: " + er.isOK());

            File responseFile = new File(responseObjLoc);
            // Both a successful exit and an existing response file are required before any copied
            // cookie is read.
            if (er.isOK() && responseFile.exists()) {
                for (OPeration op : request.getOperations()) {

                    // The cast holds because fillCopyOperation is the only place operations are
                    // added, and it adds only transfer operations.
                    TransferOPeration transferOp = (TransferOPeration) op;
                    logger.info("transferOp" + transferOp.getStatus().name());
                    logger.info("transferOp.getDest(): " + transferOp.getDest());

                    File tmpCookieFile = new File(transferOp.getDest());
                    logger.info("tmpCookieFile.exists(): " + tmpCookieFile.exists());
                    if (tmpCookieFile.exists()) {

                        OOPSessionCookie tmpCookie = OOPSessionInfoHandler.getInstance().getOOPSessionCookie(tmpCookieFile);
                        // The temporary copy is deleted once read; completed sessions are dropped
                        // because they cannot conflict with the current run.
                        tmpCookieFile.delete();
                        logger.info("tmpCookie.isSessionCompleted(): " + tmpCookie.isSessionCompleted());
                        if (!(tmpCookie.isSessionCompleted())) {
                            remoteCookieList.add(tmpCookie);
                        }
                    }
                }
            } else {
                // Error 72158 carries the host name; the request and response files for this host
                // are left in place on this path.
                throw new OPatchAutoException(Integer.toString(72158), new Object[] { hostName });
            }
            if (!remoteCookieList.isEmpty()) {
                remoteCookieMap.put(hostName, remoteCookieList);
            }
            
            // Cleanup runs only for hosts whose remote call succeeded.
            responseFile.delete();
            (new File(objLoc)).delete();
        }
        return remoteCookieMap;
    }

    /**
     * Queues a single copy from the remote cookie path to the local temporary path on the given
     * request.
     */
    private void fillCopyOperation(String remoteOOPSessionCookie, String tmpOOPSessionCookie,
                                                   Request request) {

        TransferOPeration op = new TransferOPeration(remoteOOPSessionCookie, tmpOOPSessionCookie,
                OPeration.OPerationType.COPY);
        logger.info("Copy is triggered from source: " + remoteOOPSessionCookie + " to destination: " + tmpOOPSessionCookie);

        request.addOperation(op);

    }

    /**
     * Throws error 72173 if any unfinished remote cookie's mode differs from isNonrolling. Every
     * cookie is still checked before throwing, so each mismatching host gets logged.
     */
    private void verifyPatchingMode(boolean isNonrolling)
        throws OPatchAutoException {

        boolean failed = false;
        String localhost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());

        logger.info("Verifying Patching modes on local node " + localhost +
            " and remote node cookies\n");

        Map<String, List<OOPSessionCookie>> remoteCookies = getRemoteNodeCookies(requestedHomeList);

        Set<String> remoteHostList = remoteCookies.keySet();
        logger.info("Verifying against " + remoteHostList.size() + " remote node cookies\n");
		
        for (String remoteHost : remoteHostList) {

            List<OOPSessionCookie> cookieList = remoteCookies.get(remoteHost);

            for (OOPSessionCookie remoteCookie : cookieList) {

                logger.info("Patching mode on host " + remoteHost + " is nonrolling : " +
                    remoteCookie.isNonRolling() + "\n");

                // Together with the next check this fails on any difference: local non-rolling
                // with a remote rolling cookie, or local rolling with a remote non-rolling one.
                if (isNonrolling && !(remoteCookie.isNonRolling())) {
                    failed = true;
                    logger.info("Patching mode on local node and remote node " + remoteHost +
                        "are different.");
                }

                if (!(isNonrolling) && remoteCookie.isNonRolling()) {
                    failed = true;
                    logger.info("Patching mode on local node and remote node " + remoteHost +
                        "are different.");
                }
            }
        }

        if (failed) {
            throw new OPatchAutoException(Integer.toString(72173), new Object[] { });
        }
    }
}
