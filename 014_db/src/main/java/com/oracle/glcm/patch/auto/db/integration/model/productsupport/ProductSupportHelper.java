/*
 * Sets up and tears down files for a database patching session across hosts, and checks the result
 * afterwards. Pushing and deleting files on remote hosts runs one SDBRemoteFileHandler thread per
 * host or connection; every thread is joined, and then failures are read from a result map keyed
 * by Host. prepareSessionInfoFiles writes the root session-info file under the config directory,
 * and handleRootSessionInfoFile later appends to that same path or deletes it. verifyPatching
 * checks a summary XML in /tmp against the topology's homes. The CRS session state file methods
 * share getCrsInitFilePath and read the CRS home from the SessionData singleton.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyBuilder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.PseudoSDBTopoBuilder;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.utils.SDBRemoteFileHandler;
import com.oracle.glcm.patch.auto.db.utils.helper.SDBRemoteFileHandlerHelper;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A helper class to get the mandatory config files for SDB
 * </p>
 * 
 *
 */
public class ProductSupportHelper {

    /**
     * Shared by all methods for warnings and throwing records; where exception messages are logged
     * they first go through replacePwdFrmCmd.
     */
    private static final Logger _log = Logger.getLogger(ProductSupportHelper.class.getName());

    /**
     * 
     * Prepare local and remote files
     * 
     * @param options
     * @param credentialManager
     * @param _topologyBuilder
     * @param command
     * @throws OPatchAutoException 
     */
    protected void prepareLocalAndRemoteFiles(final OPatchAutoOptions options,
            final CredentialManager credentialManager, final TopologyBuilder _topologyBuilder,
            final OPatchAutoCommand command) throws OPatchAutoException {

        // Any failure here ends in the single catch below: handler creation, thread start, or a
        // host result that carries an exception. The caller always receives it as an
        // OPatchAutoException with published message 72099.
        try {

            // Holds the handler from the last loop pass; it stays null when the topology has no
            // hosts, and then the result check is skipped.
            SDBRemoteFileHandler remoteFileHandler = null;

            final List<Thread> threads = new LinkedList<Thread>();

            // Each host gets its own handler and thread, so hosts are prepared concurrently.
            for (final Host host : _topologyBuilder.getTopology().getHosts()) {

                remoteFileHandler =
                    new SDBRemoteFileHandler(host, credentialManager, options, command);

                final Thread thread = new Thread(remoteFileHandler);
                threads.add(thread);
                thread.start();
            }

            // Wait for the threads to finish.
            for (final Thread thread : threads) {
                try {
                    // Results are read only after every thread has been joined; an interrupt is
                    // ignored and the loop moves on to the next thread.
                    thread.join();
                }
                catch (final InterruptedException e) {
                }
            }

            if (remoteFileHandler != null) {

                // The map is keyed by Host; a host with no entry, or with a result that has no
                // exception, counts as successful.
                final Map<Host, PatchActionResult> results = remoteFileHandler.getResults();
                if (results != null) {
                    for (final Host host : _topologyBuilder.getTopology().getHosts()) {
                        final PatchActionResult result = results.get(host);
                        if (result != null && result.hasException()) {
                            // The first failing host, in topology iteration order, aborts the
                            // method; the wrapper is caught below and rethrown as
                            // OPatchAutoException.
                            throw new PatchActionException(result.getException());
                        }
                    }
                }
            }

        }
        catch (final Exception ex) {
            // The same masked message is both logged and placed in the published message.
            _log.throwing("Detailed Exception while preparing Local And Remote files : ",
                PatchActionUtil.replacePwdFrmCmd(ex.getMessage()), ex);
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                Integer.toString(72099),
                new Object[] {PatchActionUtil.replacePwdFrmCmd(ex.getMessage())}), new Object[0]);
        }

    }

    /**
     * 
     * To change owner and permission of log folder on setup
     * 
     */
    public static void changeLogFolderPermission() {

        String user;

        try {
            // Does nothing unless running as root. Ownership goes to the owner of the OPatchAuto
            // DB script and that user's current group; for a script owned by user u in group g,
            // each call runs " chown -R u:g <base>/cfgtoollogs/<folder>".
            if ("root".equalsIgnoreCase(System.getProperty("user.name"))) {

                user =
                    OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome()
                        + DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
                final String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);
                // A null password is passed to every root system call below.
                final byte[] pwd = null;

                // cfgtoollogs sits directly under the directory returned by detectOraBaseHome.
                final String cfgtoollogs = HelperUtility.detectOraBaseHome() + File.separator + "cfgtoollogs";

                // The three folders are changed in order: opatchauto, opatchautodb, oplan. An
                // exception from one call skips the rest, because the catch is outside all three.
                GISystemCall.process(" chown" + " -R " + user + ":" + group + " " + cfgtoollogs + File.separator
                    + "opatchauto", "root", pwd);

                GISystemCall.process(" chown" + " -R " + user + ":" + group + " " + cfgtoollogs + File.separator
                    + "opatchautodb", "root", pwd);

                GISystemCall.process(" chown" + " -R " + user + ":" + group + " " + cfgtoollogs + File.separator
                    + "oplan", "root", pwd);
            }
        }
        catch (final OPatchAutoException e) {
            // A failure is only logged; the caller carries on.
            _log.warning("Unable to chown opatchauto,oplan logs folder \n" + e);
        }
    }

    /**
     * 
     * Copying Patching Summary File to destination location
     * 
     */

    public static void changeSummaryFileDest() {
        File summaryFile;
        String ohOwner;
        String destLoc = "";
        // Only the shard summary at this fixed path is handled; if it is absent, nothing is
        // copied.
        summaryFile = new File("/tmp/shardpatchingsummary.xml");
        try {
            if (summaryFile.exists()) {

                // The existence check below appends the file name straight onto destLoc, so the
                // copy is looked for at destLoc followed by "shardpatchingsummary.xml".
                destLoc =
                    OPatchAutoHelper.getOPatchAutoHome()
                        + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
                final File file =
                    new File(OPatchAutoHelper.getOPatchAutoHome(),
                        DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT);
                // The copy is made for the owner of the OPatchAuto DB script file.
                ohOwner = OUIDriver.checkFileOwner(file);
                DBPatchingUtil.copyFileToDestLoc(summaryFile, destLoc, ohOwner, null, true);
                if (new File(destLoc + "shardpatchingsummary.xml").exists()) {
                    // Permissions become 775 only when the copied file is found at the expected
                    // path.
                    IOUtils.chmodTo775(new File(destLoc + "shardpatchingsummary.xml"), null);
                }
            }
        }
        catch (final OPatchAutoException e) {
            // destLoc is still "" in this message if the failure came before it was assigned.
            _log.warning("Unable to copy file " + summaryFile + " to destination " + destLoc);
        }
    }

    /**
     * 
     * This API verifies if all targetnames in topology objects which has to be patched, is present in
     * patching summary xml
     * 
     * @param _topologyBuilder
     * @param _summaryCreator
     * @param isSdb
     * @param isOgg
     */
    public static void verifyPatching(TopologyBuilder _topologyBuilder,
        DBPatchingSummaryCreator _summaryCreator, boolean isSdb, boolean isOgg) {

        // With no builder or no topology there is nothing to check, so it returns without
        // reporting.
        if (_topologyBuilder == null || _topologyBuilder.getTopology() == null)
            return;

        final Set<Home> targethomes = _topologyBuilder.getTopology().getHomes();
        boolean isPresent = false;
        ArrayList<String> failedHomeList = new ArrayList<String>();
        DocumentBuilder db = null;
        NodeList nodeList = null;
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // The summary file lives in /tmp, so external entities must not be resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            File file = null;
            // SDB sessions read sdbpatchingsummary.xml; all other sessions read
            // shardpatchingsummary.xml.
            if (isSdb) {

                file = new File("/tmp/sdbpatchingsummary.xml");

            }
            else {
                file = new File("/tmp/shardpatchingsummary.xml");
            }
            // File.length is 0 for a missing or empty file; in that case every target home is
            // treated as failed in the else branch.
            if (file.length() > 0) {
                final Document doc = db.parse(file);
                doc.getDocumentElement().normalize();
                nodeList = doc.getElementsByTagName("summary-details");

                // A parsed file with no summary-details elements flags no home at all, because the
                // per-home loop is skipped.
                if (nodeList != null && nodeList.getLength() > 0) {
                    for (final Home home : targethomes) {
                        // Every Home in the topology is cast to DBHomeImpl; a ClassCastException
                        // would land in the catch and end verification with only a log entry.
                        final DBHomeImpl homeImpl = (DBHomeImpl) home;
                        isPresent = false;
                        for (int j = 0; j < nodeList.getLength(); j++) {
                            final Element el = (Element) nodeList.item(j);
                            // A home counts as present if any element's text contains "name : "
                            // plus its target name; for target db1, text containing "name : db1"
                            // matches.
                            if (el.getTextContent().contains("name : " + homeImpl.getTargetName())) {
                                isPresent = true;
                            }
                        }
                        if (!isPresent) {
                            // The failure text depends on the session kind; see
                            // populateFailedHomeList.
                            populateFailedHomeList(isSdb, isOgg, failedHomeList, homeImpl);
                        }
                    }
                }
            }
            else {

                for (final Home home : targethomes) {
                    final DBHomeImpl homeImpl = (DBHomeImpl) home;
                    populateFailedHomeList(isSdb, isOgg, failedHomeList, homeImpl);
                }
            }

            // The collected list is reported only for SDB sessions and only when it is non-empty.
            if (failedHomeList != null && failedHomeList.size() > 0 && isSdb) {
                Reporting.report(OPatchAutoHelper
                    .getLocalizedString("ProductSupport.database.failedlist.message",
                        new Object[] {failedHomeList}));
            }
        }
        catch (final Exception e) {
            // Parse and other errors are only logged, so patching outcome is never changed by this
            // check.
            _log.throwing("Error: Unable to verify patching status : ", e.getMessage(), e);

        }

    }

    /**
     * This API generates list of homes that failed to patch and report at the end of session
     * 
     * @param isSdb
     * @param isOgg
     * @param homeList
     * @param homeImpl
     */
    private static void populateFailedHomeList(boolean isSdb, boolean isOgg,
        ArrayList<String> homeList, DBHomeImpl homeImpl) {
        // For SDB with OGG, the shard group is used before the shard space; for target db1 with
        // group g1 the entry is "db1 in shard group g1". If both are empty, the home is not added.
        if (isSdb) {
            if (isOgg) {
                if (!StringUtil.isNullOrEmpty(homeImpl.getShardGroupName())) {
                    homeList.add(homeImpl.getTargetName() + " in shard group "
                        + homeImpl.getShardGroupName());
                }
                else if (!StringUtil.isNullOrEmpty(homeImpl.getShardSpaceName())) {
                    homeList.add(homeImpl.getTargetName() + " in shard space "
                        + homeImpl.getShardSpaceName());
                }
            }
            else {
                // Home from DG session hence adding drset number
                homeList.add(homeImpl.getTargetName() + " with DR-set number "
                    + homeImpl.getDrsetNumber());
            }
        }
        else {
            // Non-SDB sessions record just the target name.
            homeList.add(homeImpl.getTargetName());
        }
    }

    /**
     * This API creates session info file on all nodes
     * 
     * @param sysInst
     * @param options
     * @throws OPatchAutoException
     */
    public void prepareSessionInfoFiles(final SystemInstance sysInst,
        final OPatchAutoOptions options) throws OPatchAutoException {

        final CredentialManager credentialManager = new CredentialManager();
        char[] pwd = null;
        // The wallet option must be present; its value is used as the wallet file, with a null
        // password.
        final OPatchAutoOption walletOption = options.getOption("wallet");
        credentialManager.setWallet(new File(walletOption.getValue()), pwd);

        final String localHomePath = OPatchAutoHelper.getOPatchAutoHome();
        final String rootSessionInfoLocation =
            SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
                + "rootSessionInfoFile.txt";
        final File rootSessionInfoFile = new File(rootSessionInfoLocation);
        final String currentHostName = OPatchAutoHelper.getOPatchAutoHost();

        try {

            // The file gets three entries in order: the session option value, this host's name,
            // and the OPatchAuto home path. Only the first write uses false flags.
            DBPatchingUtil.writeContent(rootSessionInfoFile,
                options.getOption("session").getValue(), false, false);

            DBPatchingUtil.writeContent(rootSessionInfoFile, currentHostName, true, true);

            DBPatchingUtil.writeContent(rootSessionInfoFile, localHomePath, true, true);
        }
        catch (final IOException e1) {
            // A local write failure stops the method before any remote copy starts.
            throw new OPatchAutoException(e1);
        }
        _log.info("Local SessionInfo Location : " + rootSessionInfoLocation + " exists: "
            + (new File(rootSessionInfoLocation)).exists());

        final List<Thread> threads = new LinkedList<Thread>();

        SDBRemoteFileHandler remoteFileHandler = null;

        PseudoSDBTopoBuilder pseudoSDBTopoBuilder = new PseudoSDBTopoBuilder();

        // Hosts come from a pseudo topology built from the options and this credential manager,
        // not from a TopologyBuilder.
        Topology tempTopology = pseudoSDBTopoBuilder.createPseudoTopology(options, credentialManager);
        for (final Host host : tempTopology.getHosts()) {

            // In this mode each handler is given the root session-info file to place on its host.
            remoteFileHandler =
                new SDBRemoteFileHandler(host, credentialManager, true, rootSessionInfoFile);

            final Thread thread = new Thread(remoteFileHandler);
            threads.add(thread);
            thread.start();
        }

        // Wait for the threads to finish.
        for (final Thread thread : threads) {
            try {
                // Every thread is joined before results are read; interrupts are ignored.
                thread.join();
            }
            catch (final InterruptedException e) {
            }
        }

        if (remoteFileHandler != null) {
            final Map<Host, PatchActionResult> results = remoteFileHandler.getResults();
            if (results != null) {
                for (final Host host : tempTopology.getHosts()) {
                    final PatchActionResult result = results.get(host);
                    // The first host in iteration order that carries an exception is logged with
                    // its message masked, then reported as published message 72099.
                    if (result != null && result.hasException()) {
                        _log.throwing("Detailed Exception while preparing session info files : ",
                            PatchActionUtil.replacePwdFrmCmd(result.getException().getMessage()),
                            result.getException());
                        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                            Integer.toString(72099),
                            new Object[] {PatchActionUtil.replacePwdFrmCmd(result.getException().getMessage())}),
                            new Object[0]);
                    }
                }
            }
        }
        // The local file is removed at JVM exit, and only if no exception was thrown above.
        rootSessionInfoFile.deleteOnExit();
    }

    /**
     * Starts one deletion thread per non-null connection handler registered in
     * SDBRemoteFileHandlerHelper and joins them all. Handler results are not read here, so a
     * failed deletion does not reach the caller.
     */
    public void deleteRemoteFiles() {

        SDBRemoteFileHandlerHelper sdbRemoteFileHandlerHelper = new SDBRemoteFileHandlerHelper();

        final Map<RemoteConnectionHandler, Map<String, String>> filesTobeDeleted =
            sdbRemoteFileHandlerHelper.getFilesToBeDeleted();

        final List<Thread> threads = new ArrayList<Thread>();

        // A null map means there is nothing to delete and no thread is started.
        if (null != filesTobeDeleted) {

            for (RemoteConnectionHandler handler : filesTobeDeleted.keySet()) {
                if (null != handler) {
                    // The file map for each handler is looked up again through getFilesToBeDeleted
                    // rather than taken from the local variable.
                    final SDBRemoteFileHandler remoteFileHandler =
                        new SDBRemoteFileHandler(handler, sdbRemoteFileHandlerHelper
                            .getFilesToBeDeleted().get(handler), true);

                    final Thread thread = new Thread(remoteFileHandler);
                    threads.add(thread);
                    thread.start();
                }
            }

            for (Thread thread : threads) {
                try {
                    thread.join();
                }
                catch (final InterruptedException e) {
                }

            }

        }

    }

    /**
     * Acts only when the root session-info file exists. With a parent id it may append a line
     * linking the parent to this session; without one it deletes the file.
     */
    public void handleRootSessionInfoFile(final OPatchAutoOptions options)
        throws OPatchAutoException {
        
        final File rootSessionFile =
            new File(SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
                + "rootSessionInfoFile.txt");

        final OPatchAutoOption parentId =
            options.getOption(DBProductParameterConstants.PARENTID.getValue());
        final OPatchAutoOption sessionId = options.getOption("session");
        final OPatchAutoOption analyzeOption = options.getOption("analyze");
        final OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
        final OPatchAutoOption dgOption  = options.getOption(DBProductParameterConstants.DG.getValue());
        final OPatchAutoOption shdGrpOption = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue());
        final OPatchAutoOption shdSpcOption = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue());
        
        boolean isDGOGGSession = false;
        
        // getValue is called on these three options directly, so they must exist; a non-empty DG,
        // shard group or shard space marks a DG/OGG session.
        if(!StringUtil.isNullOrEmpty(dgOption.getValue()) || !StringUtil.isNullOrEmpty(shdGrpOption.getValue()) || !StringUtil.isNullOrEmpty(shdSpcOption.getValue())){
            isDGOGGSession = true;
        }
        
        if (rootSessionFile.exists()) {
            if (parentId != null && parentId.getValue() != null) {
                // Because && binds before ||, a line is written when either analyze is on in a
                // DG/OGG session, or analyze is off and deploy-only is on. An analyze run outside
                // DG/OGG writes nothing.
                if(analyzeOption.isSwitchEnabled() && isDGOGGSession || !analyzeOption.isSwitchEnabled() && deployOnlyOption.isSwitchEnabled()) {
                    try {
                        String parentChildEntry = null;
                        // Deploy-only selects the DEPLOY prefix; otherwise ANALYZE is used.
                        if(deployOnlyOption.isSwitchEnabled()) {
                            parentChildEntry = "DEPLOY:" + parentId.getValue() + ":";
                        }
                        else{
                            parentChildEntry = "ANALYZE:" + parentId.getValue() + ":";
                        }
                        boolean isPresent = false;
                        BufferedReader br =
                            new BufferedReader(new FileReader(rootSessionFile.getAbsolutePath()));
                        String currentLine = null;
                        // Every line is scanned; a line starting with the computed entry, or any
                        // line starting with "DEPLOY:", sets isPresent.
                        while ((currentLine = br.readLine()) != null) {
                            if (currentLine.startsWith(parentChildEntry)
                                || currentLine.startsWith("DEPLOY:")) {
                                isPresent = true;
                            }
                        }
                        if (isPresent) {
                            // For example, in analyze mode with parent p1, session s2, and an
                            // existing line "ANALYZE:p1:s0", the entry switches and "DEPLOY:p1:s2"
                            // is appended.
                            parentChildEntry = "DEPLOY:" + parentId.getValue() + ":";
                        }
                        br.close();
                        DBPatchingUtil.writeContent(rootSessionFile, parentChildEntry
                            + sessionId.getValue(), true, true);
                    }
                    catch (final IOException e) {
                        // A read or write failure is reported as published message 72069, naming
                        // the local host and the OPatchAuto home.
                        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer
                            .toString(72069),
                            new Object[] {OPatchAutoHelper.getOPatchAutoHost(), OPatchAutoHelper
                                .getOPatchAutoHome()}), new Object[0]);
                    }
                }
            }
            else {
                // The result of delete is not checked.
                rootSessionFile.delete();
            }
        }
    }
    
    /**
     * Returns true only when a CRS home is set and a CRS type is known that is not
     * SOFTWARE_INSTALLATION_ONLY; a null type gives false.
     */
    public static boolean isGIValidationRequired() {
        final String crsHome = SessionData.getInstance().getCrsHome();
        if(StringUtil.isNullOrEmpty(crsHome)) {
            return false;
        }
        ClusterInformationLoader.CrsType crsType = SessionData.getInstance().getCrsType();
        if(crsType != null && !crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            return true;
        }
        return false;
    }
    

    
    public String getCrsInitFilePath(final String crsHome) {
        // The host name from OsysUtility goes through extractHostName before it is used as the
        // file-name suffix.
        final String hostname = OUIDriver.extractHostName(OsysUtility.getHostname());
        // Plain concatenation with no separator added: CRS home, then the constant, then the host,
        // such as "/u01/grid" + constant + "node1".
        final String filePath = crsHome+ProductDriverConstants.OPATCH_AUTO_CRS_SESSION_INIT+hostname;
        return filePath;
    }
    
    /**
     * Shares its path with deleteSessionInitFile through getCrsInitFilePath, so both use the same
     * CRS home and host name.
     */
    public void createSessionInitFile() {
        final String crsHome = SessionData.getInstance().getCrsHome();
        final String filePath = getCrsInitFilePath(crsHome);
        final File file = new File(filePath);
        final String currentUser = System.getProperty("user.name");
        try {
            // An existing file is kept as it is.
            if (!file.exists()) {
                file.createNewFile();
            }
            if (currentUser.equalsIgnoreCase("root")) {
                // Only a root run changes ownership, deriving it from the CRS home.
                DBPatchingHelper.changeOwner(crsHome, null, file);
            }

        }
        catch (Exception e) {
            // Any failure, including a null CRS home or user, is only logged.
            _log.warning("Unable to create the CRS session state file");
        }
    }
    
    public void deleteSessionInitFile(boolean isRemoteSession, String walletLoc, char[] walletPwd) {
        String crsHome = SessionData.getInstance().getCrsHome();
        final String filePath = getCrsInitFilePath(crsHome);
        // A local session treats the cluster as fully patched when remoteList has as many entries
        // as initiatedHosts; with 3 and 3 the files are deleted, and with 2 and 3 nothing happens.
        // A remote session always deletes its local file.
        final ArrayList<String> remoteList = SessionData.getInstance().getRemoteList();
        final String[] initiatedHosts = SessionData.getInstance().getInitiatedHosts();
        // Delete session init files from all nodes
        if (isRemoteSession || remoteList.size() == initiatedHosts.length) {
            String[] deletedNodes = null;
            _log.info("All nodes of the cluster have been patched. Session state file will now be deleted.");
            // The local state file is removed first, whether or not remote deletion follows.
            final File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Remote state files are deleted only from the initiating session and only if there
            // are initiated hosts. The CRS home is passed twice, together with the caller's wallet
            // location and password.
            if (!isRemoteSession && initiatedHosts.length > 0) {
                _log.info("Session state files will now be deleted from remote nodes.");
                deletedNodes =
                    DBPatchingHelper.deleteRemoteStateFiles(crsHome, initiatedHosts, crsHome,
                        walletLoc, walletPwd);
                // Logs the node list returned by deleteRemoteStateFiles.
                _log.info("State Files have been successfully deleted from these remote nodes"
                    + Arrays.toString(deletedNodes));
            }
        }
    }
   
}
