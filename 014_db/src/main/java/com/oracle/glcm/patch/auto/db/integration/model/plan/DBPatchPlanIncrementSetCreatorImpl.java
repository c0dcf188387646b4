/*
 * Makes the increments of the host_nonrolling type. The enum constant hands out a new creator on
 * each call, and the private constructor leaves that as the only way to get one. getContainers
 * puts every target into a single container in the order the given set iterates, and returns an
 * empty set when there are no targets.
 */
package com.oracle.glcm.patch.auto.db.integration.model.plan;

import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainerImpl;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementSetCreator;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The increments of the database plans: in non-rolling mode all hosts are patched together, so
 * every target goes into one increment.
 */
public class DBPatchPlanIncrementSetCreatorImpl implements PatchPlanIncrementSetCreator {

    public enum DBPatchPlanIncrementType implements PatchPlanIncrementType {
        host_nonrolling;

        public PatchPlanIncrementSetCreator getPatchPlanIncrementSetCreator() {
            return new DBPatchPlanIncrementSetCreatorImpl();
        }
    }

    /**
     * Private, so the enum constant is the only way to create one.
     */
    private DBPatchPlanIncrementSetCreatorImpl() {
    }

    public Set<PatchPlanIncrementContainer> getContainers(Set<PatchTarget> patchTargets) {
        Set<PatchPlanIncrementContainer> containers = new LinkedHashSet<PatchPlanIncrementContainer>();
        // No targets gives no container at all, not one empty container.
        if (!patchTargets.isEmpty()) {
            // The targets are copied into a new LinkedHashSet, so later changes to the caller's
            // set do not reach the container, and the iteration order is kept.
            containers.add(new PatchPlanIncrementContainerImpl(new LinkedHashSet<PatchTarget>(patchTargets)));
        }
        return containers;
    }
}
