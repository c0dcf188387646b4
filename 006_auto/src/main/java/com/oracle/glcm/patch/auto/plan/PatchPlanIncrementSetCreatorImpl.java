/*
 * Groups patch targets into increment containers by one of four increment types: one container per
 * target, or one per distinct host, home or instance. Each DefaultPatchPlanIncrementType value
 * builds a creator bound to itself, and getContainers branches on that bound type. Grouping uses
 * linked maps and sets, so containers come out in the order in which each group's first target
 * appears. Within a group, targets keep their input order.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PatchPlanIncrementSetCreatorImpl implements PatchPlanIncrementSetCreator
{
    /**
     * Set once from the enum value that built this creator; it selects the grouping in
     * getContainers.
     */
    private PatchPlanIncrementType _incrementType;

    public enum DefaultPatchPlanIncrementType implements PatchPlanIncrementType
    {
        target, host, home, instance;

        /**
         * Each call returns a new creator, which holds no state besides the type.
         */
        public PatchPlanIncrementSetCreator getPatchPlanIncrementSetCreator()
        {
            return new PatchPlanIncrementSetCreatorImpl(this);
        }
    }

    //private as this class is only intended to be created through the enum
    private PatchPlanIncrementSetCreatorImpl(PatchPlanIncrementType incrementType)
    {
        _incrementType = incrementType;
    }

    public Set<PatchPlanIncrementContainer> getContainers(Set<PatchTarget> patchTargets)
    {
        Set<PatchPlanIncrementContainer> containers = new LinkedHashSet<PatchPlanIncrementContainer>();

        // Example: targets A, B and C yield three single-target containers, in that order. The
        // input set must not be null, and an empty input gives an empty result.
        if (_incrementType == DefaultPatchPlanIncrementType.target)
        {
            for (PatchTarget patchTarget : patchTargets)
            {
                Set<PatchTarget> patchTargetSet = new LinkedHashSet<PatchTarget>();
                patchTargetSet.add(patchTarget);
                containers.add(new PatchPlanIncrementContainerImpl(patchTargetSet));
            }
        }
        else if (_incrementType == DefaultPatchPlanIncrementType.host)
        {
            // Targets are keyed by their Host, and Host equality decides which targets share a
            // set. Example: A and C on host h1 and B on h2 give the containers {A, C} and then
            // {B}.
            Map<Host, Set<PatchTarget>> hostToPatchTargets = new LinkedHashMap<Host, Set<PatchTarget>>();
            for (PatchTarget patchTarget : patchTargets)
            {
                Host host = patchTarget.getHost();
                Set<PatchTarget> patchTargetSet = hostToPatchTargets.get(host);
                if (patchTargetSet == null)
                {
                    patchTargetSet = new LinkedHashSet<PatchTarget>();
                    hostToPatchTargets.put(host, patchTargetSet);
                }
                patchTargetSet.add(patchTarget);
            }

            for (Set<PatchTarget> patchTargetSet : hostToPatchTargets.values())
            {
                containers.add(new PatchPlanIncrementContainerImpl(patchTargetSet));
            }

        }
        else if (_incrementType == DefaultPatchPlanIncrementType.home)
        {
            // Same grouping as for hosts, keyed by each target's Home.
            Map<Home, Set<PatchTarget>> homeToPatchTargets = new LinkedHashMap<Home, Set<PatchTarget>>();
            for (PatchTarget patchTarget : patchTargets)
            {
                Home home = patchTarget.getHome();
                Set<PatchTarget> patchTargetSet = homeToPatchTargets.get(home);
                if (patchTargetSet == null)
                {
                    patchTargetSet = new LinkedHashSet<PatchTarget>();
                    homeToPatchTargets.put(home, patchTargetSet);
                }
                patchTargetSet.add(patchTarget);
            }

            for (Set<PatchTarget> patchTargetSet : homeToPatchTargets.values())
            {
                containers.add(new PatchPlanIncrementContainerImpl(patchTargetSet));
            }
        }
        else if (_incrementType == DefaultPatchPlanIncrementType.instance)
        {
            Map<Instance, Set<PatchTarget>> instanceToPatchTargets = new LinkedHashMap<Instance, Set<PatchTarget>>();
            for (PatchTarget patchTarget : patchTargets)
            {
                Instance instance = patchTarget.getInstance();
                // Targets with no instance go into no container, so the result can cover fewer
                // targets than were passed in.
                if (instance != null)
                {
                    Set<PatchTarget> patchTargetSet = instanceToPatchTargets.get(instance);
                    if (patchTargetSet == null)
                    {
                        patchTargetSet = new LinkedHashSet<PatchTarget>();
                        instanceToPatchTargets.put(instance, patchTargetSet);
                    }
                    patchTargetSet.add(patchTarget);
                }
            }

            for (Set<PatchTarget> patchTargetSet : instanceToPatchTargets.values())
            {
                containers.add(new PatchPlanIncrementContainerImpl(patchTargetSet));
            }

        }
        return containers;
    }
}
