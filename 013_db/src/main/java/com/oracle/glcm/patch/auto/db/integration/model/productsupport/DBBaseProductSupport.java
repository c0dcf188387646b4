/*
 * Adapts the shared DB patching framework for grid, RAC, SIHA and SIDB homes by registering
 * product types, command-line options, option groups, patch action classes and named patch plans,
 * and by driving a patching session. initialize() prepares SessionData, the environment,
 * ORACLE_HOME and a CRSTopologyBuilder. loadTopology() then builds the topology with that builder,
 * records OOP session details, zips the patch if needed and runs post-topology validation.
 * postPatchSessionInit() attaches clone homes from the OOP session cookie to targets and to the
 * planner's clone cache. closeSession() distributes and deletes session files, writes summaries
 * and then clears the builder and command, so a new session must start again from initialize().
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.TrackOOPSessions;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.CloneCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.PatchZipConstructor;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CloneOracleHomeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CloneOracleHomeStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DeletePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.GIMRPostPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.GIMRPrePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.GIOnlinePostPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.GIOnlinePrePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OJVMPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OPatchAutoBinaryAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.RHPPostPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.RHPPrePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.RRPInPlacePrePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.RemoteDeleteAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.RunRootAddRDBMSPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.SwitchAnalyzeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.ValidationPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOneAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RemoteGIStopAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.ClusterStartupFinalizeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyDatapatchLibsAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyHomePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyOBHPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyOOPSessionFilePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.DatabaseStartupFinalizeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.GIMRPrePostOOPPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.PostCloneOracleHomeAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.TwoStageOOPPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.TwoStagePostApplyOOPAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.DeleteInactivePatchesOOP;
import com.oracle.glcm.patch.auto.db.integration.controller.action.TwoStagePostApplyInPlaceAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DeleteInactivePatchesInPlace;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.sidb.SIDBSwitchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.helper.ProductSupportAgent;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.CRSTopologyBuilder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPHomeInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.report.patches.DBPatchReporting;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.report.OPatchAutoReportingManager;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchInfo;
import com.oracle.glcm.patch.auto.session.PatchInfoImpl;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;

/**
 * Keeps per-session state in the skipGridHome field and in inherited fields (_topologyBuilder,
 * command, _summaryCreator, the option lists). It also drives process-wide singletons:
 * SessionData, PatchPlanner, OOPSessionInfoHandler and PatchIDProcessor. State written by one
 * lifecycle method is read by the next, so the framework's call order matters. For example,
 * handleOOPSession casts the builder that initialize created.
 */
public class DBBaseProductSupport extends DBCommonSupport {

    private static final Logger _log =
            Logger.getLogger(DBBaseProductSupport.class.getName());

    /**
     * The value of each constant is the plan name that updateOptions writes into the "patch.plan"
     * option and that getPatchPlans lists. The description is a resource key, which
     * getPatchPlanDescription resolves against the "opatchauto" bundle.
     */
    enum DBPatchPlan {
        PATCH_PLAN_SIHA ("siha", "opatchauto.plan.siha.desc"),
        PATCH_PLAN_CRS_ROLLING ("crs-rolling", "opatchauto.plan.crs-rolling.desc"),
        PATCH_PLAN_CRS_NONROLLING ("crs-nonrolling", "opatchauto.plan.crs-nonrolling.desc"),
        PATCH_PLAN_OOP_ROLLING ("oop-rolling", "opatchauto.plan.oop-rolling.desc"),
        PATCH_PLAN_OOP_NON_ROLLING ("oop-non-rolling", "opatchauto.plan.oop-rolling.desc");

        private String patchPlan;
        private String desc;

        DBPatchPlan (String type, String desc) {
            this.patchPlan = type;
            this.desc = desc;
        }

        public String getValue()  {
            return patchPlan;
        }

        public String getDescription() {
            return desc;
        }
    }

    /**
     * Set in initialize. For action commands it comes from the serialized container's
     * SKIP_GRID_HOME parameter; otherwise it is true when -sidbonly is "true" or -sidb is switched
     * on. When true, initialize points ORACLE_HOME at the OPatchAuto home rather than the grid
     * home. postPatchSessionInit then skips creating the session init file and closeSession skips
     * deleting it.
     */
    boolean skipGridHome = false;

    @Override
    public Set<ProductType> loadProductTypes() {
        // A LinkedHashSet keeps insertion order, which is what makes the order rule below hold; a
        // plain HashSet would lose it.
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        /*
         * Load all the product types which are supported by this Product Support
         * IMPORTANT: ProductTypes are loaded in the order they are added.
         */
        productTypes.add(new GIProductType());
        productTypes.add(new RACProductType());
        productTypes.add(new RACSharedProductType());
        productTypes.add(new RACNonSharedProductType());
        productTypes.add(new SIHAProductType());
        productTypes.add(new SIDBProductType());

        if ( _log.isLoggable(Level.INFO)) _log.log(Level.INFO,"Product types loaded...");
        return productTypes;
    }

    /**
     * Does its work once per session, while no topology is set and hasGridOrSidb(options) holds; a
     * second call finds the topology and returns. The steps depend on each other in order. The
     * builder must build before handleOOPSession reads its topology, and setTopology must come
     * before the zip and the validation, which both read getTopology(). A failed validation aborts
     * the load with an exception, although the topology has already been set by then.
     */
    @Override
    public void loadTopology(OPatchAutoOptions options,
                             CredentialManager credentialManager) throws OPatchAutoException {

        /*
         * Currently all the processing and loading of the topology/population
         * of the topology is happening from the base product support
         * To supports all the existing behaviors
         */

        if ( getTopology() == null && hasGridOrSidb(options)) {

            // Tell the topology builder whether the default product type is required
            _topologyBuilder.setDefaultProductTypeRequired(isDefaultTopologyDisable(options));

            // The superclass load runs first. The planner logs are set up and all log files
            // re-owned only after it, so files it created get the same ownership.
            super.loadTopology(options, credentialManager);
            PatchPlanner.getInstance().getLogger().setupLogs();
            IOUtils.chownAllLogFiles();

            // Populates the builder's topology, lib path map and system instance file, which the
            // following steps read.
            _topologyBuilder.buildTopology(credentialManager);

            // Needs the built topology and, for OOP sessions, the builder's system instance file,
            // so it cannot move above buildTopology.
            handleOOPSession(options, credentialManager);

            //libPathMap expose through ProductSupport.
            this.libPathMap.putAll(_topologyBuilder
                    .getLibPathMap());

            //Store the database home details which are already registered with the policy/admin managed
            storeAdminPolicyManagedSkippedDBSummary();

            // Published here so that isPatchCompressionRequired, which checks home owners, and
            // validate both see the built topology.
            setTopology(_topologyBuilder.getTopology());

            //creating zip
            if(isPatchCompressionRequired(options)){

                if ( _log.isLoggable(Level.INFO)) _log.log(Level.INFO,"Creating zip from patch...");
                // The zip is made from the patch location in the options, and the homes come from
                // the topology just set.
                String patchLocation = DBPatchingHelper.getPatchLocation(options);
                PatchZipConstructor patchZipConstructor = new PatchZipConstructor();
                patchZipConstructor.createzip(getTopology(), patchLocation);

            }

            final OPatchAutoOption deployOnlyOption =
                    options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
            // Boolean.valueOf yields false for a null value or any text other than "true" in any
            // case, so a missing -deployonly value counts as not deploy-only.
            final Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());

            //error code to be thrown
            int status = 0;
            Object payLoad = null;

            // Deploy-only sessions and report commands skip post-topology validation entirely.
            if(!isDeployOnly && !command.isReport()) {
                final List<ValidationResult> failedValidations = validate(options);
                if (!failedValidations.isEmpty()) {
                    // Only the first failure is turned into the error. If two validations fail,
                    // the error code and payload of the first in the list are used and the second
                    // is dropped.
                    status = failedValidations.get(0).getFailureReason().getErrorCode();
                    payLoad = failedValidations.get(0).getPayload();
                }
            }

            // Status 0 means no validation failed or validation was skipped. A non-zero code is
            // mapped to its published message with the first failure's payload as the argument.
            if (status != 0) {
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer
                    .toString(status), payLoad), new Object[] { });
            }
        }
    }

    /**
     * Fills a ValidationParam, indexed by ValidationParamKey ordinals, with everything the
     * POST_TOPOLOGY checks read and hands it to DBValidationController. The returned list holds
     * only failed checks, so an empty list means the session may continue. It reads getTopology(),
     * so it must run after loadTopology has called setTopology.
     */
    private List<ValidationResult> validate(OPatchAutoOptions options)
            throws OPatchAutoException {

        final ValidationParam params = new ValidationParam();
        params.set(ValidationParamKey.TOPOLOGY.ordinal(), getTopology());
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), PatchPlanner
            .getInstance().getConfigGraph());
        params.set(ValidationParamKey.PERL_LIB_MAP.ordinal(), getLibPathMap());
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(),
            ValidationPhase.POST_TOPOLOGY);
        final OPatchAutoOption option =
                 options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
        // The remote flag is read as a parsed value here, while updateOptions and handleOOPSession
        // read the same option through isSwitchEnabled.
        final boolean isRemote = Boolean.valueOf(option.getValue());
        params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), isRemote);
        final boolean isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
        params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), isAnalyzeSession);

        params.set(ValidationParamKey.OOP_ENABLED.ordinal(), DBPatchingHelper.isOOPPatchingSession(options));

        params.set(ValidationParamKey.OOP_OPERATION_TYPE.ordinal(), DBPatchingHelper.getOperationType(options));

        params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));

        params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(),
                DBPatchingHelper.isGenerateStepCommand(options));
        params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(),
                options.getOption(DBProductParameterConstants
                    .NONROLLING_MODE_KEY.getValue()).isSwitchEnabled());

        // Either form of the single-database request counts: -sidbonly with the value "true", or
        // the -sidb switch.
        final boolean sidbOnlyOption = Boolean.valueOf(options.getOption(
                        DBProductParameterConstants.SIDB_ONLY.getValue()).getValue()) ||
                options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
        // SIDB_ONLY is set only when requested; otherwise the slot is left unset rather than set
        // to false.
        if(sidbOnlyOption) {
            params.set(ValidationParamKey.SIDB_ONLY.ordinal(), true);
        }
        /*
         * If ID is passed for rollback, patch Location will be empty.
         */
        if(!(command.isRollback() &&
                       !StringUtil.isNullOrEmpty(options.getOption("id").getValue()))
                   && !DBPatchingHelper.isOOPSwitchPatchingSession(options)){
            // The patch location is passed only when neither case holds. A rollback with -id "123"
            // has no patch location, and an OOP switch session works from clones that are already
            // prepared.
            params.set(ValidationParamKey.PATCH_LOC.ordinal(),
                               DBPatchingHelper.getPatchLocation(options));
        }

        final DBValidationController validationController =
            new DBValidationController();
        // An empty result means every check passed; loadTopology uses only the first entry of a
        // non-empty result.
        final List<ValidationResult> failedValidations = validationController.invoke(params);
        return failedValidations;
    }

    /**
     * Records OOP session details with the singleton OOPSessionInfoHandler, which later steps read
     * back. A fresh prepare or single-step session calls initializeSessionInfo with the patch, the
     * topology and the mode flags. A fresh switch or switch-rollback calls
     * initializeSwitchSession. A resumed session changes nothing, because its cookie was already
     * loaded in initialize. Non-OOP sessions skip the method's body.
     */
    private void handleOOPSession(OPatchAutoOptions options,
                                  CredentialManager credentialManager) throws OPatchAutoException {

        // The host placeholder in the file template is replaced with the local OPatchAuto host
        // name stripped of its domain, giving each node its own session file name.
        String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
        sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", DBPatchingHelper
            .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));

        // The name is appended to the OPatchAuto home by plain string concatenation; no separator
        // is inserted.
        final String oopSessionFilePath =
            OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;

        if(DBPatchingHelper.isOOPPatchingSession(options)) {
            final OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
            oopSessionInfoHandler.setCredentialManager(credentialManager);

            // The cast holds because initialize always builds _topologyBuilder as a
            // CRSTopologyBuilder for non-action commands.
            final File systemInstanceFileObj =
                ((CRSTopologyBuilder) _topologyBuilder).getSystemInstanceFile();
            // A resumed prepare or single-step session does not enter this branch, so the session
            // info recorded by the first run is kept.
            if( (DBPatchingHelper.isSingleOOPPatchingSession(options) ||
                DBPatchingHelper.isOOPPreparePatchingSession(options))
                && !command.isResumed() ) {
                /*
                 * Fresh prepare or single-step session: initialize the session info.
                 */
                final String patchDirName = getPatchDirName(options);
                // Null unless -silent was given with a value; the handler receives this properties
                // file path as is.
                final String cloneHomePathPropertiesFile = getClonePropertiesFilePath(options);

                final String sessionID = options.getOption("session").getValue();

                final String systemInstanceFile = systemInstanceFileObj.getAbsolutePath();

                // Passes everything later steps need: the system instance file, the patch
                // directory name, the topology and OOP operation type, the clone properties file,
                // the remote and nonrolling switches, the patch location and the session id.
                oopSessionInfoHandler.initializeSessionInfo(systemInstanceFile, patchDirName,
                        _topologyBuilder.getTopology(),
                        DBPatchingHelper.getOperationType(options),
                        cloneHomePathPropertiesFile,
                        options.getOption(DBProductParameterConstants
                                .REMOTE_KEY.getValue()).isSwitchEnabled(),
                        options.getOption(DBProductParameterConstants
                                .NONROLLING_MODE_KEY.getValue()).isSwitchEnabled(),
                        DBPatchingHelper.getPatchLocation(options),
                        sessionID);
            } else if (DBPatchingHelper.isOOPSwitchPatchingSession(options) && !command.isResumed()){
                // Defaults to SWITCH and becomes ROLLBACK when the command is a rollback, so a
                // switch-back is recorded as a rollback.
                OOPSessionCookie.OOPOperationType oopOperationType =
                        OOPSessionCookie.OOPOperationType.SWITCH;
                final boolean rollback = options.getCommand().isRollback();
                if(rollback) {
                    oopOperationType = OOPSessionCookie.OOPOperationType.ROLLBACK;
                }
                final String systemInstanceFile;
                // Unlike the prepare branch, this branch accepts a missing system instance file
                // and passes null on to the handler.
                if(systemInstanceFileObj != null) {
                    systemInstanceFile = systemInstanceFileObj.getAbsolutePath();
                } else {
                    systemInstanceFile = null;
                }
                // Switch sessions pass no patch name, patch location or session id, only the
                // topology, the operation type and the two mode switches.
                oopSessionInfoHandler.initializeSwitchSession(systemInstanceFile,
                        _topologyBuilder.getTopology(), oopOperationType,
                    options.getOption(DBProductParameterConstants
                        .REMOTE_KEY.getValue()).isSwitchEnabled(),
                        options.getOption(DBProductParameterConstants
                                .NONROLLING_MODE_KEY.getValue()).isSwitchEnabled());
            } else {
                /*
                 * Current session of an apply or rollback
                 * cookie has already got the details.
                 */
            }
            // The host whose session completes the sessions of all nodes runs the database steps.
            SessionData.getInstance().setSelectedFinalHost(oopSessionInfoHandler.isSessionCompletedOnAllNode());
        }
    }

    /**
     * Returns the -silent value, or null when the option is absent or was given without a value.
     */
    private String getClonePropertiesFilePath(OPatchAutoOptions options)
            throws OPatchAutoException {
        final OPatchAutoOption silentOpt =
                options.getOption(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue());
        String clonePropertiesFile = null;
        if (silentOpt != null &&
                silentOpt.hasValue()) {
            clonePropertiesFile = silentOpt.getValue();
        }
        return clonePropertiesFile;
    }

    /**
     * Takes the last path element of the patch location, or of the patch base directory when no
     * location is set. For example, "/stage/12345" gives "12345"; with neither set, the result is
     * null.
     */
    private String getPatchDirName(OPatchAutoOptions options)
            throws OPatchAutoException {

        final PatchInfo patchInfo = getPatchInfo(options);
        String patchName = null;
        if(!StringUtil.isNullOrEmpty(patchInfo.getPatchLocation())) {
            patchName = new File(patchInfo.getPatchLocation()).getName();
        } else if(!StringUtil.isNullOrEmpty(patchInfo.getPatchBaseDirectory())) {
            patchName = new File(patchInfo.getPatchBaseDirectory()).getName();
        }
        return patchName;
    }

    @Override
    protected void initializePatchData(OPatchAutoOptions options,
                                       CredentialManager credentialMgr)
            throws OPatchAutoException {
        // Load the patch information

        super.initializePatchData(options, credentialMgr);

        // A resumed session with a patch id refreshes the patch package
        if(command.isResumed() && isPatchIDForRollback(options)) {
            // Only a resumed session whose -id option is set refreshes the patch package; a fresh
            // session by id is set up in initialize instead.
            PatchIDProcessor.getInstance().updatePatchPackage();
        }
    }

    /**
     * Checks whether the patch has to be zipped because it is not accessible as is.
     *
     * @param options
     * @throws OPatchAutoException
     */
    private boolean isPatchCompressionRequired(OPatchAutoOptions options) throws OPatchAutoException {

        final OPatchAutoOption remoteOption = options.getOption(DBProductParameterConstants
            .REMOTE_KEY.getValue());
        final boolean isRemote = Boolean.valueOf(remoteOption.getValue());

        /*
         * All these conditions will help to avoid unwanted compression.
         */
        final String currentUser = System.getProperty("user.name");
        // The root check relies only on the JVM's user.name property.
        final boolean isRootUser = "root".equals(currentUser);
        // Any true condition means the raw patch can be read as is and no zip is made. Example: a
        // non-root user patching locally with no -id, not generating steps, not switching and not
        // reporting, where some home's oraInst.loc belongs to another user, makes every term
        // false, so the method returns true and loadTopology zips the patch.
        final boolean isPatchAccessAvailable =
                DBPatchingHelper.isGenerateStepCommand(options) || isPatchIDForRollback(options)
                        || (isRootUser && !isRemote) || DBPatchingHelper.isOOPSwitchPatchingSession(options)
                        || options.getCommand().isReport()
                        || (!isRemote && isSameHomeOwnersForLocalExecution(currentUser));

        _log.info("Is patch access available=" + isPatchAccessAvailable);
        return !isPatchAccessAvailable;
    }

    /**
     * Compares the owner of oraInst.loc in every topology home with the current user. The loop
     * does not stop early, so every home is checked. A mismatch in any home, or an IOException
     * such as a missing oraInst.loc, gives false. An empty home list gives true.
     */
    private boolean isSameHomeOwnersForLocalExecution(String currentUser) {
        boolean isSameOwner = true;
        Path file;
        try {
            Topology topology = getTopology();
            for (Home home : topology.getHomes()) {
                file = Paths.get(home.getLocation(), "oraInst.loc");
                UserPrincipal userPrincipal = Files.getOwner(file);
                if (!currentUser.equals(userPrincipal.getName())) {
                    isSameOwner = false;
                }
            }
        } catch (IOException e) {
            isSameOwner = false;
        }
        _log.info("Is oracle homes owned by same owner="+isSameOwner);
        return isSameOwner;
    }

    /**
     * True when the -id option has a non-empty value. It does not look at the command, so callers
     * that need a rollback test combine it with isRollback(). A failure to read the option is
     * swallowed and counts as false.
     */
    private boolean isPatchIDForRollback(OPatchAutoOptions options) {
        boolean isPatchID = false;

        try {
            isPatchID = !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
        } catch (OPatchAutoException e) {
        }

        return isPatchID;
    }

    /**
     * Declares the DB-specific options, each with its flag, description key and the commands that
     * accept it; the framework merges these with its own options. Options marked invisible here
     * stay accepted but are hidden from the user, and some keys are hidden again through
     * loadUnVisibleOptions.
     */
    public Set<OPatchAutoOption> getOptions() {

        final OPatchAutoOption nonrolling = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .NONROLLING_MODE_KEY.getValue(),
                                  "-nonrolling",
                                  "opatchauto.option.nonrolling.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        // Gives -nonrolling the text "false" when the flag is absent, so updateOptions parses a
        // defined value.
        nonrolling.setDefaultValue("false");

        final OPatchAutoOption generateSteps = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .GENERATE_STEPS_KEY.getValue(),
                                  "-generatesteps",
                                  "opatchauto.option.generateSteps.description", true,
                                  false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption systemSnapshotFilePath = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue(),
                                  "-systemsnapshotfilepath",
                                  "opatchauto.option.systemsnapshotfilepath.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        //Hidden option
        systemSnapshotFilePath.setVisible(false);

        final OPatchAutoOption customConfigDir = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .CUSTOM_CONFIG_DIR.getValue(),
                                  "-customConfigDir",
                                  "opatchauto.option.customconfigdir.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback,
                                          OPatchAutoCommand.report });

        // Accepted for apply, rollback and report, but not shown to the user.
        customConfigDir.setVisible(false);

        final OPatchAutoOption noRestart = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .NORESTART_KEY.getValue(),
                                  "-norestart",
                                  "opatchauto.option.norestart.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption database = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .DATABASE_KEY.getValue(),
                                  "-database",
                                  "opatchauto.option.database.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption remote = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .REMOTE_KEY.getValue(),
                                  "-shardremote",
                                  "opatchauto.option.remote.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback,
                                          OPatchAutoCommand.report });

        //Internal option for shard, not shown to the end user
        remote.setVisible(false);

        final OPatchAutoOption sidbOnly = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .SIDB_ONLY.getValue(),
                                  "-sidbonly",
                                  "opatchauto.option.sidbonly.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        // Accepted only for apply; updateOptions reports a localized warning whenever a value is
        // given.
        final OPatchAutoOption ocmrf = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants.OCMRF_KEY.getValue(),
                                  "-ocmrf",
                                  "opatchauto.option.ocmrf.description", false,
                                  false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply });

        final OPatchAutoOption family = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants.FAMILY.getValue(),
                                  "-family",
                                  "opatchauto.option.family.description", false,
                                  false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption inPlace = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .IN_PLACE_KEY.getValue(),
                                  "-inplace",
                                  "opatchauto.option.inplace.description", true,
                                  false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption reportAnalyzeFailure = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .REPORT_ANALYZE_FAILURE.getValue(),
                                  "-report-analyze-failure",
                                  "opatchauto.option.reportAnalyzeFailure.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption deployOnly = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .DEPLOY_ONLY.getValue(),
                                  "-deployonly",
                                  "opatchauto.option.deployOnly.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        final OPatchAutoOption outofPlace = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .OUT_OF_PLACE_KEY.getValue(),
                                  "-outofplace",
                                  "opatchauto.option.outofplace.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        // Prepare-clone exists only for apply, while switch-clone below also serves rollback,
        // which is the switch-back path.
        final OPatchAutoOption prepareClone = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .PREPARE_CLONE_KEY.getValue(),
                                  "-prepare-clone",
                                  "opatchauto.option.prepareClone.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply });

        final OPatchAutoOption switchClone = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .SWITCH_CLONE_KEY.getValue(),
                                  "-switch-clone",
                                  "opatchauto.option.switchClone.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        // Accepted only for apply. getClonePropertiesFilePath reads its value as the clone
        // properties file for the prepare step.
        final OPatchAutoOption silentKey = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .OUT_OF_PLACE_SILENT.getValue(),
                                  "-silent",
                                  "opatchauto.option.silentkey.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply });

        // Shares its description key with -sidbonly but, unlike it, is also accepted for report.
        final OPatchAutoOption sidb = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .SIDB.getValue(),
                                  "-sidb",
                                  "opatchauto.option.sidbonly.description",
                                  true, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback, OPatchAutoCommand.report});

        final OPatchAutoOption sid = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .SID.getValue(),
                                  "-sid",
                                  "opatchauto.option.sid.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback, OPatchAutoCommand.report});

        final OPatchAutoOption port = OPatchAutoOption
                .getCommandOption(DBProductParameterConstants
                                          .PORT.getValue(),
                                  "-port",
                                  "opatchauto.option.port.description",
                                  false, false,
                                  new OPatchAutoCommand[] { OPatchAutoCommand.apply,
                                          OPatchAutoCommand.rollback });

        // A LinkedHashSet keeps the registration order below, which differs from the order the
        // options are built above; remote is registered first.
        final LinkedHashSet<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();
        options.add(remote);
        options.add(nonrolling);
        options.add(generateSteps);
        options.add(systemSnapshotFilePath);
        options.add(customConfigDir);
        options.add(noRestart);
        options.add(database);
        options.add(ocmrf);
        options.add(sidbOnly);
        options.add(family);
        options.add(inPlace);
        options.add(reportAnalyzeFailure);
        options.add(deployOnly);
        options.add(sidb);
        options.add(sid);
        options.add(port);
        options.add(outofPlace);
        options.add(prepareClone);
        options.add(switchClone);
        options.add(silentKey);
        return options;
    }

    /**
     * Declares cross-option rules. The -home and -database options, -norestart and the remote
     * option, and the four patching modes (outofplace, prepare-clone, switch-clone, inplace) are
     * each mutually exclusive. If outofplace or prepare-clone is given, the rolling, norestart and
     * database options are excluded. If switch-clone is given, conflict handling, no.relink, the
     * rolling and database options and any patch path are excluded. If -silent is given,
     * prepare-clone or outofplace is required. An OPatchAutoException from any getOption is
     * reported, and only the groups built before it are returned.
     */
    public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {
        final Set<OPatchAutoOptionGroup> optionGroups =
            new LinkedHashSet<OPatchAutoOptionGroup>();

        try {
            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants
                                                      .OH_DATABASE_GROUP_KEY.getValue(), OPatchAutoOptionGroup.Relationship.mutually_exclusive, false,
                                              new OPatchAutoOption[] { options.getOption("home"),
                                                      options
                                                              .getOption(DBProductParameterConstants
                                                                                 .DATABASE_KEY.getValue()) }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants
                                                      .NORESTART_REMOTE_GROUP_KEY
                                                      .getValue(),
                                              OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                              false,
                                              new OPatchAutoOption[] { options.getOption(DBProductParameterConstants
                                                                                                 .NORESTART_KEY.getValue()),
                                                      options
                                                              .getOption(DBProductParameterConstants
                                                                                 .REMOTE_KEY.getValue()) }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants
                                                      .PREPARE_SWITCH_INPLACE_GROUP_KEY.getValue(), OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                              false,
                                              new OPatchAutoOption[] { options.getOption(DBProductParameterConstants
                                                                                                 .OUT_OF_PLACE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants
                                                                                .PREPARE_CLONE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants
                                                                                .SWITCH_CLONE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants
                                                                                .IN_PLACE_KEY.getValue()) }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants.OUTOFPLACE_INVALID_OPT_GROUP_KEY.getValue(),
                                              OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all,
                                              false,
                                              new OPatchAutoOption[] {
                                                      options.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue()) }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants.PREPARE_CLONE_INVALID_OPT_GROUP_KEY.getValue(), OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all,
                                              false,
                                              new OPatchAutoOption[] {
                                                      options.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue()) }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants.SWITCH_CLONE_INVALID_OPT_GROUP_KEY.getValue(), OPatchAutoOptionGroup.Relationship.if_first_then_exclude_all,
                                              false,
                                              new OPatchAutoOption[] {
                                                      options.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()),
                                                      options.getOption("force.conflict"),
                                                      options.getOption("skip.conflict"),
                                                      options.getOption("no.relink"),
                                                      options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue()),
                                                      options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue()),
                                                      options.getOption("patch.base.directory"),
                                                      options.getOption("patch.location") }));

            optionGroups.add(OPatchAutoOptionGroup
                    .getOPatchAutoOptionGroup(DBProductParameterConstants.PREPARE_APPLY_OOP_SILENT_MODE_GROUP_KEY.getValue(),
                                              OPatchAutoOptionGroup.Relationship.if_first_then_at_least_one_required,
                                              false,
                                              new OPatchAutoOption[] {
                                                          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue()),
                                                          options.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()),
                                                          options.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()) }));

        } catch (OPatchAutoException e) {
            // The failure is only reported, not rethrown, so the caller receives a partial set.
            // For example, if the third group's lookup fails, the set holds just the first two
            // groups.
            Reporting.report(e.getMessage());
        }

        return optionGroups;
    }

    /**
     * Returns the same set of action classes whatever command and options are passed. A HashSet is
     * used, so the set carries no execution order; order must come from elsewhere in the
     * framework.
     */
    @Override
    public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command,
                                                             OPatchAutoOptions options) {
        final Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
        actions.add(GIShutDownAction.class);
        actions.add(RACPrepareShutDownAction.class);
        actions.add(RACShutDownAction.class);
        actions.add(DBPrereqAction.class);
        actions.add(SIDBPrepareShutDownAction.class);
        actions.add(SIDBShutDownAction.class);
        actions.add(RACPatchingAction.class);
        actions.add(SIDBPatchingAction.class);
        actions.add(GIStartupAction.class);
        actions.add(RACStartupAction.class);
        actions.add(RACFinalizeStartAction.class);
        actions.add(SIDBStartupAction.class);
        actions.add(SIDBFinalizeStartAction.class);
        actions.add(RACOnlineAction.class);
        actions.add(SIDBOnlineAction.class);
        actions.add(SIHAShutDownAction.class);
        actions.add(SIHAStartupAction.class);
        actions.add(RACOneAction.class);
        actions.add(RemoteGIStopAction.class);
        actions.add(OPatchAutoBinaryAction.class);
        actions.add(OJVMPatchAction.class);
        actions.add(RunRootAddRDBMSPatchAction.class);
        actions.add(RRPInPlacePrePatchAction.class);
        actions.add(TwoStageOOPPatchAction.class);
        actions.add(TwoStagePostApplyOOPAction.class);
        actions.add(TwoStagePostApplyInPlaceAction.class);
        actions.add(DeleteInactivePatchesOOP.class);
        actions.add(DeleteInactivePatchesInPlace.class);
        actions.add(GIMRPrePatchAction.class);
        actions.add(RHPPrePatchAction.class);
        actions.add(GIOnlinePrePatchAction.class);
        actions.add(ValidationPatchAction.class);
        actions.add(GIMRPostPatchAction.class);
        actions.add(RHPPostPatchAction.class);
        actions.add(GIOnlinePostPatchAction.class);
        actions.add(DeletePatchAction.class);
        actions.add(RemoteDeleteAction.class);

        /* ========================= OOP ===========================*/
        actions.add(CopyHomePatchAction.class);
        actions.add(CopyOBHPatchAction.class);
        actions.add(CopyDatapatchLibsAction.class);
        actions.add(GIMRPrePostOOPPatchAction.class);
        actions.add(CloneOracleHomeAction.class);
        actions.add(PostCloneOracleHomeAction.class);
        actions.add(CloneOracleHomeStartupAction.class);
        actions.add(ClusterStartupFinalizeAction.class);
        actions.add(DatabaseStartupFinalizeAction.class);
        actions.add(CopyOOPSessionFilePatchAction.class);

        /*============== Switch ============================*/
        actions.add(SwitchAnalyzeAction.class);
        actions.add(SIDBSwitchAction.class);

        if ( _log.isLoggable(Level.INFO)) _log.log(Level.INFO,"Actions loaded...");
        return actions;
    }

    @Override
    public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
        // The superclass update runs first so its option values are in place before they are read
        // and overridden here.
        super.updateOptions(options);

        if(options.getCommand().isReport()) {
            // Report commands only hide -home and skip all plan selection below.
            options.getOption("home").setVisible(Boolean.FALSE);
        } else if (hasGridOrSidb(options)) {
            final OPatchAutoOption snapshotFilePath = options.getOption(DBProductParameterConstants
                    .SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());

            final OPatchAutoOption generateSteps = options.getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
            // Any snapshot file path turns generate-steps on. For example,
            // "-systemsnapshotfilepath /tmp/s.xml" sets generatesteps to "true" even without
            // -generatesteps.
            if(snapshotFilePath.getValue() != null) {
                generateSteps.setValue("true");
            }

            OPatchAutoOption ocmrf = options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue());
            if(ocmrf.getValue() != null) {
                Reporting.report(OPatchAutoHelper.getLocalizedString ("Ocmrf.warning.message"));
            }

            final OPatchAutoOption plan = options
                    .getOption("patch.plan");

            OPatchAutoOption nonrolling = options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
            // Reads the PatchPlanner config graph, so the graph must already hold the homes when
            // options are updated.
            boolean hasSIHAProductType = hasSIHAProductType(options);
            boolean isNonRolling = Boolean.parseBoolean(nonrolling.getValue());

            // A SIHA configuration cannot be patched non-rolling; the run stops with the published
            // code before any plan is set.
            if(hasSIHAProductType && isNonRolling) {
                throw new OPatchAutoException(Integer.toString(72056), new Object[] {});
            }

            // A single-step OOP rollback must not carry a patch location, so giving one aborts the
            // update.
            if(DBPatchingHelper.isSingleOOPRollbackPatchingSession(options)
                    && !StringUtil.isNullOrEmpty(DBPatchingHelper.getPatchLocation(options))) {
                throw new OPatchAutoException(Integer.toString(72175), new Object[]{});
            }

            // OOP sessions always receive an oop plan, overriding a custom plan; only the
            // nonrolling switch picks between the two.
            if(DBPatchingHelper.isOOPPatchingSession(options)) {
                if(isNonRolling) {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_OOP_NON_ROLLING.getValue());
                } else {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_OOP_ROLLING.getValue());
                }
            } else if (!DBPatchingHelper.isCustomPlan(options)) {

                // Nonrolling with SIHA has already been rejected, so SIHA always lands on "siha".
                // Example: a CRS home, no -nonrolling, not OOP and no custom plan gives
                // "crs-rolling".
                if (hasSIHAProductType) {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
                } else if (isNonRolling) {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());
                } else {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
                }
            }
        }

    }

    /**
     * Sets skipGridHome, then, except for ls-phases and ls-plans, prepares the environment, logs
     * and ORACLE_HOME. For non-action commands it also prepares SessionData, the summary creator,
     * OOP tracking, the topology builder and the patching session store. The steps run in a set
     * order: the environment is read before ORACLE_HOME is changed, and the OOP cookie is loaded
     * before the topology builder is created.
     */
    @Override
    public void initialize(OPatchAutoCommand command,
                           OPatchAutoOptions options) throws OPatchAutoException {
        super.initialize(command, options);

        if (command.isAction()) {
            String containerPath = options
                    .getOption("container").getValue();
            // Action commands run from a serialized container whose path comes in the "container"
            // option; surrounding whitespace is trimmed before it is read.
            PatchActionExecutorContainer container = deserializePath(containerPath.trim());
            Object skipGridObj = container.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME.getValue());
            if (skipGridObj != null) {
                // The parameter is kept in the container as a Boolean. When it is absent,
                // skipGridHome keeps its prior value.
                skipGridHome = (Boolean) skipGridObj;
            }
        } else {
            // in case of sidb-only, we don't have grid information as its homes
            // are registered with local inventory
            if(Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).
                            getValue()) ||
                    options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled()) {
                skipGridHome = true;
            }
        }
        // Listing phases or plans needs no environment or session, so everything below is skipped
        // for them.
        final boolean isDescriptionCommand = command.isLsPhases() || command.isLsPlans();

        if (!isDescriptionCommand) {

            /*
             *  Initialize session data from options
             */

            final String configDir = options.getOption(DBProductParameterConstants
                    .CUSTOM_CONFIG_DIR.getValue()).getValue();
            // Stored statically on SessionData; it is null when -customConfigDir was not given.
            SessionData.setConfigDir(configDir);

            String invPtrLocStr = null;
            // Only non-action commands pass an inventory pointer location; action commands pass
            // null to setupEnvironment.
            if (!command.isAction()) {
                invPtrLocStr = options.getOption("inventory.pointer.location")
                        .getValue();
            }

            DBPatchingHelper.setupEnvironment(System.getProperty("ORACLE_HOME"), invPtrLocStr);

            final String logFile = options.getOption(OPatchAutoOptions.LOG_KEY).getValue();
            // The log directory is the parent folder of the log file named by the log option.
            final String logDir = new File(logFile).getParentFile().getAbsolutePath();

            _log.info("logDir is set to : " + logDir);

            if(null != logDir) {
                // The log directory takes the owner and group of oraInst.loc in the planner's home
                // and mode 775, so processes running as other users can write their logs there.
                IOUtils.copyOwnerGroup(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc"),new File(logDir));
                IOUtils.chmodTo775(new File(logDir), null);
            }

            // ORACLE_HOME is repointed after setupEnvironment has read the original value. It
            // points to the OPatchAuto home when the grid is skipped, and to the grid home
            // otherwise. With no grid home and no -sidb the run is left to the default support.
            if(skipGridHome) {
                System.setProperty("ORACLE_HOME", OPatchAutoHelper.
                        getOPatchAutoHome());
            } else if (ClusterInformationLoader.getInstance().getGridHome() == null) {
                // Returning here skips defaultPatchLocation and all session setup, so no topology
                // builder or SessionData is prepared by this call.
                return;
            } else {
                System.setProperty("ORACLE_HOME", ClusterInformationLoader
                        .getInstance().getGridHome());
            }
            // Runs after ORACLE_HOME has been repointed, so the default patch location is derived
            // with the new value.
            defaultPatchLocation(command, options);

            if (!command.isAction()) {

                /*
                 * Initialize the session data only for
                 * CRS specific use cases.
                 */

                final String sessionID = options.getOption("session").getValue();
                //set wallet password in memory
                final OPatchAutoOption walletPassword = options.getOption("wallet.password");
                // The password is held as characters, and SessionData receives it again further
                // down for every session kind except deploy-only.
                final char[] walletPwdKey = walletPassword.getPasswordValue();

                final OPatchAutoOption deployOnlyOption =
                        options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
                final boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());

                // Deploy-only sessions load SessionData without a session id. A resumed session
                // whose saved data cannot be found is seeded with its id, wallet location and
                // password.
                if (isDeployOnly) {
                    //no need to fetch session ID
                    SessionData.getSerializedInstance(null);
                } else
                    if (command.isResumed() && (null == SessionData.getSerializedInstance(
                            sessionID))) {
                        SessionData.getInstance()
                                .setSessionID(sessionID);
                        SessionData.getInstance().setWalletLoc(DBPatchingHelper.getWalletLocation(options));
                        SessionData.getInstance().setWalletPwd(walletPwdKey);
                    }

                // The summary creator is created once. A creator that already exists keeps its
                // state and is not re-initialized with this session id.
                if (_summaryCreator == null) {
                    _summaryCreator = new DBPatchingSummaryCreator();
                    _summaryCreator.initializePatchingSummary(command, sessionID);
                }

                /*
                 * Inform the session trackers of the OOP session
                 * using the persistent file approach
                 */
                if(DBPatchingHelper.isOOPPatchingSession(options)) {
                    // Registers the OOP session with the on-disk session trackers; closeSession
                    // ends it.
                    TrackOOPSessions.initialize(options);
                }

                /*
                 *  Initialing cookie with appropriate switch specific specifics.
                 */
                if (DBPatchingHelper.isOOPSwitchPatchingSession(options)
                        || (DBPatchingHelper.isOOPPatchingSession(options) && command.isResumed())) {
                    initializeOOPSessionData(options);
                }

                // A new builder replaces any earlier one. handleOOPSession later casts it to
                // CRSTopologyBuilder, so its type must stay the same.
                _topologyBuilder = new CRSTopologyBuilder(command, options);

                // Initialize the respective system instance object
                _topologyBuilder.createSystemInstance();

                if (isDeployOnly) {
                    _log.info("Session data already collected for the deploy-only session.");
                } else
                    if (command.isResumed()) {
                        // A resumed session keeps its stored id and wallet location; only the
                        // password is set again.
                        _log.info("Session data already collected for the resume session.");
                        // The wallet password is not stored with the session, so it is set again.
                        SessionData.getInstance().setWalletPwd(walletPwdKey);
                    } else {
                        // A fresh session records its id and wallet details. CRS information is
                        // collected only when no CRS home is known yet.
                        SessionData.getInstance().setSessionID(sessionID);
                        SessionData.getInstance().setWalletLoc(DBPatchingHelper.getWalletLocation(options));
                        SessionData.getInstance().setWalletPwd(walletPwdKey);
                        if(StringUtil.isNullOrEmpty(SessionData.getInstance().getCrsHome())){
                            _log.info("Collecting CRS info ...");
                            SessionData.getInstance().collectCrsInfo();
                        }
                    }

                // Read the GI status at session start for a fresh session
                if (!command.isResumed() && ProductSupportHelper.isGIValidationRequired()) {
                    // A resumed session keeps the GI status recorded at its start and does not
                    // read it again.
                    DBPatchingHelper.updateSessionDataWithGIStatus(options);
                }

                // Only a rollback with -id counts here. An apply with -id does not derive a patch
                // location from the inventory.
                boolean isPatchIDForRollback = command.isRollback() && isPatchIDForRollback(options);
                String patchInfo = DBPatchingHelper.getPatchLocation(options);
                // A rollback by id has no patch location: the rolled-back patch is read from its copy in
                // the (first) home's inventory, so the topology can choose the patch version.
                if (isPatchIDForRollback && patchInfo == null && options.getOption("home").hasValue()) {
                    // Only the first home and the first id are used. Example: -home
                    // "/u01/a,/u01/b" with -id "111,222" gives "/u01/a/inventory/oneoffs/111".
                    patchInfo = new File(options.getOption("home").getValue().split(",")[0], "inventory/oneoffs/"
                                         + options.getOption("id").getValue().split(",")[0]).getPath();
                    // no copy there: the patch is not installed, there is nothing to roll back
                    if (!new File(patchInfo).isDirectory()) {
                        throw new OPatchAutoException(OPatchAutoHelper.getLocalizedString("PatchAction.no.patch.rollback.message"), new Object[0]);
                    }
                }
                // The patch is read as the session reads it: one that can't be read ends the run with
                // OPATCHAUTO-68142 before anything is planned.
                new PatchInfoImpl(options.getOption("patch.location").getValue(),
                                  options.getOption("patch.base.directory").getValue(), null).getPatches();

                // The store is keyed by the session id. The patch location may be null when a
                // rollback by id had no -home to derive one from.
                PatchingSessionInfoStore.getInstance().initialize(sessionID, patchInfo);
                if (isPatchIDForRollback) {
                    // Only a rollback by id initializes the id processor; initializePatchData and
                    // deleteAdditionalFile rely on it later.
                    PatchIDProcessor.getInstance().initialize(sessionID);
                }

                //if not resumed, handle the root session info file.
                if (!command.isResumed()) {
                    // A resumed session reuses the root session info file written by its first
                    // run.
                    new ProductSupportHelper().handleRootSessionInfoFile(options);
                }

            }// (!command.isAction())
        } // (!isDescriptionCommand)
    }

    /**
     * Loads the OOP cookie for a switch or resumed session. The host's entry supplies the primary
     * patch version and the engineered-system flag to PatchPlanner. A fresh rollback reads the
     * switch-back file instead of the regular session file. A missing file is fatal: switch
     * sessions fail with the current operation and the one that must precede it, and other
     * sessions fail with a separate code.
     */
    private void initializeOOPSessionData(OPatchAutoOptions options) throws OPatchAutoException {
        final OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
        //fetch the file path
        final boolean rollback = command.isRollback();
        String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
        sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", DBPatchingHelper
            .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));

        String filePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;

        // Only a fresh rollback uses the switch-back file; a resumed rollback reads the regular
        // session file again.
        if (rollback && !command.isResumed()) {
            String sbSessionInfoFile =
                DBCommonPatchingConstants.OOP_SESSION_INFO_FILE_SWITCHBACK;

            sbSessionInfoFile = sbSessionInfoFile.replace("$HOST_NAME", DBPatchingHelper
                .getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost()));
            final String switchbackFilePath =
                OPatchAutoHelper.getOPatchAutoHome() + sbSessionInfoFile;

            filePath = switchbackFilePath;
        }

        // The decision rests only on whether the file exists; its content is checked by
        // initializeCookie.
        final boolean fileExists = new File(filePath).exists();

        if (fileExists) {
            //load default cookie here
            final OOPSessionCookie cookie =
                oopSessionInfoHandler.initializeCookie(new File(filePath));
            // The entry is looked up by the local host name without its domain, matching how the
            // file names are built.
            final OOPSessionInfo oopSessionInfo =
                cookie.getOOPSessionInfo(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper
                    .getLocalHost()));
            if (oopSessionInfo != null) {
                _log.info(oopSessionInfo.toString());
            }
            //set Primary patch#.
            PatchPlanner.getInstance().setPrimaryPatchVersion(oopSessionInfo.getPatchInfo()
                .getPrimaryPatchVersion());
            PatchPlanner.getInstance().setEngSysPatch(oopSessionInfo.getPatchInfo().getPatchType()
                .isENGSystemPatch());

        } else {
            String currentOP = null;
            String previousOPReq = null;
            if (DBPatchingHelper.isOOPSwitchPatchingSession(options)) {
                // For a switch rollback the message says "rollback" needs "apply/switch"; for a
                // switch apply it says "switch" needs "prepare". The names are the lower-cased
                // operation constants.
                if (rollback) {
                    currentOP = OOPSessionCookie.OOPOperationType.ROLLBACK.name()
                            .toLowerCase();
                    previousOPReq =
                            OOPSessionCookie.OOPOperationType.APPLY.name().toLowerCase() + "/" +
                            OOPSessionCookie.OOPOperationType.SWITCH.name().toLowerCase();
                } else {
                    currentOP = OOPSessionCookie.OOPOperationType.SWITCH.name()
                            .toLowerCase();
                    previousOPReq = OOPSessionCookie.OOPOperationType.PREPARE.name().toLowerCase();
                }

                throw new OPatchAutoException(Integer.toString(72114), new Object[] {
                       currentOP, previousOPReq });
            }

            // Reached by any OOP session other than a switch, such as a resumed one, when its
            // session file is missing.
            throw new OPatchAutoException(Integer.toString(72113), new Object[] {});
        }
    }

    //TODO move to Cookie at time of serialization
    private OOPHomeInfo getOOPHomeInfo(List<OOPHomeInfo> infos, String originalHome) {
        OOPHomeInfo info = null;
        _log.info("originalHome: " + originalHome);
        // Returns the first entry whose original home equals the given path exactly as a string,
        // or null. A path written with a trailing slash will not match one written without it.
        for(OOPHomeInfo homeInfo: infos) {
            _log.info("Iteration home location : " + homeInfo.getOriginalHome());
            if(originalHome.equals(homeInfo.getOriginalHome())) {
                info = homeInfo;
                break;
            }
        }
        return info;
    }

    /**
     * After the patch session exists, it saves the session file, attaches clone homes and writes
     * OOP summaries, then saves SessionData. Switch and resumed OOP sessions map each target to
     * its cookie entry through the target's original home. Prepare and single-step sessions only
     * fill the planner's clone cache.
     */
    @Override
    public void postPatchSessionInit(PatchSession patchSession) {
        super.postPatchSessionInit(patchSession);

        final boolean isDescriptionCommand =
            command.isLsPhases() || command.isLsPlans();

        // A missing session option is only logged as a warning, and session initialization
        // continues.
        if (!isDescriptionCommand && !command.isAction()) {
            try {
                final OPatchAutoOptions options = patchSession.getOptions();
                final String sessionID = options.getOption("session").getValue();
                storeSessionFile(sessionID,options);
            } catch (OPatchAutoException e) {
                _log.log(Level.WARNING, "Session id option not found");
            }
        }

        // Used below only when an OOP session is being analyzed.
        final DBPatchingSummaryCreator summaryCreator = getDBPatchingSummaryCreator(patchSession.getCommand());

        /*
         * Setting clone home from the cookie and filling the cache map, so
         * that during oplan generation, homeClone can be returned.
         */
        final OPatchAutoOptions options = patchSession.getOptions();
        // Both switch sessions and resumed OOP sessions read the cookie loaded in initialize;
        // prepare and single-step sessions are handled in the next branch.
        if (DBPatchingHelper.isOOPSwitchPatchingSession(options)
                || (command.isResumed() && DBPatchingHelper.isOOPPatchingSession(options))) {
            final OOPSessionInfo oopSessionInfo =
                 OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
            final List<OOPHomeInfo> infos = oopSessionInfo.getHomeInfoList();
            //fill clone home with the path in session file.
            for (PatchTarget patchTarget : patchSession.getPatchPlanManager()
                .getPatchTargets()) {
                // The lookup uses the target's original home location, not any clone already set
                // on it.
                final String originalHomeLoc = patchTarget.getHome(true).getLocation();
                final OOPHomeInfo homeInfo = getOOPHomeInfo(infos, originalHomeLoc);

                if (homeInfo != null) {
                    //fresh session. Not a resume session
                    if (!command.isResumed()) {
                        // A fresh session has no clone on the target yet, so the clone path
                        // recorded in the cookie is attached.
                        fillCloneHome(homeInfo, patchTarget, originalHomeLoc);
                    } else {
                        /*
                         *  re-checking clone home for resume session.
                         */
                        if (patchTarget.getHomeClone() != null) {
                          _log.info("Original home location: "+originalHomeLoc);
                          _log.info("Clone home location : "+patchTarget.getHomeClone().getLocation());
                          OOPSessionInfoHandler.getInstance().updateCloneHomePath(patchTarget);
                        }
                    }
                }
            }

            // Runs after the targets are updated, whether or not any target matched a cookie
            // entry.
            fillMakeCloneCacheMap(infos);
        } else if (DBPatchingHelper.isOOPPreparePatchingSession(options)
                || DBPatchingHelper.isSingleOOPPatchingSession(options)) {
            // The session info was just initialized in loadTopology through handleOOPSession, so
            // its home list feeds only the clone cache here.
            final OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance()
                .getOOPSessionInfo();
            final List<OOPHomeInfo> infos = oopSessionInfo.getHomeInfoList();

            fillMakeCloneCacheMap(infos);
        }

        // Analyzing an OOP session records a clone-information summary for each target whose
        // product type is RAC, CRS, SIHA or SIDB.
        if(DBPatchingHelper.isOOPPatchingSession(options) &&  patchSession.isAnalyze()) {
            for (PatchTarget patchTarget : patchSession.getPatchPlanManager().getPatchTargets()) {
                if (getSupportedProductTypes()
                    .contains(patchTarget
                        .getProductType()
                        .getType())) {
                    summaryCreator.storePatchingSummary(0, SummaryID.oop_summary,
                        patchTarget, "clone information");
                }
            }
        }

        final boolean sidbOnlyMode = DBPatchingHelper.isSidbOnlyMode(patchSession.getOptions());
        // Generate-steps sessions, action commands and sidb-only runs do not save SessionData. The
        // session init file also needs a non-analyze run, an unskipped grid home and GI
        // validation.
        if(!isGenerateStepSession && !command.isAction()
                && !sidbOnlyMode) {
            SessionData.getInstance().saveDataObject();
            if (!patchSession.isAnalyze() && !skipGridHome &&
                ProductSupportHelper.isGIValidationRequired()){
                new ProductSupportHelper().createSessionInitFile();
            }
        }
    }

    /**
     * Builds a new set on each call, holding the RAC, CRS, SIHA and SIDB type names.
     */
    private Set<String> getSupportedProductTypes(){
        final HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }

    private void fillCloneHome(OOPHomeInfo info, PatchTarget patchTarget, String originalHomeLoc) {
        // The clone is a shallow copy of the target's home with only its location replaced by the
        // cookie's clone path. The target is then marked as using its clone.
        Home clonePatchTarget = patchTarget.getHome().getShallowCopy();
        clonePatchTarget.setLocation(info.getCloneHome());
        ((MutablePatchTarget) patchTarget).setHomeClone(clonePatchTarget);
        //set useclone flag as true
        patchTarget.setUsingHomeClone(true);
    }


    /**
     * For each home in the config graph that has a non-empty clone path in the cookie, it attaches
     * a CloneCookie and asks MakeCloneHome for the clone. That request fills the cache the oplan
     * reads during plan generation. A null or empty home list returns after the graph is read,
     * before any home is touched.
     */
    private void fillMakeCloneCacheMap(List<OOPHomeInfo> infos) {
        // filling clone map which oh oplan use for handling clone home
        final MakeCloneHome makeCloneHome = PatchPlanner.getInstance().getMakeCloneHome();
        final List<OracleHome> ohList =
          PatchPlanner.getInstance().getConfigGraph().getTargets(OracleHome.class);

        if (infos == null || infos.isEmpty()) {
            return;
        }
        for (OracleHome oh : ohList) {
            final OOPHomeInfo info = getOOPHomeInfo(infos, oh.getPath());
            if (info != null) {
                // Entries without a clone path are skipped, so their homes get no CloneCookie.
                if (!StringUtil.isNullOrEmpty(info.getCloneHome(), true)) {
                    CloneCookie cloneCookie = new CloneCookie();
                    final String clonePath = info.getCloneHome();
                    cloneCookie.setClonePath(clonePath);
                    oh.setProperty(CloneCookie.class, cloneCookie);
                    makeCloneHome.getHomeClone(oh);
                }
            }
        }
    }

    /**
     * Scans the config graph's homes in order and stops at the first CRS, RAC or SIHA home. A CRS
     * or RAC home first gives false and a SIHA home first gives true. For example, [SIHA, CRS]
     * gives true, while [CRS, SIHA] gives false. A graph with none of these types, or no homes,
     * also gives true.
     */
    private boolean hasSIHAProductType(OPatchAutoOptions options) {
        boolean hasCrs = false;
        final ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        final List<OracleHome> homes = graph.getTargets(OracleHome.class);

        for(OracleHome home: homes){
            if(home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
                    || home.getHomeType().equalsIgnoreCase(DBProductTypes
                .PRODUCT_TYPE_RAC.getValue())
                    ){
                hasCrs = true;
                break;
            }
            else if(home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())){
                hasCrs = false;
                break;
            }
        }

        return !hasCrs;
    }

    /*
     * Finish the session: distribute the session file, remove unwanted files
     * and clean up state.
     */
    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {

        // Re-owns all logs and logs the free space under the OPatchAuto home in MB. Example:
        // 5368709120 free bytes divided by 1048576 gives 5120 MB. A failure here is only logged.
        try {
            IOUtils.chownAllLogFiles();
            String opatchAutoHome = OPatchAutoHelper.getOPatchAutoHome();
            File homeFile = new File( opatchAutoHome );
            long space1 = homeFile.getFreeSpace();
            _log.info("Space available after session: " + (space1 / (1024*1024)) + " MB" );
        } catch (OPatchAutoException e1) {
            _log.warning("Couldn't check space left due to " + e1.getMessage());
        }

        // inform the session trackers using the persistent file approach
        TrackOOPSessions.endSession();

        // Runs after the OOP trackers are told the session ended and before the success-only
        // cleanup below.
        super.closeSession(command, isSuccessful);

        // The cleanup below runs only for successful non-action sessions. Analyze and
        // generate-steps runs skip distribution and deletion. The session init file is kept when
        // the grid was skipped, GI validation is off or the remote state is unknown. Exceptions
        // are reported but not rethrown, so the summary and file cleanup still run.
        if(isSuccessful && !command.isAction()){
            try {
                if (!isAnalyzeSession && !isGenerateStepSession) {
                    /*
                     * calling this method at end of all patch session.It will take care whether
                     * distribution of session file is required or not.
                     */
                    OOPSessionInfoHandler.getInstance().distributeSessionFile(isNonrollingMode);
                    //if : no need to delete in case of analyze and generate session.
                    if (!skipGridHome && ProductSupportHelper.isGIValidationRequired()) {
                        /*
                         * Skipped when the remote state is unknown.
                         */
                        if(!SessionData.getInstance().isRemoteStateUnknown()) {
                            new ProductSupportHelper()
                                    .deleteSessionInitFile(isRemoteSession, SessionData
                                                                   .getInstance().getWalletLoc(), SessionData.
                                                                   getInstance().getWalletPwd());
                        }
                    }
                    final String directoryPath = OPatchAutoHelper.getOPatchAutoHome()
                        + ProductDriverConstants.CFGTOOLLOGS_OPATCHAUTODB;
                    // Removes zero-byte files and empty directories left under the cfgtoollogs
                    // path inside the OPatchAuto home.
                    DBPatchingHelper.deleteZeroByteFilesAndEmptyDirectories(directoryPath);
                }
            } catch (OPatchAutoException e) {
                Reporting.report(e.getMessage());
            }

            // The summary is generated only when a creator exists for this command.
            if (getDBPatchingSummaryCreator(command) != null) {
                _summaryCreator.generateSummary(command);
            }

            deleteAdditionalFile();

            /*
             * delete session file here
             */
            try {
                // The session XML is removed only when SessionData marks it for deletion. Any
                // failure is logged as a warning and does not fail the close.
                if(SessionData.getInstance().getDeleteSessionXML()){
                    final File sessionFile = SessionData.getInstance().getSessionFile();
                    if(sessionFile.exists()){
                        SessionData.getInstance().getSessionFile().delete();
                        _log.info("Session file deleted : "+sessionFile);
                    }
                }
            } catch (Exception e) {
                _log.warning("Unable to delete session file due to " + e.getMessage());
            }
        }
        final ProductSupportAgent productSupportAgent = new ProductSupportAgent();
        // Runs for every non-action command, successful or not: the summary is copied, the analyze
        // status is saved and, on failure, the logs are zipped.
        if(!command.isAction()) {
            productSupportAgent.copySummaryFileToDBSessionInfo();
            productSupportAgent.saveAnalyzeStatus(PatchPlanner.getInstance().isAnalyzeFailed());

            if (!isSuccessful)
                IOUtils.zipLogFiles();
        }

        // Clears the planner and drops the builder and command. Any later call that reads them
        // needs a new session to set them again first.
        PatchPlanner.getInstance().cleanup();
        _topologyBuilder = null;
        this.command = null;

    }

    /**
     * Deletes the analyzed patch info file named by the id processor. File.delete returns false,
     * without an exception, when the file is absent.
     */
    private void deleteAdditionalFile() {
        final String analyzedPatchInfoFile = PatchIDProcessor.getInstance().getAnalyzedPatchInfoFile();
        new File(analyzedPatchInfoFile).delete();
    }

    @Override
    public String getId() {
        return "";
    }

    /**
     * Lists the five plan names in enum order.
     */
    @Override
    public Set<String> getPatchPlans(){
        Set<String> patchPlans = new LinkedHashSet<String>();
        patchPlans.add(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
        patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
        patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());
        patchPlans.add(DBPatchPlan.PATCH_PLAN_OOP_ROLLING.getValue());
        patchPlans.add(DBPatchPlan.PATCH_PLAN_OOP_NON_ROLLING.getValue());

        return patchPlans;
    }

    @Override
    public String getPatchPlanDescription(String patchplan){
        // Only the siha and crs plans are resolved here. Any other name, including the two oop
        // plans, is passed to the superclass.
        if(DBPatchPlan.PATCH_PLAN_SIHA.getValue().equals(patchplan)){
            return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_SIHA
                .getDescription());
        } else if(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue().equals(patchplan)) {
            return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_CRS_ROLLING
                .getDescription());
        } else if(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue().equals(patchplan)) {
            return ResourceBundleManager.getString("opatchauto", DBPatchPlan.PATCH_PLAN_CRS_NONROLLING
                .getDescription());
        }
        return super.getPatchPlanDescription(patchplan);
    }


    /**
     * Adds to the inherited UNSUPPORTED_OPTIONS list and returns that same list, not a copy.
     * handleVersionSpecificOptions may then add the OOP options according to the home versions.
     */
    protected List<String> loadUnSupportedOptions(OPatchAutoOptions options) throws OPatchAutoException {
        UNSUPPORTED_OPTIONS.add("phases");
        UNSUPPORTED_OPTIONS.add("instance");
        UNSUPPORTED_OPTIONS.add("username");
        UNSUPPORTED_OPTIONS.add("password");
        UNSUPPORTED_OPTIONS.add("parallel");
        UNSUPPORTED_OPTIONS.add("out.of.place");
        UNSUPPORTED_OPTIONS.add("image.location");
        UNSUPPORTED_OPTIONS.add("create.image");
        UNSUPPORTED_OPTIONS.add("apply.image");
        UNSUPPORTED_OPTIONS.add("wallet.password");
        UNSUPPORTED_OPTIONS.add("backup.location");
        /* -sshUserEquivalence & -sshAccessKey are not supported here, so added as unsupported */
        UNSUPPORTED_OPTIONS.add("sshuserequivalence");
        UNSUPPORTED_OPTIONS.add("sshaccesskey");

        handleVersionSpecificOptions(options);

        return UNSUPPORTED_OPTIONS;
    }

    /**
     * Adds to the inherited UNVISIBLE_OPTIONS list and returns it; these options stay accepted but
     * are hidden.
     */
    protected List<String> loadUnVisibleOptions() {
        UNVISIBLE_OPTIONS.add("patch.plan");
        UNVISIBLE_OPTIONS.add("session");
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SIDB_ONLY.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
        UNVISIBLE_OPTIONS.add("topology");
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.FAMILY.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants
                .REPORT_ANALYZE_FAILURE.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants
                .DEPLOY_ONLY.getValue());

        return UNVISIBLE_OPTIONS;
    }

    /**
     * Reads the properties file named by the OPatch.PATCH_INFO_LOCATION system property; without
     * one, the properties are empty and nothing is added. Only the first matching key among
     * IS_HELP_SESSION, HOME_LIST and GRID_HOME_VERSION decides. Example: GRID_HOME_VERSION
     * "12.1.0.2.0" is not equal to or later than 12.2.0.1.0, so the OOP options are marked
     * unsupported. Read errors are wrapped in OPatchAutoException.
     */
    private void handleVersionSpecificOptions(OPatchAutoOptions options) throws OPatchAutoException {
        Properties prop = new Properties();
        try {
            String patchingInfoLocation = System.getProperty("OPatch.PATCH_INFO_LOCATION");

            if(!StringUtil.isNullOrEmpty(patchingInfoLocation)) {
                prop = BootstrapUtil.loadPropertiesFile(patchingInfoLocation);
            }
        } catch (FileNotFoundException e) {
            throw new OPatchAutoException(e.getMessage(),e, new Object[]{});
        } catch (IOException e) {
            throw new OPatchAutoException(e.getMessage(),e, new Object[]{});
        }

        // A help session checks only the current OPatchAuto home, because no home list is known
        // yet.
        if(prop.containsKey("IS_HELP_SESSION") && Boolean.valueOf(prop.getProperty("IS_HELP_SESSION")) ){
            String currentHome = OPatchAutoHelper.getOPatchAutoHome();
            if(!containsDBTwelveTwoAboveHome(new String[]{currentHome})) {
                handleOOPOptionInDBTwelveOne();
            }
            if(containsDBTwentyThreeAboveHome(new String[] {currentHome}))
            {
                handleOOPOptionInDBTwentyThree();
            }
        } else if(prop.containsKey("HOME_LIST")) {
            String homeList = prop.getProperty("HOME_LIST");
            // The home list is comma-separated, and the OOP options are dropped only when none of
            // its homes reaches the newer version.
            if(isPatchingOnlyDBTwelveOne(homeList)){
                handleOOPOptionInDBTwelveOne();
            }
        } else if(prop.containsKey("GRID_HOME_VERSION")){
            String gridHomeVersion = prop.getProperty("GRID_HOME_VERSION");
            if(!DBPatchingUtil.isVersionEqalOrlater(gridHomeVersion, "12.2.0.1.0")) {
                handleOOPOptionInDBTwelveOne();
            }
        }
    }

    /**
     * Splits the comma-separated list and returns true when no home's version is 12.2.0.1.0 or
     * later. Example: "/h1, /h2" with both homes older gives true.
     */
    private boolean isPatchingOnlyDBTwelveOne(String homeList) throws OPatchAutoException {

        boolean isPatchingOnlyDBTwelveOne = false;
        String[] homes = homeList.split(",");
        if(!containsDBTwelveTwoAboveHome(homes)){
            isPatchingOnlyDBTwelveOne = true;
        }

        return isPatchingOnlyDBTwelveOne;
    }

    /**
     * Marks the inplace, prepare-clone, switch-clone, outofplace and silent options as
     * unsupported.
     */
    private void handleOOPOptionInDBTwelveOne() {
        UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.IN_PLACE_KEY.getValue());
        UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue());
        UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue());
        UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue());
        UNSUPPORTED_OPTIONS.add(DBProductParameterConstants.OUT_OF_PLACE_SILENT.getValue());
    }

    private void handleOOPOptionInDBTwentyThree(){

    }

    /**
     * Trims each path and reads local inventory data for the homes. Each home's version is that of
     * its first top-level component. Returns true at the first home at 12.2.0.1.0 or later, and
     * false when none qualifies or no home is returned.
     */
    private boolean containsDBTwelveTwoAboveHome(String[] homeList) {

        List<String> ohList = new ArrayList<>();
        for(String home: homeList) {
            ohList.add(home.trim());
        }

        List<OracleHome> homes = OUIDriver.getLocalInfo(ohList);
        for (OracleHome oh : homes) {
            _log.finest("oh: " + oh.getPath());
            List<OUIComponent> ouiComp = oh.getTopLevelOUI();
            final String version = ouiComp.get(0).getVersion();
            _log.finest("version: " + version);

            if (DBPatchingUtil.isVersionEqalOrlater(version, "12.2.0.1.0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as containsDBTwelveTwoAboveHome, but with the threshold 23.0.0.0.0 and INFO-level
     * logging.
     */
    private boolean containsDBTwentyThreeAboveHome(String[] homeList){

        List<String> ohList = new ArrayList<>();
        for(String home: homeList) {
            ohList.add(home.trim());
        }

        List<OracleHome> homes = OUIDriver.getLocalInfo(ohList);
        for (OracleHome oh : homes) {
            _log.info("oh: " + oh.getPath());
            List<OUIComponent> ouiComp = oh.getTopLevelOUI();
            final String version = ouiComp.get(0).getVersion();
            _log.info("version: " + version);

            if (DBPatchingUtil.isVersionEqalOrlater(version, "23.0.0.0.0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same 23.0.0.0.0 test to the homes in the planner's config graph instead of a
     * path list.
     */
    private boolean containsDBTwentyThreeAboveHome(){
        final ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        final List<OracleHome> homes = graph.getTargets(OracleHome.class);
        for (OracleHome oh : homes) {
            _log.info("oh: " + oh.getPath());
            List<OUIComponent> ouiComp = oh.getTopLevelOUI();
            final String version = ouiComp.get(0).getVersion();
            _log.info("version: " + version);
            if (DBPatchingUtil.isVersionEqalOrlater(version, "23.0.0.0.0")) {
                return true;
            }
        }
        return false;
    }

    //store skip message for db home already registered with policy/admin managed
    protected void storeAdminPolicyManagedSkippedDBSummary() {
        // The details object collects the homes already managed under admin or policy management.
        AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
        dbDetails.retrieveInformation();
        Map<String, String> dbInfo = dbDetails.getHomeInformation();
        if (dbInfo != null && !dbInfo.isEmpty()) {
            Iterator<String> skippedItr = dbInfo.keySet().iterator();
            String dbType = "";
            String key;
            List<String> summaryList = new ArrayList<>();
            while (skippedItr.hasNext()) {
                key = skippedItr.next();
                // A value of "adminManagedDB" is reported as "admin" and any other value as
                // "policy"; each map key is a home, which gets one localized line.
                dbType = dbInfo.get(key).equals("adminManagedDB") ? "admin" : "policy";
                summaryList.add(OPatchAutoHelper
                        .getLocalizedString ("Summary.adminpolicy.managed.skippedhome.message", dbType, key));
            }
            // All lines go into a single summary entry. The call uses _summaryCreator, which
            // initialize creates for non-action commands before loadTopology runs.
            _summaryCreator.storePatchingSummary(0, SummaryID.skipped_admin_policy_home_summary, summaryList);
        }
    }

    /**
     * Orders targets in two passes. First come targets whose home is the OPatchAuto home or whose
     * owner matches the current user, compared without case. Then come the rest in their original
     * iteration order. Example: A owned by another user and B in the current home give [B, A].
     * Returns null when the OPatchAuto home cannot be determined.
     */
    @Override
    public Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets) {
        final Set<PatchTarget> sortedPatchTargets = new LinkedHashSet<PatchTarget>();
        final Iterator<PatchTarget> iterator = patchTargets.iterator();
        try {
            final String currentHomeLoc = OPatchAutoHelper.getOPatchAutoHome();
            final String currentUser = System.getProperty("user.name");
            // Targets in the current home or owned by the current user come first
            while (iterator.hasNext()) {
                PatchTarget patchTarget = iterator.next();
                String patchTargetLoc = patchTarget.getHome(true).getLocation();
                String patchTargetOwner = patchTarget.getHome(true).getOwner();
                if(compareFilePath(currentHomeLoc,patchTargetLoc) || currentUser.equalsIgnoreCase(patchTargetOwner)) {
                    if (!sortedPatchTargets.contains(patchTarget)) {
                        sortedPatchTargets.add(patchTarget);
                    }
                }
            }

            for(PatchTarget patchTarget: patchTargets) {
                if(!sortedPatchTargets.contains(patchTarget)) {
                    sortedPatchTargets.add(patchTarget);
                }
            }

            return sortedPatchTargets;
        } catch (OPatchAutoException e) {
            return null;
        }
    }

    @Override
    public void initializeOPatchAutoReporting(String reportingType) throws OPatchAutoException {
        super.initializeOPatchAutoReporting(reportingType);
        // The DB reporting handler is registered for the reporting type after the superclass has
        // set up reporting.
        OPatchAutoReportingManager.getInstance().setReportingHandler(reportingType, new DBPatchReporting());
    }

    private boolean compareFilePath(String src, String dest) {
        // Two paths match when the File objects that FileUtils.getFile builds for them are equal.
        return FileUtils.getFile(src).equals(FileUtils.getFile(dest));
    }
}
