package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.util.HashSet;
import java.util.Set;

/**
 * The database product support of opatchauto (id "db"): patches the grid, Restart, cluster
 * database and single-instance database homes, as the base support plans them.
 */
public class DBProductSupport extends DBBaseProductSupport {

    public static final String ID = "db";

    /**
     * The sharded support that runs a sharded database (-sdb), Data Guard (-dg), shard group or
     * shard space run in place of the base support; null for the other runs.
     */
    private SDBProductSupport sharded;

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The base options, and those of the sharded support (which has no id of its own) that the
     * base does not declare: the database code reads them (-rolling, -parentid, -sdb, -dg ...).
     */
    @Override
    public Set<OPatchAutoOption> getOptions() {
        // The base keys are collected in lowercase, so a sharded option whose key differs only in
        // case is dropped and the base option wins.
        Set<OPatchAutoOption> options = super.getOptions();
        Set<String> keys = new HashSet<String>();
        for (OPatchAutoOption option : options) {
            keys.add(option.getKey().toLowerCase());
        }
        // A new sharded support is created on each call, only to read its options.
        for (OPatchAutoOption option : new SDBProductSupport().getOptions()) {
            if (keys.add(option.getKey().toLowerCase())) {
                options.add(option);
            }
        }
        return options;
    }

    /**
     * The home on the host whose perl and libraries the remote steps use (as the topology found
     * it), or null.
     */
    public String getLibPathFromHost(String host) {
        return getLibPathMap().get(host);
    }

    /** A run given -sdb, -dg, -shardgroup or -shardspace is the sharded support's. */
    private static boolean isShardedRun(OPatchAutoOptions options) throws OPatchAutoException {
        // Any one of the four with a non-empty value makes the run sharded. An absent or empty
        // option is ignored.
        for (DBProductParameterConstants key : new DBProductParameterConstants[] { DBProductParameterConstants.SDB,
                DBProductParameterConstants.DG, DBProductParameterConstants.SHARD_GROUP,
                DBProductParameterConstants.SHARD_SPACE }) {
            OPatchAutoOption option = options.getOption(key.getValue());
            if (option != null && !StringUtil.isNullOrEmpty(option.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
        // Listing phases or plans never uses the sharded support, even when sharded options are
        // given.
        sharded = !command.isLsPhases() && !command.isLsPlans() && isShardedRun(options) ? new SDBProductSupport()
                : null;
        if (sharded != null) {
            // Only one of the two supports is initialised; in a sharded run the base support stays
            // uninitialised.
            sharded.initialize(command, options);
        } else {
            super.initialize(command, options);
        }
    }

    @Override
    public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
        if (sharded != null) {
            sharded.updateOptions(options);
        } else {
            super.updateOptions(options);
        }
    }

    @Override
    public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager)
            throws OPatchAutoException {
        if (sharded != null) {
            sharded.loadTopology(options, credentialManager);
        } else {
            super.loadTopology(options, credentialManager);
        }
    }

    @Override
    public Topology getTopology() {
        return sharded != null ? sharded.getTopology() : super.getTopology();
    }

    @Override
    public boolean isDefaultTopologyDisable(OPatchAutoOptions options) throws OPatchAutoException {
        // A sharded run always disables the default topology.
        return sharded != null || super.isDefaultTopologyDisable(options);
    }

    @Override
    public Set<ProductType> getTypes() {
        return sharded != null ? sharded.getTypes() : super.getTypes();
    }

    @Override
    public ProductType getType(String type) {
        return sharded != null ? sharded.getType(type) : super.getType(type);
    }

    @Override
    public Set<String> getPatchPlans() {
        return sharded != null ? sharded.getPatchPlans() : super.getPatchPlans();
    }

    @Override
    public String getPatchPlanDescription(String patchPlan) {
        return sharded != null ? sharded.getPatchPlanDescription(patchPlan) : super.getPatchPlanDescription(patchPlan);
    }

    @Override
    public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
        if (sharded != null) {
            return sharded.getPatchActions(command, options);
        }
        // Copied, so adding the sharded actions leaves the base's set unchanged.
        Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>(super.getPatchActions(command, options));
        // an action run (-container, on a remote host) runs the action its container names: a sharded one too
        if (command != null && command.isAction()) {
            actions.addAll(new SDBProductSupport().getPatchActions(command, options));
        }
        return actions;
    }

    @Override
    public DBPatchingSummaryCreator getDBPatchingSummaryCreator(OPatchAutoCommand command) {
        return sharded != null ? sharded.getDBPatchingSummaryCreator(command) : super.getDBPatchingSummaryCreator(command);
    }

    @Override
    public void postPatchSessionInit(PatchSession patchSession) {
        // A sharded run skips this step entirely: the sharded support gets no call here either.
        if (sharded == null) {
            super.postPatchSessionInit(patchSession);
        }
    }

    @Override
    public Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets) {
        return sharded != null ? sharded.getSortedPatchTargets(patchTargets) : super.getSortedPatchTargets(patchTargets);
    }

    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        if (sharded != null) {
            sharded.closeSession(command, isSuccessful);
        } else {
            super.closeSession(command, isSuccessful);
        }
    }
}
