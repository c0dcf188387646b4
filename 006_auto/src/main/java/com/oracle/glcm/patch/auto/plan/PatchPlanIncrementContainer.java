package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

/**
 * A group of patch targets handled together as one plan increment.
 */
public interface PatchPlanIncrementContainer
{
    /* gets the patch targets */
    public Set<PatchTarget> getPatchTargets();

    /**
     * This method provides a filtered list of the patch targets.
     * @param types The types which should be included.
     */
    public Set<PatchTarget> getPatchTargets(Set<String> types);

    /* gets the types */
    public Set<String> getTypes();
}
