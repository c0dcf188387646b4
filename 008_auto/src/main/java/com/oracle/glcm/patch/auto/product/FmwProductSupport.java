/*
 * Plugs the FMW product into the OPatchAuto framework. It declares the product types, options,
 * option groups and patch actions, builds the patching topology, picks the patch uptime mode and
 * orders patch targets. It also clones, images and rolls back homes by moving directories and
 * running the home's own copy, paste, attach and detach scripts. For the two WebLogic ZDT patch
 * plans, a WlsZdtHandler created in loadTopology supplies the targeted nodes; otherwise the lazily
 * built FmwPlatformWrapper converts its environment model into the topology. getWlsZdtHandler,
 * getPatchUptimeOption and closeSession return or use state that loadTopology and
 * validatePatchSession fill in. The home-moving methods share one pattern: save the inventory
 * pointer file to a temp location, detach, rename, run the paste script, and on failure move the
 * backup back and reattach it.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.fmw.NodeManagerStartPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.NodeManagerStopPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.OcpPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.ServerStartPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.ServerStopPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.WlsZdtPatchAction;
import com.oracle.glcm.patch.auto.action.fmw.WlsZdtPushImagePatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;
import com.oracle.glcm.patch.auto.utils.DirectoryCopy;
import com.oracle.glcm.patch.auto.utils.HostPortUrlHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;

public class FmwProductSupport extends CommonProductSupport {
    private static final Logger _log = Logger.getLogger(FmwProductSupport.class.getName());

    /**
     * Returned by getId, and used as the product-type key when validatePatchSession asks the patch
     * plan manager for FMW targets.
     */
    public static final String FMW_PRODUCT_TYPE = "fmw";

    /**
     * Product types for WebLogic ZDT homes. They have no marker files; loadTopology attaches them
     * to homes instead of detecting them, the node type to every targeted home and the admin type
     * to homes on the admin-server host.
     */
    public static final String WLS_ZDT_ADMIN_PRODUCT_TYPE = "wls-zdt-admin";
    public static final String WLS_ZDT_NODE_PRODUCT_TYPE = "wls-zdt-node";

    /**
     * Names of the four option groups built in getOptionGroups.
     */
    public static final String INSTANCE_TOPOLOGY_OPTION_GROUP = "fmw.instance.topology.option.group";
    public static final String INSTANCE_OPTION_GROUP = "fmw.instance.option.group";
    public static final String INSTANCE_ADMIN_OPTION_GROUP = "fmw.instance.admin.option.group";
    public static final String TOPOLOGY_OPTION_GROUP = "fmw.topology.option.group";

    /**
     * Patch plan names. isWlsZdtPatchPlan treats either one as a ZDT plan, and several methods
     * branch on which of the two is chosen.
     */
    public static final String WLS_ZDT_PATCH_PLAN = "wls-zdt-rollout";
    public static final String WLS_ZDT_PUSH_IMAGE_PATCH_PLAN = "wls-push-image";
    /**
     * Each option comes as a KEY, used to look it up in OPatchAutoOptions, and an ARG, its
     * command-line flag; getOptions pairs them.
     */
    public static final String WLS_ADMIN_HOST_KEY = "wls.admin.host";
    public static final String WLS_ADMIN_HOST_ARG = "-wls-admin-host";
    public static final String WLS_ZDT_WORKFLOW_ID_KEY = "wls.zdt.workflow.id";
    public static final String WLS_ZDT_WORKFLOW_ID_ARG = "-wls-zdt-session";
    public static final String WLS_ZDT_BACKUP_HOME_KEY = "wls.zdt.backup.home";
    public static final String WLS_ZDT_BACKUP_HOME_ARG = "-backup-home";
    public static final String WLS_ZDT_TARGET_KEY = "wls.zdt.target";
    public static final String WLS_ZDT_TARGET_ARG = "-wls-target";
    public static final String WLS_ZDT_OPTIONS_KEY = "wls.zdt.options";
    public static final String WLS_ZDT_OPTIONS_ARG = "-wls-zdt-options";

    /**
     * Paths relative to an Oracle home. The copy scripts build an image, the paste scripts lay one
     * down, and applyHomeImage must find both the paste script and the cloning client jar inside
     * an image.
     */
    public static final String COPY_BINARY_UNIX_SCRIPT = "oracle_common/bin/copyBinary.sh";
    public static final String COPY_BINARY_WINDOWS_SCRIPT = "oracle_common/bin/copyBinary.cmd";
    public static final String PASTE_BINARY_UNIX_SCRIPT = "oracle_common/bin/pasteBinary.sh";
    public static final String PASTE_BINARY_WINDOWS_SCRIPT = "oracle_common/bin/pasteBinary.cmd";
    public static final String CLONING_CLIENT_JAR = "oracle_common/jlib/cloningclient.jar";

    /**
     * The instance-level FMW type, recognised by the config/config.xml marker. This same object is
     * passed to buildOPatchAutoTopology and compared with equals in getSortedPatchTargets.
     */
    private static ProductType _fmwProductType = new ProductTypeImpl(FMW_PRODUCT_TYPE, SupportType.instance,
            getMarkerFilePaths());
    private static ProductType _wlsZdtAdminProductType = new ProductTypeImpl(WLS_ZDT_ADMIN_PRODUCT_TYPE,
            SupportType.home, null);
    private static ProductType _wlsZdtNodeProductType = new ProductTypeImpl(WLS_ZDT_NODE_PRODUCT_TYPE,
            SupportType.home, null);

    /**
     * Created in loadTopology only for the ZDT plans and null otherwise, which is why closeSession
     * checks it before closing.
     */
    private WlsZdtHandler _wlsZdtHandler;

    /**
     * Null until setPatchUptimeOption or getPatchUptimeOption assigns it; non-forced updates are
     * compared against this current value.
     */
    private PatchUptimeOption _patchUptimeOption = null;
    private final PatchUptimeOption _defaultPatchUptimeOption = PatchUptimeOption.ROLLING;

    /**
     * Both are created lazily by their getters on first use.
     */
    private FmwPlatformWrapper _fmwPlatformWrapper;
    private FMWCloneActionHandler _fmwCloneActionHandler;

    @Override
    public String getId() {
        return FmwProductSupport.FMW_PRODUCT_TYPE;
    }

    @Override
    public String getProductDisplayName() {
        return OPatchAutoHelper.getLocalizedString("FmwProductSupport.display.name", new Object[0]);
    }

    @Override
    public Set<String> getPatchPlans() {
        // Insertion order lists the rollout plan before the push-image plan.
        Set<String> patchPlans = new LinkedHashSet<String>();
        patchPlans.add(WLS_ZDT_PATCH_PLAN);
        patchPlans.add(WLS_ZDT_PUSH_IMAGE_PATCH_PLAN);

        return patchPlans;
    }

    @Override
    public String getPatchPlanDescription(String patchPlan) {
        if (WLS_ZDT_PATCH_PLAN.equals(patchPlan)) {
            return OPatchAutoHelper.getLocalizedString("FmwProductSupport.wls.zdt.rollout.patch.plan.description",
                    new Object[0]);
        } else if (WLS_ZDT_PUSH_IMAGE_PATCH_PLAN.equals(patchPlan)) {
            return OPatchAutoHelper.getLocalizedString("FmwProductSupport.wls.push.image.patch.plan.description",
                    new Object[0]);
        } else {
            // Any other plan name falls back to the common descriptions.
            return super.getPatchPlanDescription(patchPlan);
        }
    }

    /**
     * @return the list of file paths.
     */
    private static Set<String> getMarkerFilePaths() {
        // Marker paths handed to the fmw product type; config/config.xml is the only one.
        Set<String> paths = new HashSet<String>();
        paths.add("config/config.xml");

        return paths;
    }

    @Override
    protected Set<ProductType> loadProductTypes() {
        // All three types are registered, but only the fmw type carries marker files.
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        productTypes.add(_fmwProductType);
        productTypes.add(_wlsZdtAdminProductType);
        productTypes.add(_wlsZdtNodeProductType);

        return productTypes;
    }

    public static ProductType getFmwProductType() {
        return _fmwProductType;
    }

    public FmwPlatformWrapper getFmwPlatformWrapper() {
        // Created on the first call with the plugin class loader. A creation failure becomes an
        // unchecked IllegalStateException, so it propagates even from overrides that declare no
        // checked exception.
        if (_fmwPlatformWrapper == null) {
            try {
                _fmwPlatformWrapper = FmwPlatformWrapperFactory.getFmwPlatformWrapper(OPatchAutoHelper
                        .getPluginClassLoader());
            } catch (OPatchAutoException e) {
                throw new IllegalStateException(e);
            }
        }

        return _fmwPlatformWrapper;
    }

    @Override
    public boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options,
            CredentialManager credentialManager) throws OPatchAutoException {
        // Returns false for a null or missing file, and also when the wrapper rejects the file; a
        // rejection is logged at INFO and not rethrown.
        boolean supported = false;

        if (topologyFile != null && topologyFile.exists()) {
            // Try to read the requested topology.
            try {
                // Building the model is the whole test: success means the topology is supported.
                // It is built on the same wrapper instance that loadTopology later queries through
                // hasEnvironmentModel.
                getFmwPlatformWrapper().buildEnvironmentModelFromFile(topologyFile, credentialManager);
                supported = true;
            } catch (OPatchAutoException unsupported) {
                _log.log(Level.INFO, "The topology from file provided was not supported by FMW.", unsupported);
            }
        }

        return supported;
    }

    @Override
    public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {
        // Stays null when there is neither a ZDT plan nor an environment model, and null is then
        // passed to setTopology.
        Topology topology = null;

        if (isWlsZdtPatchPlan(options)) {
            // A ZDT plan cannot be combined with an environment model, such as one read from a
            // topology file; that mix is rejected with 71013.
            if (getFmwPlatformWrapper().hasEnvironmentModel()) {
                throw new OPatchAutoException("71013", new Object[0]);
            }

            // updateOptions makes the admin host option required for ZDT plans. Its value is split
            // into a host and an optional port, and the host is later matched against the node
            // hosts.
            HostPortUrlHolder wlsHostPort = OPatchAutoHelper.parseHostAndPort(options.getOption(WLS_ADMIN_HOST_KEY)
                    .getValue());
            _wlsZdtHandler = new WlsZdtHandler(wlsHostPort, credentialManager);
            OPatchAutoOption patchPlanOption = options.getOption("patch.plan");
            String patchPlan = patchPlanOption.getValue();

            OPatchAutoOption zdtWorkflowOption = options.getOption(WLS_ZDT_WORKFLOW_ID_KEY);
            // On a fresh command only apply starts a new rollout here; any other fresh command
            // goes straight to reading the targeted nodes.
            if (!options.getCommand().isRollback() && !options.getCommand().isResumed()) {
                //If this command is OPatchAuto apply so we-
                //- gather options' values
                //- init rollout
                //- bind workflow id with the opatchauto option
                if (options.getCommand().isApply()) {
                    String target = options.getOption(WLS_ZDT_TARGET_KEY).getValue();
                    // remote.image.location is the home this rollout installs; on rollback the
                    // same option yields the backup path of the reverse rollout.
                    String rolloutOracleHome = options.getOption("remote.image.location")
                            .getValue();
                    String backupOracleHome = options.getOption(WLS_ZDT_BACKUP_HOME_KEY).getValue();
                    boolean dryRun = false;
                    // Analyze mode and the push-image plan both start the rollout as a dry run.
                    if (Boolean.parseBoolean(options.getOption("analyze").getValue())
                            || WLS_ZDT_PUSH_IMAGE_PATCH_PLAN.equals(patchPlan)) {
                        dryRun = true;
                    }
                    // The backup-home option is bound only to the rollout plan, so for the
                    // push-image plan a fixed path is passed to initRollout when none is given.
                    if (StringUtil.isNullOrEmpty(backupOracleHome, true)
                            && WLS_ZDT_PUSH_IMAGE_PATCH_PLAN.equals(patchPlan)) {
                        backupOracleHome = "/tmp/dummyBackupHome";
                    }
                    String wlsZdtOptions = options.getOption(WLS_ZDT_OPTIONS_KEY).getValue();
                    // Admin-server ordering comes only from the wls.zdt.admin.server.last system
                    // property; if it is absent or not "true", the value is false.
                    boolean adminServerLast = Boolean.parseBoolean(System
                            .getProperty("wls.zdt.admin.server.last"));

                    _wlsZdtHandler.initRollout(target, rolloutOracleHome, backupOracleHome, adminServerLast, dryRun,
                            wlsZdtOptions);
                    // The new workflow id is written into the hidden workflow option, from which
                    // rollback and resume read it back.
                    String workflowId = _wlsZdtHandler.getWorkflowId();
                    zdtWorkflowOption.setValue(workflowId);

                }
            } else {//If it refers to rollback or resuming the session instead
                // Rollback and resume reattach to an existing workflow by its id, so a missing id
                // ends with 71014.
                if (!zdtWorkflowOption.hasValue()) { // we must have this to resume
                    throw new OPatchAutoException("71014", new Object[0]);
                }

                _wlsZdtHandler.initExistingWorkflow(zdtWorkflowOption.getValue());
                // A workflow that is still running cannot be rolled back or resumed, and ends with
                // 71015.
                if (_wlsZdtHandler.isRunning()) {
                    throw new OPatchAutoException("71015", new Object[] {_wlsZdtHandler.getWorkflowId()});
                }

                // A fresh rollback of a workflow that succeeded starts a reverse rollout. The old
                // backup home becomes the rollout home, and the new backup goes to the remote
                // image location plus "_rollback", e.g. /images/oh.zip gives
                // /images/oh.zip_rollback. The admin server is always patched last here. A resumed
                // or unsuccessful workflow is only reattached.
                if (WlsZdtHandler.Status.SUCCESS == _wlsZdtHandler.getStatus() && options.getCommand().isRollback()
                        && !options.getCommand().isResumed()) {
                    String target = options.getOption(WLS_ZDT_TARGET_KEY).getValue();
                    String rolloutOracleHome = options.getOption(WLS_ZDT_BACKUP_HOME_KEY).getValue();
                    String backupOracleHome = options.getOption("remote.image.location")
                            .getValue() + "_rollback";
                    boolean dryRun = false;
                    if (Boolean.parseBoolean(options.getOption("analyze").getValue())) {
                        dryRun = true;
                    }
                    String wlsZdtOptions = options.getOption(WLS_ZDT_OPTIONS_KEY).getValue();
                    // The finished workflow is closed before a new rollout is started on the same
                    // handler.
                    _wlsZdtHandler.closeWorkFlow();
                    _wlsZdtHandler.initRollout(target, rolloutOracleHome, backupOracleHome, true, dryRun, wlsZdtOptions);
                    String workflowId = _wlsZdtHandler.getWorkflowId();
                    zdtWorkflowOption.setValue(workflowId);
                }
            }

            // Get the targeted nodes.
            Home adminHome = null;
            // Every home on every targeted node gets the node type. Homes on the host that matches
            // the admin host, ignoring case, also get the admin type, and the last such home
            // becomes adminHome.
            Set<Host> hosts = _wlsZdtHandler.getTargetedNodes();
            for (Host host : hosts) {
                Set<Home> homes = host.getHomes();
                for (Home home : homes) {
                    // Flag the homes as zdt nodes.
                    home.addProductType(_wlsZdtNodeProductType);

                    if (host.getHost().equalsIgnoreCase(wlsHostPort.getHost())) {
                        adminHome = home;
                        home.addProductType(_wlsZdtAdminProductType);
                    }
                }
            }

            // If the admin home was not set, then create a new admin home.
            if (adminHome == null) {
                // No targeted node is the admin host, so a host is built with that host's stored
                // credential and a home at the "home" option location. The host is added to the
                // set the topology is built from.
                Host adminHost = TopologyFactory.getHost(wlsHostPort.getHost(),
                        credentialManager.getCredential(wlsHostPort.getHost()));
                adminHome = TopologyFactory.getHome(options.getOption("home").getValue(), null,
                        adminHost);
                adminHome.addProductType(_wlsZdtAdminProductType);
                adminHost.addHome(adminHome);
                hosts.add(adminHost);
            }

            // updateOptions sets create.image when patches are supplied, and in that case the
            // admin home also gets the default product type.
            if (Boolean.parseBoolean(options.getOption("create.image").getValue())) {
                adminHome.addProductType(ProductSupportManager.getDefaultProductType());
            }

            topology = TopologyFactory.getTopology(hosts.toArray(new Host[hosts.size()]));

            // With push images the workflow can be freed at load

            if (options.getCommand().isApply() && WLS_ZDT_PUSH_IMAGE_PATCH_PLAN.equals(patchPlan)) {
                // The id saved in the workflow option is used to delete the dry-run workflow.
                // closeSession will call close on this handler once more later.
                _wlsZdtHandler.deleteWorkflow(zdtWorkflowOption.getValue());
                _wlsZdtHandler.close();
            }
        } else if (getFmwPlatformWrapper().hasEnvironmentModel()) {
            // Without a ZDT plan, the topology comes from the wrapper's environment model, tagged
            // with the fmw type and linked to the file returned by getTopologyFile.
            topology = getFmwPlatformWrapper().buildOPatchAutoTopology(credentialManager, _fmwProductType);
            topology.setTopologyFile(getTopologyFile());
        }

        setTopology(topology);
    }

    @Override
    public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
        // Neither the command nor the options change the result; the same seven action classes are
        // always returned.
        Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
        actions.add(OcpPatchAction.class);
        actions.add(ServerStopPatchAction.class);
        actions.add(ServerStartPatchAction.class);
        actions.add(NodeManagerStopPatchAction.class);
        actions.add(NodeManagerStartPatchAction.class);
        actions.add(WlsZdtPatchAction.class);
        actions.add(WlsZdtPushImagePatchAction.class);

        return actions;
    }

    @Override
    public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
        // Only the two ZDT plans change option requirements; for any other plan the options are
        // left untouched.
        if (isWlsZdtPatchPlan(options)) {
            // The administration server is required.
            options.getOption(WLS_ADMIN_HOST_KEY).setRequired(true);

            // Image location required when applying
            if (options.getCommand().isApply()) {
                options.getOption("image.location").setRequired(true);

                // When patches are given, an image is created from them
                if (options.getOption("patch.location").hasValue()
                        || options.getOption("patch.base.directory").hasValue()) {
                    // Setting create.image here is what makes loadTopology give the admin home the
                    // default product type.
                    options.getOption("create.image").setValue("true");
                }
            }

            if (options.getCommand().isApply() || options.getCommand().isRollback()) {
                options.getOption(WLS_ZDT_TARGET_KEY).setRequired(true);
                options.getOption("remote.image.location").setRequired(true);

                // The rollout plan also needs a backup home; marking the target required a second
                // time has no further effect.
                if (WLS_ZDT_PATCH_PLAN.equals(options.getOption("patch.plan").getValue())) {
                    options.getOption(WLS_ZDT_BACKUP_HOME_KEY).setRequired(true);
                    options.getOption(WLS_ZDT_TARGET_KEY).setRequired(true);
                }
            }
        }
    }

    @Override
    public void validatePatchSession(PatchSession patchSession) throws OPatchAutoException {
        // Base validation runs first; everything after it is FMW specific.
        super.validatePatchSession(patchSession);

        // Only the rollout plan turns on out-of-place patching; the push-image plan leaves the
        // session setting as it is.
        if (WLS_ZDT_PATCH_PLAN.equals(patchSession.getOptions().getOption("patch.plan").getValue())) {
            ((MutablePatchSession) patchSession).setOutOfPlaceEnabled(true);
        }

        List<Patch> patches = patchSession.getPatchInfo().getPatches();

        // Check if we have already been assigned targets for FMW.
        Set<PatchTarget> fmwPatchTargets = patchSession.getPatchPlanManager().getPatchTargets(FMW_PRODUCT_TYPE);
        // With FMW targets, determine the patch uptime option to use.
        if (!fmwPatchTargets.isEmpty()) {
            // A non-blank patch.uptime.option.override system property wins over every patch's own
            // value, because force skips the precedence comparison.
            String patchUptimeOptionOverride = System.getProperty("patch.uptime.option.override");
            if (!StringUtil.isNullOrEmpty(patchUptimeOptionOverride, true)) {
                _log.info("Forcing patch uptime option using value: " + patchUptimeOptionOverride);
                setPatchUptimeOption(patchUptimeOptionOverride, true);
                _log.info("Forced patch uptime option value: " + getPatchUptimeOption());
            } else {
                // Gather the delta patch uptime options of all instances and use the one with the highest
                // precedence.
                Map<String, String> uptimeOptions = new HashMap<String, String>();
                // Keys are logged as patches. When two instances report the same key, the one met
                // later in iteration order overwrites the earlier value.
                for (PatchTarget patchTarget : fmwPatchTargets) {
                    InstanceInventory instanceInventory = patchTarget.getInstanceInventory();

                    // Targets without an instance inventory contribute nothing.
                    if (instanceInventory != null) {
                        uptimeOptions.putAll(instanceInventory.getDeltaPatchUptimeOptions(patches));
                    }
                }

                Set<String> nonRollingPatches = new HashSet<String>();
                if (!uptimeOptions.isEmpty()) {
                    _log.info("Processing uptime options for patches " + uptimeOptions.keySet());

                    for (Map.Entry<String, String> entry : uptimeOptions.entrySet()) {
                        String uptimeOption = entry.getValue();
                        _log.info("Patch " + entry.getKey() + " has an uptime option value of " + uptimeOption);
                        // Each value is folded in without force, so getHighestPrecedence decides
                        // the result. Values equal to NONE, ignoring case, are also collected for
                        // the error message.
                        setPatchUptimeOption(uptimeOption, false);
                        if ("NONE".equalsIgnoreCase(uptimeOption)) {
                            nonRollingPatches.add(entry.getKey());
                        }
                    }
                }

                // If no patch reported a value, this call falls back to ROLLING and stores it.
                _log.info("Using patch uptime option value: " + getPatchUptimeOption());
                // A NONE result with more than one FMW target clashes with the plan named
                // "rolling"; e.g. two targets and one NONE patch fail with 71067, which lists that
                // patch.
                if (fmwPatchTargets.size() > 1 && this.getPatchUptimeOption().isNone()
                        && "rolling".equals(patchSession.getOptions()
                                .getOption("patch.plan").getValue())) {
                    throw new OPatchAutoException("71067",
                            new Object[] { "rolling", nonRollingPatches });
                }
            }
        } else {
            // With no FMW instance targets, a warning is reported if any patch carries ONLINE or
            // OFFLINE config actions, since no instance is there to run them; patching still goes
            // on.
            boolean onlineActions = hasPatchActionsWithCategory(patches, "ONLINE");
            boolean offlineActions = hasPatchActionsWithCategory(patches, "OFFLINE");
            if (onlineActions || offlineActions) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.config.actions.no.instance.warning",
                        new Object[0]));
            }
        }

        // Runs in both branches, after the uptime decision.
        validatePhaseNGoal(patchSession, fmwPatchTargets, patches);

    }

    /**
     * Validates Phase and Goals instances provided for apply and rollback.
     * Handles information data display
     * @param patchSession patch session
     * @param fmwPatchTargets patch target
     * @param patches list of patches provided for this session
     * @throws OPatchAutoException
     */
    private void validatePhaseNGoal(PatchSession patchSession, Set<PatchTarget> fmwPatchTargets,
            List<Patch> patches) throws OPatchAutoException {
        List<String> phasesNGoalsList = new ArrayList<String>();
        OPatchAutoOptions options = patchSession.getOptions();
        OPatchAutoOption phaseOption = options.getOption("phases");
        if (phaseOption.hasValue()) {
            // The phases option is split on commas only, so each entry keeps any surrounding
            // spaces and must match a goal or phase name exactly.
            phasesNGoalsList.addAll(Arrays.asList(phaseOption.getValue().split(",")));
        }

        // Apply validation
        if (patchSession.getCommand().isApply() && phaseOption.hasValue() && fmwPatchTargets.isEmpty()) {
            // Apply warns only when phases were given and there are no FMW instance targets;
            // rollback is checked only when such targets exist.
            validatePhaseNGoalApply(phasesNGoalsList);
        } else if (patchSession.getCommand().isRollback() && !fmwPatchTargets.isEmpty()) {// Rollback
            validatePhaseNGoalRollback(phasesNGoalsList, patches);
        }
    }

    /**
     * Validates the provided phases and goals list.
     * If no configuration patch is loaded and to be applied,
     * user provided phases and goals are skipped
     *
     * @param phasesNGoalsList user provided phases and goals
     */
    private void validatePhaseNGoalApply(List<String> phasesNGoalsList) {

        // Collects each product_patching goal the user named, each followed by one space; an empty
        // builder means there is nothing to warn about.
        StringBuilder skippedGoals = new StringBuilder("");
        if (phasesNGoalsList.contains(OfflinePhase.Goal.product_patching.getPhaseGoal())) {
            skippedGoals.append(OfflinePhase.Goal.product_patching.getPhaseGoal()).append(" ");
        }
        if (phasesNGoalsList.contains(OnlinePhase.Goal.product_patching.getPhaseGoal())) {
            skippedGoals.append(OnlinePhase.Goal.product_patching.getPhaseGoal()).append(" ");
        }

        if (skippedGoals.length() > 0) {
            String warningMsg = OPatchAutoHelper.getLocalizedString("FmwProductSupport.phase.actions.no.instance",
                    new Object[] {skippedGoals.toString()});
            displayValidationMessage(warningMsg);
        }
    }

    /**
     * Validates the provided phases and goals list.
     * If a configuration patch is loaded for rollback,
     * user provided phases and goals causes warning message
     *
     * @param phasesNGoalsList user provided phases and goals
     */
    private void validatePhaseNGoalRollback(List<String> phasesNGoalsList, List<Patch> patches) {
        // No patches means nothing to roll back, so there is no warning.
        if (patches == null || patches.isEmpty()) {
            return;
        }
        // The check matters only when the selection would include product patching: no phases
        // given, either product_patching goal named, or a whole offline or online phase named.
        boolean hasRequired = phasesNGoalsList.isEmpty()
                || phasesNGoalsList.contains(OfflinePhase.Goal.product_patching.getPhaseGoal())
                || phasesNGoalsList.contains(OnlinePhase.Goal.product_patching.getPhaseGoal())
                || phasesNGoalsList.contains(Phase.offline.name())
                || phasesNGoalsList.contains(Phase.online.name());
        if (!hasRequired) {
            return;
        }
        boolean hasConfigPatching = false;
        // Scans until the first deploy artifact that has any config action; the flag breaks out of
        // both loops.
        for (Patch patch : patches) {
            List<PatchDeployArtifact> patchDeployArtifacts = patch.getPatchDeployArtifacts();
            if (patchDeployArtifacts != null) {
                for (PatchDeployArtifact patchDeployArtifact : patchDeployArtifacts) {
                    List<PatchConfigAction> patchConfigActions = patchDeployArtifact.getPatchConfigAction();
                    if (!patchConfigActions.isEmpty()) {
                        hasConfigPatching = true;
                        break;
                    }
                }//for
            }//if patchDeployArtifacts
            if (hasConfigPatching) {
                break;
            }
        }//for patch
        if (hasConfigPatching) {
            String warningMsg = OPatchAutoHelper.getLocalizedString("FmwProductSupport.phase.actions.no.rollback",
                    new Object[0]);
            displayValidationMessage(warningMsg);
        }
    }

    /**
     * Null or empty messages are dropped; any other message is both logged as a warning and
     * reported to the user.
     */
    private void displayValidationMessage(String warningMsg) {
        if (!StringUtil.isNullOrEmpty(warningMsg)) {
            _log.log(Level.WARNING, warningMsg);
            Reporting.report(warningMsg);
        }
    }

    /**
     * Sets the Patch Uptime Option using the highest precedence value available.
     *
     * @param uptimeOption
     * @param force
     *            set the ptch uptime option even if there is a value that takes precedence.
     */
    private void setPatchUptimeOption(String uptimeOption, boolean force) {
        // The value is trimmed and compared ignoring case. NONE maps to NONE, FMW_ONLINE to
        // ONLINE, and FMW_ROLLING_SESSION and FMW_ROLLING_ORACLE_HOME to ROLLING.
        uptimeOption = uptimeOption != null ? uptimeOption.trim() : null;
        if ("NONE".equalsIgnoreCase(uptimeOption)) {
            // With force the new option replaces the current one; without force
            // getHighestPrecedence chooses between the current option and the new one.
            _patchUptimeOption = force ? PatchUptimeOption.NONE : PatchUptimeOption.getHighestPrecedence(
                    _patchUptimeOption, PatchUptimeOption.NONE);
        } else if ("FMW_ONLINE".equalsIgnoreCase(uptimeOption)) {
            _patchUptimeOption = force ? PatchUptimeOption.ONLINE : PatchUptimeOption.getHighestPrecedence(
                    _patchUptimeOption, PatchUptimeOption.ONLINE);
        } else {
            // An unrecognised string leaves option null, so without force getHighestPrecedence
            // gets null as the candidate; with force an unrecognised string yields ROLLING.
            PatchUptimeOption option = null;
            if ("FMW_ROLLING_SESSION".equalsIgnoreCase(uptimeOption)
                    || "FMW_ROLLING_ORACLE_HOME".equalsIgnoreCase(uptimeOption)) {
                option = PatchUptimeOption.ROLLING;
            }

            _patchUptimeOption = force ? PatchUptimeOption.ROLLING : PatchUptimeOption.getHighestPrecedence(
                    _patchUptimeOption, option);
        }
    }

    private boolean hasPatchActionsWithCategory(List<Patch> patches, String category) {

        // A null list, artifact list, action list or category list at any level counts as no
        // match.
        if (patches == null || category == null) {
            return false;
        }

        for (Patch patch : patches) {
            List<PatchDeployArtifact> patchDeployArtifacts = patch.getPatchDeployArtifacts();
            if (patchDeployArtifacts != null) {
                for (PatchDeployArtifact patchDeploy : patchDeployArtifacts) {
                    List<PatchConfigAction> patchConfigActions = patchDeploy.getPatchConfigAction();
                    if (patchConfigActions != null) {
                        for (PatchConfigAction patchConfigAction : patchConfigActions) {
                            List<String> categories = patchConfigAction.getCategory();
                            if (categories != null) {
                                for (String cat : categories) {
                                    // The match ignores case, so a category "online" matches an
                                    // ONLINE request; the search stops at the first match.
                                    if (category.equalsIgnoreCase(cat)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * @return the patch uptime option used, if it cannot be determined it will use the default rolling option.
     */
    public PatchUptimeOption getPatchUptimeOption() {
        // Defaults to ROLLING and stores it, so after the first call that default becomes the
        // value later non-forced setPatchUptimeOption calls are compared with.
        if (_patchUptimeOption == null) {
            _log.info("Defaulting patch uptime option to " + _defaultPatchUptimeOption);
            _patchUptimeOption = _defaultPatchUptimeOption;
        }

        return _patchUptimeOption;
    }

    @Override
    public Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets) {
        // Returns null for a null or empty set, and also when no target is an FMW admin server.
        if (patchTargets != null && !patchTargets.isEmpty()) {
            Set<PatchTarget> adminServerTargets = new LinkedHashSet<PatchTarget>();
            Set<PatchTarget> allOtherTargets = new LinkedHashSet<PatchTarget>();

            // Admin-server targets are FMW-typed targets whose instance has isAdminServer set to
            // "true". LinkedHashSets keep the incoming order in both groups.
            for (PatchTarget patchTarget : patchTargets) {
                if (patchTarget.getProductType().equals(getFmwProductType())
                        && Boolean.parseBoolean(patchTarget.getInstance().getProperty(
                                InstanceProperties.isAdminServer.name()))) {
                    adminServerTargets.add(patchTarget);
                } else {
                    allOtherTargets.add(patchTarget);
                }
            }

            if (!adminServerTargets.isEmpty()) {
                Set<PatchTarget> sorted = new LinkedHashSet<PatchTarget>();
                // Each admin server is followed by the other targets in its home, which are
                // removed so each is placed once; the remaining targets go last. E.g. A (admin,
                // home H1), B (H2), C (H1) gives A, C, B.
                for (PatchTarget adminServerPatchTarget : adminServerTargets) {
                    sorted.add(adminServerPatchTarget);
                    Iterator<PatchTarget> it = allOtherTargets.iterator();
                    while (it.hasNext()) {
                        PatchTarget patchTarget = it.next();
                        if (adminServerPatchTarget.getHome().equals(patchTarget.getHome())) {
                            sorted.add(patchTarget);
                            it.remove();
                        }
                    }
                }

                sorted.addAll(allOtherTargets);

                return sorted;
            }
        }

        return null;
    }

    public static boolean isWlsZdtPatchPlan(OPatchAutoOptions options) throws OPatchAutoException {
        OPatchAutoOption patchPlanOption = options.getOption("patch.plan");
        String patchPlan = patchPlanOption.getValue();

        // True for either ZDT plan; any other plan value, or none, gives false.
        return WLS_ZDT_PATCH_PLAN.equals(patchPlan) || WLS_ZDT_PUSH_IMAGE_PATCH_PLAN.equals(patchPlan);
    }

    @Override
    public Set<OPatchAutoOption> getOptions() {
        Set<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();

        // Offered for apply, rollback and resume. The validator below rejects a host that cannot
        // be resolved and a port that is not an integer from 0 to 65535.
        OPatchAutoOption wlsHost = OPatchAutoOption.getCommandOption(WLS_ADMIN_HOST_KEY, WLS_ADMIN_HOST_ARG,
                "opatchauto.option.wls.admin.host.description", new OPatchAutoCommand[] {OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume});
        wlsHost.setValueValidator(new OPatchAutoOption.ValueValidator() {
            @Override
            public void validate(String value) throws OPatchAutoException {
                // Blank values pass here; whether the option is required is decided separately in
                // updateOptions.
                if (!StringUtil.isNullOrEmpty(value)) {
                    HostPortUrlHolder hostPortUrlHolder;
                    try {
                        // A parse problem comes back as IllegalArgumentException and is rewrapped,
                        // so the framework sees an OPatchAutoException.
                        hostPortUrlHolder = OPatchAutoHelper.parseHostAndPort(value);
                    } catch (IllegalArgumentException e) {
                        throw new OPatchAutoException(e);
                    }

                    try {
                        // The name lookup only proves the host resolves; the address itself is
                        // discarded.
                        InetAddress.getByName(hostPortUrlHolder.getHost()).getHostAddress();
                    } catch (UnknownHostException e) {
                        throw new OPatchAutoException("71069", e, new Object[] {hostPortUrlHolder.getHost()});
                    }

                    if (hostPortUrlHolder.hasPort()) {
                        int port;
                        try {
                            port = Integer.parseInt(hostPortUrlHolder.getPort());
                        } catch (NumberFormatException e) {
                            throw new OPatchAutoException("71070", e, new Object[] {hostPortUrlHolder.getPort()});
                        }

                        // E.g. port 7001 passes, while 70000 or -1 fails with 71070, and a
                        // non-numeric port fails in parseInt with the same code.
                        if (port < 0 || port > 65535) {
                            throw new OPatchAutoException("71070", new Object[] {hostPortUrlHolder.getPort()});
                        }
                    }
                }
            }
        });
        options.add(wlsHost);

        // Hidden, and settable only on rollback and resume for both ZDT plans; on apply
        // loadTopology fills it with the new workflow id.
        OPatchAutoOption zdtWorkflow = OPatchAutoOption.getCommandOption(WLS_ZDT_WORKFLOW_ID_KEY,
                WLS_ZDT_WORKFLOW_ID_ARG, "opatchauto.option.wls.zdt.workflow.id.description", new OPatchAutoCommand[] {
                        OPatchAutoCommand.rollback, OPatchAutoCommand.resume});
        zdtWorkflow.setVisible(false);
        zdtWorkflow.addPatchPlans(WLS_ZDT_PATCH_PLAN, WLS_ZDT_PUSH_IMAGE_PATCH_PLAN);
        options.add(zdtWorkflow);

        // Apply-only and bound to the rollout plan, where updateOptions makes it required. On
        // rollback loadTopology reads it as the rollout home of the reverse rollout.
        OPatchAutoOption backupHome = OPatchAutoOption.getCommandOption(WLS_ZDT_BACKUP_HOME_KEY,
                WLS_ZDT_BACKUP_HOME_ARG, "opatchauto.option.wls.zdt.backup.home.description",
                new OPatchAutoCommand[] {OPatchAutoCommand.apply});
        backupHome.addPatchPlans(WLS_ZDT_PATCH_PLAN);
        options.add(backupHome);

        OPatchAutoOption target = OPatchAutoOption.getCommandOption(WLS_ZDT_TARGET_KEY, WLS_ZDT_TARGET_ARG,
                "opatchauto.option.wls.zdt.target.description", new OPatchAutoCommand[] {OPatchAutoCommand.apply});
        // Apply option for both ZDT plans; loadTopology reads it again on rollback.
        target.addPatchPlans(WLS_ZDT_PATCH_PLAN, WLS_ZDT_PUSH_IMAGE_PATCH_PLAN);
        options.add(target);

        OPatchAutoOption zdtOptions = OPatchAutoOption.getCommandOption(WLS_ZDT_OPTIONS_KEY, WLS_ZDT_OPTIONS_ARG,
                "opatchauto.option.wls.zdt.options.description", new OPatchAutoCommand[] {OPatchAutoCommand.apply});
        zdtOptions.addPatchPlans(WLS_ZDT_PATCH_PLAN, WLS_ZDT_PUSH_IMAGE_PATCH_PLAN);
        // The value is a comma-separated list of name=value pairs, checked one pair at a time; the
        // first bad pair stops validation.
        zdtOptions.setValueValidator(new OPatchAutoOption.ValueValidator() {
            @Override
            public void validate(String value) throws OPatchAutoException {
                if (!StringUtil.isNullOrEmpty(value, true)) {
                    String[] commaSplit = value.split(",");
                    for (String nameValue : commaSplit) {
                        // Each pair must split into exactly two parts. "a=b=c" gives three parts,
                        // and "name=" gives one because split drops trailing empty strings, so
                        // both fail with 71061; "=x" splits in two, but its empty name fails the
                        // same way.
                        String[] equalsSplit = nameValue.trim().split("=");
                        if (equalsSplit.length != 2) {
                            throw new OPatchAutoException("71061", new Object[] {value});
                        }

                        String name = equalsSplit[0].trim();
                        String val = equalsSplit[1].trim();

                        // isDryRun is refused, because the dry-run flag passed to initRollout is
                        // computed in loadTopology from analyze and the plan.
                        if (StringUtil.isNullOrEmpty(name, true)) {
                            throw new OPatchAutoException("71061", new Object[] {value});
                        } else if ("isDryRun".equalsIgnoreCase(name)) {
                            // This option is not allowed
                            throw new OPatchAutoException("71063", new Object[0]);
                        } else if ("isAutoRevertOnFailure".equalsIgnoreCase(name)
                                || "isSessionCompatible".equalsIgnoreCase(name)) {
                            // These options need to have boolean values
                            if (!"true".equalsIgnoreCase(val) && !"false".equalsIgnoreCase(val)) {
                                throw new OPatchAutoException("71062", new Object[] {name, val});
                            }
                        } else if ("shutdownTimeout".equalsIgnoreCase(name)
                                || "delayBetweenNodes".equalsIgnoreCase(name)) {
                            // These options need to have numeric values
                            try {
                                // E.g. shutdownTimeout=30 passes; -5 fails the range check and 3.5
                                // fails parsing, both with 71065.
                                int i = Integer.parseInt(val);
                                if (i < 0) {
                                    throw new OPatchAutoException("71065", new Object[] {name, val});
                                }
                            } catch (NumberFormatException e) {
                                throw new OPatchAutoException("71065", e, new Object[] {name, val});
                            }
                        } else if ("migrationProperties".equalsIgnoreCase(name)) {
                            // This option cannot have a null or empty value.
                            if (StringUtil.isNullOrEmpty(val, true)) {
                                throw new OPatchAutoException("71066", new Object[] {name});
                            }
                        } else {
                            // Names are matched ignoring case against the fixed list above; any
                            // other name, such as a misspelling, fails with 71064.
                            throw new OPatchAutoException("71064", new Object[] {name});
                        }
                    }
                }
            }
        });
        options.add(zdtOptions);

        return options;
    }

    @Override
    public Set<String> getResourceBundles() {
        // Bundle base names, kept in this order.
        LinkedHashSet<String> bundles = new LinkedHashSet<String>();
        bundles.add("resources/opatchauto-fmw/usage");
        bundles.add("resources/opatchauto-fmw/opatchauto-fmw");
        bundles.add("resources/opatchauto-fmw/messages");

        return bundles;
    }

    @Override
    public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {
        Set<OPatchAutoOptionGroup> optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();

        // Option lookups can throw the checked OPatchAutoException, which this override cannot
        // declare, so a failure becomes an IllegalStateException carrying message 71016.
        try {
            // Instance and topology are mutually exclusive.
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
                    FmwProductSupport.INSTANCE_TOPOLOGY_OPTION_GROUP, OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                    false, new OPatchAutoOption[] {options.getOption("instance"),
                            options.getOption("topology")}));

            // When an instance is specified, must specify the wallet if it exists
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(FmwProductSupport.INSTANCE_OPTION_GROUP,
                    OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, false,
                    new OPatchAutoOption[] {options.getOption("instance"),
                            options.getOption("wallet")}));

            // When an instance is specified, must specify the admin host if specified
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(FmwProductSupport.INSTANCE_ADMIN_OPTION_GROUP,
                    OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, false,
                    new OPatchAutoOption[] {options.getOption("instance"),
                            options.getOption(WLS_ADMIN_HOST_KEY)}));

            // When a topology is specified, must specify the wallet if it exists
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(FmwProductSupport.TOPOLOGY_OPTION_GROUP,
                    OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false,
                    new OPatchAutoOption[] {options.getOption("topology"),
                            options.getOption("wallet")}));
        } catch (OPatchAutoException e) {
            throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("71016", new Object[0]), e);
        }

        return optionGroups;
    }

    @Override
    public boolean isDefaultTopologyDisable(OPatchAutoOptions options) throws OPatchAutoException {
        // Both ZDT plans build their own topology in loadTopology, and for them the default
        // topology is switched off.
        if (isWlsZdtPatchPlan(options))
            return true;
        return false;
    }

    public WlsZdtHandler getWlsZdtHandler() {
        // Null until loadTopology runs with a ZDT plan.
        return _wlsZdtHandler;
    }

    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        // Called whatever the command or the outcome; a handler already closed on the push-image
        // apply path in loadTopology is closed again here.
        if (_wlsZdtHandler != null) {
            _wlsZdtHandler.close();
        }
    }

    @Override
    public Set<File> getAdditionalClasspath() throws OPatchAutoException {
        Set<File> files = new LinkedHashSet<File>();
        // Resolved under the OPatchAuto home.
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "wlserver/server/lib/wljmxclient.jar"));

        return files;
    }

    @Override
    public Set<File> getAdditionalCopyFiles() throws OPatchAutoException {
        Set<File> files = new LinkedHashSet<File>();
        // A jar and several directories, all resolved under the OPatchAuto home.
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "wlserver/modules/features/wlst.wls.classpath.jar"));
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "oracle_common/modules/fmwplatform"));
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "oracle_common/util/jython"));
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "wlserver/common/wlst"));
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "oracle_common/plugins/wlst"));
        files.add(new File(OPatchAutoHelper.getOPatchAutoHome(), "wlserver/server/lib"));

        return files;
    }


    /**
     * @return the product types handled by an external OPatchAuto.
     */
    @Override
    public Set<ProductType> getExternalOPatchAutoProductTypes() {
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        // Only ZDT node homes are handed to an external OPatchAuto; the admin and fmw types are
        // not.
        productTypes.add(_wlsZdtNodeProductType);

        return productTypes;
    }

    @Override
    public boolean isHomeCloningSupported(PatchTarget patchTarget) throws OPatchAutoException {
        // Clone helpers Script should be available inside OraHome.
        Set<String> scriptPaths = new LinkedHashSet<String>();
        scriptPaths.add(COPY_BINARY_UNIX_SCRIPT);
        scriptPaths.add(COPY_BINARY_WINDOWS_SCRIPT);
        scriptPaths.add(PASTE_BINARY_UNIX_SCRIPT);
        scriptPaths.add(PASTE_BINARY_WINDOWS_SCRIPT);
        // All four copy and paste scripts, for both platforms, are checked on the target's host
        // under its home location.
        return OPatchAutoHelper.pathsExist(patchTarget.getHome().getLocation(), scriptPaths, patchTarget.getHost(),
                true, "file");
    }

    @Override
    public void cloneHome(File sourceHome, File destHome) throws OPatchAutoException {
        // Copy the oraInst.loc to a tmp location;
        // this file will be used by the paste binary after cloning.
        File invPtrLoc = null;
        // The source home's oraInst.loc is passed in explicitly, so on non-Windows it is copied
        // into java.io.tmpdir before the home is copied. On Windows, or when the file is missing,
        // the path stays null.
        String invPtrLocPath = copyInvPtrToTmp(sourceHome, new File(sourceHome, "oraInst.loc").getAbsolutePath(), new File(System.getProperty("java.io.tmpdir")));
        if(!StringUtil.isNullOrEmpty(invPtrLocPath, true)) {
            invPtrLoc  = new File(invPtrLocPath);
        }
        try {
            Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.cloning.home", new Object[] {
                    sourceHome, destHome}));
            // Full directory copy first; the paste script then registers the new destination in
            // the central inventory.
            DirectoryCopy.copy(sourceHome, destHome);

            // Execute paste binary command to update central inventory
            File script = new File(sourceHome, getPasteScriptName());
            // The paste script is taken from the source home, not from the copy. A missing script
            // raises FileNotFoundException, which is rewrapped below as OPatchAutoException.
            if (!script.exists()) {
                throw new FileNotFoundException(OPatchAutoHelper.getPublishedMessage(
                        "71073", new Object[] {script}));
            }

            getCloneActionHandler().executePasteBinary(script, destHome,
                    OPatchAutoHelper.getFilePath(invPtrLoc), true);
        } catch (IOException e) {
            throw new OPatchAutoException(e);
        } finally {
            // The temporary pointer copy is removed on every exit; if the delete fails, it is
            // scheduled for removal when the JVM exits.
            if (invPtrLoc != null && !invPtrLoc.delete()) {
                invPtrLoc.deleteOnExit();
            }
        }
    }

    @Override
    public void applyClonedHome(File clonedSourceHome, File destHome, File backupHome, String invPtrLoc)
            throws OPatchAutoException {
        File tmpDir = null;
        // restore and homeMoved together decide cleanup: the backup is put back only when a step
        // fails after the destination home was renamed away.
        boolean restore = false;
        boolean homeMoved = false;
        try {
            // Temp folder for the saved pointer file; if it cannot be created, the method stops
            // with 71028 before anything is touched.
            tmpDir = TempFileHandler.getTempFolder("clone-fmw", "tmp", false);
        } catch (IOException e) {
            throw new OPatchAutoException("71028", e, new Object[0]);
        }

        try {
            // Copy the oraInst.loc to tmp location
            // and detach oracle home.
            String tmpInvPtrLoc = copyInvPtrToTmp(destHome, invPtrLoc, tmpDir);
            if (tmpInvPtrLoc != null) {
                invPtrLoc = tmpInvPtrLoc;
            }
            detachHome(destHome);

            // Move current (destination) home to backup home before applying clone/cloned image.
            _log.info("Backing up home " + destHome + " to " + backupHome);
            if (!destHome.renameTo(backupHome)) {
                // A failed rename stops with 71029; homeMoved is still false then, so no restore
                // is attempted.
                throw new OPatchAutoException("71029", new Object[] {destHome, backupHome});
            }
            homeMoved = true;

            // Move the cloned home to the final destination location.
            detachHome(clonedSourceHome);
            // The clone is detached at its old location before it is moved into place, and the
            // paste script then registers it again.
            if (!clonedSourceHome.renameTo(destHome)) {
                throw new OPatchAutoException("71029", new Object[] {clonedSourceHome, destHome});
            }

            File script = new File(destHome, getPasteScriptName());
            try {
                if (!script.exists()) {
                    throw new FileNotFoundException(OPatchAutoHelper.getPublishedMessage("71073", new Object[] {script}));
                }

                // Update central inventory by invoking paste binary.
                getCloneActionHandler().executePasteBinary(script, destHome, invPtrLoc, true);
            } catch (IOException ioe) {
                throw new OPatchAutoException(ioe);
            }
        } catch (OPatchAutoException e) {
            // Any failure sets restore and is rethrown unchanged.
            restore = true;
            throw e;
        } catch (Exception e) {
            restore = true;
            throw e;
        } finally {
            // Restore home after application failure
            if (restore && homeMoved && backupHome != null) {
                // restoreHome deletes the half-applied destination, moves the backup back and
                // reattaches it with the saved pointer file.
                restoreHome(destHome, backupHome, invPtrLoc);
            }
            if (tmpDir != null) {
                // The temp folder holding the pointer copy is always removed.
                Delete.delete(tmpDir);
            }
        }
    }

    /**
     * Used to create a home image for FMW products.
     *
     * @param sourceHome
     * @param imageFile
     * @param invPtrLoc
     */
    @Override
    public void imageHome(File sourceHome, File imageFile, String invPtrLoc) throws OPatchAutoException {
        // Preconditions: the source must be an existing directory and the image must not exist
        // yet. Missing parent directories of the image are created.
        if (sourceHome == null) {
            throw new OPatchAutoException("71018", new Object[0]);
        } else if (!sourceHome.isDirectory()) {
            throw new OPatchAutoException("71019", new Object[] {sourceHome});
        }

        if (imageFile == null) {
            throw new OPatchAutoException("71020", new Object[0]);
        } else if (imageFile.exists()) {
            throw new OPatchAutoException("71021", new Object[0]);
        }

        File parentFile = imageFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                throw new OPatchAutoException("71022", new Object[] {parentFile});
            }
        }

        try {
            File script;
            // The script is chosen by the platform this code runs on.
            if (ComdevHelper.isWindows()) {
                script = new File(sourceHome, COPY_BINARY_WINDOWS_SCRIPT);
            } else {
                script = new File(sourceHome, COPY_BINARY_UNIX_SCRIPT);
            }

            if (!script.exists()) {
                throw new FileNotFoundException(OPatchAutoHelper.getPublishedMessage("71023", new Object[] {script}));
            }

            _log.info("Creating home image " + imageFile + " from home location " + sourceHome);
            getCloneActionHandler().executeCopyScript(script, imageFile, sourceHome, invPtrLoc);
        } catch (OPatchAutoException e) {
            // OPatchAutoException passes through unchanged; any other exception, including the
            // FileNotFoundException for a missing script, is wrapped as 71025.
            throw e;
        } catch (Exception e) {
            throw new OPatchAutoException("71025", e, new Object[0]);
        }
    }

    /**
     * Used to paste the home image for FMW products.
     *
     * @param imageFile
     * @param destHome
     * @param backupHome
     * @param invPtrLoc
     */
    @Override
    public void applyHomeImage(File imageFile, File destHome, File backupHome, String invPtrLoc)
            throws OPatchAutoException {
        // Preconditions are checked before anything moves: the image exists, and neither the
        // destination nor the backup home is null.
        if (imageFile == null) {
            throw new OPatchAutoException("71020", new Object[0]);
        } else if (!imageFile.exists()) {
            throw new OPatchAutoException("71026", new Object[] {imageFile});
        }

        if (destHome == null) {
            throw new OPatchAutoException("71027", new Object[0]);
        }

        if (backupHome == null) {
            throw new OPatchAutoException("71071", new Object[0]);
        }

        File tmpDir = null;
        boolean restore = false;
        boolean homeMoved = false;
        try {
            try {
                // Created inside the outer try, so a failure here still reaches the finally block,
                // where homeMoved is false and nothing is restored.
                tmpDir = TempFileHandler.getTempFolder("clone-fmw", "tmp", false);
            } catch (IOException e) {
                throw new OPatchAutoException("71028", e, new Object[0]);
            }

            // Move current (destination) home to backup home before applying image.
            if (destHome.exists()) {
                // Copy the oraInst.loc to tmp location
                // and detach oracle home.
                String tmpInvPtrLoc = copyInvPtrToTmp(destHome, invPtrLoc, tmpDir);
                if (tmpInvPtrLoc != null) {
                    invPtrLoc = tmpInvPtrLoc;
                }
                // An existing destination is detached and moved to the backup location; a missing
                // one is skipped. In both cases homeMoved becomes true.
                detachHome(destHome);
                Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.backing.up.home", new Object[] {
                        destHome, backupHome}));
                if (!destHome.renameTo(backupHome)) {
                    throw new OPatchAutoException("71029", new Object[] {destHome, backupHome});
                }
            }
            homeMoved = true;

            // The paste tool is read from the image itself, because the destination home has just
            // been moved away.
            JarHelper jarHelper = new JarHelper(imageFile);
            // Check for paste tool inside the image
            Collection<String> entries = jarHelper.getEntries();
            JarEntry pasteScriptPath = null;
            String pasteScriptName = null;
            JarEntry cloneClientJarPath = null;
            String cloneClientJarName = null;
            // scriptName is the full relative path, so a matching entry must end with the whole
            // oracle_common/bin path plus the script name, whatever prefix the image adds.
            String scriptName = getPasteScriptName();
            for (String entry : entries) {
                // Entries are matched by path suffix. If lookup by the listed name fails, the
                // backslash form is tried. The file name is the part after the last slash, e.g.
                // oracle_common/bin/pasteBinary.sh gives pasteBinary.sh.
                if (pasteScriptPath == null && entry.endsWith(scriptName)) {
                    pasteScriptPath = jarHelper.getJarEntry(entry);
                    if (pasteScriptPath == null) {
                        pasteScriptPath = jarHelper.getJarEntry(entry.replace("/", "\\"));
                    }
                    String[] split = entry.split("/");
                    pasteScriptName = split[split.length - 1];
                } else if (cloneClientJarPath == null && entry.endsWith(CLONING_CLIENT_JAR)) {
                    cloneClientJarPath = jarHelper.getJarEntry(entry);
                    if (cloneClientJarPath == null) {
                        cloneClientJarPath = jarHelper.getJarEntry(entry.replace("/", "\\"));
                    }

                    String[] split = entry.split("/");
                    cloneClientJarName = split[split.length - 1];
                }

                // Scanning stops once both the script and the cloning client jar are found; a
                // missing one fails with 71030 or 71031.
                if (pasteScriptPath != null && cloneClientJarPath != null) {
                    break;
                }
            }

            if (pasteScriptPath == null) {
                throw new OPatchAutoException("71030", new Object[] {scriptName, imageFile});
            }

            if (cloneClientJarPath == null) {
                throw new OPatchAutoException("71031", new Object[] {imageFile});
            }

            // Copy the paste tool to tmp dir
            File script = new File(tmpDir, pasteScriptName);
            // The script and the jar are extracted side by side into the temp folder. The script
            // is then made readable and executable for its owner only.
            jarHelper.extract(pasteScriptPath, script);
            jarHelper.extract(cloneClientJarPath, new File(tmpDir, cloneClientJarName));
            // The jar is closed after extraction and before the script runs.
            jarHelper.close();
            script.setReadable(true, true);
            script.setExecutable(true, true);

            _log.info("Applying home image " + imageFile + " to home location " + destHome);

            Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.applying.clone.image",
                    new Object[] {destHome}));

            // The extracted script is run with the image, the destination home and the saved
            // pointer path.
            getCloneActionHandler().executePasteBinary(script, imageFile, destHome, invPtrLoc, false);
            // The backup is kept unless the delete.apply.image.backup.home system property is
            // "true".
            if (backupHome != null && Boolean.getBoolean("delete.apply.image.backup.home")) {
                // Cleanup the backup home.
                Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.deleting.home.backup",
                        new Object[] {backupHome}));
                Delete.delete(backupHome);
            }
        } catch (OPatchAutoException e) {
            restore = true;
            throw e;
        } catch (Exception e) {
            restore = true;
            // Any unexpected exception sets restore and is wrapped as 71033.
            throw new OPatchAutoException("71033", e, new Object[0]);
        } finally {
            // Restore home after application failure
            if (restore && homeMoved && backupHome != null) {
                restoreHome(destHome, backupHome, invPtrLoc);
            }

            if (tmpDir != null) {
                Delete.delete(tmpDir);
            }
        }
    }

    private String getPasteScriptName() {
        // Relative path chosen by platform; it is resolved against a home, or matched as the
        // suffix of an image entry.
        return ComdevHelper.isWindows() ? PASTE_BINARY_WINDOWS_SCRIPT : PASTE_BINARY_UNIX_SCRIPT;
    }

    /**
     * Deletes whatever is at destHome before moving the backup back; attach failures are only
     * logged.
     */
    private void restoreHome(File destHome, File backupHome, String invPtrLoc) {
        Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.restoring.backup.home", new Object[] {
                backupHome, destHome}));
        Delete.delete(destHome);
        backupHome.renameTo(destHome);
        attachHome(destHome, invPtrLoc);
    }

    /**
     * Copies the oraInst.loc file from destination home to a tmp location.
     * This file is used to revert back the home.
     *
     * @param oracleHome
     * @param invPtrLoc
     * @param tmpDir
     *
     */
    private String copyInvPtrToTmp(File oracleHome, String invPtrLoc, File tmpDir) {
        String updatedInvPtrLoc = null;
        // This is applicable only for *nix system
        if (!ComdevHelper.isWindows() && (StringUtil.isNullOrEmpty(invPtrLoc, true) || invPtrLoc.startsWith(oracleHome.getAbsolutePath()))) {
            File srcInvPtrLoc = StringUtil.isNullOrEmpty(invPtrLoc, true) ? new File(oracleHome, "oraInst.loc") : new File(invPtrLoc);
            if (srcInvPtrLoc.exists()) {
                // A timestamp in the name keeps repeated copies in one folder apart.
                File invPtrLocFile = new File(tmpDir, "oraInst-" + OPatchAutoHelper.getCurrentDateTimeStamp() + ".loc");
                try {
                    FileCopy.copy(srcInvPtrLoc, invPtrLocFile);
                    updatedInvPtrLoc = invPtrLocFile.getAbsolutePath();
                } catch (IOException e) {
                    // A copy failure is logged and null is returned, so callers fall back to the
                    // original path.
                    _log.log(Level.WARNING,"Failed to copy oraInst.loc from destination home " + oracleHome,e);
                }
            } else {
                // Log a warning
                _log.log(Level.WARNING, "The inventory pointer location file did not exist: " + invPtrLoc);
            }
        }
        return updatedInvPtrLoc;
    }

    /**
     * Used to rollback the home image for FMW products. The current home is moved to a temporary backup location
     * before the rename operation and the backup is removed in the end.
     *
     * @param currentHome
     * @param originalHome
     * @param invPtrLoc
     * @throws OPatchAutoException
     */
    @Override
    public void rollbackToOriginalHome(File currentHome, File originalHome, String invPtrLoc)
            throws OPatchAutoException {
        boolean restore = false;
        File backupHome = null;
        try {
            if (currentHome == null) {
                throw new OPatchAutoException("71071", new Object[0]);
            }

            if (originalHome == null) {
                throw new OPatchAutoException("71072", new Object[0]);
            }

            // The current home is detached and set aside under a timestamped name, e.g. /u01/oh
            // becomes /u01/oh.tmp-<timestamp>, before the original home is moved into its place.
            detachHome(currentHome);

            backupHome = new File(currentHome + ".tmp-" + OPatchAutoHelper.getCurrentDateTimeStamp());
            if (!currentHome.renameTo(backupHome)) {
                throw new OPatchAutoException("71029", new Object[] {currentHome, backupHome});
            }

            // Move the original home back to the current home location
            if (!originalHome.renameTo(currentHome)) {
                // Only a failed second move sets restore; the set-aside home is then moved back.
                restore = true;
                throw new OPatchAutoException("71029", new Object[] {originalHome, currentHome});
            }
        } finally {
            if (restore && backupHome != null) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("FmwProductSupport.restoring.backup.home",
                        new Object[] {backupHome, currentHome}));
                Delete.delete(currentHome);
                backupHome.renameTo(currentHome);
            }
            // Whichever home ends up at currentHome is attached, and the set-aside directory, if
            // still present, is deleted, so on success the previous current home is discarded.
            attachHome(currentHome, invPtrLoc);
            Delete.delete(backupHome);
        }
    }

    @Override
    public void clearClonedHome(File cloneHome) throws OPatchAutoException {
        // Detach cloned home
        detachHome(cloneHome);
        // Detach must run before deletion, because the detach script lives inside the directory
        // being deleted.
        Delete.delete(cloneHome);
    }

    /**
     * @param destHome
     * @param invPtrLoc
     */
    private void attachHome(File destHome, String invPtrLoc) {
        List<String> commands = new ArrayList<String>();
        // The attach script lives in the home's oui/bin folder with a platform extension. Without
        // an explicit pointer, the home's own oraInst.loc is used; if its path cannot be resolved,
        // the script runs without -invPtrLoc.
        String ext = ComdevHelper.isWindows() ? ".cmd" : ".sh";
        File attachHome = new File(destHome, "oui/bin/" + "attachHome" + ext);
        commands.add(attachHome.getAbsolutePath());
        File srcInvPtrLoc = StringUtil.isNullOrEmpty(invPtrLoc, true) ? new File(destHome, "oraInst.loc") : new File(invPtrLoc);
        try {
            String invPtrPath = OPatchAutoHelper.getFilePath(srcInvPtrLoc);
            commands.add("-invPtrLoc");
            commands.add(invPtrPath);
        } catch (IOException e1) {
            _log.log(Level.WARNING, "Failed to find inv ptr file path", e1);
        }

        try {
            // A non-zero exit or an I/O error is only logged, so attach never throws into the
            // restore or cleanup code that calls it.
            if (OPatchAutoHelper.runtimeExec(commands, false, true) != 0) {
                _log.warning("Failed to attch home " + destHome);
            }
        } catch (IOException e) {
            _log.log(Level.WARNING, "Failed to attach home " + destHome, e);
        }
    }

    /**
     * @param destHome
     */
    private void detachHome(File destHome) {
        List<String> commands = new ArrayList<String>();
        String ext = ComdevHelper.isWindows() ? ".cmd" : ".sh";
        // The script sits inside the home being detached, so this must run before that home is
        // renamed or deleted; failures are only logged.
        File detachHome = new File(destHome, "oui/bin/" + "detachHome" + ext);
        commands.add(detachHome.getAbsolutePath());
        try {
            if (OPatchAutoHelper.runtimeExec(commands, false, true) != 0) {
                _log.warning("Failed to detach home " + destHome);
            }
        } catch (IOException e) {
            _log.log(Level.WARNING, "Failed to detach home " + destHome, e);
        }
    }

    public FMWCloneActionHandler getCloneActionHandler() {
        // Created on first use and then reused by every clone, image and paste method.
        if (_fmwCloneActionHandler == null) {
            _fmwCloneActionHandler = new FMWCloneActionHandler();
        }

        return _fmwCloneActionHandler;
    }

}
