/*
 * Checks, before the grid home is patched, whether Clusterware state across the cluster lets this
 * session go ahead, and returns pass or fail entries in a MultipleValidationResult. validate
 * returns success early for local analyze sessions, software-only grid installs, a state that
 * SessionData already marks as validated, or targets with no crs or siha home. Otherwise it loads
 * the grid owner's credential from the wallet and asks the remote nodes whether a session was
 * already started there (isFirstNodeOfPatching). On a first node it compares the count of hosts
 * running CRS against limits set by rolling mode and by the composite RU version that
 * checkMinRUVersion reads. SessionData is shared state: it is read at construction and during
 * validation, and validate writes back the initiated hosts, the validated flag and the
 * remote-state-unknown flag.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class RemoteGIStatusValidation implements IValidator {
    Logger logger = Logger.getLogger(RemoteGIStatusValidation.class.getName());
    /**
     * Every exit path appends to and returns this same object, so results pile up if validate runs
     * more than once on one instance.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    /**
     * These three values are copied from SessionData when the validator is constructed, so
     * SessionData must already be filled by then; later changes to it are not seen by validate.
     */
    private final ArrayList<String> runningHosts = SessionData.getInstance().getRunningHosts();
    private final boolean isLocalCRSUp = SessionData.getInstance().isLocalCRSUp();
    /**
     * An empty list is taken below to mean a single-node cluster.
     */
    private final List<String> remoteNodes = SessionData.getInstance().getRemoteList();

     public RemoteGIStatusValidation() {
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {

        // Both flags are unboxed directly, so the params must hold non-null Booleans for these
        // keys.
        boolean remotePatching = (Boolean) params.get(ValidationParamKey.REMOTE_PATCHING.ordinal());
        boolean isAnalyzeMode = (Boolean) params.get(ValidationParamKey.ANALYZE_OPTION.ordinal());
        // only skip CRS validations for analysis if its local node analysis
        if (isAnalyzeMode && !remotePatching) {
            logger.info("This is a local node analyze session.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                    "CRS Validations will be skipped for local node analyze sessions."));
            return multipleValidationResult;
        }

        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);
        //Check if the home is software only
        if (ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            //Skip the crs-state validation
            logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                    "CRS Validations will be skipped for a software-only home."));
            return multipleValidationResult;
        }

        //Skip the CRS validations if they were already validated.
        if (SessionData.getInstance().isCrsStateValidated()) {
            logger.info("CRS Status has already been validated");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                    "CRS Status has already been validated"));
            return multipleValidationResult;
        }
        logger.info("Checking the CRS status and session state across the entire cluster");
        // Starts true and is cleared by each failing check; only if it is still true at the end is
        // SUCCESS added and the state marked validated.
        boolean validationSuccess=true;
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list is : " + hostModelList.size());
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        String crsHome = null;
        String crsOwner = null;
        boolean isSiha = false;
        String clonePath = null;
        // Find the CRS or SIHA home and its owner
        for (OracleHome oh : oracleHomes) {
            // The first home in list order that is crs or siha wins; a crs home leaves isSiha
            // false, and a siha home sets it true.
            if (oh.getHomeType().equals("crs")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                break;
            }
            if (oh.getHomeType().equals("siha")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                isSiha = true;
                break;
            }
        }
        logger.info("Is SIHA: " + isSiha);
        String localHost = "";
        // localHost is the first host that DBPatchingHelper does not report as remote; if every
        // host is remote it stays the empty string. It is used for the credential lookup and to
        // leave the local node out of the active-host list.
        for (Host host : hostModelList) {
            if (!DBPatchingHelper.isRemoteHost(host)) {
                localHost = host.getHostName();
                break;
            }
        }

        if (crsHome == null) {
            // No CRS home found
            SessionData.getInstance().setCrsStateValidated(true);
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                    "CRS Home not being patched in this session."));
            return multipleValidationResult;
        }
        boolean isNonRolling = false;
        // isNonRolling ends up true only when the NONROLLING_OPTION entry is true.
        if ((Boolean) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal())) {
            isNonRolling = (Boolean) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal());
        }
        boolean isOOPEnabled = false;
        // OOP_ENABLED may be absent; a null entry leaves the flag false.
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
            isOOPEnabled = (Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());
        }
        boolean firstNode = false;
        String wallet;
        wallet=(String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
        CredentialManager credManager = new CredentialManager();
        Credential credential =null;
        char[] pwd =null;
        // A failed lookup is caught and treated as a missing credential. That is fatal only for
        // remote patching; local runs go on and pass the null credential to the later calls.
        try {
            logger.fine("Using wallet file from " + wallet);
            credManager.setWallet(new File(wallet),pwd);
            credential =  credManager.getCredential(localHost, null, crsOwner);
        } catch (OPatchAutoException e) {
            credential = null;
            logger.info("Credential not found for user " + crsOwner + " on " + localHost);
        }
        if (credential == null && remotePatching) {
            // Records for the rest of the session that the remote nodes' state could not be
            // checked.
            SessionData.getInstance().setRemoteStateUnknown(true);
            logger.warning("NOTE: Wallet File does not contain grid home credentials. Hence, the remote mode of patching cannot proceed.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, null,
            " CRS home credentials not available in the wallet"));
            return multipleValidationResult;
        }
        /* If this is a single node cluster installation (not SIHA), skip CRS validations
         */
        if (!isSiha) {
            // For a single-node cluster, a 12.2 or later home always passes. An older home passes
            // only in non-rolling mode, so a pre-12.2 home in rolling mode gets
            // SINGLE_NODE_GRID_NONROLLING.
            if (remoteNodes.size() < 1) {
                // Remote node list is empty, it is a single node cluster
                SessionData.getInstance().setInitiatedHosts(new String[0]);
                logger.info("Grid is a single node cluster installation");
                if (!isTwelveTwoAboveHome(new String[]{crsHome})) {
                    if (isNonRolling) {
                        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                                "CRS Validations will be skipped for a single node GI."));
                    } else {
                        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.SINGLE_NODE_GRID_NONROLLING,
                                "Identified single node Grid installation, it needs to be executed in non-rolling mode."));
                    }
                } else {
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                            "CRS Validations will be skipped for a single node GI."));
                }
                return multipleValidationResult;
            }
        }

        /* 1st node logic
         * For the 1st node, CRS must be running on the local node.
         * In rolling mode CRS must also be running on enough nodes; in non-rolling mode
         * CRS must be stopped on all remote nodes.
         */
        firstNode = isFirstNodeOfPatching(crsHome, crsOwner, credential,localHost, remoteNodes.toArray(new String[0]),isSiha,wallet,pwd);
        logger.info("First node of patching :" + firstNode);
        String reason =null;
        DBValidationFailureReason reasonCode = null;
        if (firstNode && !isSiha) {
            // A failure here does not return, so the rolling or non-rolling check below can add
            // its own failure to the same result.
            if (!isLocalCRSUp) {
                // New patching session must initiate from a local node that is active.
                validationSuccess = false;
                reason = "This is the start of a new GI patching session"
                        + ", CRS must be up and running on the local node.";
                reasonCode =  DBValidationFailureReason.LOCAL_GI_NOT_RUNNING_FIRSTNODE;
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
            }
            if (!isNonRolling) {
                // At least one remote node must be up
                boolean minRUVersion = checkMinRUVersion(crsHome, crsOwner, credential, wallet, pwd);
                int expectedMinSize;
                if (!minRUVersion) {
                    // Below the minimum RU version (21.5 / 19.15)
                    expectedMinSize = isLocalCRSUp ? 2 : 1;
                } else {
                    // At or above the minimum RU version (21.5 / 19.15)
                    expectedMinSize = 1;
                }

                // Example: an older RU, local CRS up and runningHosts holding only the local node
                // gives 1 < 2, so the check fails. With OOP enabled the message points to an
                // unfinished out-of-place apply session instead.
                if (runningHosts.size() < expectedMinSize) {
                    // This is the start of a patch session.
                    validationSuccess = false;
                    if (isOOPEnabled) {
                        reason = "Clone home does not exist on all remote nodes."
                          +" Please complete the previous oop apply session across all nodes to perform oop switch session"
                        ;
                        reasonCode = DBValidationFailureReason.OOP_APPLY_SESSION_ACTIVE;
                        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
                    }
                    else {
                        reason = "This is the start of a new GI patching session in rolling mode on this cluster."
                                + " CRS must be running on at least 1 remote node.";
                        reasonCode = DBValidationFailureReason.REMOTE_GI_NOT_RUNNING_ROLLING;
                        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
                    }
                }
            }
            // This limit is checked only for local runs. With local CRS up the cap is 1, so
            // runningHosts ["n1","n2"] with localHost "n1" fails and reports "n2".
            if (isNonRolling && !remotePatching) {
                int expectedMaxSize;
                expectedMaxSize=isLocalCRSUp ? 1 : 0;
                if (runningHosts.size() > expectedMaxSize) {
                    validationSuccess=false;
                    StringBuilder remoteActiveHosts=new StringBuilder();
                    for (String host:runningHosts) {
                        if (!host.equals(localHost)) {
                            remoteActiveHosts.append(host).append(",");
                        }
                    }
                    // If every running host equals localHost the builder is empty, for example
                    // [localHost] with local CRS down. This guard then skips deleting the trailing
                    // comma from an empty buffer.
                    if (!StringUtil.isNullOrEmpty(remoteActiveHosts.toString())) {
                        remoteActiveHosts.deleteCharAt(remoteActiveHosts.length() - 1);
                    }
                    reason="This is the start of a new GI patching session in non-rolling mode on this cluster."
                            + " CRS must be stopped on ALL the remote nodes.";
                    reasonCode = DBValidationFailureReason.REMOTE_GI_RUNNING_NONROLLING;
                    // The message of this result is the comma-separated list of active remote
                    // hosts, not the reason text.
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode,remoteActiveHosts.toString()));

                }
            }

        }else if(!firstNode && !isSiha && remotePatching){
            //This is supposed to be an active patching session.
                validationSuccess=false;
                reason="A patching session on this cluster has been previously initiated. Remote mode of patching cannot be"
                        + " initiated without completing previous session.";
                reasonCode=DBValidationFailureReason.REMOTE_MODE_NOT_FIRSTNODE;
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,reasonCode,reason));

        }

        if(validationSuccess){
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, " Validation Successful"));
            SessionData.getInstance().setCrsStateValidated(true);
        }
        return multipleValidationResult;
    }

    /* check this if crsHome is equal to or later than 12.2
     *
     */
    private boolean isTwelveTwoAboveHome(String[] homeList) {
        // Trims each path, reads those homes from the local inventory through OUIDriver, and takes
        // the version of the first top-level component. It returns true as soon as any home is
        // 12.2.0.1.0 or later, and false otherwise, including when no home comes back.
        List<String> ohList = new ArrayList<>();
        for (String home :
                homeList) {
            ohList.add(home.trim());
        }
        List<OracleHome> homes = OUIDriver.getLocalInfo(ohList);
        for (OracleHome oh :
                homes) {
            logger.info("oh: " + oh.getPath());
            List<OUIComponent> ouiComp = oh.getTopLevelOUI();
            String version = ouiComp.get(0).getVersion();
            logger.info("version: " + version);
            if (DBPatchingUtil.isVersionEqalOrlater(version, "12.2.0.1.0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find if this is first node initiating the patching session from among the active hosts
     *
     * @return true if this is the first node of patching
     * false  if a patching session was already initiated on a remote host
     */
    private boolean isFirstNodeOfPatching(String crsHome, String owner, Credential credential,String localHost, String[] remoteArray, boolean isSiha, String wallet, char[] walletPwd) {
        boolean first = true;
        //check if this is SIHA environment. If yes no remote host info; we will return first node true
        if (isSiha) {
            logger.info("This is a SIHA environment, state file will not be checked.");
            SessionData.getInstance().setInitiatedHosts(new String[0]);
            return true;
        }
        logger.info("Checking the session state across the entire cluster");
        // Remote nodes are queried only when there are some; a null answer is treated as an empty
        // list.
        String[] initiatedRemoteNodes = null;
        if (remoteArray != null && remoteArray.length > 0) {
            initiatedRemoteNodes = DBPatchingHelper.fetchPreInitiatedNodes(crsHome, remoteArray,crsHome,wallet,walletPwd);

        }
        if (null != initiatedRemoteNodes) {
            // Any remote node reporting an initiated session means this node is not the first; an
            // empty array keeps first true.
            if (initiatedRemoteNodes.length > 0) {
                logger.info("Total remote nodes with pre-initiated patch sessions is " + initiatedRemoteNodes.length);
                first = false;
                for (int i = 0; i < initiatedRemoteNodes.length; i++) {
                    logger.info("Session was already initiated on host " + initiatedRemoteNodes[i]);
                }
            } else {
                logger.info("This is the start of a new patching session on the cluster");
            }
        } else {
            initiatedRemoteNodes = new String[0];
            logger.info("This is the start of a new patching session on the cluster, pre-initiated remote node list is empty");

        }
        // The stored array is never null, because a null answer was replaced with an empty array
        // above.
        SessionData.getInstance().setInitiatedHosts(initiatedRemoteNodes);
        return first;
    }

    /*
    Check if the composite RU version of the CRS home is at or above the minimum RU version:
    21.5.0.0.0 for 21c, 19.15.0.0.0 for 19c. Other versions and any failure return false.
     */
    private boolean checkMinRUVersion(String crsHome, String owner, Credential credential, String wallet,
                                      char[] walletPwd) {
        boolean versionOK = false;
        String fullRUVersion = "";

        final String min21RUVersion="21.5.0.0.0";
        final String min19RUVersion = "19.15.0.0.0";
        // Runs oraversion from the grid home's bin directory with -compositeVersion, as the home
        // owner through GISystemCall, to get the composite RU version string.
        final String commandToExecute = crsHome + File.separator + "bin" + File.separator + "oraversion -compositeVersion";

        try {
            GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, owner,credential);


            // A failed command counts as below the minimum. For a first node in rolling mode with
            // local CRS up, that makes the caller require 2 running hosts.
            if (!ret.isOK()) {
                logger.info("Failed to check RU version.");
                return false;
            }

            String version="";

            //trim the full GA ru version
            fullRUVersion=ret.getNormalMessage().trim();
            logger.info("Full RU version is " + fullRUVersion + "\n");

            // Example: "19.16.0.0.0" starts with 19 and compares as later than 19.15.0.0.0, so the
            // result is true. "21.3.0.0.0" is below 21.5 and gives false, and a version starting
            // with anything else also gives false.
            if (fullRUVersion.startsWith("21")) {
                versionOK = DBPatchingUtil.isVersionEqalOrlater(fullRUVersion, min21RUVersion);
                logger.info("versionChk21RU " + versionOK + "\n");
            } else {
                 if (fullRUVersion.startsWith("19")) {

                     versionOK = DBPatchingUtil.isVersionEqalOrlater(fullRUVersion, min19RUVersion);
                     logger.info("versionChk19RU " + versionOK + "\n");
                 } else versionOK = false;
            }
            return versionOK;

        } catch (Exception e) {
            logger.info("Failed to check full RU version. Hence, minimum RU version check is skipped ");
            return false;
        }
    }
}
