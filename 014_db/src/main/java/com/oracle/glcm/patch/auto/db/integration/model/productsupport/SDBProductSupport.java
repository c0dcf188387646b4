/*
 * Sets up opatchauto patching for a sharded database (-sdb) or for named Data Guard, shard group
 * or shard space targets (-dg, -shardgroup, -shardspace). initialize reads those options into
 * fields, validates them, creates the working directories, the patching summary and the system
 * instance, and detects whether OGG is present. Those fields then drive which product types load,
 * which patch plan updateOptions writes, which plans getPatchPlans lists, the remote temp
 * directory name and the steps closeSession runs. loadTopology builds and validates the topology
 * once, may zip the patch, and prepares session files. closeSession writes the summary, verifies
 * on failure, deletes remote files on success and clears the builder and command. Until initialize
 * has run, every field keeps its default, so no product types or plans are chosen.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.DGOGGPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.SDBGIPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.SDBShardEntityPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.DatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.GISDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.OGGDatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.PrimaryProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.SIHASDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.StandbyProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.SDBTopologyBuilder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.PatchZipCreator;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.SDBOptionsAuthorizer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb.SDBSummaryOrganizer;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.product.ProductType;

import dbmodel.SystemInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class SDBProductSupport extends DBCommonSupport {

    private static final Logger _log = Logger.getLogger(SDBProductSupport.class.getName());
    /**
     * Set from the -sdb option in initialize. In every branch that picks product types, plans,
     * summary id or temp directory, this flag is tested first and wins over the dg, shard group
     * and shard space names.
     */
    private Boolean isShardedDatabase = false;
    /**
     * Value of the -dg option, or null when that option is absent. Only its null-or-empty state is
     * tested in this class.
     */
    private String dataGuardNames = null;
    /**
     * Value of the -shardgroup option. Together with shardSpaceNames it selects the shard option
     * plan when neither -sdb nor -dg applies.
     */
    private String shardGroupNames = null;
    private String shardSpaceNames = null;
    /**
     * Set in initialize from PatchActionUtil.isOgg on the planner's system instance. For a sharded
     * database it chooses the OGG plans over the Data Guard plans.
     */
    private Boolean isOgg = false;
    /**
     * One helper instance is shared across calls: loadTopology uses it to prepare session, local
     * and remote files, and closeSession uses it to delete remote files after a successful
     * session.
     */
    private ProductSupportHelper produtHelper = new ProductSupportHelper();
    /**
     * SDB Patch plans.
     */
    enum SDBPatchPlan {
        /**
         * Each constant pairs the plan name, which is listed by getPatchPlans and written to the
         * patch.plan option, with a key that getPatchPlanDescription looks up in the opatchauto
         * resource bundle.
         */
        PATCH_PLAN_SDB_DG_NONROLLING("sdb-dg-nonrolling", "opatchauto.plan.sdb-nonrolling.desc"),
        PATCH_PLAN_SDB_DG_ROLLING("sdb-dg-rolling", "opatchauto.plan.sdb-rolling.desc"),
        PATCH_PLAN_DG_DEFAULT("dg", "opatchauto.plan.dg.desc"),
        PATCH_PLAN_SDB_OGG_NONROLLING("sdb-ogg-nonrolling", "opatchauto.plan.sdb-ogg-nonrolling.desc"),
        PATCH_PLAN_SDB_OGG_ROLLING("sdb-ogg-rolling", "opatchauto.plan.sdb-ogg-rolling.desc"),
        PATCH_PLAN_SHARDOPTION_DEFAULT("shardoption", "opatchauto.plan.shardoption.desc");
        private String patchPlan;
        private String desc;

        SDBPatchPlan(String type, String desc) {
            this.patchPlan = type;
            this.desc = desc;
        }

        public String getValue() {
            return this.patchPlan;
        }

        public String getDescription() {
            return this.desc;
        }

    }

    /**
     * The branches mirror getPatchPlans: a sharded database loads four types, a -dg target loads
     * primary and standby, and a shard group or space loads one database type. With no target the
     * returned set is empty. The LinkedHashSet keeps the types in insertion order.
     */
    @Override
    protected Set<ProductType> loadProductTypes() {
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        if (isShardedDatabase) {
            productTypes.add(new PrimaryProductType());
            productTypes.add(new GISDBProductType());
            productTypes.add(new SIHASDBProductType());
            productTypes.add(new OGGDatabaseProductType());
        } else if (!StringUtil.isNullOrEmpty(dataGuardNames)) {
            productTypes.add(new PrimaryProductType());
            productTypes.add(new StandbyProductType());
        } else if ((!StringUtil.isNullOrEmpty(shardGroupNames))
                || (!StringUtil.isNullOrEmpty(shardSpaceNames))) {
            productTypes.add(new DatabaseProductType());
        }

        if (_log.isLoggable(Level.INFO)) {
            _log.log(Level.INFO, "Product types loaded...");
        }

        return productTypes;
    }

    /**
     * All work sits under the null-topology check, so only the first call builds anything and
     * later calls do nothing.
     */
    @Override
    public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager)
            throws OPatchAutoException {
        if (getTopology() == null) {

            // The builder's default-product-type flag is set from isDefaultTopologyDisable before
            // the base class load and before buildTopology below run.
            _topologyBuilder.setDefaultProductTypeRequired(isDefaultTopologyDisable(options));
            super.loadTopology(options, credentialManager);

            List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
            // Any build failure is rethrown as OPatchAutoException carrying only the original
            // message; the original exception is logged but not attached as the cause.
            try {
                _topologyBuilder.buildTopology(credentialManager);
            } catch (Exception e) {
                _log.throwing("Detailed Execption in execute steps : ", e.getMessage(), e);
                throw new OPatchAutoException("Unable to Build Topology " + e.getMessage());
            }

            // The authorizer checks the built topology against the options and the command. An
            // empty list means every check passed.
            failedValidations = new SDBOptionsAuthorizer().validateTopology(options, credentialManager, command,
                    _topologyBuilder.getTopology());
            if (!failedValidations.isEmpty()) {
                // Report every failure after the first; the first one is thrown
                for (int i = 1; i < failedValidations.size(); i++) {
                    int other_failures = failedValidations.get(i).getFailureReason().getErrorCode();
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(other_failures)));
                }
                // Example: with three failures, the error codes at index 1 and 2 are reported
                // above, and index 0 becomes the thrown message, using its payload as the message
                // arguments. The payload is cast to String, so any other payload type fails the
                // cast.
                int errorCode = failedValidations.get(0).getFailureReason().getErrorCode();
                String arguments = "";
                if (null != failedValidations.get(0).getPayload()) {
                    arguments = (String) failedValidations.get(0).getPayload();
                }
                throw new OPatchAutoException(
                        OPatchAutoHelper.getPublishedMessage(Integer.toString(errorCode), arguments));
            }
            // Reached only after validation passes.
            setTopology(_topologyBuilder.getTopology());

            // With no patch id given, a zip is created locally from patch.location, or from
            // patch.base.directory when patch.location is null or empty.
            String patchID = options.getOption("id").getValue();
            if (StringUtil.isNullOrEmpty(patchID)) {
                if (_log.isLoggable(Level.INFO)) {
                    _log.log(Level.INFO, "Creating zip from patch...");
                }
                OPatchAutoOption patchLocObj = options.getOption("patch.location");
                String patchLocation = patchLocObj.getValue();
                if (StringUtil.isNullOrEmpty(patchLocation, true)) {
                    patchLocation = options.getOption("patch.base.directory").getValue();
                }

                new PatchZipCreator().createzipOnLocal(patchLocation, credentialManager);
            }
            // Display config summary to be user friendly
            if (isShardedDatabase) {
                SDBSummaryOrganizer SDBSummaryOrganizer = new SDBSummaryOrganizer();
                SDBSummaryOrganizer.displayConfigSummary(options, command);
                SDBSummaryOrganizer.storeSDBSummary(options, command, _summaryCreator);
            }

            // File preparation runs only for non-action commands. The session info files are
            // recreated only when the session is not resumed, and the sharded case reads the
            // system instance that initialize created.
            if (!command.isAction()) {
                if (!command.isResumed()) {
                    if (isShardedDatabase) {
                        produtHelper.prepareSessionInfoFiles(PatchPlanner.getInstance().getSystemInstance(),
                                options);
                    } else {
                        produtHelper.handleRootSessionInfoFile(options);
                    }
                }
                produtHelper.prepareLocalAndRemoteFiles(options, credentialManager, this._topologyBuilder, command);

            }
        }

    }

    /**
     * Builds eight options, all bound to apply and rollback except ocmrf, which applies to apply
     * only. -sdb and -rolling pass true as the fourth flag, while the others pass false.
     */
    public Set<OPatchAutoOption> getOptions() {

        OPatchAutoOption sdb = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SDB.getValue(), "-sdb",
                "opatchauto.option.sdb.description",
                true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption dg = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DG.getValue(), "-dg",
                "opatchauto.option.dg.description",
                false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption shardGroup = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SHARD_GROUP.getValue(), "-shardgroup",
                "opatchauto.option.shardgroup.description",
                false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption shardSpace = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SHARD_SPACE.getValue(), "-shardspace",
                "opatchauto.option.shardspace.description",
                false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption catalogServiceName = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SERVICE.getValue(), "-service",
                "opatchauto.option.service.description",
                false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption rolling = OPatchAutoOption.getCommandOption(
            DBProductParameterConstants.ROLLING_MODE_KEY.getValue(), "-rolling", "opatchauto.option.rolling.description",
            true, false,
                new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption parentid = OPatchAutoOption.getCommandOption(DBProductParameterConstants.PARENTID.getValue(), "-parentid",
                "opatchauto.option.parentid.description",
                false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

        OPatchAutoOption ocmrf = OPatchAutoOption.getCommandOption(DBProductParameterConstants.OCMRF_KEY.getValue(),
                "-ocmrf", "opatchauto.option.ocmrf.description", false, false,
                new OPatchAutoCommand[] { OPatchAutoCommand.apply });

        // Options are added to a LinkedHashSet, so they keep this order, with dg first.
        Set<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();
        options.add(dg);
        options.add(shardGroup);
        options.add(shardSpace);
        options.add(sdb);
        options.add(rolling);
        options.add(ocmrf);
        options.add(parentid);
        options.add(catalogServiceName);
        return options;
    }

    /**
     * Declares two mutually exclusive groups: at most one of -dg, -shardgroup and -shardspace, and
     * at most one of the SID and -service options.
     */
    public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {

        Set<OPatchAutoOptionGroup> optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();
        try {
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
                DBProductParameterConstants.DG_SHARDGROUP_SHARDSPACE_GROUP_KEY.getValue(),
                    OPatchAutoOptionGroup.Relationship.mutually_exclusive, false,
                    new OPatchAutoOption[]{options.getOption(DBProductParameterConstants.DG.getValue()),
                                           options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()),
                                           options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue())}));
            optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
                DBProductParameterConstants.SID_SERVICE_GROUP_KEY.getValue(),
                OPatchAutoOptionGroup.Relationship.mutually_exclusive, false,
                new OPatchAutoOption[] { options.getOption(DBProductParameterConstants.SID.getValue()),
                                         options.getOption(DBProductParameterConstants.SERVICE.getValue()) }));
        } catch (OPatchAutoException e) {
            Reporting.report(e.getMessage());
        }
        return optionGroups;
    }

    @Override
    public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {

        Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
        actions.add(SDBGIPatchAction.class);
        actions.add(SDBShardEntityPatchAction.class);
        actions.add(DGOGGPatchAction.class);

        if (_log.isLoggable(Level.FINE)) {
            _log.log(Level.FINE, "Actions loaded...");
        }

        return actions;
    }

    @Override
    public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
        // The base class handles its options first. The ocmrf warning is only reported, and the
        // apply continues.
        super.updateOptions(options);
        if (command.isApply()) {
            OPatchAutoOption ocmrf = options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue());
            if (ocmrf.getValue() != null) {
                // Warn when the ocmrf option is given
                Reporting.report(OPatchAutoHelper.getLocalizedString("Ocmrf.warning.message"));
            }
        }
        OPatchAutoOption plan = options.getOption("patch.plan");
        // A custom plan chosen by the user is left alone. Otherwise the plan is picked by the same
        // precedence as loadProductTypes: sdb, then dg, then shard group or space.
        if (!DBPatchingHelper.isCustomPlan(options)) {
            if (isShardedDatabase) {
                OPatchAutoOption rolling = options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue());
                // parseBoolean yields true only for the text "true" in any letter case, so a null
                // or other rolling value picks the nonrolling plan. Example: sharded, OGG present,
                // rolling "TRUE" sets the plan to sdb-ogg-rolling.
                boolean isRolling = Boolean.parseBoolean(rolling.getValue());
                if (isOgg) {
                    if (isRolling) {
                        plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue());
                    } else {
                        plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue());
                    }
                } else {
                    if (isRolling) {
                        plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue());
                    } else {
                        plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue());
                    }
                }

            } else if (!StringUtil.isNullOrEmpty(dataGuardNames)) {
                plan.setValue(SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue());

            } else if ((!StringUtil.isNullOrEmpty(shardGroupNames))
                    || (!StringUtil.isNullOrEmpty(shardSpaceNames))) {
                plan.setValue(SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue());
            }
        }
    }

    @Override
    public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
        super.initialize(command, options);

        // Listing phases or plans skips all option handling, so the fields stay at their defaults
        // for those commands.
        boolean isDescriptionCommand = command.isLsPhases() || command.isLsPlans();
        if (!isDescriptionCommand) {
            // ***************** Shard options validation **************************

            // Setting the configuration directory first
            String configDir = options.getOption(DBProductParameterConstants.CUSTOM_CONFIG_DIR.getValue()).getValue();
            // The config directory is stored before anything else because prepareConfigDir below
            // reads it back from SessionData.
            SessionData.setConfigDir(configDir);

            // The topology builder is created for action commands too; only the steps below are
            // limited to non-action commands.
            _topologyBuilder = new SDBTopologyBuilder(command, options);
            if (!command.isAction()) {

                // ORACLE_HOME is set to the opatchauto home and then read back, so
                // setupEnvironment receives that same path with the inventory pointer location.
                java.lang.System.setProperty("ORACLE_HOME", OPatchAutoHelper.getOPatchAutoHome());
                String invPtrLocStr = options.getOption("inventory.pointer.location").getValue();
                DBPatchingHelper.setupEnvironment(java.lang.System.getProperty("ORACLE_HOME"), invPtrLocStr);
                isShardedDatabase = Boolean
                        .parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue());

                // Each name option is null-checked before its value is read, so a missing option
                // leaves the field null.
                if (options.getOption(DBProductParameterConstants.DG.getValue()) != null) {
                    dataGuardNames = options.getOption(DBProductParameterConstants.DG.getValue()).getValue();
                }
                if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()) != null) {
                    shardGroupNames = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue())
                            .getValue();
                }
                if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()) != null) {
                    shardSpaceNames = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
                }
                boolean isInPlace = false;
                if (Boolean.parseBoolean(options.getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue()).getValue())) {
                    isInPlace = true;
                }

                // A sharded database run is refused unless -inplace is also true, and this check
                // happens before any directory or summary is created.
                if (isShardedDatabase && !isInPlace) {
                    throw new OPatchAutoException("Provide '-inplace' option along with '-sdb' to support sdb patching");
                }

                // Create the working directories under the config directory
                prepareConfigDir(SessionData.getConfigDir());
                String sessionID = options.getOption("session").getValue();

                // The summary creator is made only once. Its id is sdb_patching for a sharded
                // database, shard_patching when any dg, shard group or shard space name is given,
                // and initialize otherwise.
                if (_summaryCreator == null) {
                    _summaryCreator = new DBPatchingSummaryCreator();
                    if (isShardedDatabase) {
                        _summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.sdb_patching);
                    } else if ((!StringUtil.isNullOrEmpty(dataGuardNames)) || (!StringUtil.isNullOrEmpty(shardGroupNames))
                            || !(StringUtil.isNullOrEmpty(shardSpaceNames))) {
                        _summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.shard_patching);
                    } else {
                        _summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.initialize);
                    }

                }

                int status = 0;
                // Option validation is skipped for a resumed session. Any non-zero status becomes
                // a published message keyed by that status number.
                if (!command.isResumed()) {
                    status = new SDBOptionsAuthorizer().validate(options);
                }

                if (status != 0) {
                    throw new OPatchAutoException(
                        OPatchAutoHelper.getPublishedMessage(Integer.toString(status)));
                }

                // The system instance must exist before PatchPlanner hands it out for the OGG
                // check and for prepareSessionInfoFiles in loadTopology.
                _topologyBuilder.createSystemInstance();
                SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
                isOgg = PatchActionUtil.isOgg(sysInst);
                _log.finer(" OGG set as : " + isOgg);

                // The session file is written last, after validation and OGG detection have
                // succeeded.
                storeSessionFile(sessionID, options);
            }
        }
    }

    /**
     * Both working directories, dbtmp and sessioninfo, are created under the config directory and
     * owned by the owner of oraInst.loc in the opatchauto home.
     */
    private void prepareConfigDir(String configDir) throws OPatchAutoException {
        String ohOwner = OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome(), "oraInst.loc"));
        String path = new File(configDir, "dbtmp").toString();
        DBPatchingUtil.mkdirs(path, ohOwner, null);
        path = new File(configDir, "sessioninfo").toString();
        DBPatchingUtil.mkdirs(path, ohOwner, null);

    }

    /**
     * Lists exactly the plans updateOptions can choose for the current fields: two plans for a
     * sharded database, one for a dg or shard target, and none otherwise.
     */
    @Override
    public Set<String> getPatchPlans() {

        Set<String> patchPlans = new LinkedHashSet<String>();
        if (isShardedDatabase) {
            if (isOgg) {
            patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue());
            patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue());
            } else {
                patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue());
                patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue());
            }

        } else if (!StringUtil.isNullOrEmpty(dataGuardNames)) {
            patchPlans.add(SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue());

        } else if ((!StringUtil.isNullOrEmpty(shardGroupNames))
                || (!StringUtil.isNullOrEmpty(shardSpaceNames))) {
            patchPlans.add(SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue());
        }
        return patchPlans;
    }

    /**
     * Matches the plan name against each enum value and loads the description from the opatchauto
     * bundle. Unknown names, and null, fall through to the base class.
     */
    @Override
    public String getPatchPlanDescription(String patchPlan) {

        if (SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getDescription());

        } else if (SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getDescription());

        } else if (SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getDescription());
        } else if (SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto",
                    SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getDescription());
        } else if (SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto",
                    SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getDescription());
        } else if (SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue().equals(patchPlan)) {
            return ResourceBundleManager.getString("opatchauto",
                    SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getDescription());

        } else {
            return super.getPatchPlanDescription(patchPlan);
        }
    }

    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        // The base class closes its part of the session first. The summary is then generated from
        // the _summaryCreator field, but only when the base getter returns non-null for this
        // command.
        super.closeSession(command, isSuccessful);

        if (this.getDBPatchingSummaryCreator(command) != null) {
            _summaryCreator.generateSummary(command);
        }

        // After a failed non-action session the patching is verified. The third argument is true
        // only for a sharded database, and the OGG flag is passed through.
        if (!command.isAction() && !isSuccessful) {
            if (isShardedDatabase) {
                ProductSupportHelper.verifyPatching(_topologyBuilder, _summaryCreator, true, isOgg);
            } else {
                ProductSupportHelper.verifyPatching(_topologyBuilder, _summaryCreator, false, isOgg);
            }

        }

        // Remote files are removed only after success, so a failed session leaves them in place.
        if (isSuccessful) {
            produtHelper.deleteRemoteFiles();
        }

        // For a sharded database the root log destination is always reported, and the success
        // message is added only when the session succeeded.
        if (isShardedDatabase) {
            LogFactory logFactory = LogFactory.getFactory();
            // Display log file location for sharded db
            Reporting.report(OPatchAutoHelper.getLocalizedString("Sharded.db.session.log.file",
                    logFactory.getRootDestination().getDestName()));
            if (isSuccessful) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("PatchAction.opatchauto.successful.message"));
            }
        }

        // For dg, shard group or shard space targets in a non-action command, the summary file
        // destination is changed.
        if (!StringUtil.isNullOrEmpty(dataGuardNames) || !StringUtil.isNullOrEmpty(shardGroupNames)
                || !StringUtil.isNullOrEmpty(shardSpaceNames)) {
            if (!command.isAction()) {
                ProductSupportHelper.changeSummaryFileDest();
            }
        }
        // Cleanup runs for every outcome. Clearing the builder and command means the session must
        // be initialized again before any further topology or patching call.
        ProductSupportHelper.changeLogFolderPermission();
        PatchPlanner.getInstance().cleanup();
        this._topologyBuilder = null;
        this.command = null;
    }

    @Override
    public String getId() {
        // Returns an empty id.
        return "";
    }

    public List<String> loadUnSupportedOptions(){
        // Returns the shared UNSUPPORTED_OPTIONS list itself, without adding anything.
        return UNSUPPORTED_OPTIONS;
    }

    public List<String> loadUnVisibleOptions(){
        // Each call appends these five option names to the shared UNVISIBLE_OPTIONS list and
        // returns that same list.
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SERVICE.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.PARENTID.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.DG.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SHARD_GROUP.getValue());
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SHARD_SPACE.getValue());
        return UNVISIBLE_OPTIONS;
    }

    @Override
    protected void setProperties() {
        // The remote temp directory name joins the two config constants with an sdb or dg suffix.
        // It depends on isShardedDatabase, so it only reflects -sdb once initialize has run.
        super.setProperties();
        if (isShardedDatabase) {
            // Remote temp directory name used for SDB patching
            java.lang.System.setProperty("remote.temp.dir.name",
                    DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
                    + "opatchauto-sdb-tmp");
        } else {
            java.lang.System.setProperty("remote.temp.dir.name",
                    DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
                    + "opatchauto-dg-tmp");
        }
    }

}
