/*
 * Decides whether the CRS state across the cluster allows this patching session to start, and
 * returns one or more SUCCESS or FAILED results. validate returns SUCCESS early in four cases:
 * local-node analyze runs, software-only grid installations, sessions already marked validated,
 * and selections with no crs or siha home. Otherwise it looks up the grid owner's credential in
 * the wallet, handles single-node clusters, and asks isFirstNodeOfPatching whether any remote node
 * has already started a session. It then applies the rolling or non-rolling rules. Cluster facts
 * come from the SessionData singleton, and outcomes are written back there as the CRS-validated
 * flag, the remote-state-unknown flag and the initiated host list.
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
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader.CrsType;

/**
 * This class does remote rolling GSH validations
 * 
 */
public class RemoteGIStatusValidation implements IValidator {

    Logger logger = Logger.getLogger(RemoteGIStatusValidation.class.getName());

    /**
     * Every return path of validate adds to this one object and returns it. It is never cleared,
     * so results build up if one instance validates more than once.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    /**
     * These three fields are read from SessionData when the validator is constructed, not when
     * validate runs. They reflect the running hosts, local CRS state and remote node list as
     * SessionData held them at construction.
     */
    private final ArrayList<String> runningHosts = SessionData.getInstance().getRunningHosts();
    private final boolean isLocalCRSUp = SessionData.getInstance().isLocalCRSUp();
    private final List<String> remoteNodes = SessionData.getInstance().getRemoteList();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {

        // Parameters are looked up by the ordinal of their ValidationParamKey. Both flags are
        // unboxed directly, so both keys are expected to hold Boolean values.
        boolean remotePatching = ((Boolean) params.get(ValidationParamKey.REMOTE_PATCHING.ordinal())).booleanValue();
        boolean isAnalyzeMode = ((Boolean) params.get(ValidationParamKey.ANALYZE_OPTION.ordinal()))
                .booleanValue();

        // if local node analyze, skip validation
        if (isAnalyzeMode && !remotePatching) {
            logger.info("This is a local node analyze session.");
            // Only a non-remote analyze run ends here; a remote analyze still goes through the
            // full cluster checks.
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "CRS Validations will be skipped for local node analyze sessions."));
            return multipleValidationResult;
        }

        CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);
        // For a software-only grid installation the cluster checks are not applied, and SUCCESS is
        // returned.
        if (ClusterInformationLoader.getInstance().getCRSType()
                .equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS,
                    null, "CRS Validations will be skipped for a software-only home."));
            return multipleValidationResult;
        }

        // check patch session initiation state
        if (SessionData.getInstance().isCrsStateValidated()) {
            logger.info("CRS Status has already been validated");
            // This validator sets the flag at the no-grid-home exit and after a fully successful
            // run, so later calls in the same session return here.
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS,
                    null, "CRS Status has already been validated"));
            return multipleValidationResult;
        }

        logger.info("Checking the CRS status and session state across the entire cluster");
        boolean validationSuccess = true;

        // Extract hosts and homes of target patch selection
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH
                .ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list is : " + hostModelList.size());

        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        String crsHome = null;
        String crsOwner = null;
        boolean isSiha = false;
        String clonePath = null;
        // The first home typed "crs" or "siha" supplies the grid home path and owner, and the loop
        // stops there. For example, homes of type [db, crs, siha] select the crs one. If neither
        // type is present, crsHome stays null.
        for (OracleHome oh : oracleHomes) {
            if (oh.getHomeType().equals("crs")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                break;
            } else if (oh.getHomeType().equals("siha")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                isSiha = true;
                break;
            }
        }

        logger.fine("Is SIHA: " + isSiha);
        String localHost = "";

        // The first host that DBPatchingHelper does not flag as remote becomes the local host. If
        // every host is remote, localHost stays the empty string, and that value is used for the
        // credential lookup and the host filtering below.
        for (Host host : hostModelList) {
            if (!DBPatchingHelper.isRemoteHost(host)) {
                localHost = host.getHostName();
                break;
            }
        }

        // No grid home, skip all validation
        if (crsHome == null) {
            SessionData.getInstance().setCrsStateValidated(true);
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS,
                    null, "CRS Home not being patched in this session."));
            return multipleValidationResult;
        }

        boolean isNonRolling = false;
        if ((Boolean) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal())) {
            isNonRolling = ((Boolean) params.get(ValidationParamKey.NONROLLING_OPTION.ordinal()))
                    .booleanValue();
        }
        boolean firstNode = false;
        String wallet = (String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
        CredentialManager credManager = new CredentialManager();
        Credential credential = null;
        char[] pwd = null;
        // The wallet is opened with a null password array and queried for the grid owner on the
        // local host. A lookup failure is logged and leaves credential null instead of ending
        // validation.
        try {
            logger.fine("Using wallet file from " + wallet);
            credManager.setWallet(new File(wallet), pwd);
            credential = credManager.getCredential(localHost, null, crsOwner);
        } catch (OPatchAutoException e) {
            credential = null;
            logger.info("Credential not found for user " + crsOwner + " on " + localHost);
        }

        // initiate remote patching only if creds are present for grid home in
        // wallet file.
        if (credential == null && remotePatching) {
            // A missing credential stops only remote patching; non-remote sessions continue with a
            // null credential.
            SessionData.getInstance().setRemoteStateUnknown(true);
            logger.warning("NOTE: Wallet File does not contain grid home credentials. "
                    + "Hence, the remote mode of patching cannot proceed.");
            multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationStatus.FAILED, null,
                            " CRS home credentials not available in the wallet"));
            return multipleValidationResult;
        }

        if (!isSiha && remoteNodes.size() < 1) {
            // if there is only 1 node in the cluster

            // reset
            SessionData.getInstance().setInitiatedHosts(new String[0]);

            // A non-SIHA grid with no remote nodes is accepted only in non-rolling mode, which
            // gives SUCCESS; rolling mode gives FAILED with SINGLE_NODE_GRID_NONROLLING. Neither
            // branch sets the CRS-validated flag.
            logger.info("Grid is a single node cluster installation");
            if (isNonRolling) {
                multipleValidationResult.addValidationResult(new ValidationResult(
                                ValidationStatus.SUCCESS, null,
                                "CRS Validations will be skipped for a single node GI."));
            } else {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED,
                                DBValidationFailureReason.SINGLE_NODE_GRID_NONROLLING,
                                "Identified single node Grid installation, it needs to be executed in non-rolling mode."));
            }
            return multipleValidationResult;
        }

        // Reached only for SIHA homes or for clusters with at least one remote node. Besides the
        // result, the call stores in SessionData the remote nodes that hold earlier sessions.
        firstNode = isFirstNodeOfPatching(crsHome, crsOwner, credential,
                localHost, remoteNodes.toArray(new String[0]), isSiha, wallet, pwd);

        // validate requirements of rolling/non-rolling, remote/non-remote mode
        // of patching
        logger.info("First node of patching :" + firstNode);
        String reason = null;
        DBValidationFailureReason reasonCode = null;

        // Each failing check below appends its own FAILED result instead of returning, so one run
        // can report several failures.
        if (firstNode && !isSiha) {
            if (!isLocalCRSUp) {
                validationSuccess = false;
                reason = "This is the start of a new GI patching session, CRS must be up and running on the local node.";
                reasonCode = DBValidationFailureReason.LOCAL_GI_NOT_RUNNING_FIRSTNODE;

                multipleValidationResult.addValidationResult(new ValidationResult(
                                ValidationStatus.FAILED, reasonCode, reason));
            }
            if (!isNonRolling) {
                // if first set of patching initiated in rolling mode, require
                // CRS to be running on 1 or 2 nodes(if rolling patching of local
                // node is also triggered)
                // if CRS is up on local node, should also be up on a remote
                // node.
                int expectedMinSize = isLocalCRSUp ? 2 : 1;

                // With local CRS up the minimum is 2 (the local host plus one remote), so
                // runningHosts [n1] fails and [n1, n2] passes. With local CRS down, one running
                // remote host is enough.
                if (runningHosts.size() < expectedMinSize) {
                    validationSuccess = false;
                    reason = "This is the start of a new GI patching session in rolling mode on this cluster."
                            + " CRS must be running on at least 1 remote node.";
                    reasonCode = DBValidationFailureReason.REMOTE_GI_NOT_RUNNING_ROLLING;

                    multipleValidationResult.addValidationResult(new ValidationResult(
                                    ValidationStatus.FAILED, reasonCode, reason));
                }
            }

            // if first GI patching session on a given cluster is conducted in
            // non-rolling mode and is not remote patching,
            // require CRS to be down on all remote nodes.
            if (isNonRolling && !remotePatching) {
                // if CRS is up on the local node, it may be the only running
                // host; otherwise no host may be running
                int expectedMaxSize = isLocalCRSUp ? 1 : 0;

                // With local CRS up the limit is 1, so runningHosts [n1, n2], where n1 is local,
                // exceeds it and n2 is reported. With local CRS down, any running host fails the
                // check.
                if (runningHosts.size() > expectedMaxSize) {
                    validationSuccess = false;
                    StringBuilder remoteActiveHosts = new StringBuilder();

                    // only add remote nodes in which CRS is still up.
                    for (String host : runningHosts) {
                        if (!host.equals(localHost)) {
                            remoteActiveHosts.append(host).append(",");
                        }
                    }

                    // remove trailing ,
                    if (!StringUtil.isNullOrEmpty(remoteActiveHosts.toString())) {
                        // For example, "n2,n3," becomes "n2,n3". The builder stays empty when the
                        // only running host is the local one.
                        remoteActiveHosts.deleteCharAt(remoteActiveHosts.length() - 1);
                    }

                    reason = "This is the start of a new GI patching session in non-rolling"
                            + " mode on this cluster. CRS must be stopped on ALL the remote nodes.";
                    reasonCode = DBValidationFailureReason.REMOTE_GI_RUNNING_NONROLLING;

                    // The FAILED result carries the remote host names as its message, not the
                    // reason text assigned above.
                    multipleValidationResult.addValidationResult(new ValidationResult(
                                    ValidationStatus.FAILED, reasonCode, remoteActiveHosts.toString()));
                }
            }
        }
        // if not the first patching session, remote patching not allowed
        else if (!firstNode && !isSiha && remotePatching) {
            // When another node already started a session, only remote mode is rejected; a local
            // continuation falls through to SUCCESS.
            validationSuccess = false;
            reason = "A patching session on this cluster has been previously initiated. "
                    + "Remote mode of patching cannot be initiated without completing previous session.";
            reasonCode = DBValidationFailureReason.REMOTE_MODE_NOT_FIRSTNODE;

            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.FAILED,
                            reasonCode, reason));
        }

        // validationSuccess is still true when no check failed, which includes every SIHA case and
        // later-node non-remote runs. Only then is the CRS state marked validated.
        if (validationSuccess) {
            multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationStatus.SUCCESS, null, " Validation Successful"));
            SessionData.getInstance().setCrsStateValidated(true);
        }

        return multipleValidationResult;
    }

    /**
     * Returns true when no remote node reports an earlier patch session, and records in
     * SessionData the remote nodes that do. SIHA returns true with an empty list. Remote state
     * comes from DBPatchingHelper.fetchPreInitiatedNodes, which is called only when there is at
     * least one remote node.
     */
    private boolean isFirstNodeOfPatching(final String crsHome, String owner,
            Credential credential, final String localHost, final String remoteArray[],
            final boolean isSiha, final String wallet, final char[] walletPwd) {
        boolean first = true;

        // no status file needs to be checked in SIHA clusters.
        if (isSiha) {
            logger.info("This is a SIHA environment, state file will not be checked.");
            SessionData.getInstance().setInitiatedHosts(new String[0]);
            return true;
        }

        logger.info("Checking the session state across the entire cluster");
        String[] initiatedRemoteNodes = null;

        if (null != remoteArray && remoteArray.length > 0) {
            initiatedRemoteNodes = DBPatchingHelper.fetchPreInitiatedNodes(crsHome, remoteArray,
                    crsHome, wallet, walletPwd);
        }

        if (null != initiatedRemoteNodes) {
            // Any remote node with a pre-initiated session means this node is not the first:
            // ["n2"] gives false, while [] keeps true.
            if (initiatedRemoteNodes.length > 0) {
                logger.info("Total remote nodes with pre-initiated patch sessions is "
                        + initiatedRemoteNodes.length);
                first = false;
                for (int i = 0; i < initiatedRemoteNodes.length; i++) {
                    logger.info("Session was already initiated on host "
                            + initiatedRemoteNodes[i]);
                }
            } else {
                logger.info("This is the start of a new patching session on the cluster");
            }
        } else {
            // set to empty array, so that we don't repeat the same checks
            // on subsequent validator calls.
            initiatedRemoteNodes = new String[0];
            logger.info("This is the start of a new patching session on the cluster, "
                    + "pre-initiated remote node list is empty");
        }

        // remember for later reference
        SessionData.getInstance().setInitiatedHosts(initiatedRemoteNodes);
        return first;
    }
}
