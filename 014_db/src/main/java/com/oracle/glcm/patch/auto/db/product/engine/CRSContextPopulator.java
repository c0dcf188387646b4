package com.oracle.glcm.patch.auto.db.product.engine;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.List;

/**
 * Fills the context of a command for a target of a cluster or Restart configuration: the target,
 * the home it runs from and the host the command runs on.
 */
public class CRSContextPopulator {

    /**
     * The context of the target: the target itself, its home (the target when it is a home,
     * else the homes it is joined to), and the host (the given one, else the first host of the
     * target or of its home).
     */
    public CommandContext populateContext(ConfigGraph graph, AbstractBaseTarget target, Host host) {
        CommandContext context = new CommandContext(target);
        // A home target is not added again, as it is already the primary target.
        if (!(target instanceof OracleHome)) {
            for (OracleHome oh : graph.getConnectedTargets(target, OracleHome.class)) {
                context.addTarget(oh);
            }
        }
        // A host given by the caller wins over any found in the graph.
        if (host == null) {
            host = firstHost(graph, target);
        }
        context.addTarget(host);
        return context;
    }

    /**
     * Search order: the target itself when it is a host, then hosts joined to it in the graph,
     * then the home's own host list. Returns null when none names a host.
     */
    private Host firstHost(ConfigGraph graph, AbstractBaseTarget target) {
        if (target instanceof Host) {
            return (Host) target;
        }
        List<Host> hosts = graph.getConnectedTargets(target, Host.class);
        if (!hosts.isEmpty()) {
            return hosts.get(0);
        }
        if (target instanceof OracleHome && ((OracleHome) target).getHosts() != null
            && !((OracleHome) target).getHosts().isEmpty()) {
            return ((OracleHome) target).getHosts().get(0);
        }
        return null;
    }

    /**
     * Puts the clone of the context's home in the home's place, for an action that acts on the
     * clone; a home without a clone stays.
     */
    public void fixCloneContext(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // A home that names an original home is already a clone, so it is never replaced by a
        // clone of itself.
        if (oh == null || oh.getOriginalOracleHome() != null) {
            return;
        }
        List<OracleHome> clones = PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh);
        if (clones.isEmpty()) {
            return;
        }
        // The role is read before removeTarget, because after removal it could no longer be told.
        boolean primary = context.getPrimaryTarget() == oh;
        context.removeTarget(oh);
        if (primary) {
            // Only the first clone is used.
            context.setPrimaryTarget(clones.get(0));
        } else {
            context.addTarget(clones.get(0));
        }
    }
}
