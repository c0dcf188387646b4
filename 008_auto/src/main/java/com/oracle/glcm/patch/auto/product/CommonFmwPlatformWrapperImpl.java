/*
 * Builds and holds one environment model of a domain and uses it to drive configuration patching
 * through PatcherFactory. The model comes either from a topology file opened with the session
 * wallet, or from discovery: offline from disk when both target and admin host are local,
 * otherwise online against the admin server using stored credentials. Subclasses supply the second
 * discovery step, the filling of instance properties and whether the topology is passed to the
 * patcher. executeOcp is the entry point: it may trigger discovery, runs apply or analyze on the
 * phase's patch delta, maps the result code to an action status and, unless analyzing, records
 * per-patch action results in the instance inventory. Once a model is held, later discovery calls
 * skip the build and reuse it for every target.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.tracking.ConfigActionResult;
import com.oracle.glcm.patch.auto.tracking.ConfigPatchActionResultData;
import com.oracle.glcm.patch.auto.utils.HostPortUrlHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.fmwplatform.configpatch.ActionResult;
import oracle.fmwplatform.configpatch.ConfigPatchResult;
import oracle.fmwplatform.configpatch.ConfigurationPatcher;
import oracle.fmwplatform.configpatch.PatcherFactory;
import oracle.fmwplatform.configpatch.exception.ConfigPatchFactoryException;
import oracle.fmwplatform.credentials.credential.CredentialBuilder;
import oracle.fmwplatform.credentials.credential.UsernamePasswordCredential;
import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.fmwplatform.credentials.wallet.WalletStoreProvider;
import oracle.fmwplatform.envspec.environment.OfflineEnvironment;
import oracle.fmwplatform.envspec.environment.OnlineEnvironment;
import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.EnvironmentModelBuilder;
import oracle.glcm.opatch.common.api.DomainConfigInventory;
import oracle.glcm.opatch.common.api.Patch;

public abstract class CommonFmwPlatformWrapperImpl implements FmwPlatformWrapper {

    private static final Logger _log = Logger.getLogger(CommonFmwPlatformWrapperImpl.class.getName());

    /**
     * Shared by all targets handled by this wrapper; once set, discovery no longer rebuilds it.
     */
    private EnvironmentModel _environmentModel;

    public EnvironmentModel getEnvironmentModel() {
        return _environmentModel;
    }

    public void setEnvironmentModel(EnvironmentModel environmentModel) {
        this._environmentModel = environmentModel;
    }

    @Override
    public boolean hasEnvironmentModel() {
        return this.getEnvironmentModel() != null;
    }

    /**
     * Replaces any model already held, unlike discovery; any failure, including wallet access, is
     * rethrown as 71005 with the file as argument.
     */
    @Override
    public void buildEnvironmentModelFromFile(File topologyFile, CredentialManager credentialManager) throws OPatchAutoException {
        try {
            EnvironmentModelBuilder environmentModelBuilder = new EnvironmentModelBuilder();
            _environmentModel = environmentModelBuilder.buildFromTopologyFile(topologyFile, credentialManager.getWalletLocation(), credentialManager.getWalletPassword());
            _log.info("Built topology from " + topologyFile + ". Topology:\n" + _environmentModel.getTopology());

        } catch (Exception e) {
            throw new OPatchAutoException("71005", e, new Object[] { topologyFile });
        }
    }

    /**
     * Synchronized so the check-then-build on the shared model cannot run twice at once; instance
     * properties are still filled per target even when the model already existed.
     */
    @Override
    public synchronized void buildEnvironmentModelFromDiscovery(PatchSession patchSession, PatchTarget patchTarget) throws OPatchAutoException {

        if (!this.hasEnvironmentModel()) {
            String domainId = getDomainId(patchTarget);

            try {

                String oracleHomePath = patchTarget.getHome(true).getLocation();
                String domainHomePath = patchTarget.getInstance().getLocation();

                // The admin host option is required in both branches; a missing value stops with
                // 71038 before any model work. The parsed holder may carry a host, a port or a
                // full URL.
                String adminHost = patchSession.getOptions().getOption("wls.admin.host").getValue();
                if (StringUtil.isNullOrEmpty(adminHost)) {
                    throw new OPatchAutoException("71038", new Object[0]);
                }
                HostPortUrlHolder hostPortUrlHolder = OPatchAutoHelper.parseHostAndPort(adminHost);

                // Offline discovery is chosen only when neither the target nor the admin host is
                // remote; it reads the domain from disk and then loads every credential in the
                // session wallet into the model.
                if (!patchTarget.isRemote() && !TopologyFactory.getHost(hostPortUrlHolder.getHost(), null).isRemote()) {
                    this._environmentModel = buildEnvironmentModelFromDiscovery(oracleHomePath, domainId, domainHomePath, hostPortUrlHolder, null, false);

                    this._environmentModel.setCredentials(new CredentialBuilder(new WalletStoreProvider(patchSession.getCredentialManager().getWalletLocation().getAbsolutePath(),
                            patchSession.getCredentialManager().getWalletPassword())).loadCredentials());

                } else {
                    // Remote case: the admin credential is looked up by a key built from the admin
                    // host and "wls", and a missing entry stops with 71039 naming that key.
                    String credentialKey = patchSession.getCredentialManager().getCredentialKey(hostPortUrlHolder.getHost(), "wls");
                    Credential credential = patchSession.getCredentialManager().getCredentialByKey(credentialKey);
                    if (credential == null) {
                        throw new OPatchAutoException("71039", new Object[] { credentialKey });
                    }

                    UsernamePasswordCredential adminCredential = new UsernamePasswordCredential(credentialKey, credential.getUsername(), credential.getPassword());
                    this._environmentModel = buildEnvironmentModelFromDiscovery(oracleHomePath, domainId, domainHomePath, hostPortUrlHolder, adminCredential, true);

                    // The node manager credential reuses the admin user name and password under
                    // "<domainId>/NM", e.g. "base_domain/NM" for domain id "base_domain".
                    this._environmentModel.getCredentials().setCredential(domainId + "/NM", credential.getUsername(), credential.getPassword());
                }

                // The subclass discovery step may yield no model, which is reported as 71040
                // rather than left null.
                if (this._environmentModel == null) {
                    throw new OPatchAutoException("71040", new Object[0]);
                }

                _log.info("Built topology for patch target " + patchTarget + ". Topology:\n" + _environmentModel.getTopology());

            } catch (FMWCredentialsException e) {
                throw new OPatchAutoException("71041", e, new Object[] { patchTarget });
            } catch (FMWEnvSpecException e) {
                throw new OPatchAutoException("71042", e, new Object[] { patchTarget });
            }
        }

        // The loaded flag makes population happen once per target instance, even when the model
        // came from an earlier target or from a file.
        if (!Boolean.parseBoolean(patchTarget.getInstance().getProperty(InstanceProperties.InstancePropertiesLoaded.name()))) {
            populateInstanceProperties(patchTarget, this._environmentModel, getDomainId(patchTarget));
        }
    }

    protected abstract void populateInstanceProperties(PatchTarget patchTarget, EnvironmentModel environmentModel, String domainId) throws OPatchAutoException;

    /**
     * Makes a bootstrap model first, online from the admin URL and credential or offline from the
     * domain path, then hands it with the matching environment class to the subclass step that
     * completes discovery.
     */
    protected EnvironmentModel buildEnvironmentModelFromDiscovery(String oracleHomePath, String domainId, String domainPath, HostPortUrlHolder hostPortUrlHolder,
            UsernamePasswordCredential adminCredential, boolean online) throws FMWEnvSpecException, FMWCredentialsException {

        EnvironmentModelBuilder environmentModelBuilder = new EnvironmentModelBuilder();

        EnvironmentModel environmentModel;

        Class envClass;

        if (online) {
            String adminUrl;
            if (hostPortUrlHolder.hasUrl()) {
                adminUrl = hostPortUrlHolder.getUrl();
            } else {
                adminUrl = System.getProperty("wls.admin.url.protocol", "t3") + "://" + hostPortUrlHolder.getHost();
                if (hostPortUrlHolder.hasPort()) {
                    adminUrl += ":" + hostPortUrlHolder.getPort();
                }
            }

            environmentModel = environmentModelBuilder.buildFromOnlineDomainBootstrapParams(domainId, oracleHomePath, adminUrl, adminCredential);

            envClass = OnlineEnvironment.class;

        }

        else {
            environmentModel = environmentModelBuilder.buildFromOfflineDomainBootstrapParams(domainId, oracleHomePath, domainPath);

            envClass = OfflineEnvironment.class;

        }

        return buildEnvironmentModelFromDiscovery(environmentModelBuilder, environmentModel, domainId, envClass);
    }

    protected abstract EnvironmentModel buildEnvironmentModelFromDiscovery(EnvironmentModelBuilder environmentModelBuilder, EnvironmentModel bootstrapEnv, String domainId, Class envClass) throws FMWEnvSpecException, FMWCredentialsException;

    /**
     * Prefers the domainId instance property; without it, the id is the last segment of the domain
     * location after backslashes become slashes and trailing slashes are dropped, e.g.
     * "C:\domains\base_domain\" gives "base_domain". A location with no slash is returned whole.
     */
    private String getDomainId(PatchTarget patchTarget) {
        String domainId = patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
        if (StringUtil.isNullOrEmpty(domainId, true)) {
            // no domain id, use the last segment of the domain location
            String domainLocation = patchTarget.getInstance().getLocation();
            domainLocation = domainLocation.replace("\\", "/");
            while (domainLocation.endsWith("/")) {
                domainLocation = domainLocation.substring(0, domainLocation.length() - 1);
            }
            int index = domainLocation.replace("\\", "/").lastIndexOf("/");
            domainId = index > 0 ? domainLocation.substring(index + 1) : domainLocation;
        }

        return domainId;
    }

    /**
     * Two nulls match and a single null never matches. Both paths get slashes for backslashes and
     * repeated slashes collapsed; if either starts with a drive letter the compare ignores case,
     * so "C:\Oracle\\Home" matches "c:/oracle/home". Trailing slashes are kept, so "/u01/oh/" does
     * not match "/u01/oh".
     */
    protected boolean pathsMatch(String path1, String path2) {
        if (path1 == null && path2 == null) {
            return true;
        } else if ((path1 != null && path2 == null) || (path1 == null)) {
            return false;
        }

        path1 = path1.replace("\\", "/");
        while (path1.contains("//")) {
            path1 = path1.replace("//", "/");
        }

        path2 = path2.replace("\\", "/");
        while (path2.contains("//")) {
            path2 = path2.replace("//", "/");
        }

        if (path1.matches("(?i)[A-Z]:/.*") || path2.matches("(?i)[A-Z]:/.*")) {
            return path1.equalsIgnoreCase(path2);
        } else {
            return path1.equals(path2);
        }
    }

    /**
     * When true, executeOcp runs discovery and tries to pass the topology to the patcher instead
     * of only the domain home.
     */
    public abstract boolean isPassTopologyEnabled();

    /**
     * Never throws: any Throwable during setup or patching becomes a failure result, and the
     * patcher is closed and the inventory pointer property cleared in every case.
     */
    @Override
    public PatchActionResult executeOcp(PatchSession patchSession, PatchTarget patchTarget) {
        PatchActionResult patchActionResult = null;
        ConfigPatchActionResultData configPatchActionResultData = null;
        boolean invPtrLocSet = false;
        ConfigurationPatcher patcher = null;

        try {
            Map<String, Object> instanceParams = new HashMap<String, Object>();
            String oracleHomePath = patchTarget.getHome().getLocation();
            String instanceLocation = patchTarget.getInstance().getLocation();
            File wallet = patchSession.getCredentialManager().getWalletLocation();
            String walletDirectory = null;
            // A wallet given as a file is passed to the patcher as its parent directory.
            if (wallet != null) {
                walletDirectory = wallet.isDirectory() ? wallet.getAbsolutePath() : wallet.getParent();
            }

            if (isPassTopologyEnabled()) {
                buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
                String domainId = patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
                String oraclehomeId = patchTarget.getInstance().getProperty(InstanceProperties.homeId.name());

                // The topology is passed only when a model exists and both domainId and homeId
                // properties were set, normally by populateInstanceProperties during discovery;
                // otherwise the patcher falls back to the domain home.
                if (hasEnvironmentModel() && !StringUtil.isNullOrEmpty(domainId, true) && !StringUtil.isNullOrEmpty(oraclehomeId, true)) {
                    instanceParams.put("TOPOLOGY", getEnvironmentModel().getTopology());
                    instanceParams.put("TARGET_DOMAIN", domainId);
                    instanceParams.put("TARGET_ORACLE_HOME", oraclehomeId);
                } else {
                    instanceParams.put("DOMAIN_HOME", instanceLocation);
                }
            } else {
                instanceParams.put("DOMAIN_HOME", instanceLocation);
            }
            instanceParams.put("ORACLE_HOME", oracleHomePath);
            if (walletDirectory != null) {
                instanceParams.put("WALLET_DIRECTORY", walletDirectory);
            }
            if (patchSession.getCredentialManager().getWalletPassword() != null) {
                instanceParams.put("WALLET_PASSWORD", patchSession.getCredentialManager().getWalletPassword());
            }

            _log.info("Obtaining OCP API instance...");
            patcher = PatcherFactory.getAPIInstance(instanceParams);

            Map<String, Object> executionParams = new HashMap<String, Object>();
            // The same delta list is sent to the patcher and later used to build the per-patch
            // results, so both refer to the same patches.
            List<Patch> instancePatchDelta = patchTarget.getInstanceInventory().getInstancePatchDelta(patchSession.getCurrentGoal().getPhase());
            executionParams.put("PATCH_LIST", instancePatchDelta);
            // The mode follows the current goal's phase, so the same patch list is run online or
            // offline depending on where the session is.
            if (patchSession.getCurrentGoal().getPhase().isOnline()) {
                executionParams.put("EXECUTION_MODE", "MODE_ONLINE");
            } else {
                executionParams.put("EXECUTION_MODE", "MODE_OFFLINE");
            }

            String invPtrLoc = patchTarget.getHome().getInvPtrLoc();
            // The inventory pointer is a JVM-wide system property; it is set only when the home
            // defines one, and the flag limits clearing in the finally block to that case.
            if (!StringUtil.isNullOrEmpty(invPtrLoc, true)) {
                System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);

                invPtrLocSet = true;
            }

            ConfigPatchResult ocpResult;

            if (!patchSession.isAnalyze()) {
                _log.info("Invoking OCP apply operation...");
                ocpResult = patcher.apply(executionParams);
            } else {
                _log.info("Invoking OCP analyze operation...");
                ocpResult = patcher.analyze(executionParams);
            }

            _log.info("OCP operation complete, results: " + ocpResult);

            PatchActionStatus patchActionStatus;
            // COMPLETE maps to success and COMPLETE_WARN to warning; INCOMPLETE and any other code
            // map to failure, with the unknown case also logged.
            switch (ocpResult.getResultCode()) {
            case COMPLETE:
                patchActionStatus = PatchActionStatus.success;
                break;
            case COMPLETE_WARN:
                patchActionStatus = PatchActionStatus.warning;
                break;
            case INCOMPLETE:
                patchActionStatus = PatchActionStatus.failure;
                break;
            default:
                patchActionStatus = PatchActionStatus.failure;
                _log.warning("Received unknown result from OCP of " + ocpResult.getResultCode());
            }

            patchActionResult = new PatchActionResult(patchActionStatus, ocpResult.getException());
            patchActionResult.setDetails(getActionResultDetails(ocpResult.getAllResults()));

            // create patch result action item for persisting into the config session.
            configPatchActionResultData = getConfigPatchActionResultData(ocpResult, instancePatchDelta);

        } catch (Throwable e) {
            _log.log(Level.SEVERE, "OCP failed.", e);
            patchActionResult = new PatchActionResult(e);
        } finally {
            // A failure to close the patcher is only logged, so it cannot replace the result
            // already built.
            if (patcher != null) {
                try {
                    PatcherFactory.closeAPIInstance(patcher);
                } catch (ConfigPatchFactoryException e) {
                    _log.log(Level.WARNING, "Failed to close configuration patcher instance.", e);
                }
            }

            if (invPtrLocSet) {
                System.clearProperty("oracle.installer.invPtrLoc");
            }
        }

        // even if we got a top level exception and may not have results for the patch, we will update any patches we
        // already have results for into the config inventory session (which may be none).
        try {
            // Runs after cleanup even when patching threw; the result data is null if the failure
            // came before it was built, so nothing is recorded then, and analyze runs never write
            // to the inventory.
            if (!patchSession.isAnalyze() && configPatchActionResultData != null) {
                patchTarget.getInstanceInventory().updateDeltaPatchActionStatus(patchSession.getCurrentGoal().getPhase(), configPatchActionResultData);
            }
        } catch (OPatchAutoException e) {
            _log.log(Level.WARNING, "Failed to update domain config inventory status information.", e);
        }

        return patchActionResult;
    }

    /**
     * Each action becomes one line "<patch> : <action> : <reason>", with " : <status detail>" and
     * " : <exception message>" appended only when present; null or empty input gives an empty
     * list.
     */
    private List<String> getActionResultDetails(List<ActionResult> actionResults) {
        List<String> details = new ArrayList<String>();
        if (actionResults != null && !actionResults.isEmpty()) {
            for (ActionResult actionResult : actionResults) {
                String detail = actionResult.getPatchId() + " : " + actionResult.getActionId() + " : " + actionResult.getReasonCode();
                String statusDetail = actionResult.getStatusDetail();
                if (statusDetail != null) {
                    detail += " : " + statusDetail;
                }
                Exception exception = actionResult.getException();
                if (exception != null) {
                    detail += " : " + exception.getMessage();
                }

                details.add(detail);
            }
        }
        return details;
    }

    /**
     * Creates one result entry for every delta patch, even a patch the patcher reported no actions
     * for, which then carries no action results.
     */
    private ConfigPatchActionResultData getConfigPatchActionResultData(ConfigPatchResult ocpResult, List<Patch> deltaPatches) {
        ConfigPatchActionResultData configPatchActionResultData = new ConfigPatchActionResultData();
        for (Patch patch : deltaPatches) {
            com.oracle.glcm.patch.auto.tracking.ConfigPatchResult configPatchResult = new com.oracle.glcm.patch.auto.tracking.ConfigPatchResult(patch);

            fillPatchActionResult(ocpResult, configPatchResult);

            configPatchActionResultData.addPatchResult(configPatchResult);
        }

        return configPatchActionResultData;
    }

    /**
     * Scans all patcher results for each patch and keeps those whose patch id matches ignoring
     * case. An action listed among the errors is FAILURE, else among the warnings WARNING, else
     * SUCCESS, so errors win if an action is in both lists.
     */
    private void fillPatchActionResult(ConfigPatchResult ocpResult, com.oracle.glcm.patch.auto.tracking.ConfigPatchResult configPatchResult) {
        List<ActionResult> actionResults = ocpResult.getAllResults();
        if (actionResults != null && !actionResults.isEmpty()) {
            for (ActionResult actionResult : actionResults) {
                if (actionResult.getPatchId().equalsIgnoreCase(configPatchResult.getPatchId())) {
                    ConfigActionResult configActionResult = new ConfigActionResult(actionResult.getActionId());
                    if (actionResult.getReasonCode() != null) {
                        configActionResult.setReasonCode(actionResult.getReasonCode().name());
                    }
                    DomainConfigInventory.Status status = DomainConfigInventory.Status.SUCCESS;
                    if (ocpResult.getErrors() != null && ocpResult.getErrors().contains(actionResult)) {
                        status = DomainConfigInventory.Status.FAILURE;
                    } else if (ocpResult.getWarnings() != null && ocpResult.getWarnings().contains(actionResult)) {
                        status = DomainConfigInventory.Status.WARNING;
                    }
                    configActionResult.setStatus(status);

                    String statusDetail = actionResult.getStatusDetail();
                    configActionResult.setDescription(statusDetail);

                    configPatchResult.addActionResult(configActionResult);
                }
            }
        }
    }
}
