package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;

/**
 * What an automation action of a patch becomes in the plan: it picks the targets of the
 * configuration the action applies to and makes an execution step for each.
 */
public abstract class Command {
    protected ActionType automationAction;
    private PatchingPhase patchingPhase;
    /**
     * Set by each getExecutionSteps call and read while that call's steps are made.
     */
    private Host host;

    public Command(ActionType automationAction) {
        this.automationAction = automationAction;
    }

    public ActionType getAutomationAction() {
        return automationAction;
    }

    /** The phase of the patch's automation the action belongs to. */
    public PatchingPhase getPatchingPhase() {
        return patchingPhase;
    }

    public void setPatchingPhase(PatchingPhase patchingPhase) {
        this.patchingPhase = patchingPhase;
    }

    /** The host the steps are made for (null: the hosts of each target). */
    public Host getHost() {
        return host;
    }

    /** The step that carries out the action for the targets of the context. */
    public abstract ExecutionStep getExecutionStep(CommandContext context);

    /**
     * The steps for those of the given targets that the action applies to, made for the host.
     */
    public List<ExecutionStep> getExecutionSteps(List<? extends AbstractBaseTarget> targets, ConfigGraph configGraph,
                                                 Host host) {
        // Kept on the command for generateExecutionSteps. A later call with another host replaces
        // it, so one command must not make steps for two hosts at once.
        this.host = host;
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        // Checked first, so an action with nothing to do makes no steps and never queries the
        // graph.
        if (!isCommandApplicableForPatchesInContext()) {
            return steps;
        }
        ExecutionMode mode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
        List<AbstractBaseTarget> actsOn = new ArrayList<AbstractBaseTarget>();
        for (AbstractBaseTarget t : getApplicableTargets(configGraph)) {
            // A target takes part only when it was asked for and is also of the action's type and
            // stripe; contains compares with the targets' equals.
            if (targets.contains(t) && includeTargetByVersion(configGraph, t, mode)) {
                actsOn.add(t);
            }
        }
        return generateExecutionSteps(configGraph, actsOn);
    }

    /** False when the patches of the session give the action nothing to do. */
    public boolean isCommandApplicableForPatchesInContext() {
        return true;
    }

    /** The targets of the type the action acts on, in the homes its stripe selects. */
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // The acts-on type name is mapped to its model class, and the stripe selects the homes.
        return g.getTargets(SystemModelUtils.getClassForType(automationAction.getActsOn()), automationAction.getStripe());
    }

    /**
     * A target whose release is known takes part only when it is the release of the patch
     * (their first version numbers are the same); in EM mode the patches are chosen per home, so
     * every target takes part.
     */
    protected boolean includeTargetByVersion(ConfigGraph configGraph, AbstractBaseTarget target,
                                             ExecutionMode executionMode) {
        if (executionMode == ExecutionMode.EM) {
            return true;
        }
        String patchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        String targetVersion = target.getVersion();
        // A version missing on either side cannot rule a target out.
        if (patchVersion == null || targetVersion == null || patchVersion.isEmpty() || targetVersion.isEmpty()) {
            return true;
        }
        return patchVersion.split("\\.")[0].equals(targetVersion.split("\\.")[0]);
    }

    /**
     * One step per target: the context holds the target, the home it runs from and the host
     * (the command's host, else each host of the target); steps without commands are left out.
     */
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph g, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            List<Host> hosts = new ArrayList<Host>();
            if (host != null) {
                hosts.add(host);
            } else if (target instanceof Host) {
                hosts.add((Host) target);
            } else {
                hosts.addAll(g.getConnectedTargets(target, Host.class));
                if (hosts.isEmpty()) {
                    // A target with no host still gets one step; addTarget ignores the null, so
                    // its context holds no host.
                    hosts.add(null);
                }
            }
            for (Host h : hosts) {
                CommandContext context = new CommandContext(target);
                // A non-home target brings every home it is connected to, in graph order, and
                // getTarget(OracleHome.class) gives the first of them.
                if (!(target instanceof OracleHome)) {
                    for (OracleHome oh : g.getConnectedTargets(target, OracleHome.class)) {
                        context.addTarget(oh);
                    }
                }
                // The host is added after the homes, so the host and home lookups are not thrown
                // off by the order.
                context.addTarget(h);
                ExecutionStep step = getExecutionStep(context);
                if (step != null && !step.getCommand().isEmpty()) {
                    steps.add(step);
                }
            }
        }
        return steps;
    }
}
