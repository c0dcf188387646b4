/*
 * Splits a set of patch targets into increment containers for a plan.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

public interface PatchPlanIncrementSetCreator
{
    public Set<PatchPlanIncrementContainer> getContainers(Set<PatchTarget> patchTargets);
}
